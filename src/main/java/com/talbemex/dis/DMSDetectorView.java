/*
 * Hosts a camera preview with a centred aiming reticle and links the device's detection engine to
 * a payload resolver. `initialize` opens a DMS session with an image source and, unless
 * `setImageOnly(true)` was called first, an audio source; `start` and `stop` then drive both feeds
 * and the resolver. Each detection passes through `watermarkListener`, the app's accept check and
 * per-channel duplicate filtering in `resolvePayload` before it is resolved, while an optional
 * spinner replaces the reticle. Results come back through `mActionListener` and are reported to
 * the app listener as a media type plus title, subtitle and content. A background `KBWatcher`
 * polls a camera-settings file and restarts the camera once its version changes.
 */
package com.talbemex.dis;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.hardware.Camera;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talbemex.dis.audio.DISAudioSource;
import com.talbemex.dis.camera.DISCameraWrapper;
import com.talbemex.dis.camera.DISImageSource;
import com.talbemex.dis.interfaces.DISErrorListener;
import com.talbemex.dis.interfaces.DISIAudioVisualizerListener;
import com.talbemex.dis.interfaces.DISListener;
import com.talbemex.dis.interfaces.DISNotify;
import com.talbemex.dis.views.DISReticuleDrawable;
import com.talbemex.dis.views.DISSpinnerView;
import com.talbemex.dis.views.DISSurfaceView;
import com.talbemex.disutils.DISDebugLog;
import com.talbemex.disutils.DISErrorHandler;
import com.talbemex.disutils.DISPayoffListener;
import com.talbemex.disutils.KBUtils;
import com.talbemex.dms.DMSIBase;
import com.talbemex.dms.DMSIListener;
import com.talbemex.dms.DMSManager;
import com.talbemex.dms.DMSMessage;
import com.talbemex.dms.DMSPayload;
import com.talbemex.dms.imagereader.Payload;
import com.talbemex.dms.resolver.ResolveResult;
import com.talbemex.dms.resolver.StandardPayoff;

import java.io.File;
import java.util.List;

public class DMSDetectorView extends LinearLayout implements View.OnTouchListener
{
    /**
     * Error categories passed to the shared error handler; the view itself raises NoCamera and
     * Resolve.
     */
    public enum DISError
    {
        NoCamera, Network, Resolve, ReportAction
    }

    /**
     * Poll interval in milliseconds for the KBWatcher thread, also used as its initial delay.
     */
    private static final int SLEEP_TIME = 1000;

    private DISSurfaceView mSurfaceView = null;
    private DMSManager dmsMgr = null;
    private FrameLayout mFrameLayout = null;
    private DISImageSource mImageSource = null;
    /**
     * The context this view was created with.
     */
    private Context mContext = null;
    /**
     * Stays null when image-only mode is set before initialize, so no audio feed is opened.
     */
    private DISAudioSource mAudioSource = null;
    /**
     * Kept from initialize and passed to the resolver on every start call.
     */
    private String mResolverUser;
    private String mResolverPassword;

    // Note: mResolveListener is a thin wrapper that forwards resolver errors and warnings to the app listener.
    private DISListener mResolveListener = new DISListener()
    {
        @Override
        public void onError(int status)
        {
            if (mAppListener != null) {
                mAppListener.onError(status);
            }
            // Only DISResolveFailure is also raised through the shared error handler as a Resolve error.
            // Every status still reaches the app listener first.
            if (status == DISStatus.DISResolveFailure) {
                DISErrorHandler.get().raiseError(DMSDetectorView.DISError.Resolve, "Resolver",
                                                 DISStatus.getStatusDescription(status));
            }
        }

        @Override
        public void onWarning(int warningCode)
        {
            if (mAppListener != null) {
                mAppListener.onWarning(warningCode);
            }
        }

        @Override
        public void OnMediaIdentified(MediaType type, String data, String title, String subtitle, String url)
        {
        }

        @Override
        public boolean OnTalbemexDetected(DMSPayload payload)
        {
            return true;
        }
    };
    /**
     * Created in initialize only when the DMS session opens; start, stop, uninitialize and
     * resolvePayload all use it.
     */
    private DISPayoffListener mActionListener = null;
    private DISListener mAppListener = null;
    /**
     * Forwards camera-available events from the surface view to whatever listener
     * setNotifyListener installed, if any.
     */
    private DISNotify mCameraListener = new DISNotify()
    {
        @Override
        public void onCameraAvailable()
        {
            if (mAppNotify != null) {
                mAppNotify.onCameraAvailable();
            }
        }
    };
    private DISNotify mAppNotify = null;

    // Receives detections from DMS and passes them on for resolution if the app accepts them
    private DMSIListener watermarkListener = new DMSIListener()
    {
        @Override
        public void onStatus(int status)
        {
        }

        @Override
        public void onAudioWatermarkDetected(DMSMessage msg)
        {
            // The mDetectionEnabled test comes first, so while detection is paused the app is not
            // even asked through OnTalbemexDetected; a false answer from the app drops the
            // detection.
            if (mDetectionEnabled && msg != null && mAppListener != null
                    && mAppListener.OnTalbemexDetected(msg.getPayload())) {
                resolvePayload(msg);
            }
        }

        @Override
        public void onImageWatermarkDetected(DMSMessage msg)
        {
            if (mDetectionEnabled && msg != null && mAppListener != null
                    && mAppListener.OnTalbemexDetected(msg.getPayload())) {
                resolvePayload(msg);
            }
        }

        @Override
        public void onImageBarcodeDetected(DMSMessage msg)
        {
            if (mDetectionEnabled && msg != null && mAppListener != null
                    && mAppListener.OnTalbemexDetected(msg.getPayload())) {
                resolvePayload(msg);
            }
        }

        @Override
        public void onImageQRCodeDetected(DMSMessage msg)
        {
            if (mDetectionEnabled && msg != null && mAppListener != null
                    && mAppListener.OnTalbemexDetected(msg.getPayload())) {
                resolvePayload(msg);
            }
        }

        @Override
        public void onError(int errorCode)
        {
            if (mAppListener != null) {
                mAppListener.onError(errorCode);
            }
        }

        @Override
        public void onWarning(int warningCode)
        {
            if (mAppListener != null) {
                mAppListener.onWarning(warningCode);
            }
        }
    };

    /**
     * Optional progress view added by setSpinner; while it is visible the reticle is hidden.
     */
    private DISSpinnerView mSpinner = null;
    private boolean mSpinnerVisible = false;
    private View mCrosshairView = null;
    private boolean mCrosshairVisible = true;
    private boolean mAllowTapFocus = true;
    private boolean mImageOnly = false;
    private KBWatcher mWatcher;

    /**
     * Profiles saved by pauseDetection and restored by resumeDetection; MEDIUM matches what
     * initialize sets.
     */
    private DMSIBase.DMS_PROFILES originalImageProfile = DMSIBase.DMS_PROFILES.MEDIUM;
    private DMSIBase.DMS_PROFILES originalAudioProfile = DMSIBase.DMS_PROFILES.MEDIUM;
    /**
     * Gates every detection callback; it is changed only through setDetectionEnabled.
     */
    private boolean mDetectionEnabled = true;
    private static final long PAYLOAD_TIMEOUT = 3000;   // 3 sec
    /**
     * Last resolved payload per channel: audio in one slot, and every non-audio payload (image,
     * barcode, QR) in the other.
     */
    private PayloadEntry mLastAudioPayload;
    private PayloadEntry mLastImagePayload;


    /**********************/
    /** DMS Constructor **/
    /**********************/
    public DMSDetectorView(Context context, AttributeSet attrs)
    {
        // Builds the layout in code: a vertical LinearLayout holding one FrameLayout, which stacks
        // the camera surface under the reticle. Any exception during construction is logged and
        // the view is left partly built. In the layout editor (edit mode) no KBWatcher thread is
        // started.
        super(context, attrs);

        mContext = context;
        DISErrorHandler.create(mContext);

        if (!isInEditMode()) {
            mWatcher = new KBWatcher(context);
        }
        this.setOrientation(LinearLayout.VERTICAL);
        try {
            // Create the camera preview and reticle inside a frame layout
            mFrameLayout = new FrameLayout(context, attrs);
            // Height 0 with weight 0.4 lets the frame take its share of the vertical space by
            // weight, not by content size.
            mFrameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, .4f));
            mSurfaceView = new DISSurfaceView(context, attrs);
            mSurfaceView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            mSurfaceView.setKeepScreenOn(true);

            mCrosshairView = new DISReticuleDrawable(context, attrs);
            FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            fparams.gravity = Gravity.CENTER;

            mCrosshairView.setLayoutParams(fparams);
            mCrosshairView.setBackgroundColor(Color.TRANSPARENT);

            mFrameLayout.addView(mSurfaceView);
            mFrameLayout.addView(mCrosshairView);

            this.addView(mFrameLayout);
            // Taps on the preview area reach onTouch for tap-to-focus.
            mFrameLayout.setOnTouchListener(this);

            // A one-pixel black outline drawn as the view's background.
            ShapeDrawable shape = new ShapeDrawable(new RectShape());
            shape.getPaint().setColor(Color.BLACK);
            shape.getPaint().setStyle(Paint.Style.STROKE);
            shape.getPaint().setStrokeWidth(1);
            this.setBackgroundDrawable(shape);

            // Set notification listener
            mSurfaceView.setNotifyListener(mCameraListener);

            // Don't show spinner initially, but do show reticle
            mSpinnerVisible = false;
            mCrosshairVisible = true;

        } catch (Exception e) {
            DISDebugLog.Write("DISDropInView constructor", e);
        }
    }

    /**
     * Takes effect only before initialize, which reads it when deciding whether to create the
     * audio source.
     */
    public void setImageOnly(boolean imageOnly)
    {
        mImageOnly = imageOnly;
    }

    /**
     * Must be called before start. A missing camera is reported through the error handler, but
     * setup carries on. Returns false only when the DMS session fails to open, and in that case no
     * payoff listener is created, so start and stop can't be used. On success both feeds are
     * started at once.
     */
    @RequiresPermission(allOf = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_WIFI_STATE})
    public boolean initialize(String resolverUsername, String resolverPassword, @NonNull DISListener listener, @Nullable DISErrorListener errorListener)
    {
        boolean result = true;
        DISErrorHandler.get().setErrorListener(errorListener);

        if (!deviceHasCamera()) {
            DISErrorHandler.get().raiseError(DMSDetectorView.DISError.NoCamera, "Camera Detection", "No camera detected");
        }

        dmsMgr = DMSManager.getInstance();
        mResolverUser = resolverUsername;
        mResolverPassword = resolverPassword;
        mAppListener = listener;

        // Set up any kind of analysis that DMS should perform on the data it captures.
        // In our case, we just use it for Talbemex detection.
        //
        dmsMgr.loadDefaultReadersConfig();



        // Set up the data sources for each of the active data channels.
        //
        mImageSource = new DISImageSource();
        if (!mImageOnly) {
            mAudioSource = new DISAudioSource();
        }

        dmsMgr.setImageProfile(DMSIBase.DMS_PROFILES.MEDIUM);
        dmsMgr.setAudioProfile(DMSIBase.DMS_PROFILES.MEDIUM);

        // Start a DMS session.
        //
        if (!dmsMgr.openSession(mContext, watermarkListener, mImageSource, mAudioSource)) {
            result = false;
        }
        else {
            // Set payload caching and reporting options.
            //
            dmsMgr.setAudioPayloadCacheMaxDepth(0);     // Don't cache payloads
            // With caching off and every detection reported, duplicate suppression rests solely on
            // the PayloadEntry checks in resolvePayload.
            dmsMgr.setImagePayloadCacheMaxDepth(0);     // Don't cache payloads
            dmsMgr.reportNewDetectionsOnly(false);      // Report every payload that's detected


            // Finally activate both image and audio feeds to start detection.
            //
            dmsMgr.startImageSource();
            dmsMgr.startAudioSource();

            // Receives resolver outcomes; each of its three callbacks stops the spinner and shows
            // the reticle again.
            mActionListener = new DISPayoffListener(mContext)
            {
                @Override
                public void onStandardPayoffResolved(ResolveResult result)
                {
                    if (mSpinner != null) {
                        mSpinner.Stop();
                        mSpinnerVisible = false;
                        updateCrosshairAndSpinner();
                    }

                    if (mAppListener != null) {
                        // IMAGE is the default; the checks run in order, so a payload flagged as a
                        // barcode is reported as BARCODE before audio or QR are considered.
                        DISListener.MediaType media = DISListener.MediaType.IMAGE;
                        DMSPayload payload = new DMSPayload(result.getPayload().getCpmPath());
                        StandardPayoff curPayoff = result.getStandardPayoff();

                        if (payload.isBarCode())
                            media = DISListener.MediaType.BARCODE;
                        else if (payload.isAudio())
                            media = DISListener.MediaType.AUDIO;
                        else if (payload.isQRCode())
                            media = DISListener.MediaType.QR_CODE;

                        mAppListener.OnMediaIdentified(media, payload.getPayloadId(), curPayoff.getTitle(), curPayoff.getSubtitle(), curPayoff.getContent());

                    }
                    DISDebugLog.Write("CorrelationKey for payoff " + result.getPayload().getCpmPath() + "= " + result.getStandardPayoff().getCorrelationKey());

                }

                @Override
                public void onError(final Payload payload)
                {
                    super.onError(payload);

                    if (mSpinner != null) {
                        mSpinner.Stop();
                        mSpinnerVisible = false;
                        updateCrosshairAndSpinner();
                    }
                }

                @Override
                public void onResolvedUnknown(ResolveResult resolveResult)
                {
                    super.onResolvedUnknown(resolveResult);

                    if (mSpinner != null) {
                        mSpinner.Stop();
                        mSpinnerVisible = false;
                        updateCrosshairAndSpinner();
                    }
                }
            };
        }

        return result;
    }

    /**
     * Has no effect in image-only mode or before initialize, since the audio source is null then.
     */
    public void setVisualizerListener(DISIAudioVisualizerListener listener)
    {
        if (mAudioSource != null) {
            mAudioSource.setDMSVisualizer(listener);
        }
    }

    public void setNotifyListener(DISNotify listener)
    {
        mAppNotify = listener;
    }

    @Deprecated
    // use start instead of startDetection
    public boolean startDetection()
    {
        DISDebugLog.Write("DIS: startDetection");
        return start();
    }

    /**
     * Because of the short-circuit &&, the image source is not started when the audio source fails
     * to start; the resolver is started either way. Returns whether both sources started.
     */
    public boolean start()
    {
        DISDebugLog.Write("DIS: start");

        boolean started = dmsMgr.startAudioSource() && dmsMgr.startImageSource();

        // starts the payload resolution
        mActionListener.start(mContext, mResolverUser, mResolverPassword, mResolveListener);

        return started;
    }

    public void stopDetection( )
    {
        DISDebugLog.Write("DIS: stopDetection");
        stop();
    }
    
    /**
     * Also resets mCrosshairVisible to true, so a reticle hidden with showAimingView(false)
     * reappears; this reset happens only when a spinner has been set.
     */
    public void stop( )
    {
        DISDebugLog.Write("DIS: stop");
        dmsMgr.stopAudioSource( );
        dmsMgr.stopImageSource();
        mActionListener.stop(mContext);

        if (mSpinner != null) {
            DISDebugLog.i("Spin", "SPIN: stop called for DIS");
            mSpinner.Stop();
            mSpinnerVisible = false;
            mCrosshairVisible = true;
            updateCrosshairAndSpinner();
        }
    }

    /**
     * The guard keeps a second pause from overwriting the saved profiles with IDLE. The DMS
     * session stays open; only its reading profiles are idled.
     */
    private void pauseDetection()
    {
        DISDebugLog.Write("DIS: pauseDetection");
        if (mDetectionEnabled) {
            originalImageProfile = dmsMgr.getImageReadingProfile();
            originalAudioProfile = dmsMgr.getAudioReadingProfile();
            dmsMgr.setImageProfile(DMSIBase.DMS_PROFILES.IDLE);
            dmsMgr.setAudioProfile(DMSIBase.DMS_PROFILES.IDLE);
            mDetectionEnabled = false;
        }
    }

    /**
     * Clears the DMS payload caches before restoring the saved profiles. The local last-payload
     * entries are kept, so an audio payload resolved before the pause is still filtered after
     * resume.
     */
    private void resumeDetection()
    {
        DISDebugLog.Write("DIS: resumeDetection");
        if (!mDetectionEnabled) {
            dmsMgr.clearAudioPayloadCache();
            dmsMgr.clearImagePayloadCache();
            dmsMgr.setImageProfile(originalImageProfile);
            dmsMgr.setAudioProfile(originalAudioProfile);
            mDetectionEnabled = true;
        }
    }

    /**
     * Set detection state - true to start, false to stop detection.
     *
     * @param enable
     */
    public void setDetectionEnabled(boolean enable)
    {
        // Pausing idles the reading profiles rather than stopping the sources, and repeated calls
        // with the same value do nothing.
        if (enable) {
            resumeDetection();
        }
        else {
            pauseDetection();
        }
    }

    public boolean getDetectionEnabled()
    {
        return mDetectionEnabled;
    }

    /**
     * Stops the settings watcher, the resolver and both feeds, then closes the DMS session; start
     * can't be used afterwards.
     */
    public void uninitialize()
    {
        DISDebugLog.Write("DIS: uninitialize");
        mWatcher.stop();
        mActionListener.stop(mContext);
        dmsMgr.stopAudioSource();
        dmsMgr.stopImageSource();

        dmsMgr.closeSession();
    }

    /**
     * A null params argument gives a wrap-content view centred in the frame. The spinner is
     * brought in front of the preview and reticle but stays hidden until a resolve begins.
     */
    public void setSpinner(DISSpinnerView spinner, FrameLayout.LayoutParams params)
    {
        mSpinner = spinner;
        if (params == null) {
            params = new FrameLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            params.gravity = Gravity.CENTER;
        }

        mFrameLayout.addView(mSpinner, params);
        mSpinner.bringToFront();
        mSpinnerVisible = false;
        mSpinner.Hide();
    }

    /**
     * Replaces the current reticle; passing null removes it entirely, and visibility updates then
     * skip it. A new view is shown at once and marked as visible.
     */
    public void setAimingView(View aimingView, FrameLayout.LayoutParams params)
    {
        if (mCrosshairView != null) {
            mFrameLayout.removeView(mCrosshairView);
            mCrosshairView = null;
        }

        if (aimingView != null) {
            mCrosshairView = aimingView;
            if (params == null) {
                params = new FrameLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                params.gravity = Gravity.CENTER;
            }

            mFrameLayout.addView(mCrosshairView, params);
            mCrosshairView.bringToFront();
            mCrosshairVisible = true;
            mCrosshairView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The request is honoured only while no spinner is showing; see updateCrosshairAndSpinner.
     */
    public void showAimingView(boolean show)
    {
        mCrosshairVisible = show;
        updateCrosshairAndSpinner();
    }

    // public methods for allowing Android to enable or disable Tap-to-Autofocus
    public void setTapFocusState(boolean enable)
    {
        mAllowTapFocus = enable;
    }

    public boolean isTorchAvailable( )
    {
        return DISCameraWrapper.get().isTorchSupported();
    }
    
    public void setTorch(boolean state)
    {
        DISCameraWrapper.get().setTorch( state );
    }

    /**
     * The four reader methods return null or false, or do nothing, before initialize sets dmsMgr.
     */
    public List<String> getAvailableReaders()
    {
        return (dmsMgr == null) ? null : dmsMgr.getAvailableReaders();
    }

    public List<String> getEnabledReaders()
    {
        return (dmsMgr == null) ? null : dmsMgr.getEnabledReaders();
    }

    public void readerEnable(String name, boolean enable)
    {
        if (dmsMgr != null) {
            dmsMgr.readerEnable(name, enable);
        }
    }

    public boolean isReaderEnabled(String name)
    {
        return dmsMgr != null && dmsMgr.isReaderEnabled(name);
    }


    // private method for updating crosshair and spinner visibility
    private void updateCrosshairAndSpinner()
    {
        // The spinner takes priority: with the reticle requested and the spinner visible, the
        // reticle becomes INVISIBLE, and it returns when the spinner is hidden. INVISIBLE keeps
        // each view's layout space.
        boolean showReticle = mCrosshairVisible && !mSpinnerVisible;
        if (mCrosshairView != null) {
            mCrosshairView.setVisibility((showReticle ? View.VISIBLE : View.INVISIBLE));
        }
        if (mSpinner != null) {
            mSpinner.setVisibility((mSpinnerVisible ? View.VISIBLE : View.INVISIBLE));
        }
    }

    /**
     * Drops the request when the payoff listener is missing, has no resolver or isn't started, for
     * example after stop. Otherwise it compares the payload against the last one resolved on the
     * same channel. Only new payloads replace that entry, show the spinner and are sent to the
     * resolver, so the stored timestamp is the time of the last resolve, not of the last sighting.
     */
    private void resolvePayload(DMSMessage msg)
    {
        if ((mActionListener == null) || (mActionListener.getResolver() == null) || !mActionListener.isStarted()) {
            DISDebugLog.i("Spin", "SPIN: listener isn't active, ignoring resolve request");
            return;
        }

        // perform duplicate payload filtering, since we're doing some supression, not just caching
        PayloadEntry lastPayload = (msg.getPayload().isAudio()) ? mLastAudioPayload : mLastImagePayload;
        boolean isNewPayload = true;
        if (lastPayload != null) {
            isNewPayload = lastPayload.isNewPayload(msg.getPayload());
        }

        if (isNewPayload) {
            if (msg.getPayload().isAudio()) {
                mLastAudioPayload = new PayloadEntry(msg.getPayload());
            }
            else {
                mLastImagePayload = new PayloadEntry(msg.getPayload());
            }
            if (mSpinner != null) {
                mSpinnerVisible = true;
                updateCrosshairAndSpinner();
                mSpinner.Start();
            }

            mActionListener.getResolver().resolve(msg.getPayload());
        }
    }


    /**
     * showError and showWarning both pass only caption and message on to the error handler's
     * showMsg.
     */
    public static void showError(String caption, String msg)
    {
        showMsg(caption, msg, true, false);
    }

    public static void showWarning(String caption, String msg)
    {
        showMsg(caption, msg, true, false);
    }

    public static void showMsg(String title, String msg, boolean display, boolean cancelable)
    {
        DISErrorHandler.get().showMsg(title, msg);
    }

    /**
     * Probes by opening and releasing the default camera. A RuntimeException from Camera.open,
     * such as when the camera is in use, yields false. So does a null return, because release()
     * then throws a NullPointerException, which the same catch handles.
     */
    private boolean deviceHasCamera()
    {
        boolean result = false;
        try {
            Camera cam = Camera.open();
            cam.release();
            result = true;
        } catch (RuntimeException e) {
            DISDebugLog.Write("DIS.deviceHasCamera", e);
        }
        return result;
    }

    @Override
    protected void onAttachedToWindow()
    {
        DISDebugLog.Write("onAttachedToWindow");
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        DISDebugLog.Write("onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    /**
     * Only an ACTION_DOWN on the frame layout, with tap focus allowed, asks the camera to focus at
     * the centre. Returning false leaves the event free for other handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        DISDebugLog.Write("ONT: onTouch");
        if (mAllowTapFocus && (v != null) && (v == mFrameLayout)) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                DISCameraWrapper cw = DISCameraWrapper.get();
                if (cw != null) {
                    DISDebugLog.Write("ONT: triggering focus");
                    cw.TriggerCenterFocus();
                }
            }
        }
        v.performClick();
        return false;    // allow the user to touch the camera preview
    }

    /**
     * Polls the private "camerasettings" directory for the settings file so that a new settings
     * version can take effect by restarting the camera. The timestamp and version are captured
     * when it is built; a missing file counts as timestamp 0 and version null.
     */
    private class KBWatcher
    {
        private Context mContext;
        private File mKBFile;
        private long mKBTimestamp;
        private String mKBVersion;
        private boolean mDone = false;
        private Thread mThread;

        public KBWatcher(Context context)
        {
            mContext = context;

            // get the kb timestamp for comparison later
            File dir = mContext.getDir("camerasettings", Context.MODE_PRIVATE);
            mKBFile = new File(dir, "CameraSettingsKB_Android.json");
            if (mKBFile.exists()) {
                mKBTimestamp = mKBFile.lastModified();
                mKBVersion = KBUtils.getKBVersion(mKBFile.getAbsolutePath());
                DISDebugLog.Write("KB: file timestamp: " + mKBTimestamp + ", version: " + mKBVersion);
            }
            else {
                DISDebugLog.Write("KB: file doesn't exist");
                mKBTimestamp = 0;
                mKBVersion = null;
            }

            // run the watcher in a thread
            mThread = new Thread(mRunnable);
            mThread.start();
        }

        /**
         * Sets the done flag and interrupts the thread, so a pending sleep ends at once.
         */
        public void stop()
        {
            DISDebugLog.Write("KB: Stopping thread");
            mDone = true;
            mThread.interrupt();
        }

        /**
         * Waits one interval, then compares the file's timestamp every SLEEP_TIME ms; a missing
         * file reads as 0. The stored timestamp is never updated, so once the file changes, every
         * later pass sees a change. If no version can be read, the loop keeps polling. A readable
         * version ends the loop, either at once when it equals the old one (ignoring case) or
         * after a camera restart. The loop goes on only when the versions differ and the camera
         * isn't running. For example, if the file was absent at start and then appears with a
         * version, the null old version forces a restart.
         */
        private Runnable mRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                DISDebugLog.Write("KB: entering runnable");
                try {
                    Thread.sleep(SLEEP_TIME);
                }
                catch (InterruptedException ex) { }
                DISDebugLog.Write("KB: Runnable starting");
                while (!mDone) {
                    long currentTS = 0;
                    if (mKBFile.exists()) {
                        currentTS = mKBFile.lastModified();
                    }
                    if (currentTS != mKBTimestamp) {
                        DISDebugLog.Write("KB: timestamp has changed");
                        String version = KBUtils.getKBVersion(mKBFile.getAbsolutePath());
                        if (version != null) {
                            DISDebugLog.Write("KB: new version: " + version);
                            mDone = true;
                            if ((mKBVersion == null) || (mKBVersion.compareToIgnoreCase(version) != 0)) {
                                DISDebugLog.Write("KB: versions don't match");
                                if ((mSurfaceView != null) && (mSurfaceView.isCameraRunning())) {
                                    DISDebugLog.Write("KB: stopping camera");
                                    mSurfaceView.stopCamera();
                                    DISDebugLog.Write("KB: restarting camera");
                                    mSurfaceView.startCamera();
                                }
                                else {
                                    DISDebugLog.Write("KB: DMSSurfaceView doesn't exist or camera isn't running, we'll try again shortly");
                                    mDone = false;
                                }
                            }
                        }
                        else {
                            DISDebugLog.Write("KB: version is null");
                        }
                    }
                    try {
                        if (!mDone) {
                            Thread.sleep(SLEEP_TIME);
                        }
                    }
                    catch (InterruptedException ex) {
                        DISDebugLog.Write("KB: sleep interrupted");
                        // Only stop() interrupts the watcher, so it ends even if it reset mDone.
                        mDone = true;
                    }
                }
                DISDebugLog.Write("KB: exiting runnable");
            }
        };


    }

    /**
     * Class for remembering the payload that was most recently resolved
     * and when it was resolved.  This time is used to determine whether
     * or not to allow a duplicate payload to be resolved.  For audio, no
     * duplicates are allowed, while for image, duplicates are allowed
     * after a three second interval.
     *
     * DMSPayload contents aren't used in the comparison, just payload ID.
     */
    private class PayloadEntry
    {
        /**
         * Payload last resolved on this channel and the wall-clock time when this entry was made.
         */
        public DMSPayload mPayload;
        public long mTimestamp;

        PayloadEntry(DMSPayload payload)
        {
            mPayload = payload;
            mTimestamp = System.currentTimeMillis();
        }

        /**
         * Payloads are compared only by payload ID, ignoring case. An audio entry rejects the same
         * ID for as long as it stays stored, that is until a different audio payload replaces it.
         * An image entry rejects it only within PAYLOAD_TIMEOUT: if ID A is resolved at t=0, A is
         * rejected at t=2000 ms because 2000 < 3000, and accepted again at t=3500 ms.
         */
        boolean isNewPayload(DMSPayload payload)
        {
            boolean result = true;
            boolean match = (mPayload.getPayloadId().compareToIgnoreCase(payload.getPayloadId()) == 0);
            if (mPayload.isAudio()) {
                // Filter duplicate audio payloads.
                result = !match;

            }
            else {
                // Filter duplicate image payloads within three seconds of eachother
                result = !(match && (System.currentTimeMillis() - mTimestamp < PAYLOAD_TIMEOUT));
            }

            long delay = System.currentTimeMillis() - mTimestamp;
            DISDebugLog.Write("iNP: audio: " + mPayload.isAudio() + ", match: " + match + ", delay: " + delay + ", result: " + result);
            return result;
        }
    }

}
