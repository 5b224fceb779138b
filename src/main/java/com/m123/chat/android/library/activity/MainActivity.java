/*
 * Drives the app's entry screen: on launch it clears picture caches, sets up Google sign-in and a
 * notification channel, then runs a chain of access checks before letting the user sign in. Worker
 * threads and Rx callbacks post a Message whose arg1 is a step code, and updateView switches on
 * that code to re-enable the four entry controls, show a dialog or start the next check. The
 * access chain runs IP check, then consent prompt plus country check, then location permission,
 * and only its last step re-enables the controls. Sign-in goes through the inherited manager,
 * either by password or by a Google or Facebook email matched to stored identifiers; success
 * continues to an on-hold subscription check and then to the menu.
 */
package com.m123.chat.android.library.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.applovin.sdk.AppLovinSdk;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.CallResult;
import com.m123.chat.android.library.bean.UserIdentifiers;
import com.m123.chat.android.library.bean.rtdn.LastRTDNTypeByProduct;
import com.m123.chat.android.library.inappbilling.IabHelper;
import com.m123.chat.android.library.inappbilling.IabResult;
import com.m123.chat.android.library.inappbilling.Inventory;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.DialogUtils;
import com.m123.chat.android.library.utils.InAppBillingUtils;
import com.m123.chat.android.library.utils.VersioningUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.mngads.MNGAdsFactory;
import com.mngads.listener.MNGAdsSDKFactoryListener;
import com.ogury.cm.OguryChoiceManager;
import com.ogury.cm.OguryConsentListener;
import com.ogury.core.OguryError;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * The main activity which updates settings, logins user and go to the next screen.
 *
 */
public class MainActivity extends SignInActivity implements MNGAdsSDKFactoryListener {

    /**
     * String TAG used for log purposes.
     */
    private static final String TAG = "MainActivity";

    /**
     * Button to connect user.
     */
    private Button buttonMainConnection;

    /**
     * Button to create user profile.
     */
    private Button buttonMainCreateAccount;

    /**
     * Facebook layout.
     */
    private LinearLayout linearLayoutMainFacebookLogin;

    /**
     * Google layout.
     */
    private LinearLayout linearLayoutMainGoogleLogin;

    /**
     * Request code used to invoke sign in user method for a connection with his profile application.
     */
    private static final int RC_SIGN_IN = 1;

    /**
     * Client used for Google sign in.
     */
    private GoogleSignInClient mGoogleSignInClient = null;

    /**
     * Object to manage login, logout and callback interface for different Facebook application cases.
     */
    private CallbackManager callbackManager;

    /**
     * {@link UserIdentifiers} object used when user has not a valid profile in user application. User must
     * register to create an account.
     */
    private UserIdentifiers userIdentifiers;


    /**
     * Request code passed to requestPermissions for fine location; onRequestPermissionsResult only
     * acts on results carrying this value, including the repeated requests made from the
     * explanation dialog.
     */
    private static final int PERMISSION_REQUEST = 11;
    /**
     * Created at the start of onCreate and shared by the screen-view, login and consent tracking
     * calls, so none of those may run before onCreate has set it.
     */
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The singleton is dropped before getInstance so the loader is rebuilt around this
        // activity's context, and both of its caches are emptied on every launch of the entry
        // screen.
        PictureLoader.clearInstance();
        PictureLoader pictureLoader = PictureLoader.getInstance(this);
        pictureLoader.clearAlbumCache();
        pictureLoader.clearPictureCache();
        // track for new version update for each app start
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Records the current app version as analytics user properties on every creation of this
        // activity, so an updated install is reflected the next time it opens.
        AnalyticsUtils.updateAppVersionUserProperties(firebaseAnalytics, getPackageName());

        // initialize
        configureGoogleSignIn();

        setContentView(R.layout.activity_main);
        // Notification channels exist only from API 26; on older devices nothing is created.
        // Creating a channel that already exists with the same id does not add a second one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                        channelName, NotificationManager.IMPORTANCE_LOW));
            }
        }
        // Views must be bound before onClickListener and checkUserAccess run, because both read
        // the button and layout fields set in initComponents.
        initComponents();
        onClickListener();
        // check if user access is authorized
        checkUserAccess();

        // The ads SDK listener is registered only when that SDK is not yet initialized and a
        // BLUESTACK app id string is configured, so an empty id leaves this activity out of its
        // callbacks.
        if ((!MNGAdsFactory.isInitialized()) && (!TextUtils.isEmpty(getResources().getString(R.string.BLUESTACK_APP_ID)))) {
            MNGAdsFactory.setMNGAdsSDKFactoryListener(this);
            MNGAdsFactory.setDebugModeEnabled(false);
        }
    }

    /**
     * Listener callbacks from the ads SDK; all three only write a debug log entry and change no
     * state.
     */
    @Override
    public void onMNGAdsSDKFactoryDidFinishInitializing() {
        Log.d(TAG, "MNGAds SDK Factory Did Finish Initializing");
    }

    @Override
    public void onMNGAdsSDKFactoryDidFailInitialization(Exception exception) {
        Log.d(TAG, "MNGAdsSDKFactoryDidFailInitialization: " + exception);
    }

    @Override
    public void onMNGAdsSDKFactoryDidResetConfig() {
        Log.d(TAG, "MNGAds SDK Factory Did Finish Initializing");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the resume to the application object so it can track whether an activity of the
        // app is in the foreground; paired with activityPaused in onPause.
        ChatApplication.activityResumed();
        // Logs a screen view named "Home" together with this class's simple name each time the
        // activity resumes.
        AnalyticsUtils.trackScreenView(firebaseAnalytics, "Home", this.getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        ChatApplication.activityPaused();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        // The stop is reported to Google Analytics before super.onStop, mirroring onStart, which
        // reports after super.onStart.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * Initialize {@link View}.
     */
    private void initComponents() {
        linearLayoutMainFacebookLogin = (LinearLayout) findViewById(R.id.linearLayoutMainFacebookLogin);
        linearLayoutMainGoogleLogin = (LinearLayout) findViewById(R.id.linearLayoutMainGoogleLogin);
        buttonMainConnection = (Button) findViewById(R.id.buttonMainConnection);
        buttonMainCreateAccount = (Button) findViewById(R.id.buttonMainCreateAccount);
        TextView textViewMainFacebookLogin = (TextView) findViewById(R.id.textViewMainFacebookLogin);
        TextView textViewMainGoogleLogin = (TextView) findViewById(R.id.textViewMainGoogleLogin);

        // progressBar is an inherited field; it is bound here and hidden at once so it shows only
        // while a request is running.
        progressBar = (ProgressBar) findViewById(R.id.progressBarConfiguration);
        ViewUtils.activeProgressBar(progressBar, false);

        // Labels come from string resources parsed as HTML, so markup inside those resources is
        // rendered rather than shown as text.
        textViewMainFacebookLogin.setText(Html.fromHtml(getString(R.string.homeButtonConnectionFacebook)));
        textViewMainGoogleLogin.setText(Html.fromHtml(getString(R.string.homeButtonConnectionGoogle)));
        buttonMainConnection.setText(Html.fromHtml(getString(R.string.vipEntranceConnect)));
        buttonMainCreateAccount.setText(Html.fromHtml(getString(R.string.vipEntranceCreateAccount)));

        // The list only exists to hand the four views to ViewUtils.updateTypeFace together; it is
        // cleared right after because nothing else keeps it.
        List<TextView> listTextViewOptions = new ArrayList<TextView>(Arrays.asList(buttonMainConnection, buttonMainCreateAccount, textViewMainFacebookLogin, textViewMainGoogleLogin));
        ViewUtils.updateTypeFace(listTextViewOptions);
        listTextViewOptions.clear();

        // Each social sign-in layout is visible only when its own credentials are configured; with
        // neither configured both are hidden, and INVISIBLE keeps their space in the layout.
        if (!isFacebookSignInAvailable() && !isGoogleSignInAvailable()) {
            linearLayoutMainFacebookLogin.setVisibility(View.INVISIBLE);
            linearLayoutMainGoogleLogin.setVisibility(View.INVISIBLE);
        } else {
            linearLayoutMainFacebookLogin.setVisibility(isFacebookSignInAvailable() ? View.VISIBLE : View.INVISIBLE);
            linearLayoutMainGoogleLogin.setVisibility(isGoogleSignInAvailable() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void updateView(Message msg) {
        if (msg != null) {
            switch (msg.arg1) {
                case 1:
                    ViewUtils.setEnabled(new ArrayList<View>(Arrays.asList(buttonMainConnection, buttonMainCreateAccount, linearLayoutMainFacebookLogin, linearLayoutMainGoogleLogin)), true);
                    ViewUtils.activeProgressBar(progressBar, false);
                    break;
                case 6:
                    ViewUtils.setEnabled(new ArrayList<View>(Arrays.asList(buttonMainConnection,
                            buttonMainCreateAccount, linearLayoutMainFacebookLogin, linearLayoutMainGoogleLogin)), true);
                    ViewUtils.activeProgressBar(progressBar, false);
                    break;
                // Code 7 carries the store product name of an on-hold subscription in msg.obj,
                // which must be a String or the cast fails.
                case 7:
                    ViewUtils.setEnabled(new ArrayList<View>(Arrays.asList(buttonMainConnection,
                            buttonMainCreateAccount, linearLayoutMainFacebookLogin, linearLayoutMainGoogleLogin)), true);
                    ViewUtils.activeProgressBar(progressBar, false);
                    onHoldSubscriptionDialog(((String) msg.obj).toString());
                    break;
                // Code 8 means no on-hold subscription was found, so the controls are re-enabled
                // and the user goes straight to the menu.
                case 8:
                    ViewUtils.setEnabled(new ArrayList<View>(Arrays.asList(buttonMainConnection,
                            buttonMainCreateAccount, linearLayoutMainFacebookLogin, linearLayoutMainGoogleLogin)), true);
                    ViewUtils.activeProgressBar(progressBar, false);
                    goToMenuActivity();
                    break;
                // Code 9 comes after the country check allowed the user, or after it failed; it
                // continues the access chain with the location permission step.
                case 9:
                    ViewUtils.activeProgressBar(progressBar, false);
                    checkPermission();
                    break;
                // Code 10 comes when the manager reports the IP address as blocked; the
                // forbidden-access dialog's only button closes the activity.
                case 10:
                    ViewUtils.activeProgressBar(progressBar, false);
                    displayForbiddenAccessAlert();
                    break;
                case 5:
                    ViewUtils.activeProgressBar(progressBar, false);
                    // redirection data is "appName,url"
                    String redirect = (String) msg.obj;
                    if (!TextUtils.isEmpty(redirect)) {
                        try {
                            StringTokenizer tokenizer = new StringTokenizer(redirect, ",");
                            redirectAppDialog(tokenizer.nextToken(), tokenizer.nextToken());
                        } catch (Exception e) {
                            // malformed redirection data is ignored
                        }
                    }
                    break;
                // Code 11 comes after the IP check passed or failed with an exception. The consent
                // prompt and the country check are both started here without waiting for each
                // other, and the consent listener later starts the ad SDKs.
                case 11:
                    ViewUtils.activeProgressBar(progressBar, false);
                    // ask user consent
                    OguryChoiceManager.ask(this, oguryConsentListener);
                    checkCountryAuthorized();
                    break;
                // Code 12 ends the access chain and also follows each create-account configuration
                // request, re-enabling the entry controls whatever the outcome.
                case 12:
                    ViewUtils.setEnabled(new ArrayList<View>(Arrays.asList(buttonMainConnection,
                            buttonMainCreateAccount, linearLayoutMainFacebookLogin, linearLayoutMainGoogleLogin)), true);
                    ViewUtils.activeProgressBar(progressBar, false);
                    break;
            }
        }
    }

    /**
     * Set {@link View.OnClickListener} on {@link View}.
     */
    private void onClickListener() {
        // create user
        buttonMainCreateAccount.setOnClickListener(new View.OnClickListener() {
            // Nothing happens without connectivity. Otherwise the controls are locked, the
            // subscription refresh is started when a premium pack is offered (it is not awaited),
            // and the app configuration is fetched off the main thread.
            @Override
            public void onClick(View v) {
                if (ConnectivityUtils.isConnectedAndAvailable()) {
                    ViewUtils.setEnabled(new ArrayList<View>(Arrays.asList(buttonMainConnection, buttonMainCreateAccount, linearLayoutMainFacebookLogin, linearLayoutMainGoogleLogin)), false);
                    ViewUtils.activeProgressBar(progressBar, true);
                    // refresh subscriptions only if premium pack is available
                    if (manager.isPackPremiumAvailable()) {
                        updateUserSubscriptionsFromGoogle();
                    }
                    manager.getConfigurationApplicationSingle()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(MainActivity.this)))
                            .subscribe(new BiConsumer<CallResult, Throwable>() {
                                @Override
                                public void accept(CallResult callResult, Throwable throwable) {
                                    // The create-account screen opens only when the configuration
                                    // call succeeded without error; code 12 is posted in every
                                    // case, so the controls and progress bar are restored even on
                                    // failure.
                                    if (throwable == null && callResult.isSuccess()) {
                                        goToCreateAccountActivity();
                                    }

                                    Message message = new Message();
                                    message.arg1 = 12;
                                    sendMessage(message);
                                }
                            });
                }
            }
        });

        buttonMainConnection.setOnClickListener(new View.OnClickListener() {
            // Locks the controls and starts the inherited signInUser flow with true; when premium
            // packs are offered, the billing refresh starts first and runs in parallel with
            // sign-in.
            @Override
            public void onClick(View v) {
                if (ConnectivityUtils.isConnectedAndAvailable()) {
                    ViewUtils.setEnabled(new ArrayList<View>(Arrays.asList(buttonMainConnection, buttonMainCreateAccount, linearLayoutMainFacebookLogin, linearLayoutMainGoogleLogin)), false);
                    ViewUtils.activeProgressBar(progressBar, true);
                    if (manager.isPackPremiumAvailable()) {
                        updateUserSubscriptionsFromGoogle();
                    }
                    signInUser(true);
                }
            }
        });

        linearLayoutMainFacebookLogin.setOnClickListener(new View.OnClickListener() {
            // Only the controls are locked here; the progress bar appears later, when
            // loadSocialProfile runs after Facebook returns a profile.
            @Override
            public void onClick(View v) {
                if (ConnectivityUtils.isConnectedAndAvailable()) {
                    ViewUtils.setEnabled(new ArrayList<View>(Arrays.asList(buttonMainConnection, buttonMainCreateAccount, linearLayoutMainFacebookLogin, linearLayoutMainGoogleLogin)), false);
                    onFacebookClick();
                }
            }
        });

        linearLayoutMainGoogleLogin.setOnClickListener(new View.OnClickListener() {
            // An account already signed in on the device is reused directly with its email and
            // display name, with no picker; otherwise the Google sign-in screen is started and its
            // result arrives in onActivityResult under RC_SIGN_IN.
            @Override
            public void onClick(View v) {
                if (ConnectivityUtils.isConnectedAndAvailable()) {
                    ViewUtils.setEnabled(new ArrayList<View>(Arrays.asList(buttonMainConnection, buttonMainCreateAccount, linearLayoutMainFacebookLogin, linearLayoutMainGoogleLogin)), false);
                    ViewUtils.activeProgressBar(progressBar, true);
                    // get user already signed in
                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(MainActivity.this);
                    if (account != null) {
                        loadSocialProfile(account.getEmail(), account.getDisplayName(), null, false);
                    } else {
                        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                        startActivityForResult(signInIntent, RC_SIGN_IN);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // The progress bar is hidden before reading the result; on success loadSocialProfile
            // shows it again, and on failure the error code is logged, a generic HTTP failure
            // alert is shown and the controls are unlocked.
            ViewUtils.activeProgressBar(progressBar, false);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // user has an application connection
                loadSocialProfile(account.getEmail(), account.getDisplayName(), null, false);
            } catch (ApiException e) {
                Log.e(TAG, "Google signInResult :failed code=" + e.getStatusCode());
                ViewUtils.alert(ChatApplication.getInstance().getString(R.string.httpFailure));
                ViewUtils.setEnabled(new ArrayList<View>(Arrays.asList(buttonMainConnection, buttonMainCreateAccount, linearLayoutMainFacebookLogin, linearLayoutMainGoogleLogin)), true);
            }
        } else if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    void signInComplete() {
        isOnHoldSubscription();
    }

    /**
     * Load profile with email google account or facebook account.
     *
     * @param email          the user email account.
     * @param profileName    the user name account, may be empty in facebook case.
     * @param profileGender  the user gender account, certainly empty.
     * @param isFromFacebook true if called from Facebook callback, false otherwise.
     */
    private void loadSocialProfile(final String email, final String profileName, final String profileGender, final boolean isFromFacebook) {
        // Shows progress, may start the billing refresh, then chains the configuration fetch and
        // the sign-in on an io thread and handles the outcome on the main thread. The same path
        // serves Google (gender null, isFromFacebook false) and Facebook.
        ViewUtils.activeProgressBar(progressBar, true);
        // refresh subscriptions only if premium pack is available
        if (manager.isPackPremiumAvailable()) {
            updateUserSubscriptionsFromGoogle();
        }
        manager.getConfigurationApplicationSingle().flatMap(new Function<CallResult, SingleSource<CallResult>>() {
            @Override
            public SingleSource<CallResult> apply(CallResult callResult) {

                // A failed configuration call short-circuits to an abort result, which the
                // subscriber ignores. userIdentifiers is a field and is only reassigned when the
                // email is non-empty, so with no email it keeps whatever an earlier call stored,
                // or null on first use.
                if (callResult.isSuccess()) {
                    if (email != null && email.length() > 0) {
                        userIdentifiers = manager.getProfileIdentifiers(email);
                    }

                    // No stored identifiers for the email means no account yet: the location is
                    // refreshed so the creation screen can receive coordinates, and the synthetic
                    // result 4001 selects that screen in the subscriber.
                    if (userIdentifiers == null) {
                        manager.refreshLocation((LocationManager) getSystemService(Context.LOCATION_SERVICE));
                        // unknown account, a social account must be created
                        return Single.just(CallResult.withResult(4001));
                    } else {
                        return manager.signInUser(userIdentifiers, getResources(), (LocationManager) getSystemService(Context.LOCATION_SERVICE));
                    }
                }

                return Single.just(CallResult.abort());
            }
        }).doOnSuccess(new Consumer<CallResult>() {
            @Override
            public void accept(CallResult callResult) {
                // Runs on the io thread before the result reaches the main thread; on success the
                // nickname and password from the matched identifiers are written to preferences
                // under the login and password keys.
                if (callResult.isSuccess()) {
                    appPreferences.setStringPrefs("PREFERENCES_LOGIN", userIdentifiers.getNickname());
                    appPreferences.setStringPrefs("PREFERENCES_PASSWORD", userIdentifiers.getPassword());
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new BiConsumer<CallResult, Throwable>() {
                    @Override
                    public void accept(CallResult loginResult, Throwable throwable) {

                        // Errors and aborted results end the flow silently. 4001 is tested before
                        // isSuccess, so an unknown account always routes to social account
                        // creation whatever its success flag.
                        if (throwable == null && !loginResult.isAbort()) {
                            if (loginResult.is(4001)) {
                                goToCreateSocialAccountActivity(email, profileName, profileGender, isFromFacebook);
                            } else if (loginResult.isSuccess()){
                                // The login event is labelled "facebook" or "google" from
                                // isFromFacebook, and the manager is told the user came from a
                                // social network.
                                AnalyticsUtils.trackLoginEvent(firebaseAnalytics,isFromFacebook ? "facebook" : "google");
                                manager.setUserFromSns(true);
                                // Users without the premium option and without any other option go
                                // through the inherited activation reminder check; subscribers
                                // skip it and go straight to signInComplete.
                                if (!manager.isOptionPremiumSubscribed() && !manager.isAtLeastOneOptionsSubscriber()) {
                                    checkActivationReminderCountThread();
                                } else {
                                    signInComplete();
                                }
                            } else {
                                // Any other non-success result is mapped to a user message from
                                // its response code.
                                updateErrorMessage(loginResult.getResponseCode());
                            }
                        }
                    }
                });
    }

    /**
     * Update the error message.
     *
     * @param result an integer representing the appropriate error value.
     */
    private void updateErrorMessage(int result) {
        // Maps a response code to a localized message and posts it with arg1 0 and the text in
        // obj. Code 0 leaves the text empty, so nothing is posted; codes 1 and 2 give network
        // messages; censored and user-deleted profiles share one message; unknown codes fall back
        // to the unknown-account text.
        String alert = "";
        switch (result) {
            case 0:
                break;
            case 1:
                alert = this.getString(R.string.httpFailure);
                break;
            case 2:
                alert = this.getString(R.string.noInternetAccessExplanation);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID:
                alert = this.getString(R.string.passwordError);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_LOGIN_INVALID:
                alert = this.getString(R.string.loginError);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID_2:
                alert = this.getString(R.string.passwordNotMatch);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_ACCOUNT_UNKNOWN:
                alert = this.getString(R.string.accountUnknown);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_DELETED_BY_USER:
                alert = this.getString(R.string.profileDeleted);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_CENSORED:
                alert = this.getString(R.string.profileDeleted);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_SUSPENDED:
                alert = this.getString(R.string.activationAccountNotActivated);
                break;
            default:
                alert = this.getString(R.string.accountUnknown);
                break;
        }
        if (!TextUtils.isEmpty(alert)) {
            Message message = new Message();
            message.arg1 = 0;
            message.obj = alert;
            sendMessage(message);
        }
    }

    /**
     * Go to {@link CreateSocialAccountActivity} to complete user profile, user must add a
     * nickname and password to create an automatic account.
     *
     * @param email      the email value to set into {@link CreateSocialAccountActivity}.
     * @param firstName  the first name value to set into {@link CreateSocialAccountActivity}.
     * @param gender     the gender value to set into {@link CreateSocialAccountActivity}.
     * @param isFacebook the isFacebook value to set into {@link CreateSocialAccountActivity}.
     */
    private void goToCreateSocialAccountActivity(String email, String firstName, String gender, boolean isFacebook) {
        // The controls are unlocked first so the entry screen is usable again if the user comes
        // back from the creation screen.
        ViewUtils.setEnabled(new ArrayList<View>(Arrays.asList(buttonMainConnection, buttonMainCreateAccount,
                linearLayoutMainFacebookLogin, linearLayoutMainGoogleLogin)), true);
        Bundle facebookInfos = new Bundle();
        // Every value travels as a String in one Bundle under BUNDLE_DATA; the provider flag is
        // stored as the text "true" or "false", not as a boolean.
        facebookInfos.putString("FACEBOOK_INFOS", Boolean.toString(isFacebook));
        facebookInfos.putString("FACEBOOK_INFOS_EMAIL", email);
        String name = firstName;
        // A name of at most 11 characters gets a four-digit suffix: Math.random() below 1 times
        // 9000 plus 1000 gives 1000 to 9999, so a random value of 0.5 turns "Anna" into
        // "Anna5500". Longer names pass unchanged and a null name stays null.
        if ((name != null) && (name.length() <= 11)) {
            name = name + ((int) (Math.random() * 9000.0 + 1000.0));
        }
        facebookInfos.putString("FACEBOOK_INFOS_FIRSTNAME", name);
        facebookInfos.putString("FACEBOOK_INFOS_GENDER", gender);
        // Coordinates are read from the manager, which loadSocialProfile refreshed just before
        // returning the unknown-account result.
        facebookInfos.putString("FACEBOOK_INFOS_LATITUDE", manager.getLatitude());
        facebookInfos.putString("FACEBOOK_INFOS_LONGITUDE", manager.getLongitude());
        Intent createSocialActivity = new Intent(ChatApplication.getContext(), CreateSocialAccountActivity.class);
        createSocialActivity.putExtra("BUNDLE_DATA", facebookInfos);
        // The intent is not started directly but handed to VersioningUtils together with the
        // manager, which decides how and when the creation screen opens.
        new VersioningUtils(this, createSocialActivity, manager).showVersioningDialog();
    }

    /**
     * Check user access installed application. If country is not allowed user must be redirected
     * to an allowed application.
     */
    private void checkUserAccess() {
        // Without connectivity nothing is checked and the controls keep their enabled state, so
        // neither the consent prompt nor the permission request happens on this launch.
        if (ConnectivityUtils.isConnectedAndAvailable()) {
            ViewUtils.setEnabled(new ArrayList<View>(Arrays.asList(buttonMainConnection, buttonMainCreateAccount, linearLayoutMainFacebookLogin, linearLayoutMainGoogleLogin)), false);
            // check if ip address is safe
            checkIPAddressAuthorized();
        }
    }

    /**
     * Check if traffic source for end user is authorized or blocked according to user IP
     * address.
     */
    private void checkIPAddressAuthorized() {
        ViewUtils.activeProgressBar(progressBar, true);
        // The blocked-address query runs on its own thread because it goes through the manager off
        // the UI thread. A blocked address posts code 10; an allowed address or any exception
        // posts code 11, so a failed check lets the user continue.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                try {
                    if (manager.isIPAddressBlocked()) {
                        message.arg1 = 10;
                    } else {
                        message.arg1 = 11;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    message.arg1 = 11;
                }
                sendMessage(message);
            }
        });
        thread.start();
    }

    /**
     * Display denied access alert.
     */
    private void displayForbiddenAccessAlert() {
        // get forbidden access labels
        String message = ChatApplication.getInstance().getString(R.string.forbiddenIpAddressMessage);
        String title = ChatApplication.getInstance().getString(R.string.forbiddenIpAddressTitle);
        // generate view
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with the root view found by alertdialog_layout_root as parent; a null result
        // from findViewById is accepted by inflate.
        View dialoglayout = inflater.inflate(R.layout.alert_forbidden_access, (ViewGroup) this.findViewById(R.id.alertdialog_layout_root));
        // text view title
        TextView textViewTitle = (TextView) dialoglayout.findViewById(R.id.textViewTitle);
        textViewTitle.setText(Html.fromHtml(title));
        // text view message
        TextView textViewMessage = (TextView) dialoglayout.findViewById(R.id.textViewMessage);
        textViewMessage.setText(Html.fromHtml(message));
        // button disconnect
        Button buttonDisconnect = (Button) dialoglayout.findViewById(R.id.buttonDisconnect);
        // list of views
        List<TextView> listTextViewOptions = new ArrayList<TextView>(Arrays.asList(textViewTitle, textViewMessage, buttonDisconnect));
        ViewUtils.updateTypeFace(listTextViewOptions);
        listTextViewOptions.clear();
        // update click listener
        buttonDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The only action closes this activity, leaving the user no way into the app from
                // this dialog.
                MainActivity.this.finish();
            }
        });
        // The dialog is shown only if DialogUtils returned one; the full-screen white style covers
        // the entry screen behind it.
        AlertDialog alertDialog = DialogUtils.createCustomViewAlertDialog(this, dialoglayout, true, R.style.whiteFullScreenAlertDialog);
        if (alertDialog != null) {
            alertDialog.show();
        }
    }

    /**
     * Check if country authorized.
     */
    private void checkCountryAuthorized() {
        ViewUtils.activeProgressBar(progressBar, true);
        // Location is refreshed before asking for the redirect, so the decision uses current
        // coordinates. Exactly two strings (application name, then URL) post code 5 joined by a
        // comma; null, any other length or an exception post code 9 and the chain continues.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                try {
                    manager.refreshLocation((LocationManager) getSystemService(Context.LOCATION_SERVICE));
                    String[] result = manager.getUrlRedirectIfNotAllowed();
                    if (result != null && result.length == 2) {
                        message.arg1 = 5;
                        message.obj = result[0] + "," + result[1];
                    } else {
                        message.arg1 = 9;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error on checkCountryAuthorized(): " + e.getMessage());
                    e.printStackTrace();
                    // Continue normally if an error occurs during this access verification.
                    message.arg1 = 9;
                }
                sendMessage(message);
            }
        });
        thread.start();
    }

    /**
     * Redirect user to new app according to new country.
     *
     * @param appRedirect the application name to be redirected.
     * @param urlRedirect the url to go on redirection.
     */
    private void redirectAppDialog(final String appRedirect, final String urlRedirect) {
        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Opening the redirect URL also finishes this activity, so the user leaves the
                // current app; without a tap the dialog stays and the entry controls remain
                // disabled.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlRedirect));
                startActivity(intent);
                MainActivity.this.finish();
            }
        };

        String title = getString(R.string.notAllowedToChatRedirectTitle);
        // The {currentApp} placeholder receives this app's own name and {newApp} the name sent by
        // the server.
        String description = getString(R.string.notAllowedToChatRedirectDescription).replace("{currentApp}", getString(R.string.app_name)).replace("{newApp}", appRedirect);
        String positiveButtonText = getString(R.string.GOPSButton);
        AlertDialog alertDialog = DialogUtils.createStandardAlertDialog(this, title, description, positiveButtonText, positiveClickListener, true);
        if (alertDialog != null) {
            alertDialog.show();
        }
    }

    /**
     * Check and request permission setup for device application.
     */
    private void checkPermission() {
        // Runtime permission requests exist only from API 23; below that, or when fine location is
        // already granted, code 12 is posted at once and the entry controls unlock.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST);
        } else {
            Message message = new Message();
            message.arg1 = 12;
            sendMessage(message);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            // An empty grantResults array, which a cancelled request produces, takes the denial
            // branch like an explicit refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Message message = new Message();
                message.arg1 = 12;
                sendMessage(message);
            } else {
                // After a denial an explanation dialog is shown whose OK button requests the
                // permission again; this repeats on each refusal, and the controls unlock only
                // once the permission is granted.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.locationPermissionRequiredTitle);
                    builder.setMessage(R.string.locationPermissionRequiredText);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    PERMISSION_REQUEST);
                        }
                    });
                    builder.create().show();
                }
            }
        }
    }

    // GOOGLE PART

    /**
     * Check if Google application is available.
     *
     * @return true if Google signing is available, false otherwise.
     */
    private boolean isGoogleSignInAvailable() {
        // Google sign-in counts as available only when both the server client id and secret
        // strings are non-empty; the same test decides whether the Google client is built and
        // whether its layout is shown.
        String clientId = getString(R.string.GOOGLE_SERVER_CLIENT_ID);
        String clientSecret = getString(R.string.GOOGLE_SERVER_CLIENT_SECRET);
        return !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(clientSecret);
    }

    /**
     * Configure Google signing in application.
     */
    private void configureGoogleSignIn() {
        if (isGoogleSignInAvailable()) {
            // The same server client id is used for the ID token and for the server auth code, and
            // the email scope is added because loadSocialProfile matches accounts by email.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(ChatApplication.getInstance().getString(R.string.GOOGLE_SERVER_CLIENT_ID))
                    .requestServerAuthCode(ChatApplication.getInstance().getString(R.string.GOOGLE_SERVER_CLIENT_ID))
                    .requestEmail()
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        }
    }

    /**
     * Check if Facebook application signing is available.
     *
     * @return true if Facebook signing is available, false otherwise.
     */
    private boolean isFacebookSignInAvailable() {
        // Facebook sign-in is considered configured whenever the app id string resource is
        // non-empty.
        String facebookClientId = getString(R.string.facebook_app_id);
        return !TextUtils.isEmpty(facebookClientId);
    }

    /**
     * Call to Facebook signing in method when user clicks on Facebook sign in button.
     */
    private void onFacebookClick() {
        // A fresh callback manager replaces any earlier one on each tap, and onActivityResult
        // forwards non-Google results to whichever one is current.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The Facebook session is closed right away; only the access token from this
                // result is used, for one Graph request about the user.
                LoginManager.getInstance().logOut();
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        JSONObject graphJSONObject = response.getJSONObject();
                        if (graphJSONObject != null) {
                            // Each field is read in its own try, so a missing email, first name or
                            // gender leaves that value null while the others are still read; a
                            // null email then means loadSocialProfile cannot match stored
                            // identifiers by it.
                            try {
                                String email = null;
                                try {
                                    email = graphJSONObject.getString("email");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                String firstName = null;
                                try {
                                    firstName = graphJSONObject.getString("first_name");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                String gender = null;
                                try {
                                    gender = graphJSONObject.getString("gender");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                loadSocialProfile(email, firstName, gender, true);
                            } catch (Exception e) {
                                ViewUtils.setEnabled(new ArrayList<View>(Arrays.asList(buttonMainConnection,
                                        buttonMainCreateAccount, linearLayoutMainFacebookLogin, linearLayoutMainGoogleLogin)), true);
                                e.printStackTrace();
                            }
                        }
                    }
                });
                Bundle bundle = new Bundle();
                // Limits the Graph "me" response to the listed fields; only email, first_name and
                // gender are read from it.
                bundle.putString("fields", "id, first_name, email, gender, locale");
                request.setParameters(bundle);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // A cancelled login only unlocks the controls, while a Facebook error also shows
                // the generic HTTP failure alert.
                ViewUtils.setEnabled(new ArrayList<View>(Arrays.asList(buttonMainConnection,
                        buttonMainCreateAccount, linearLayoutMainFacebookLogin, linearLayoutMainGoogleLogin)), true);
            }

            @Override
            public void onError(FacebookException exception) {
                ViewUtils.setEnabled(new ArrayList<View>(Arrays.asList(buttonMainConnection,
                        buttonMainCreateAccount, linearLayoutMainFacebookLogin, linearLayoutMainGoogleLogin)), true);
                ViewUtils.alert(ChatApplication.getInstance().getString(R.string.httpFailure));
            }
        });
    }

    // in app billing

    /**
     * The object to manage Google in app billing.
     */
    private IabHelper mHelper;

    /**
     * Update user subscriptions and prices from Google in app billing. Errors while querying
     * the inventory are ignored.
     */
    private void updateUserSubscriptionsFromGoogle() {
        // A new helper is built and stored in mHelper on each call, using the license key string
        // resource. Setup completes through the listener, and callers carry on without waiting for
        // it.
        mHelper = new IabHelper(this, getString(R.string.DEVELOPER_LICENSE_KEY));
        mHelper.enableDebugLogging(false);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // When billing setup fails the user gets a fixed English alert and no subscription
                // flag or price in preferences changes.
                if (!result.isSuccess()) {
                    ViewUtils.alert("Billing service unavailable on device");
                    return;
                }
                try {
                    List<String> additionalSkuList;
                    additionalSkuList = InAppBillingUtils.getSubscriptionsSku();
                    // The inventory query includes product details for the subscription SKUs. The
                    // manager's subscription flags are updated first and copied into preferences,
                    // then prices are updated and copied, so a failure between them leaves the two
                    // groups out of step.
                    Inventory inventory = mHelper.queryInventory(true, additionalSkuList);
                    if (inventory != null) {
                        InAppBillingUtils.checkUserSubscriptions(inventory, manager);
                        appPreferences.setBooleanPrefs("PREFERENCES_PP_SUBSCRIBER", manager.isOptionPremiumSubscribed());
                        appPreferences.setBooleanPrefs("PREFERENCES_VOICE_SUBSCRIBER", manager.isOptionVoiceSubscribed());
                        appPreferences.setBooleanPrefs("PREFERENCES_MSG_SUBSCRIBER", manager.isOptionMsgSubscribed());
                        appPreferences.setBooleanPrefs("PREFERENCES_NOAD_SUBSCRIBER", manager.isOptionAdSubscribed());
                        InAppBillingUtils.updatePricesSku(inventory, manager);
                        appPreferences.setStringPrefs("PREFERENCES_PP_PRICE", manager.getPremiumPrice());
                        appPreferences.setStringPrefs("PREFERENCES_VOICE_PRICE", manager.getVoicePrice());
                        appPreferences.setStringPrefs("PREFERENCES_MSG_PRICE", manager.getMsgPrice());
                        appPreferences.setStringPrefs("PREFERENCES_NOAD_PRICE", manager.getAdPrice());
                    }
                } catch (Exception e) {
                }
            }
        });
    }



    /**
     * Check if subscription is on-Hold.
     */
    private void isOnHoldSubscription() {
        // The product list is fetched on a separate thread. The first product with type 5 supplies
        // its store name and posts code 7; a null or empty list, no match, or a match with an
        // empty name posts code 8, which goes straight to the menu.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<LastRTDNTypeByProduct> productList = manager.getLastRTDNTypeByProduct();
                String productListResult = "";
                if (productList != null && productList.size() > 0) {
                    for (LastRTDNTypeByProduct product : productList) {
                        // type 5 is an on-hold subscription
                        if (product.getType() == 5) {
                            productListResult = product.getStoreProductName();
                            break;
                        }
                    }
                    if (!TextUtils.isEmpty(productListResult)) {
                        Message message = new Message();
                        message.arg1 = 7;
                        message.obj = productListResult;
                        sendMessage(message);
                    } else {
                        Message message = new Message();
                        message.arg1 = 8;
                        sendMessage(message);
                    }
                } else {
                    Message message = new Message();
                    message.arg1 = 8;
                    sendMessage(message);
                }
            }
        });
        thread.start();
    }


    /**
     * Display On-Hold dialog.
     * @param productName the product name as label.
     */
    private void onHoldSubscriptionDialog(final String productName) {
        String title = getString(R.string.subscriptionOnHoldTitle);
        String description = getString(R.string.subscriptionOnHoldMessage);
        String negativeButtonText = getString(R.string.subscriptionOnHoldNegativeButton);
        String positiveButtonText = getString(R.string.subscriptionOnHoldPositiveButton);

        DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Dismissing with the negative button still continues to the menu, so an on-hold
                // subscription never blocks entry.
                dialog.cancel();
                goToMenuActivity();
            }
        };

        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The store subscription page is opened with the product name and this app's
                // package filled into the sku and package placeholders; the activity stays open
                // and the dialog is closed by the platform when a button is used.
                String mAccountUrl = "https://play.google.com/store/account/subscriptions?sku={sku}&package={package}";
                mAccountUrl = mAccountUrl.replace("{sku}", productName);
                mAccountUrl = mAccountUrl.replace("{package}", getPackageName());
                Intent accountServiceIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAccountUrl));
                startActivity(accountServiceIntent);
            }
        };

        AlertDialog alertDialog = DialogUtils.createStandardAlertDialog(this, title, description, positiveButtonText,
                positiveClickListener, negativeButtonText, negativeClickListener, false);
        if (alertDialog != null) {
            alertDialog.show();
        }
    }

    /**
     * Success and error take the same path, so the ad SDKs start whatever the consent outcome;
     * only a completed answer is also recorded in analytics.
     */
    private final OguryConsentListener oguryConsentListener = new OguryConsentListener() {

        /**
         * @param answer the user answer with TCFv2 vendors, or custom purpose.
         */
        @Override
        public void onComplete(OguryChoiceManager.Answer answer) {
            // track answers for analytics purpose
            AnalyticsUtils.trackChoiceManagerAnswerEvent(firebaseAnalytics, answer);
            // pass consent to vendors SDKs
            passConsentToVendorSdks();
            startAdSdks();
        }

        /**
         * @param oguryError the error if something went wrong.
         */
        @Override
        public void onError(final OguryError oguryError) {
            Log.d(TAG, "oguryConsentListener onError - error: " + oguryError.getErrorCode() + ", " + oguryError.getMessage());
            passConsentToVendorSdks();
            startAdSdks();
        }
    };

    /**
     * Pass consent to vendors SDKs.
     */
    private void passConsentToVendorSdks() {
        // pass IAB TCFv2 vendors consent to vendor SDKs
        AdvertisingUtils.passConsentToVendorSdk(this,
                5,
                OguryChoiceManager.TcfV2.isAccepted(5));

        // Each call forwards one vendor's TCF v2 acceptance flag to AdvertisingUtils; the four
        // vendor ids are hard-coded and checked one by one.
        AdvertisingUtils.passConsentToVendorSdk(this,
                9,
                OguryChoiceManager.TcfV2.isAccepted(9));

        AdvertisingUtils.passConsentToVendorSdk(this,
                12,
                OguryChoiceManager.TcfV2.isAccepted(12));

        AdvertisingUtils.passConsentToVendorSdk(this,
                16,
                OguryChoiceManager.TcfV2.isAccepted(16));
    }

    /**
     * Start Ads services and initialize {@link AppLovinSdk} instance and initialize {@link MobileAds} instance.
     */
    private void startAdSdks() {
        // Google Mobile Ads is initialized with an empty completion listener, so nothing here
        // waits for it, and AppLovin is initialized right after; both run only once the consent
        // listener has been called.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        AppLovinSdk.getInstance(this).initializeSdk();
    }
}
