// Stand-in for Google Mobile Ads' MediationAdRequest: what the mediation host tells a custom-event adapter about a request.
package com.google.android.gms.ads.mediation;

import android.location.Location;

import java.util.Set;

public interface MediationAdRequest {
    Location getLocation();

    Set<String> getKeywords();
}
