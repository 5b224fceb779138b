// Stand-in for MoPub's MoPub: the app never initializes MoPub, so there is no personal-info manager (null).
package com.mopub.common;

import com.mopub.common.privacy.PersonalInfoManager;

public final class MoPub {
    private MoPub() {
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return null;
    }
}
