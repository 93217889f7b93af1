// Stand-in for the Honeywell AIDC SDK (com.honeywell.aidc), a device SDK that no registry serves.
// It acts as a Honeywell device only where Build.MANUFACTURER says Honeywell; elsewhere create()
// never calls back, as on a phone without that scanner.
package com.honeywell.aidc;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class AidcManager {
    public interface CreatedCallback {
        void onCreated(AidcManager manager);
    }

    private boolean closed = false;

    public static void create(Context context, final CreatedCallback callback) {
        if ("Honeywell".equalsIgnoreCase(Build.MANUFACTURER)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onCreated(new AidcManager());
                }
            });
        }
    }

    public BarcodeReader createBarcodeReader() {
        return new BarcodeReader();
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
