// Stand-in for the Talbemex detection SDK (com.talbemex.dms), which no registry serves.
// Barcodes and QR codes in camera frames are read for real with ZXing. No served package reads
// Talbemex image or audio watermarks: those two readers are plain stand-ins that find nothing.
package com.talbemex.dms;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One detection session at a time: its listener, image source and audio source, the readers that
 * are enabled and the reading profiles.
 */
public class DMSManager implements DMSIBase
{
    public static final String READER_IMAGE_WATERMARK = "ImageWatermark";
    public static final String READER_BARCODE = "Barcode";
    public static final String READER_QRCODE = "QRCode";
    public static final String READER_AUDIO_WATERMARK = "AudioWatermark";
    private static final List<String> READERS = Arrays.asList(
            READER_IMAGE_WATERMARK, READER_BARCODE, READER_QRCODE, READER_AUDIO_WATERMARK);

    private static DMSManager mInstance;

    private final List<String> mEnabledReaders = new ArrayList<>();
    private DMS_PROFILES mImageProfile = DMS_PROFILES.MEDIUM;
    private DMS_PROFILES mAudioProfile = DMS_PROFILES.MEDIUM;
    private boolean mSessionOpen = false;
    private DMSIListener mListener;
    private DMSIImageSource mImageSource;
    private DMSIAudioSource mAudioSource;
    private int mImageCacheDepth = 0;
    private final LinkedList<String> mImageCache = new LinkedList<>();
    private boolean mNewDetectionsOnly = false;
    private final MultiFormatReader mReader = new MultiFormatReader();

    public static synchronized DMSManager getInstance()
    {
        if (mInstance == null) {
            mInstance = new DMSManager();
        }
        return mInstance;
    }

    public void loadDefaultReadersConfig()
    {
        mEnabledReaders.clear();
        mEnabledReaders.addAll(READERS);
    }

    public List<String> getAvailableReaders()
    {
        return new ArrayList<>(READERS);
    }

    public List<String> getEnabledReaders()
    {
        return new ArrayList<>(mEnabledReaders);
    }

    public void readerEnable(String name, boolean enable)
    {
        mEnabledReaders.remove(name);
        if (enable && READERS.contains(name)) {
            mEnabledReaders.add(name);
        }
    }

    public boolean isReaderEnabled(String name)
    {
        return mEnabledReaders.contains(name);
    }

    public void setImageProfile(DMS_PROFILES profile)
    {
        mImageProfile = profile;
    }

    public void setAudioProfile(DMS_PROFILES profile)
    {
        mAudioProfile = profile;
    }

    public DMS_PROFILES getImageReadingProfile()
    {
        return mImageProfile;
    }

    public DMS_PROFILES getAudioReadingProfile()
    {
        return mAudioProfile;
    }

    /**
     * Attaches the sources (either may be null); the audio source gets the application context.
     */
    public boolean openSession(Context context, DMSIListener listener, DMSIImageSource imageSource,
                               DMSIAudioSource audioSource)
    {
        mListener = listener;
        mImageSource = imageSource;
        mAudioSource = audioSource;
        if (audioSource != null) {
            audioSource.setContext(context.getApplicationContext());
        }
        mSessionOpen = (imageSource == null || imageSource.attachToDMS())
                && (audioSource == null || audioSource.attachToDMS());
        return mSessionOpen;
    }

    public void closeSession()
    {
        if (mImageSource != null) {
            mImageSource.detachFromDMS();
        }
        if (mAudioSource != null) {
            mAudioSource.detachFromDMS();
        }
        mSessionOpen = false;
        mListener = null;
        mImageSource = null;
        mAudioSource = null;
    }

    public void setImagePayloadCacheMaxDepth(int depth)
    {
        mImageCacheDepth = depth;
        while (mImageCache.size() > depth) {
            mImageCache.removeLast();
        }
    }

    /** Audio is never read here, so no audio payload is cached. */
    public void setAudioPayloadCacheMaxDepth(int depth)
    {
    }

    public void reportNewDetectionsOnly(boolean newOnly)
    {
        mNewDetectionsOnly = newOnly;
    }

    public void clearImagePayloadCache()
    {
        mImageCache.clear();
    }

    public void clearAudioPayloadCache()
    {
    }

    public boolean startImageSource()
    {
        if (!mSessionOpen || mImageSource == null) {
            return false;
        }
        mImageSource.start();
        return true;
    }

    /** True when the session is open; a session without an audio source has nothing to start. */
    public boolean startAudioSource()
    {
        if (!mSessionOpen) {
            return false;
        }
        if (mAudioSource != null) {
            mAudioSource.start();
        }
        return true;
    }

    public void stopImageSource()
    {
        if (mImageSource != null) {
            mImageSource.stop();
        }
    }

    public void stopAudioSource()
    {
        if (mAudioSource != null) {
            mAudioSource.stop();
        }
    }

    /** Audio watermark reader: a stand-in that finds nothing in the samples. */
    public void incomingAudioBufferBytes(byte[] samples, int length)
    {
    }

    /**
     * Reads one camera frame (its luminance plane first, as in NV21) while the session is open,
     * the image source started and the image profile not IDLE.
     */
    public void incomingImageBuffer(byte[] frame, int width, int height)
    {
        if (!mSessionOpen || mImageSource == null || !mImageSource.isReading()
                || mImageProfile == DMS_PROFILES.IDLE || mListener == null) {
            return;
        }
        EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        if (isReaderEnabled(READER_BARCODE)) {
            formats.addAll(EnumSet.complementOf(EnumSet.of(BarcodeFormat.QR_CODE)));
        }
        if (isReaderEnabled(READER_QRCODE)) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        if (formats.isEmpty()) {
            return;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result result;
        try {
            result = decode(frame, width, height, hints);
        } catch (ReaderException e) {
            // The back camera lies at 90°: a barcode held level on a portrait screen lies across
            // the frame, so the luminance plane is read once more turned a quarter clockwise.
            byte[] turned = new byte[width * height];
            for (int i = 0; i < turned.length; i++) {
                turned[(i % width) * height + height - 1 - i / width] = frame[i];
            }
            try {
                result = decode(turned, height, width, hints);
            } catch (ReaderException again) {
                return;
            }
        }
        boolean qr = result.getBarcodeFormat() == BarcodeFormat.QR_CODE;
        DMSPayload payload = new DMSPayload(qr ? DMSPayload.QRCODE : DMSPayload.BARCODE,
                result.getBarcodeFormat().name(), result.getText());
        if (!isNewImagePayload(payload.getCpmPath())) {
            return;
        }
        if (qr) {
            mListener.onImageQRCodeDetected(new DMSMessage(payload));
        } else {
            mListener.onImageBarcodeDetected(new DMSMessage(payload));
        }
    }

    private Result decode(byte[] luminance, int width, int height, Map<DecodeHintType, Object> hints)
            throws ReaderException
    {
        try {
            return mReader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false))), hints);
        } finally {
            mReader.reset();
        }
    }

    private boolean isNewImagePayload(String cpmPath)
    {
        boolean seen = mImageCache.contains(cpmPath);
        if (!seen && mImageCacheDepth > 0) {
            mImageCache.addFirst(cpmPath);
            setImagePayloadCacheMaxDepth(mImageCacheDepth);
        }
        return !(seen && mNewDetectionsOnly);
    }
}
