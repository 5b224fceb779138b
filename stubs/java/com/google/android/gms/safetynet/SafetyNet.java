// Stand-in for SafetyNet's SafetyNet: hands out the stand-in client; holds the test's reCAPTCHA token.
package com.google.android.gms.safetynet;

import android.app.Activity;

public final class SafetyNet {
    static String recaptchaToken;

    private SafetyNet() {
    }

    /** Test hook: the token reCAPTCHA answers with (null, the default, makes it fail). */
    public static void setRecaptchaTokenForTest(String token) {
        recaptchaToken = token;
    }

    public static SafetyNetClient getClient(Activity activity) {
        return new SafetyNetClient();
    }
}
