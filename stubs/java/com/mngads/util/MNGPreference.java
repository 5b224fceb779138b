// Stand-in for the MNG (BlueStack) SDK's MNGPreference: takes the targeting (location, consent flag, keywords) of a request and keeps none of it.
package com.mngads.util;

import android.content.Context;
import android.location.Location;

public class MNGPreference {
    public void setLocation(Location location, int consentFlag, Context context) {
    }

    public void setKeyword(String keyword) {
    }
}
