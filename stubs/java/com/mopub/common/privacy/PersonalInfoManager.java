// Stand-in for MoPub's PersonalInfoManager: keeps whether consent was granted.
package com.mopub.common.privacy;

public class PersonalInfoManager {
    private boolean consentGranted;

    public void grantConsent() {
        consentGranted = true;
    }

    public void revokeConsent() {
        consentGranted = false;
    }

    public boolean isConsentGranted() {
        return consentGranted;
    }
}
