// Stand-in for Unity Ads' MetaData: there is no Unity Ads SDK to hand the values to, so they are dropped.
package com.unity3d.ads.metadata;

import android.content.Context;

public class MetaData {
    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
    }

    public void commit() {
    }
}
