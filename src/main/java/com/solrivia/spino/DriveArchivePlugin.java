/*
 * Reuses DriveMediaPlugin under the name "DriveArchive", keeping per-account settings in
 * backup-account preference files and using its own transfer cache and state names.
 */
package com.solrivia.spino;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DriveArchive")
public class DriveArchivePlugin extends DriveMediaPlugin {

	@Override
	protected SharedPreferences accountPreferences(String accountId) {
		// Null ids and ids that are not 1–180 word characters or hyphens all share the
		// "unconnected" file.
		String account = accountId != null && accountId.matches("[\\w-]{1,180}")
			? accountId
			: "unconnected";
		return getContext().getSharedPreferences("spino-backup-drive-account." + account, Context.MODE_PRIVATE);
	}

    @Override
    protected String transferCacheName() {
        return "spino-drive-archives";
    }

    @Override
    protected String transferStateName() {
        return "spino-drive-archives";
    }

	@PluginMethod
	public void useBackupAccount(PluginCall call) {
		super.useNotebookAccount(call);
	}
}
