package com.m123.chat.android.library.business.selector;

import android.text.TextUtils;

import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;

import java.util.ArrayList;
import java.util.Arrays;

/*
 * Selection class to filter Messages
 */
public class SelectorDialog {

	private int gender;
	private int ageMin;
	private int ageMax;
	private ArrayList<String> countriesISO3 = null;
	private boolean withProfilePicture;

	public SelectorDialog() {
		// Criteria are read once here, so later preference changes need a new selector.
		AppPreferences preferences = new AppPreferences(ChatApplication.getContext());
		// initialize the criteria for the messages filtering
		gender = !TextUtils.isEmpty(preferences.getStringPrefs("PREFERENCES_FILTER_MSG_GENDER"))? Integer.parseInt(preferences.getStringPrefs("PREFERENCES_FILTER_MSG_GENDER")) : -2;
		// A stored value of zero or less falls back to 18, so a minimum age cannot be saved as 0.
		ageMin = preferences.getIntPrefs("PREFERENCES_FILTER_MSG_MINAGE") > 0? preferences.getIntPrefs("PREFERENCES_FILTER_MSG_MINAGE") : 18;
		// A stored value of zero or less falls back to 99.
		ageMax = preferences.getIntPrefs("PREFERENCES_FILTER_MSG_MAXAGE") > 0? preferences.getIntPrefs("PREFERENCES_FILTER_MSG_MAXAGE") : 99;
		withProfilePicture = preferences.getBooleanPrefs("PREFERENCES_FILTER_MSG_WITH_PROFIL_PICTURE");

		// Comma separated ISO3 codes, for example "FRA,BEL" gives two entries; an empty value
		// leaves the list null and disables the country check.
		String strCountryISO3 = preferences.getStringPrefs("PREFERENCES_FILTER_MSG_COUNTRIES_IOS3");
		if(!TextUtils.isEmpty(strCountryISO3)) {
			String[] array = strCountryISO3.split(",");
			countriesISO3 = new ArrayList<String>(Arrays.asList(array));
		}
	}

	/**
	 * Returns true only if the other user passes every active criterion; a null other user is
	 * always rejected.
	 */
	public boolean accept(Dialog dialog) {
		User userSender = dialog.getOtherUser();
		boolean accept = true;
		if(userSender == null)
			accept = false;
		// check on content profile of the sender
		if(accept && withProfilePicture && userSender.getContent() == null)
			accept = false;
		// check on gender of the sender
		if(accept && gender > -1) {
			if(userSender.getSex() == null || userSender.getSex().intValue() != gender) {
				accept = false;
			}

		}
		// check on age of the sender
		if(accept && ageMin >= 0) {
			// A user with a null age is rejected before the age is unboxed.
			if(userSender.getAge() == null || userSender.getAge().intValue() < ageMin)
				accept = false;
		}
		if(accept && ageMax >= 0) {
			if(userSender.getAge().intValue() > ageMax)
				accept = false;
		}
		// check on country of the sender (ISO3 codes)
		if(accept && countriesISO3 != null && countriesISO3.size() > 0) {
			String country = userSender.getCountry();
			if(TextUtils.isEmpty(country))
				accept = false;
			// Each loop turn resets accept, so the result is true only when some code matches case
			// insensitively; a null or empty country matches none.
			for(String countryISO3 : countriesISO3 ) {
				if(countryISO3.equalsIgnoreCase(country)) {
					accept = true;
					break;
				}
				accept = false;
			}
		}

		return accept;
	}

}
