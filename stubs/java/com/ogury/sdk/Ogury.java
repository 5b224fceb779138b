// Stand-in for the Ogury SDK's Ogury: there is no Ogury service to start; consent is answered by OguryChoiceManager.
package com.ogury.sdk;

public final class Ogury {
    private Ogury() {
    }

    public static void start(OguryConfiguration configuration) {
    }
}
