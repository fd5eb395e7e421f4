package com.google.android.gms.auth.api.identity;

import android.app.Activity;

/**
 * Stand-in for Google's Identity entry point (a sign-in service that cannot run here): it hands out
 * the one {@link AuthorizationClient} of this device.
 */
public final class Identity {
    private Identity() {}

    public static AuthorizationClient getAuthorizationClient(Activity activity) {
        return AuthorizationClient.device(activity);
    }
}
