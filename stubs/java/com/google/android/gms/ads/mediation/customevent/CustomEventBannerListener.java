// Stand-in for Google Mobile Ads' CustomEventBannerListener: how a banner adapter answers the mediation host.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
    void onAdLoaded(View view);

    void onAdFailedToLoad(int errorCode);
}
