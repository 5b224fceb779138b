// Stand-in for Google Maps' BitmapDescriptor: a marker icon; the bitmap is not kept.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
