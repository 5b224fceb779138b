/*
 * Application subclass that starts the process-wide services: the RxJava error handler, the ad
 * SDKs and the Firebase in-app messaging listener. It also exposes itself as a static singleton.
 * It holds two static flags that activities set through the static lifecycle methods, a lazily
 * created Manager and a thumbnail-ad flag.
 */
package com.m123.chat.android.library.application;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.listener.FIAMClickListener;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.mngads.MNGAdsFactory;
import com.ogury.sdk.Ogury;
import com.ogury.sdk.OguryConfiguration;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

public class ChatApplication extends MultiDexApplication {
    /**
     * Set in onCreate, so getInstance and getContext return nothing usable before the application
     * has been created.
     */
    private static ChatApplication instance;

    /**
     * Each is a single shared boolean, not a count, so with several activities whichever call
     * comes last decides the value.
     */
    private static boolean activityVisible;
    private static boolean activityRunning;

    private Manager manager;

    private boolean thumbnailAdDisplayInProgress = false;

    public static ChatApplication getInstance()
    {
        return instance;
    }

    public static Context getContext(){
        return getInstance().getApplicationContext();
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first, because the steps below reach resources and the context through
        // getInstance.
        instance = this;

        // Errors that RxJava cannot deliver to a subscriber go to this handler. They are logged
        // and not rethrown, so they do not end the process.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Log.e("RxJavaPlugins", "Error swallowed: " + throwable);
            }
        });

       Ogury.start(new OguryConfiguration.Builder(this, getInstance().getApplicationContext().getString(R.string.OGURY_ASSET_KEY)).build());
       // The second ad SDK starts only when its app id resource is non-empty.
       if (!TextUtils.isEmpty(getResources().getString(R.string.BLUESTACK_APP_ID)))
            MNGAdsFactory.initialize(this, getResources().getString(R.string.BLUESTACK_APP_ID));

       // One listener object is registered for both click and impression events.
       FIAMClickListener fiamListener = new FIAMClickListener();
       FirebaseInAppMessaging.getInstance().addClickListener(fiamListener);
       FirebaseInAppMessaging.getInstance().addImpressionListener(fiamListener);
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static boolean isActivityRunning() {
        return activityRunning;
    }

    /**
     * Also logs a lifecycle event to Firebase Analytics, true on resume and false on pause.
     */
    public static void activityResumed() {
        activityVisible = true;
        AnalyticsUtils.trackLifecycleEvent(FirebaseAnalytics.getInstance(getContext()), true);
        }

    public static void activityPaused() {
        activityVisible = false;
        AnalyticsUtils.trackLifecycleEvent(FirebaseAnalytics.getInstance(getContext()), false);
    }

    public static void activityCreated() {
        activityRunning = true;
    }

    public static void activityDestroyed() {
        activityRunning = false;
    }

    /**
     * Built on first call from the configuration id resource, then the same instance is returned
     * on every later call.
     */
    public Manager getManager() {
        if (manager == null) {
            manager = new Manager(getInstance().getString(R.string.HTTP_CONFIGURATION_ID));
        }
        return manager;
    }

    public boolean isThumbnailAdDisplayInProgress() {
        return thumbnailAdDisplayInProgress;
    }

    public void setThumbnailAdDisplayInProgress(boolean thumbnailAdDisplayInProgress) {
        this.thumbnailAdDisplayInProgress = thumbnailAdDisplayInProgress;
    }
}
