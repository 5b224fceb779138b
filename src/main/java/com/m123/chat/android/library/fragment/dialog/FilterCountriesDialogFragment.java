/*
 * Shows a dialog of country check boxes that lets the user choose which countries to filter on,
 * starting from the selection passed to newInstance. onCreateView sets up the views and the
 * handler, then loadCountries takes the Manager's cached country list. If that list is null or
 * empty, it is fetched on a worker thread using the current locale's three-letter language code. A
 * main-looper handler that holds the fragment weakly then re-enables OK and builds one check box
 * per country, ticking those already selected. Clicks on the boxes edit countriesFiltered in
 * place, and OK broadcasts that list in a FilterCountriesEvent intent and closes the dialog.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class FilterCountriesDialogFragment extends DialogFragment {

    /**
     * Tag stored in arg1 of the message that marks the end of loading.
     */
    private static final int MSG_TYPE_LOAD_COUNTRIES_ENDED = 1;
    private Manager manager;
    /**
     * It is first read on the main thread and may be replaced from the worker thread when the
     * cached list is empty.
     */
    private ArrayList<Country> countries;
    /**
     * The current selection: it starts empty, is replaced from the arguments in onCreate, is
     * edited by the check boxes and is sent on OK.
     */
    private ArrayList<Country> countriesFiltered = new ArrayList<>();

    private LinearLayout linearLayoutFilterContent;
    private Button buttonFilterCountry;
    private ProgressBar progressBarFilter;

    private WeakRefHandler weakRefHandler;

    /**
     * The same key is read back in onCreate and reused for the broadcast extras, so all three
     * places must stay in step.
     */
    public static FilterCountriesDialogFragment newInstance(ArrayList<Country> countriesFiltered) {

        FilterCountriesDialogFragment fragment = new FilterCountriesDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("LIST_COUNTRIES_FILTERED", countriesFiltered);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null){
            countriesFiltered = getArguments().getParcelableArrayList("LIST_COUNTRIES_FILTERED");
            // getParcelableArrayList returns null when the key is missing, so the selection falls
            // back to an empty list.
            if (countriesFiltered == null){
                countriesFiltered = new ArrayList<>();
            }
        }

        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            if (getDialog() != null  && getDialog().getWindow() != null){
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        }
        catch (NullPointerException npe){
            // the window is null...
        }

        View rootView = inflater.inflate(R.layout.dialog_fragment_filter_countries,
                container);

        initComponents(rootView);
        initHandler();
        // This has to follow initComponents, which creates the button it disables, and
        // initHandler, because the worker posts to the handler.
        loadCountries();
        onClickListener();
        return rootView;
    }

    private void initComponents(View rootView) {

        linearLayoutFilterContent = (LinearLayout)rootView.findViewById(R.id.linearLayoutFilterContent);

        TextView textViewTitle = (TextView)rootView.findViewById(R.id.textViewFilterCountryTitle);

        buttonFilterCountry = (Button)rootView.findViewById(R.id.buttonFilterCountry);
        progressBarFilter = (ProgressBar)rootView.findViewById(R.id.progressBarFilter);

        textViewTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.textViewSearchCountryTitle)));
        buttonFilterCountry.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.searchDepartmentOk)));

        //change font
        ArrayList<TextView> viewList = new ArrayList<>(Arrays.asList(textViewTitle, buttonFilterCountry));
        ViewUtils.updateTypeFace(viewList);
        viewList.clear();
    }

    private void loadCountries() {

        // The cached list is used first, and the worker fetches only when it is null or empty.
        countries = manager.getCountryList();

        // OK stays disabled until loading ends, so the user can't confirm before any boxes exist.
        buttonFilterCountry.setEnabled(false);
        ViewUtils.activeProgressBar(progressBarFilter, true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // load countries
                    if (countries == null || countries.size() == 0){
                        // For example, a French locale gives "fra". The list is read again from
                        // getCountryList after the fetch.
                        Locale currentLocale = ChatApplication.getInstance().getResources().getConfiguration().locale;
                        manager.getCountries(currentLocale.getISO3Language());
                        countries = manager.getCountryList();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The message is sent even when loading threw, so OK is always re-enabled; if the
                // list is still empty, updateView adds no boxes.
                Message message = new Message();
                message.arg1 = MSG_TYPE_LOAD_COUNTRIES_ENDED;
                getHandler().sendMessage(message);
            }
        }).start();
    }

    private void updateView() {

        if (countries != null && countries.size() > 0){
            // Old boxes are removed first, so a repeated end-of-load message rebuilds the list
            // instead of duplicating it.
            linearLayoutFilterContent.removeAllViews();

            for (final Country country : countries) {

                // While detached, no context is available, so that country gets no box.
                if (getActivity() != null){
                    final CheckBox checkBox = new CheckBox(getActivity());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // These margins are raw pixels, not density-independent units.
                    params.setMargins(5, 5, 0, 5);
                    checkBox.setLayoutParams(params);
                    checkBox.setText(country.getLabel());

                    // check box checked
                    if (countriesFiltered != null && countriesFiltered.size() > 0 && countriesFiltered.contains(country)) {
                        checkBox.setChecked(true);
                    }

                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // By the time onClick runs the box has already toggled, so isChecked
                            // is the new state: an unticked country found in the list is removed,
                            // and every other case adds the country.
                            if (!checkBox.isChecked() && countriesFiltered != null && countriesFiltered.size() > 0 && countriesFiltered.contains(country)) {
                                countriesFiltered.remove(country);
                            }
                            else {
                                if (countriesFiltered == null){
                                    countriesFiltered = new ArrayList<>();
                                }
                                countriesFiltered.add(country);
                            }
                        }
                    });
                    linearLayoutFilterContent.addView(checkBox);
                }
            }
        }
    }

    private void onClickListener(){

        buttonFilterCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent clientIntent = new Intent("com.m123.chat.android.library.FilterCountriesEvent");

                Bundle extras = new Bundle();
                // The same list object the check boxes edited is put in the extras under the
                // argument key.
                extras.putParcelableArrayList("LIST_COUNTRIES_FILTERED", countriesFiltered);
                clientIntent.putExtras(extras);

                if (getActivity() != null){
                    getActivity().sendBroadcast(clientIntent);
                }

                try {
                    // The dialog closes after the broadcast; any exception from dismiss is
                    // ignored.
                    dismiss();
                } catch (Exception e) {
                    // do nothings
                }
            }
        });
    }

    //region handler
    private void initHandler() {
        // The first call creates the handler; later calls after the view is rebuilt only swap its
        // target.
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }
    }

    /**
     * Being static with a weak reference, the handler does not keep a closed dialog alive while a
     * message is pending.
     */
    private static class WeakRefHandler extends Handler {

        private WeakReference<FilterCountriesDialogFragment> weakReference;

        private WeakRefHandler(FilterCountriesDialogFragment loadCountriesDialogFragment) {
            super(Looper.getMainLooper());
            this.weakReference = new WeakReference<>(loadCountriesDialogFragment);
        }

        private void setTarget(FilterCountriesDialogFragment loadCountriesDialogFragment) {
            // The old reference is cleared before the new target is stored.
            this.weakReference.clear();
            this.weakReference = new WeakReference<>(loadCountriesDialogFragment);
        }

        @Override
        public void handleMessage(Message msg) {

            FilterCountriesDialogFragment fragment = this.weakReference.get();
            // The message is dropped once the fragment has been collected.
            if (fragment != null) {
                fragment.updateView(msg);
            }
        }
    }

    /**
     * This overload checks the message tag, restores the controls, then calls the no-argument
     * overload to build the boxes.
     */
    private void updateView(Message msg) {

        if (msg != null && msg.arg1 == MSG_TYPE_LOAD_COUNTRIES_ENDED) {

            buttonFilterCountry.setEnabled(true);
            ViewUtils.activeProgressBar(progressBarFilter, false);
            updateView();
        }
    }

    private Handler getHandler(){
        return weakRefHandler;
    }
    //endregion
}
