/*
 * Runs a full-screen camera scan through a DMSDetectorView and hands the first detection back to
 * the launching activity as a result intent. onCreate inflates the layout by resource name and
 * sets up the detector, or asks for camera permission instead. It also wires the cancel and torch
 * buttons and, when the timeout extra is positive, schedules a runnable that finishes with
 * ACTION_TIMED_OUT. A detection cancels that timer and finishes with ACTION_RESULT, carrying the
 * value and the type; cancel finishes with RESULT_CANCELED. onDestroy stops and uninitializes the
 * detector and drops any pending timeout.
 */
package com.miroro.barcodescanner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.talbemex.dis.DISStatus;
import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dis.interfaces.DISErrorListener;
import com.talbemex.dis.interfaces.DISListener;
import com.talbemex.dis.interfaces.DISNotify;
import com.talbemex.dms.DMSPayload;

import java.util.HashSet;
import java.util.Set;

public class TalbemexScannerActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Actions and extra keys shared with the launcher; a scan and a timeout both come back with
     * RESULT_OK, so the caller tells them apart by the result intent's action.
     */
    public static final String ACTION_START = "com.miroro.barcodescanner.START";
    public static final String ACTION_RESULT = "com.miroro.barcodescanner.RESULT";
    public static final String ACTION_TIMED_OUT = "com.miroro.barcodescanner.TIMED_OUT";
    public static final String KEY_INPUT_TIMEOUT = "com.miroro.barcodescanner.INPUT.TIMEOUT";
    public static final String KEY_RESULT_BARCODE_VALUE = "com.miroro.barcodescanner.RESULT.VALUE";
    public static final String KEY_RESULT_BARCODE_TYPE = "com.miroro.barcodescanner.RESULT.TYPE";

    private static final String TAG = "TalbemexScannerActivity";
    private static final String DM_USER_NAME = "YOUR_TALBEMEX_USER_NAME";
    private static final String DM_PASSWORD = "YOUR_TALBEMEX_PASSWORD";

    /**
     * Matches the permission answer in onRequestPermissionsResult to the request made in
     * setupDetectorView.
     */
    private final static int MY_CAMERA_PERMISSIONS_REQ_CODE = 301010;

    private DMSDetectorView detectorView;
    /**
     * Torch state as tracked here: it starts off, and each tap passes the opposite value to the
     * detector and then flips this flag.
     */
    private boolean flameOn = false;
    private TextView cancelButton;
    private TextView lightSwitch;
    private TextView scannedText;
    private Set<String> scanned = new HashSet<>();
    private Long timeout;
    private Handler timeoutHandler;
    private Runnable timeoutRunner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packageName = getApplication().getPackageName();
        Resources resources = getApplication().getResources();
        // The layout and every view id are looked up by name at run time, so the host app has to
        // supply activity_talbemex_scanner with the dmsDetectorView, light, cancel and scanned
        // ids; getIdentifier returns 0 for a name it cannot find.
        setContentView(resources.getIdentifier("activity_talbemex_scanner", "layout", packageName));
        // Runs right after setContentView so that findViewById can reach the detector view;
        // without camera permission it only starts a permission request.
        setupDetectorView();

        lightSwitch = findViewById(resources.getIdentifier("light", "id", packageName));

        cancelButton = findViewById(resources.getIdentifier("cancel", "id", packageName));
        scannedText = findViewById(resources.getIdentifier("scanned", "id", packageName));
        // The cancel, light and scanned views are optional, and each use checks them for null.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
        }

        timeout = getIntent().getLongExtra(KEY_INPUT_TIMEOUT, 0);
        if(timeout > 0) {
            // set up a timer to kill this intent and respond if the user takes too long
            timeoutHandler = new Handler();
            timeoutRunner = new Runnable() {
                @Override
                public void run() {
                    // The timeout result uses RESULT_OK rather than RESULT_CANCELED and carries
                    // only the ACTION_TIMED_OUT action, with no value or type extras.
                    Intent intent = new Intent(ACTION_TIMED_OUT);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            };
            // The extra is in milliseconds, as TalbemexBarcodeScanner sends it; zero or a missing
            // extra means no timer at all.
            timeoutHandler.postDelayed(timeoutRunner, timeout);
        }

        // The button glyphs come from this font; both buttons show a character from the icons enum
        // at 48sp.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "DIGIMark-custom.ttf");

        if (cancelButton != null) {
            cancelButton.setText(icons.Close.code());
            cancelButton.setTypeface(typeface);
            cancelButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
        }
        if (lightSwitch != null) {
            lightSwitch.setText(icons.Light.code());
            lightSwitch.setTypeface(typeface);
            lightSwitch.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            lightSwitch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
        }
    }

    private void printScanned() {
        // Appends each value followed by a newline, in whatever order the HashSet iterates; an
        // empty set clears the text.
        if (scannedText != null) {
            String display = "";
            for (String value : scanned) {
                display += (value + "\n");
            }
            scannedText.setText(display);
        }
    }


    private void setupDetectorView() {
        Log.d(TAG, "setting up detector view");
        // The detector view is looked up and started only when camera permission is granted;
        // otherwise detectorView stays null, which onDestroy checks for.
        int barcodePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (barcodePermissionCheck == PackageManager.PERMISSION_GRANTED) {
            Resources resources = getApplication().getResources();
            String packageName = getApplication().getPackageName();
            detectorView = findViewById(resources.getIdentifier("dmsDetectorView", "id", packageName));
            detectorView.setImageOnly(true);
            final DISListener listener = new DISListener() {
                @Override
                public void OnMediaIdentified(MediaType mediaType, String payload, String title, String subtitle, String content) {
                    Log.d(TAG, "-- OnMediaIdentified");
                }

                @Override
                public boolean OnTalbemexDetected(DMSPayload payload) {
                    Log.d(TAG, "-- OnTalbemexDetected");
                    if(timeoutHandler != null && timeoutRunner != null) {
                        timeoutHandler.removeCallbacks(timeoutRunner);
                    }
                    Intent intent = new Intent(ACTION_RESULT);
                    intent.putExtra(KEY_RESULT_BARCODE_VALUE, payload.getValue());
                    intent.putExtra(KEY_RESULT_BARCODE_TYPE, payload.getBarcodeType());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    return false;
                }

                @Override
                public void onError(int errorCode) {
                    Log.d(TAG, "-- onError");
                }

                @Override
                public void onWarning(int warningCode) {
                    Log.d(TAG, "-- onWarning");
                    String statusDescription = DISStatus.getStatusDescription(warningCode);
                    // Warnings are shown to the user, using the description that DISStatus gives
                    // for the code; onError and OnMediaIdentified only log.
                    DMSDetectorView.showWarning("DISListener Warning",  statusDescription);
                }
            };

            final DISErrorListener errorListener = new DISErrorListener() {
                @Override
                public void onError(DMSDetectorView.DISError disError, String description) {
                    Log.d(TAG, "-- error listener");
                    DMSDetectorView.showError("Error", "Code: " + disError.toString() + "\nDescription: " + description);
                }
            };

            // Both listeners are created before initialize, which takes them together with the
            // account name and password.
            detectorView.initialize(DM_USER_NAME, DM_PASSWORD, listener, errorListener);

            DISNotify notifyListener = new DISNotify() {
                @Override
                public void onCameraAvailable() {
                    // The torch button is wired only once the camera reports that it is available,
                    // when torch support can be asked of the detector; without a torch the button
                    // is hidden but keeps its space, since it is set INVISIBLE rather than GONE.
                    if ( lightSwitch != null ) {
                        if( detectorView.isTorchAvailable() ) {
                            lightSwitch.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    detectorView.setTorch(!flameOn);
                                    flameOn = !flameOn;
                                }
                            });
                        }
                        else {
                            lightSwitch.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            };
            detectorView.setNotifyListener(notifyListener);

            // Started only after the detection, error and notify listeners are all attached.
            detectorView.start();
        }
        else {
            // When a rationale should be shown, the permission request goes out only after the
            // user taps OK on the explanation; otherwise it is sent at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("You have not granted permission to use the camera.  In order to perform barcode scanning, the app would like to use the camera.").setTitle("Permissions required");
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(TalbemexScannerActivity.this, new String[]{Manifest.permission.CAMERA}, MY_CAMERA_PERMISSIONS_REQ_CODE);
                    }
                });
                builder.create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_CAMERA_PERMISSIONS_REQ_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Both outcomes finish the activity without calling setResult, so the caller gets
        // RESULT_CANCELED. setupDetectorView runs only from onCreate, so a newly granted
        // permission takes effect only when the activity is launched again.
        if (requestCode == MY_CAMERA_PERMISSIONS_REQ_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                finish();
            }
            else {
                Log.d(TAG, "Permission to use camera was denied");
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy() called");
        // detectorView is null when permission was missing, so stop and uninitialize run only for
        // a detector that was set up.
        if( detectorView != null ) {
            detectorView.stop();
            detectorView.uninitialize();
        }
        // Dropping the timeout here stops the runnable from calling setResult and finish on an
        // activity that is already destroyed.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunner);
        }
        super.onDestroy();

    }

    /**
     * Character codes of the button glyphs in the custom font, read through code().
     */
    private enum icons {
        Close("\uE600"), Light("\uE602");

        private String val;

        icons(String s) {
            val = s;
        }

        public String code() {
            return this.val;
        }

    }
    /**
     * Equality compares only val, so two entries with the same value but different types count as
     * equal.
     */
    private class BarcodeInfo {
        public String val;
        public String typ;

        public BarcodeInfo(String val, String typ) {
            this.val = val;
            this.typ = typ;
        }

        public boolean equals(Object obj) {
            if (obj instanceof BarcodeInfo) {
                return this.val.equals(((BarcodeInfo) obj).val);
            }
            else {
                return false;
            }
        }
    }
}
