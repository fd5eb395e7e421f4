/*
 * Copies a finished backup zip into the public Downloads folder under SPino backups/<identity>,
 * checks the copy by SHA-256, and keeps a list of archives for each notebook in private
 * preferences. save writes and verifies the copy and records it under a pending key. commit must
 * then be called with the same identity and uri to move it into the notebook's list and prune that
 * list to seven entries. Before Android 10 the file is written directly; from Android 10 on it
 * goes through MediaStore, hidden while pending.
 */
package com.solrivia.spino;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONArray;

final class LocalBackupArchive {
    private final Context context;
    /**
     * Holds two kinds of keys: pending.<uri> mapped to the identity, written by save, and
     * archives.<identity> holding a JSON array of uri strings, oldest first.
     */
    private final SharedPreferences settings;

    LocalBackupArchive(Context context) {
        this.context = context;
        settings = context.getSharedPreferences("spino-local-backup-archives", Context.MODE_PRIVATE);
    }

    private static void validate(String identity) throws IOException {
        // Only word characters and dashes are allowed, so the identity stays a single folder name
        // and key suffix.
        if (identity == null || !identity.matches("[\\w-]{1,180}")) {
            throw new IOException("Invalid notebook identity.");
        }
    }

    private static byte[] hash(InputStream input) throws Exception {
        try (input) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int count; (count = input.read(buffer)) != -1;) {
                // Interruption is checked between chunks, so a cancelled backup stops hashing a
                // large file promptly.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                digest.update(buffer, 0, count);
            }
            return digest.digest();
        }
    }

    Uri save(File source, long size, String identity) throws Exception {
        validate(identity);
        // The given size must match the file on disk; for example a 1,024-byte file passed with
        // size 1,000 is refused before anything is written.
        if (!source.getName().endsWith(".zip") || source.length() != size) {
            throw new IOException("Invalid backup archive.");
        }
        ContentResolver resolver = context.getContentResolver();
        Uri target = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (root == null) throw new IOException("Backup folder unavailable.");
                File directory = new File(root, "SPino backups/" + identity);
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Backup folder unavailable.");
                }
                File file = new File(directory, source.getName());
                // createNewFile fails if the name exists, so an earlier backup is never
                // overwritten; target is set only after this, so the cleanup cannot delete that
                // existing file.
                if (!file.createNewFile()) throw new IOException("A backup with this name already exists.");
                target = Uri.fromFile(file);
                DocumentExport.write(
                    new FileInputStream(source),
                    () -> new FileOutputStream(file),
                    size
                );
                // Both files are read again and their digests compared, which catches a short or
                // corrupted copy.
                if (!Arrays.equals(hash(new FileInputStream(source)), hash(new FileInputStream(file)))) {
                    throw new IOException("Backup checksum mismatch.");
                }
            } else {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, "application/zip");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/SPino backups/" + identity + "/");
                // IS_PENDING hides the entry until the checksum passes and the flag is cleared
                // below.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri inserted = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                // target is assigned before the null check so any later failure removes the
                // inserted entry in the catch.
                target = inserted;
                if (inserted == null) throw new IOException("Backup folder unavailable.");
                DocumentExport.write(
                    new FileInputStream(source),
                    () -> resolver.openOutputStream(inserted, "w"),
                    size
                );
                if (!Arrays.equals(hash(new FileInputStream(source)), hash(resolver.openInputStream(inserted)))) {
                    throw new IOException("Backup checksum mismatch.");
                }
                values = new ContentValues();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                if (resolver.update(inserted, values, null, null) != 1) {
                    throw new IOException("Could not finish the backup archive.");
                }
            }
            // The pending key is what lets commit accept this uri; it is written last, so a failed
            // save never leaves one.
            if (!settings.edit().putString("pending." + target, identity).commit()) {
                throw new IOException("Could not record the backup archive.");
            }
            return target;
        } catch (Exception error) {
            // Best-effort removal of a partial copy; a failure here is swallowed so the original
            // error is rethrown.
            if (target != null) {
                try {
                    delete(target);
                } catch (Exception ignored) {}
            }
            throw error;
        }
    }

    private void delete(Uri archive) throws IOException {
        // Archives saved before Android 10 are file uris and are deleted from disk; others are
        // MediaStore entries deleted through the resolver.
        if ("file".equals(archive.getScheme())) {
            File file = new File(archive.getPath());
            if (file.exists() && !file.delete()) {
                throw new IOException("Could not remove an old backup.");
            }
        } else {
            context.getContentResolver().delete(archive, null, null);
        }
    }

    void commit(String identity, Uri archive) throws Exception {
        validate(identity);
        String key = "archives." + identity;
        JSONArray stored = new JSONArray(settings.getString(key, "[]"));
        JSONArray next = new JSONArray();
        boolean found = false;
        // Copies the stored list and notes whether this uri is already in it, so committing the
        // same uri twice does not add it twice.
        for (int index = 0; index < stored.length(); index++) {
            String value = stored.getString(index);
            if (value.equals(archive.toString())) found = true;
            next.put(value);
        }
        if (!found) {
            // A new uri is accepted only if save recorded it for this same identity.
            if (!identity.equals(settings.getString("pending." + archive, ""))) {
                throw new IOException("Backup archive unavailable.");
            }
            next.put(archive.toString());
        }
        // Records the full list and drops the pending key before any deletion, so a failure while
        // pruning still leaves every archive listed.
        if (!settings.edit().putString(key, next.toString()).remove("pending." + archive).commit()) {
            throw new IOException("Could not record the backup archive.");
        }
        // Keep only the newest seven archives.
        JSONArray keep = new JSONArray();
        for (int index = 0; index < next.length(); index++) {
            // With eight entries, 8 - 7 = 1, so index 0 (the oldest) is deleted and indices 1 to 7
            // are kept.
            if (index < next.length() - 7) delete(Uri.parse(next.getString(index)));
            else keep.put(next.getString(index));
        }
        // Written only after every deletion succeeds; if a delete throws, the longer list stays
        // recorded and the next commit prunes it again.
        if (!settings.edit().putString(key, keep.toString()).commit()) {
            throw new IOException("Could not record backup retention.");
        }
    }
}
