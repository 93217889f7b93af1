// Stand-in for the Talbemex detection SDK's resolver (com.talbemex.dms.resolver), which no
// registry serves. The resolver server itself can't be had: this service asks the one at the URL
// that it is given (GET <url>/payoffs/<payload id>, basic auth; 200 with the payoff as JSON, 404
// where none is registered).
package com.talbemex.dms.resolver;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.talbemex.dms.DMSPayload;
import com.talbemex.dms.imagereader.Payload;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Bound service that resolves payloads to payoffs; results come on the main thread.
 */
public class ResolverService extends Service
{
    public interface OnResolvedListener
    {
        void onError(Payload payload);

        void onResolvedUnknown(ResolveResult result);

        void onResolvedWithPayoff(ResolveResult result);
    }

    public interface OnReportActionListener
    {
        void onSuccess(String token);

        void onFailed(String token, int httpStatusCode);
    }

    public class ResolverBinder extends Binder
    {
        public ResolverService getService()
        {
            return ResolverService.this;
        }
    }

    private final IBinder mBinder = new ResolverBinder();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mUsername;
    private String mPassword;
    private String mUrl;
    private OnResolvedListener mResolvedListener;
    private OnReportActionListener mReportActionListener;

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    /**
     * The flag is the SDK's staging switch; this stand-in only ever asks the URL given.
     */
    public void init(String username, String password, boolean staging, String url)
    {
        mUsername = username;
        mPassword = password;
        mUrl = url;
    }

    public void setOnReportActionListener(OnReportActionListener listener)
    {
        mReportActionListener = listener;
    }

    public void setOnResolvedListener(OnResolvedListener listener)
    {
        mResolvedListener = listener;
    }

    public void removeOnResolvedListener(OnResolvedListener listener)
    {
        if (mResolvedListener == listener) {
            mResolvedListener = null;
        }
    }

    public void resolve(final Payload payload)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ResolveResult result = null;
                try {
                    String id = new DMSPayload(payload.getCpmPath()).getPayloadId();
                    HttpURLConnection connection = (HttpURLConnection) new URL(
                            mUrl + "/payoffs/" + URLEncoder.encode(id, "UTF-8")).openConnection();
                    String credentials = mUsername + ":" + mPassword;
                    connection.setRequestProperty("Authorization",
                            "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
                    int status = connection.getResponseCode();
                    if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                        result = new ResolveResult(payload, null);
                    } else if (status == HttpURLConnection.HTTP_OK) {
                        result = new ResolveResult(payload, new StandardPayoff(new JSONObject(read(connection.getInputStream()))));
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    result = null;
                }
                deliver(payload, result);
            }
        }).start();
    }

    private void deliver(final Payload payload, final ResolveResult result)
    {
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                OnResolvedListener listener = mResolvedListener;
                if (listener == null) {
                    return;
                }
                if (result == null) {
                    listener.onError(payload);
                } else if (result.getStandardPayoff() == null) {
                    listener.onResolvedUnknown(result);
                } else {
                    listener.onResolvedWithPayoff(result);
                }
            }
        });
    }

    private static String read(InputStream in) throws java.io.IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
