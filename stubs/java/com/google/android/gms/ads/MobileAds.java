// Stand-in for Google Mobile Ads' MobileAds: nothing to start; reports the initialization as complete.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The status is empty, whereas the real one reports the state of each mediation
                // adapter.
                listener.onInitializationComplete(new InitializationStatus());
            }
        });
    }
}
