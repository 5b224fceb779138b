/*
 * Builds and runs the account settings screen, where the signed-in user can edit gender, birth
 * date, country, department and password. onCreate takes the manager and user, and onCreateView
 * fills the form from them. It then fetches countries and departments one after the other on
 * worker threads. Each worker posts a Message whose arg1 selects a branch in a main-looper
 * Handler, and that branch updates the spinners, button and progress bar. On submit,
 * validateUserData packs the form into an Account, updateUserAccount sends it on another thread,
 * and the handler either shows the error or swaps to SettingsFragment. The birth-date ints,
 * selectedCountry, selectedDepartment and errorUpdateAccountDescription are shared between the
 * listeners, the handler and validation.
 */
package com.m123.chat.android.library.fragment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.DateUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.mngads.views.MAdvertiseNativeContainer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fragment is created through newInstance with no arguments; everything it shows comes from
 * the manager held by ChatApplication and from saved preferences.
 */
public class SettingsAccountFragment extends Fragment {

    /* The different handler message types */
    private static final int MSG_TYPE_ERROR = 0;
    /**
     * The message codes travel in Message.arg1, not Message.what, because initHandlerMessage
     * switches on arg1; a new code needs both a constant here and a case there.
     */
    private static final int MSG_TYPE_END_LOAD_COUNTRIES = 1;
    private static final int MSG_TYPE_END_LOAD_DEPARTMENTS = 2;
    private static final int MSG_TYPE_ENDCONNECT = 3;

    /* The user */
    private User selectedUser;

    /* The different UI components */
    private CheckBox genderWomanUpdateAccountCheckBox;
    private CheckBox genderManUpdateAccountCheckBox;
    /**
     * This spinner is only filled with the label of the user's current country, so it displays
     * that one country rather than offering a choice.
     */
    private Spinner countryUpdateAccountSpinner;
    private Spinner departmentUpdateAccountSpinner;
    private EditText birthDateUpdateAccountEditText;
    private EditText passwordUpdateAccountEditText;
    private Button updateAccountButton;
    private TextView errorUpdateAccountTextView;
    /**
     * The visibility of this row decides whether validateUserData checks the password;
     * initComponents hides it for users coming from an SNS login.
     */
    private LinearLayout passwordUpdateAccountLinearLayout;
    private LinearLayout countryUpdateAccountLinearLayout;
    /**
     * loadSpinnerDepartment sets this row's visibility, and validateUserData only requires a
     * department while the row is visible.
     */
    private LinearLayout departmentUpdateAccountLinearLayout;

    /* The selected country */
    private Country selectedCountry;
    /* The selected department */
    private Department selectedDepartment;
    /* The error message to display */
    private String errorUpdateAccountDescription;
    /* The day of the birth date */
    private int birthDateDay;
    /* The month of the birth date */
    private int birthDateMonth;
    /* The year of the birth date */
    private int birthDateYear;
    /* The progress bar */
    private ProgressBar progressBarWait;
    /* The singleton manager */
    private Manager manager;
    /* Preferences tool */
    private AppPreferences appPreferences;
    /* Ads layout */
    private MAdvertiseNativeContainer mMAdvertiseNativeContainer;
    /* The handler message */
    private Handler handlerMessage;

    /**
     * Returns a new instance of this fragment.
     *
     * @return The new instance of this fragment.
     */
    public static SettingsAccountFragment newInstance() {
        return new SettingsAccountFragment();
    }

    /**
     * On create method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager and user are read here, before onCreateView runs; if the user is null,
        // loadUserData leaves the form empty and no country request is made.
        manager = ChatApplication.getInstance().getManager();
        selectedUser = manager.getUser();
    }

    /**
     * On create view method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Inflate layout */
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_settings_account, container, false);

        /* Display menu */
        setHasOptionsMenu(true);

        /* Init components */
        initComponents(root);

        /* Init handler message */
        initHandlerMessage();

        /* Load user data */
        loadUserData();

        /* Load countries */
        if (selectedUser != null) {
            // The handler must already exist at this point, because the worker thread started here
            // posts its end message through getHandler().
            loadCountries();
        }

        /* Load ads */
        loadAds();

        /* Set listener */
        onListener();

        // The button stays disabled and the progress bar visible until the department-load message
        // arrives, since the country load chains into the department load.
        return root;
    }

    /**
     * Inits the handler message.
     */
    private void initHandlerMessage() {
        // Binding the handler to the main looper makes every UI change posted by the worker
        // threads run on the UI thread.
        handlerMessage = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The cases form a chain. END_LOAD_COUNTRIES leads to the department request,
                // END_LOAD_DEPARTMENTS re-enables the form, and ENDCONNECT or ERROR ends a save.
                switch (msg.arg1) {
                    case MSG_TYPE_ERROR:
                        // For an error, updateUserAccount puts the localized error message in
                        // msg.obj.
                        String header = (String) msg.obj;
                        /* Activate button */
                        updateAccountButton.setEnabled(true);
                        /* Hide progress bar */
                        ViewUtils.activeProgressBar(progressBarWait, false);
                        /* Display error */
                        errorUpdateAccountDescription = header.toString();
                        // updateDisplayError shows the text view only when the message is not
                        // empty.
                        updateDisplayError();
                        break;
                    case MSG_TYPE_END_LOAD_COUNTRIES:
                        /* Load spinner country */
                        loadSpinnerCountry();
                        // loadSpinnerCountry goes on to start loadDepartments, so the button and
                        // progress bar are not reset in this case.
                        break;
                    case MSG_TYPE_END_LOAD_DEPARTMENTS:
                        /* Load spinner department */
                        loadSpinnerDepartment();
                        /* Activate button */
                        updateAccountButton.setEnabled(true);
                        /* Hide progress bar */
                        ViewUtils.activeProgressBar(progressBarWait, false);
                        break;
                    case MSG_TYPE_ENDCONNECT:
                        /* Activate button */
                        updateAccountButton.setEnabled(true);
                        /* Hide progress bar */
                        ViewUtils.activeProgressBar(progressBarWait, false);
                        /* Open next fragment */
                        if (getActivity() != null) {
                            // After a successful save, the top back-stack entry is popped and
                            // SettingsFragment replaces the content frame, with slide animations.
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            /* Remove the top fragment from stack */
                            if (fragmentManager.getBackStackEntryCount() > 0) {
                                try {
                                    // Any failure of the pop is swallowed, so the replace below
                                    // still runs.
                                    fragmentManager.popBackStackImmediate();
                                } catch (Exception ignored) {
                                }
                            }
                            /* Display the Setting fragment */
                            SettingsFragment fragment = SettingsFragment.newInstance();
                            try {
                                // A plain commit throws IllegalStateException once the activity
                                // has saved its state; the catch repeats the same transaction with
                                // commitAllowingStateLoss so navigation still happens.
                                fragmentManager.beginTransaction()
                                        .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                                        .replace(R.id.content_frame, fragment)
                                        .commit();
                            } catch (IllegalStateException e) {
                                fragmentManager.beginTransaction()
                                        .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                                        .replace(R.id.content_frame, fragment)
                                        .commitAllowingStateLoss();
                            }
                        }
                        break;
                }
            }
        };
    }

    /**
     * Loads the user data.
     */
    private void loadUserData() {
        if (selectedUser != null) {
            int gender = selectedUser.getSex();
            // Formatting as yyyyMMdd gives fixed positions. For example, 7 March 1990 gives
            // "19900307": substring(6,8) "07" becomes day 7, substring(4,6) "03" becomes month 3,
            // and substring(0,4) gives year 1990.
            SimpleDateFormat sdfBirthDate = new SimpleDateFormat("yyyyMMdd");
            /* Retrieve birth date */
            if (selectedUser != null && selectedUser.getBirthDate() != null) {
                String fullBirthDate = sdfBirthDate.format(selectedUser.getBirthDate());
                // The length check skips parsing when the year does not format to exactly four
                // digits, because the fixed substring positions would then be wrong.
                if (fullBirthDate.length() == 8) {
                    birthDateDay = Integer.parseInt(fullBirthDate.substring(6, 8));
                    birthDateMonth = Integer.parseInt(fullBirthDate.substring(4, 6));
                    // The month is stored 1-based here, the same convention showDatePickerDialog
                    // converts to and from.
                    birthDateYear = Integer.parseInt(fullBirthDate.substring(0, 4));

                    /* Display birth date */
                    changeBirthDate();
                }
            }

            /* Display gender */
            genderManUpdateAccountCheckBox.setChecked(gender == 0);
            // Gender 0 checks the man box and 1 checks the woman box; any other value leaves both
            // unchecked, which validateUserData rejects unless the app is only for men.
            genderWomanUpdateAccountCheckBox.setChecked(gender == 1);

            // This is the only place appPreferences is created, and updateUserAccount writes the
            // new password through it, so saving relies on this method having run with a non-null
            // user.
            this.appPreferences = new AppPreferences(ChatApplication.getContext());
            // The field is prefilled with the password kept in preferences under
            // PREFERENCES_PASSWORD, which updateUserAccount overwrites after a successful save.
            passwordUpdateAccountEditText.setText(appPreferences.getStringPrefs("PREFERENCES_PASSWORD"));
        }
    }

    /**
     * Changes the birth date.
     */
    private void changeBirthDate() {
        // Day and month are zero-padded to two digits. For example, day 7, month 3, year 1990
        // gives "07", "03", "1990", then "07 03 1990" for French, Spanish or Italian and "03 07
        // 1990" for other languages. Any exception leaves the field text unchanged.
        try {
            /* Prepare data */
            String day = (birthDateDay < 10 ? "0" : "") + birthDateDay;
            String month = (birthDateMonth < 10 ? "0" : "") + birthDateMonth;
            String year = Integer.toString(birthDateYear);
            /* Prepare full birth date ; "dd MM yyyy" for French, Spanish and Italian, "MM dd yyyy" otherwise */
            if (ChatApplication.getInstance().getResources().getConfiguration().locale.getISO3Language().equalsIgnoreCase("FRA") ||
                    getResources().getConfiguration().locale.getISO3Language().equalsIgnoreCase("SPA") ||
                    getResources().getConfiguration().locale.getISO3Language().equalsIgnoreCase("ITA")) {
                // Day-first order for the three languages checked above.
                String fullBirthDate = day + " " + month + " " + year;
                birthDateUpdateAccountEditText.setText(fullBirthDate);
            } else {
                // Month-first order for every other language.
                String fullBirthDate = month + " " + day + " " + year;
                birthDateUpdateAccountEditText.setText(fullBirthDate);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads the ad if needed.
     */
    private void loadAds() {
        // The activity is cast to MenuActivity both to refresh the banner bar and to request the
        // native ad into the container found in initComponents.
        if (getActivity() != null) {
            /* Update ad bar visibility */
            ((MenuActivity) getActivity()).manageBannerAdVisibility();

            /* Load ad */
            AdvertisingUtils.requestNativeAd(((MenuActivity) getActivity()), manager, 122, -1, mMAdvertiseNativeContainer);
        }
    }

    /**
     * Loads the different countries.
     */
    private void loadCountries() {
        /* Desactivate button */
        updateAccountButton.setEnabled(false);
        /* Open progress dialog */
        ViewUtils.activeProgressBar(progressBarWait, true);
        /* Thread */
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The device's ISO 639-2 language code is passed so the manager can fetch
                    // countries for it; loadSpinnerCountry later reads them back through
                    // manager.getCountryList().
                    manager.getCountries(ChatApplication.getInstance().getResources().getConfiguration().locale.getISO3Language());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                /* End task */
                Message msg = new Message();
                // The end message is sent even when the request threw, so the chain continues to
                // the country spinner and department load either way.
                msg.arg1 = MSG_TYPE_END_LOAD_COUNTRIES;
                getHandler().sendMessage(msg);
            }
        });
        thread.start();
    }

    /**
     * Loads the country spinner.
     */
    private void loadSpinnerCountry() {
        // Only labels whose ISO alpha-3 code equals the user's country are added. With no match
        // the spinner is empty and selectedCountry keeps its previous value; with duplicate
        // matches every label is added and the last match becomes selectedCountry.
        List<String> countryListLabel = new ArrayList<>();

        /* Retrieve the current country label */
        if (manager.getCountryList() != null && manager.getCountryList().size() > 0) {
            for (Country country : manager.getCountryList()) {
                if (country.getIsoApha3Code().equals(selectedUser.getCountry())) {
                    countryListLabel.add(country.getLabel());
                    selectedCountry = country;
                }
            }
        }

        /* Display the label on spinner */
        if (getActivity() != null) {
            // The adapter needs the activity as its context, and the department request is only
            // started once this adapter is set.
            ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, countryListLabel);
            countryUpdateAccountSpinner.setAdapter(countryAdapter);

            /* Load departments */
            loadDepartments();
        }
    }

    /**
     * Loads the departments depending of the country.
     */
    private void loadDepartments() {
        /* Thread */
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The departments are requested for the country chosen in loadSpinnerCountry.
                    // If that country is null, the call fails inside the try, and the end message
                    // below is still sent.
                    manager.getDepartments(selectedCountry.getIsoApha3Code());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                /* End task */
                Message msg = new Message();
                // This message re-enables the update button and hides the progress bar in the
                // handler, whatever the outcome of the request.
                msg.arg1 = MSG_TYPE_END_LOAD_DEPARTMENTS;
                getHandler().sendMessage(msg);
            }
        });
        thread.start();
    }

    /**
     * Loads the department spinner.
     */
    private void loadSpinnerDepartment() {
        /* Display department spinner for the current country */
        if (manager.getDepartmentList() != null && manager.getDepartmentList().size() > 0 && getActivity() != null) {
            /* Show department */
            departmentUpdateAccountLinearLayout.setVisibility(View.VISIBLE);
            /* Display the label on spinner */
            ArrayAdapter<Department> departmentAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, manager.getDepartmentList());
            // The adapter holds Department objects, so each row shows the text of that object's
            // toString.
            departmentUpdateAccountSpinner.setAdapter(departmentAdapter);
            /* Retrieve the current selected department ; the last match wins */
            String identifier = selectedUser.getDepartment();
            // selectedIndex stays -1 when the user's department identifier matches no entry, and
            // selectedDepartment then keeps whatever it held before.
            int selectedIndex = -1;
            for (int i = 0; i < manager.getDepartmentList().size(); i++) {
                Department department = manager.getDepartmentList().get(i);
                // The match here ignores case, while the spinner listener and the analytics check
                // in validateUserData compare identifiers with case-sensitive equals.
                if (department.getIdentifier().equalsIgnoreCase(identifier)) {
                    selectedDepartment = department;
                    selectedIndex = i;
                }
            }
            /* Select department */
            departmentUpdateAccountSpinner.setSelection(selectedIndex);
        } else {
            /* Hide department */
            departmentUpdateAccountLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the listeners.
     */
    private void onListener() {
        /* Man checkbox listener */
        genderManUpdateAccountCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking one gender box clears the other, so they act as a pair. A second click
                // on the checked box can still leave both unchecked, and validation reports that
                // as an empty gender.
                genderWomanUpdateAccountCheckBox.setChecked(false);

                /* Reset error */
                resetDisplayError();
            }
        });

        /* Woman checkbox listener */
        genderWomanUpdateAccountCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This mirrors the man checkbox: it clears the other box and resets the error.
                genderManUpdateAccountCheckBox.setChecked(false);

                /* Reset error */
                resetDisplayError();
            }
        });

        /* Birth date listener */
        birthDateUpdateAccountEditText.setOnClickListener(new View.OnClickListener() {
            // The birth date field opens the picker instead of taking typed input, and the picker
            // callback is the only place that changes the date after loading.
            @Override
            public void onClick(View v) {
                /* Reset error */
                resetDisplayError();

                /* Open date picker */
                showDatePickerDialog();
            }
        });

        /* Department spinner listener */
        departmentUpdateAccountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The chosen item is mapped back to the instance in manager.getDepartmentList() with
            // the same identifier; if several share it, the last one wins.
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                /* Reset error */
                resetDisplayError();
                /* Retrieve the selected department */
                Department selectedDepartmentTmp = (Department) adapterView.getItemAtPosition(position);
                for (Department department : manager.getDepartmentList()) {
                    if (department.getIdentifier().equals(selectedDepartmentTmp.getIdentifier())) {
                        selectedDepartment = department;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                /* Do nothing */
            }
        });

        /* Validate button listener */
        updateAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // The keyboard is hidden first so the error text or progress bar is not
                    // covered.
                    KeyboardUtils.hide(getActivity().getCurrentFocus());
                }

                /* Reset error */
                resetDisplayError();
                /* Check value */
                final Account account = validateUserData();
                // A null account means validateUserData has already stored the first failing
                // rule's message in errorUpdateAccountDescription, which the else branch displays.
                if (account != null) {
                    /* Deactivate button */
                    updateAccountButton.setEnabled(false);
                    /* Open progress bar */
                    ViewUtils.activeProgressBar(progressBarWait, true);
                    // The server update runs off the UI thread. updateUserAccount reports back
                    // through the handler, which re-enables the button and hides the progress bar.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                updateUserAccount(account);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    thread.start();
                } else {
                    /* Display error */
                    updateDisplayError();
                }
            }
        });

        /* Password listener ; visible while focused, masked otherwise */
        passwordUpdateAccountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // The password is shown in clear text while the field has focus and masked
                    // again when focus leaves.
                    passwordUpdateAccountEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordUpdateAccountEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
    }

    /**
     * Opens the date picker dialog to change the birth date.
     */
    private void showDatePickerDialog() {
        if (getActivity() != null) {
            DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    birthDateDay = day;
                    // DatePicker months are 0-based, but the stored month is 1-based; for example,
                    // picking March gives month 2, which is stored as 3.
                    birthDateMonth = month + 1;
                    birthDateYear = year;
                    /* Display birth date */
                    changeBirthDate();
                }
            };

            // The stored month is turned back to 0-based so the dialog opens on the date currently
            // shown in the field.
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener, birthDateYear, birthDateMonth - 1, birthDateDay);
            datePickerDialog.show();
        }
    }

    /**
     * Clears the error message.
     */
    private void resetDisplayError() {
        // The message string and the view are both cleared, so a later updateDisplayError with no
        // new message shows nothing.
        errorUpdateAccountDescription = null;
        errorUpdateAccountTextView.setVisibility(View.GONE);
    }

    /**
     * Displays the error message.
     */
    private void updateDisplayError() {
        // A null or empty message leaves the view's visibility and text unchanged.
        if (!TextUtils.isEmpty(errorUpdateAccountDescription)) {
            errorUpdateAccountTextView.setVisibility(View.VISIBLE);
            errorUpdateAccountTextView.setText(errorUpdateAccountDescription);
        }
    }

    /**
     * Validates the data to update the user account.
     *
     * @return The account data if they are valid, null otherwise.
     */
    private Account validateUserData() {
        // The checks run in the order gender, birth date, country, department, password. Each one
        // runs only if all earlier ones passed, so errorUpdateAccountDescription holds only the
        // first failure and no Account is built on failure.
        Account account = null;
        boolean isValid = true;
        Date birthDate = null;
        int gender = -1;

        /* Retrieve gender */
        if (manager.isAppOnlyForMan() || genderManUpdateAccountCheckBox.isChecked()) {
            /* Set gender */
            gender = 0;
        } else if (genderWomanUpdateAccountCheckBox.isChecked()) {
            /* Set gender */
            gender = 1;
        } else {
            // When the app is only for men, gender is forced to 0 whatever the boxes show, and
            // this branch is never reached.
            isValid = false;
            errorUpdateAccountDescription = getString(R.string.sexEmpty);
        }

        /* Check birthdate */
        if (isValid) {
            // Zero in any part means no date was loaded or picked, which is reported as an empty
            // birth date rather than an invalid one.
            if (birthDateDay > 0 && birthDateMonth > 0 && birthDateYear > 0) {
                /* Check if the birth date is valid */
                birthDate = DateUtils.isValidBirthDate(birthDateDay, birthDateMonth, birthDateYear);
                // DateUtils.isValidBirthDate returns a Date for an accepted day, month and year,
                // and null otherwise.
                if (birthDate == null) {
                    isValid = false;
                    errorUpdateAccountDescription = getString(R.string.birthdateInvalid);
                }
            } else {
                isValid = false;
                errorUpdateAccountDescription = getString(R.string.birthdateEmpty);
            }

            /* Firebase event */
            Date storedBirthDate = manager.getUser().getBirthDate();
            // The comparison is null-safe in both directions, and the event is logged whenever the
            // stored and new dates differ. That includes a new date of null after a failed check,
            // because this runs whatever the birth-date result was.
            if (storedBirthDate == null ? birthDate != null : !storedBirthDate.equals(birthDate)) {
                if (getActivity() != null) {
                    ((MenuActivity) getActivity()).getFirebaseAnalytics().logEvent("settings_birthdate_change", null);
                }
            }
        }

        /* Check country */
        if (isValid) {
            // A country is only required while its row is visible; selectedCountry comes from the
            // match in loadSpinnerCountry.
            if (countryUpdateAccountLinearLayout.getVisibility() == View.VISIBLE && selectedCountry == null) {
                isValid = false;
                errorUpdateAccountDescription = getString(R.string.countryInvalid);
            }
        }

        /* Check department */
        if (isValid) {
            /* Check department */
            if (departmentUpdateAccountLinearLayout.getVisibility() == View.VISIBLE && departmentUpdateAccountSpinner.getCount() > 0) {
                // A department is only required when its row is visible and the spinner actually
                // has entries; a hidden row lets a null department through to the Account.
                if (selectedDepartment == null) {
                    isValid = false;
                    errorUpdateAccountDescription = getString(R.string.departmentInvalid);
                } else {
                    /* Firebase event */
                    if (!selectedDepartment.getIdentifier().equals(manager.getUser().getDepartment())) {
                        // The change event is logged only for a department identifier that differs
                        // from the stored one.
                        if (getActivity() != null) {
                            ((MenuActivity) getActivity()).getFirebaseAnalytics().logEvent("settings_department_change", null);
                        }
                    }
                }
            }
        }

        /* Check password */
        if (isValid) {
            // When the row is hidden, the password is not checked but is still read from the field
            // and sent with the Account.
            if (passwordUpdateAccountLinearLayout.getVisibility() == View.VISIBLE) {
                /* Retrieve fields */
                String password = passwordUpdateAccountEditText.getText().toString();
                /* Check password */
                if (TextUtils.isEmpty(password)) {
                    isValid = false;
                    errorUpdateAccountDescription = getString(R.string.passwordEmpty);
                } else {
                    // The whole password must be 6 to 25 word characters (letters, digits or
                    // underscore). For example, "abc12" fails with 5 characters, "abc_123" passes
                    // and "abc 123" fails because of the space.
                    Pattern pattern = Pattern.compile("^\\w{6,25}$", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(password);
                    if (!matcher.matches()) {
                        isValid = false;
                        errorUpdateAccountDescription = getString(R.string.passwordError);
                    }
                }
            }
        }

        /* Create the new bean */
        if (isValid) {
            // The password is read from the field again at this point rather than kept from the
            // check above.
            account = new Account(gender, birthDate, selectedCountry, selectedDepartment, passwordUpdateAccountEditText.getText().toString());
        }
        return account;
    }

    /**
     * On resume method.
     */
    @Override
    public void onResume() {
        super.onResume();

        /* Track screen */
        if (getActivity() != null) {
            // The screen view is tracked on each resume, not only on the first display.
            AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(), "Account Settings", getClass().getSimpleName());
        }

        /* Retrieve the manager */
        manager = ChatApplication.getInstance().getManager();

        /* Set title */
        if (getActivity() != null) {
            // The title is upper-cased and wrapped in bold tags through Html.fromHtml before being
            // set on the activity.
            String title = getString(R.string.settingsMyAccountLabel).toUpperCase();
            // Each resume sets the activity title again, so returning to this fragment restores
            // it.
            getActivity().setTitle(Html.fromHtml("<b>" + title + "<b>"));

            /* Ask rating */
            ((MenuActivity) getActivity()).isRatingDialogReady();

            /* Update banner ad bar */
            ((MenuActivity) getActivity()).manageBannerAdVisibility();

            /* Display interstitial ad */
            ((MenuActivity) getActivity()).displayInterstitial();
        }

        /* Hide error */
        errorUpdateAccountTextView.setVisibility(View.GONE);
    }

    /**
     * On prepare option menu method.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The overflow menu item is disabled while this screen is shown.
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Updates the account data.
     */
    private void updateUserAccount(Account account) {
        /* Return code */
        int rc;
        /* The error message */
        String errorMessage = "";
        /* Retrieve country ISO 3166 alpha 3 code ; default empty */
        String isoApha3Code = (account.getCountry() != null ? account.getCountry().getIsoApha3Code() : "");
        /* Retrieve department identifier ; default empty */
        String departmentIdentifier = (account.getDepartment() != null ? account.getDepartment().getIdentifier() : "");
        /* Retrieve country label ; default empty */
        String countryLabel = (account.getCountry() != null ? account.getCountry().getLabel() : "");
        /* Retrieve department label ; default empty */
        String departmentLabel = (account.getDepartment() != null ? account.getDepartment().getLabel() : "");
        /* Update account */
        rc = manager.updateSettingsAccount(account.getGender(), account.getBirthDate(), isoApha3Code, departmentIdentifier, account.getPassword(), countryLabel, departmentLabel);
        // The manager's return code is turned into a message. 0 is success, the two age codes
        // share one message, one code means an invalid birth date, and any other value is a
        // generic HTTP failure.
        switch (rc) {
            /* The age is under the minimum set. */
            case Constants.HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED:
            // Both age codes show the same minors message.
            case Constants.HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED_2:
                errorMessage = getString(R.string.minorsNotAllowed);
                break;
            /* Invalid birthdate. */
            case Constants.HTTP_RESPONSE_CODE_ERROR_BIRTHDATE_INVALID_2:
                errorMessage = getString(R.string.birthdateInvalid);
                break;
            /* No error code */
            case 0:
                // On success the user properties are updated for analytics, using the user the
                // manager now holds.
                if (getActivity() != null) {
                    /* Firebase user properties */
                    AnalyticsUtils.updateAccountUserProperty(((MenuActivity) getActivity()).getFirebaseAnalytics(), manager.getUser(), "user_department");
                }
                break;
            /* Error occurred. */
            default:
                // Any code not listed above, including unknown ones, is treated as a network or
                // server failure.
                errorMessage = getString(R.string.httpFailure);
                break;
        }

        // Success is decided by an empty error message rather than by rc directly. The new
        // password is saved to preferences before the handler is told, so the next loadUserData
        // prefills it.
        if (TextUtils.isEmpty(errorMessage)) {
            appPreferences.setStringPrefs("PREFERENCES_PASSWORD", account.getPassword());

            Message msg = new Message();
            msg.arg1 = MSG_TYPE_ENDCONNECT;
            // On success msg.obj is the empty string; the ENDCONNECT branch does not read it.
            msg.obj = errorMessage;
            getHandler().sendMessage(msg);
        } else {
            Message msg = new Message();
            msg.arg1 = MSG_TYPE_ERROR;
            msg.obj = errorMessage;
            // The handler shows this message and re-enables the button.
            getHandler().sendMessage(msg);
        }
    }

    /**
     * Inits the components.
     */
    private void initComponents(ViewGroup root) {
        /* Init linear layout */
        countryUpdateAccountLinearLayout = (LinearLayout) root.findViewById(R.id.countryUpdateAccountLinearLayout);
        // The visibility of these rows is later read by validateUserData to decide which fields
        // are required.
        passwordUpdateAccountLinearLayout = (LinearLayout) root.findViewById(R.id.passwordUpdateAccountLinearLayout);
        departmentUpdateAccountLinearLayout = (LinearLayout) root.findViewById(R.id.departmentUpdateAccountLinearLayout);

        /* Get error update account textview */
        errorUpdateAccountTextView = (TextView) root.findViewById(R.id.errorUpdateAccountTextView);
        /* Get password update account edittext */
        passwordUpdateAccountEditText = (EditText) root.findViewById(R.id.passwordUpdateAccountEditText);
        /* Get birthdate update account edittext */
        birthDateUpdateAccountEditText = (EditText) root.findViewById(R.id.birthDateUpdateAccountEditText);
        /* Get gender woman update account checkbox */
        genderWomanUpdateAccountCheckBox = (CheckBox) root.findViewById(R.id.genderWomanUpdateAccountCheckBox);
        /* Get gender man update account checkbox */
        genderManUpdateAccountCheckBox = (CheckBox) root.findViewById(R.id.genderManUpdateAccountCheckBox);
        /* Get country update account spinner */
        countryUpdateAccountSpinner = (Spinner) root.findViewById(R.id.countryUpdateAccountSpinner);
        /* Get department update account spinner */
        departmentUpdateAccountSpinner = (Spinner) root.findViewById(R.id.departmentUpdateAccountSpinner);
        /* Get update account button */
        updateAccountButton = (Button) root.findViewById(R.id.updateAccountButton);
        /* Get progress bar */
        progressBarWait = (ProgressBar) root.findViewById(R.id.progressBarWait);

        /* Get gender linear layout */
        LinearLayout genderUpdateAccountLinearLayout = (LinearLayout) root.findViewById(R.id.genderUpdateAccountLinearLayout);
        /* Get gender update account textview */
        TextView genderUpdateAccountTextView = (TextView) root.findViewById(R.id.genderUpdateAccountTextView);
        /* Get birthdate update account textview */
        TextView birthDateUpdateAccountTextView = (TextView) root.findViewById(R.id.birthDateUpdateAccountTextView);
        /* Get country update account textview */
        TextView countryUpdateAccountTextView = (TextView) root.findViewById(R.id.countryUpdateAccountTextView);
        /* Get department update account textview */
        TextView departmentUpdateAccountTextView = (TextView) root.findViewById(R.id.departmentUpdateAccountTextView);
        /* Get password update account textview */
        TextView passwordUpdateAccountTextView = (TextView) root.findViewById(R.id.passwordUpdateAccountTextView);

        /* Get native ad bar */
        mMAdvertiseNativeContainer = (MAdvertiseNativeContainer) root.findViewById(R.id.native_container);

        /* Set the font */
        updateAccountButton.setText(Html.fromHtml("<b>" + ChatApplication.getInstance().getString(R.string.validate) + "</b>"));
        // EditText and Button extend TextView, so the input fields and the button get the same
        // typeface; the list is only a temporary carrier and is cleared afterwards.
        ArrayList<TextView> textViewList = new ArrayList<>(Arrays.asList(genderUpdateAccountTextView, birthDateUpdateAccountTextView, departmentUpdateAccountTextView, countryUpdateAccountTextView, birthDateUpdateAccountEditText, passwordUpdateAccountEditText, passwordUpdateAccountTextView, updateAccountButton));
        ViewUtils.updateTypeFace(textViewList);
        textViewList.clear();

        // The progress bar starts invisible; loadCountries and the submit handler show it.
        progressBarWait.setVisibility(ProgressBar.INVISIBLE);

        /* Hidden the gender if app is only for men */
        if (manager.isAppOnlyForMan()) {
            /* Hide gender */
            genderUpdateAccountLinearLayout.setVisibility(View.GONE);
        }

        /* Masked the password if user is from sns */
        if (manager.isUserFromSns()) {
            // Hiding this row also turns off the password check in validateUserData.
            passwordUpdateAccountLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Internal class to embed country, department and gender fields.
     */
    private static class Account {
        /**
         * Gender uses the same codes as validateUserData: 0 for man, 1 for woman.
         */
        private int gender;
        private Date birthDate;
        private Country country;
        private Department department;
        private String password;

        /**
         * Constructor.
         */
        Account(int gender, Date birthDate, Country country, Department department, String password) {
            // The fields are only assigned here, so an Account keeps the values taken at
            // validation time while the worker thread reads it.
            super();

            this.gender = gender;
            this.birthDate = birthDate;
            this.country = country;
            this.department = department;
            this.password = password;
        }

        /**
         * Returns the password.
         *
         * @return The password.
         */
        public String getPassword() {
            return password;
        }

        /**
         * Returns the gender.
         *
         * @return The gender.
         */
        public int getGender() {
            return gender;
        }

        /**
         * Returns the country.
         *
         * @return The country.
         */
        public Country getCountry() {
            return country;
        }

        /**
         * Returns the department.
         *
         * @return The department.
         */
        public Department getDepartment() {
            return department;
        }

        /**
         * Returns the birth date.
         *
         * @return The birth date.
         */
        Date getBirthDate() {
            return birthDate;
        }
    }

    /**
     * Returns the handler message.
     *
     * @return The handler message.
     */
    private Handler getHandler() {
        // Worker threads post through this handler, which only exists after initHandlerMessage has
        // run in onCreateView.
        return handlerMessage;
    }
}
