/*
 * Asks a separate sign-on service app for the current user, or for a sign-out, through a bound
 * Messenger. Each request is queued together with its callback and a reply handler. bindToService
 * then either binds, or, when already bound, sends the queued messages at once; onServiceConnected
 * sends them when the binding arrives. Reply handlers call the callback and remove the request,
 * and an empty queue unbinds from the service. If a get-user reply asks for login, the client
 * opens the service's login activity with a new reply handler, so the same request completes when
 * login ends.
 */
package com.miroro.store.wmsso;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WMAccountManagerServiceClient {
    private static final String TAG = "WMAcctMgrSrvcClient";

    private static final String BASE_PKG = "com.miroro.sso";
    private static final String SRVC_PKG = BASE_PKG + ".app";
    private static final String ACTIVITY_CLASS = BASE_PKG + ".WMLoginActivity";

    private static final String SRVC_CLASS = BASE_PKG + ".WMAccountManagerService";

    /**
     * Sent as the ENV value in each get-user request; setEnv changes it for later requests only.
     */
    public String appEnv = "PROD";

    /**
     * Set on connect and cleared on disconnect, binder death or unbind. While it is true, new
     * requests go out on the existing messenger instead of binding again.
     */
    private boolean bound = false;

    private Messenger requestMessenger;

    private Context context;
    private String packageName;

    /**
     * Pending requests, each removed when its reply arrives; when the list is empty,
     * removeFromQueue unbinds.
     */
    private final List<RequestWrapper> messageQueue = new ArrayList<RequestWrapper>();

    /**
     * sentTo records the messenger a request was sent on, so invokeService can skip requests
     * already sent on the current connection.
     */
    private class RequestWrapper {
        public Message requestMessage;
        public WMAccountManagerCallback callback;
        public Messenger sentTo;

        RequestWrapper(Message requestMessage, WMAccountManagerCallback callback) {
            this.requestMessage = requestMessage;
            this.callback = callback;
        }
    }

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "Service connected");
            requestMessenger = new Messenger(service);
            bound = true;
            try {
                service.linkToDeath(new IBinder.DeathRecipient() { @Override public void binderDied() {
                    Log.d(TAG, "Service died");
                    bound = false;
                } }, 0);
            } catch (RemoteException re) {
                Log.e(TAG, "Unable to register to receive death notifications for service binder");
            }

            Log.d(TAG, "invoking");
            // Sends every queued request not yet sent to this connection, so a reconnect resends
            // pending work.
            invokeService();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Service disconnected");
            requestMessenger = null;
            bound = false;
        }
    };

    /**
     * Handles replies for one get-user request and keeps its queued wrapper, so it can swap the
     * reply target or remove the request.
     */
    private class GetUserResponseHandler extends Handler {
        private Activity fromActivity;
        private RequestWrapper r;

        GetUserResponseHandler(Activity fromActivity, RequestWrapper wrapper) {
            this.fromActivity = fromActivity;
            this.r = wrapper;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply with no data ends the request without calling the callback.
            if (msg == null || msg.getData() == null) {
                removeFromQueue(r);
                return;
            }

            Bundle data = msg.getData();

            if (msg.getData().containsKey(SSOConstants.KEY_LOGIN_REQUIRED)) {
                // The new handler becomes the reply target and is passed to the login activity, so
                // the login result comes back into this same handling for the same request.
                r.requestMessage.replyTo = new Messenger(new GetUserResponseHandler(fromActivity, r));
                boolean displayLoginPresent = msg.getData().containsKey(SSOConstants.KEY_DISPLAY_LOGIN);
                boolean displayLogin = msg.getData().getBoolean(SSOConstants.KEY_DISPLAY_LOGIN);

                // If the caller said not to show a login, it gets success with a null user, and the
                // request is done.
                if (displayLoginPresent && !displayLogin) {
                    if (r.callback != null) {
                        r.callback.onSuccess(null);
                    }
                    removeFromQueue(r);
                } else {
                    Intent i = new Intent();
                    i.setClassName(SRVC_PKG, ACTIVITY_CLASS);
                    i.putExtra(SSOConstants.KEY_REPLY_TO, r.requestMessage.replyTo);
                    // With no activity, no login can be shown, so the request fails.
                    if (fromActivity != null) {
                        fromActivity.startActivity(i);
                    } else {
                        if (r.callback != null) {
                            r.callback.onError(new Exception("Login required, but there is no activity to show it"));
                        }
                        removeFromQueue(r);
                    }
                }
            } else {
                // Any reply without the login-required key is read as the user's data.
                if (r.callback != null) {
                    r.callback.onSuccess(WMUserAdapter.fromBundle(data));
                }
                removeFromQueue(r);
            }

        }
    }

    public WMAccountManagerServiceClient(Context ctx) {
        this.context = ctx;
        this.packageName = this.context.getPackageName();
    }

    /**
     * True only when the service package is installed and declares the service class, matched
     * ignoring case; if the package is missing, the result is false.
     */
    public boolean isServiceAvailable() {
        boolean ret = false;

        PackageManager pm = context.getPackageManager();

        try {
            PackageInfo pkgInfo = pm.getPackageInfo(SRVC_PKG, PackageManager.GET_SERVICES);

            for (ServiceInfo service : pkgInfo.services) {
                if (SRVC_CLASS.equalsIgnoreCase(service.name)) {
                    ret = true; break;
                }
            }

        } catch (PackageManager.NameNotFoundException e) { }

        return ret;
    }

    public void getUser(Activity fromActivity, WMAccountManagerCallback callback) {
        getUser(fromActivity, true, callback);
    }

    /**
     * The reply handler is created after queueing because it needs the queued wrapper. It must be
     * attached before bindToService, which sends at once when already bound.
     */
    public void getUser(Activity fromActivity, boolean displayLoginScreenIfNoUser, WMAccountManagerCallback callback) {
        if (isServiceAvailable()) {
            Message requestMessage = Message.obtain();

            Bundle bundle = new Bundle();
            bundle.putBoolean(SSOConstants.KEY_DISPLAY_LOGIN, displayLoginScreenIfNoUser);
            bundle.putString("ENV", appEnv);
            bundle.putString("package", packageName);

            requestMessage.what = SSOConstants.Requests.GetUser.val;
            requestMessage.setData(bundle);
            RequestWrapper r = queueMessage(requestMessage, callback);
            requestMessage.replyTo = new Messenger(new GetUserResponseHandler(fromActivity, r));

            bindToService(callback);
        } else if (callback != null) {
            callback.onError(new Exception("Service not available"));
        }
    }

    public void setEnv(String env) {

        this.appEnv = env;
    }

    /**
     * A sign-out request carries no data, and any reply counts as success.
     */
    public void signOutUser(WMAccountManagerCallback callback) {
        if (isServiceAvailable()) {
            Message requestMessage = Message.obtain();
            requestMessage.what = SSOConstants.Requests.SignOutUser.val;
            RequestWrapper r = queueMessage(requestMessage, callback);
            requestMessage.replyTo = new Messenger(new Handler() { @Override public void handleMessage(Message msg) { super.handleMessage(msg); if (callback != null) { callback.onSuccess(null); } removeFromQueue(r); } });

            bindToService(callback);
        } else if (callback != null) {
            callback.onError(new Exception("Service not available"));
        }
    }


    /**
     * When already bound, this sends straight away. If binding throws SecurityException, only the
     * callback hears of it and the request stays queued.
     */
    private void bindToService(WMAccountManagerCallback callback) {
        if (!bound) {
            Intent i = new Intent();
            i.setClassName(SRVC_PKG, SRVC_CLASS);
            try {
                context.bindService(i, connection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException se) {
                Log.e(TAG, "Caught SecurityException while calling service; app signed with proper keystore?");
                if (callback != null) {
                    callback.onError(new Exception("This application and the service it wants to communicate with must be signed with the same keystore.", se));
                }
            }
        } else {
            invokeService();
        }
    }

    /**
     * Clears bound before unbinding; an unbind of a connection that is not registered throws
     * IllegalArgumentException, which is caught and ignored here.
     */
    public void unbindFromService() {
        if (connection != null) {
            Log.d(TAG, "disconnecting from service");
            bound = false;
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException iae) {

            }
        }
    }

    private void invokeService() {
        // Each failed send reports an error and unbinds, but the loop keeps going and the failed
        // entry stays in the queue. A request already sent to this connection is not sent again.
        for (RequestWrapper r : messageQueue) {
            if (r.sentTo == requestMessenger) {
                continue;
            }
            try {
                // sentTo is set only after a send succeeds, so a failed request can still be sent
                // on a later connection.
                requestMessenger.send(r.requestMessage);
                r.sentTo = requestMessenger;
            } catch (RemoteException e) {
                Log.e(TAG, "Error sending request to servcie", e);

                if (r.callback != null) {
                    r.callback.onError(e);
                }
                disconnect();
            }
        }
    }

    /**
     * Adds under the messageQueue lock, the same lock removeFromQueue uses.
     */
    private RequestWrapper queueMessage(Message requestMessage, WMAccountManagerCallback callback) {
        RequestWrapper r = null;

        synchronized (messageQueue) {
            r = new RequestWrapper(requestMessage, callback);
            messageQueue.add(r);
        }

        return r;
    }

    /**
     * Unbinds as soon as the last pending request is removed, so the next request binds again.
     */
    private void removeFromQueue(RequestWrapper r) {
        synchronized (messageQueue) {
            messageQueue.remove(r);

            if (messageQueue.size() == 0) {
                disconnect();
            }
        }
    }

    /**
     * Does the same as unbindFromService; it is called after a failed send and when the queue
     * empties.
     */
    private void disconnect() {
        if (connection != null) {
            Log.d(TAG, "disconnecting from service");
            bound = false;
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException iae) {

            }
        }
    }
}
