// Stand-in for SafetyNet's SafetyNetClient: reCAPTCHA fails (ApiException) unless a test set a token on SafetyNet.
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Ignores the site key in verifyWithRecaptcha, which the library passes on to reCAPTCHA.
 */
public class SafetyNetClient {
    SafetyNetClient() {
    }

    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        String token = SafetyNet.recaptchaToken;
        if (token != null) {
            return Tasks.forResult(new SafetyNetApi.RecaptchaTokenResponse(token));
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR, "reCAPTCHA unavailable")));
    }
}
