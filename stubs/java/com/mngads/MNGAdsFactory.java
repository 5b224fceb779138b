// Stand-in for the MNG (BlueStack) SDK's MNGAdsFactory: no network; loads placeholder ads ("Annonce") and calls the listeners.
package com.mngads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mngads.listener.MNGAdsSDKFactoryListener;
import com.mngads.listener.MNGBannerListener;
import com.mngads.listener.MNGClickListener;
import com.mngads.listener.MNGInterstitialListener;
import com.mngads.listener.MNGNativeListener;
import com.mngads.util.MNGFrame;
import com.mngads.util.MNGPreference;

/**
 * Every answer comes on the main thread. A load with no placement id fails with an Exception whose
 * message is "Invalid request"; a displayed interstitial closes at once (interstitialDisappear).
 */
public class MNGAdsFactory {
    /**
     * The MNGPreference overloads of loadBanner, loadInterstitial and loadNative drop the
     * preference and load just as the plain ones do, while the SDK sends its targeting with the ad
     * request.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private static String appId;
    private static MNGAdsSDKFactoryListener sdkFactoryListener;

    private final Context context;
    private String placementId;
    private MNGBannerListener bannerListener;
    private MNGInterstitialListener interstitialListener;
    private MNGNativeListener nativeListener;
    private boolean interstitialReady;
    private boolean released;

    public MNGAdsFactory(Context context) {
        this.context = context;
    }

    /** An empty app id fails; the first app id given (or a new one) initializes the SDK. */
    public static void initialize(Context context, final String newAppId) {
        final MNGAdsSDKFactoryListener listener = sdkFactoryListener;
        if (TextUtils.isEmpty(newAppId)) {
            if (listener != null) {
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMNGAdsSDKFactoryDidFailInitialization(new Exception("Invalid app id"));
                    }
                });
            }
            return;
        }
        if (newAppId.equals(appId)) {
            return;
        }
        final boolean reset = appId != null;
        appId = newAppId;
        if (listener != null) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    if (reset) {
                        listener.onMNGAdsSDKFactoryDidResetConfig();
                    } else {
                        listener.onMNGAdsSDKFactoryDidFinishInitializing();
                    }
                }
            });
        }
    }

    public static boolean isInitialized() {
        return appId != null;
    }

    public static void setMNGAdsSDKFactoryListener(MNGAdsSDKFactoryListener listener) {
        sdkFactoryListener = listener;
    }

    /** The stand-in logs nothing either way. */
    public static void setDebugModeEnabled(boolean enabled) {
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setBannerListener(MNGBannerListener listener) {
        bannerListener = listener;
    }

    public void setInterstitialListener(MNGInterstitialListener listener) {
        interstitialListener = listener;
    }

    /** Placeholder ads are never clicked, so the listener is not kept. */
    public void setClickListener(MNGClickListener listener) {
    }

    public void setNativeListener(MNGNativeListener listener) {
        nativeListener = listener;
    }

    public void loadBanner(MNGFrame frame, MNGPreference preference) {
        loadBanner(frame);
    }

    /** The banner is a plain "Annonce" text, as large as the frame. */
    public void loadBanner(final MNGFrame frame) {
        post(new Runnable() {
            @Override
            public void run() {
                if (bannerListener == null) {
                    return;
                }
                if (TextUtils.isEmpty(placementId)) {
                    bannerListener.bannerDidFail(invalidRequest());
                    return;
                }
                float density = context.getResources().getDisplayMetrics().density;
                TextView banner = new TextView(context);
                banner.setText("Annonce");
                banner.setGravity(Gravity.CENTER);
                banner.setTextColor(Color.DKGRAY);
                banner.setBackgroundColor(Color.LTGRAY);
                banner.setLayoutParams(new ViewGroup.LayoutParams(
                        frame.getWidth() > 0 ? Math.round(frame.getWidth() * density) : ViewGroup.LayoutParams.MATCH_PARENT,
                        Math.round(frame.getHeight() * density)));
                bannerListener.bannerDidLoad(banner, frame.getHeight());
            }
        });
    }

    public void loadInterstitial(MNGPreference preference, boolean autoDisplay) {
        loadInterstitial(autoDisplay);
    }

    public void loadInterstitial(final boolean autoDisplay) {
        post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(placementId)) {
                    if (interstitialListener != null) {
                        interstitialListener.interstitialDidFail(invalidRequest());
                    }
                    return;
                }
                interstitialReady = true;
                if (interstitialListener != null) {
                    interstitialListener.interstitialDidLoad();
                }
                if (autoDisplay) {
                    displayInterstitial();
                }
            }
        });
    }

    public boolean isInterstitialReady() {
        return interstitialReady;
    }

    /** Shows the loaded interstitial once; it closes at once. False when none is ready. */
    public boolean displayInterstitial() {
        if (!interstitialReady) {
            return false;
        }
        interstitialReady = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (interstitialListener != null) {
                    interstitialListener.interstitialDisappear();
                }
            }
        });
        return true;
    }

    public void loadNative(MNGPreference preference) {
        loadNative();
    }

    public void loadNative() {
        post(new Runnable() {
            @Override
            public void run() {
                if (nativeListener == null) {
                    return;
                }
                if (TextUtils.isEmpty(placementId)) {
                    nativeListener.nativeObjectDidFail(invalidRequest());
                    return;
                }
                nativeListener.nativeObjectDidLoad(
                        new MNGNativeObject("Annonce", null, "Emplacement publicitaire", "Voir", null));
            }
        });
    }

    /** Drops the listeners and any loaded ad; answers still pending are not delivered. */
    public void releaseMemory() {
        released = true;
        interstitialReady = false;
        bannerListener = null;
        interstitialListener = null;
        nativeListener = null;
    }

    private void post(final Runnable answer) {
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    answer.run();
                }
            }
        });
    }

    private static Exception invalidRequest() {
        return new Exception("Invalid request");
    }
}
