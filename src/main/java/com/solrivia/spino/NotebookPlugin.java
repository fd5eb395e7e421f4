/*
 * Bridges the web layer to Android for the practice screen, window colours, network checks, backup
 * export and import through the system document picker, PDF viewing, guarded downloads and
 * reminder scheduling. Long work runs on fresh threads, and window changes are posted to the UI
 * thread. PDF and score downloads share the transfers map. It keeps one live transfer per id, and
 * cancelDownload uses it to stop a running download. Each download reports progress through
 * downloadProgress events, and its thread removes its own entry when it ends.
 */
package com.solrivia.spino;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "Notebook", permissions = @Permission(alias = "notifications", strings = "android.permission.POST_NOTIFICATIONS"))
public class NotebookPlugin extends Plugin {
  /**
   * Per-download state shared between the download thread and cancelDownload. Both fields are
   * volatile because they are written on one thread and read on another.
   */
  private static class Transfer {
    volatile boolean cancelled;
    volatile HttpURLConnection connection;
  }

  /**
   * Remembers what the web layer asked for, so a pause can drop the keep-on flag and the next
   * resume can restore it.
   */
  private boolean practiceAwakeRequested = false;

  /**
   * Maps a transfer id to its running download; entries are added with putIfAbsent and removed
   * only by the thread that added them.
   */
  private final ConcurrentHashMap<String, Transfer> transfers = new ConcurrentHashMap<>();

  /**
   * The requested state is stored and the window flag changed inside the UI-thread runnable, so
   * both update together before the call resolves.
   */
  @PluginMethod
  public void practiceScreenAwake(PluginCall call) {
    final boolean enabled = call.getBoolean("enabled", false);
    getActivity().runOnUiThread(() -> {
      practiceAwakeRequested = enabled;
      if (enabled) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      call.resolve();
    });
  }

  /**
   * Clears only the window flag, not practiceAwakeRequested, so the screen may sleep while paused
   * and handleOnResume can turn the flag back on.
   */
  @Override
  protected void handleOnPause() {
    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  protected void handleOnResume() {
    if (practiceAwakeRequested) {
      getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  /**
   * With no dark value given, the dark colour is used; the same colour is applied to both the
   * status bar and the navigation bar.
   */
  @PluginMethod
  public void applyAppearance(PluginCall call) {
    final boolean dark = call.getBoolean("dark", true);
    getActivity().runOnUiThread(() -> {
      int color = Color.parseColor(dark ? "#14161a" : "#f3f5fa");
      Window window = getActivity().getWindow();
      window.setStatusBarColor(color);
      window.setNavigationBarColor(color);
      call.resolve();
    });
  }

  /**
   * The host activity must be a MainActivity, because the cast happens on the UI thread before the
   * call is resolved.
   */
  @PluginMethod
  public void scoreFullscreen(PluginCall call) {
    final boolean enabled = call.getBoolean("enabled", false);
    getActivity().runOnUiThread(() -> {
      ((MainActivity) getActivity()).setScoreFullscreen(enabled);
      call.resolve();
    });
  }

  private ConnectivityManager connectivity() {
    return (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  /**
   * True only for a network with internet capability; when wifiOnly is set it must also use Wi-Fi
   * transport and be unmetered, so a metered Wi-Fi hotspot is refused. Missing capabilities count
   * as not allowed.
   */
  private boolean allowed(Network network, boolean wifiOnly) {
    NetworkCapabilities capabilities = connectivity().getNetworkCapabilities(network);
    return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      && (!wifiOnly || (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)));
  }

  /**
   * When the active network has no capabilities, it reports offline and not on Wi-Fi, and counts
   * it as metered.
   */
  @PluginMethod
  public void networkStatus(PluginCall call) {
    Network network = connectivity().getActiveNetwork();
    NetworkCapabilities capabilities = connectivity().getNetworkCapabilities(network);
    call.resolve(new JSObject()
      .put("online", capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
      .put("wifi", capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
      .put("metered", capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)));
  }

  /**
   * Setting the flag stops the read loop at its next chunk, and disconnecting breaks a read that
   * is blocked. An unknown id still resolves.
   */
  @PluginMethod
  public void cancelDownload(PluginCall call) {
    Transfer transfer = transfers.get(call.getString("id", ""));
    if (transfer != null) {
      transfer.cancelled = true;
      if (transfer.connection != null) transfer.connection.disconnect();
    }
    call.resolve();
  }

  /**
   * Reads the whole stream into memory with a byte cap, and closes the stream whether it succeeds
   * or fails. The cap is checked before each write. With a limit of 60,000,000 and 59,995,000
   * bytes held, a full 8192-byte chunk would reach 60,003,192, so it throws. A null stream is
   * treated as an unopenable file.
   */
  private static byte[] readLimited(InputStream input, int limit) throws IOException {
    if (input == null) throw new IOException("No se puede abrir el archivo.");
    try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) != -1) {
        if (output.size() + read > limit) throw new IOException("El archivo supera el tamaño permitido.");
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  /**
   * Validates the text first, then lets the user pick a JSON destination; the default file name
   * applies when none is given. The text is read again in exportResult from the same call.
   */
  @PluginMethod
  public void exportFile(PluginCall call) {
    if (call.getString("text") == null) {
      call.reject("Falta el contenido de la copia.");
      return;
    }
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType("application/json");
    intent.putExtra(Intent.EXTRA_TITLE, call.getString("name", "spino-backup.json"));
    startActivityForResult(call, intent, "exportResult");
  }

  /**
   * A cancelled picker or missing result data resolves with cancelled true rather than rejecting.
   * A null call, where no saved call is available, is ignored.
   */
  @ActivityCallback
  private void exportResult(PluginCall call, ActivityResult result) {
    if (call == null) return;
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
      call.resolve(new JSObject().put("cancelled", true));
      return;
    }
    Uri uri = result.getData().getData();
    // Writing happens off the UI thread. Mode "wt" truncates an existing document so shorter text
    // leaves no old bytes behind.
    new Thread(() -> {
      try (OutputStream output = getContext().getContentResolver().openOutputStream(uri, "wt")) {
        if (output == null) throw new IOException("No se puede escribir en el destino.");
        output.write(call.getString("text").getBytes(StandardCharsets.UTF_8));
        call.resolve();
      } catch (Exception error) {
        call.reject("No se ha podido exportar: " + error.getMessage());
      }
    }).start();
  }

  @PluginMethod
  public void importFile(PluginCall call) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType("*/*");
    startActivityForResult(call, intent, "importResult");
  }

  /**
   * Mirrors exportResult, but reads the chosen document back as UTF-8 text on a background thread.
   */
  @ActivityCallback
  private void importResult(PluginCall call, ActivityResult result) {
    if (call == null) return;
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
      call.resolve(new JSObject().put("cancelled", true));
      return;
    }
    Uri uri = result.getData().getData();
    new Thread(() -> {
      try {
        InputStream input = getContext().getContentResolver().openInputStream(uri);
        // A null stream from the resolver or a document over 60,000,000 bytes ends up in the
        // reject below.
        byte[] bytes = readLimited(input, 60_000_000);
        call.resolve(new JSObject().put("text", new String(bytes, StandardCharsets.UTF_8)));
      } catch (Exception error) {
        call.reject("No se ha podido abrir la copia: " + error.getMessage());
      }
    }).start();
  }

  /**
   * Decodes the base64 body, checks its size and header, and stores it in the cache. It then
   * starts ScoreActivity with only a language extra, so no file reference goes in the intent.
   */
  @PluginMethod
  public void openPDF(PluginCall call) {
    new Thread(() -> {
      try {
        byte[] body = Base64.decode(call.getString("base64", ""), Base64.DEFAULT);
        // Needs 5 to 20,000,000 bytes beginning with the ASCII header %PDF-. Empty or malformed
        // base64 fails here or in the decoder and is rejected.
        if (body.length < 5 || body.length > 20_000_000
          || !new String(body, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-")) {
          throw new IOException("PDF no válido.");
        }
        File directory = new File(getContext().getCacheDir(), "scores");
        directory.mkdirs();
        // A fixed file name is used, so each call overwrites the previous score.
        File file = new File(directory, "partitura.pdf");
        try (FileOutputStream output = new FileOutputStream(file)) {
          output.write(body);
        }
        Intent intent = new Intent(getContext(), ScoreActivity.class);
        // Any language other than exactly "es", including none, becomes "en".
        intent.putExtra("language", "es".equals(call.getString("language")) ? "es" : "en");
        getActivity().runOnUiThread(() -> {
          try {
            getActivity().startActivity(intent);
            call.resolve();
          } catch (Exception error) {
            call.reject("No se pudo abrir la partitura.");
          }
        });
      } catch (Exception error) {
        call.reject(error.getMessage());
      }
    }).start();
  }

  /**
   * Downloads a PDF into memory and resolves with it as base64. The same id cannot run twice at
   * once; the default id is "preview".
   */
  @PluginMethod
  public void downloadPDF(PluginCall call) {
    final String id = call.getString("id", "preview");
    final Transfer transfer = new Transfer();
    if (transfers.putIfAbsent(id, transfer) != null) {
      call.reject("La descarga ya está en curso.");
      return;
    }
    new Thread(() -> {
      Network network = null;
      HttpURLConnection connection = null;
      boolean wifiOnly = call.getBoolean("wifiOnly", true);
      try {
        network = connectivity().getActiveNetwork();
        if (!allowed(network, wifiOnly)) throw new IOException(wifiOnly ? "WIFI_REQUIRED" : "Sin conexión.");
        URL url = new URL(call.getString("url", ""));
        // Only PDFs from the Mutopia archive are accepted.
        if (!url.getProtocol().equals("https")
          || !url.getHost().equals("www.mutopiaproject.org")
          || !url.getPath().startsWith("/ftp/")) {
          throw new IOException("Fuente de descarga no admitida.");
        }
        connection = (HttpURLConnection) network.openConnection(url);
        transfer.connection = connection;
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        // Redirects are not followed, so a 3xx reply fails the status check below instead of
        // leaving the approved host.
        connection.setInstanceFollowRedirects(false);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException("La fuente no está disponible. Reintenta más tarde.");
        }
        // An unknown length of -1 becomes 0, and progress events then report total 0.
        long total = Math.max(0, connection.getContentLengthLong());
        if (total > 20_000_000) throw new IOException("El PDF supera 20 MB.");
        try (InputStream input = connection.getInputStream();
          ByteArrayOutputStream output = new ByteArrayOutputStream()) {
          byte[] buffer = new byte[8192];
          int read;
          long lastEvent = 0;
          while ((read = input.read(buffer)) != -1) {
            // The network rule is checked again on every chunk, so moving from Wi-Fi to mobile
            // data mid-download aborts a wifiOnly transfer.
            if (transfer.cancelled) throw new IOException("Descarga pausada.");
            if (!allowed(network, wifiOnly)) {
              throw new IOException(wifiOnly ? "WIFI_REQUIRED" : "Sin conexión.");
            }
            if (output.size() + read > 20_000_000) throw new IOException("El PDF supera 20 MB.");
            output.write(buffer, 0, read);
            long now = System.currentTimeMillis();
            // Progress events are throttled to at most one per 100 ms. Because lastEvent starts at
            // 0, the first chunk always emits one.
            if (now - lastEvent > 100) {
              notifyListeners("downloadProgress", new JSObject()
                .put("id", id).put("loaded", output.size()).put("total", total));
              lastEvent = now;
            }
          }
          byte[] body = output.toByteArray();
          // Checked again because a cancel can land after the last read.
          if (transfer.cancelled) throw new IOException("Descarga pausada.");
          if (body.length < 5 || !new String(body, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-")) {
            throw new IOException("La fuente no ha devuelto un PDF.");
          }
          call.resolve(new JSObject().put("base64", Base64.encodeToString(body, Base64.NO_WRAP)));
        }
      } catch (Exception error) {
        // When not cancelled and wifiOnly is set, any failure while the network no longer meets
        // the Wi-Fi rule is reported as WIFI_REQUIRED, whatever the original error was.
        call.reject("No se pudo descargar: "
          + (transfer.cancelled ? error.getMessage() : (!wifiOnly || allowed(network, true)) ? error.getMessage() : "WIFI_REQUIRED"));
      } finally {
        if (connection != null) connection.disconnect();
        // The two-argument remove drops the entry only if it still maps to this transfer.
        transfers.remove(id, transfer);
      }
    }).start();
  }

  /**
   * Unlike downloadPDF, this always resolves. It reports success with complete true, and failure
   * with complete false plus an error, a retry time and any resumable partial copy.
   */
  @PluginMethod
  public void downloadScore(PluginCall call) {
    final String id = call.getString("id", "score");
    final Transfer transfer = new Transfer();
    if (transfers.putIfAbsent(id, transfer) != null) {
      call.reject("This score transfer is already running.");
      return;
    }
    new Thread(() -> {
      Network network = null;
      HttpURLConnection connection = null;
      boolean wifiOnly = call.getBoolean("wifiOnly", true);
      String sourceUrl = call.getString("url", "");
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      JSObject partial = call.getObject("partial", null);
      int status = 0;
      String error = null;
      String validator = null;
      long retryAt = 0;
      try {
        // Looked up first, so that a refusal below is not reported as WIFI_REQUIRED on an allowed network.
        network = connectivity().getActiveNetwork();
        URL url = new URL(sourceUrl);
        // Only pinned commits of the approved score repositories, without encoded or relative path tricks.
        boolean approved = url.getProtocol().equals("https")
          && url.getHost().equals("raw.githubusercontent.com")
          && url.getPort() == -1
          && url.getUserInfo() == null
          && url.getQuery() == null
          && url.getRef() == null
          && url.getPath().matches("/(musetrainer/library|OpenScore/Lieder)/[a-f0-9]{40}/.+\\.(mxl|xml|musicxml)")
          && !url.getPath().matches(".*(?i)(%2e|%2f|%5c|/\\.\\./).*");
        if (!approved) throw new IOException("This score source is not approved for acquisition.");

        if (!allowed(network, wifiOnly)) throw new IOException(wifiOnly ? "WIFI_REQUIRED" : "Offline.");

        byte[] storedPartial = null;
        String previousValidator = null;
        // A stored partial is reused only for the same URL and with a non-empty validator;
        // otherwise the download starts from byte zero.
        if (partial != null && sourceUrl.equals(partial.optString("url")) && !partial.optString("validator").isEmpty()) {
          storedPartial = Base64.decode(partial.optString("base64"), Base64.DEFAULT);
          previousValidator = partial.optString("validator");
          if (storedPartial.length > 25_000_000) throw new IOException("Invalid partial score size.");
        }
        connection = (HttpURLConnection) network.openConnection(url);
        transfer.connection = connection;
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        // Resume the stored partial copy only if the server still has the same version.
        if (storedPartial != null && storedPartial.length > 0) {
          connection.setRequestProperty("Range", "bytes=" + storedPartial.length + "-");
          // If-Range makes the server send the whole file with 200 when the validator no longer
          // matches. In that case storedPartial is never written into output.
          connection.setRequestProperty("If-Range", previousValidator);
        }

        status = connection.getResponseCode();
        String retryAfter = connection.getHeaderField("Retry-After");
        // A numeric value is seconds from now, so 120 gives now plus 120,000 ms. Otherwise it is
        // parsed as an RFC 1123 date, and anything unparseable leaves 0, which is reported as
        // null.
        if (retryAfter != null) {
          try { retryAt = System.currentTimeMillis() + Long.parseLong(retryAfter) * 1000L; }
          catch (NumberFormatException ignored) {
            try { retryAt = ZonedDateTime.parse(retryAfter, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli(); }
            catch (Exception ignoredDate) { retryAt = 0; }
          }
        }
        if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) throw new IOException("HTTP " + status + ": score acquisition failed.");

        validator = connection.getHeaderField("ETag");
        // Weak ETags are dropped because If-Range needs a strong validator, and Last-Modified is
        // used instead.
        if (validator != null && validator.startsWith("W/")) validator = null;
        if (validator == null) validator = connection.getHeaderField("Last-Modified");
        long total = 0;
        // Example: with 1000 stored bytes, "bytes 1000-4999/5000" passes, because the start equals
        // 1000 and the end equals 5000 minus 1. Total becomes 5000, and the 1000 bytes are
        // preloaded so that 4000 more complete it.
        if (status == HttpURLConnection.HTTP_PARTIAL) {
          Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)")
            .matcher(String.valueOf(connection.getHeaderField("Content-Range")));
          if (storedPartial == null || !range.matches() || Long.parseLong(range.group(1)) != storedPartial.length
            || Long.parseLong(range.group(2)) != Long.parseLong(range.group(3)) - 1
            || Long.parseLong(range.group(3)) > 25_000_000 || !previousValidator.equals(validator)) {
            // Clearing partial, while output is still empty, means the failure result carries no
            // partial, so the next attempt starts over.
            partial = null;
            throw new IOException("Invalid partial response; restart the download.");
          }
          total = Long.parseLong(range.group(3));
          output.write(storedPartial);
        }
        long contentLength = connection.getContentLengthLong();
        // For a 200 reply, output is still empty, so total is just the content length. An unknown
        // length leaves total at 0, which skips the completeness check below.
        if (total <= 0) total = contentLength < 0 ? 0 : contentLength + output.size();
        String mimeType = String.valueOf(connection.getContentType());
        // HTML or JSON content types are refused, so an error page is not stored as a score.
        if (total > 25_000_000 || mimeType.contains("text/html") || mimeType.contains("application/json"))
          throw new IOException("The source returned an oversized file or a non-score response.");

        try (InputStream input = connection.getInputStream()) {
          byte[] buffer = new byte[8192];
          int read;
          long lastEvent = 0;
          while ((read = input.read(buffer)) != -1) {
            if (transfer.cancelled) throw new IOException("Download paused.");
            if (!allowed(network, wifiOnly)) throw new IOException(wifiOnly ? "WIFI_REQUIRED" : "Offline.");
            if (output.size() + read > 25_000_000) throw new IOException("The score exceeds 25 MB.");
            output.write(buffer, 0, read);
            long now = System.currentTimeMillis();
            if (now - lastEvent > 100) {
              notifyListeners("downloadProgress", new JSObject().put("id", id)
                .put("loaded", output.size()).put("total", total));
              lastEvent = now;
            }
          }
        }
        if (transfer.cancelled) throw new IOException("Download paused.");
        // A stream that ended early, such as 4800 of 5000 bytes, fails here and its bytes become
        // the next partial.
        if (total > 0 && output.size() != total) throw new IOException("Incomplete score response.");
        call.resolve(new JSObject()
          .put("complete", true)
          .put("base64", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP))
          .put("url", sourceUrl).put("finalUrl", sourceUrl)
          .put("httpStatus", status).put("validator", validator)
          .put("bytes", output.size()).put("downloadedAt", Instant.now().toString()));
      } catch (Exception transferError) {
        // Uses the same WIFI_REQUIRED rewriting rule as downloadPDF.
        error = transfer.cancelled ? transferError.getMessage()
          : (!wifiOnly || allowed(network, true)) ? transferError.getMessage() : "WIFI_REQUIRED";
        // Keep what was received so a later attempt can resume it.
        JSObject nextPartial = partial;
        // A new partial needs received bytes and a validator. Without them the incoming partial is
        // passed back unchanged, or null when it was cleared above.
        if (output.size() > 0 && validator != null) {
          nextPartial = new JSObject().put("url", sourceUrl).put("validator", validator)
            .put("base64", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP));
        }
        call.resolve(new JSObject()
          .put("complete", false).put("error", error).put("httpStatus", status)
          .put("finalUrl", sourceUrl)
          .put("nextAttemptAt", retryAt > 0 ? retryAt : null)
          .put("partial", nextPartial));
      } finally {
        if (connection != null) connection.disconnect();
        transfers.remove(id, transfer);
      }
    }).start();
  }

  /**
   * Asks for the notification permission only on Android 13 or later, and only when the caller
   * requests it and it is not yet granted. Otherwise it schedules at once.
   */
  @PluginMethod
  public void reminders(PluginCall call) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && call.getBoolean("requestPermission", false)
      && getPermissionState("notifications") != PermissionState.GRANTED) {
      requestPermissionForAlias("notifications", call, "notificationPermission");
      return;
    }
    schedule(call);
  }

  /**
   * Schedules whether or not permission was granted; the enabled flag in the result shows the
   * outcome.
   */
  @PermissionCallback
  private void notificationPermission(PluginCall call) {
    schedule(call);
  }

  /**
   * Passes the items array to ReminderReceiver.replace, or an empty array when none is given. It
   * resolves with whether notifications are currently enabled for the app.
   */
  private void schedule(PluginCall call) {
    try {
      JSArray items = call.getArray("items", new JSArray());
      ReminderReceiver.replace(getContext(), items);
      call.resolve(new JSObject().put(
        "enabled", NotificationManagerCompat.from(getContext()).areNotificationsEnabled()));
    } catch (Exception error) {
      call.reject("No se pudieron programar los avisos.", error);
    }
  }
}
