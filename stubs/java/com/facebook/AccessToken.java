// Stand-in for the Facebook SDK's AccessToken: a token and the profile the stand-in Graph API answers for it.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    private final String token;
    private final JSONObject profile;

    /** profile: what a "me" graph request made with this token answers (null: nothing). */
    public AccessToken(String token, JSONObject profile) {
        this.token = token;
        this.profile = profile;
    }

    public String getToken() {
        return token;
    }

    JSONObject getProfile() {
        return profile;
    }
}
