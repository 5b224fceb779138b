// Stand-in for the MNG (BlueStack) SDK's MNGPreference: keeps the targeting (location, consent flag, keywords) of a request.
package com.mngads.util;

import android.content.Context;
import android.location.Location;

public class MNGPreference {
    private Location location;
    private int consentFlag;
    private String keyword;

    public void setLocation(Location location, int consentFlag, Context context) {
        this.location = location;
        this.consentFlag = consentFlag;
    }

    public Location getLocation() {
        return location;
    }

    public int getConsentFlag() {
        return consentFlag;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }
}
