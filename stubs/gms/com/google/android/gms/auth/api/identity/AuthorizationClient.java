package com.google.android.gms.auth.api.identity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Google's authorization client, a sign-in service that cannot run here. It grants the
 * requested scopes to the account that the request names, or, when it names none, to the account
 * chosen on this device (chooseAccount, else the first Google account of the AccountManager), with
 * an access token of its own that carries the account's address for the Drive stand-in server.
 * Tokens stay cached per account until clearToken drops them. Only a test's own call to refuse or
 * withholdScope makes it fail.
 */
public final class AuthorizationClient {
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static volatile String chosenAccount;
    private static volatile boolean refusing;
    private static volatile boolean withholdingScope;
    private final Context context;

    private AuthorizationClient(Context context) {
        this.context = context;
    }

    static AuthorizationClient device(Activity activity) {
        return new AuthorizationClient(activity);
    }

    /** The account the choose-account prompt answers with; null falls back to the device's first. */
    public static void chooseAccount(String email) {
        chosenAccount = email;
    }

    public static void refuse(boolean value) {
        refusing = value;
    }

    public static void withholdScope(boolean value) {
        withholdingScope = value;
    }

    private String account(AuthorizationRequest request) {
        if (request.account != null) return request.account.name;
        if (chosenAccount != null) return chosenAccount;
        Account[] device = AccountManager.get(context).getAccountsByType("com.google");
        return device.length > 0 ? device[0].name : null;
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        String email = account(request);
        if (refusing || email == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        String token = tokens.computeIfAbsent(email, name -> "stub-token."
            + Base64.encodeToString(name.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)
            + "." + UUID.randomUUID());
        List<String> granted = new ArrayList<>();
        if (!withholdingScope) for (Scope scope : request.scopes) granted.add(scope.getScopeUri());
        return Tasks.forResult(new AuthorizationResult(token, granted));
    }

    /** Reads a result that a consent screen returned in its intent extras. */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent intent) throws ApiException {
        String token = intent == null ? null : intent.getStringExtra("accessToken");
        if (token == null) throw new ApiException(new Status(CommonStatusCodes.CANCELED));
        ArrayList<String> scopes = intent.getStringArrayListExtra("grantedScopes");
        return new AuthorizationResult(token, scopes == null ? new ArrayList<>() : scopes);
    }

    public Task<Void> clearToken(ClearTokenRequest request) {
        tokens.values().remove(request.token);
        return Tasks.forResult(null);
    }
}
