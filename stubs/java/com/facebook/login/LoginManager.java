// Stand-in for the Facebook SDK's LoginManager: no Facebook here, so a login is cancelled unless a test set an account.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static JSONObject testProfile;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Test hook: the Facebook profile (e.g. {"id":..,"first_name":..,"email":..,"gender":..}) that logins
     * succeed with and that "me" graph requests answer; null, the default, makes logins cancelled.
     */
    public static void setAccountForTest(JSONObject profile) {
        testProfile = profile;
    }

    /** The login ends on the main thread, with the callback registered by then: success with the test's account, else cancel. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The permissions are ignored and no activity starts, so the result reaches only the
        // registered callback, never CallbackManager.onActivityResult.
        final JSONObject profile = testProfile;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (profile != null) {
                    callback.onSuccess(new LoginResult(new AccessToken(profile)));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** The stand-in keeps no session, so there is nothing to drop. */
    public void logOut() {
    }
}
