/*
 * Adapts a Google Mobile Ads custom banner request to the MNG ads SDK and relays the SDK's banner
 * callbacks back to Google. requestBannerAd stores Google's listener, initializes the SDK with an
 * app id taken from the placement string, and creates a factory that reports to this object. It
 * then loads a banner at the frame chosen by getSize. bannerDidLoad and bannerDidFail forward to
 * the stored listener, and onDestroy releases the factory.
 */
package com.lanrovo;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.mngads.MNGAdsFactory;
import com.mngads.listener.MNGBannerListener;
import com.mngads.util.MNGAdSize;
import com.mngads.util.MNGFrame;

public class MadvertiseCustomEventBanner implements CustomEventBanner,
        MNGBannerListener {
    private MNGAdsFactory mngAdsBannerAdsFactory;
    private CustomEventBannerListener mBannerListener;

    /**
     * Instance callback's from google
     *
     */
    public MadvertiseCustomEventBanner() {
    }

    @Override
    public void requestBannerAd(Context context,
                                final CustomEventBannerListener listener, String serverParameter,
                                AdSize size, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        // The listener is stored before the placement check, but a null or empty placement returns
        // without calling it, so Google gets neither a load nor a failure callback.
        mBannerListener = listener;
        if (serverParameter == null || serverParameter.isEmpty())
            return;

        // Initialization runs on every request, and the app id is the first path segment of the
        // placement, so "/12345/banner" gives "12345".
        MNGAdsFactory.initialize(context,
                MadvertiseTools.getAppIdByPlacement(serverParameter));

        mngAdsBannerAdsFactory = new MNGAdsFactory(context);
        mngAdsBannerAdsFactory.setBannerListener(this);
        mngAdsBannerAdsFactory.setPlacementId(serverParameter);

        // Targeting preferences are built only when Google passes extras; without extras the
        // banner loads with the size alone.
        if (customEventExtras != null)
            mngAdsBannerAdsFactory.loadBanner(getSize(size, context),
                    MadvertiseTools.getPreference(customEventExtras, mediationAdRequest, context));
        else
            mngAdsBannerAdsFactory.loadBanner(getSize(size, context));
    }

    @Override
    public void bannerDidLoad(View view, int i) {
        mBannerListener.onAdLoaded(view);
    }

    @Override
    public void bannerResize(MNGFrame mngFrame) {

    }

    @Override
    public void bannerDidFail(Exception e) {
        // The exception text must match one of the messages in MadvertiseTools.getErrorReason
        // exactly, or the code sent is 3.
        mBannerListener.onAdFailedToLoad(MadvertiseTools.getErrorReason(e.toString()));
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {
        if (mngAdsBannerAdsFactory != null) mngAdsBannerAdsFactory.releaseMemory();
    }


    /**
     * Google's standard sizes are checked in order with equals. On devices that isTablet reports
     * as large, BANNER becomes a leaderboard, and any other size, such as a custom width and
     * height, gets the dynamic frame for the device class.
     */
    private MNGFrame getSize(AdSize size, Context context) {
        MNGFrame mngFrame = null;


        if (size.equals(AdSize.LARGE_BANNER)) {
            mngFrame = MNGAdSize.MNG_LARGE_BANNER;
        } else if (size.equals(AdSize.MEDIUM_RECTANGLE)) {
            mngFrame = MNGAdSize.MNG_MEDIUM_RECTANGLE;
        } else if (size.equals(AdSize.FULL_BANNER)) {
            mngFrame = MNGAdSize.MNG_FULL_BANNER;
        } else if (size.equals(AdSize.LEADERBOARD)) {
            mngFrame = MNGAdSize.MNG_LEADERBOARD;
        } else if (size.equals(AdSize.BANNER)) {
            mngFrame = MadvertiseTools.isTablet(context) ? MNGAdSize.MNG_LEADERBOARD : MNGAdSize.MNG_BANNER;
        } else {
            mngFrame = MadvertiseTools.isTablet(context) ? MNGAdSize.MNG_DYNAMIC_LEADERBOARD : MNGAdSize.MNG_DYNAMIC_BANNER;
        }

        return mngFrame;
    }
}
