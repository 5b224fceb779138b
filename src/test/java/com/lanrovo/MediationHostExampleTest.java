/*
 * Runs the three custom event classes in Robolectric as the mediation host would, each with the
 * same server parameter, request and extras, and checks what their listeners receive. Each test
 * records the callbacks in lists, then drains the main looper with idle(), because the results are
 * delivered there and not during the request call. events collects failures and interstitial
 * lifecycle calls, so an empty list means no failure was reported.
 */
package com.lanrovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.NativeMediationAdRequest;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Example of the Google Mobile Ads mediation host's part, which can't run here: it calls the
 * Madvertise custom events as an AdMob mediation group names them, with the MNG placement as
 * serverParameter and the extras the app supplies, and takes the ads they deliver.
 * The MNG SDK is its stand-in (stubs/java/com/mngads), which answers on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationHostExampleTest {

    /** "/appId/placement", as set on the AdMob mediation group */
    private static final String SERVER_PARAMETER = "/1234567/chat_android";

    /**
     * Robolectric's application, the context passed to every request.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Fresh for each test, since JUnit creates a new instance for each test method.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void bannerIsDeliveredAtTheRequestedSize() {
        List<View> banners = new ArrayList<>();
        new MadvertiseCustomEventBanner().requestBannerAd(context, new CustomEventBannerListener() {
            @Override
            public void onAdLoaded(View view) {
                banners.add(view);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                events.add("failed " + errorCode);
            }
        }, SERVER_PARAMETER, AdSize.BANNER, request(), extras());
        // Lets the posted load callbacks run before the asserts.
        idle();

        // Checked before banners.get(0), so a failure shows its error code instead of an index
        // error.
        assertEquals(List.of(), events);
        float density = context.getResources().getDisplayMetrics().density;
        // The BANNER size's 50 dp turned into pixels for the test screen; at density 2 it would be
        // 100.
        assertEquals(Math.round(50 * density), banners.get(0).getLayoutParams().height);
    }

    @Test
    public void interstitialIsLoadedThenShownAndClosed() {
        MadvertiseCustomEventInterstitial interstitial = new MadvertiseCustomEventInterstitial();
        interstitial.requestInterstitialAd(context, new CustomEventInterstitialListener() {
            @Override
            public void onAdLoaded() {
                events.add("loaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                events.add("failed " + errorCode);
            }

            @Override
            public void onAdOpened() {
                events.add("opened");
            }

            @Override
            public void onAdClicked() {
                events.add("clicked");
            }

            @Override
            public void onAdClosed() {
                events.add("closed");
            }
        }, SERVER_PARAMETER, request(), extras());
        idle();
        // Only the load is reported until showInterstitial is called; after the next idle, opened
        // and closed follow in that order.
        assertEquals(List.of("loaded"), events);

        interstitial.showInterstitial();
        idle();
        // No click is reported, since nothing taps the ad.
        assertEquals(List.of("loaded", "opened", "closed"), events);
    }

    @Test
    public void nativeAdIsDeliveredAsAMapper() {
        List<UnifiedNativeAdMapper> ads = new ArrayList<>();
        new MadvertiseCustomEventNativead().requestNativeAd(context, new CustomEventNativeListener() {
            @Override
            public void onAdLoaded(UnifiedNativeAdMapper mapper) {
                ads.add(mapper);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                events.add("failed " + errorCode);
            }
        }, SERVER_PARAMETER, request(), extras());
        idle();

        assertEquals(List.of(), events);
        UnifiedNativeAdMapper ad = ads.get(0);
        // The mapper's text fields must carry the delivered ad's texts, and its extras must hold a
        // Bitmap under the custom events' ad choices key.
        assertEquals("Annonce", ad.getHeadline());
        assertEquals("Emplacement publicitaire", ad.getBody());
        assertEquals("Voir", ad.getCallToAction());
        assertTrue(ad.getExtras().getParcelable(MadvertiseTools.AD_CHOICES_VIEW_KEY) instanceof Bitmap);
    }

    /** The extras bundle the app adds for these custom events (AdvertisingUtils.getAdmobRequest). */
    private static Bundle extras() {
        Bundle extras = new Bundle();
        // Passes the consent flag as a String under the custom events' key.
        extras.putString(MadvertiseTools.TAG_FLAG_CONSENT, "2");
        return extras;
    }

    /** What the host tells the adapter about the app's request: the user's location, unified native ads. */
    private static NativeMediationAdRequest request() {
        // A fixed location from the network provider, for the custom events to read from the
        // request.
        Location location = new Location("network");
        location.setLatitude(48.8566);
        location.setLongitude(2.3522);
        return new NativeMediationAdRequest() {
            @Override
            public boolean isUnifiedNativeAdRequested() {
                // Asks for unified native ads, the form in which the native test expects a
                // UnifiedNativeAdMapper.
                return true;
            }

            @Override
            public Location getLocation() {
                return location;
            }

            @Override
            public Set<String> getKeywords() {
                // No keywords are given, so the custom events receive null.
                return null;
            }
        };
    }

    private static void idle() {
        // Runs every task queued so far on the paused main looper, including the callbacks the ad
        // code posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
