/*
 * Adapts a Google custom interstitial request to the MNG ads SDK. requestInterstitialAd sets up a
 * factory with this object as both the click listener and the interstitial listener. The SDK's
 * load, fail, click and close callbacks are then forwarded to Google's listener. showInterstitial
 * displays the ad only once the factory reports it ready, and onDestroy releases the factory.
 */
package com.lanrovo;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.mngads.MNGAdsFactory;
import com.mngads.listener.MNGClickListener;
import com.mngads.listener.MNGInterstitialListener;

public class MadvertiseCustomEventInterstitial implements CustomEventInterstitial, MNGInterstitialListener, MNGClickListener{

	private CustomEventInterstitialListener mInterstitialListener;
	private MNGAdsFactory mInterstitialFactory;

	/**
	 * Instance callback's from google
	 * 
	 */
    public MadvertiseCustomEventInterstitial() {

    }
    

	@Override
	public void requestInterstitialAd(Context context,
			final CustomEventInterstitialListener cel, String serverParameter,
			MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
		
		if (serverParameter == null || serverParameter.isEmpty()) {
			// The listener is stored even on this early return, but no failure is reported, so
			// Google's listener gets no callback for this request.
			mInterstitialListener = cel;
			Log.d("MNG DFP","Server Parameter not ok ");
			return;
		}

		MNGAdsFactory.initialize(context,
                MadvertiseTools.getAppIdByPlacement(serverParameter));

		mInterstitialFactory =  new MNGAdsFactory(context);
		mInterstitialFactory.setPlacementId(serverParameter);
		mInterstitialFactory.setClickListener(this);
		mInterstitialFactory.setInterstitialListener(this);
		// Set before loading, so any callback raised from loadInterstitial finds the listener.
		mInterstitialListener = cel;
	
		if (customEventExtras != null)
			mInterstitialFactory.loadInterstitial(MadvertiseTools.getPreference(customEventExtras, mediationAdRequest, context), false);
		else
			mInterstitialFactory.loadInterstitial(false);
	}

	@Override
	public void interstitialDisappear() {
		mInterstitialListener.onAdClosed();
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onDestroy() {
		if(mInterstitialFactory!=null) mInterstitialFactory.releaseMemory();
	}

	@Override
	public void showInterstitial() {
		// Relies on an earlier request that passed the placement check, because the factory is
		// only created there; when the ad is not ready, nothing is shown and no callback fires.
		if (mInterstitialFactory.isInterstitialReady())
		{
			// Google is told the ad opened before the display call is made.
			mInterstitialListener.onAdOpened();
			mInterstitialFactory.displayInterstitial();
		}
	}

	@Override
	public void onAdClicked() {
		mInterstitialListener.onAdClicked();	
	}

	@Override
	public void interstitialDidLoad() {	
		mInterstitialListener.onAdLoaded();
	}

	@Override
	public void interstitialDidFail(Exception e) {
		mInterstitialListener.onAdFailedToLoad(MadvertiseTools.getErrorReason(e.toString()));
	}

}
