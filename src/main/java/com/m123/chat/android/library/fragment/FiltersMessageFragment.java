/*
 * Lets the user set message filters for gender, countries, age range and whether a profile picture
 * is required, and keeps them in app preferences. onCreateView loads the country list on a
 * background thread with the save button disabled. A main-looper handler then re-enables the
 * button and fills the widgets from the saved preferences. Tapping the country row opens a
 * selection dialog whose result comes back as a broadcast, which this fragment listens for only
 * between onResume and onPause. The save button writes the widgets back to preferences and
 * replaces the content frame with a MessageFragment.
 */
package com.m123.chat.android.library.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.FilterCountriesDialogFragment;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.widget.RangeSeekBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

public class FiltersMessageFragment extends Fragment {

    /**
     * The value put in Message.arg1 by the loading thread and matched in updateView.
     */
    private static final int MSG_TYPE_LOAD_COUNTRIES_ENDED = 1;

    /**
     * Created in loadFilters, and saving relies on it. This is why the save button stays disabled
     * until loading has finished.
     */
    private AppPreferences appPreferences;
    private WeakRefHandler weakRefHandler;
    private ReceiverMessage receiverMessage;
    private Manager manager;
    private boolean isReceiverRegistered = false;
    /**
     * The full country list from the manager. It is fetched on the background thread when the
     * manager's cached list is null or empty.
     */
    private ArrayList<Country> countries;
    /**
     * The currently selected countries, shared by loadFilters, the dialog, the broadcast receiver
     * and saveFiltersPreferences. Null means nothing has been selected yet.
     */
    private ArrayList<Country> countriesFiltered;

    private CheckBox checkBoxFiltersMessageGenderWomen;
    private CheckBox checkBoxFiltersMessageGenderMen;
    private TableRow tableRowFiltersMessageCountry;
    private TextView textViewFiltersMessageCountry;
    private RelativeLayout relativeLayoutFiltersMessageCountryBadge;
    private TextView textViewFiltersMessageCountryBadge;
    private RangeSeekBar<Integer> seekBarFiltersMessageAge;
    private CheckBox checkBoxFiltersMessageWithProfilePicture;
    private Button buttonFiltersMessage;
    private ProgressBar progressBarFiltersMessage;

    public static FiltersMessageFragment newInstance() {
        return new FiltersMessageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_filters_message, container, false);


        if (getActivity() != null) {
            getActivity().setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.filtersMessageTitle)));
        }

        // Needed so that onPrepareOptionsMenu runs and disables the overflow item while this
        // screen shows.
        setHasOptionsMenu(true);

        initComponents(rootView);

        initHandler();

        // Must follow initComponents and initHandler: it uses the button and progress bar, and its
        // thread posts to the handler.
        loadCountries();

        onClickListener();

        return rootView;
    }

    /**
     * Initialize components
     */
    private void initComponents(final ViewGroup rootView) {
        final TextView textViewFiltersMessageDescription = (TextView) rootView.findViewById(R.id.textViewFiltersMessageDescription);
        final RelativeLayout relativeLayoutFiltersMessageGender = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutFiltersMessageGender);
        final TextView textViewFiltersMessageCountryDescription = (TextView) rootView.findViewById(R.id.textViewFiltersMessageCountryDescription);
        final TextView textViewFiltersMessageAgeDescription = (TextView) rootView.findViewById(R.id.textViewFiltersMessageAgeDescription);

        checkBoxFiltersMessageGenderWomen = (CheckBox) rootView.findViewById(R.id.checkBoxFiltersMessageGenderWomen);
        checkBoxFiltersMessageGenderMen = (CheckBox) rootView.findViewById(R.id.checkBoxFiltersMessageGenderMen);

        tableRowFiltersMessageCountry = (TableRow) rootView.findViewById(R.id.tableRowFiltersMessageCountry);
        textViewFiltersMessageCountry = (TextView) rootView.findViewById(R.id.textViewFiltersMessageCountry);
        relativeLayoutFiltersMessageCountryBadge = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutFiltersMessageCountryBadge);
        textViewFiltersMessageCountryBadge = (TextView) rootView.findViewById(R.id.textViewFiltersMessageCountryBadge);
        // The seek bar is cast to an Integer range, matching the int ages that are read and
        // written here.
        seekBarFiltersMessageAge = (RangeSeekBar<Integer>) rootView.findViewById(R.id.seekBarFiltersMessageAge);
        checkBoxFiltersMessageWithProfilePicture = (CheckBox) rootView.findViewById(R.id.checkBoxFiltersMessageWithProfilePicture);
        buttonFiltersMessage = (Button) rootView.findViewById(R.id.buttonFiltersMessage);
        progressBarFiltersMessage = (ProgressBar) rootView.findViewById(R.id.progressBarFiltersMessage);

        // The gender row is hidden for men-only apps.
        if (manager.isAppOnlyForMan()) {
            relativeLayoutFiltersMessageGender.setVisibility(ViewGroup.GONE);
        }

        buttonFiltersMessage.setText(Html.fromHtml(getString(R.string.filtersMessageButton)));

        // CheckBox and Button extend TextView, so all of these get the custom typeface in one
        // call. The temporary list is cleared afterwards.
        final ArrayList<TextView> textViews = new ArrayList<>(Arrays.asList
                (textViewFiltersMessageDescription, checkBoxFiltersMessageGenderWomen, checkBoxFiltersMessageGenderMen, textViewFiltersMessageCountryDescription, textViewFiltersMessageCountry, textViewFiltersMessageCountryBadge, textViewFiltersMessageAgeDescription, checkBoxFiltersMessageWithProfilePicture, buttonFiltersMessage));

        ViewUtils.updateTypeFace(textViews);

        textViews.clear();
    }

    /**
     * Initialize the main handler which manages the background task and the UI thread (activity)
     */
    private void initHandler() {
        // Reuses an existing handler and only points it at this fragment, so a message still
        // queued is delivered to the current instance.
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }
    }

    /**
     * Update the UI thread with messages coming from the background task
     *
     * @param msg
     */
    private void updateView(final Message msg) {
        switch (msg.arg1) {
            case MSG_TYPE_LOAD_COUNTRIES_ENDED:
                // The save button was disabled in loadCountries. It is enabled here, just before
                // loadFilters creates appPreferences, which saving needs.
                buttonFiltersMessage.setEnabled(true);
                ViewUtils.activeProgressBar(progressBarFiltersMessage, false);

                loadFilters();
                break;
        }
    }

    private void loadFilters() {
        // The preferences object is rebuilt on each load, using the application context.
        appPreferences = new AppPreferences(ChatApplication.getContext());

        // -2 stands for no saved gender, and a missing or non-numeric preference leaves it at -2.
        int gender = -2;

        try {
            String genderPref = appPreferences.getStringPrefs("PREFERENCES_FILTER_MSG_GENDER");

            // Stored values are the codes written by saveFiltersPreferences.
            if (!TextUtils.isEmpty(genderPref)) {
                gender = Integer.parseInt(genderPref);
            }
        } catch (Exception ex) {
            //nothing to do
        }

        // A stored age of 0 or less means unset. It falls back to 18 for the minimum and 99 for
        // the maximum.
        int ageMin = appPreferences.getIntPrefs("PREFERENCES_FILTER_MSG_MINAGE") > 0 ? appPreferences.getIntPrefs("PREFERENCES_FILTER_MSG_MINAGE") : 18;
        int ageMax = appPreferences.getIntPrefs("PREFERENCES_FILTER_MSG_MAXAGE") > 0 ? appPreferences.getIntPrefs("PREFERENCES_FILTER_MSG_MAXAGE") : 99;
        boolean withProfilePicture = appPreferences.getBooleanPrefs("PREFERENCES_FILTER_MSG_WITH_PROFIL_PICTURE");
        String countries = appPreferences.getStringPrefs("PREFERENCES_FILTER_MSG_COUNTRIES_IOS3");

        // Saved gender codes: 0 checks men, 1 checks women, and any other value above -2 checks
        // both (saveFiltersPreferences writes -1 for both). -2 leaves both unchecked.
        if (gender > -2) {
            if (gender == 0) {
                checkBoxFiltersMessageGenderMen.setChecked(true);
            } else if (gender == 1) {
                checkBoxFiltersMessageGenderWomen.setChecked(true);
            } else {
                checkBoxFiltersMessageGenderMen.setChecked(true);
                checkBoxFiltersMessageGenderWomen.setChecked(true);
            }
        }

        // The preference holds ISO alpha-3 codes joined by commas, as written by
        // saveFiltersPreferences.
        if (!TextUtils.isEmpty(countries)) {
            final StringTokenizer stringTokenizer = new StringTokenizer(countries, ",");
            String countrylabels = null;

            relativeLayoutFiltersMessageCountryBadge.setVisibility(View.VISIBLE);
            textViewFiltersMessageCountryBadge.setVisibility(View.VISIBLE);
            // The badge counts the saved codes, including any that match no country in the loaded
            // list.
            textViewFiltersMessageCountryBadge.setText(Integer.toString(stringTokenizer.countTokens()));

            // this.countries is the field, while the local countries holds the saved string.
            // Nothing is matched if the list failed to load. Each code is compared
            // case-insensitively with every country, matches are added to the selection, and their
            // labels are joined with ", ". Example: "FRA,BEL" with both codes matching gives badge
            // 2 and the two labels as "label1, label2".
            while (this.countries != null && stringTokenizer.hasMoreTokens()) {
                if (countriesFiltered == null) {
                    countriesFiltered = new ArrayList<>();
                }

                final String iso3 = stringTokenizer.nextToken();

                for (final Country country : this.countries) {
                    if (country.getIsoApha3Code().equalsIgnoreCase(iso3)) {
                        countriesFiltered.add(country);

                        if (TextUtils.isEmpty(countrylabels)) {
                            countrylabels = country.getLabel();
                        } else {
                            if (!TextUtils.isEmpty(countrylabels)) {
                                countrylabels = countrylabels.concat(", ");
                            }

                            countrylabels = countrylabels.concat(country.getLabel());
                        }
                    }
                }
            }

            // If no code matched, the country text keeps whatever it showed before.
            if (!TextUtils.isEmpty(countrylabels)) {
                textViewFiltersMessageCountry.setText(countrylabels);
            }
        } else {
            relativeLayoutFiltersMessageCountryBadge.setVisibility(View.GONE);
            textViewFiltersMessageCountry.setText(ChatApplication.getInstance().getString(R.string.searchCountry));
        }

        // Clamped to the 18 to 99 range. For example, a stored maximum of 120 is shown as 99.
        seekBarFiltersMessageAge.setSelectedMinValue(Math.max(ageMin, 18));
        seekBarFiltersMessageAge.setSelectedMaxValue(Math.min(ageMax, 99));
        checkBoxFiltersMessageWithProfilePicture.setChecked(withProfilePicture);
    }

    /**
     * Load the countries in a background thread
     */
    private void loadCountries() {
        // The manager's cached list is taken first, and the thread fetches only if it is null or
        // empty.
        countries = manager.getCountryList();

        buttonFiltersMessage.setEnabled(false);
        ViewUtils.activeProgressBar(progressBarFiltersMessage, true);

        new Thread(new Runnable() {
            public void run() {
                try {
                    if (countries == null || countries.size() == 0) {
                        // Fetches countries for the device locale's three-letter language code,
                        // then rereads the manager's list.
                        manager.getCountries(ChatApplication.getInstance().getResources().getConfiguration().locale.getISO3Language());
                        countries = manager.getCountryList();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // notify the main thread that the job is done
                Message msg = new Message();

                // Sent even when fetching failed, so the button is always re-enabled and the
                // progress bar hidden.
                msg.arg1 = MSG_TYPE_LOAD_COUNTRIES_ENDED;

                weakRefHandler.sendMessage(msg);
            }
        }).start();
    }

    private void onClickListener() {
        tableRowFiltersMessageCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Opens the dialog with the current selection. Any failure to show it, such as
                // after state is saved, is ignored.
                if (getActivity() != null) {
                    final FragmentManager fm = getActivity().getSupportFragmentManager();

                    FilterCountriesDialogFragment filterCountriesDialogFragment;

                    try {
                        filterCountriesDialogFragment = FilterCountriesDialogFragment.newInstance(countriesFiltered);
                        filterCountriesDialogFragment.show(fm, "fragment_filter_countries");
                    }
                    catch (IllegalStateException e){
                        //nothing to do
                    }
                    catch (Exception e) {
                        //nothing to do
                    }
                }
            }
        });

        buttonFiltersMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves first. It then pops one back-stack entry if there is any, and shows a
                // MessageFragment in content_frame.
                saveFiltersPreferences();

                if(getActivity() != null) {
                    final FragmentManager fm = getActivity().getSupportFragmentManager();

                    if (fm.getBackStackEntryCount() > 0) {
                        // popBackStackImmediate runs the pop now, before the replace transaction
                        // below is built.
                        fm.popBackStackImmediate();
                    }

                    final MessageFragment messageFragment = MessageFragment.newInstance();

                    try {
                        // If state is already saved, commit throws IllegalStateException and the
                        // same transaction is retried with commitAllowingStateLoss.
                        fm.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right).replace(R.id.content_frame, messageFragment).commit();
                    }catch (IllegalStateException e){
                        fm.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right).replace(R.id.content_frame, messageFragment).commitAllowingStateLoss();
                    }
                }
            }
        });
    }

    private void saveFiltersPreferences() {
        // Gender is stored as a string: -1 for both, 0 for men, 1 for women, -2 for neither.
        // Men-only apps always store 0.
        if (manager != null) {
            if (manager.isAppOnlyForMan()) {
                appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER", Integer.toString(0));
            } else {
                if (checkBoxFiltersMessageGenderMen.isChecked() && checkBoxFiltersMessageGenderWomen.isChecked()) {
                    appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER", Integer.toString(-1));
                } else if (checkBoxFiltersMessageGenderMen.isChecked()) {
                    appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER", Integer.toString(0));
                } else if (checkBoxFiltersMessageGenderWomen.isChecked()) {
                    appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER", Integer.toString(1));
                } else {
                    appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER", Integer.toString(-2));
                }
            }

            // Selected codes are joined with commas in list order, so FRA then BEL gives
            // "FRA,BEL". No selection saves an empty string, which loadFilters reads as no country
            // filter.
            String countries = "";

            if (countriesFiltered != null && countriesFiltered.size() > 0) {
                for (Country country : countriesFiltered) {
                    if (!TextUtils.isEmpty(countries)) {
                        countries = countries.concat(",");
                    }

                    countries = countries.concat(country.getIsoApha3Code());
                }
            }

            appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_COUNTRIES_IOS3", countries);
            appPreferences.setIntPrefs("PREFERENCES_FILTER_MSG_MINAGE", seekBarFiltersMessageAge.getSelectedMinValue().intValue());
            appPreferences.setIntPrefs("PREFERENCES_FILTER_MSG_MAXAGE", seekBarFiltersMessageAge.getSelectedMaxValue().intValue());
            appPreferences.setBooleanPrefs("PREFERENCES_FILTER_MSG_WITH_PROFIL_PICTURE", checkBoxFiltersMessageWithProfilePicture.isChecked());
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The manager is fetched again on each resume, and the title and activity hooks are called
        // again each time the screen comes back.
        manager = ChatApplication.getInstance().getManager();

        if (getActivity() != null) {
            getActivity().setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.filtersMessageTitle)));
            ((MenuActivity) getActivity()).isRatingDialogReady();
            ((MenuActivity) getActivity()).manageBannerAdVisibility();
            ((MenuActivity) getActivity()).displayInterstitial();
        }

        // Registered on every resume and unregistered in onPause, so a dialog result that arrives
        // while paused is not received.
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with registerReceiver in onResume.
        unregisterReceiver();
    }

    private void registerReceiver() {
        // The flag prevents registering the receiver a second time.
        if (getActivity() != null && !isReceiverRegistered) {
            receiverMessage = new ReceiverMessage();

            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.FilterCountriesEvent"));

            isReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        // The flag is cleared only when unregistering succeeds. An IllegalArgumentException is
        // printed, and the flag stays set.
        if (isReceiverRegistered) {
            if (receiverMessage != null) {
                if (getActivity() != null) {
                    try {
                        getActivity().unregisterReceiver(receiverMessage);

                        isReceiverRegistered = false;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Runs on the main looper, so updateView touches views on the UI thread. The weak reference
     * stops a queued message from holding the fragment in memory.
     */
    private static class WeakRefHandler extends Handler {
        private WeakReference<FiltersMessageFragment> weakReference;

        private WeakRefHandler(final FiltersMessageFragment fragmentParent) {
            super(Looper.getMainLooper());

            weakReference = new WeakReference<>(fragmentParent);
        }

        private void setTarget(final FiltersMessageFragment fragmentParent) {
            // Drops the old target before pointing at the new fragment.
            weakReference.clear();
            weakReference = new WeakReference<>(fragmentParent);
        }

        @Override
        public void handleMessage(final Message msg) {
            final FiltersMessageFragment fragmentParent = weakReference.get();

            fragmentParent.updateView(msg);
        }
    }

    /**
     * An inner, non-static class, so it can update this fragment's selection and country widgets.
     */
    public class ReceiverMessage extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent != null ? intent.getAction() : null;

            // Only the country-filter action is handled. The selection arrives as a parcelable
            // list under LIST_COUNTRIES_FILTERED.
            if (intent != null && !TextUtils.isEmpty(action) && action.equals("com.m123.chat.android.library.FilterCountriesEvent")) {
                final Bundle extras = intent.getExtras();

                if (extras != null) {
                    countriesFiltered = extras.getParcelableArrayList("LIST_COUNTRIES_FILTERED");
                } else {
                    // An intent without extras clears the selection.
                    countriesFiltered = null;
                }

                // A non-empty selection shows its count in the badge and its labels joined with ",
                // ". An empty or missing selection hides the badge and shows the search prompt.
                if (countriesFiltered != null && countriesFiltered.size() > 0) {
                    String labels = null;

                    relativeLayoutFiltersMessageCountryBadge.setVisibility(View.VISIBLE);
                    textViewFiltersMessageCountryBadge.setVisibility(View.VISIBLE);
                    textViewFiltersMessageCountryBadge.setText(Integer.toString(countriesFiltered.size()));

                    for (final Country country : countriesFiltered) {
                        if (TextUtils.isEmpty(labels)) {
                            labels = country.getLabel();
                        } else {
                            if (!TextUtils.isEmpty(labels)) {
                                labels = labels.concat(", ");
                            }

                            labels = labels.concat(country.getLabel());
                        }
                    }

                    if (!TextUtils.isEmpty(labels)) {
                        textViewFiltersMessageCountry.setText(labels);
                    }
                } else {
                    relativeLayoutFiltersMessageCountryBadge.setVisibility(View.GONE);
                    textViewFiltersMessageCountry.setText(ChatApplication.getInstance().getString(R.string.searchCountry));
                }
            }
        }
    }
}
