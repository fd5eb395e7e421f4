/*
 * Links one user-chosen document through the Storage Access Framework and keeps it as a backup or
 * shared-notebook file, remembering its URI, display name and SHA-256 hash in private preferences.
 * create stages the text in a pending file and opens a create-document picker. created then copies
 * the staged bytes to the picked document, checks them by reading them back, and links it. write
 * overwrites the linked document only when its current hash equals the caller's expectedHash, and
 * it first saves the replaced bytes to a local recovery file. pickBackup and picked read a chosen
 * file and, when asked to link, replace the stored destination. Provider I/O runs on new threads
 * so the calling plugin method does not block.
 */
package com.solrivia.spino;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.AtomicFile;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

@CapacitorPlugin(name = "CloudBackup")
public class CloudBackupPlugin extends Plugin {
	/**
	 * Size cap in bytes, checked by bytes on encoded text and by read on streamed content.
	 */
	private static final int LIMIT = 60_000_000;
	/**
	 * Serializes the background threads that touch the linked destination, its stored hash or the
	 * recovery file. picked takes it only to link the picked file; readRecovery runs without it.
	 */
	private final Object writeLock = new Object();
	/**
	 * Only one document picker may be open at a time. picked clears this before anything else;
	 * created keeps it until the picked destination is linked, so another create cannot replace
	 * the pending copy first. Every path clears it, so a lost call cannot leave it set.
	 */
	private final AtomicBoolean pickerOpen = new AtomicBoolean(false);

	private SharedPreferences preferences() {
		return getContext().getSharedPreferences("spino-cloud-backup", Context.MODE_PRIVATE);
	}

	/**
	 * The cap applies to the UTF-8 byte count, not the character count: 30,000,001 two-byte
	 * characters encode to 60,000,002 bytes and are rejected.
	 */
	private byte[] bytes(String text) throws IOException {
		if (text == null) throw new IOException("Backup content is missing.");
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		if (data.length > LIMIT) throw new IOException("The backup exceeds 60 MB.");
		return data;
	}

	/**
	 * Buffers the whole content in memory in 16 KB chunks. The size check runs before each chunk
	 * is appended, so reading stops as soon as the total would pass LIMIT. A null stream from the
	 * resolver becomes an IOException.
	 */
	private byte[] read(Uri uri) throws Exception {
		try (InputStream input = getContext().getContentResolver().openInputStream(uri); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			if (input == null) throw new IOException("The provider cannot open this backup.");
			byte[] buffer = new byte[16384];
			for (int count; (count = input.read(buffer)) != -1;) {
				if (output.size() + count > LIMIT) throw new IOException("The backup exceeds 60 MB.");
				output.write(buffer, 0, count);
			}
			return output.toByteArray();
		}
	}

	private String hash(byte[] data) throws Exception {
		StringBuilder builder = new StringBuilder();
		// Masking with 255 turns a signed byte into 0–255 so each byte gives two lowercase hex
		// digits (byte -1 gives "ff"), making a 64-character string.
		for (byte item : MessageDigest.getInstance("SHA-256").digest(data)) builder.append(String.format("%02x", item & 255));
		return builder.toString();
	}

	/**
	 * Mode "wt" truncates the document before writing. The content is then read back through the
	 * provider and hashed, so a provider that stores fewer or different bytes causes an
	 * IOException instead of a silent success.
	 */
	private void writeVerified(Uri uri, byte[] data) throws Exception {
		try (OutputStream output = getContext().getContentResolver().openOutputStream(uri, "wt")) {
			if (output == null) throw new IOException("The provider does not allow writing this backup.");
			output.write(data);
			output.flush();
		}
		String before = hash(data);
		String after = hash(read(uri));
		if (!after.equals(before)) throw new IOException("The provider did not return the complete written backup. The last good local recovery copy is retained.");
	}

	/**
	 * Falls back to "SPino backup" when the query throws, returns a null cursor or returns no
	 * rows.
	 */
	private String name(Uri uri) {
		try (Cursor cursor = getContext().getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
		} catch (Exception ignored) {}
		return "SPino backup";
	}

	/**
	 * Returns the URI stored by created or picked, and fails once disconnect has cleared
	 * preferences.
	 */
	private Uri destination() throws IOException {
		String value = preferences().getString("uri", null);
		if (value == null) throw new IOException("Choose a backup destination first.");
		return Uri.parse(value);
	}

	/**
	 * Holds the last copy saved by created, write or saveRecovery.
	 */
	private File recoveryFile() {
		return new File(getContext().getFilesDir(), "cloud-last-good.json");
	}

	/**
	 * Holds the text staged by create until created consumes or deletes it.
	 */
	private File pendingFile() {
		return new File(getContext().getFilesDir(), "cloud-picker-pending.json");
	}

	/**
	 * The checks run in order, so a FileNotFoundException whose message contains "No content
	 * provider" is reported as PROVIDER_UNAVAILABLE, not FILE_UNAVAILABLE.
	 */
	private String providerErrorCode(Exception error) {
		if (error instanceof SecurityException) return "PERMISSION_REQUIRED";
		if (error.getMessage() != null && error.getMessage().contains("No content provider")) return "PROVIDER_UNAVAILABLE";
		if (error instanceof FileNotFoundException) return "FILE_UNAVAILABLE";
		return "PROVIDER_ERROR";
	}

	private void setupComplete(String mode) {
		setupComplete(mode, false);
	}

	/**
	 * commit writes synchronously, so the flags are stored before listeners get the event.
	 * Capacitor retains the event until it is consumed, and setupPending stays true until
	 * acknowledgeSetup clears it.
	 */
	private void setupComplete(String mode, boolean preserveSyncBase) {
		preferences().edit().putBoolean("setupPending", true).putString("mode", mode).putBoolean("preserveSyncBase", preserveSyncBase).commit();
		notifyListeners("setupComplete", new JSObject(), true);
	}

	@PluginMethod
	public void acknowledgeSetup(PluginCall call) {
		preferences().edit().putBoolean("setupPending", false).commit();
		call.resolve();
	}

	/**
	 * AtomicFile commits only on finishWrite. On failure, failWrite discards the partial data, the
	 * previous recovery copy stays in place, and the error is rethrown.
	 */
	private void recovery(byte[] data) throws Exception {
		AtomicFile file = new AtomicFile(recoveryFile());
		FileOutputStream output = null;
		try {
			output = file.startWrite();
			output.write(data);
			file.finishWrite(output);
		} catch (Exception error) {
			if (output != null) file.failWrite(output);
			throw error;
		}
	}

	@PluginMethod
	public void status(PluginCall call) {
		// Defaults apply when nothing is linked: name "", lastHash null, mode "backup", both flags
		// false.
		call.resolve(new JSObject().put("linked", preferences().contains("uri")).put("name", preferences().getString("name", "")).put("lastHash", preferences().getString("hash", null)).put("recoveryAvailable", recoveryFile().exists()).put("preserveSyncBase", preferences().getBoolean("preserveSyncBase", false)).put("setupPending", preferences().getBoolean("setupPending", false)).put("mode", preferences().getString("mode", "backup")));
	}

	@PluginMethod
	public void create(PluginCall call) {
		// Text is checked before the picker flag is claimed, so missing or oversized text is
		// rejected without touching pickerOpen.
		try {
			bytes(call.getString("text"));
		} catch (Exception error) {
			call.reject(error.getMessage());
			return;
		}
		if (!pickerOpen.compareAndSet(false, true)) {
			call.reject("A file picker is already open.");
			return;
		}
		try {
			AtomicFile file = new AtomicFile(pendingFile());
			FileOutputStream output = file.startWrite();
			try {
				output.write(bytes(call.getString("text")));
				file.finishWrite(output);
			} catch (Exception error) {
				file.failWrite(output);
				throw error;
			}
			// The staged bytes now live in the pending file, so the possibly large string is
			// dropped from the call's data while the picker is open.
			call.getData().remove("text");
		} catch (Exception error) {
			// Releasing the flag on a staging failure keeps later create or pickBackup calls from
			// being refused.
			pickerOpen.set(false);
			call.reject("Could not prepare backup: " + error.getMessage());
			return;
		}
		// Asks for persistable read/write grants on the new document. The suggested title comes
		// from "name", defaulting to "SPino-backup.json".
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_TITLE, call.getString("name", "SPino-backup.json"));
		try {
			startActivityForResult(call, intent, "created");
		} catch (Exception error) {
			pickerOpen.set(false);
			call.reject(error.getMessage());
		}
	}

	@ActivityCallback
	private void created(PluginCall call, ActivityResult result) {
		if (call == null) { pickerOpen.set(false); return; }
		// A cancelled picker or a missing URI resolves with cancelled true instead of rejecting,
		// and the staged file is removed.
		if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
			pickerOpen.set(false);
			new AtomicFile(pendingFile()).delete();
			call.resolve(new JSObject().put("cancelled", true));
			return;
		}
		Uri uri = result.getData().getData();
		new Thread(() -> {
			synchronized (writeLock) {
				try {
					// Keeps only the read and write bits of the returned flags. Both must be
					// present before anything is written, and the grant is persisted so the URI
					// stays usable later.
					int permissions = result.getData().getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					if ((permissions & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0 || (permissions & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0) throw new IOException("This provider did not grant read/write access. Choose another destination.");
					getContext().getContentResolver().takePersistableUriPermission(uri, permissions);
					byte[] current = read(Uri.fromFile(pendingFile()));
					writeVerified(uri, current);
					// The recovery copy is saved only after the verified write, so it matches what
					// the destination now holds.
					recovery(current);
					String name = name(uri);
					String previous = preferences().getString("uri", null);
					// The old grant is released only after the new URI is stored, and only when
					// the URI differs, because releasing the same URI would drop the grant just
					// taken.
					preferences().edit().putString("uri", uri.toString()).putString("name", name).putString("hash", hash(current)).commit();
					if (previous != null && !previous.equals(uri.toString())) release(Uri.parse(previous));
					setupComplete(call.getString("mode", "backup"));
					call.resolve(new JSObject().put("name", name));
				} catch (Exception error) {
					// Every failure here is reported as PROVIDER_ERROR rather than through
					// providerErrorCode.
					call.reject("Backup destination could not be linked: " + error.getMessage(), "PROVIDER_ERROR");
				} finally {
					// Runs on success and failure alike, so the picker flag is freed only once
					// linking has finished.
					new AtomicFile(pendingFile()).delete();
					pickerOpen.set(false);
				}
			}
		}).start();
	}

	@PluginMethod
	public void write(PluginCall call) {
		new Thread(() -> {
			synchronized (writeLock) {
				try {
					Uri uri = destination();
					byte[] stored = read(uri);
					if (!hash(stored).equals(call.getString("expectedHash", ""))) {
						call.reject("This backup changed outside this device. Restore it manually or create a separate backup file; it has not been overwritten.", "CONFLICT");
						return;
					}
					// The new text is checked only after the conflict test. The bytes about to be
					// replaced go to the recovery file before the overwrite, so a failed verify
					// still leaves them on the device.
					byte[] next = bytes(call.getString("text"));
					recovery(stored);
					writeVerified(uri, next);
					// The stored hash advances only after writeVerified succeeds, so it tracks the
					// verified content.
					preferences().edit().putString("hash", hash(next)).commit();
					call.resolve(new JSObject().put("providerAccepted", true));
				} catch (Exception error) {
					call.reject("Backup could not be updated: " + error.getMessage(), providerErrorCode(error));
				}
			}
		}).start();
	}

	@PluginMethod
	public void pickBackup(PluginCall call) {
		if (!pickerOpen.compareAndSet(false, true)) {
			call.reject("A file picker is already open.");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
		boolean link = call.getBoolean("link", false);
		if (link) intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		try {
			startActivityForResult(call, intent, "picked");
		} catch (Exception error) {
			pickerOpen.set(false);
			call.reject(error.getMessage());
		}
	}

	@ActivityCallback
	private void picked(PluginCall call, ActivityResult result) {
		pickerOpen.set(false);
		if (call == null) return;
		// Cancellation resolves with cancelled true; no stored state changes.
		if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
			call.resolve(new JSObject().put("cancelled", true));
			return;
		}
		// Reading and checking run without writeLock; only the preference update below takes it.
		new Thread(() -> {
			try {
				Uri uri = result.getData().getData();
				byte[] data = read(uri);
				if (call.getBoolean("link", false)) {
					// When expectedNotebookId is given, the file must parse as JSON whose
					// cloudBackup.sharedNotebookId equals it. This check runs before any grant is
					// taken or preference changed, so a mismatch keeps the current link. Non-JSON
					// content throws and is reported as PROVIDER_ERROR.
					String expectedNotebook = call.getString("expectedNotebookId");
					if (expectedNotebook != null) {
						JSONObject backup = new JSONObject(new String(data, StandardCharsets.UTF_8)).optJSONObject("cloudBackup");
						if (backup == null || !expectedNotebook.equals(backup.optString("sharedNotebookId"))) throw new IOException("The selected file does not match the notebook QR. Your current connection was kept.");
					}
					int permissions = result.getData().getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					if (permissions != (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) throw new IOException("This provider must grant persistent read/write access for synchronization.");
					getContext().getContentResolver().takePersistableUriPermission(uri, permissions);
					synchronized (writeLock) {
						String previous = preferences().getString("uri", null);
						preferences().edit().putString("uri", uri.toString()).putString("name", name(uri)).putString("hash", hash(data)).commit();
						if (previous != null && !previous.equals(uri.toString())) release(Uri.parse(previous));
					}
					// preserveSyncBase is true only when expectedNotebookId was given and
					// reconnect is true.
					setupComplete("sync", expectedNotebook != null && call.getBoolean("reconnect", false));
				}
				// The returned hash equals the stored "hash" after linking, so it can be passed as
				// expectedHash to write.
				call.resolve(new JSObject().put("text", new String(data, StandardCharsets.UTF_8)).put("name", name(uri)).put("hash", hash(data)));
			} catch (Exception error) {
				call.reject("Backup could not be read: " + error.getMessage(), providerErrorCode(error));
			}
		}).start();
	}

	@PluginMethod
	public void readLinked(PluginCall call) {
		new Thread(() -> {
			synchronized (writeLock) {
				try {
					byte[] data = read(destination());
					call.resolve(new JSObject().put("text", new String(data, StandardCharsets.UTF_8)).put("hash", hash(data)));
				} catch (Exception error) {
					call.reject("Shared notebook could not be read: " + error.getMessage(), providerErrorCode(error));
				}
			}
		}).start();
	}

	@PluginMethod
	public void saveRecovery(PluginCall call) {
		new Thread(() -> {
			synchronized (writeLock) {
				try {
					recovery(bytes(call.getString("text")));
					call.resolve();
				} catch (Exception error) {
					call.reject("Local recovery copy could not be saved: " + error.getMessage());
				}
			}
		}).start();
	}

	@PluginMethod
	public void readRecovery(PluginCall call) {
		new Thread(() -> {
			try {
				byte[] data = read(Uri.fromFile(recoveryFile()));
				call.resolve(new JSObject().put("text", new String(data, StandardCharsets.UTF_8)));
			} catch (Exception error) {
				call.reject("No readable local recovery copy is available.");
			}
		}).start();
	}

	@PluginMethod
	public void clearRecovery(PluginCall call) {
		new Thread(() -> {
			synchronized (writeLock) {
				new AtomicFile(recoveryFile()).delete();
				call.resolve();
			}
		}).start();
	}

	/**
	 * Errors are ignored, so an already released or missing grant does not fail the caller.
	 */
	private void release(Uri uri) {
		try {
			getContext().getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} catch (Exception ignored) {}
	}

	@PluginMethod
	public void disconnect(PluginCall call) {
		new Thread(() -> {
			synchronized (writeLock) {
				String uri = preferences().getString("uri", null);
				preferences().edit().clear().commit();
				if (uri != null) release(Uri.parse(uri));
				call.resolve();
			}
		}).start();
	}
}
