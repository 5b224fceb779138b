/*
 * Shows a single-choice list of countries for a search filter and broadcasts the chosen country
 * when OK is pressed. onCreateView builds the views, creates a main-looper handler and then starts
 * loadCountries, which fetches or reuses the Manager's country list on a new thread and signals
 * completion through the handler. The handler re-enables OK and calls updateView, which fills the
 * list, pre-checks the country passed to newInstance by its ISO alpha-3 code, and records later
 * taps in selectedCountry. The OK click sends that country, if any, in a broadcast intent and
 * closes the dialog.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class SearchCountryDialogFragment extends DialogFragment {

	private ListView listViewCountries;
	private Button buttonOk;
	private ProgressBar progressBarWait;
	/**
	 * Country that OK will broadcast; set by pre-selection in updateView or by a tap, and null
	 * until one of these happens.
	 */
	private Country selectedCountry;
	/**
	 * Country passed in by the caller; it is used only to pre-check the matching row.
	 */
	private Country searchSelectedCountry;
	/**
	 * Snapshot of the Manager's list taken on the worker thread; row positions in the list view
	 * index it directly.
	 */
	private ArrayList<Country> countries;
	private Manager manager;
	private Handler handlerMessage;
	private static final int MSG_TYPE_END_LOAD_COUNTRIES = 1;

	public SearchCountryDialogFragment() {

	}

	public static SearchCountryDialogFragment newInstance(Country searchSelectedCountry) {
		SearchCountryDialogFragment fragment = new SearchCountryDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable("SEARCH_COUNTRY_SELECTED", searchSelectedCountry);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			this.searchSelectedCountry = getArguments().getParcelable("SEARCH_COUNTRY_SELECTED");
		}

		this.manager = ChatApplication.getInstance().getManager();

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		try {
			if (this.getDialog() != null && this.getDialog().getWindow() != null) {
				this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			}
		} catch (NullPointerException e) {
		}


		View view = inflater.inflate(R.layout.dialog_fragment_search_country, container);

		initComponents(view);
		// The handler is created before loadCountries starts its thread, because that thread posts
		// to it when done.
		initHandlerMessage();
		loadCountries();

		onClickListener();
		return view;
	}

	private void initComponents(View view) {
		this.listViewCountries = (ListView) view.findViewById(R.id.listViewCountries);
		TextView textViewTitle = (TextView) view.findViewById(R.id.textViewSearchCountryTitle);
		this.buttonOk = (Button) view.findViewById(R.id.buttonOk);

		textViewTitle.setText(Html.fromHtml(
				ChatApplication.getInstance().getString(R.string.textViewSearchCountryTitle)));
		this.buttonOk.setText(Html.fromHtml(
				ChatApplication.getInstance().getString(R.string.searchCountryOk)));

		this.progressBarWait = (ProgressBar) view.findViewById(R.id.progressBarWait);

		ArrayList<TextView> texts = new ArrayList<>(Arrays.asList(
				textViewTitle, this.buttonOk));

		ViewUtils.updateTypeFace(texts);
		texts.clear();
	}

	private void loadCountries() {

		// OK stays disabled until loading finishes, so it cannot be pressed before the list and
		// the pre-selection exist.
		this.buttonOk.setEnabled(false);
		ViewUtils.activeProgressBar(this.progressBarWait, true);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					// The fetch runs when the Manager's list is null or already holds entries, and
					// passes the device locale's three-letter ISO 639-2 language code; an empty
					// list skips the fetch and is used as it is.
					if (SearchCountryDialogFragment.this.manager.getCountryList() == null
							|| SearchCountryDialogFragment.this.manager.getCountryList().size() > 0) {
						SearchCountryDialogFragment.this.manager.getCountries(ChatApplication.getInstance().getResources().getConfiguration().locale.getISO3Language());
					}

				} catch (Exception e) {
					// A failed fetch is only logged; the completion message is still sent below,
					// so OK is re-enabled and the list shows whatever the Manager holds, possibly
					// nothing.
					e.printStackTrace();
				}

				SearchCountryDialogFragment.this.countries = SearchCountryDialogFragment.this.manager.getCountryList();

				Message msg = new Message();
				msg.arg1 = SearchCountryDialogFragment.MSG_TYPE_END_LOAD_COUNTRIES;
				SearchCountryDialogFragment.this.getHandler().sendMessage(msg);
			}
		}).start();

	}

	private void updateView() {
		// One label per country in the same order, so a list position maps straight into
		// countries; a null list yields an empty adapter.
		ArrayList<String> countryNames = new ArrayList<>();

		if (this.countries != null) {
			for (Country country : this.countries) {
				countryNames.add(country.getLabel());
			}
		}

		if (getActivity() != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
					R.layout.simple_list_item_single_choice_black_text, countryNames);
			this.listViewCountries.setAdapter(adapter);
			this.listViewCountries.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			// Pre-selection compares alpha-3 codes ignoring case and skips rows with a null or
			// empty label; the loop does not stop at the first hit, so if several rows match, the
			// last one becomes selectedCountry and the checked row.
			if (this.searchSelectedCountry != null && this.searchSelectedCountry.getIsoApha3Code() != null) {
				if (this.countries != null && this.countries.size() > 0) {
					for (int i = 0; i < this.countries.size(); i++) {
						Country gender = this.countries.get(i);
						if (gender != null && gender.getLabel() != null
								&& gender.getLabel().length() > 0
								&& gender.getIsoApha3Code().equalsIgnoreCase(this.searchSelectedCountry.getIsoApha3Code())) {
							this.selectedCountry = gender;
							this.listViewCountries.setSelection(i);
							this.listViewCountries.setItemChecked(i, true);
						}
					}
				}
			}
		}
		// Set even when no adapter was attached; a tap replaces any pre-selected country.
		this.listViewCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				SearchCountryDialogFragment.this.selectedCountry = SearchCountryDialogFragment.this.countries.get(position);
			}
		});
	}

	private void onClickListener() {
		this.buttonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent("com.m123.chat.android.library.SearchCountryInfosEvent");
				// With nothing selected the intent is broadcast without the extra, so receivers
				// get no country.
				if (SearchCountryDialogFragment.this.selectedCountry != null) {
					intent.putExtra("SEARCH_COUNTRY_SELECTED", SearchCountryDialogFragment.this.selectedCountry);
				}
				if (getActivity() != null) {
					getActivity().sendBroadcast(intent);
				}
				// A failed dismissal is ignored; the broadcast has already gone out by then.
				try {
					dismiss();
				}catch (Exception e){}
			}
		});
	}

	private void initHandlerMessage() {
		SearchCountryDialogFragment.this.handlerMessage = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				// Runs on the main thread once the worker has stored countries; it re-enables OK
				// and hides the progress bar before updateView fills and pre-selects the list.
				if (msg.arg1 == SearchCountryDialogFragment.MSG_TYPE_END_LOAD_COUNTRIES) {
					SearchCountryDialogFragment.this.buttonOk.setEnabled(true);
					ViewUtils.activeProgressBar(SearchCountryDialogFragment.this.progressBarWait, false);
					SearchCountryDialogFragment.this.updateView();
				}
			}
		};
	}

	private Handler getHandler() {
		return SearchCountryDialogFragment.this.handlerMessage;
	}
}
