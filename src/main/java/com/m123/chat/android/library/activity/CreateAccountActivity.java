/*
 * Runs the sign-up screen for a new chat account: it collects the form, checks it on the device,
 * then creates, logs in and connects the account on a worker thread before opening the menu
 * screen. Loading runs as a chain of worker threads: the localization lookup, then the country
 * list, then the department list once a country is selected in the spinner. Each worker posts a
 * Message whose arg1 tells updateView, which runs on the main looper through WeakRefHandler, which
 * UI step comes next. Worker threads write fields such as countryCodeLocalization,
 * subdivisionIdLocalization, latitude and longitude, which later steps read. Validation in
 * validateUserData follows a fixed order and leaves the first failing rule's text in
 * errorCreateAccountDescription for updateDisplayError.
 */
package com.m123.chat.android.library.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.http.profile.CreateProfile;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.DateUtils;
import com.m123.chat.android.library.utils.GPSUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.utils.WindowUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Screen state lives in the fields below and is shared between the main thread and the worker
 * threads started by the load methods and the create button; onCreate sets it up in an order the
 * later steps depend on.
 */
public class CreateAccountActivity extends Activity {

    /**
     * Codes carried in Message.arg1 from worker threads to updateView, which switches on them, so
     * each value must stay distinct.
     */
    private static final int MSG_TYPE_ERROR = 0;
    private static final int MSG_TYPE_END_CONNECT = 1;
    private static final int MSG_TYPE_END_LOAD_COUNTRIES = 2;
    private static final int MSG_TYPE_END_LOAD_DEPARTMENTS = 3;
    private static final int MSG_TYPE_ACCOUNT_CREATED = 4;
    private static final int MSG_TYPE_END_LOAD_LOCALIZATION = 5;

    private EditText emailCreateAccountEditText;
    private EditText pseudoCreateAccountEditText;
    private EditText passwordCreateAccountEditText;
    private EditText birthDateCreateAccountEditText;
    private LinearLayout departmentCreateAccountLinearLayout;

    private TextInputLayout emailCreateAccountTextInputLayout;
    private TextInputLayout pseudoCreateAccountTextInputLayout;
    private TextInputLayout passwordCreateAccountTextInputLayout;

    private CheckBox genderManCreateAccountCheckBox;
    private CheckBox genderWomanCreateAccountCheckBox;
    private CheckBox genderManSearchCreateAccountCheckBox;
    private CheckBox genderWomanSearchCreateAccountCheckBox;

    private CheckBox datingTypeChatSearchCreateAccountCheckBox;
    private CheckBox datingTypeSeriousSearchCreateAccountCheckBox;
    private CheckBox datingTypeFunSearchCreateAccountCheckBox;

    private CheckBox optinCreateAccountCheckBox;
    private CheckBox cguCreateAccountCheckBox;
    private CheckBox privacyPolicyCreateAccountCheckBox;

    private TextView optinCreateAccountTextView;
    private TextView cguCreateAccountTextView;
    private TextView privacyPolicyCreateAccountTextView;

    private Spinner countryCreateAccountSpinner;
    private Spinner departmentCreateAccountSpinner;

    private Button createAccountButton;
    private Button backButton;

    private ProgressBar connectProgressBar;
    private TextView errorCreateAccountTextView;

    /**
     * Birth date parts with a 1-based month, since the date picker gets month minus one and its
     * result is stored plus one. All three at zero means no date has been set yet, which onCreate
     * tests.
     */
    private int birthDateDay = 0;
    private int birthDateMonth = 0;
    private int birthDateYear = 0;
    /**
     * Written by the localization thread and left null when the lookup throws or returns fewer
     * than two entries. A null country code then matches no country in loadSpinnerCountry, so
     * every country is listed.
     */
    private String subdivisionIdLocalization;
    private String countryCodeLocalization;
    /**
     * Filled by getLocation just before connectUser and passed as they are to connectToLive. They
     * stay null when no provider is enabled or no fix is found.
     */
    private String latitude;
    private String longitude;
    /**
     * The single pending banner message. Validation and MSG_TYPE_ERROR set it, resetDisplayError
     * clears it, and updateDisplayError shows it.
     */
    private String errorCreateAccountDescription ;
    private Manager manager;
    /**
     * Set by the country spinner listener on the main thread and read by the department worker
     * thread in loadDepartments.
     */
    private Country selectedCountry;
    /**
     * Created in loadUserData only when manager is non-null; saveUserData and
     * updateUserSubscribePreferences write through it.
     */
    private AppPreferences appPreferences;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Created by initHandler; every worker thread posts its result through it via getHandler.
     */
    private WeakRefHandler weakRefHandler;

    // ----------------------------------------------------
    // Lifecycle methods
    // ----------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: manager must be fetched before initComponents, which calls
        // isAppOnlyForMan, and the handler must exist before loadUserLocalization starts a thread
        // that posts to it. Listeners are bound last, after every view is found.
        super.onCreate(savedInstanceState);
        // Change color for the status bar
        WindowUtils.updateStatusBarColor(getWindow());
        // Set the activity content from a layout resource
        setContentView(R.layout.activity_create_account);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Recover manager instance
        manager = ChatApplication.getInstance().getManager();
        // Refresh location service
        manager.refreshLocation((LocationManager) getSystemService(LOCATION_SERVICE));
        // Init all UI components
        initComponents();
        // Init handler
        initHandler();
        // Load existing user data if necessary
        loadUserData();
        // Load user localization for country and subdivision
        loadUserLocalization();
        // set default birth date if needed
        if (birthDateYear == 0 && birthDateMonth == 0 && birthDateDay == 0) {
            // loadUserData already sets the date when a manager exists, so this fallback only
            // fills it when loadUserData did nothing.
            setDefaultBirthDate();
        }
        // Set on click listener
        onClickListener();
    }

    @Override
    protected void onStart() {
        // Paired with reportActivityStop in onStop so the analytics library sees matching start
        // and stop calls.
        super.onStart();
        // Send start info for google analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onResume() {
        // Re-reads the manager from the application singleton so later calls use the instance the
        // application holds now.
        super.onResume();
        // Informs the application that the states activities change
        ChatApplication.activityResumed();
        // Send screen view event
        AnalyticsUtils.trackScreenView(mFirebaseAnalytics, "Create Account", this.getClass().getSimpleName());
        // Get Manager from singleton ChatApplication
        manager = ChatApplication.getInstance().getManager();
        // Hides any error banner still showing when the screen comes back to the foreground.
        errorCreateAccountTextView.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Informs the application that the states activities change
        ChatApplication.activityPaused();
    }

    @Override
    protected void onStop() {
        // Send stop info for google analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        // The analytics stop is reported before the superclass stop runs.
        super.onStop();
    }

    // ----------------------------------------------------
    // Initialization methods
    // ----------------------------------------------------

    private void initComponents() {

        // Get all references for layout
        final TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        // These title and label views are only needed here, for their text and typeface, so they
        // stay local instead of becoming fields.
        final TextView genderCreateAccountTextView = (TextView) findViewById(R.id.genderCreateAccountTextView);
        final TextView birthDateCreateAccountTextView = (TextView) findViewById(R.id.birthDateCreateAccountTextView);
        final TextView countryCreateAccountTextView = (TextView) findViewById(R.id.countryCreateAccountTextView);
        final TextView departmentCreateAccountTextView = (TextView) findViewById(R.id.departmentCreateAccountTextView);
        optinCreateAccountTextView  = (TextView) findViewById(R.id.optinCreateAccountTextView);
        cguCreateAccountTextView  = (TextView) findViewById(R.id.cguCreateAccountTextView);
        privacyPolicyCreateAccountTextView  = (TextView) findViewById(R.id.privacyPolicyCreateAccountTextView);
        final TextView createAccountTermsTextView = (TextView) findViewById(R.id.createAccountTermsTextView);

        errorCreateAccountTextView = (TextView) findViewById(R.id.errorCreateAccountTextView);
        emailCreateAccountEditText = (EditText) findViewById(R.id.emailCreateAccountEditText);
        pseudoCreateAccountEditText = (EditText) findViewById(R.id.pseudoCreateAccountEditText);
        passwordCreateAccountEditText = (EditText) findViewById(R.id.passwordCreateAccountEditText);
        birthDateCreateAccountEditText = (EditText) findViewById(R.id.birthDateCreateAccountEditText);

        emailCreateAccountTextInputLayout = (TextInputLayout) findViewById(R.id.emailCreateAccountTextInputLayout);
        pseudoCreateAccountTextInputLayout = (TextInputLayout) findViewById(R.id.pseudoCreateAccountTextInputLayout);
        passwordCreateAccountTextInputLayout = (TextInputLayout) findViewById(R.id.passwordCreateAccountTextInputLayout);

        genderManCreateAccountCheckBox = (CheckBox) findViewById(R.id.genderManCreateAccountCheckBox);
        genderWomanCreateAccountCheckBox = (CheckBox) findViewById(R.id.genderWomanCreateAccountCheckBox);

        optinCreateAccountCheckBox = (CheckBox) findViewById(R.id.optinCreateAccountCheckBox);
        cguCreateAccountCheckBox = (CheckBox) findViewById(R.id.cguCreateAccountCheckBox);
        privacyPolicyCreateAccountCheckBox = (CheckBox) findViewById(R.id.privacyPolicyCreateAccountCheckBox);

        countryCreateAccountSpinner = (Spinner) findViewById(R.id.countryCreateAccountSpinner);
        departmentCreateAccountSpinner = (Spinner) findViewById(R.id.departmentCreateAccountSpinner);
        backButton = (Button) findViewById(R.id.backButton);
        createAccountButton = (Button) findViewById(R.id.createAccountButton);

        connectProgressBar = (ProgressBar) findViewById(R.id.connectProgressBar);

        final LinearLayout genderCreateAccountLinearLayout = (LinearLayout) findViewById(R.id.genderCreateAccountLinearLayout);
        departmentCreateAccountLinearLayout = (LinearLayout) findViewById(R.id.departmentCreateAccountLinearLayout);
        final LinearLayout optinCreateAccountLinearLayout = (LinearLayout) findViewById(R.id.optinCreateAccountLinearLayout);

        final TextView genderSearchCreateAccountTextView = (TextView) findViewById(R.id.genderSearchCreateAccountTextView);
        final LinearLayout genderSearchCreateAccountLinearLayout = (LinearLayout) findViewById(R.id.genderSearchCreateAccountLinearLayout);

        genderWomanSearchCreateAccountCheckBox = (CheckBox) findViewById(R.id.genderWomanSearchCreateAccountCheckBox);
        genderManSearchCreateAccountCheckBox = (CheckBox) findViewById(R.id.genderManSearchCreateAccountCheckBox);

        final TextView datingSearchCreateAccountTextView = (TextView) findViewById(R.id.datingSearchCreateAccountTextView);

        datingTypeChatSearchCreateAccountCheckBox = (CheckBox) findViewById(R.id.datingTypeChatSearchCreateAccountCheckBox);
        datingTypeSeriousSearchCreateAccountCheckBox = (CheckBox) findViewById(R.id.datingTypeSeriousSearchCreateAccountCheckBox);
        datingTypeFunSearchCreateAccountCheckBox = (CheckBox) findViewById(R.id.datingTypeFunSearchCreateAccountCheckBox);

        // Get appName from resources
        String appName = getString(R.string.app_name);
        // Get and display optin message
        if (TextUtils.isEmpty(ChatApplication.getInstance().getString(R.string.createAccountOptin))) {
            // An empty opt-in resource hides the whole opt-in row. Otherwise the text is shown
            // with each {app_name} placeholder replaced by the application name.
            optinCreateAccountLinearLayout.setVisibility(View.GONE);
        } else {
            String temp = ChatApplication.getInstance().getString(R.string.createAccountOptin);
            String optin = temp.replace("{app_name}", appName);
            optinCreateAccountTextView.setText(optin);
        }

        //profile title
        titleTextView.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.createAccountTitle)));
        // Create account button
        createAccountButton.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.buttonCreateAccount)));
        // Profile CGU
        cguCreateAccountTextView.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.createAccountCGU)));
        // Profile Privacy Policy
        privacyPolicyCreateAccountTextView.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.createAccountPrivacyPolicy)));

        // Profile terms
        String hotlineMail = getString(R.string.hotlineMail);
        // The terms text is only set when the hotline mail resource is non-empty, with each
        // {hotline_mail} placeholder replaced and the result rendered as HTML. Otherwise the
        // layout's own text stays.
        if (!TextUtils.isEmpty(hotlineMail)) {
            String terms = ChatApplication.getInstance().getString(R.string.createAccountTerms);
            terms = terms.replace("{hotline_mail}", hotlineMail);
            if (!TextUtils.isEmpty(terms)) {
                createAccountTermsTextView.setText(Html.fromHtml(terms));
            }
        }

        // Update typeface for all components
        ArrayList<TextView> textViews = new ArrayList<>();
        // Every view listed here gets the shared typeface from ViewUtils. The list is cleared
        // afterwards because it is only needed for that call.
        textViews.add(titleTextView);
        textViews.add(genderCreateAccountTextView);
        textViews.add(birthDateCreateAccountTextView);
        textViews.add(countryCreateAccountTextView);
        textViews.add(departmentCreateAccountTextView);
        textViews.add(optinCreateAccountTextView);
        textViews.add(cguCreateAccountTextView);
        textViews.add(privacyPolicyCreateAccountTextView);
        textViews.add(createAccountTermsTextView);
        textViews.add(emailCreateAccountEditText);
        textViews.add(pseudoCreateAccountEditText);
        textViews.add(passwordCreateAccountEditText);
        textViews.add(birthDateCreateAccountEditText);
        textViews.add(createAccountButton);
        textViews.add(genderSearchCreateAccountTextView);
        textViews.add(datingSearchCreateAccountTextView);

        ViewUtils.updateTypeFace(textViews);
        textViews.clear();

        // Hide gender linear layout if app is for men
        if (manager.isAppOnlyForMan()) {
            // In a men-only app both the own-gender and the searched-gender rows are hidden.
            // validateUserData then supplies sex 0 and searchGender 1 itself instead of reading
            // these checkboxes.
            genderCreateAccountLinearLayout.setVisibility(View.GONE);
            genderSearchCreateAccountLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the handler on first use, or points the existing one's weak reference at this
     * activity so messages reach the live instance.
     */
    private void initHandler() {
        if (this.weakRefHandler == null) {
            this.weakRefHandler = new WeakRefHandler(this);
        } else {
            this.weakRefHandler.setTarget(this);
        }
    }

    // ----------------------------------------------------
    // Handler methods
    // ----------------------------------------------------

    private static class WeakRefHandler extends Handler {

        /**
         * A weak reference lets a finished activity be collected while messages are still pending.
         * Messages that arrive after that are dropped.
         */
        private WeakReference<CreateAccountActivity> weakReference;

        private WeakRefHandler(CreateAccountActivity activity) {
            // Bound to the main looper so handleMessage, and every view change made by updateView,
            // runs on the UI thread even though the messages are sent from worker threads.
            super(Looper.getMainLooper());
            this.weakReference = new WeakReference<>(activity);
        }

        private void setTarget(CreateAccountActivity activity) {
            // The old reference is cleared before it is replaced, so it no longer points at the
            // previous target.
            weakReference.clear();
            this.weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the activity has been collected; the message is then ignored.
            CreateAccountActivity activity = weakReference.get();
            if (activity != null) {
                activity.updateView(msg);
            }
        }
    }

    /**
     * Dispatches on arg1. Only MSG_TYPE_ERROR and MSG_TYPE_ACCOUNT_CREATED use msg.obj, as the
     * text to show. Loading moves through END_LOAD_LOCALIZATION, which starts loadCountries, then
     * END_LOAD_COUNTRIES, which fills the country spinner; the spinner's selection listener then
     * starts loadDepartments, and END_LOAD_DEPARTMENTS ends the chain. Unknown codes and a null
     * message are ignored.
     */
    private void updateView(Message msg) {
        if (msg != null) {
            switch (msg.arg1) {
                case CreateAccountActivity.MSG_TYPE_ERROR:
                    errorCreateAccountDescription = (String) msg.obj;
                    updateDisplayError();
                    break;
                case CreateAccountActivity.MSG_TYPE_END_CONNECT:
                    // Sent at the end of every create attempt, successful or not, so the button is
                    // usable again and the progress bar is hidden.
                    createAccountButton.setEnabled(true);
                    ViewUtils.activeProgressBar(connectProgressBar, false);
                    break;
                case CreateAccountActivity.MSG_TYPE_ACCOUNT_CREATED:
                    // The success text from createAccount is shown as an alert rather than in the
                    // error banner.
                    ViewUtils.activeProgressBar(connectProgressBar, false);
                    ViewUtils.alert((String) msg.obj);
                    break;
                case CreateAccountActivity.MSG_TYPE_END_LOAD_COUNTRIES:
                    loadSpinnerCountry();
                    break;
                case CreateAccountActivity.MSG_TYPE_END_LOAD_DEPARTMENTS:
                    loadSpinnerDepartment();
                    // The progress bar is hidden once the department list has been applied,
                    // whether or not it is empty.
                    ViewUtils.activeProgressBar(connectProgressBar, false);
                    break;
                case MSG_TYPE_END_LOAD_LOCALIZATION:
                    loadCountries();
                    break;
                default:
                    break;
            }
        }
    }

    // ----------------------------------------------------
    // Load methods
    // ----------------------------------------------------

    private void loadUserData() {
        // Skipped entirely when manager is null, which leaves both appPreferences and the birth
        // date unset; onCreate then falls back to setDefaultBirthDate.
        if (manager != null) {
            appPreferences = new AppPreferences(ChatApplication.getContext());
            String pseudoLoginNumber = "";
            if (TextUtils.isEmpty(pseudoLoginNumber)) {
                // Get default birth date and init birthDate class field
                ArrayList<Integer> birthDate = DateUtils.getTodayMinusEighteeYears();
                // The list returned by DateUtils is read as day at index 0, month at index 1 and
                // year at index 2, giving the date eighteen years before today.
                birthDateDay = birthDate.get(0);
                birthDateMonth = birthDate.get(1);
                birthDateYear = birthDate.get(2);
                // Change the displayed birth date
                changeBirthDate();
            } else {
                pseudoCreateAccountEditText.setText(pseudoLoginNumber);
                // Close keyboard if we don't need to enter pseudo
                if (!TextUtils.isEmpty(pseudoLoginNumber)) {
                    KeyboardUtils.close(pseudoCreateAccountEditText);
                }
                // Uncheck gender checkboxes
                genderManCreateAccountCheckBox.setChecked(false);
                genderWomanCreateAccountCheckBox.setChecked(false);
            }
        }
    }

    /**
     * Pads day and month to two digits and orders the parts by locale. For example, day 5, month 3
     * and year 2000 show as "05 03 2000" when the language is French, Spanish or Italian, and as
     * "03 05 2000" otherwise.
     */
    private void changeBirthDate() {
        try {
            // Day
            String day = (birthDateDay < 10 ? "0" :"") + birthDateDay;
            // Month
            String month = (birthDateMonth < 10 ? "0" :"") + birthDateMonth;
            // Year
            String year  = Integer.toString(birthDateYear);
            // Set text for birth date
            if (ChatApplication.getInstance().getResources().getConfiguration().locale.getISO3Language().equalsIgnoreCase(Locale.FRENCH.getISO3Language()) ||
                getResources().getConfiguration().locale.getISO3Language().equalsIgnoreCase(Locale.forLanguageTag("es").getISO3Language()) ||
                getResources().getConfiguration().locale.getISO3Language().equalsIgnoreCase(Locale.ITALIAN.getISO3Language())) {
                birthDateCreateAccountEditText.setText(day + " " + month + " " + year);
            } else {
                birthDateCreateAccountEditText.setText(month + " " + day + " " + year);
            }

        } catch (Exception ignored) {}
    }

    /**
     * Same default as in loadUserData: eighteen years before today, then shown through
     * changeBirthDate.
     */
    private void setDefaultBirthDate() {
        // Get today minus 18 years
        ArrayList<Integer> todayMinus18 = DateUtils.getTodayMinusEighteeYears();
        birthDateDay = todayMinus18.get(0);
        birthDateMonth = todayMinus18.get(1);
        birthDateYear = todayMinus18.get(2);
        // Update display birth date
        changeBirthDate();
    }

    /**
     * Runs the manager lookup off the main thread. location[0] is stored as the country code and
     * location[1] as the subdivision id, and only when both are present.
     */
    private void loadUserLocalization() {
        Thread action = new Thread(new Runnable() {
            public void run() {
                try {
                    // Get user localisation
                    String[] location = manager.getCountryAndSubdivision();
                    // Set default country code and subdivision for the user
                    if (location != null && location.length > 1) {
                        subdivisionIdLocalization = location[1];
                        countryCodeLocalization  = location[0];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted even when the lookup threw, so the chain still goes on to loadCountries.
                Message msg = new Message();
                msg.arg1 = CreateAccountActivity.MSG_TYPE_END_LOAD_LOCALIZATION;

                getHandler().sendMessage(msg);
            }
        });
        action.start();
    }

    /**
     * getCountries fills the manager's country list for the current language's ISO3 code. The main
     * thread then reads that list through getCountryList in loadSpinnerCountry.
     */
    private void loadCountries() {
        Thread action = new Thread(new Runnable() {
            public void run() {
                try {
                    manager.getCountries(ChatApplication.getInstance().getResources().getConfiguration().locale.getISO3Language());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted even after an exception; loadSpinnerCountry then copes with a null list
                // by showing an empty spinner.
                Message msg = new Message();
                msg.arg1 = CreateAccountActivity.MSG_TYPE_END_LOAD_COUNTRIES;

                getHandler().sendMessage(msg);
            }
        });
        action.start();
    }

    /**
     * For example, if the localization code equals one country's code, the spinner holds only that
     * label. If no code matches, or the code is null, it holds every label in manager order.
     */
    private void loadSpinnerCountry() {
        // Bound country labels to spinner container
        List<String> stringCountries = new ArrayList<>();
        List<String> allCountries = new ArrayList<>();
        if (manager.getCountryList() != null) {
            // Keep only the country matching the user localization, or every country when none
            // matches (the localization failed)
            for (Country country : manager.getCountryList()){
                allCountries.add(country.getLabel());
                if (country.getIsoApha3Code().equalsIgnoreCase(countryCodeLocalization)) {
                    stringCountries.add(country.getLabel());
                }
            }
        }
        // An empty filtered list falls back to the full list, so the user can still choose when
        // localization gave nothing.
        ArrayAdapter<String> countryArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, stringCountries.isEmpty() ? allCountries : stringCountries);
        countryCreateAccountSpinner.setAdapter(countryArrayAdapter);
    }

    // ----------------------------------------------------
    // Listener methods
    // ----------------------------------------------------

    private void onClickListener() {

        // Binds every listener on the form. It must run after initComponents has found the views.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back to the previous view
                finish();
                // The transition is overridden right after finish so the screen slides out to the
                // right.
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            }
        });

        genderManCreateAccountCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The two gender boxes act as a radio pair: ticking one clears the other. Tapping
                // the ticked box leaves both clear, which validateUserData reports with the
                // sexEmpty message.
                genderWomanCreateAccountCheckBox.setChecked(false);
                resetDisplayError();
            }
        });

        genderWomanCreateAccountCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                genderManCreateAccountCheckBox.setChecked(false);
                resetDisplayError();
            }
        });

        birthDateCreateAccountEditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetDisplayError();
                // Display date picker dialog on birth date tapped
                displayDatePickerDialog();
            }
        });

        // Maps the chosen label back to a Country by scanning the manager list; with duplicate
        // labels the last match wins. If nothing matches, selectedCountry keeps its previous value
        // and departments load for that country.
        countryCreateAccountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                resetDisplayError();
                // Recover selected country label
                String label = (String) parent.getItemAtPosition(pos);
                // Recover the object for the country
                for (Country country : manager.getCountryList()) {
                    if (country.getLabel().equals(label)) {
                        selectedCountry = country;
                    }
                }
                // Only null before the first successful match; after that a department load starts
                // on every selection.
                if (selectedCountry != null) {
                    loadDepartments();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Add text watcher to EditText view
        emailCreateAccountEditText.addTextChangedListener(new MyTextWatcher(emailCreateAccountEditText));
        pseudoCreateAccountEditText.addTextChangedListener(new MyTextWatcher(pseudoCreateAccountEditText));
        passwordCreateAccountEditText.addTextChangedListener(new MyTextWatcher(passwordCreateAccountEditText));

        // The searched-gender and dating-type boxes are independent of each other; tapping one
        // only clears the banner, and validateUserData reads them all at submit time.
        genderManSearchCreateAccountCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetDisplayError();
            }
        });

        genderWomanSearchCreateAccountCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetDisplayError();
            }
        });

        datingTypeChatSearchCreateAccountCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetDisplayError();
            }
        });

        datingTypeSeriousSearchCreateAccountCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetDisplayError();
            }
        });

        datingTypeFunSearchCreateAccountCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetDisplayError();
            }
        });

        optinCreateAccountTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the opt-in text toggles its checkbox, so the label works as part of the
                // control.
                optinCreateAccountCheckBox.setChecked(!optinCreateAccountCheckBox.isChecked());
            }
        });

        cguCreateAccountTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Each {app_name} placeholder in the terms link is replaced before the link is
                // opened in a browser through ACTION_VIEW.
                String link = getString(R.string.cguLink);
                if (!TextUtils.isEmpty(link)) {
                    link = link.replace("{app_name}", getString(R.string.app_name));
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(browserIntent);
            }
        });

        privacyPolicyCreateAccountTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Same handling as the terms link, using the privacy policy link resource.
                String link = getString(R.string.privacyPolicyLink);
                if (!TextUtils.isEmpty(link)) {
                    link = link.replace("{app_name}", getString(R.string.app_name));
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(browserIntent);
            }
        });

        createAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Hide keyboard
                KeyboardUtils.hide(getCurrentFocus());
                resetDisplayError();
                // Check user data
                final Account account = validateUserData();
                if (account != null) {
                    // Check connection
                    if (ConnectivityUtils.isConnectedAndAvailable()) {
                        // Disable button
                        createAccountButton.setEnabled(false);
                        // Display load activity
                        ViewUtils.activeProgressBar(connectProgressBar, true);
                        // Connect user on web service
                        Thread action = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // createAccount makes the server calls and posts its own
                                    // result message. Only on success are the credentials saved,
                                    // the paid options reset when a premium pack is available, the
                                    // signup event logged and the menu screen opened.
                                    if (createAccount(account)) {
                                        saveUserData(account);
                                        // Allowed to update preferences subscriptions the first time
                                        if (manager.isPackPremiumAvailable()) {
                                            updateUserSubscribePreferences();
                                        }
                                        // Log google event for signUp
                                        AnalyticsUtils.trackSignupEvent(mFirebaseAnalytics, "email");
                                        // Display menu activity
                                        Intent intent = new Intent(ChatApplication.getContext(), MenuActivity.class);
                                        startActivity(intent);
                                        // Ferme la vue de connexion
                                        finish();
                                        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                                    }
                                } catch (Exception e){
                                    e.printStackTrace();
                                }

                                // Send message
                                Message msg = new Message();
                                msg.arg1 = CreateAccountActivity.MSG_TYPE_END_CONNECT;

                                getHandler().sendMessage(msg);
                            }
                        });
                        action.start();
                    }
                } else {
                    // Some data are incomplete display alert with message error
                    updateDisplayError();
                }
            }
        });
    }

    // Display a date picker limited to birth dates between 99 and 18 years ago
    private void displayDatePickerDialog() {
        // Create and initialize picker dialog
        DatePickerDialog pickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // Retreive the choosen date's values
                        birthDateDay = dayOfMonth;
                        birthDateMonth = (monthOfYear + 1);
                        birthDateYear = year;
                        // Update display
                        changeBirthDate();
                    }
                }, birthDateYear, (birthDateMonth-1), birthDateDay);
        // set minimun and maximum for the calendar
        DatePicker datePicker = pickerDialog.getDatePicker();
        // Set minimum date
        Calendar minDate = Calendar.getInstance();
        // Both limits are taken from the current date, so the allowed range moves with the day the
        // dialog opens.
        minDate.add(Calendar.YEAR, -99);
        datePicker.setMinDate(minDate.getTimeInMillis());
        // Set maximum date
        Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.YEAR, -18);
        // The latest selectable day is today minus eighteen years; a later date cannot be picked,
        // which matches the default set in loadUserData.
        pickerDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        // Open the dialog
        pickerDialog.show();
    }

    /**
     * Reads selectedCountry's code from the worker thread; the manager keeps the resulting list
     * and loadSpinnerDepartment reads it back.
     */
    private void loadDepartments() {
        // Hide progress bar
        ViewUtils.activeProgressBar(connectProgressBar, false);

        Thread action = new Thread(new Runnable() {
            public void run() {
                try {
                    // Retreive list of department for selected country
                    manager.getDepartments(selectedCountry.getIsoApha3Code());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted even when the load threw, so the department view is refreshed and the
                // progress bar is hidden.
                Message msg = new Message();
                msg.arg1 = CreateAccountActivity.MSG_TYPE_END_LOAD_DEPARTMENTS;
                getHandler().sendMessage(msg);
            }
        });
        action.start();
    }

    /**
     * The row shows only when the manager holds at least one department; the spinner shows each
     * Department through the adapter's toString rendering.
     */
    private void loadSpinnerDepartment() {
        // Display department view if list is not empty
        if (manager.getDepartmentList() != null && manager.getDepartmentList().size() > 0) {
            departmentCreateAccountLinearLayout.setVisibility(View.VISIBLE);
            // Bound departments to spinner container
            ArrayAdapter<Department> departmentAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, manager.getDepartmentList());
            departmentCreateAccountSpinner.setAdapter(departmentAdapter);
            // Select the department matching the user localization
            for(int i=0; i<manager.getDepartmentList().size(); i++) {
                if (manager.getDepartmentList().get(i).getIdentifier().equalsIgnoreCase(subdivisionIdLocalization)) {
                    departmentCreateAccountSpinner.setSelection(i);
                }
            }
        } else {
            departmentCreateAccountLinearLayout.setVisibility(View.GONE);
        }
    }

    // Validates the edited field after each change
    private class MyTextWatcher implements TextWatcher {

        private final View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            resetDisplayError();
        }

        public void afterTextChanged(Editable editable) {
            if (view.getId() == R.id.emailCreateAccountEditText) {
                validateEmail();
            } else if (view.getId() == R.id.pseudoCreateAccountEditText) {
                validatePseudo();
            } else if (view.getId() == R.id.passwordCreateAccountEditText) {
                validatePassword();
            }
        }
    }

    private boolean validateEmail() {
        String email = null;

        if (emailCreateAccountTextInputLayout.getEditText() != null) {
            email = emailCreateAccountTextInputLayout.getEditText().getText().toString();
        }

        if (TextUtils.isEmpty(email)) {
            emailCreateAccountTextInputLayout.setError(ChatApplication.getInstance().getString(R.string.emailEmpty));
            requestFocus(emailCreateAccountTextInputLayout.getEditText());
            return false;
        } else {
            // Check mail regex validity
            Pattern r = Pattern.compile("^(?!.{101})[^\\W][a-zA-Z0-9_.-]+(\\.[a-zA-Z0-9_]+)*\\@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_]+)*\\.[a-zA-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
            Matcher match = r.matcher(email);

            if (!match.matches()) {
                emailCreateAccountTextInputLayout.setError(ChatApplication.getInstance().getString(R.string.emailInvalid));
                requestFocus(emailCreateAccountTextInputLayout.getEditText());
                return false;
            } else {
                emailCreateAccountTextInputLayout.setErrorEnabled(false);
                return true;
            }
        }
    }

    /**
     * Accepts only 3 to 15 ASCII letters or digits. For example, "abc123" passes, while "ab" is
     * too short and "abc_1" fails on the underscore.
     */
    private boolean validatePseudo() {
        String pseudo = null;

        if (pseudoCreateAccountTextInputLayout.getEditText() != null) {
            pseudo = pseudoCreateAccountTextInputLayout.getEditText().getText().toString();
        }

        if (TextUtils.isEmpty(pseudo)) {
            pseudoCreateAccountTextInputLayout.setError(ChatApplication.getInstance().getString(R.string.loginEmpty));
            requestFocus(pseudoCreateAccountTextInputLayout.getEditText());
            return false;
        } else {
            // Check pseudo regex validity 3 alphanumeric character at least and 15 at most
            Pattern r = Pattern.compile("^([a-zA-Z0-9]){3,15}$", Pattern.CASE_INSENSITIVE);
            Matcher match = r.matcher(pseudo);

            if (!match.matches()) {
                pseudoCreateAccountTextInputLayout.setError(ChatApplication.getInstance().getString(R.string.loginError));
                requestFocus(pseudoCreateAccountTextInputLayout.getEditText());
                return false;
            } else {
                pseudoCreateAccountTextInputLayout.setErrorEnabled(false);
                return true;
            }
        }
    }

    /**
     * \w here means ASCII letters, digits and underscore, 6 to 25 of them. For example, "abc_12"
     * passes, while "p@ssw0rd" and "pass word" fail.
     */
    private boolean validatePassword() {
        String password = null;

        if (passwordCreateAccountTextInputLayout.getEditText() != null) {
            password = passwordCreateAccountTextInputLayout.getEditText().getText().toString();
        }

        if (TextUtils.isEmpty(password)) {
            passwordCreateAccountTextInputLayout.setError(ChatApplication.getInstance().getString(R.string.passwordEmpty));
            requestFocus(passwordCreateAccountTextInputLayout.getEditText());
            return false;
        } else {
            // Check password regex validity 6 word characters at least and 25 at most
            Pattern r = Pattern.compile("^\\w{6,25}$", Pattern.CASE_INSENSITIVE);
            Matcher match = r.matcher(password);

            if (!match.matches()) {
                passwordCreateAccountTextInputLayout.setError(ChatApplication.getInstance().getString(R.string.passwordError));
                requestFocus(passwordCreateAccountTextInputLayout.getEditText());
                return false;
            } else {
                passwordCreateAccountTextInputLayout.setErrorEnabled(false);
                return true;
            }
        }
    }

    /**
     * The soft keyboard is forced visible only when the field actually took focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Checks run in order: sex, birth date, country, department, email, pseudo, password, searched
     * gender, search service and type, then the terms boxes. The flag means every check so far has
     * passed, and each later step runs only while it is true. Returns the Account on success, or
     * null.
     */
    private Account validateUserData() {

        // Sex default value: -1 unknown, 0 man, 1 woman
        int sex = -1;
        Date birthDate = null;
        Country country = null;
        Department department = null;
        // Search gender: 1 man, 2 woman, 3 both
        int searchGender = 2;
        // Search type: 0 none, 1 fun, 2 serious, 3 both
        int searchType = 0;
        // Search service: 0 none, 1 chat, 2 dating, 3 both
        int searchService = 0;

        // Stays true while all checked data are valid
        boolean errorCreateAccount = false;

        // In a men-only app the gender boxes are hidden and sex is always 0.
        if (manager.isAppOnlyForMan()) {
            errorCreateAccount = true;
            sex = 0;
        } else if (genderManCreateAccountCheckBox.isChecked()) {
            errorCreateAccount = true;
            sex = 0;
        } else if (genderWomanCreateAccountCheckBox.isChecked()) {
            errorCreateAccount = true;
            sex = 1;
        } else {
            errorCreateAccountDescription = getString(R.string.sexEmpty);
        }

        if (errorCreateAccount) {
            errorCreateAccount = false;
            // Any part still at zero means no date was set, so it gets the empty message rather
            // than the invalid one.
            if (birthDateDay > 0 && birthDateMonth > 0 && birthDateYear > 0) {
                // DateUtils returns the parsed Date, or null when the parts do not form a valid
                // birth date.
                birthDate = DateUtils.isValidBirthDate(birthDateDay, birthDateMonth, birthDateYear);
                if (birthDate != null) {
                    errorCreateAccount = true;
                } else {
                    errorCreateAccountDescription = getString(R.string.birthdateInvalid);
                }
            } else {
                errorCreateAccountDescription = getString(R.string.birthdateEmpty);
            }
        }

        if (errorCreateAccount) {
            errorCreateAccount = false;
            // The country is resolved again from the spinner's label. With an empty spinner the
            // label is null, no country matches, and countryInvalid is set.
            String label = (String) countryCreateAccountSpinner.getSelectedItem();
            if (manager.getCountryList() != null && manager.getCountryList().size()> 0) {
                // Recover the object for the country
                for (Country listCountry : manager.getCountryList()) {
                    if (listCountry.getLabel().equals(label)) {
                        country = listCountry;
                    }
                }
                if (country != null) {
                    errorCreateAccount = true;
                } else {
                    errorCreateAccountDescription = getString(R.string.countryInvalid);
                }
            } else {
                errorCreateAccountDescription = getString(R.string.countryInvalid);
            }
        }

        // The department is required only when the spinner has items; otherwise department stays
        // null and is sent as null.
        if (errorCreateAccount && departmentCreateAccountSpinner.getCount() > 0) {
            department = (Department) departmentCreateAccountSpinner.getSelectedItem();
            if (department != null) {
                errorCreateAccount = true;
            } else {
                errorCreateAccount = false;
                errorCreateAccountDescription = getString(R.string.departmentInvalid);
            }
        }

        // These three reuse the field validators, which set inline errors and focus but leave the
        // banner text empty, so a failure here shows only at the field.
        if (errorCreateAccount) {
            errorCreateAccount = validateEmail();
        }

        if (errorCreateAccount) {
            errorCreateAccount = validatePseudo();
        }

        if (errorCreateAccount) {
            errorCreateAccount = validatePassword();
        }

        // Both boxes give 3, man only gives 1, and woman only gives 2. In a men-only app the value
        // is fixed at 1.
        if (errorCreateAccount) {
            if (!manager.isAppOnlyForMan()) {
                if (genderManSearchCreateAccountCheckBox.isChecked() && genderWomanSearchCreateAccountCheckBox.isChecked()) {
                    searchGender = 3;
                    errorCreateAccount = true;
                } else if (genderManSearchCreateAccountCheckBox.isChecked()) {
                    errorCreateAccount = true;
                    searchGender = 1;
                } else if (genderWomanSearchCreateAccountCheckBox.isChecked()) {
                    errorCreateAccount = true;
                    searchGender = 2;
                } else {
                    errorCreateAccount = false;
                    errorCreateAccountDescription = getString(R.string.searchGenderEmpty);
                }
            } else {
                searchGender = 1;
                errorCreateAccount = true;
            }
        }

        if (errorCreateAccount) {
            // searchService: chat with fun or serious gives 3, fun or serious without chat gives
            // 2, and chat alone gives 1. searchType: fun and serious gives 3, fun gives 1, serious
            // gives 2, and chat alone gives 0. For example, chat plus serious gives service 3 and
            // type 2.
            if (datingTypeChatSearchCreateAccountCheckBox.isChecked() && (datingTypeFunSearchCreateAccountCheckBox.isChecked() || datingTypeSeriousSearchCreateAccountCheckBox.isChecked())) {
                searchService = 3;
            } else if (datingTypeFunSearchCreateAccountCheckBox.isChecked() || datingTypeSeriousSearchCreateAccountCheckBox.isChecked()) {
                searchService = 2;
            } else if (datingTypeChatSearchCreateAccountCheckBox.isChecked()) {
                searchService = 1;
            } else {
                errorCreateAccount = false;
                errorCreateAccountDescription = getString(R.string.searchTypeEmpty);
            }
            // Modify search date type
            if ((searchService == 2 || searchService == 3) &&
                    (datingTypeFunSearchCreateAccountCheckBox.isChecked() || datingTypeSeriousSearchCreateAccountCheckBox.isChecked())) {
                if (datingTypeFunSearchCreateAccountCheckBox.isChecked() && datingTypeSeriousSearchCreateAccountCheckBox.isChecked()) {
                    searchType = 3;
                } else if (datingTypeFunSearchCreateAccountCheckBox.isChecked()) {
                    searchType = 1;
                } else if (datingTypeSeriousSearchCreateAccountCheckBox.isChecked()) {
                    searchType = 2;
                }
            } else {
                searchType = 0;
            }
        }

        // Check CGU & privacy policy checkboxes
        if (errorCreateAccount) {
            // Both the terms and the privacy box must be ticked; the opt-in box is optional and
            // only passed on.
            if (!cguCreateAccountCheckBox.isChecked() || !privacyPolicyCreateAccountCheckBox.isChecked()) {
                errorCreateAccount = false;
                errorCreateAccountDescription = getString(R.string.createAccountAcceptTermsError);
            }
        }

        // Launch connection with collected data
        if (errorCreateAccount) {
            // country is non-null here because the country step had to pass; the department is
            // sent as its identifier, or null when none was required.
            return new Account(sex, birthDate, country.getIsoApha3Code(),
                    department != null ? department.getIdentifier() : null,
                            pseudoCreateAccountEditText.getText().toString(), passwordCreateAccountEditText.getText().toString(), emailCreateAccountEditText.getText().toString(),
                            optinCreateAccountCheckBox.isChecked(), searchGender, searchService, searchType);
        }
        return null;
    }

    // ----------------------------------------------------
    // Profile methods
    // ----------------------------------------------------

    private Boolean createAccount(Account account) {
        // Runs on the create worker thread. It checks the email's DNS and domain, creates the
        // profile, maps the server's error code to a message, and on code 0 logs in, reads the
        // location and connects. It returns true only when every step succeeds.
        Boolean result = false;
        // -1 marks that no server code was received, so the login step is skipped when the email
        // check fails or the profile call returns null.
        int errorCode = -1;
        String errorDescription = null;

        // Check if user email  is valid
        if (!manager.checkDnsAndDomainEmailValid(account.getMail())) {
            errorDescription = getString(R.string.emailInvalid);
        } else {
            final CreateProfile profile = manager.createProfile(account.getPseudo(), account.getPassword(), account.getMail(),
                    account.getGender(), account.getBirthDate(), account.getCountry(), account.getDepartment(),
                    account.isOptin(), account.getSearchGender(), account.getSearchService(), account.getSearchType(), false);
            if (profile == null) {
                errorDescription = getString(R.string.httpFailure);
            } else {
                // Save local profile error code dealt with profile creation
                errorCode = profile.getErrorCode();
                switch (errorCode) {
                    // Code 0 is success, yet it still gets the createProfile text; that text is
                    // later sent as an ACCOUNT_CREATED alert rather than as an error.
                    case 0:
                        errorDescription = getString(R.string.createProfile);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_COMMENT_INVALID:
                        errorDescription = getString(R.string.commentInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_LOGIN_INVALID:
                        errorDescription = getString(R.string.loginInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_SEX_INVALID:
                        errorDescription = getString(R.string.sexInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_BIRTHDATE_INVALID:
                    // Both birth date codes share one message, and so do the two age codes below.
                    case Constants.HTTP_RESPONSE_CODE_ERROR_BIRTHDATE_INVALID_2:
                        errorDescription = getString(R.string.birthdateInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED:
                    case Constants.HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED_2:
                        errorDescription = getString(R.string.minorsNotAllowed);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID:
                        errorDescription = getString(R.string.passwordInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_EMAIL_INVALID:
                        errorDescription = getString(R.string.emailInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_EMAIL_ALREADY_EXIST:
                        errorDescription = getString(R.string.emailAlreadyUsed);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_LOGIN_ALREADY_EXIST:
                    // An account still being deleted is reported with the same message as a pseudo
                    // that is already taken.
                    case Constants.HTTP_RESPONSE_CODE_ERROR_SUBSCRIPTION_ACCOUNT_INPROGRESS_DELETING:
                        errorDescription = getString(R.string.loginAlreadyUsed);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_SUSPENDED:
                        errorDescription = getString(R.string.createAccountProfileSuspendedError);
                        break;
                    default:
                        errorDescription = getString(R.string.httpFailure);
                        break;
                }
            }
        }

        // Login and connection run only after the server reported code 0.
        if (errorCode == 0) {
            // Create account successfull, try to recovered profile infos on the server
            if (loginUser(account.getPseudo(), account.getPassword())) {
                // The location is read before connecting so the coordinates go with connectToLive.
                getLocation();
                if (connectUser()) {
                    result = true;
                } else {
                    errorDescription = getString(R.string.httpFailure);
                }
            } else {
                errorDescription = getString(R.string.httpFailure);
            }
        }

        if (!TextUtils.isEmpty(errorDescription)) {
            // send message info to display
            Message msg = new Message();
            // The message type is chosen by comparing the text. For example, with code 0, login
            // and connect all succeeding, the text is still createProfile and becomes an
            // ACCOUNT_CREATED alert; if login fails, the text becomes httpFailure and is sent as
            // MSG_TYPE_ERROR.
            if (errorDescription.equalsIgnoreCase(ChatApplication.getInstance().getString(R.string.createProfile))) {
                msg.arg1 = CreateAccountActivity.MSG_TYPE_ACCOUNT_CREATED;
            } else {
                msg.arg1 = CreateAccountActivity.MSG_TYPE_ERROR;
            }
            msg.obj = errorDescription;

            getHandler().sendMessage(msg);
        }
        return result;
    }

    private Boolean loginUser(String login, String password) {
        // Passes the ISO3 country code of the current locale; a returned code of zero counts as
        // success.
        int errorCode = manager.login(login, password, getResources().getConfiguration().locale.getISO3Country());
        return errorCode == 0;
    }

    // Read the best known location if a provider is enabled
    private void getLocation() {
        // Reads a location only when the GPS or the network provider is enabled. Any exception is
        // swallowed and leaves the previous coordinates in place.
        try {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if(locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                // Get best location update
                Location location = GPSUtils.getBestLocation();
                if (location != null) {
                    // Get latitude and longitude
                    latitude = Double.toString(location.getLatitude());
                    longitude = Double.toString(location.getLongitude());
                }
            }
        } catch (Exception ignored) {
        }
    }

    private Boolean connectUser() {
        // A result of zero counts as connected; null coordinates are passed through unchanged.
        return manager.connectToLive(latitude, longitude) == 0;
    }

    private void saveUserData(Account account) {
        // Stores the pseudo and password under these preference keys, with the auto-login flag set
        // to true.
        appPreferences.setStringPrefs("PREFERENCES_LOGIN", account.getPseudo());
        appPreferences.setStringPrefs("PREFERENCES_PASSWORD", account.getPassword());
        appPreferences.setBooleanPrefs("PREFERENCES_AUTO_LOGIN", true);
    }

    /**
     * Called only after a successful creation and only when a premium pack is available; it clears
     * the four paid options both in the manager and in preferences.
     */
    private void updateUserSubscribePreferences() {
        // Reset paid option subscriptions for the new account
        manager.setOptionPremiumSubscribed(false);
        manager.setOptionVoiceSubscribed(false);
        manager.setOptionMsgSubscribed(false);
        manager.setOptionAdSubscribed(false);
        appPreferences.setBooleanPrefs("PREFERENCES_PP_SUBSCRIBER", false);
        appPreferences.setBooleanPrefs("PREFERENCES_VOICE_SUBSCRIBER", false);
        appPreferences.setBooleanPrefs("PREFERENCES_MSG_SUBSCRIBER", false);
        appPreferences.setBooleanPrefs("PREFERENCES_NOAD_SUBSCRIBER", false);
    }

    /**
     * Clears both the stored text and the banner, so a later updateDisplayError with nothing new
     * shows nothing.
     */
    private void resetDisplayError() {
        errorCreateAccountDescription = null;
        errorCreateAccountTextView.setVisibility(View.GONE);
    }

    /**
     * An empty or null description leaves the banner as it is, hidden after a reset.
     */
    private void updateDisplayError() {
        if (!TextUtils.isEmpty(errorCreateAccountDescription)) {
            errorCreateAccountTextView.setVisibility(View.VISIBLE);
            errorCreateAccountTextView.setText(errorCreateAccountDescription);
        }
    }

    // ----------------------------------------------------
    // Handler methods
    // ----------------------------------------------------

    private Handler getHandler() {
        // Used by every worker thread; it returns the field set by initHandler, which onCreate
        // calls before any thread starts.
        return weakRefHandler;
    }

    // ----------------------------------------------------
    // Inner classes
    // ----------------------------------------------------

    private static class Account {

        /**
         * 0 for man and 1 for woman, as set in validateUserData.
         */
        private final int gender;
        private final Date birthDate;
        /**
         * Holds the code from the country's getIsoApha3Code, not its label.
         */
        private final String country;
        /**
         * The department identifier, or null when no department was required.
         */
        private final String department;
        private final String pseudo;
        private final String password;
        private final String mail;
        private final boolean optin;
        /**
         * Codes mapped in validateUserData: searchGender 1, 2 or 3; searchService 1, 2 or 3;
         * searchType 0 to 3.
         */
        private final int searchGender;
        private final int searchService;
        private final int searchType;

        public Account(int gender, Date birthDate,String country, String department, String pseudo, String password, String mail, boolean optin, int searchGender, int searchService, int searchType) {
            this.gender = gender;
            this.birthDate = birthDate;
            this.country = country;
            this.department = department;
            this.pseudo = pseudo;
            this.password = password;
            this.mail = mail;
            this.optin = optin;
            this.searchGender = searchGender;
            this.searchService = searchService;
            this.searchType = searchType;
        }

        public int getGender() {
            return gender;
        }

        Date getBirthDate() {
            return birthDate;
        }

        public String getCountry() {
            return country;
        }

        public String getDepartment() {
            return department;
        }

        public String getPseudo() {
            return pseudo;
        }

        public String getPassword() {
            return password;
        }

        public String getMail() {
            return mail;
        }

        boolean isOptin() {
            return optin;
        }

        int getSearchGender() {
            return searchGender;
        }

        int getSearchService() {
            return searchService;
        }

        int getSearchType() {
            return searchType;
        }
    }

    @Override
    public void onBackPressed() {
        // The transition is overridden after the superclass handles back, so the slide-out
        // animation applies when the screen closes.
        super.onBackPressed();
        // Animate the activity out
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        // Back to the previous view
        finish();
    }
}
