// Stand-in for the Facebook SDK's AccessToken: holds only the profile the stand-in Graph API answers for it.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    private final JSONObject profile;

    /** profile: what a "me" graph request made with this token answers (null: nothing). */
    public AccessToken(JSONObject profile) {
        this.profile = profile;
    }

    JSONObject getProfile() {
        return profile;
    }
}
