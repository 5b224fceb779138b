// Stand-in for Google Mobile Ads' NativeMediationAdRequest: a mediation request for native ads.
package com.google.android.gms.ads.mediation;

public interface NativeMediationAdRequest extends MediationAdRequest {
    boolean isUnifiedNativeAdRequested();
}
