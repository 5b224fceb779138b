package com.m123.chat.android.library.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;

/**
 * Utils for checking internet connection.
 */
public class ConnectivityUtils {

    /**
     * Checks if an Internet connexion is available
     * and notifies the user in case there isn't.
     *
     * @return Is internet connection available or not
     */
    public static boolean isConnectedAndAvailable() {
        // Uses the deprecated NetworkInfo API, which reports whether a network is connected, not
        // whether the internet can be reached.
        ConnectivityManager connectivityManager = (ConnectivityManager) ChatApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            if (netInfo != null && netInfo.getState()
                    .compareTo(NetworkInfo.State.CONNECTED) == 0) {
                return true;
            }
        }

        // The alert is a side effect on every false result, so callers should not show their own.
        ViewUtils.alert(ChatApplication.getInstance().getResources().getString(R.string.noInternetAccessExplanation));
        return false;
    }
}
