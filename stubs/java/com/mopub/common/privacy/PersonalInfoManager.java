// Stand-in for MoPub's PersonalInfoManager: consent can be granted or revoked; nothing is kept.
package com.mopub.common.privacy;

public class PersonalInfoManager {
    public void grantConsent() {
    }

    public void revokeConsent() {
    }
}
