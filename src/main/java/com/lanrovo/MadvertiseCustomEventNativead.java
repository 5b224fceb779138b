/*
 * Adapts a Google unified native ad request to the MNG ads SDK. requestNativeAd rejects requests
 * that do not ask for unified native ads. Otherwise it keeps the listener and context, initializes
 * the SDK from the placement, and loads a native object with this class as the listener. A loaded
 * object is wrapped in MadvertiseCustomNativeAdMapper, built with the stored context, and handed
 * to Google; failures are translated through MadvertiseTools.getErrorReason.
 */
package com.lanrovo;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.NativeMediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventNative;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;
import com.mngads.MNGAdsFactory;
import com.mngads.MNGNativeObject;
import com.mngads.listener.MNGNativeListener;

public class MadvertiseCustomEventNativead implements CustomEventNative, MNGNativeListener {

    private MNGAdsFactory mngAdsNativeAdsFactory;
    private CustomEventNativeListener mNativeListener;
    private Context mContext;

    @Override
    public void requestNativeAd(Context context,
                                final CustomEventNativeListener listener, String serverParameter,
                                NativeMediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        if(!mediationAdRequest.isUnifiedNativeAdRequested()) {
            // Fails at once with the invalid-request code; on this path nothing is stored and no
            // factory is created or loaded.
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        } else {
            mNativeListener = listener;
            // Kept for nativeObjectDidLoad, which builds the mapper with it.
            mContext = context;

            if (serverParameter == null || serverParameter.isEmpty()) {
                Log.d("MNG DFP", "Server Parameter not ok ");
                // Returns without any callback when the placement is missing, so Google's listener
                // gets neither onAdLoaded nor onAdFailedToLoad.
                return;
            }

            MNGAdsFactory.initialize(context,
                    MadvertiseTools.getAppIdByPlacement(serverParameter));

            mngAdsNativeAdsFactory = new MNGAdsFactory(context);
            mngAdsNativeAdsFactory.setNativeListener(this);
            mngAdsNativeAdsFactory.setPlacementId(serverParameter);

            // With extras, the location, consent and keyword preferences from
            // MadvertiseTools.getPreference go with the load; without extras the plain load is
            // used.
            if (customEventExtras != null)
                mngAdsNativeAdsFactory.loadNative
                        (MadvertiseTools.getPreference
                                (customEventExtras, mediationAdRequest, mContext));
            else
                mngAdsNativeAdsFactory.loadNative();
        }
    }

    /**
     * Instance callback's from google
     *
     */
    public MadvertiseCustomEventNativead() {
    }

    @Override
    public void nativeObjectDidLoad(MNGNativeObject mngNativeObject) {
        MadvertiseCustomNativeAdMapper unifiedCustomNativeAdMapper =
                new MadvertiseCustomNativeAdMapper(mngNativeObject, mContext);
        mNativeListener.onAdLoaded(unifiedCustomNativeAdMapper);
    }

    @Override
    public void nativeObjectDidFail(Exception e) {
        mNativeListener.onAdFailedToLoad(MadvertiseTools.getErrorReason(e.toString()));
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
        if (mngAdsNativeAdsFactory != null) mngAdsNativeAdsFactory.releaseMemory();
    }

}
