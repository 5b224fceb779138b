// Stand-in for Google Mobile Ads' InitializationStatus: carries nothing, as there are no adapters to start.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
