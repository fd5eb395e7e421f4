package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

import java.util.List;

/** Stand-in for Google's authorization result: the access token and the scopes granted. */
public final class AuthorizationResult {
    private final String accessToken;
    private final List<String> grantedScopes;

    AuthorizationResult(String accessToken, List<String> grantedScopes) {
        this.accessToken = accessToken;
        this.grantedScopes = grantedScopes;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getGrantedScopes() {
        return grantedScopes;
    }

    /** The stand-in grants without a consent screen, so there is never a resolution to launch. */
    public boolean hasResolution() {
        return false;
    }

    public PendingIntent getPendingIntent() {
        return null;
    }
}
