// Stand-in for Google Mobile Ads' CustomEventInterstitialListener: how an interstitial adapter answers the mediation host.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventInterstitialListener {
    void onAdLoaded();

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClicked();

    void onAdClosed();
}
