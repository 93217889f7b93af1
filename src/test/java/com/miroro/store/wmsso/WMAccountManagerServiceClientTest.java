/*
 * Tests WMAccountManagerServiceClient against a sign-in app played in-process. installSignInApp
 * registers a package with a service and binds the service intent to a Messenger on the main
 * looper. That Messenger copies each request into requests and answers on replyTo with whatever
 * Bundle reply holds at that moment, so tests set reply before a call and read requests and
 * answers after idling the looper. The callback writes each outcome into answers as one string:
 * "success:id@site", "success:null" or "error:message".
 */
package com.miroro.store.wmsso;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Plays the sign-in app: its package and a Messenger service answering with a prepared reply. */
@RunWith(RobolectricTestRunner.class)
public class WMAccountManagerServiceClientTest {
    private Activity activity;
    private WMAccountManagerServiceClient client;
    /**
     * Copies of the messages the service received, in order of arrival.
     */
    private final List<Message> requests = new ArrayList<>();
    private final List<String> answers = new ArrayList<>();
    /**
     * Read when each request arrives, not at install time; tests replace it to change the answers
     * that follow.
     */
    private Bundle reply = new Bundle();

    private final WMAccountManagerCallback callback = new WMAccountManagerCallback() {
        @Override
        public void onSuccess(WMUser user) {
            // A null user is recorded as "success:null", which keeps an empty success apart from
            // an error.
            answers.add("success:" + (user == null ? null : user.getUserId() + "@" + user.getSiteId()));
        }

        @Override
        public void onError(Exception e) {
            answers.add("error:" + e.getMessage());
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        client = new WMAccountManagerServiceClient(activity);
    }

    private void installSignInApp() {
        PackageInfo info = new PackageInfo();
        // isServiceAvailable is expected to turn true only after this package is installed.
        info.packageName = "com.miroro.sso.app";
        ServiceInfo service = new ServiceInfo();
        service.packageName = info.packageName;
        service.name = "com.miroro.sso.WMAccountManagerService";
        info.services = new ServiceInfo[]{service};
        shadowOf(activity.getPackageManager()).installPackage(info);

        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Keeps a copy because Looper recycles the original Message once handleMessage
                // returns, and the test reads the requests later.
                Message copy = Message.obtain(msg);
                copy.setData(new Bundle(msg.getData()));
                requests.add(copy);
                Message answer = Message.obtain();
                // Every answer carries the current reply Bundle, whatever the request was.
                answer.setData(reply);
                try {
                    // Answers go to the Messenger that the client put in replyTo; a failed send
                    // fails the test.
                    msg.replyTo.send(answer);
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            }
        });
        // Robolectric hands the messenger's binder to any bindService call whose intent equals
        // this one.
        Intent bind = new Intent().setClassName("com.miroro.sso.app", "com.miroro.sso.WMAccountManagerService");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.miroro.sso.app", "com.miroro.sso.WMAccountManagerService"), messenger.getBinder());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getUserAsksTheServiceAndGivesTheUser() {
        // Until the package is installed, the client reports the service as unavailable.
        assertFalse(client.isServiceAvailable());
        installSignInApp();
        assertTrue(client.isServiceAvailable());
        reply.putString(WMUserAdapter.USERID, "alice");
        reply.putLong(WMUserAdapter.SITE, 100);

        // The env value travels in the request Bundle under "ENV", along with the caller's package
        // name and a display-login flag that is true when getUser is called without it.
        client.setEnv("QA");
        client.getUser(activity, callback);
        idle();
        Message request = requests.get(0);
        assertEquals(SSOConstants.Requests.GetUser, SSOConstants.Requests.byVal(request.what));
        assertEquals("QA", request.getData().getString("ENV"));
        assertEquals(activity.getPackageName(), request.getData().getString("package"));
        assertTrue(request.getData().getBoolean(SSOConstants.KEY_DISPLAY_LOGIN));
        // A reply holding USERID and SITE comes back as user alice at site 100.
        assertEquals(List.of("success:alice@100"), answers);

        client.signOutUser(callback);
        idle();
        assertEquals(SSOConstants.Requests.SignOutUser, SSOConstants.Requests.byVal(requests.get(1).what));
        // Sign-out succeeds with a null user even though reply still holds alice.
        assertEquals(List.of("success:alice@100", "success:null"), answers);
    }

    @Test
    public void loginRequiredOpensTheLoginScreenUnlessTurnedOff() {
        installSignInApp();
        // Login required, with display-login left unset, is expected to open the login activity
        // and give no callback.
        reply.putBoolean(SSOConstants.KEY_LOGIN_REQUIRED, true);
        client.getUser(activity, callback);
        idle();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.miroro.sso.WMLoginActivity", login.getComponent().getClassName());
        // The login intent carries the KEY_REPLY_TO parcelable.
        assertNotNull(login.getParcelableExtra(SSOConstants.KEY_REPLY_TO));
        assertTrue(answers.isEmpty());
        client.getUser(activity, callback);
        idle();
        // A second getUser goes to the service as a second request.
        assertEquals(2, requests.size());

        reply = new Bundle();
        reply.putBoolean(SSOConstants.KEY_LOGIN_REQUIRED, true);
        reply.putBoolean(SSOConstants.KEY_DISPLAY_LOGIN, false);
        client = new WMAccountManagerServiceClient(activity);
        // Passing false sends KEY_DISPLAY_LOGIN as false. With login required and display turned
        // off, the callback gets a success with no user.
        client.getUser(activity, false, callback);
        idle();
        assertFalse(requests.get(2).getData().getBoolean(SSOConstants.KEY_DISPLAY_LOGIN));
        assertEquals(List.of("success:null"), answers);
    }

    @Test
    public void eachAnsweredRequestReleasesTheServiceAndTheNextBindsAgain() {
        // As on a device, unbinding brings no onServiceDisconnected.
        shadowOf(activity.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        installSignInApp();
        reply.putBoolean(SSOConstants.KEY_LOGIN_REQUIRED, true);
        reply.putBoolean(SSOConstants.KEY_DISPLAY_LOGIN, false);
        client.getUser(activity, false, callback);
        idle();
        assertEquals(List.of("success:null"), answers);
        // After the request is answered the client is expected to unbind, leaving no bound
        // connection.
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());

        reply = new Bundle();
        reply.putString(WMUserAdapter.USERID, "alice");
        client.getUser(activity, callback);
        // The next getUser binds again at once, before the looper runs.
        assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
        idle();
        // The answer to the rebound request arrives after idling.
        assertTrue(answers.get(1).startsWith("success:alice@"));
    }

    @Test
    public void withoutTheSignInAppEveryRequestFails() {
        // With no sign-in app installed, getUser and signOutUser both fail at once with "Service
        // not available", with no idling needed.
        client.getUser(activity, callback);
        client.signOutUser(callback);
        assertEquals(List.of("error:Service not available", "error:Service not available"), answers);
    }
}
