/*
 * Collects a new account's profile after a social sign-in, prefilled from the intent bundle, and
 * creates, logs in and connects the account through the shared Manager. Startup runs a chain of
 * worker threads, and each posts a message to a main-looper handler whose updateView starts the
 * next step: localization, then countries, then departments. The create button first validates the
 * form into an immutable Account on the UI thread. A worker then calls createAccount, which sends
 * its outcome text back through the same handler. Banner errors travel in
 * errorCreateAccountDescription and are shown by updateDisplayError, while email and pseudo errors
 * appear inline on their input layouts.
 */
package com.m123.chat.android.library.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.Intent;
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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.utils.WindowUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Holds form state in fields shared between the UI thread and the worker threads it starts.
 * Workers write results into the Manager or into fields, then post a message so the UI thread can
 * read them back in updateView.
 */
public class CreateSocialAccountActivity extends Activity {

    /**
     * Codes carried in Message.arg1, not Message.what, and dispatched by the switch in updateView.
     * Each value must stay distinct because the switch picks one branch per code.
     */
    private static final int MSG_TYPE_ERROR = 0;
    private static final int MSG_TYPE_END_CONNECT = 1;
    private static final int MSG_TYPE_END_LOAD_COUNTRIES = 2;
    private static final int MSG_TYPE_END_LOAD_DEPARTMENTS = 3;
    private static final int MSG_TYPE_ACCOUNT_CREATED = 4;
    private static final int MSG_TYPE_END_LOAD_LOCALIZATION = 5;

    /**
     * Taken from ChatApplication in onCreate and taken again in onResume, so the field holds
     * whatever instance the application returned at the last resume.
     */
    private Manager manager;

    private TextView errorCreateAccountTextView;
    private TextView optinCreateAccountTextView;
    private TextView cguCreateAccountTextView;
    private TextView privacyPolicyCreateAccountTextView;

    private EditText emailCreateAccountEditText;
    private EditText pseudoCreateAccountEditText;
    private EditText birthDateCreateAccountEditText;

    private TextInputLayout emailCreateAccountTextInputLayout;
    private TextInputLayout pseudoCreateAccountTextInputLayout;

    private CheckBox genderManCreateAccountCheckBox;
    private CheckBox genderWomanCreateAccountCheckBox;
    private CheckBox optinCreateAccountCheckBox;
    private CheckBox cguCreateAccountCheckBox;
    private CheckBox privacyPolicyCreateAccountCheckBox;

    private CheckBox genderManSearchCreateSocialAccountCheckBox;
    private CheckBox genderWomanSearchCreateSocialAccountCheckBox;
    private CheckBox datingTypeChatSearchCreateSocialAccountCheckBox;
    private CheckBox datingTypeSeriousSearchCreateSocialAccountCheckBox;
    private CheckBox datingTypeFunSearchCreateSocialAccountCheckBox;

    private Spinner countryCreateAccountSpinner;
    private Spinner departmentCreateAccountSpinner;

    private LinearLayout departmentCreateAccountLinearLayout;

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Bound to the main looper, so updateView runs on the UI thread for messages posted from any
     * worker.
     */
    private WeakRefHandler weakRefHandler;
    private Button backButton;
    private Button createAccountButton;

    private ProgressBar connectProgressBar;

    /**
     * Birth date parts with a one-based month, so January is 1. displayDatePickerDialog subtracts
     * one for the picker, and onDateSet adds it back.
     */
    private int birthDateDay;
    private int birthDateMonth;
    private int birthDateYear;

    /**
     * Set by the country spinner listener to the Country whose label equals the selected item. The
     * department loader's worker reads its alpha-3 code.
     */
    private Country selectedCountry;

    /**
     * Banner text, set by validateUserData and by the MSG_TYPE_ERROR branch of updateView.
     * resetDisplayError clears it, and updateDisplayError shows it only when it is non-empty.
     */
    private String errorCreateAccountDescription;

    /**
     * Read from the intent bundle by getBundleExtras and left at these defaults when the bundle is
     * missing. isFromFacebook picks the analytics labels and the provider wording on screen.
     */
    private boolean isFromFacebook = false;
    private String firstName = null;
    private String gender = null;
    private String email = null;

    /**
     * Written by the localization worker and read by loadSpinnerCountry and loadSpinnerDepartment
     * after the end-of-localization message. Both stay null when the lookup fails.
     */
    private String subdivisionIdLocalization;
    private String countryCodeLocalization;

    /**
     * Strings from the bundle, passed unchanged to Manager.connectToLive after login. They are
     * null when the bundle lacks them.
     */
    private String latitude;
    private String longitude;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtils.updateStatusBarColor(this.getWindow());
        this.setContentView(R.layout.activity_create_social_account);

        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        this.manager = ChatApplication.getInstance().getManager();
        this.manager.refreshLocation((LocationManager) getSystemService(Context.LOCATION_SERVICE));

        // Must run before initComponents, which uses isFromFacebook to choose the provider
        // wording.
        getBundleExtras();

        // Views are bound before anything reads them. initHandler must precede preloadForm,
        // because preloadForm starts the localization thread that posts through getHandler.
        this.initComponents();
        this.initHandler();
        this.preloadForm();
        this.onClickListener();
    }

    private void getBundleExtras() {
        // The extras arrive as strings inside a nested bundle. The flag goes through
        // Boolean.parseBoolean, so a missing value or any text other than "true" (ignoring case)
        // gives false.
        Bundle bundle = getIntent().getBundleExtra("BUNDLE_DATA");
        if (bundle != null) {
            this.isFromFacebook = Boolean.parseBoolean(bundle.getString("FACEBOOK_INFOS"));
            this.email = bundle.getString("FACEBOOK_INFOS_EMAIL");
            this.firstName = bundle.getString("FACEBOOK_INFOS_FIRSTNAME");
            this.gender = bundle.getString("FACEBOOK_INFOS_GENDER");
            this.latitude = bundle.getString("FACEBOOK_INFOS_LATITUDE");
            this.longitude = bundle.getString("FACEBOOK_INFOS_LONGITUDE");
        }
    }

    /**
     * Binds the views, fills the template strings and applies the shared typeface. The fields
     * bound here are used by every later step, so it must run after setContentView.
     */
    private void initComponents() {
        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        TextView genderTextView = (TextView) findViewById(R.id.genderCreateAccountTextView);
        TextView birthdayTextView = (TextView) findViewById(R.id.birthDateCreateAccountTextView);
        TextView countryTextView = (TextView) findViewById(R.id.countryCreateAccountTextView);
        TextView departmentTextView = (TextView) findViewById(R.id.departmentCreateAccountTextView);
        this.optinCreateAccountTextView = (TextView) findViewById(R.id.optinCreateAccountTextView);
        this.cguCreateAccountTextView = (TextView) findViewById(R.id.cguCreateAccountTextView);
        this.privacyPolicyCreateAccountTextView = (TextView) findViewById(R.id.privacyPolicyCreateAccountTextView);
        TextView createAccountTermsTextView = (TextView) findViewById(R.id.createAccountTermsTextView);
        this.errorCreateAccountTextView = (TextView) findViewById(R.id.errorCreateAccountTextView);
        TextView textViewCreateAccountFacebookTextView = (TextView) findViewById(R.id.textViewCreateAccountFacebook);
        this.emailCreateAccountEditText = (EditText) findViewById(R.id.emailCreateAccountEditText);
        this.pseudoCreateAccountEditText = (EditText) findViewById(R.id.pseudoCreateAccountEditText);
        EditText passwordCreateAccountEditText = (EditText) findViewById(R.id.passwordCreateAccountEditText);
        this.birthDateCreateAccountEditText = (EditText) findViewById(R.id.birthDateCreateAccountEditText);
        this.emailCreateAccountTextInputLayout = (TextInputLayout) findViewById(R.id.emailCreateAccountTextInputLayout);
        this.pseudoCreateAccountTextInputLayout = (TextInputLayout) findViewById(R.id.pseudoCreateAccountTextInputLayout);
        this.genderManCreateAccountCheckBox = (CheckBox) findViewById(R.id.genderManCreateAccountCheckBox);
        this.genderWomanCreateAccountCheckBox = (CheckBox) findViewById(R.id.genderWomanCreateAccountCheckBox);
        this.optinCreateAccountCheckBox = (CheckBox) findViewById(R.id.optinCreateAccountCheckBox);
        this.cguCreateAccountCheckBox = (CheckBox) findViewById(R.id.cguCreateAccountCheckBox);
        this.privacyPolicyCreateAccountCheckBox = (CheckBox) findViewById(R.id.privacyPolicyCreateAccountCheckBox);
        this.countryCreateAccountSpinner = (Spinner) findViewById(R.id.countryCreateAccountSpinner);
        this.departmentCreateAccountSpinner = (Spinner) findViewById(R.id.departmentCreateAccountSpinner);
        this.backButton = (Button) findViewById(R.id.backButton);
        this.createAccountButton = (Button) findViewById(R.id.createAccountButton);
        this.connectProgressBar = (ProgressBar) findViewById(R.id.connectProgressBar);
        LinearLayout genderCreateAccountLinearLayout = (LinearLayout) findViewById(R.id.genderCreateAccountLinearLayout);
        this.departmentCreateAccountLinearLayout = (LinearLayout) findViewById(R.id.departmentCreateAccountLinearLayout);
        LinearLayout optinCreateAccountLinearLayout = (LinearLayout) findViewById(R.id.optinCreateAccountLinearLayout);
        TextView genderSearchCreateSocialAccountTextView = (TextView) findViewById(R.id.genderSearchCreateSocialAccountTextView);
        LinearLayout genderSearchCreateSocialAccountLinearLayout = (LinearLayout) findViewById(R.id.genderSearchCreateSocialAccountLinearLayout);
        this.genderWomanSearchCreateSocialAccountCheckBox = (CheckBox) findViewById(R.id.genderWomanSearchCreateSocialAccountCheckBox);
        this.genderManSearchCreateSocialAccountCheckBox = (CheckBox) findViewById(R.id.genderManSearchCreateSocialAccountCheckBox);
        TextView datingSearchCreateSocialAccountTextView = (TextView) findViewById(R.id.datingSearchCreateSocialAccountTextView);
        this.datingTypeChatSearchCreateSocialAccountCheckBox = (CheckBox) findViewById(R.id.datingTypeChatSearchCreateSocialAccountCheckBox);
        this.datingTypeSeriousSearchCreateSocialAccountCheckBox = (CheckBox) findViewById(R.id.datingTypeSeriousSearchCreateSocialAccountCheckBox);
        this.datingTypeFunSearchCreateSocialAccountCheckBox = (CheckBox) findViewById(R.id.datingTypeFunSearchCreateSocialAccountCheckBox);

        String appName = getString(R.string.app_name);
        // An empty opt-in string hides the whole opt-in row. Otherwise "{app_name}" in the text is
        // replaced by the app name.
        if (TextUtils.isEmpty(ChatApplication.getInstance().getString(R.string.createAccountOptin))) {
            optinCreateAccountLinearLayout.setVisibility(View.GONE);
        } else {
            String optin = ChatApplication.getInstance().getString(R.string.createAccountOptin);
            optin = optin.replace("{app_name}", appName);
            this.optinCreateAccountTextView.setText(optin);
        }

        // Html.fromHtml lets these resource strings carry markup.
        titleTextView.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.createAccountTitle)));
        this.createAccountButton.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.buttonCreateAccount)));
        this.cguCreateAccountTextView.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.createAccountCGU)));
        this.privacyPolicyCreateAccountTextView.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.createAccountPrivacyPolicy)));

        // "{hotline_mail}" is filled only when a hotline address is configured; otherwise the
        // layout's own terms text stays as it is.
        String hotlineMail = this.getString(R.string.hotlineMail);
        if (!TextUtils.isEmpty(hotlineMail)) {
            String createAccountTerms = ChatApplication.getInstance().getString(R.string.createAccountTerms).replace("{hotline_mail}", hotlineMail);
            if (!TextUtils.isEmpty(createAccountTerms)) {
                createAccountTermsTextView.setText(Html.fromHtml(createAccountTerms));
            }
        }

        // Outside the isFromFacebook flow, the provider word in the layout text is swapped for the
        // other provider's name.
        if (!isFromFacebook) {
            String facebookInfos = textViewCreateAccountFacebookTextView.getText().toString();
            if (!TextUtils.isEmpty(facebookInfos)) {
                textViewCreateAccountFacebookTextView.setText(facebookInfos.replace("Facebook", "Google"));
            }
        }

        // Gathered only to pass to ViewUtils.updateTypeFace in one call. The EditText and Button
        // entries qualify because both extend TextView.
        ArrayList<TextView> textViewList = new ArrayList<>();
        textViewList.add(titleTextView);
        textViewList.add(genderTextView);
        textViewList.add(birthdayTextView);
        textViewList.add(countryTextView);
        textViewList.add(departmentTextView);
        textViewList.add(this.optinCreateAccountTextView);
        textViewList.add(this.cguCreateAccountTextView);
        textViewList.add(this.privacyPolicyCreateAccountTextView);
        textViewList.add(createAccountTermsTextView);
        textViewList.add(textViewCreateAccountFacebookTextView);
        textViewList.add(this.emailCreateAccountEditText);
        textViewList.add(this.pseudoCreateAccountEditText);
        textViewList.add(passwordCreateAccountEditText);
        textViewList.add(this.birthDateCreateAccountEditText);
        textViewList.add(this.createAccountButton);
        textViewList.add(genderSearchCreateSocialAccountTextView);
        textViewList.add(datingSearchCreateSocialAccountTextView);
        ViewUtils.updateTypeFace(textViewList);
        textViewList.clear();

        // For a men-only app both gender rows are hidden. validateUserData then forces gender 0
        // and skips the searched-gender check.
        if (manager.isAppOnlyForMan()){
            genderCreateAccountLinearLayout.setVisibility(View.GONE);
            genderSearchCreateSocialAccountLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reuses an existing handler by pointing it at this instance, or creates one. Either way,
     * later messages reach this activity.
     */
    private void initHandler() {
        if (this.weakRefHandler == null) {
            this.weakRefHandler = new WeakRefHandler(this);
        } else {
            this.weakRefHandler.setTarget(this);
        }
    }

    /**
     * Runs on the UI thread for every handler message and advances the startup chain. The end of
     * localization loads countries, the end of countries fills that spinner and loads departments,
     * and the end of departments fills the department spinner. A null message is ignored.
     */
    private void updateView(final Message msg) {
        if (msg != null) {
            switch (msg.arg1) {
                case MSG_TYPE_ERROR:
                    // obj carries the error text posted by createAccount.
                    this.errorCreateAccountDescription = (String) msg.obj;
                    this.updateDisplayError();
                    break;
                case MSG_TYPE_END_CONNECT:
                    // Sent after every create attempt, whatever its outcome, so the button is
                    // re-enabled and the progress bar stopped.
                    this.createAccountButton.setEnabled(true);
                    ViewUtils.activeProgressBar(this.connectProgressBar, false);
                    break;
                case MSG_TYPE_END_LOAD_COUNTRIES:
                    this.loadSpinnerCountry();
                    break;
                case MSG_TYPE_END_LOAD_DEPARTMENTS:
                    this.loadSpinnerDepartment();
                    ViewUtils.activeProgressBar(this.connectProgressBar, false);
                    break;

                case MSG_TYPE_ACCOUNT_CREATED:
                    // createAccount sends this when its text still equals the profile-created
                    // string, after creation, login and connection all succeeded. The text in obj
                    // is shown through ViewUtils.alert.
                    ViewUtils.activeProgressBar(connectProgressBar, false);
                    ViewUtils.alert((String) msg.obj);
                    break;

                // Localization has ended, whether or not it found a country, so the country list
                // can now load.
                case MSG_TYPE_END_LOAD_LOCALIZATION:
                    this.loadCountries();
                    break;
            }
        }
    }

    /**
     * Prefills pseudo, email and gender from the bundle values and sets the default birth date. It
     * then starts the localization lookup that begins the spinner loading chain.
     */
    private void preloadForm() {
        this.pseudoCreateAccountEditText.setText(firstName);
        if (!TextUtils.isEmpty(firstName)) {
            KeyboardUtils.close(this.pseudoCreateAccountEditText);
        }

        // A null email from a missing bundle leaves the field empty.
        this.emailCreateAccountEditText.setText(email);

        // Any non-empty gender other than "male" (ignoring case) checks the woman box. An empty or
        // null gender leaves both boxes unchanged.
        if (!TextUtils.isEmpty(gender)) {
            if (gender.equalsIgnoreCase("male")) {
                this.genderManCreateAccountCheckBox.setChecked(true);
                this.genderWomanCreateAccountCheckBox.setChecked(false);
            } else {
                this.genderManCreateAccountCheckBox.setChecked(false);
                this.genderWomanCreateAccountCheckBox.setChecked(true);
            }
        }

        this.setDefaultBirthDate();
        this.loadUserLocalization();
    }

    /**
     * Resolves the user's country and subdivision off the UI thread. The end message is sent even
     * when the lookup throws or returns fewer than two entries, so the country load always starts;
     * in that case countryCodeLocalization stays null and the country spinner lists every country.
     */
    private void loadUserLocalization() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String[] localization = manager.getCountryAndSubdivision();
                    if (localization != null && localization.length > 1) {
                        subdivisionIdLocalization = localization[1];
                        countryCodeLocalization = localization[0];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final Message message = new Message();
                message.arg1 = MSG_TYPE_END_LOAD_LOCALIZATION;

                getHandler().sendMessage(message);
            }
        }).start();
    }

    /**
     * Starts the form at the date returned by DateUtils.getTodayMinusEighteeYears, read as day,
     * month and year at indices 0, 1 and 2, and then displays it.
     */
    private void setDefaultBirthDate() {
        ArrayList<Integer> todayMinusEighteeYears = DateUtils.getTodayMinusEighteeYears();
        this.birthDateDay = todayMinusEighteeYears.get(0);
        this.birthDateMonth = todayMinusEighteeYears.get(1);
        this.birthDateYear = todayMinusEighteeYears.get(2);
        changeBirthDate();
    }

    /**
     * Formats the birth-date fields into the text field, zero-padding day and month to two digits.
     * For example, day 5, month 3, year 2000 gives "05 03 2000" for French, Spanish or Italian
     * locales and "03 05 2000" otherwise. Any exception leaves the text unchanged.
     */
    private void changeBirthDate() {
        try {

            String day = ((this.birthDateDay < 10) ? "0" : "") + this.birthDateDay;
            String month = ((this.birthDateMonth < 10) ? "0" : "") + this.birthDateMonth;
            String year = Integer.toString(this.birthDateYear);

            // The first language check reads the application's configuration, while the other two
            // read this activity's. All three compare three-letter ISO 639-2 codes, ignoring case.
            if (ChatApplication.getInstance().getResources().getConfiguration().locale.getISO3Language().equalsIgnoreCase("FRA") ||
                    this.getResources().getConfiguration().locale.getISO3Language().equalsIgnoreCase("SPA") ||
                    this.getResources().getConfiguration().locale.getISO3Language().equalsIgnoreCase("ITA")
                    ) {
                    /* Locale : Fra, Spa, Ita */
                this.birthDateCreateAccountEditText.setText(day + " " + month + " " + year);
            } else {
                    /* autre : on affiche en anglais */
                this.birthDateCreateAccountEditText.setText(month + " " + day + " " + year);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Loads the country list into the Manager on a worker, keyed by the application's three-letter
     * language code. The end message is posted even when the call throws, so the spinner is filled
     * from whatever list the Manager then holds.
     */
    private void loadCountries() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    manager.getCountries(ChatApplication.getInstance().getResources().getConfiguration().locale.getISO3Language());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final Message message = new Message();
                message.arg1 = MSG_TYPE_END_LOAD_COUNTRIES;

                getHandler().sendMessage(message);
            }
        }).start();
    }

    /**
     * Shows the progress bar on the UI thread, then fetches departments for selectedCountry's
     * alpha-3 code on a worker. The end message is posted even when the fetch throws, so the
     * MSG_TYPE_END_LOAD_DEPARTMENTS branch hides the bar again.
     */
    private void loadDepartments() {
        ViewUtils.activeProgressBar(this.connectProgressBar, true);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    manager.getDepartments(selectedCountry.getIsoApha3Code());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final Message message = new Message();
                message.arg1 = MSG_TYPE_END_LOAD_DEPARTMENTS;

                getHandler().sendMessage(message);
            }
        }).start();
    }

    /**
     * Fills the country spinner with only the country whose ISO alpha-3 code matches the localized
     * country code, so the list holds at most that one label, or every country when localization
     * failed.
     */
    private void loadSpinnerCountry() {
        List<String> list = new ArrayList<>();
        List<String> allCountries = new ArrayList<>();

        // on ne garde que le pays de la localisation de l'utilisateur
        if (manager.getCountryList() != null) {
            for (Country cet : manager.getCountryList()){
                allCountries.add(cet.getLabel());
                // equalsIgnoreCase(null) returns false, so with no localized code nothing is added
                // to list and the adapter falls back to allCountries.
                if (cet.getIsoApha3Code().equalsIgnoreCase(countryCodeLocalization))
                    list.add(cet.getLabel());
            }
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item, list.isEmpty() ? allCountries : list);
        countryCreateAccountSpinner.setAdapter(dataAdapter);

        // Departments load right after the adapter is set, using whatever selectedCountry holds at
        // that moment. The spinner listener also calls loadDepartments once a label matches a
        // country.
        this.loadDepartments();
    }

    /**
     * Shows the department row with the Manager's list, whose labels come from Department.toString
     * through ArrayAdapter. It preselects the entry whose identifier matches the localized
     * subdivision, ignoring case; if several match, the last one wins. A null or empty list hides
     * the row.
     */
    private void loadSpinnerDepartment() {

        if (this.manager.getDepartmentList() != null && this.manager.getDepartmentList().size() > 0) {
            this.departmentCreateAccountLinearLayout.setVisibility(View.VISIBLE);
            ArrayAdapter<Department> dataAdapter = new ArrayAdapter<Department>(this,
                    R.layout.spinner_item, this.manager.getDepartmentList());
            this.departmentCreateAccountSpinner.setAdapter(dataAdapter);

            for (int i = 0; i < this.manager.getDepartmentList().size(); i++){
                Department dep = this.manager.getDepartmentList().get(i);
                if (dep.getIdentifier().equalsIgnoreCase(subdivisionIdLocalization)){
                    this.departmentCreateAccountSpinner.setSelection(i);
                }
            }
        } else {
            this.departmentCreateAccountLinearLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Wires every listener. Most of them only clear the error banner, so a stale message
     * disappears as soon as the user touches a field.
     */
    private void onClickListener() {
        this.backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            }

        });

        // The two gender boxes act as a pair: checking one unchecks the other. Clicking a checked
        // box still unchecks it, which leaves neither checked, and validateUserData then reports
        // sexEmpty unless the app is men-only.
        this.genderManCreateAccountCheckBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                genderWomanCreateAccountCheckBox.setChecked(false);
                resetDisplayError();
            }

        });

        this.genderWomanCreateAccountCheckBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                genderManCreateAccountCheckBox.setChecked(false);
                resetDisplayError();
            }

        });

        this.birthDateCreateAccountEditText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                resetDisplayError();
                displayDatePickerDialog();
            }
        });

        // Each selection change clears the banner and reloads departments for the newly matched
        // country.
        this.countryCreateAccountSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                resetDisplayError();
                // Maps the chosen label back to a Country by exact label equality. With duplicate
                // labels the last match wins; with no match, selectedCountry keeps its previous
                // value.
                String selectedItem = (String) parent.getItemAtPosition(pos);
                for (Country cet : manager.getCountryList()) {
                    if (cet.getLabel().equals(selectedItem)) {
                        selectedCountry = cet;
                    }
                }

                // Keeps loadDepartments from running before any label has matched a country.
                if (selectedCountry != null) {
                    loadDepartments();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Each watcher hides the banner on every change and then re-runs that field's own
        // validation, so inline errors follow the text as it is typed.
        this.emailCreateAccountEditText.addTextChangedListener(new MyTextWatcher(this.emailCreateAccountEditText));
        this.pseudoCreateAccountEditText.addTextChangedListener(new MyTextWatcher(this.pseudoCreateAccountEditText));

        this.genderManSearchCreateSocialAccountCheckBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                resetDisplayError();
            }

        });

        this.genderWomanSearchCreateSocialAccountCheckBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                resetDisplayError();
            }

        });

        this.datingTypeChatSearchCreateSocialAccountCheckBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                resetDisplayError();
            }

        });

        this.datingTypeSeriousSearchCreateSocialAccountCheckBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                resetDisplayError();
            }

        });

        this.datingTypeFunSearchCreateSocialAccountCheckBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                resetDisplayError();
            }

        });

        // Tapping the opt-in label toggles its checkbox, so the text works as part of the control.
        optinCreateAccountTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                optinCreateAccountCheckBox.setChecked(!optinCreateAccountCheckBox.isChecked());
            }

        });

        cguCreateAccountTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // "{app_name}" is substituted only in a non-empty link, and the result is opened
                // with ACTION_VIEW.
                String cguLink = getString(R.string.cguLink);
                if (!TextUtils.isEmpty(cguLink)) {
                    cguLink = cguLink.replace("{app_name}", getString(R.string.app_name));
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(cguLink));
                startActivity(intent);
            }

        });

        privacyPolicyCreateAccountTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                String privacyPolicyLink = getString(R.string.privacyPolicyLink);
                if (!TextUtils.isEmpty(privacyPolicyLink)) {
                    privacyPolicyLink = privacyPolicyLink.replace("{app_name}", getString(R.string.app_name));
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyLink));
                startActivity(intent);
            }

        });

        // Validation runs on the UI thread before any network work. When the device is offline,
        // nothing further happens and no message is sent.
        this.createAccountButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                KeyboardUtils.hide(getCurrentFocus());

                resetDisplayError();
                // A null account means a check failed. updateDisplayError shows the banner only if
                // a description was set, while email and pseudo failures have already marked their
                // own fields.
                final Account account = validateUserData();

                if (account == null) {
                    updateDisplayError();
                } else {
                    if (ConnectivityUtils.isConnectedAndAvailable()) {
                        // Disabling the button keeps a second tap from starting another attempt
                        // while one runs. The MSG_TYPE_END_CONNECT posted at the end re-enables
                        // it.
                        createAccountButton.setEnabled(false);
                        ViewUtils.activeProgressBar(connectProgressBar, true);
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    // createAccount posts its own result message. On success, the
                                    // subscription flags are cleared when the premium pack is
                                    // available, the sign-up is tracked with source "facebook" or
                                    // "google", and the menu screen is started.
                                    if (createAccount(account)) {
                                        if (manager.isPackPremiumAvailable()){
                                            updateUserSubscribePreferences();
                                        }
                                        AnalyticsUtils.trackSignupEvent(firebaseAnalytics, isFromFacebook ? "facebook" : "google");
                                        manager.setUserFromSns(true);
                                        Intent intent = new Intent(ChatApplication.getContext(), MenuActivity.class);
                                        startActivity(intent);
                                        finish();
                                        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Posted after success, failure or exception alike.
                                final Message message = new Message();
                                message.arg1 = MSG_TYPE_END_CONNECT;
                                getHandler().sendMessage(message);
                            }

                        }).start();
                    }
                }
            }

        });
    }

    /**
     * Checks the email field and shows errors on its TextInputLayout, moving focus there on
     * failure. The leading lookahead rejects input of 101 or more characters. The pattern then
     * needs a word character followed by at least one more local-part character, then "@", a
     * domain, and a final label of 2 to 4 letters, so a one-character local part does not match.
     */
    private boolean validateEmail() {
        Editable editable = this.emailCreateAccountTextInputLayout.getEditText() != null ? this.emailCreateAccountTextInputLayout.getEditText().getText() : null;
        if (TextUtils.isEmpty(editable)) {
            this.emailCreateAccountTextInputLayout.setError(ChatApplication.getInstance().getString(R.string.emailEmpty));
            requestFocus(this.emailCreateAccountTextInputLayout.getEditText());
            return false;
        } else if (!Pattern.compile("^(?!.{101})[^\\W][a-zA-Z0-9_.-]+(\\.[a-zA-Z0-9_]+)*\\@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_]+)*\\.[a-zA-Z]{2,4}$", Pattern.CASE_INSENSITIVE).matcher(editable.toString()).matches()) {
            this.emailCreateAccountTextInputLayout.setError(ChatApplication.getInstance().getString(R.string.emailInvalid));
            requestFocus(this.emailCreateAccountTextInputLayout.getEditText());
            return false;
        } else {
            this.emailCreateAccountTextInputLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Accepts 3 to 15 ASCII letters or digits and nothing else. For example, "ab" and "ab_cd" fail
     * while "abc12" passes.
     */
    private boolean validatePseudo() {
        Editable editable = this.pseudoCreateAccountTextInputLayout.getEditText() != null ? this.pseudoCreateAccountTextInputLayout.getEditText().getText() : null;
        if (TextUtils.isEmpty(editable)) {
            this.pseudoCreateAccountTextInputLayout.setError(ChatApplication.getInstance().getString(R.string.loginEmpty));
            requestFocus(this.pseudoCreateAccountTextInputLayout.getEditText());
            return false;
        } else if (!Pattern.compile("^([a-zA-Z0-9]){3,15}$", Pattern.CASE_INSENSITIVE).matcher(editable.toString()).matches()) {
            this.pseudoCreateAccountTextInputLayout.setError(ChatApplication.getInstance().getString(R.string.loginError));
            requestFocus(this.pseudoCreateAccountTextInputLayout.getEditText());
            return false;
        } else {
            this.pseudoCreateAccountTextInputLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * The soft keyboard is forced visible only when the view actually took focus.
     */
    private void requestFocus(final View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Clears both the stored text and the banner, so updateDisplayError shows nothing until a new
     * description is set.
     */
    private void resetDisplayError() {
        this.errorCreateAccountDescription = null;
        this.errorCreateAccountTextView.setVisibility(View.GONE);
    }

    private void updateDisplayError() {
        if (!TextUtils.isEmpty(this.errorCreateAccountDescription)) {
            this.errorCreateAccountTextView.setVisibility(View.VISIBLE);
            this.errorCreateAccountTextView.setText(errorCreateAccountDescription);
        }
    }

    /**
     * Clears the four subscription options both in the Manager and in the stored preferences,
     * keeping the in-memory and persisted flags in step for the new account.
     */
    private void updateUserSubscribePreferences(){
        manager.setOptionPremiumSubscribed(false);
        manager.setOptionVoiceSubscribed(false);
        manager.setOptionMsgSubscribed(false);
        manager.setOptionAdSubscribed(false);

        AppPreferences preferences = new AppPreferences(ChatApplication.getContext());
        preferences.setBooleanPrefs("PREFERENCES_PP_SUBSCRIBER", false);
        preferences.setBooleanPrefs("PREFERENCES_VOICE_SUBSCRIBER", false);
        preferences.setBooleanPrefs("PREFERENCES_MSG_SUBSCRIBER", false);
        preferences.setBooleanPrefs("PREFERENCES_NOAD_SUBSCRIBER", false);
    }

    /**
     * The picker opens on the current birth-date fields. DatePicker months run from 0, so March is
     * stored as 3 and passed as 2, and onDateSet adds 1 back.
     */
    private void displayDatePickerDialog() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                birthDateDay = dayOfMonth;
                birthDateMonth = monthOfYear + 1;
                birthDateYear = year;

                changeBirthDate();
            }

        }, this.birthDateYear, (this.birthDateMonth - 1), this.birthDateDay);
        DatePicker datePicker = datePickerDialog.getDatePicker();

        // The selectable range runs from 99 years ago to 18 years ago, both measured from the
        // current moment.
        final Calendar minCalendar = Calendar.getInstance();
        minCalendar.add(Calendar.YEAR, -99);
        datePicker.setMinDate(minCalendar.getTimeInMillis());

        final Calendar maxCalendar = Calendar.getInstance();
        maxCalendar.add(Calendar.YEAR, -18);
        datePickerDialog.getDatePicker().setMaxDate(maxCalendar.getTimeInMillis());

        datePickerDialog.show();
    }

    /**
     * Builds an Account from the form or returns null. Checks run in a fixed order, and each is
     * skipped once result is false, so the description holds only the first failure. The order is
     * gender, birth date, country, department, email, pseudo, searched gender, dating type, then
     * the two consent boxes.
     */
    private Account validateUserData() {
        boolean result = true;
        int gender = -1;
        Date birthDate = null;
        Country country = null;
        Department department = null;
        int searchGender = 1;
        int searchService = 0;
        int searchType = 0;

        // Gender is 0 when the app is men-only or the man box is checked, and 1 for the woman box.
        if (this.manager.isAppOnlyForMan() || this.genderManCreateAccountCheckBox.isChecked()) {
            gender = 0;
        } else if (this.genderWomanCreateAccountCheckBox.isChecked()) {
            gender = 1;
        } else {
            this.errorCreateAccountDescription = getString(R.string.sexEmpty);
            result = false;
        }

        // Each birth-date part must be positive. DateUtils.isValidBirthDate then returns the Date,
        // or null for an invalid combination.
        if (result) {
            if (this.birthDateDay > 0) {
                if (this.birthDateMonth > 0) {
                    if (this.birthDateYear > 0) {
                        birthDate = DateUtils.isValidBirthDate(this.birthDateDay, this.birthDateMonth, this.birthDateYear);
                        if (birthDate == null) {
                            this.errorCreateAccountDescription = getString(R.string.birthdateInvalid);
                            result = false;
                        }
                    } else {
                        this.errorCreateAccountDescription = getString(R.string.birthdateEmpty);
                        result = false;
                    }
                } else {
                    this.errorCreateAccountDescription = getString(R.string.birthdateEmpty);
                    result = false;
                }
            } else {
                this.errorCreateAccountDescription = getString(R.string.birthdateEmpty);
                result = false;
            }
        }

        if (result) {
            String countryLabel = (String) this.countryCreateAccountSpinner.getSelectedItem();
            // Resolves the spinner label back to a Country. An empty list or a label with no match
            // leaves country null and reports countryInvalid.
            if (this.manager.getCountryList() != null && this.manager.getCountryList().size() > 0) {
                for (Country cet : this.manager.getCountryList()) {
                    if (cet.getLabel().equals(countryLabel)) {
                        country = cet;
                    }
                }
            }

            if (country == null) {
                this.errorCreateAccountDescription = getString(R.string.countryInvalid);
                result = false;
            }
        }

        // A department is required only when the department spinner holds items.
        if (result && this.departmentCreateAccountSpinner.getCount() > 0) {
            department = (Department) this.departmentCreateAccountSpinner.getSelectedItem();
            if (department == null) {
                this.errorCreateAccountDescription = getString(R.string.departmentInvalid);
                result = false;
            }
        }

        // These two report through their input layouts rather than the banner text.
        if (result) {
            result = validateEmail();
        }
        if (result) {
            result = validatePseudo();
        }

        if (result) {

            // Searched gender is 3 when both boxes are checked, 1 for men only and 2 for women
            // only. For a men-only app the check is skipped and the default 1 stays.
            if (!this.manager.isAppOnlyForMan()) {
                if (this.genderManSearchCreateSocialAccountCheckBox.isChecked() && this.genderWomanSearchCreateSocialAccountCheckBox.isChecked()) {
                    searchGender = 3;
                } else if (this.genderManSearchCreateSocialAccountCheckBox.isChecked()) {
                    searchGender = 1;
                } else if (this.genderWomanSearchCreateSocialAccountCheckBox.isChecked()) {
                    searchGender = 2;
                } else {
                    this.errorCreateAccountDescription = getString(R.string.searchGenderEmpty);
                    result = false;
                }
            }
        }

        if (result) {
            // Service is 3 when chat is combined with fun or serious, 2 for fun or serious without
            // chat, and 1 for chat alone. Type is set only for services 2 and 3: 3 for fun and
            // serious, 1 for fun alone, else 2. For example, chat plus serious gives service 3 and
            // type 2, while chat alone gives service 1 and type 0.
            if (this.datingTypeChatSearchCreateSocialAccountCheckBox.isChecked() && (this.datingTypeFunSearchCreateSocialAccountCheckBox.isChecked() || this.datingTypeSeriousSearchCreateSocialAccountCheckBox.isChecked())) {
                searchService = 3;
            } else if (this.datingTypeFunSearchCreateSocialAccountCheckBox.isChecked() || this.datingTypeSeriousSearchCreateSocialAccountCheckBox.isChecked()) {
                searchService = 2;
            } else if (this.datingTypeChatSearchCreateSocialAccountCheckBox.isChecked()) {
                searchService = 1;
            } else {
                this.errorCreateAccountDescription = getString(R.string.searchTypeEmpty);
                result = false;
            }

            if (searchService == 2 || searchService == 3) {
                if (this.datingTypeFunSearchCreateSocialAccountCheckBox.isChecked() && this.datingTypeSeriousSearchCreateSocialAccountCheckBox.isChecked()) {
                    searchType = 3;
                } else if (this.datingTypeFunSearchCreateSocialAccountCheckBox.isChecked()) {
                    searchType = 1;
                } else {
                    searchType = 2;
                }
            }
        }

        if (result) {
            // Both the terms box and the privacy-policy box must be checked. The opt-in box is
            // optional and is only passed on.
            if (this.cguCreateAccountCheckBox.isChecked() && this.privacyPolicyCreateAccountCheckBox.isChecked()) {
                result = true;
            } else {
                result = false;
                this.errorCreateAccountDescription = getString(R.string.createAccountAcceptTermsError);

            }
        }

        Account account = null;
        if (result) {
            // country cannot be null here, because a null country sets result false earlier.
            // department may be null when none was required.
            account = new Account(gender, birthDate, country.getIsoApha3Code(), department != null ? department.getIdentifier() : null,
                    this.pseudoCreateAccountEditText.getText().toString(), this.emailCreateAccountEditText.getText().toString(),
                    this.optinCreateAccountCheckBox.isChecked(), searchGender, searchService, searchType);
        }

        return account;
    }

    /**
     * Runs on the worker thread. It checks the email's DNS and domain first and skips the server
     * call if that fails. Otherwise it creates the profile and maps its error code to user text:
     * code 0 means success, and unknown codes fall back to httpFailure.
     */
    private Boolean createAccount(final Account account) {
        boolean result = false;
        String errorDescription;
        final boolean checkEmailValid = this.manager.checkDnsAndDomainEmailValid(account.getMail());
        CreateProfile createProfile = null;
        // Starting at -1 keeps the login step below from running when the email check failed or no
        // response came back.
        int errorCode = -1;

        if (!checkEmailValid) {
            errorDescription = getString(R.string.emailInvalid);
        } else {
            createProfile = this.manager.createProfile(account.getPseudo(), null, account.getMail(), account.getGender(),
                    account.getBirthDate(), account.getCountry(), account.getDepartment(),
                    account.isOptin(), account.getSearchGender(), account.getSearchService(), account.getSearchType(), true);

            if (createProfile == null) {
                errorDescription = getString(R.string.httpFailure);
            } else {
                errorCode = createProfile.getErrorCode();
                switch (errorCode) {
                    case 0:
                        errorDescription = getString(R.string.createProfile);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_LOGIN_INVALID:
                        errorDescription = getString(R.string.loginInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_LOGIN_ALREADY_EXIST:
                        errorDescription = getString(R.string.loginAlreadyUsed);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_SEX_INVALID:
                        errorDescription = getString(R.string.sexInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_BIRTHDATE_INVALID:
                    case Constants.HTTP_RESPONSE_CODE_ERROR_BIRTHDATE_INVALID_2:
                        errorDescription = getString(R.string.birthdateInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED:
                    case Constants.HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED_2:
                        errorDescription = getString(R.string.minorsNotAllowed);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_EMAIL_INVALID:
                        errorDescription = getString(R.string.emailInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_EMAIL_ALREADY_EXIST:
                        errorDescription = getString(R.string.emailAlreadyUsed);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_SUSPENDED:
                        errorDescription = getString(R.string.createAccountProfileSuspendedError);
                        break;
                    default:
                        errorDescription = getString(R.string.httpFailure);
                }
            }
        }

        String login = null;
        String password = null;

        // A created profile returns its pseudo and password, which are used at once to log in and
        // then connect. A failure in either step replaces the success text with httpFailure, so
        // the result is true only when all three steps succeed.
        if (errorCode == 0) {
            login = createProfile.getPseudo();
            password = createProfile.getPassword();

            if (this.loginUser(login, password)) {
                if (this.connectUser()) {
                    result = true;
                } else {
                    errorDescription = getString(R.string.httpFailure);
                }
            } else {
                errorDescription = getString(R.string.httpFailure);
            }
        }

        // The message type comes from comparing the text with the profile-created string. Equal
        // text becomes MSG_TYPE_ACCOUNT_CREATED; any other text becomes MSG_TYPE_ERROR, with the
        // text as obj in both cases.
        if (!TextUtils.isEmpty(errorDescription)) {
            final Message message = new Message();
            if (errorDescription.equalsIgnoreCase(ChatApplication.getInstance().getString(R.string.createProfile))) {
                message.arg1 = MSG_TYPE_ACCOUNT_CREATED;
            } else {
                message.arg1 = MSG_TYPE_ERROR;
            }

            message.obj = errorDescription;
            getHandler().sendMessage(message);
        }

        return result;
    }

    /**
     * Logs in with the three-letter ISO 3166 country code of this activity's locale. Error code 0
     * counts as success.
     */
    private Boolean loginUser(String login, String password) {
        boolean result = false;
        int errorCode = this.manager.login(login, password, this.getResources().getConfiguration().locale.getISO3Country());

        if (errorCode == 0) {
            result = true;
        }

        return result;
    }

    /**
     * Passes the bundle coordinates, which may be null, to connectToLive. Error code 0 counts as
     * success.
     */
    private Boolean connectUser() {
        boolean result = false;

        int errorCode = manager.connectToLive(latitude, longitude);

        if (errorCode == 0) {
            result = true;
        }

        return result;
    }

    /**
     * Worker threads post through this accessor, and the handler delivers on the main looper.
     */
    private Handler getHandler() {
        return this.weakRefHandler;
    }

    /**
     * Plays the slide-out animation when returning to the previous screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        finish();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    /**
     * Re-reads the Manager and hides any leftover banner. It also records a screen view whose name
     * depends on the sign-in source.
     */
    @Override
    public void onResume() {
        super.onResume();
        ChatApplication.activityResumed();
        AnalyticsUtils.trackScreenView(this.firebaseAnalytics, this.isFromFacebook ? "Create Account (FB)" : "Create Account (G)", this.getClass().getSimpleName());
        this.manager = ChatApplication.getInstance().getManager();
        this.errorCreateAccountTextView.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with activityResumed in onResume.
        ChatApplication.activityPaused();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * Static, so it holds no strong reference to the activity. The weak reference lets a finished
     * activity be collected, and messages that arrive afterwards are dropped.
     */
    private static class WeakRefHandler extends Handler {
        private WeakReference<CreateSocialAccountActivity> weakReference;

        private WeakRefHandler(final CreateSocialAccountActivity activity) {
            // Bound to the main looper so handleMessage runs on the UI thread even though messages
            // come from worker threads.
            super(Looper.getMainLooper());
            this.weakReference = new WeakReference<CreateSocialAccountActivity>(activity);
        }

        /**
         * Clears the old reference before pointing at the new activity instance.
         */
        private void setTarget(final CreateSocialAccountActivity activity) {
            this.weakReference.clear();
            this.weakReference = new WeakReference<CreateSocialAccountActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CreateSocialAccountActivity activity = this.weakReference.get();
            if (activity != null) {
                activity.updateView(msg);
            }
        }
    }

    /**
     * One watcher is attached per field, and the watched view's id decides which validator runs.
     */
    private class MyTextWatcher implements TextWatcher {

        private final View view;

        private MyTextWatcher(final View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            resetDisplayError();
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Only the email and pseudo ids trigger validation; any other id does nothing.
            if (this.view.getId() == R.id.emailCreateAccountEditText) {
                validateEmail();
            } else if (this.view.getId() == R.id.pseudoCreateAccountEditText) {
                validatePseudo();
            }
        }
    }

    /**
     * Immutable snapshot of the validated form, built on the UI thread and read by the create
     * worker. country holds the ISO alpha-3 code, and department holds the identifier or null.
     */
    private static class Account {

        private final int gender;
        private final Date birthDate;
        private final String country;
        private final String department;
        private final String pseudo;
        private final String mail;
        private final boolean optin;
        private final int searchGender;
        private final int searchService;
        private final int searchType;

        public Account(int gender, Date birthDate, String country, String department, String pseudo, String mail, boolean optin, int searchGender, int searchService, int searchType) {
            super();
            this.gender = gender;
            this.birthDate = birthDate;
            this.country = country;
            this.department = department;
            this.pseudo = pseudo;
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
}
