package com.google.android.gms.auth.api.identity;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google's authorization request: the scopes asked for, the account named, the prompt. */
public final class AuthorizationRequest {
    final List<Scope> scopes;
    final Account account;
    /**
     * The stub's AuthorizationClient never reads prompt, so no consent screen appears, unlike
     * Google's service, which may ask the user.
     */
    final int prompt;

    private AuthorizationRequest(Builder builder) {
        scopes = builder.scopes;
        account = builder.account;
        prompt = builder.prompt;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private List<Scope> scopes = new ArrayList<>();
        private Account account;
        private int prompt;

        public Builder setRequestedScopes(List<Scope> requested) {
            scopes = new ArrayList<>(requested);
            return this;
        }

        public Builder setAccount(Account value) {
            account = value;
            return this;
        }

        public Builder setPrompt(int value) {
            prompt = value;
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(this);
        }
    }
}
