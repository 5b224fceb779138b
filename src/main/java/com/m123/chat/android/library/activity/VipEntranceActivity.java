/*
 * Sign-in screen for existing members: it takes a login and password, logs the user in and
 * connects them to the chat on a background thread, then opens the menu or a subscription-on-hold
 * dialog. Worker threads report back by posting Messages whose arg1 picks a case in
 * handlerMessage, which runs on the main looper and re-enables the button, shows errors or
 * navigates. On creation it starts a billing query that mirrors subscription flags into
 * preferences, prompts for location settings when no provider is on, and reads a last position
 * that is later passed to the chat connection. A second dialog mails forgotten identifiers to an
 * address using the same message pattern, and saved credentials prefill the form.
 */
package com.m123.chat.android.library.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.rtdn.LastRTDNTypeByProduct;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.inappbilling.IabHelper;
import com.m123.chat.android.library.inappbilling.IabResult;
import com.m123.chat.android.library.inappbilling.Inventory;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.DialogUtils;
import com.m123.chat.android.library.utils.GPSUtils;
import com.m123.chat.android.library.utils.InAppBillingUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.utils.WindowUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Every view reference and handlerMessage is assigned in initComponents, so they are null until
 * onCreate has called it.
 */
public class VipEntranceActivity extends Activity {

    /**
     * Used from both the main thread and worker threads; onResume fetches it again, so later calls
     * use the application's current manager.
     */
    private Manager manager;

    /**
     * Message types travel in Message.arg1 and each value selects one case of the switch in
     * handlerMessage, so all values must stay distinct.
     */
    private static final int MSG_TYPE_ERROR = 0;

    /**
     * The login thread posts this once it ends, whatever the outcome, including after an
     * exception, so the connect button and progress bar are always restored.
     */
    private static final int MSG_TYPE_ENDCONNECT = 1;
    private static final int MSG_TYPE_ERROR_LOST_ID = 2;
    private static final int MSG_TYPE_LOST_ID_MAIL_SENT = 3;
    private static final int MSG_TYPE_DISPLAY_ACTIVATION_ACCOUNT_PROFILE_DELETED = 4;
    private static final int MSG_TYPE_ERROR_CONTACT_HOTLINE_EMAIL = 5;
    /**
     * Posted by checkSubscriptionOnHoldStatus; type 6 carries the on-hold product name in
     * Message.obj and type 7 carries nothing.
     */
    protected static final int MSG_TYPE_DISPLAY_SUBSCRIPTION_ON_HOLD = 6;
    protected static final int MSG_TYPE_DISPLAY_SUBSCRIPTION_NOT_ON_HOLD = 7;

    /**
     * Handler for receiving messages from the thread
     */
    private Handler handlerMessage;

    private Button backButton;
    /**
     * The TextInputLayout wrappers show inline validation errors, and the validate methods read
     * the text through their getEditText().
     */
    private TextInputLayout pseudoVipTextInputLayout;
    private EditText pseudoVipEditText;
    private TextInputLayout passwordVipTextInputLayout;
    private EditText passwordAccountEditText;
    private Button lostIdButton;
    private TextView errorAccountTextView;
    private Button validateVipButton;
    private ProgressBar connectProgressBar;

    /**
     * Contains the user's connection error description
     */
    private String errorAccountDescription;

    /**
     * Contains the user's last GPS latitude
     */
    private String latitude;

    /**
     * Contains the user's last GPS longitude
     */
    private String longitude;

    /**
     * Tapping this row swaps the screen for account creation.
     */
    private LinearLayout createAccountLinearLayout;


    private AppPreferences appPreferences;

    /**
     * Built again each time displayLostIdsDialog runs; handler cases 2 and 3 use it and its
     * positive button, so they rely on the dialog having been shown.
     */
    private AlertDialog alertDialogLostIds;
    private TextInputLayout emailAccountTextInputLayout;
    private EditText emailAccountEditText;
    private ProgressBar progressBarLostIds;

    /**
     * Stays null until the lost-identifiers dialog is first inflated, which is why MyTextWatcher
     * checks it for null before hiding it.
     */
    private TextView errorlostIdTextView;
    private String errorlostIdDescription;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Set only when the billing inventory shows a premium or voice subscription, and premium is
     * checked first.
     */
    private String purchaseToken;

    /**
     * Reference to an IabHelper object.
     */
    private IabHelper mHelper;

    /**
     * Initialization of the activity.
     *
     * @param savedInstanceState reference to a Bundle containing the activity's previously
     *                           frozen state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initComponents must run before loadUserData and onListener because both
        // dereference the views it looks up, and it also creates handlerMessage, which every
        // worker thread posts to.
        super.onCreate(savedInstanceState);

        // Custom statusBar color
        WindowUtils.updateStatusBarColor(getWindow());

        // Uses the layout associated with the current activity
        setContentView(R.layout.activity_vip_entrance);

        // Obtain the firebase analytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Retrieves a reference to the manager
        manager = ChatApplication.getInstance().getManager();

        // Retrieves a reference to the app preferences
        appPreferences = new AppPreferences(ChatApplication.getContext());

        // Billing setup completes asynchronously, so its listener writes the subscription
        // preferences at some later time, independently of the login flow.
        inventoryGooglePlay();

        // May open a location prompt, and fills latitude and longitude when a position is
        // available.
        checkLocation();

        // Initializes components (EditText, Button, etc.)
        initComponents();

        // Calling setText here fires the MyTextWatcher instances only if they are already
        // attached; onListener attaches them afterwards, so prefilled values are not validated.
        loadUserData();

        onListener();
    }

    /**
     * Creates the billing helper and, once setup succeeds, queries the listed subscription SKUs,
     * lets InAppBillingUtils update the manager's option flags and prices, and copies those flags
     * into preferences.
     */
    private void inventoryGooglePlay() {
        // Creates helper instance.
        mHelper = new IabHelper(this, getString(R.string.DEVELOPER_LICENSE_KEY));

        // Keeps the helper's internal debug logging off.
        mHelper.enableDebugLogging(false);

        // Starts setup.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // When setup fails, the user sees an alert and no query runs, so the preferences keep
            // whatever values were stored earlier.
            @Override
            public void onIabSetupFinished(IabResult result) {

                // Checks the result.
                if (!result.isSuccess()) {
                    ViewUtils.alert("Billing service unavailable on device");
                    return;
                }

                // Any exception from the query or the updates ends the callback without notice;
                // the screen keeps working without fresh subscription data.
                try {
                    // Retrieves the user's subscriptions.
                    final List<String> listSku = InAppBillingUtils.getSubscriptionsSku();
                    // The first argument asks for product details as well as owned items, which
                    // updatePricesSku uses below.
                    final Inventory inventory = mHelper.queryInventory(true, listSku);

                    // A null inventory records nothing, not even the flags.
                    if (inventory != null) {

                        // Checks the connected user subscriptions.
                        InAppBillingUtils.checkUserSubscriptions(inventory, manager);
                        // Updates the options according to the subscriptions
                        appPreferences.setBooleanPrefs("PREFERENCES_PP_SUBSCRIBER", manager.isOptionPremiumSubscribed());
                        // These values are read only after checkUserSubscriptions has updated the
                        // manager from this inventory, so the preferences match the query just
                        // made.
                        appPreferences.setBooleanPrefs("PREFERENCES_VOICE_SUBSCRIBER", manager.isOptionVoiceSubscribed());
                        appPreferences.setBooleanPrefs("PREFERENCES_MSG_SUBSCRIBER", manager.isOptionMsgSubscribed());
                        appPreferences.setBooleanPrefs("PREFERENCES_NOAD_SUBSCRIBER", manager.isOptionAdSubscribed());

                        // A user holding both subscriptions gets the premium token; the voice
                        // token is used only without premium, and with neither purchaseToken keeps
                        // its previous value.
                        if(manager.isOptionPremiumSubscribed()) {
                            purchaseToken = InAppBillingUtils.getTokenBySku(inventory, getString(R.string.PACKPREMIUM_SUBSCRIPTION_ID));
                        }
                        else if(manager.isOptionVoiceSubscribed()) {
                            purchaseToken = InAppBillingUtils.getTokenBySku(inventory, getString(R.string.OPTIONVOICE_SUBSCRIPTION_ID));
                        }

                        // Update prices
                        InAppBillingUtils.updatePricesSku(inventory, manager);
                    }
                } catch (Exception exception) {
                }
            }
        });
    }

    /**
     * Treats location as active when either the GPS or the network provider is enabled, and
     * prompts when both are off, when the service is missing, or when a check throws.
     */
    private void checkLocation() {
        try
        {
            boolean isActive;
            final LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            isActive = locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER));

            if(!isActive){
                showDialogLocation();
            }

            // Runs even after a prompt; getLocation checks the providers again itself, so with
            // location off the coordinates simply stay as they were.
            getLocation();
        }
        catch(Exception e)
        {
            showDialogLocation();
        }
    }

    /**
     * Shows the enable-location prompt unless the user earlier ticked the do-not-show box; both
     * buttons store the box state so the choice is remembered either way.
     */
    private void showDialogLocation(){
        // Displays a popup asking the user to activate the location
        if (!appPreferences.getBooleanPrefs("PREFERENCES_GPS_ACTIVATION_NOT_SHOW")) {
            // Retrieves an instance of the LayoutInflater class initiated with the current
            // activity's context
            LayoutInflater inflater = getLayoutInflater();

            // Inflates the XML layout to be used for the alert dialog
            View layout = inflater.inflate(R.layout.alertdialog_tips, null);

            // Retrieves the reference on each field
            TextView textViewMessage = (TextView) layout.findViewById(R.id.textViewMessage);
            textViewMessage.setText(ChatApplication.getInstance().getString(R.string.activateGPS));

            final CheckBox checkBoxNotShow = (CheckBox) layout.findViewById(R.id.checkBoxNotShow);

            TextView textViewNotShow = (TextView) layout.findViewById(R.id.textViewNotShow);
            // Tapping the label toggles the box, so the text acts as part of the checkbox.
            textViewNotShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBoxNotShow.setChecked(!checkBoxNotShow.isChecked());
                }
            });

            // Updates each field's typeface
            ArrayList<TextView> textViewList = new ArrayList<TextView>(Arrays.asList(textViewMessage, textViewNotShow));
            ViewUtils.updateTypeFace(textViewList);
            // The list is used only for the typeface update and is emptied straight after.
            textViewList.clear();

            // Retrieves the alert dialog parameters
            String title = getString(R.string.activateGPSTitle);
            String negativeButton = getString(R.string.cancel);
            String neutralButton = getString(R.string.activate);
            DialogInterface.OnClickListener onClickListenerNegativeButton = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {

                    // Cancelling saves the checkbox state too, so declining with the box ticked
                    // hides this prompt on later visits.
                    appPreferences.setBooleanPrefs("PREFERENCES_GPS_ACTIVATION_NOT_SHOW", checkBoxNotShow.isChecked());

                    dialog.cancel();
                }
            };
            DialogInterface.OnClickListener onClickListenerNeutralButton = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {

                    appPreferences.setBooleanPrefs("PREFERENCES_GPS_ACTIVATION_NOT_SHOW", checkBoxNotShow.isChecked());

                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Goes through the startActivityForResult override below, which catches and
                    // logs launch failures instead of letting them crash the screen.
                    startActivityForResult(intent, 1009);
                }
            };

            // Displays the alert dialog
            AlertDialog alertDialog = DialogUtils.createCustomMapAlertDialog(this, title, layout, neutralButton,
                    onClickListenerNeutralButton, negativeButton, onClickListenerNegativeButton);

            // createCustomMapAlertDialog may return null, and in that case nothing is shown.
            if (alertDialog != null) {
                alertDialog.show();
            }
        } // end if PREFERENCES_GPS_ACTIVATION_NOT_SHOW
    }


    /**
     * Fills latitude and longitude as decimal strings from GPSUtils.getBestLocation when a
     * provider is on; for example, a fix at 48.5 and 2.25 gives "48.5" and "2.25". Without a fix
     * they keep their earlier values, null on first use. It runs on the main thread from
     * checkLocation and on the login thread before connectUser, and any exception is ignored.
     */
    private void getLocation() {

        try{
            // Checks if the GPS is enabled
            boolean isActive;
            final LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            isActive = locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER));

            if (isActive) {

                Location bestLocation = GPSUtils.getBestLocation();
                if (bestLocation != null) {
                    latitude = Double.toString(bestLocation.getLatitude());
                    longitude = Double.toString(bestLocation.getLongitude());
                }
            }// end if isActive
        }catch(Exception e){

        }
    }

    /**
     * Initializes components (EditText, Button, etc.)
     */
    private void initComponents() {
        // Retrieves component's reference
        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        // Ids come from activity_vip_entrance; a missing id gives a null reference and a crash
        // when that view is first used below.
        TextView descriptionTextView = (TextView) findViewById(R.id.descriptionTextView);
        backButton = (Button) findViewById(R.id.backButton);
        TextView alreadyVipTextView = (TextView) findViewById(R.id.alreadyVipTextView);
        pseudoVipTextInputLayout = (TextInputLayout) findViewById(R.id.pseudoVipTextInputLayout);
        pseudoVipEditText = (EditText) findViewById(R.id.pseudoVipEditText);
        passwordVipTextInputLayout = (TextInputLayout) findViewById(R.id.passwordVipTextInputLayout);
        passwordAccountEditText = (EditText) findViewById(R.id.passwordAccountEditText);
        lostIdButton = (Button) findViewById(R.id.lostIdButton);
        errorAccountTextView = (TextView) findViewById(R.id.errorAccountTextView);
        validateVipButton = (Button) findViewById(R.id.validateVipButton);
        TextView notVipTextView = (TextView) findViewById(R.id.notVipTextView);
        TextView createAccountTextView = (TextView) findViewById(R.id.createAccountTextView);
        connectProgressBar = (ProgressBar) findViewById(R.id.connectProgressBar);
        // The bar stays hidden until a login attempt starts and is hidden again by the ENDCONNECT
        // and result messages.
        connectProgressBar.setVisibility(View.INVISIBLE);
        createAccountLinearLayout = (LinearLayout) findViewById(R.id.createAccountLinearLayout);

        // Updates text fields
        titleTextView.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.vipEntranceTitle)));
        // Html.fromHtml lets these string resources carry inline markup such as bold text.
        alreadyVipTextView.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.vipEntranceAlreadyVip)));
        notVipTextView.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.vipEntranceNotVip)));
        validateVipButton.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.vipEntranceConnect)));
        createAccountTextView.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.vipEntranceCreateAccount)));

        // Adds an arbitrary list of TextView
        ArrayList<TextView> textViewList = new ArrayList<TextView>();
        textViewList.add(titleTextView);
        textViewList.add(descriptionTextView);
        textViewList.add(alreadyVipTextView);
        textViewList.add(notVipTextView);
        // EditTexts and Buttons can share this list because both extend TextView.
        textViewList.add(pseudoVipEditText);
        textViewList.add(passwordAccountEditText);
        textViewList.add(validateVipButton);
        textViewList.add(createAccountTextView);
        textViewList.add(lostIdButton);

        // Updates each text view typeface
        ViewUtils.updateTypeFace(textViewList);

        // The list exists only for updateTypeFace, so it is emptied once that call returns.
        textViewList.clear();

        // Instantiates the handler
        handlerMessage = new Handler(Looper.getMainLooper()) {
            // Bound to the main looper, so every case runs on the UI thread even when the Message
            // was sent from a worker thread; only arg1 selects the case and unknown values are
            // ignored.
            @Override
            public void handleMessage(Message msg) {
                switch (msg.arg1) {
                    case MSG_TYPE_ERROR:
                        // Shows the text only; the connect button is re-enabled later by the
                        // ENDCONNECT message that the login thread always sends after this one.
                        errorAccountDescription = (String) msg.obj;
                        updateDisplayError();
                        break;

                    case MSG_TYPE_ENDCONNECT:
                        validateVipButton.setEnabled(true);
                        ViewUtils.activeProgressBar(connectProgressBar, false);
                        break;

                    // Reports a failed identifier request inside the open dialog and re-enables
                    // its send button, which was disabled when the request started.
                    case MSG_TYPE_ERROR_LOST_ID:
                        progressBarLostIds.setVisibility(View.GONE);
                        errorlostIdDescription = (String) msg.obj;
                        errorlostIdTextView.setVisibility(View.VISIBLE);
                        errorlostIdTextView.setText(errorlostIdDescription);
                        alertDialogLostIds.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        break;

                    case MSG_TYPE_LOST_ID_MAIL_SENT:
                        progressBarLostIds.setVisibility(View.GONE);
                        // An empty text skips the alert, but the dialog is still dismissed and the
                        // keyboard hidden.
                        if (!TextUtils.isEmpty((String) msg.obj)) {
                            ViewUtils.alert((String) msg.obj);
                        }

                        // The dialog may already be closed or never built, so the dismiss is
                        // guarded and any failure ignored.
                        try {
                            if (alertDialogLostIds != null && alertDialogLostIds.isShowing()) {
                                alertDialogLostIds.dismiss();
                            }
                        } catch (Exception e) {
                        }
                        KeyboardUtils.hide(getCurrentFocus());
                        break;

                    // Instead of navigating, the session is ended and the not-activated text goes
                    // in the screen's error view; the button is restored here because this case
                    // can arrive before ENDCONNECT.
                    case MSG_TYPE_DISPLAY_ACTIVATION_ACCOUNT_PROFILE_DELETED:
                        validateVipButton.setEnabled(true);
                        ViewUtils.activeProgressBar(connectProgressBar, false);

                        errorAccountDescription = getString(R.string.activationAccountNotActivated);
                        manager.logout();
                        updateDisplayError();
                        break;

                    // Shows the text from Message.obj as an alert when it is not empty; nothing
                    // else changes.
                    case MSG_TYPE_ERROR_CONTACT_HOTLINE_EMAIL:
                        String errHotline = (String) msg.obj;
                        if (!TextUtils.isEmpty(errHotline)) {
                            ViewUtils.alert(errHotline);
                        }
                        break;

                    // Stops the progress state, then asks the user about the on-hold product named
                    // in Message.obj.
                    case MSG_TYPE_DISPLAY_SUBSCRIPTION_ON_HOLD:
                        validateVipButton.setEnabled(true);
                        ViewUtils.activeProgressBar(connectProgressBar, false);

                        displayDialogSubscriptionHold((String)msg.obj);
                        break;

                    // No product is on hold, so the user goes straight on to the menu.
                    case MSG_TYPE_DISPLAY_SUBSCRIPTION_NOT_ON_HOLD:
                        validateVipButton.setEnabled(true);
                        ViewUtils.activeProgressBar(connectProgressBar, false);
                        goToMenuActivity();
                        break;
                }
            }
        };
    }

    /**
     * Prefills the form only when both a login and a password were saved; if either is missing,
     * both fields stay empty.
     */
    private void loadUserData() {

        // Retrieves the user's saved login and password
        String loginTmp = appPreferences.getStringPrefs("PREFERENCES_LOGIN");
        String passwordTmp = appPreferences.getStringPrefs("PREFERENCES_PASSWORD");
        // If information is not empty
        if (!TextUtils.isEmpty(loginTmp) && !TextUtils.isEmpty(passwordTmp)) {
            pseudoVipEditText.setText(loginTmp);
            KeyboardUtils.close(pseudoVipEditText);
            passwordAccountEditText.setText(passwordTmp);
        }
    }

    /**
     * Initializes EditText and Button listeners
     */
    private void onListener() {
        // Closes this screen with the slide-back animation; no state is saved.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            }
        });

        // Each watcher clears the server error text on every edit and then checks its own field
        // for emptiness.
        pseudoVipEditText.addTextChangedListener(new MyTextWatcher(pseudoVipEditText));
        passwordAccountEditText.addTextChangedListener(new MyTextWatcher(passwordAccountEditText));

        // While focused the password is shown as plain text, and it is masked again once focus
        // leaves the field.
        passwordAccountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    passwordAccountEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordAccountEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        lostIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayLostIdsDialog();
            }
        });

        // finish() removes this screen, so back from account creation does not return here.
        createAccountLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatApplication.getContext(), CreateAccountActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });


        // Validates the login field, then runs login, chat connection and the reminder check on
        // one worker thread while the button stays disabled.
        validateVipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Hides the keyboard
                KeyboardUtils.hide(getCurrentFocus());

                // Clears the previous server error before a new attempt, so a stale message never
                // stays next to a new result.
                resetDisplayError();

                // An empty login stops here; validatePseudo has already set the inline error and
                // moved focus to that field.
                if(!validatePseudo()) {
                    return;
                }

                if(!validatePseudo()) {
                    return;
                }

                // Without a usable connection nothing happens: no thread starts and the button
                // stays enabled.
                if (ConnectivityUtils.isConnectedAndAvailable()) {
                    // Disables the button and displays the progress bar
                    validateVipButton.setEnabled(false);
                    ViewUtils.activeProgressBar(connectProgressBar, true);

                    // Thread to login user and connect it to chat
                    Thread loginThread = new Thread(new Runnable() {
                        // Each step stops the chain on failure after posting its own
                        // MSG_TYPE_ERROR, so the thread then just falls through to ENDCONNECT.
                        @Override
                        public void run() {
                            try {
                                // Logs the user in.
                                // If login and password are validated.
                                if (loginUser()) {
                                    // Refreshes the coordinates just before connectUser passes
                                    // them to the chat connection.
                                    getLocation();

                                    // Connects the user
                                    if (connectUser()) {
                                        // Premium users and subscribers to any option skip the
                                        // activation reminder check entirely.
                                        if (manager.isOptionPremiumSubscribed() || manager.isAtLeastOneOptionsSubscriber()) {
                                            // Saves the user's login and password
                                            saveUserData();

                                            // Starts a second thread, so the ENDCONNECT message
                                            // posted below may reach the handler before the
                                            // on-hold result does.
                                            connectComplete();
                                        }
                                        else {

                                            // Checks the activation profile reminder count.
                                            int countNbConnectionDiff = getActivationProfileReminderCount();
                                            // A count of 4 or -4 logs out without saving
                                            // credentials and shows the not-activated message; any
                                            // other count, for example 3, saves the credentials
                                            // and goes on.
                                            if (countNbConnectionDiff == 4 || countNbConnectionDiff == -4) {

                                                // Disconnects the user.
                                                manager.logout();

                                                Message msg = new Message();
                                                msg.arg1 = MSG_TYPE_DISPLAY_ACTIVATION_ACCOUNT_PROFILE_DELETED;
                                                getHandler().sendMessage(msg);
                                            }
                                            else {

                                                // Saves the user's login and password
                                                saveUserData();

                                                connectComplete();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // The stack trace is only printed; the user sees no error for an
                                // exception thrown here.
                                e.printStackTrace();
                            }
                            // Posted on every path, including after an exception, so the UI never
                            // stays in the busy state.
                            Message msg = new Message();
                            msg.arg1 = MSG_TYPE_ENDCONNECT;
                            getHandler().sendMessage(msg);
                        }
                    });
                    loginThread.start();
                }
            }
        });
    }

    /**
     * Every successful connection goes through the on-hold check before reaching the menu.
     */
    private void connectComplete() {
        checkSubscriptionOnHoldStatus();
    }

    /**
     * Fetches the last notification type for each product on a worker thread and posts one of two
     * messages: on-hold with the product name, or not-on-hold, which leads straight to the menu.
     */
    private void checkSubscriptionOnHoldStatus() {
        // Thread to check whether a subscription is on hold
        Thread checkStatusThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Retrieves the last RTDN type received by product.
                List<LastRTDNTypeByProduct> listLastRTDNTypeByProduct = manager.getLastRTDNTypeByProduct();
                if(listLastRTDNTypeByProduct != null && listLastRTDNTypeByProduct.size() > 0) {
                    String skuOnHold = null;
                    for(LastRTDNTypeByProduct item: listLastRTDNTypeByProduct) {
                        // The first entry with type 5 wins; for example, entries (2,"a"), (5,"b"),
                        // (5,"c") give "b". An empty or null name counts as not on hold.
                        if(item.getType() == 5) {
                            skuOnHold = item.getStoreProductName();
                            break;
                        }
                    }
                    if(!TextUtils.isEmpty(skuOnHold)) {
                        Message msg = new Message();
                        msg.arg1 = MSG_TYPE_DISPLAY_SUBSCRIPTION_ON_HOLD;
                        msg.obj = skuOnHold;
                        getHandler().sendMessage(msg);
                        return;
                    }

                    Message msg = new Message();
                    msg.arg1 = MSG_TYPE_DISPLAY_SUBSCRIPTION_NOT_ON_HOLD;
                    getHandler().sendMessage(msg);
                }
                else {

                    Message msg = new Message();
                    msg.arg1 = MSG_TYPE_DISPLAY_SUBSCRIPTION_NOT_ON_HOLD;
                    getHandler().sendMessage(msg);
                }
            }
        });
        checkStatusThread.start();
    }

    /**
     * The negative button leads to the menu; the positive button opens the store's subscription
     * page for the product and leaves this screen and dialog in place.
     */
    private void displayDialogSubscriptionHold(final String sku) {
        // Retrieves dialog parameters
        String title = getString(R.string.subscriptionOnHoldTitle);
        String message = getString(R.string.subscriptionOnHoldMessage);
        String negativeButton =  getString(R.string.subscriptionOnHoldNegativeButton);
        String positiveButton = getString(R.string.subscriptionOnHoldPositiveButton);

        // Negative button listener
        DialogInterface.OnClickListener onClickListenerNegativeButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                goToMenuActivity();
            }
        };
        //  Positive button listener
        DialogInterface.OnClickListener onClickListenerPositiveButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Redirects the user into app google play subscription
                // In app subscription management
                String url = "https://play.google.com/store/account/subscriptions?sku={sku}&package={package}";
                // Substitutes the on-hold product name and this app's package name into the two
                // placeholders before the URL is opened.
                url = url.replace("{sku}",sku).replace("{package}",getPackageName());

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        };

        // Displays the alert dialog
        AlertDialog alertDialog = DialogUtils.createStandardAlertDialog(VipEntranceActivity.this, title, message,
                positiveButton, onClickListenerPositiveButton,
                negativeButton, onClickListenerNegativeButton, false);

        if (alertDialog != null) {
            alertDialog.show();
        }
    }

    /**
     * Inflates a fresh dialog each time and points the shared fields at its views, so the handler
     * and MyTextWatcher always act on the latest one.
     */
    private void displayLostIdsDialog() {
        // Retrieves an instance of the LayoutInflater class initiated with the current
        // activity's context
        LayoutInflater inflater = getLayoutInflater();

        // Inflates the XML layout to be used for the lost identifiers alert dialog
        View layout = inflater.inflate(R.layout.alertdialog_lost_ids, null);

        // Gets the property reference
        emailAccountTextInputLayout = (TextInputLayout) layout.findViewById(R.id.emailAccountTextInputLayout);
        emailAccountEditText = (EditText) layout.findViewById(R.id.emailAccountEditText);
        // Typing an email clears the dialog's error text and checks for emptiness through
        // validateEmail.
        emailAccountEditText.addTextChangedListener(new MyTextWatcher(emailAccountEditText));
        errorlostIdTextView = (TextView) layout.findViewById(R.id.errorlostIdTextView);
        progressBarLostIds = (ProgressBar) layout.findViewById(R.id.progressBarLostIds);
        progressBarLostIds.setVisibility(View.GONE);
        // Resets any error left over from an earlier opening of the dialog.
        errorlostIdDescription = null;
        errorlostIdTextView.setVisibility(View.GONE);

        ArrayList<TextView> textViewList = new ArrayList<TextView>(Collections.singletonList(emailAccountEditText));
        ViewUtils.updateTypeFace(textViewList);
        textViewList.clear();

        // Retrieves the alert dialog parameters
        String title = getString(R.string.sendIdsTitle);
        String negativeButton = getString(R.string.cancel);
        String neutralButton = getString(R.string.sendIds);
        DialogInterface.OnClickListener onClickListenerNegativeButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                dialog.cancel();
            }
        };

        // Left empty because the send button gets its own View listener after show(); that
        // listener does not dismiss the dialog, so it stays open while the request runs.
        DialogInterface.OnClickListener onClickListenerNeutralButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
            }
        };

        // Displays the alert dialog
        alertDialogLostIds = DialogUtils.createCustomMapAlertDialog(VipEntranceActivity.this, title, layout, neutralButton,
                onClickListenerNeutralButton, negativeButton, onClickListenerNegativeButton);

        if (alertDialogLostIds != null) {
            alertDialogLostIds.show();
            // AlertDialog buttons can be fetched only after show(), which is why this wiring
            // follows it.
            alertDialogLostIds.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            alertDialogLostIds.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Hides the keyboard
                    KeyboardUtils.hide(getCurrentFocus());

                    errorlostIdDescription = null;
                    errorlostIdTextView.setVisibility(View.GONE);
                    // The button stays disabled until handler case 2 re-enables it or case 3
                    // dismisses the dialog, which blocks duplicate sends.
                    alertDialogLostIds.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

                    InputMethodManager inputManager = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(emailAccountEditText.getWindowToken(), 0);
                    }

                    // The address is trimmed but not checked here; an empty one is still sent, and
                    // the server's answer decides the message.
                    sendIdentifiers(emailAccountEditText.getText().toString().trim());
                }
            });
        }
    }

    /**
     * Returns false and shows an inline error with focus on the field when the login is empty; a
     * wrapper without an EditText counts as empty, and a non-empty value clears the error.
     */
    private boolean validatePseudo() {
        String pseudoVip = pseudoVipTextInputLayout.getEditText() != null ? pseudoVipTextInputLayout.
                getEditText().getText().toString() : null;
        if (TextUtils.isEmpty(pseudoVip)) {
            pseudoVipTextInputLayout.setError(ChatApplication.getInstance().getString(R.string.loginEmpty));
            requestFocus(pseudoVipTextInputLayout.getEditText());
            return false;
        } else {
            pseudoVipTextInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Same check for the password, but it returns nothing and is called only from MyTextWatcher.
     */
    private void validatePassword() {
        String password = passwordVipTextInputLayout.getEditText() != null ? passwordVipTextInputLayout.
                getEditText().getText().toString() : null;
        if (TextUtils.isEmpty(password)) {
            passwordVipTextInputLayout.setError(ChatApplication.getInstance().getString(R.string.passwordEmpty));
            requestFocus(passwordVipTextInputLayout.getEditText());
        } else {
            passwordVipTextInputLayout.setErrorEnabled(false);
        }
    }

    /**
     * Same emptiness check for the lost-identifiers email, using the dialog's wrapper; it needs
     * displayLostIdsDialog to have set emailAccountTextInputLayout.
     */
    private void validateEmail() {
        String email = emailAccountTextInputLayout.getEditText() != null ? emailAccountTextInputLayout.
                getEditText().getText().toString() : null;
        if (TextUtils.isEmpty(email)) {
            emailAccountTextInputLayout.setError(ChatApplication.getInstance().getString(R.string.emailEmpty));
            requestFocus(emailAccountTextInputLayout.getEditText());
        } else {
            emailAccountTextInputLayout.setErrorEnabled(false);
        }
    }

    /**
     * Forces the soft keyboard to show only when the field actually took focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * TextWatcher class which re hide informative connection error textView as soon as the user
     * either changes the login or password
     */
    private class MyTextWatcher implements TextWatcher {

        /**
         * Used only for its id, to choose which field check runs after an edit.
         */
        private final View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Any edit in any watched field clears both the screen error and the dialog error.
            resetDisplayError();
            if(errorlostIdTextView != null)
            {
                errorlostIdDescription = null;
                errorlostIdTextView.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Picks the check by view id; a view with any other id gets no check.
            if (view.getId() == R.id.pseudoVipEditText) {
                validatePseudo();
            } else if (view.getId() == R.id.passwordAccountEditText) {
                validatePassword();
            } else if (view.getId() == R.id.emailAccountEditText) {
                validateEmail();
            }
        }
    }

    /**
     * Resets to null and hides the informative connection error textView
     */
    private void resetDisplayError() {
        // Clears the stored text too, so a later updateDisplayError with no new message leaves the
        // view hidden.
        errorAccountDescription = null;
        errorAccountTextView.setVisibility(View.GONE);
    }

    /**
     * Displays the informative connection error textView
     */
    private void updateDisplayError() {
        // A null or empty description leaves the view as it is, and the text goes through
        // Html.fromHtml so the messages can carry markup.
        if (!TextUtils.isEmpty(errorAccountDescription)) {
            errorAccountTextView.setVisibility(View.VISIBLE);
            errorAccountTextView.setText(Html.fromHtml(errorAccountDescription));
        }
    }

    /**
     * Logs the user in
     *
     * @return boolean reference, TRUE if user was successfully logged in, otherwise FALSE
     */
    private Boolean loginUser() {

        // Runs on the login thread and maps the manager's result code to a message. 0 keeps the
        // message empty and returns true; each listed code, and any unlisted one (as
        // accountUnknown), posts MSG_TYPE_ERROR and returns false.
        String errorMessage = "";

        // getISO3Country gives a three-letter code such as "USA"; if it throws, the exception
        // reaches the login thread's catch, which still sends ENDCONNECT.
        int returnLogin = manager.login(pseudoVipEditText.getText().toString(), passwordAccountEditText.getText()
                .toString(), getResources().getConfiguration().locale.getISO3Country());

        switch (returnLogin) {
            case 0:
                // login successfull : no error.

                break;

            case Constants.HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID:
                errorMessage = getString(R.string.passwordError);
                break;

            case Constants.HTTP_RESPONSE_CODE_ERROR_LOGIN_INVALID:
                errorMessage = getString(R.string.loginError);
                break;

            case Constants.HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID_2:
                errorMessage = getString(R.string.passwordNotMatch);
                break;

            case Constants.HTTP_RESPONSE_CODE_ERROR_ACCOUNT_UNKNOWN:
                errorMessage = getString(R.string.accountUnknown);
                break;

            case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_SUSPENDED:
                errorMessage = getString(R.string.activationAccountNotActivated);
                break;

            case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_DELETED_BY_USER:
                errorMessage = getString(R.string.profileDeleted);
                break;
            // Censored and user-deleted profiles show the same text.
            case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_CENSORED:
                errorMessage = getString(R.string.profileDeleted);
                break;

            default:
                errorMessage = getString(R.string.accountUnknown);
                break;
        }

        boolean connectionSuccessfullFlag = true;
        if (!TextUtils.isEmpty(errorMessage)) {
            Message msg = new Message();
            msg.arg1 = MSG_TYPE_ERROR;
            msg.obj = errorMessage;
            getHandler().sendMessage(msg);

            connectionSuccessfullFlag = false;
        }

        return connectionSuccessfullFlag;
    }

    /**
     * Connects the user to chat
     *
     * @return boolean reference, TRUE if user was successfully connected to chat, otherwise FALSE
     */
    private Boolean connectUser() {
        String errorMessage = "";

        // The coordinates may be null when no position was found.
        int returnLive = manager.connectToLive(latitude, longitude);

        switch (returnLive) {
            case 0:
                // connection to chat successfull : no error.
                break;

            // Every non-zero result shows the same generic failure text.
            default:
                errorMessage = getString(R.string.httpFailure);
                break;
        }

        boolean connectionSuccessfullFlag = true;
        if (!TextUtils.isEmpty(errorMessage)) {
            Message msg = new Message();
            msg.arg1 = MSG_TYPE_ERROR;
            msg.obj = errorMessage;
            getHandler().sendMessage(msg);

            connectionSuccessfullFlag = false;
        }

        return connectionSuccessfullFlag;
    }

    /**
     * Logs the login event before leaving, and finish() keeps this screen out of the back stack.
     */
    private void goToMenuActivity() {

        // Track login event.
        AnalyticsUtils.trackLoginEvent(firebaseAnalytics, "screen_login");

        // Jumps to the tab menu activity
        Intent intent = new Intent(ChatApplication.getContext(), MenuActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    /**
     * Saves the user's login and password
     */
    private void saveUserData() {
        // Also turns on auto-login; this runs only after a successful connection, and not when the
        // reminder count is 4 or -4.
        appPreferences.setStringPrefs("PREFERENCES_LOGIN", pseudoVipEditText.getText().toString());
        appPreferences.setStringPrefs("PREFERENCES_PASSWORD", passwordAccountEditText.getText()
                .toString());
        appPreferences.setBooleanPrefs("PREFERENCES_AUTO_LOGIN", true);
    }

    /**
     * Sends the user's login and password to his/her e-mail
     *
     * @param mail reference to the user's e-mail
     */
    private void sendIdentifiers(final String mail) {
        // Shows the dialog's progress bar, then maps the manager's result on a worker thread: 0
        // posts MSG_TYPE_LOST_ID_MAIL_SENT with a confirmation text, the two email codes post
        // their own errors, and anything else posts the generic failure.
        progressBarLostIds.setVisibility(View.VISIBLE);
        progressBarLostIds.animate();
        Thread sendLoginThread = new Thread(new Runnable() {
            @Override
            public void run() {

                int returnSendId = manager.sendIdentifiers(mail);

                String errorMessage = "";

                switch (returnSendId) {
                    case 0:
                        // mail sent : no error.

                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_EMAIL_INVALID:
                        errorMessage = getString(R.string.emailInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_EMAIL_UNKNOWN:
                        errorMessage = getString(R.string.emailUnknown);
                        break;
                    default:
                        errorMessage = getString(R.string.httpFailure);
                        break;
                }

                if (!TextUtils.isEmpty(errorMessage)) {
                    Message msg = new Message();
                    msg.arg1 = MSG_TYPE_ERROR_LOST_ID;
                    msg.obj = errorMessage;
                    getHandler().sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.arg1 = MSG_TYPE_LOST_ID_MAIL_SENT;
                    msg.arg2 = 1;
                    msg.obj = getString(R.string.sendIdentifiers);
                    getHandler().sendMessage(msg);
                }
            }
        });
        sendLoginThread.start();
    }

    @Override
    public void onBackPressed() {
        // The default back handling already finishes the activity; the transition call right after
        // it replaces the animation with the slide-back one.
        super.onBackPressed();
        // Overrides the default transitions when finishing the actual activity
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        finish();
    }

    /**
     * Returns the handler to send message to the current activity
     *
     * @return handler reference
     */
    private Handler getHandler() {
        // Every worker thread posts through this handler, which exists only once initComponents
        // has run.
        return handlerMessage;
    }

    /**
     * Called when the activity is started
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop for session tracking.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    /**
     * Called when the activity is resumed
     */
    @Override
    public void onResume() {
        super.onResume();

        // Keeps the application's record of whether an activity is in the foreground; onPause
        // reverses it.
        ChatApplication.activityResumed();

        // Send screen view statics
        AnalyticsUtils.trackScreenView(firebaseAnalytics, "Log in", getClass().getSimpleName());

        // Fetched again so the subscription checks below use the application's current manager.
        manager = ChatApplication.getInstance().getManager();
        // Hides the informative connection error textView.
        errorAccountTextView.
                setVisibility(View.GONE);

        // Retrieves the intent's extra.
        Bundle bundle = getIntent().getExtras();

        // Checks the user opt subscription.
        if (!manager.isOptionPremiumSubscribed() && !manager.isAtLeastOneOptionsSubscriber()) {

            // Checks the the bundle.
            if (null != bundle) {

                // Checks the activation reminder
                if (!TextUtils.isEmpty(bundle.getString(
                        "BUNDLE_DATA_ACTIVATION_REMINDER_PROFILE_REMINDER"))
                        && bundle.getString(
                        "BUNDLE_DATA_ACTIVATION_REMINDER_PROFILE_REMINDER")
                        .equalsIgnoreCase("true")) {

                    errorAccountDescription = getString(R.string.activationAccountNotActivated);

                    // The logout runs on its own thread, so the message below appears without
                    // waiting for it to finish.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                manager.logout();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                    updateDisplayError();
                }
            }
        }
    }

    /**
     * Called when the activity is paused
     */
    @Override
    public void onPause() {
        super.onPause();
        ChatApplication.activityPaused();
    }

    /**
     * Called when the activity is stopped
     */
    @Override
    protected void onStop() {
        // Reported before super.onStop(), mirroring the start report in onStart.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Catches launch failures, such as no app handling the location settings intent, and logs
        // them instead of crashing.
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception ex) {
            Log.e("VipEntranceActivity", "Error on startActivityForResult(): " + ex.toString());
        }
    }

    /**
     * Read on the login thread; the caller treats 4 and -4 as the values that stop the login.
     */
    private int getActivationProfileReminderCount() {
        return manager.getActivationProfileReminderCount();
    }
}
