/*
 * Moves recordings between the app's cache directory and Google Drive for a Capacitor web layer.
 * useNotebookAccount must succeed first: it stores the access token and account id that access()
 * checks before request and download. Uploads are built in two phases: stageChunk appends Base64
 * chunks into a stage file that becomes a SHA-256-named source, then request streams byte ranges
 * of that source to Drive endpoints the caller supplies. download resumes a ranged GET into a
 * partial file and renames it only after size and hash match, and release deletes cached files.
 * All transfers share one worker thread, the pause flag and the last opened connection.
 */
package com.solrivia.spino;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "DriveMedia")
public class DriveMediaPlugin extends Plugin {
  private static final String SCOPE = "https://www.googleapis.com/auth/drive.file";
  /**
   * 262144 bytes, the upper bound both for one staged Base64 chunk after decoding and for one
   * uploaded byte range in request.
   */
  private static final int CHUNK = 256 * 1024;
  /**
   * 262144000 bytes, the largest total accepted for a staged recording or a download.
   */
  private static final long LIMIT = 250L * 1024 * 1024;
  /**
   * One thread, so request, stageChunk, download and release run one at a time in submission order
   * and never touch the same cache file at once; readState and writeState do not use it.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Volatile because these are written from the UI-thread authorization listener and the plugin
   * call thread but read on the worker; a null token means access() rejects until reauthorization.
   */
  private volatile String token = null, accountId = null; private volatile boolean paused = false, wifiOnly = true;
  /**
   * Set by connection() for every request it opens, so pause() can disconnect whichever transfer
   * the worker is running.
   */
  private volatile HttpURLConnection activeConnection;

  /**
   * Protected so a subclass can supply a different store holding the connected account's "id" and
   * "email".
   */
  protected SharedPreferences accountPreferences(String accountId) {
    return getContext().getSharedPreferences("spino-drive-account", Context.MODE_PRIVATE);
  }

  /**
   * Subclass hooks: the first names the cache subdirectory for transfer files, the second the
   * preferences file used by readState and writeState.
   */
  protected String transferCacheName() { return "spino-drive-media"; }
  protected String transferStateName() { return "spino-drive-media"; }

  /**
   * The requested id must equal the stored id and an email must be stored. Authorization then runs
   * on the UI thread for that email with only the drive.file scope. The token is kept only when no
   * consent screen is needed, the scope was granted, and the stored id still matches. Success also
   * clears pause and sets wifiOnly, which defaults to true.
   */
  @PluginMethod public void useNotebookAccount(PluginCall call) {
    String requestedId = call.getString("accountId", ""); SharedPreferences preferences = accountPreferences(requestedId);
    String email = preferences.getString("email", "");
    if (requestedId.isEmpty() || !requestedId.equals(preferences.getString("id", "")) || email.isEmpty()) { call.reject("Connect the same Google Drive account first.", "PERMISSION_REQUIRED"); return; }
    getActivity().runOnUiThread(() -> Identity.getAuthorizationClient(getActivity()).authorize(AuthorizationRequest.builder().setAccount(new Account(email, "com.google")).setRequestedScopes(Collections.singletonList(new Scope(SCOPE))).build()).addOnSuccessListener(result -> {
      // The stored account may have changed while authorization was running.
      if (!result.hasResolution() && hasDrivePermission(result) && requestedId.equals(preferences.getString("id", ""))) { token = result.getAccessToken(); accountId = requestedId; wifiOnly = call.getBoolean("wifiOnly", true); paused = false; call.resolve(); }
      else call.reject("Reconnect Google Drive to copy recordings. Local recordings are kept.", "PERMISSION_REQUIRED");
    }).addOnFailureListener(error -> call.reject("Reconnect Google Drive to copy recordings. Local recordings are kept.", "PERMISSION_REQUIRED")));
  }
  /**
   * The flag stays set until useNotebookAccount succeeds again; disconnecting makes the worker's
   * blocked read or write throw, so the running request or download rejects.
   */
  @PluginMethod public void pause(PluginCall call) { paused = true; HttpURLConnection active = activeConnection; if (active != null) active.disconnect(); call.resolve(); }

  /**
   * Created on demand, so callers never need to check that the directory exists.
   */
  private File directory() { File root = new File(getContext().getCacheDir(), transferCacheName()); root.mkdirs(); return root; }
  /**
   * Letters, digits, "_", "." and "-" exclude path separators, and the ".." check rejects names
   * such as "a..b", so every key resolves directly inside directory().
   */
  private File file(String key) throws IOException {
    if (key == null || !key.matches("[a-zA-Z0-9_.-]{1,200}") || key.contains("..")) throw new IOException("Invalid transfer file.");
    return new File(directory(), key);
  }
  // Accepts only finite whole numbers from the call data.
  private long integer(PluginCall call, String key) throws IOException { Object value = call.getData().opt(key); if (!(value instanceof Number)) throw new IOException("Missing numeric transfer field."); long parsed = ((Number) value).longValue(); if (!Double.isFinite(((Number) value).doubleValue()) || ((Number) value).doubleValue() != parsed) throw new IOException("Invalid numeric transfer field."); return parsed; }
  /**
   * Reads in 64 KiB blocks and writes each digest byte as two lowercase hex digits (masking with
   * 255 turns -1 into "ff"), giving the 64-character form the other methods' patterns expect.
   */
  private String hash(File source) throws Exception { MessageDigest digest = MessageDigest.getInstance("SHA-256"); try (InputStream input = new FileInputStream(source)) { byte[] bytes = new byte[65536]; int count; while ((count = input.read(bytes)) != -1) digest.update(bytes, 0, count); } StringBuilder output = new StringBuilder(); for (byte value : digest.digest()) output.append(String.format("%02x", value & 255)); return output.toString(); }
  // Only plain HTTPS Drive file endpoints are allowed.
  private URL endpoint(String raw) throws Exception { URI uri = new URI(raw); if (!"https".equals(uri.getScheme()) || !"www.googleapis.com".equals(uri.getHost()) || uri.getPort() != -1 || uri.getUserInfo() != null || uri.getFragment() != null || !uri.getPath().matches("/(upload/)?drive/v3/files(/[a-zA-Z0-9_-]{1,160})?")) throw new IOException("Invalid Drive endpoint."); return uri.toURL(); }
  /**
   * The active network needs internet capability; in Wi-Fi-only mode it must also be Wi-Fi and
   * unmetered. The returned Network opens the socket, so traffic stays on the network that was
   * checked.
   */
  private Network network() throws IOException { ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE); Network active = cm.getActiveNetwork(); NetworkCapabilities caps = cm.getNetworkCapabilities(active); if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) || (wifiOnly && (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)))) throw new IOException("Recording copies are waiting for the allowed network."); return active; }
  /**
   * Redirects are disabled so a Location header reaches the caller and can be checked by
   * endpoint(); timeouts are 20 s to connect and 60 s per read.
   */
  private HttpURLConnection connection(String raw, String method, String accessToken) throws Exception { if (paused) throw new IOException("Recording copies are paused."); HttpURLConnection value = (HttpURLConnection) network().openConnection(endpoint(raw)); activeConnection = value; value.setConnectTimeout(20000); value.setReadTimeout(60000); value.setInstanceFollowRedirects(false); value.setRequestMethod(method); value.setRequestProperty("Authorization", "Bearer " + accessToken); return value; }
  /**
   * Rejects while paused, without a token, when the caller names another account, or when the
   * stored account changed after authorization.
   */
  private String access(PluginCall call) throws IOException { if (paused || token == null || accountId == null || !accountId.equals(call.getString("accountId")) || !accountId.equals(accountPreferences(accountId).getString("id", ""))) throw new IOException("Reconnect the same Google Drive account."); return token; }
  /**
   * A null stream gives an empty array. The size check runs before each write, so with maximum
   * 1048576, 1048000 bytes held and 8192 more read, it throws instead of buffering.
   */
  private byte[] read(InputStream input, int maximum) throws IOException { if (input == null) return new byte[0]; try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; int count; while ((count = stream.read(buffer)) != -1) { if (output.size() + count > maximum) throw new IOException("Drive response exceeds the transfer limit."); output.write(buffer, 0, count); } return output.toByteArray(); } }
  /**
   * Package-visible and static so the scope check needs no plugin instance.
   */
  static boolean hasDrivePermission(AuthorizationResult result) { return result.getAccessToken() != null && !result.getAccessToken().isEmpty() && result.getGrantedScopes().contains(SCOPE); }

  /**
   * Proxies one Drive call on the worker: method and header names are allowlisted, and the body is
   * either a staged file range, a JSON object, or an empty body for PUT.
   */
  @PluginMethod public void request(PluginCall call) { worker.execute(() -> {
    HttpURLConnection connectionInstance = null;
    try {
      String accessToken = access(call); String method = call.getString("method", "GET"); if (!method.matches("GET|POST|PUT|PATCH")) throw new IOException("Unsupported Drive method.");
      connectionInstance = connection(call.getString("url"), method, accessToken);
      // Names match case-insensitively; any other name, including Authorization, rejects the whole
      // request.
      JSObject headers = call.getObject("headers", new JSObject()); Iterator<String> keys = headers.keys(); while (keys.hasNext()) { String key = keys.next(); if (!key.matches("(?i)Content-Type|Content-Range|X-Upload-Content-Type|X-Upload-Content-Length|Range")) throw new IOException("Unsupported Drive header."); connectionInstance.setRequestProperty(key, headers.getString(key)); }
      String sourceKey = call.getString("fileKey"); JSObject json = call.getObject("json");
      if (sourceKey != null) {
        // fileKey must be a source hash produced by stageChunk. The range must fit inside the
        // file: for a 300000-byte source, offset 262144 with length 37856 passes because 262144 is
        // not above 300000 - 37856, while length 37857 fails. Fixed-length streaming sends exactly
        // length bytes, copied in 32 KiB reads.
        if (!sourceKey.matches("[a-f0-9]{64}")) throw new IOException("Invalid transfer source."); File source = file(sourceKey + ".source"); long offset = integer(call, "offset"), length = integer(call, "length"); if (offset < 0 || length < 1 || length > CHUNK || offset > source.length() - length) throw new IOException("Invalid transfer chunk range."); int size = (int) length; connectionInstance.setDoOutput(true); connectionInstance.setFixedLengthStreamingMode(size); try (RandomAccessFile input = new RandomAccessFile(source, "r"); OutputStream output = connectionInstance.getOutputStream()) { input.seek(offset); byte[] bytes = new byte[32768]; while (size > 0) { int count = input.read(bytes, 0, Math.min(size, bytes.length)); if (count < 0) throw new EOFException(); output.write(bytes, 0, count); size -= count; } }
      } else if (json != null) {
        // Set after the header loop, so this Content-Type replaces any the caller passed; the
        // UTF-8 body may be at most 65536 bytes.
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8); if (bytes.length > 65536) throw new IOException("Drive metadata too large."); connectionInstance.setRequestProperty("Content-Type", "application/json; charset=UTF-8"); connectionInstance.setDoOutput(true); connectionInstance.setFixedLengthStreamingMode(bytes.length); try (OutputStream output = connectionInstance.getOutputStream()) { output.write(bytes); }
      } else if (method.equals("PUT")) { connectionInstance.setDoOutput(true); connectionInstance.setFixedLengthStreamingMode(0); try (OutputStream ignored = connectionInstance.getOutputStream()) { } }
      // A 401 drops the stored token, so later calls fail in access() until useNotebookAccount
      // runs again, and asks Google Play services to forget it so the next authorization returns a
      // new token.
      int status = connectionInstance.getResponseCode(); if (status == HttpURLConnection.HTTP_UNAUTHORIZED) { token = null; Identity.getAuthorizationClient(getActivity()).clearToken(ClearTokenRequest.builder().setToken(accessToken).build()); }
      // A returned Location must itself be a valid Drive endpoint.
      JSObject responseHeaders = new JSObject(); for (String key : new String[] { "Location", "Range", "Content-Range" }) { String value = connectionInstance.getHeaderField(key); if (value != null) { if (key.equals("Location")) endpoint(value); responseHeaders.put(key.toLowerCase(Locale.ROOT), value); } }
      // Error responses read the error stream; bodies up to 1 MiB are read, but only a non-empty
      // 2xx body is parsed as JSON, and one that is not JSON rejects the call. Every failure
      // collapses into the one TRANSFER rejection.
      byte[] response = read(status >= 400 ? connectionInstance.getErrorStream() : connectionInstance.getInputStream(), 1048576); JSObject result = new JSObject().put("status", status).put("headers", responseHeaders); if (response.length > 0 && status >= 200 && status < 300) result.put("json", new JSObject(new String(response, StandardCharsets.UTF_8))); call.resolve(result);
    } catch (Exception error) { call.reject("Drive request could not complete. Reconnect or retry; local recordings are retained.", "TRANSFER"); }
    finally { if (connectionInstance != null) connectionInstance.disconnect(); }
  }); }

  /**
   * Chunks must arrive in order: each offset must equal the stage file's current length, and the
   * resolved "bytes" tells the caller where to continue.
   */
  @PluginMethod public void stageChunk(PluginCall call) { worker.execute(() -> {
    try {
      String id = call.getString("key"), encoded = call.getString("base64", ""); long total = integer(call, "total"), offset = integer(call, "offset");
      // The cap is the Base64 length of one full chunk: 262144 bytes make 87382 three-byte groups,
      // each written as 4 characters, so ((262144 + 2) / 3) * 4 = 349528.
      if (id == null || !id.matches("[a-zA-Z0-9-]{1,80}") || total < 1 || total > LIMIT || offset < 0 || encoded.length() > ((CHUNK + 2) / 3) * 4) throw new IOException("Invalid staging request.");
      // Malformed Base64 makes decode throw, which rejects the call like any other invalid chunk.
      byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP); File stage = file(id + ".stage");
      // With total 300000, a first chunk at offset 0 carries 262144 bytes and a second at offset
      // 262144 carries 37856, ending exactly at total.
      if (bytes.length < 1 || bytes.length > CHUNK || bytes.length + offset > total || stage.length() != offset) throw new IOException("Invalid staging offset.");
      // The sync means the length read on the next call counts only bytes already written to
      // storage.
      try (FileOutputStream output = new FileOutputStream(stage, true)) { output.write(bytes); output.getFD().sync(); }
      JSObject result = new JSObject().put("bytes", stage.length());
      // A complete stage becomes a source file named after its SHA-256.
      if (stage.length() == total) { String digest = hash(stage); File source = file(digest + ".source"); if (source.exists()) { if (source.length() != total || !hash(source).equals(digest)) throw new IOException("Invalid existing review source."); if (!stage.delete()) throw new IOException("Could not finish staging."); } else if (!stage.renameTo(source)) throw new IOException("Could not finish staging."); result.put("sha256", digest).put("path", source.getAbsolutePath()); }
      // The result always carries "bytes"; "sha256" and "path" are present only once the stage has
      // completed.
      call.resolve(result);
    } catch (Exception error) { call.reject("Could not prepare the recording for upload.", "STAGING"); }
  }); }

  /**
   * Runs on the calling thread; a missing key resolves with JSON null, and a stored string that no
   * longer parses as an object rejects.
   */
  @PluginMethod public void readState(PluginCall call) { String key = call.getString("key", ""); try { String value = getContext().getSharedPreferences(transferStateName(), Context.MODE_PRIVATE).getString(key, null); call.resolve(new JSObject().put("value", value == null ? JSONObject.NULL : new JSObject(value))); } catch (Exception error) { call.reject("Invalid Drive transfer state."); } }
  /**
   * Keys must start with "media1." followed by 1 to 500 word characters, dots or hyphens; the
   * serialized value may be at most 8192 characters. commit() writes synchronously, so a false
   * result reports the failure.
   */
  @PluginMethod public void writeState(PluginCall call) { JSObject value = call.getObject("value"); String key = call.getString("key", ""); if (!key.matches("media1\\.[\\w.-]{1,500}") || value == null || value.toString().length() > 8192) call.reject("Invalid Drive transfer state."); else if (!getContext().getSharedPreferences(transferStateName(), Context.MODE_PRIVATE).edit().putString(key, value.toString()).commit()) call.reject("Could not retain transfer progress."); else call.resolve(); }

  /**
   * Ensures a verified local copy named by its SHA-256. A target that already exists with the
   * right size and hash resolves without any network use; otherwise bytes accumulate in a .part
   * file.
   */
  @PluginMethod public void download(PluginCall call) { worker.execute(() -> {
    HttpURLConnection connectionInstance = null;
    try {
      String accessToken = access(call), fileId = call.getString("fileId", ""), sha = call.getString("sha256", ""); long total = integer(call, "bytes");
      if (!fileId.matches("[\\w-]{1,160}") || !sha.matches("[a-f0-9]{64}") || total < 1 || total > LIMIT) throw new IOException("Invalid recording download.");
      // Unknown or empty types fall back to webm. Prefix matching accepts parameters, so
      // "audio/mp4; codecs=x" maps to mp4, while zip and midi must match exactly.
      String mime = call.getString("mimeType", ""); String extension = mime.equals("application/zip") ? "zip" : mime.equals("audio/midi") ? "mid" : mime.startsWith("video/mp4") || mime.startsWith("audio/mp4") ? "mp4" : mime.startsWith("audio/wav") ? "wav" : mime.startsWith("audio/ogg") ? "ogg" : "webm";
      // The partial file is named only by hash, so a resume continues whatever bytes were saved
      // for that hash.
      File target = file(sha + "." + extension), part = file(sha + ".part");
      if (!target.exists() || target.length() != total || !hash(target).equals(sha)) {
        // With 100000 bytes saved of 300000, the request sends "bytes=100000-" and a 206 must
        // report exactly "bytes 100000-299999/300000". When the part is already complete, no
        // request is made and it goes straight to verification. The pause flag and network() are
        // rechecked after every 64 KiB buffer.
        long count = part.length(); if (count > total) throw new IOException("Invalid partial download.");
        // Resume from the partial file; a full 200 response restarts it.
        if (count < total) { connectionInstance = connection("https://www.googleapis.com/drive/v3/files/" + fileId + "?alt=media", "GET", accessToken); connectionInstance.setRequestProperty("Range", "bytes=" + count + "-"); int status = connectionInstance.getResponseCode(); if (status == HttpURLConnection.HTTP_PARTIAL) { if (!("bytes " + count + "-" + (total - 1) + "/" + total).equals(connectionInstance.getHeaderField("Content-Range"))) throw new IOException("Invalid download range."); } else if (status == HttpURLConnection.HTTP_OK) count = 0; else throw new IOException("Drive download unavailable."); try (InputStream input = connectionInstance.getInputStream(); FileOutputStream output = new FileOutputStream(part, count > 0)) { byte[] buffer = new byte[65536]; int value; while ((value = input.read(buffer)) != -1) { if (paused) throw new IOException("Recording copies paused."); network(); count += value; if (count > total) throw new IOException("Recording exceeds expected size."); output.write(buffer, 0, value); } output.getFD().sync(); }
        }
        // An incomplete part is kept so a retry resumes; a hash mismatch deletes it so the retry
        // starts from byte zero.
        if (part.length() != total) throw new IOException("Recording download is incomplete."); if (!hash(part).equals(sha)) { part.delete(); throw new IOException("Recording checksum differs."); } if (!part.renameTo(target)) throw new IOException("Could not finish recording download.");
      }
      // "bytes" echoes the requested total, which the checks above have matched to the file
      // length.
      call.resolve(new JSObject().put("path", target.getAbsolutePath()).put("sha256", sha).put("bytes", total));
    } catch (Exception error) { call.reject("Recording download failed verification or was interrupted. Retry to resume.", "DOWNLOAD"); }
    finally { if (connectionInstance != null) connectionInstance.disconnect(); }
  }); }

  /**
   * Either field may be empty. A hash removes its source and every downloaded extension, a stage
   * id removes its stage file, and delete results are ignored.
   */
  @PluginMethod public void release(PluginCall call) { worker.execute(() -> {
    try { String sha = call.getString("sha256", ""), staged = call.getString("stage", ""); if (!sha.isEmpty()) { if (!sha.matches("[a-f0-9]{64}")) throw new IOException(); for (String extension : new String[] { ".source", ".webm", ".mp4", ".wav", ".ogg", ".mid", ".zip" }) file(sha + extension).delete(); } if (!staged.isEmpty()) { if (!staged.matches("[a-zA-Z0-9-]{1,80}")) throw new IOException(); file(staged + ".stage").delete(); } call.resolve(); } catch (Exception error) { call.reject("Could not release recording transfer cache."); }
  }); }
  /**
   * shutdownNow interrupts the worker, and clearing the account makes any later access() check
   * fail.
   */
  @Override protected void handleOnDestroy() { token = null; accountId = null; worker.shutdownNow(); }
}
