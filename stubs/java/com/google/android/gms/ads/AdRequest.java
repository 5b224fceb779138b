// Stand-in for Google Mobile Ads' AdRequest: keeps the location and the custom-event extras it is built with.
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.customevent.CustomEvent;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    /** Domain of the errors the stand-in loaders report. */
    static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    private final Location location;
    private final Map<Class<? extends CustomEvent>, Bundle> customEventExtras;

    private AdRequest(Builder builder) {
        this.location = builder.location;
        this.customEventExtras = new HashMap<>(builder.customEventExtras);
    }

    public Location getLocation() {
        return location;
    }

    /** The extras given for this adapter class, or null. */
    public Bundle getCustomEventExtrasBundle(Class<? extends CustomEvent> adapterClass) {
        return customEventExtras.get(adapterClass);
    }

    public static class Builder {
        private Location location;
        private final Map<Class<? extends CustomEvent>, Bundle> customEventExtras = new HashMap<>();

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder addCustomEventExtrasBundle(Class<? extends CustomEvent> adapterClass, Bundle customEventExtras) {
            this.customEventExtras.put(adapterClass, customEventExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
