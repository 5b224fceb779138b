/*
 * Stateless static helpers shared by the banner, interstitial and native adapters. They translate
 * SDK error text into Google error codes, extract an app id from a placement string, build MNG
 * targeting preferences from Google's request and extras, and classify the screen as tablet-sized.
 * The constants name the extras keys read by getPreference and the bundle key used for the native
 * badge.
 */
package com.lanrovo;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.mngads.util.MNGPreference;

public class MadvertiseTools {
    public static final String AD_CHOICES_VIEW_KEY = "AD_CHOICES_VIEW";
    public static final String TAG_FLAG_CONSENT = "consentFlag";
    /**
     * Consent value used when the extras hold no consentFlag or its value does not parse as an
     * integer.
     */
    public static final int DEF_FLAG_CONSENT = 2;
    public static final String AGE_TAEG = "customTargeting";

    /**
     * Compares the whole string exactly and case-sensitively against three messages; any other
     * text returns the literal 3.
     */
    protected static int getErrorReason(String str)
    {
        switch (str)
        {
            case "Internal error":
                return AdRequest.ERROR_CODE_INTERNAL_ERROR;
            case "Network Error":
                return AdRequest.ERROR_CODE_NETWORK_ERROR;
            case "Invalid request":
                return AdRequest.ERROR_CODE_INVALID_REQUEST;
            default:
                return 3;
        }
    }

    /**
     * Returns the text before the first slash, skipping one leading slash. "/12345/banner" and
     * "12345/banner" both give "12345", while "/", "/12345" and "banner" give "" because no
     * closing slash follows.
     */
    public static String getAppIdByPlacement(String placementId) {
        if (placementId.length() > 0) {
            if (placementId.indexOf('/') == 0){
                if (placementId.length() > 1) {
                    String sAux = placementId.substring(1);

                    if (sAux.indexOf('/') == -1)
                        return "";

                    sAux = sAux.substring(0, sAux.indexOf('/'));

                    return sAux;
                } else
                    return "";
            } else {
                if (placementId.indexOf('/') == -1)
                    return "";
                String sAux = placementId.substring(0, placementId.indexOf('/'));

                return sAux;
            }
        } else
            return "";
    }

    protected static MNGPreference getPreference (Bundle customEventExtras, MediationAdRequest mediationAdRequest, Context context) {
        MNGPreference mngPref = new MNGPreference();
        // Without a location in the request, the coordinates stay at Location's default of zero,
        // but setLocation is still called so the consent flag always reaches the preferences.
        Location location = new Location("network");

        if (mediationAdRequest.getLocation() != null) {
            location.setLatitude(mediationAdRequest.getLocation().getLatitude());
            location.setLongitude(mediationAdRequest.getLocation().getLongitude());
        }

        if (customEventExtras.getString(MadvertiseTools.TAG_FLAG_CONSENT) != null) {
            try {
                // A consentFlag of "1" passes 1, while "yes" throws NumberFormatException and
                // falls back to 2.
                int consentFlag = Integer.parseInt(customEventExtras.getString(MadvertiseTools.TAG_FLAG_CONSENT));
                mngPref.setLocation(location, consentFlag, context);
            } catch (Exception e) {
                mngPref.setLocation(location, DEF_FLAG_CONSENT, context);
            }
        } else {
            mngPref.setLocation(location, DEF_FLAG_CONSENT, context);
        }

        if (customEventExtras.getString(MadvertiseTools.AGE_TAEG) != null) {
            if(mediationAdRequest.getKeywords() != null) {
                String[] keywordsArray = mediationAdRequest.getKeywords().toArray(new String[mediationAdRequest.getKeywords().size()]);
                int lengtArray = mediationAdRequest.getKeywords().toArray().length;
                // With keywords ["sports", "news"] and customTargeting "age=30", the keyword
                // becomes "age=30;sports". With a single keyword or none, it is just "age=30".
                if (lengtArray > 1)
                    mngPref.setKeyword(customEventExtras.getString(MadvertiseTools.AGE_TAEG)+";"+keywordsArray[0]);
                else
                    mngPref.setKeyword(customEventExtras.getString(MadvertiseTools.AGE_TAEG));
            } else
                mngPref.setKeyword(customEventExtras.getString(MadvertiseTools.AGE_TAEG));
        }

        return mngPref;
    }

    public static boolean isTablet(Context context) {
        // Masks the screen layout with SCREENLAYOUT_SIZE_MASK and accepts either the value 4 or
        // SCREENLAYOUT_SIZE_LARGE.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

        return (xlarge || large);
    }

}
