/*
 * Stages a recording or zip archive from the web layer in the app cache and then hands it to the
 * Android share sheet, a save-as document picker or a local backup archive. The expected order is
 * begin, which checks the request and creates an empty file under a random token directory, then
 * writeChunk calls that append base64 data strictly in sequence, then exactly one of share, save
 * or saveAutomatic once the file reaches its declared size, or abort. Every read and write of the
 * transfers map happens in tasks on the single worker thread, so the map is never locked. The
 * volatile presenting flag, which is also written on the UI thread, lets only one system dialog be
 * open at a time.
 */
package com.solrivia.spino;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "MediaShare", permissions = @Permission(alias = "storage", strings = "android.permission.WRITE_EXTERNAL_STORAGE"))
public class MediaSharePlugin extends Plugin {
  /**
   * The largest decoded chunk is 256 KiB; writeChunk also bounds the base64 text from this value
   * before decoding it.
   */
  private static final int CHUNK = 256 * 1024;
  private static final long LIMIT = 250L * 1024L * 1024L;
  private static final long DAY_MS = 24L * 60L * 60L * 1000L;
  /**
   * Free space kept beyond the file itself, so a 100 MiB recording needs 108 MiB usable in the
   * cache.
   */
  private static final long RESERVE_BYTES = 8L * 1024L * 1024L;
  /**
   * Limits how many staged transfers can exist at once; begin refuses a third until one is
   * removed.
   */
  private static final int MAX_TRANSFERS = 2;

  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final HashMap<String, Transfer> transfers = new HashMap<>();
  private volatile boolean presenting = false;

  /**
   * finished is set once a handoff starts, which makes writeChunk and any second handoff fail and
   * makes abort keep the file on disk.
   */
  private static class Transfer {
    final File file;
    final long size;
    final String mime;
    boolean finished = false;

    Transfer(File file, long size, String mime) {
      this.file = file;
      this.size = size;
      this.mime = mime;
    }
  }

  private File shareDirectory() throws IOException {
    File directory = new File(getContext().getCacheDir(), "spino-share");
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("Share cache unavailable.");
    }
    return directory;
  }

  /**
   * Deletes token directories older than a day that are not in the transfers map, one level deep.
   * These include shares whose chooser opened, because share drops the map entry but leaves the
   * file for the receiving app to read.
   */
  private void cleanup(File directory) {
    File[] children = directory.listFiles();
    if (children == null) return;
    long cutoff = System.currentTimeMillis() - DAY_MS;
    for (File child : children) {
      if (child.lastModified() >= cutoff || transfers.containsKey(child.getName())) continue;
      File[] files = child.listFiles();
      if (files != null) for (File file : files) file.delete();
      child.delete();
    }
  }

  /**
   * Accepts only finite whole numbers: 1024.0 returns 1024, but 1024.5 fails because longValue
   * gives 1024, which differs from the double.
   */
  private static long readLong(PluginCall call, String name) throws IOException {
    Object raw = call.getData().opt(name);
    if (!(raw instanceof Number)) throw new IOException("Missing share size.");
    Number value = (Number) raw;
    long rounded = value.longValue();
    if (!Double.isFinite(value.doubleValue()) || value.doubleValue() != rounded) {
      throw new IOException("Invalid share size.");
    }
    return rounded;
  }

  private Transfer transfer(PluginCall call) throws IOException {
    // A missing token becomes an empty key, which never matches a UUID, so the call is rejected as
    // expired.
    Transfer transfer = transfers.get(call.getString("token", ""));
    if (transfer == null) throw new IOException("Share expired. Try again.");
    return transfer;
  }

  @PluginMethod
  public void begin(PluginCall call) {
    worker.execute(() -> {
      try {
        long size = readLong(call, "size");
        String mime = call.getString("mimeType", "");
        String name = call.getString("name", "");
        // Size must be from 1 byte to 250 MiB, the type must be zip or a listed audio or video
        // format, and the name must be a single path segment of at most 200 characters.
        if (
          size < 1 ||
          size > LIMIT ||
          !(
            mime.equals("application/zip") ||
            mime.matches("(audio|video)/(webm|mp4|ogg|wav|x-wav|mpeg|midi)")
          ) ||
          name.isEmpty() ||
          name.length() > 200 ||
          name.contains("/") ||
          name.contains("\\") ||
          name.equals(".") ||
          name.equals("..")
        ) {
          throw new IOException("Invalid recording share.");
        }
        File directory = shareDirectory();
        // Stale directories are removed before the space check so that their bytes count as free.
        cleanup(directory);
        if (directory.getUsableSpace() < RESERVE_BYTES + size) {
          throw new IOException("Not enough temporary space to share this recording.");
        }
        if (transfers.size() >= MAX_TRANSFERS) {
          throw new IOException("Another recording is being prepared.");
        }
        String token = UUID.randomUUID().toString();
        // Each transfer gets its own directory, so the caller's file name can be kept unchanged
        // without clashing with another transfer.
        File transferDirectory = new File(directory, token);
        if (!transferDirectory.mkdir()) throw new IOException("Share cache unavailable.");
        File temporary = new File(transferDirectory, name);
        if (!temporary.createNewFile()) {
          transferDirectory.delete();
          throw new IOException("Share cache unavailable.");
        }
        transfers.put(token, new Transfer(temporary, size, mime));
        call.resolve(new JSObject().put("token", token));
      } catch (Exception error) {
        call.reject(error.getMessage());
      }
    });
  }

  @PluginMethod
  public void writeChunk(PluginCall call) {
    worker.execute(() -> {
      try {
        Transfer transfer = transfer(call);
        long offset = readLong(call, "offset");
        String base64 = call.getString("base64", "");
        if (
          transfer.finished ||
          offset < 0 ||
          base64.length() > ((CHUNK + 2) / 3) * 4
        ) {
          throw new IOException("Invalid share chunk.");
        }
        byte[] decoded = Base64.decode(base64, Base64.NO_WRAP);
        if (
          decoded.length < 1 ||
          decoded.length > CHUNK ||
          offset != transfer.file.length() ||
          offset + decoded.length > transfer.size
        ) {
          throw new IOException("Invalid share offset.");
        }
        try (FileOutputStream output = new FileOutputStream(transfer.file, true)) {
          output.write(decoded);
        }
        call.resolve();
      } catch (Exception error) {
        call.reject(error.getMessage());
      }
    });
  }

  @PluginMethod
  public void share(PluginCall call) {
    worker.execute(() -> {
      try {
        Transfer transfer = transfer(call);
        if (transfer.finished || transfer.file.length() != transfer.size || presenting) {
          throw new IOException("Recording is not ready to share.");
        }
        // The authority is the package name plus ".fileprovider"; the file must lie under a path
        // that provider exposes.
        Uri uri = FileProvider.getUriForFile(
          getContext(),
          getContext().getPackageName() + ".fileprovider",
          transfer.file
        );
        Intent share = new Intent(Intent.ACTION_SEND)
          .setType(transfer.mime)
          .putExtra(Intent.EXTRA_STREAM, uri)
          .putExtra(Intent.EXTRA_SUBJECT, call.getString("title", "SPino"));
        // The URI is set as clip data and given a read grant so the app picked in the chooser can
        // open it.
        share.setClipData(ClipData.newRawUri(transfer.file.getName(), uri));
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(
          share,
          call.getString("dialogTitle", "Share recording")
        );
        // Both flags are set before the switch to the UI thread, so a share or save that is
        // already queued on the worker sees them and is refused.
        transfer.finished = true;
        presenting = true;
        getActivity().runOnUiThread(() -> {
          try {
            getActivity().startActivity(chooser);
            // Resolution goes back to the worker so the map entry is removed on that thread; the
            // file itself is left for cleanup.
            worker.execute(() -> {
              transfers.remove(call.getString("token", ""));
              presenting = false;
              call.resolve(new JSObject().put("launched", true));
            });
          } catch (Exception error) {
            presenting = false;
            // Clearing finished on failure lets the caller try to share the same staged file
            // again.
            transfer.finished = false;
            call.reject("Could not open Android sharing.");
          }
        });
      } catch (Exception error) {
        call.reject(error.getMessage());
      }
    });
  }

  private void discard(String token) {
    Transfer transfer = transfers.remove(token);
    if (transfer != null) {
      transfer.file.delete();
      // The token directory is removed after its file; the delete succeeds only if the directory
      // is empty.
      transfer.file.getParentFile().delete();
    }
  }

  @PluginMethod
  public void save(PluginCall call) {
    worker.execute(() -> {
      try {
        Transfer transfer = transfer(call);
        if (transfer.finished || transfer.file.length() != transfer.size || presenting) {
          throw new IOException("The file is not ready to save.");
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType(transfer.mime)
          .putExtra(Intent.EXTRA_TITLE, transfer.file.getName());
        transfer.finished = true;
        presenting = true;
        getActivity().runOnUiThread(() -> {
          try {
            startActivityForResult(call, intent, "saveResult");
          } catch (Exception error) {
            worker.execute(() -> {
              presenting = false;
              discard(call.getString("token", ""));
              call.reject("Could not open the file save dialog.");
            });
          }
        });
      } catch (Exception error) {
        call.reject(error.getMessage());
      }
    });
  }

  /**
   * Runs when the document picker returns; a null call only clears the dialog flag, since there is
   * no token to look up.
   */
  @ActivityCallback
  private void saveResult(PluginCall call, ActivityResult result) {
    if (call == null) {
      presenting = false;
      return;
    }
    worker.execute(() -> {
      String token = call.getString("token", "");
      try {
        Uri uri = result.getData() == null ? null : result.getData().getData();
        if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
          // A cancelled picker still runs the finally block below, so the staged file is deleted
          // and a new save needs a new begin.
          call.resolve(new JSObject().put("cancelled", true));
          return;
        }
        Transfer transfer = transfer(call);
        // The output stream is passed as a supplier, so DocumentExport opens the chosen document
        // itself; the declared size is passed along with the input file.
        long bytes = DocumentExport.write(
          new FileInputStream(transfer.file),
          () -> getContext().getContentResolver().openOutputStream(uri, "w"),
          transfer.size
        );
        call.resolve(new JSObject().put("saved", true).put("bytes", bytes));
      } catch (Exception error) {
        call.reject("Could not save the file. Choose a destination and try again.", "SAVE_FAILED", error);
      } finally {
        discard(token);
        presenting = false;
      }
    });
  }

  @PluginMethod
  public void saveAutomatic(PluginCall call) {
    // Before Android 10, the shared Download folder needs the storage permission.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && getPermissionState("storage") != PermissionState.GRANTED) {
      // storagePermission runs after the user answers and calls this method again if access was
      // granted.
      requestPermissionForAlias("storage", call, "storagePermission");
      return;
    }
    worker.execute(() -> {
      String token = call.getString("token", "");
      try {
        Transfer transfer = transfer(call);
        // Only zip archives can be saved automatically, and only once they are fully written and
        // not already handed off.
        if (
          transfer.finished ||
          !transfer.mime.equals("application/zip") ||
          transfer.file.length() != transfer.size
        ) {
          throw new IOException("The file is not ready to save.");
        }
        transfer.finished = true;
        Uri uri = new LocalBackupArchive(getContext()).save(
          transfer.file,
          transfer.size,
          call.getString("notebookId", "")
        );
        call.resolve(new JSObject().put("saved", true).put("bytes", transfer.size).put("uri", uri.toString()));
      } catch (Exception error) {
        call.reject("Could not save the automatic backup on this device.", "SAVE_FAILED", error);
      } finally {
        // The staged copy is deleted whether the archive save succeeded or failed.
        discard(token);
      }
    });
  }

  @PermissionCallback
  private void storagePermission(PluginCall call) {
    if (getPermissionState("storage") == PermissionState.GRANTED) { saveAutomatic(call); return; }
    // On denial the staged file is discarded on the worker thread, which owns the map.
    worker.execute(() -> discard(call.getString("token", "")));
    call.reject("Storage permission denied", "SAVE_FAILED");
  }

  @PluginMethod
  public void commitAutomatic(PluginCall call) {
    worker.execute(() -> {
      try {
        // The URI string comes from the saveAutomatic result; an empty string parses to an empty
        // Uri, and the call passes that on unchanged.
        new LocalBackupArchive(getContext()).commit(
          call.getString("notebookId", ""),
          Uri.parse(call.getString("uri", ""))
        );
        call.resolve();
      } catch (Exception error) {
        call.reject("Could not finish automatic backup retention.", "SAVE_FAILED", error);
      }
    });
  }

  @PluginMethod
  public void abort(PluginCall call) {
    worker.execute(() -> {
      Transfer transfer = transfers.remove(call.getString("token", ""));
      // A finished transfer's file is kept because a share target or an open save may still be
      // using it; cleanup removes it later.
      if (transfer != null && !transfer.finished) {
        transfer.file.delete();
        transfer.file.getParentFile().delete();
      }
      call.resolve();
    });
  }

  @Override
  protected void handleOnDestroy() {
    // Interrupts the running task and drops any queued tasks, so calls still waiting in the queue
    // are never resolved or rejected.
    worker.shutdownNow();
  }
}
