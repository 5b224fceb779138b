/*
 * Builds the settings screen: it inflates the layout, binds its views, requests ads and attaches
 * listeners in onCreateView, then copies stored preferences onto the two alert toggles on every
 * onResume. The toggles write back to AppPreferences. The notification toggle also logs an
 * analytics event and either deletes the Firebase messaging token or fetches a new one and stores
 * it. Profile and account taps push fragments onto the back stack, and the delete button opens a
 * confirmation dialog. The privacy row opens the consent editor, whose result goes through
 * oguryConsentListener into passConsentToVendorSdks.
 */
package com.m123.chat.android.library.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.DeleteProfileDialogFragment;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.NavigationUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.mngads.views.MAdvertiseNativeContainer;
import com.ogury.cm.OguryChoiceManager;
import com.ogury.cm.OguryConsentListener;
import com.ogury.core.OguryError;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Settings screen: alert toggles, profile and account navigation, account deletion and the consent
 * editor. Every path that needs the host activity checks getActivity() for null first,
 * and casts it to MenuActivity.
 */
public class SettingsFragment extends Fragment {

    /**
     * Log tag shared by the token-fetch failure warning and the consent error message.
     */
    private static final String TAG = "SettingsFragment";

    /**
     * The view fields stay null until onCreateView calls initComponents. onClickEvent and
     * loadSettings dereference them without checks, so both rely on the fragment lifecycle running
     * onCreateView before onResume.
     */
    private TextView textViewMyAccount;
    private TextView textViewMyProfile;
    private RelativeLayout relativeLayoutMyPrivacySettings;
    private RelativeLayout relativeLayoutMyProfile;
    private ToggleButton toggleButtonMyAlertVibrate;
    private ToggleButton toggleButtonMyAlertNotification;
    private Button buttonMyAccountDelete;
    private Button buttonMyReceivedCallHelp;

    private ImageView imageViewMyProfile;
    private ImageView imageViewMyAccount;
    /**
     * Set in onCreate and read again on each onResume. It is handed to the native ad request in
     * loadAds.
     */
    private Manager manager;

    /**
     * Set to 12 in onCreate and passed unchanged to MyProfileFragment.newInstance.
     */
    private int rootFragment;
    /**
     * Created in onCreate. loadSettings and each toggle listener recreate it from the application
     * context if it is null before use.
     */
    private AppPreferences appPreferences;
    /**
     * Bound in initComponents and passed as the target container for the native ad request.
     */
    private MAdvertiseNativeContainer mMAdvertiseNativeContainer;

    /**
     * Takes no arguments and sets no bundle, so all state comes from onCreate and the application
     * singleton.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        manager = ChatApplication.getInstance().getManager();
        rootFragment = 12;
        appPreferences = new AppPreferences(ChatApplication.getContext());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            // Set screen name.
            AnalyticsUtils.trackScreenView(
                    ((MenuActivity) getActivity()).getFirebaseAnalytics(),
                    "Settings",
                    getClass().getSimpleName());
        }

        manager = ChatApplication.getInstance().getManager();

        if (getActivity() != null) {
            // The title is taken from the parametersMenu string resource and formatted by
            // NavigationUtils before being set on the host activity.
            getActivity().setTitle(NavigationUtils.getBoldAndUpperCaseScreenTitle(ChatApplication.getInstance().getString(R.string.parametersMenu)));

            ((MenuActivity) getActivity()).isRatingDialogReady();

            ((MenuActivity) getActivity()).manageBannerAdVisibility();

            ((MenuActivity) getActivity()).displayInterstitial();

        }

        // Runs on every resume, so the toggles always show the currently stored values rather than
        // the last view state.
        loadSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_settings, container, false);

        // Enables Options Menu
        setHasOptionsMenu(true);

        // initComponents must run first: loadAds needs mMAdvertiseNativeContainer and onClickEvent
        // attaches listeners to the views it binds.
        initComponents(rootView);
        loadAds();
        onClickEvent();

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Turns off the overflow menu item each time the options menu is prepared while this
        // screen is shown.
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    private void initComponents(final ViewGroup rootView) {

        TextView textViewSettingsMyAlerts = (TextView) rootView.findViewById(R.id.textViewSettingsMyAlerts);
        TextView textViewSettingsMyAlertVibrator = (TextView) rootView.findViewById(R.id.textViewSettingsMyAlertVibrator);
        TextView textViewSettingsMyAlertNotification = (TextView) rootView.findViewById(R.id.textViewSettingsMyAlertNotification);
        TextView textViewSettingsMyPrivacySettings = (TextView) rootView.findViewById(R.id.textViewSettingsMyPrivacySettings);
        textViewMyAccount = (TextView) rootView.findViewById(R.id.textViewSettingsMyAccount);
        textViewMyProfile = (TextView) rootView.findViewById(R.id.textViewSettingsMyProfile);
        relativeLayoutMyPrivacySettings = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutMyPrivacySettings);
        relativeLayoutMyProfile = (RelativeLayout) rootView.findViewById(R.id.relativeSettingsLayoutMyProfile);
        toggleButtonMyAlertVibrate = (ToggleButton) rootView.findViewById(R.id.toggleButtonSettingsMyAlertVibrate);
        toggleButtonMyAlertNotification = (ToggleButton) rootView.findViewById(R.id.toggleButtonSettingsMyAlertNotification);
        buttonMyAccountDelete = (Button) rootView.findViewById(R.id.settingsMyAccountDeleteButton);

        imageViewMyProfile = (ImageView) rootView.findViewById(R.id.imageViewSettingsMyProfile);
        imageViewMyAccount = (ImageView) rootView.findViewById(R.id.imageViewSettingsMyAccount);

        mMAdvertiseNativeContainer = rootView.findViewById(R.id.native_container);

        // The six labels get the shared typeface in one call. Clearing the list afterwards does
        // not undo the change, because the typeface is applied to the views themselves.
        ArrayList<TextView> listTextView = new ArrayList<>(Arrays.asList(
                textViewSettingsMyAlerts, textViewMyProfile, textViewMyAccount, textViewSettingsMyAlertVibrator,
                textViewSettingsMyAlertNotification, textViewSettingsMyPrivacySettings));
        ViewUtils.updateTypeFace(listTextView);
        listTextView.clear();
        // The privacy row is shown only when OguryChoiceManager.isEditAvailable() returns true.
        // Otherwise it is GONE, so its click listener cannot fire.
        relativeLayoutMyPrivacySettings.setVisibility(OguryChoiceManager.isEditAvailable() ? View.VISIBLE : View.GONE);
    }

    private void loadAds() {
        // Without an activity, neither the banner visibility update nor the native ad request
        // happens. The request passes the fixed arguments 12 and -1 together with the container
        // bound in initComponents.
        if (getActivity() != null) {

            ((MenuActivity) getActivity()).manageBannerAdVisibility();

            // Attempts to request native ad.
            AdvertisingUtils.requestNativeAd((MenuActivity) getActivity(), manager, 12, -1, mMAdvertiseNativeContainer);
        }
    }

    private void onClickEvent() {

        // Three views (the row, its label and its icon) all open profile settings. The account
        // label and icon both open account settings.
        relativeLayoutMyProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToProfileSettings();
            }
        });

        textViewMyProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToProfileSettings();
            }
        });

        imageViewMyProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToProfileSettings();
            }
        });

        textViewMyAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToAccountSettings();
            }
        });

        imageViewMyAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToAccountSettings();
            }
        });

        // Any exception from creating or showing the dialog is swallowed, so a failed attempt
        // leaves the screen unchanged. The dialog is registered under the tag
        // "fragment_delete_profile".
        buttonMyAccountDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // Gets the fragment manager.
                    final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    DeleteProfileDialogFragment deleteProfileFragment;
                    try {
                        // Creates a new instance of this dialog fragment.
                        deleteProfileFragment = DeleteProfileDialogFragment.newInstance();

                        // Shows this dialog fragment.
                        deleteProfileFragment.show(fragmentManager, "fragment_delete_profile");
                    } catch (Exception ex) {
                        // Do nothing.
                    }
                }
            }
        });

        // This is a checked-change listener, so it also fires when loadSettings calls setChecked
        // with a different value. It then writes back the value that was just read, which leaves
        // storage unchanged.
        toggleButtonMyAlertVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (appPreferences == null) {
                    appPreferences = new AppPreferences(ChatApplication.getContext());
                }
                appPreferences.setBooleanPrefs("PREFERENCES_PROFILE_VIBRATOR", isChecked);

            }
        });

        // This uses a click listener rather than a checked-change listener, so only user taps
        // reach it. The setChecked call in loadSettings therefore never deletes or fetches a
        // token.
        toggleButtonMyAlertNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getActivity() != null) {

                    /* Activation */
                    Bundle bundle = new Bundle();
                    // ToggleButton flips its state before calling the click listener, so
                    // isChecked() already holds the new value here. For example, tapping an off
                    // toggle logs activation=true.
                    bundle.putBoolean("activation", toggleButtonMyAlertNotification.isChecked());
                    ((MenuActivity) getActivity()).getFirebaseAnalytics().logEvent(
                            "settings_notification_change", bundle);
                }

                if (appPreferences == null) {
                    appPreferences = new AppPreferences(ChatApplication.getContext());
                }

                appPreferences.setBooleanPrefs("PREFERENCES_PROFILE_NOTIFICATIONS", toggleButtonMyAlertNotification.isChecked());

                // Turning alerts off deletes the messaging token. Turning them on requests a token
                // asynchronously and stores it only if the request succeeds.
                if (!toggleButtonMyAlertNotification.isChecked()) {
                    FirebaseMessaging.getInstance().deleteToken();
                } else {
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // On failure the method logs a warning and returns, so any token
                            // stored earlier stays in preferences.
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();

                            // This runs later, when the task completes, and writes through the
                            // appPreferences field.
                            appPreferences.setStringPrefs("PREFERENCES_NOTIFICATIONS_TOKEN_ID", token);
                        }
                    });
                }
            }
        });

        relativeLayoutMyPrivacySettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null) {
                    // The consent editor runs over the host activity. Its outcome arrives through
                    // oguryConsentListener's onComplete or onError.
                    OguryChoiceManager.edit(getActivity(), oguryConsentListener);
                }
            }
        });
    }

    /**
     * Forwards the current TcfV2 acceptance state for the ids 5, 9, 12 and 16. Each call pairs an
     * id with the result of isAccepted for that same id.
     */
    private void passConsentToVendorSdks() {

        // Pass user consent to each vendor ad adapter.
        AdvertisingUtils.passConsentToVendorSdk(getActivity(), 5, OguryChoiceManager.TcfV2.isAccepted(5));
        AdvertisingUtils.passConsentToVendorSdk(getActivity(), 9, OguryChoiceManager.TcfV2.isAccepted(9));
        AdvertisingUtils.passConsentToVendorSdk(getActivity(), 12, OguryChoiceManager.TcfV2.isAccepted(12));
        AdvertisingUtils.passConsentToVendorSdk(getActivity(), 16, OguryChoiceManager.TcfV2.isAccepted(16));
    }

    private void goToProfileSettings() {
        if (getActivity() != null) {

            // A new MyProfileFragment is built on each tap. add rather than replace keeps this
            // fragment underneath it, and addToBackStack lets back return here, using the pop
            // animations.
            MyProfileFragment myProfileFragment = MyProfileFragment.newInstance(rootFragment);
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            if (!myProfileFragment.isAdded()) {

                try {
                    // commit throws IllegalStateException once the activity has saved its state.
                    // The catch block then rebuilds the same transaction and uses
                    // commitAllowingStateLoss, so navigation still happens, but the change may be
                    // lost if the activity is later restored.
                    fragmentManager.beginTransaction()
                            .setCustomAnimations(
                                    R.anim.pull_in_right, R.anim.push_out_left, // Enter - Exit
                                    R.anim.pull_in_left, R.anim.push_out_right  // Pop Enter - Pop Exit
                            )
                            .add(R.id.content_frame, myProfileFragment)
                            .addToBackStack(null)
                            .commit();

                } catch (IllegalStateException ex) {
                    fragmentManager.beginTransaction()
                            .setCustomAnimations(
                                    R.anim.pull_in_right, R.anim.push_out_left, // Enter - Exit
                                    R.anim.pull_in_left, R.anim.push_out_right  // Pop Enter - Pop Exit
                            )
                            .add(R.id.content_frame, myProfileFragment)
                            .addToBackStack(null)
                            .commitAllowingStateLoss();

                }
            }
        }
    }

    /**
     * Same push pattern as goToProfileSettings, with the same commit fallback, but for a new
     * SettingsAccountFragment and without an isAdded check.
     */
    private void goToAccountSettings() {
        if (getActivity() != null) {

            SettingsAccountFragment settingsAccountFragment = SettingsAccountFragment.newInstance();
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            try {
                fragmentManager.beginTransaction()
                        .setCustomAnimations(
                                R.anim.pull_in_right, R.anim.push_out_left, // Enter - Exit
                                R.anim.pull_in_left, R.anim.push_out_right  // Pop Enter - Pop Exit
                        )
                        .add(R.id.content_frame, settingsAccountFragment)
                        .addToBackStack(null)
                        .commit();

            } catch (IllegalStateException ex) {
                fragmentManager.beginTransaction()
                        .setCustomAnimations(
                                R.anim.pull_in_right, R.anim.push_out_left, // Enter - Exit
                                R.anim.pull_in_left, R.anim.push_out_right  // Pop Enter - Pop Exit
                        )
                        .add(R.id.content_frame, settingsAccountFragment)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();

            }
        }
    }

    private void loadSettings() {
        if (appPreferences == null) {
            appPreferences = new AppPreferences(ChatApplication.getContext());
        }

        // The stored vibrate flag drives the toggle. If the value differs from the current state,
        // the toggle's checked-change listener fires and writes the same value back.
        boolean isVibratorEnable = appPreferences.getBooleanPrefs("PREFERENCES_PROFILE_VIBRATOR");

        toggleButtonMyAlertVibrate.setChecked(isVibratorEnable);

        // The delete button is made visible on every load, whatever visibility the layout
        // declared.
        buttonMyAccountDelete.setVisibility(View.VISIBLE);

        // Notifications default to on when nothing is stored, as FirebaseMessagingService reads
        // them. The vibrator reading uses the single-argument getter with its own default.
        boolean isNotificationEnable = appPreferences.getBooleanPrefs("PREFERENCES_PROFILE_NOTIFICATIONS", true);

        // Setting this toggle does not run its click listener, so loading settings never triggers
        // token deletion or a token fetch.
        toggleButtonMyAlertNotification.setChecked(isNotificationEnable);
    }

    /**
     * Callback receiving the result of the consent edit screen.
     */
    private final OguryConsentListener oguryConsentListener = new OguryConsentListener() {
        // The user's answer is logged to analytics only while an activity is attached. Vendor
        // consent is then forwarded regardless.
        @Override
        public void onComplete(OguryChoiceManager.Answer answer) {

            if (getActivity() != null) {
                AnalyticsUtils.trackChoiceManagerAnswerEvent(
                        ((MenuActivity)getActivity()).getFirebaseAnalytics(), answer);
            }

            // Pass consent to vendors adapters.
            passConsentToVendorSdks();
        }

        @Override
        public void onError(OguryError error) {
            // Even after an error, the consent state is still forwarded to vendors, using whatever
            // TcfV2 values OguryChoiceManager currently reports.
            Log.d(TAG, "oguryConsentListener onError - error: " + error.getErrorCode() + ", " + error.getMessage());

            // Pass consent to vendors adapters.
            passConsentToVendorSdks();
        }
    };
}
