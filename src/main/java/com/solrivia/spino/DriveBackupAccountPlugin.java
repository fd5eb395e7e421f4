/*
 * Stores backup-account data apart from notebook accounts: one shared file lists authorized ids,
 * and each valid id has its own file. rememberAccount fills both, and forgetAccounts clears them
 * before the inherited cleanup.
 */
package com.solrivia.spino;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@CapacitorPlugin(name = "DriveBackupAccount")
public class DriveBackupAccountPlugin extends DriveNotebookPlugin {
	@Override
	protected SharedPreferences preferences() {
		return getContext().getSharedPreferences("spino-backup-drive-account", Context.MODE_PRIVATE);
	}

	@Override
	protected SharedPreferences preferencesFor(String accountId) {
		// Invalid or null ids fall back to the shared file instead of building an unsafe file
		// name.
		if (accountId == null || !accountId.matches("[\\w-]{1,180}")) return preferences();
		return getContext().getSharedPreferences("spino-backup-drive-account." + accountId, Context.MODE_PRIVATE);
	}

	@Override
	protected void rememberAccount(JSObject account) throws IOException {
		if (!preferencesFor(account.getString("id")).edit()
			.putString("id", account.getString("id"))
			.putString("email", account.getString("email"))
			.putString("name", account.getString("name"))
			.commit()) throw new IOException("Could not remember the backup account.");
		// The set from getStringSet is copied because Android forbids modifying it. Adding an
		// existing id leaves the set unchanged.
		Set<String> accounts = new HashSet<>(preferences().getStringSet("authorized", Collections.emptySet()));
		accounts.add(account.getString("id"));
		if (!preferences().edit().putStringSet("authorized", accounts).commit())
			throw new IOException("Could not remember the backup account.");
	}

	@Override
	protected boolean forgetAccounts() {
		// Stops at the first failed clear and returns false without running the inherited cleanup.
		for (String account : preferences().getStringSet("authorized", Collections.emptySet())) {
			if (!preferencesFor(account).edit().clear().commit()) return false;
		}
		return super.forgetAccounts();
	}

	@Override
	protected boolean acceptsAccountChange() {
		return true;
	}

	@Override
	protected boolean alwaysChooseAccount() {
		return true;
	}
}
