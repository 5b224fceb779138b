/*
 * Supplies ad helpers: a visibility check based on subscriptions, banner and native ad loading
 * through AdMob, request building, the choice of a native ad unit from a screen code and a refresh
 * index, and the forwarding of consent to other ad SDKs. requestBannerAd and requestNativeAd both
 * get their AdRequest from getAdmobRequest, which adds the user's GPS location when known and an
 * extras bundle chosen by the format constant. A loaded native ad is stored in the MenuActivity's
 * nativeAd field, filled into an inflated layout by populateNativeAdView and placed in the given
 * container. getNativeAdUnitId returns null when no unit applies, and requestNativeAd then loads
 * nothing.
 */
package com.m123.chat.android.library.utils;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.lanrovo.MadvertiseCustomEventBanner;
import com.lanrovo.MadvertiseCustomEventInterstitial;
import com.lanrovo.MadvertiseCustomEventNativead;
import com.mngads.views.MAdvertiseNativeContainer;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.PersonalInfoManager;
import com.squareup.picasso.Picasso;
import com.unity3d.ads.metadata.MetaData;

/**
 * Display advertisements in the application.
 */
public class AdvertisingUtils {
    /* Ad formats. */
    public static final int AD_BANNER = 1;
    /**
     * The format constants choose which custom event class receives the extras bundle in
     * getAdmobRequest.
     */
    public static final int AD_INTERSTITIAL = 2;
    /**
     * Native format; requestNativeAd always builds its request with this value.
     */
    public static final int AD_NATIVE = 3;
    // Applovin
    public static final int OGURY_APPLOVIN_VENDOR_ID = 5;
    // Facebook
    public static final int OGURY_FACEBOOK_VENDOR_ID = 9;
    // Mopub
    public static final int OGURY_MOPUB_VENDOR_ID = 12;
    // Unity
    public static final int OGURY_UNITY_VENDOR_ID = 16;
    /**
     * Vendor ids are compared in passConsentToVendorSdk; this id has no case there, so passing it
     * does nothing in that method.
     */
    public static final int OGURY_GOOGLE_VENDOR_ID = 459; // Google (through UMP)
    /**
     * A single static listener shared by every banner; it only logs load failures with domain,
     * code, message and cause, and the other callbacks do nothing.
     */
    private static final AdListener adListenerOnAdmobBanner =
            new AdListener() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    Log.e("AdvertisingUtils", "Admob Banner onAdFailedToLoad: '" + adError.getDomain() +
                            "', '" + adError.getCode() + "', '" + adError.getMessage() +
                            "', '" + adError.getCause() + "'");
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdOpened() {
                }
            };

    /**
     * Checks if an advertisement should be visible to the user.
     *
     * @param manager Hosts common methods
     * @return Whether or not advertisement is visible to the user
     */
    public static boolean isAdVisible(Manager manager) {
        // Ads are shown only when neither the premium option nor the ad option is subscribed;
        // either one hides them.
        return !manager.isOptionPremiumSubscribed() && !manager.isOptionAdSubscribed();
    }

    /**
     * Requests banner ad.
     *
     * @param activity      Current activity
     * @param manager       Hosts common methods
     * @param mViewAdBanner Ad banner view
     */
    public static void requestBannerAd(final Activity activity, final Manager manager, final ViewGroup mViewAdBanner) {
        // An empty banner unit id string disables banners; nothing is posted and the container is
        // not touched.
        if (!TextUtils.isEmpty(ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_BANNER))) {
            // The work is posted to the container's message queue, so the AdView is created and
            // loaded on the UI thread after pending view work.
            mViewAdBanner.post(new Runnable() {
                                   public void run() {
                                       // Banner ad
                                       AdView mAdviewBanner = new AdView(activity);
                                       mAdviewBanner.setAdUnitId(ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_BANNER));

                                       // Clearing first means a repeated request replaces the old
                                       // banner instead of stacking a second one.
                                       mViewAdBanner.removeAllViews();
                                       mViewAdBanner.addView(mAdviewBanner);
                                       // The size is set after the view joins the container and
                                       // before loadAd, since the request needs a size.
                                       mAdviewBanner.setAdSize(getAdSize(activity));
                                       mAdviewBanner.setAdListener(adListenerOnAdmobBanner);
                                       mAdviewBanner.loadAd(getAdmobRequest(manager, AD_BANNER));
                                   }
                               }
            );
        }
    }

    /**
     * Retrieves adViewSize.
     *
     * @param activity Current activity
     * @return advertisement size
     */
    private static AdSize getAdSize(Activity activity) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to density-independent units, truncating; for example 1080 px at density
        // 2.75 gives 392.7, cast to 392.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Prepares ad request.
     *
     * @param manager  Hosts common methods
     * @param adformat Ad format
     * @return Ad request for the given ad format
     */
    public static AdRequest getAdmobRequest(Manager manager, final int adformat) {
        // Prepare request
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // Add current geoloc if applicable
        if (manager != null) {
            User user = manager.getUser();
            // The coordinates are stored as strings; Double.parseDouble throws
            // NumberFormatException on a non-numeric value, and nothing here catches it.
            if (user != null && user.isGpsCoordinate()) {
                Location location = new Location("UserLocation");
                location.setLatitude(Double.parseDouble(user.getLatitude()));
                location.setLongitude(Double.parseDouble(user.getLongitude()));
                adRequestBuilder.setLocation(location);
            }
        }

        final Bundle bundle = new Bundle();
        // One bundle with a fixed key and value serves every format; only the class it is attached
        // to changes.
        bundle.putString("consentFlag", "2");

        // An unknown format adds no extras bundle, but a request is still built and returned.
        switch (adformat) {
            case AD_BANNER:
                adRequestBuilder.addCustomEventExtrasBundle(MadvertiseCustomEventBanner.class, bundle);
                break;
            case AD_INTERSTITIAL:
                adRequestBuilder.addCustomEventExtrasBundle(MadvertiseCustomEventInterstitial.class, bundle);
                break;
            case AD_NATIVE:
                adRequestBuilder.addCustomEventExtrasBundle(MadvertiseCustomEventNativead.class, bundle);
                break;
            default:
                break;
        }

        return adRequestBuilder.build();
    }

    // Native ads
    public static void requestNativeAd(final MenuActivity activity, final Manager manager, int currentFragment,
                                       int nativeAdRefreshIndex,
                                       final MAdvertiseNativeContainer mMAdvertiseNativeContainer) {
        // Null when the screen and refresh index have no unit, which stops the load below.
        String adUnitId = getNativeAdUnitId(currentFragment, nativeAdRefreshIndex);

        // A load starts only when a unit id exists and the user has no subscription that hides
        // ads.
        if (!TextUtils.isEmpty(adUnitId) &&
                AdvertisingUtils.isAdVisible(manager)) {

            AdLoader.Builder builder = new AdLoader.Builder(activity, adUnitId);
            builder.forNativeAd(
                    new NativeAd.OnNativeAdLoadedListener() {
                        // OnLoadedListener implementation.
                        @Override
                        public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {
                            // Destroy the previously loaded native ad before keeping the new one
                            if (activity.nativeAd != null) {
                                // The activity holds at most one native ad; the old one is
                                // destroyed before it is replaced so its resources are released.
                                activity.nativeAd.destroy();
                            }
                            activity.nativeAd = nativeAd;

                            // Inflated without a parent, then filled in, and only after that
                            // attached to the container.
                            NativeAdView adView = (NativeAdView) activity.getLayoutInflater().inflate(R.layout.ad_native, null);

                            populateNativeAdView(nativeAd, adView, mMAdvertiseNativeContainer);

                            // With no container the ad is still kept in activity.nativeAd but is
                            // not displayed.
                            if (mMAdvertiseNativeContainer != null) {
                                mMAdvertiseNativeContainer.removeAllViews();
                                mMAdvertiseNativeContainer.addView(adView);
                            }
                        }
                    });

            // Video content in native ads starts muted.
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();

            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build();

            builder.withNativeAdOptions(adOptions);

            AdLoader adLoader = builder.withAdListener(
                    new AdListener() {
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                            // Failures are only logged; the container keeps whatever it showed
                            // before.
                            Log.e("Advertising utils", "Admob Native onAdFailedToLoad: '" + adError.getDomain() +
                                    "', '" + adError.getCode() + "', '" + adError.getMessage() +
                                    "', '" + adError.getCause() + "'");
                        }
                    }).build();

            adLoader.loadAd(AdvertisingUtils.getAdmobRequest(manager, AdvertisingUtils.AD_NATIVE));
        }
    }

    /**
     * For each asset it registers the matching view with the NativeAdView, fills it and hides it
     * when the ad lacks that asset; setNativeAd comes last, after all views are registered.
     */
    private static void populateNativeAdView(NativeAd nativeAd, NativeAdView adView, MAdvertiseNativeContainer mMAdvertiseNativeContainer) {
        if (nativeAd.getIcon() != null) {
            if (nativeAd.getIcon().getUri() != null &&
                    !nativeAd.getIcon().getUri().toString().isEmpty()) {
                // When the icon has a non-empty URI, Picasso loads it into nativeAdIcon; otherwise
                // that view is only registered as the icon view.
                Picasso.get().load(nativeAd.getIcon().getUri())
                        .into((ImageView) adView.findViewById(R.id.nativeAdIcon));
            } else {
                adView.setIconView(adView.findViewById(R.id.nativeAdIcon));
            }
        } else {
            adView.setIconView(adView.findViewById(R.id.nativeAdIcon));
        }

        // The headline is set without a null check, unlike the optional assets below.
        adView.setHeadlineView(adView.findViewById(R.id.nativeAdTitle));
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        adView.setBodyView(adView.findViewById(R.id.nativeAdBody));
        // Each optional text asset follows the same rule: GONE when null, VISIBLE with the value
        // otherwise.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.GONE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        // The rating is a Double that the RatingBar takes as a float.
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getImages() != null) {
            // Only the first image is used; an empty list or a null first entry registers
            // mediaContainer as the image view instead.
            if (nativeAd.getImages().size() > 0 &&
                    nativeAd.getImages().get(0) != null) {
                Picasso.get().load(nativeAd.getImages().get(0).getUri())
                        .into((ImageView) adView.findViewById(R.id.nativeAdImage));
            } else {
                adView.setImageView(adView.findViewById(R.id.mediaContainer));
            }
        } else {
            adView.setImageView(adView.findViewById(R.id.mediaContainer));
        }

        adView.setPriceView(adView.findViewById(R.id.ad_price));
        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.GONE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        adView.setStoreView(adView.findViewById(R.id.ad_store));
        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.GONE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        adView.setCallToActionView(adView.findViewById(R.id.nativeAdCallToAction));
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.GONE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }
        // The view was inflated without a parent, but it is detached here if it has one, since
        // adding a view that already has a parent throws.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        // Register the view used for each individual asset.
        adView.setNativeAd(nativeAd);

        // Subscribe to lifecycle events through the media content's video controller.
        VideoController vc = nativeAd.getMediaContent().getVideoController();

        // Lifecycle callbacks are attached only when the media content includes video.
        if (vc.hasVideoContent()) {
            vc.setVideoLifecycleCallbacks(
                    new VideoController.VideoLifecycleCallbacks() {
                        @Override
                        public void onVideoEnd() {
                            super.onVideoEnd();
                        }
                    });
        }
    }

    /**
     * Maps a screen code and refresh index to a native ad unit id from string resources, or null
     * when no unit applies; for example screen 0 with index 17 gives the second users unit, and
     * screen 0 with index 5 gives null.
     */
    public static String getNativeAdUnitId(int currentFragment, int nativeAdRefreshIndex) {
        String adUnitId = null;

        switch (currentFragment) {
            /* Users */
            case 0:
            case 1:
            case 2:

                // For the users screens only the exact indexes 2, 17 and 32 have units.
                switch (nativeAdRefreshIndex) {
                    case 2:
                        adUnitId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE1_USERS);
                        break;
                    case 17:
                        adUnitId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE2_USERS);
                        break;
                    case 32:
                        adUnitId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE3_USERS);
                        break;
                    default:
                        break;
                }

                break;
			
			/* New messages */

            case 6:

                // New messages and conversations use indexes 3 and 9 only.
                switch (nativeAdRefreshIndex) {
                    case 3:
                        adUnitId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE1_NEWMESSAGES);
                        break;
                    case 9:
                        adUnitId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE2_NEWMESSAGES);
                        break;
                    default:
                        break;
                }

                break;

			/* Conversations */
            case 7:
                switch (nativeAdRefreshIndex) {
                    case 3:
                        adUnitId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE1_CONVERSATIONS);
                        break;
                    case 9:
                        adUnitId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE2_CONVERSATIONS);
                        break;
                    default:
                        break;
                }

                break;

			/* Settings */
            case 12:
                // Settings, account settings and about use one unit each, whatever the refresh
                // index.
                adUnitId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE_SETTINGS);

                break;

            /* Settings (Account) */
            case 122:
                adUnitId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE_SETTINGS_ACCOUNT);

                break;

			/* About */
            case 14:
                adUnitId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE_ABOUT);
                break;

            /* Searched users list */
            case 5:
                // Unlike the users screens, any index up to 2, including 0 and negatives, selects
                // the first searched-users unit; 17 and 32 select the second and third.
                if (nativeAdRefreshIndex <= 2)
                    adUnitId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE1_SEARCHEDUSERS);
                else if (nativeAdRefreshIndex == 17) {
                    adUnitId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE2_SEARCHEDUSERS);
                } else if (nativeAdRefreshIndex == 32) {
                    adUnitId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE3_SEARCHEDUSERS);
                }

                break;

            default:
                break;
        }

        // Null when the screen code or index had no match, and requestNativeAd then skips loading.
        return adUnitId;
    }
	
    /* Ogury */

    /**
     * Passes info about consent to used SDKs initialize in this application.
     * @param activity Current activity
     * @param idVendor ID number of the SDK
     * @param haveConsent Is consent given or not
     */
    public static void passConsentToVendorSdk(Activity activity, int idVendor, boolean haveConsent) {
        // Forwards one consent decision to the SDK matching the vendor id; ids without a case are
        // ignored.
        switch (idVendor) {
            case OGURY_APPLOVIN_VENDOR_ID: // Applovin
                /* AppLovin Privacy API */
                AppLovinPrivacySettings.setHasUserConsent(haveConsent, activity);
                break;

            case OGURY_FACEBOOK_VENDOR_ID: // Facebook
                // Nothing is passed for Facebook
                break;

            case OGURY_MOPUB_VENDOR_ID: // Mopub
                // When MoPub returns no manager, the consent value is not passed on.
                PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
                if (personalInfoManager != null) {
                    if (haveConsent) {
                        personalInfoManager.grantConsent();
                    } else {
                        personalInfoManager.revokeConsent();
                    }
                }
                break;

            case OGURY_UNITY_VENDOR_ID: // Unity ads
                MetaData gdprMetaData = new MetaData(activity);
                gdprMetaData.set("gdpr.consent", haveConsent);
                // The metadata change applies only once commit is called.
                gdprMetaData.commit();
                break;

            default:
                break;
        }
    }
}
