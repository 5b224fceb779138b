// Stand-in for the Ogury SDK's OguryConfiguration: built from the asset key; the stand-in SDK has no use for it.
package com.ogury.sdk;

import android.content.Context;

public final class OguryConfiguration {
    private OguryConfiguration() {
    }

    public static final class Builder {
        public Builder(Context context, String assetKey) {
        }

        public OguryConfiguration build() {
            return new OguryConfiguration();
        }
    }
}
