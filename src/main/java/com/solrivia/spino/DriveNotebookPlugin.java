/*
 * Exposes Google Drive to the web layer as a Capacitor plugin. connect authorizes the drive.file
 * scope, looks up the Drive user, and stores that user's id, email and name in one
 * SharedPreferences store. request then forwards a checked Drive API call using a fresh access
 * token. Each request is tracked in requests by its id as a Request, whose finished flag lets at
 * most one of completion, failure, a deadline or cancel settle the call. Authorization runs on the
 * UI thread, network calls and account writes run on the worker pool, and timeouts run on the
 * deadlines scheduler. connect must succeed before request, because request rejects unless the
 * stored id matches the caller's accountId.
 */
package com.solrivia.spino;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

@CapacitorPlugin(name = "DriveNotebook")
public class DriveNotebookPlugin extends Plugin {
    private static final String SCOPE = "https://www.googleapis.com/auth/drive.file";
    /**
     * Byte cap for both request bodies and response bodies: 60,000,000 bytes, which the error
     * messages round to 60 MB.
     */
    private static final int LIMIT = 60_000_000;
    /**
     * Runs network transfers, the account lookup after connect and the preference clear in
     * disconnect, up to four at once.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(4);
    private final ScheduledExecutorService deadlines = Executors.newSingleThreadScheduledExecutor();
    /**
     * Outstanding request calls keyed by requestId; entries leave only through Request.finish, so
     * an id can be used again once its call has settled.
     */
    private final ConcurrentHashMap<String, Request> requests = new ConcurrentHashMap<>();
    private ActivityResultLauncher<IntentSenderRequest> authorization;
    /**
     * The one connect call awaiting its result. It is volatile because it is set under the plugin
     * monitor but read and cleared from UI and worker threads; while non-null it blocks both a
     * second connect and disconnect.
     */
    private volatile PluginCall pending;

    protected SharedPreferences preferences() {
        return getContext().getSharedPreferences("spino-drive-account", Context.MODE_PRIVATE);
    }

    /**
     * Returns the single shared store whatever accountId is given; status, request and the account
     * rechecks in request and transfer all reach the store through here.
     */
    protected SharedPreferences preferencesFor(String accountId) {
        return preferences();
    }

    /**
     * Wipes the stored id, email and name synchronously; commit reports whether the write
     * succeeded, which disconnect turns into a rejection.
     */
    protected boolean forgetAccounts() {
        return preferences().edit().clear().commit();
    }

    @Override
    public void load() {
        // Registers the launcher for the consent screen opened by connect; registering in load
        // means it exists before any call can launch it.
        authorization = bridge.registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            (result) -> {
                // Reads the connect call waiting for this result; if none is waiting the result is
                // dropped.
                PluginCall call = pending;
                if (call == null) return;
                try {
                    // A dismissed screen can come back with no data; this is reported with the
                    // result code so the message can say why.
                    if (result.getData() == null) {
                        rejectAuthorization(call, "RESULT", result.getResultCode(), null);
                        return;
                    }

                    AuthorizationResult authorized = Identity
                        .getAuthorizationClient(getActivity())
                        .getAuthorizationResultFromIntent(result.getData());
                    // The intent is parsed before the code is checked, so a parse failure lands in
                    // the catch below and is reported with the same code.
                    if (result.getResultCode() != Activity.RESULT_OK) {
                        rejectAuthorization(call, "RESULT", result.getResultCode(), null);
                        return;
                    }
                    finishConnect(call, authorized);
                } catch (Exception e) {
                    rejectAuthorization(call, "RESULT", result.getResultCode(), e);
                }
            }
        );
    }

    /**
     * Clears pending before rejecting so a new connect is accepted at once; the message combines
     * the stage name, the optional result code and exception, and the package name.
     */
    private void rejectAuthorization(PluginCall call, String stage, Integer result, Exception error) {
        pending = null;
        call.reject(
            DriveAuthorizationDiagnostic.message(
                stage,
                result,
                error,
                getContext().getPackageName()
            ),
            "AUTHORIZATION"
        );
    }

    /**
     * Missing keys read as empty strings, so a store that was never connected yields an account
     * with empty id, email and name rather than null.
     */
    private JSObject account(SharedPreferences store) {
        return new JSObject()
            .put("id", store.getString("id", ""))
            .put("email", store.getString("email", ""))
            .put("name", store.getString("name", ""));
    }

    @PluginMethod
    public void status(PluginCall call) {
        // An empty or absent accountId reads the default store.
        String id = call.getString("accountId", "");
        call.resolve(new JSObject().put("account", account(id.isEmpty() ? preferences() : preferencesFor(id))));
    }

    private AuthorizationRequest authorizationRequest(boolean interactive) {
        return authorizationRequest(interactive, preferences());
    }

    /**
     * When a subclass asks to always choose the account, an interactive call ignores the stored
     * email so the account chooser is shown. Otherwise a stored email ties the request to that
     * Google account, and only an interactive call with no stored email asks for a prompt.
     */
    protected AuthorizationRequest authorizationRequest(boolean interactive, SharedPreferences store) {
        AuthorizationRequest.Builder builder = AuthorizationRequest
            .builder()
            .setRequestedScopes(Collections.singletonList(new Scope(SCOPE)));
        String email = store.getString("email", "");
        if (interactive && alwaysChooseAccount()) {
            builder.setPrompt(2);
            return builder.build();
        }
        if (!email.isEmpty()) builder.setAccount(new Account(email, "com.google"));
        else if (interactive) builder.setPrompt(2);
        return builder.build();
    }

    @PluginMethod
    public synchronized void connect(PluginCall call) {
        // Because connect is synchronized, this check and the assignment below claim pending as
        // one step across concurrent connect calls.
        if (pending != null) {
            call.reject("A Google connection is already pending.", "BUSY");
            return;
        }
        pending = call;
        // The authorization client is driven from the UI thread. If consent is needed its intent
        // goes to the launcher and the outcome returns through the callback in load; an
        // already-granted result goes straight to finishConnect.
        getActivity().runOnUiThread(() ->
            Identity
                .getAuthorizationClient(getActivity())
                .authorize(authorizationRequest(true))
                .addOnSuccessListener((result) -> {
                    try {
                        if (result.hasResolution()) authorization.launch(
                            new IntentSenderRequest.Builder(result.getPendingIntent().getIntentSender()).build()
                        );
                        else finishConnect(call, result);
                    } catch (Exception e) {
                        rejectAuthorization(call, "LAUNCH", null, e);
                    }
                })
                .addOnFailureListener((error) -> rejectAuthorization(call, "REQUEST", null, error))
        );
    }

    private void finishConnect(PluginCall call, AuthorizationResult result) {
        // The user can finish the flow without granting Drive access; such a result is rejected
        // with a permission diagnostic.
        if (!DriveMediaPlugin.hasDrivePermission(result)) {
            pending = null;
            call.reject(
                DriveAuthorizationDiagnostic.message(
                    "PERMISSION",
                    null,
                    null,
                    getContext().getPackageName()
                ),
                "PERMISSION_REQUIRED"
            );
            return;
        }

        String access = result.getAccessToken();
        // The about lookup runs on the worker, off the UI thread; pending stays set until the
        // finally, so no second connect or disconnect can start meanwhile.
        worker.execute(() -> {
            try {
                JSObject response = fetch(
                    "/drive/v3/about?fields=user(permissionId,displayName,emailAddress)",
                    "GET",
                    access,
                    null,
                    null,
                    null
                );
                // A reply other than 200 falls through to the generic CONNECTION rejection below.
                if (response.getInteger("status", 0) != HttpURLConnection.HTTP_OK) throw new IOException();
                JSONObject user = new JSONObject(response.getString("text")).getJSONObject("user");
                // permissionId becomes the account id that every later request is compared
                // against.
                String id = user.getString("permissionId");
                SharedPreferences store = preferences();
                String previous = store.getString("id", "");
                // While an id is stored, a different Drive user is refused unless a subclass
                // accepts account changes; for example stored id A and fetched id B rejects with
                // ACCOUNT_MISMATCH and leaves the store untouched.
                if (!acceptsAccountChange() && !previous.isEmpty() && !previous.equals(id)) {
                    call.reject(
                        "Reconnect the same Google account. Disconnect before changing accounts.",
                        "ACCOUNT_MISMATCH"
                    );
                    return;
                }
                // The subclass hook runs before the store is written, so if it throws nothing is
                // saved and the call is rejected.
                rememberAccount(
                    new JSObject()
                        .put("id", id)
                        .put("email", user.getString("emailAddress"))
                        .put("name", user.optString("displayName"))
                );
                if (
                    !preferences()
                        .edit()
                        .putString("id", id)
                        .putString("email", user.getString("emailAddress"))
                        .putString("name", user.optString("displayName"))
                        .commit()
                ) {
                    throw new IOException();
                }
                // Resolves with the values read back from the store, in the same shape status
                // returns.
                call.resolve(account(preferences()));
            } catch (Exception error) {
                call.reject(
                    "Could not identify your Google Drive account. Try connecting again.",
                    "CONNECTION"
                );
            } finally {
                pending = null;
            }
        });
    }

    /**
     * Accepts only a relative path with an optional query, with no scheme, host or fragment, under
     * a fixed set of Drive endpoints. For example, /drive/v3/files/abc_1?fields=id passes because
     * only the path part is matched. //host/drive/v3/about fails on its authority, and
     * /drive/v3/files/a/b matches no pattern. Line breaks are refused before parsing, since fetch
     * appends the path to the URL.
     */
    static boolean validPath(String value) {
        if (value == null || value.contains("\r") || value.contains("\n")) return false;
        try {
            URI uri = new URI(value);
            return (
                !uri.isAbsolute() &&
                uri.getRawAuthority() == null &&
                uri.getFragment() == null &&
                (
                    uri
                        .getPath()
                        .matches("/(upload/)?drive/v3/(files(/[a-zA-Z0-9_-]{1,180})?|about)") ||
                    uri.getPath().matches("/(upload/)?drive/v2/files/[a-zA-Z0-9_-]{1,180}") ||
                    uri.getPath().matches("/drive/v3/changes(/startPageToken)?")
                ) &&
                !uri.getPath().contains("..")
            );
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean validContentType(String value) {
        // No content type means fetch sends JSON; otherwise only a multipart boundary made of
        // spino_ plus 32 lowercase hex digits is passed through.
        return value == null || value.matches("multipart/related; boundary=spino_[a-f0-9]{32}");
    }

    /**
     * Null input, as from an error stream with no body, becomes an empty array. The size check
     * runs before each write: 59,990,000 bytes buffered plus a 65,536-byte chunk gives 60,055,536,
     * which is over LIMIT, so it throws.
     */
    private byte[] read(InputStream input) throws IOException {
        if (input == null) return new byte[0];
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[65536];
            for (int count; (count = input.read(buffer)) != -1;) {
                if (output.size() + count > LIMIT) throw new IOException("The notebook exceeds 60 MB.");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    private JSObject fetch(
        String path,
        String method,
        String access,
        String text,
        String etag,
        String contentType
    ) throws Exception {
        // Untracked variant used by finishConnect, which has no Request to cancel.
        return fetch(path, method, access, text, etag, contentType, null);
    }

    private JSObject fetch(
        String path,
        String method,
        String access,
        String text,
        String etag,
        String contentType,
        Request owner
    ) throws Exception {
        // Every path is appended to the fixed googleapis host, which is why request validates it
        // first.
        HttpURLConnection connection = (HttpURLConnection) new URL(
            "https://www.googleapis.com" + path
        ).openConnection();
        try {
            if (owner != null) {
                // Publishing the connection lets Request.fail disconnect it from another thread.
                // Checking finished after publishing covers the case where fail ran before there
                // was a connection to close.
                owner.connection = connection;
                if (owner.finished.get()) throw new IOException("Request cancelled.");
            }
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            // Redirects are not followed, so a 3xx comes back as a status for the caller to
            // handle.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", "Bearer " + access);
            connection.setRequestProperty("Accept", "application/json");
            if (etag != null) {
                // The revision must be one double-quoted value with no quotes or line breaks
                // inside, because it is copied into a header.
                if (!etag.matches("\"[^\"\\r\\n]+\"")) throw new IOException("Invalid Drive revision.");
                connection.setRequestProperty("If-Match", etag);
            }
            if (text != null) {
                byte[] data = text.getBytes(StandardCharsets.UTF_8);
                // Measured in UTF-8 bytes, not characters, so multi-byte text reaches the cap
                // sooner.
                if (data.length > LIMIT) throw new IOException("The notebook exceeds 60 MB.");
                connection.setRequestProperty(
                    "Content-Type",
                    contentType == null ? "application/json; charset=UTF-8" : contentType
                );
                connection.setDoOutput(true);
                // A fixed length streams the body in one pass and sends an exact Content-Length.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(data);
                }
            }
            int status = connection.getResponseCode();
            // On 401 the rejected token is cleared from the cache so the next authorize fetches a
            // new one; the 401 response is still returned to the caller.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) Identity
                .getAuthorizationClient(getActivity())
                .clearToken(ClearTokenRequest.builder().setToken(access).build());
            // Statuses of 400 and above are read from the error stream.
            String responseText = new String(
                read(status >= 400 ? connection.getErrorStream() : connection.getInputStream()),
                StandardCharsets.UTF_8
            );
            // Statuses other than 2xx are resolved, not thrown; only transport errors and the
            // checks above become exceptions.
            return new JSObject()
                .put("status", status)
                .put("text", responseText)
                .put("etag", connection.getHeaderField("ETag"));
        } finally {
            // Also runs after a cancel, when fail may already have disconnected this connection.
            connection.disconnect();
        }
    }

    @PluginMethod
    public void request(PluginCall call) {
        String path = call.getString("path");
        String method = call.getString("method", "GET");
        String contentType = call.getString("contentType");
        // These checks come before any state is created, so a rejected call leaves nothing in
        // requests.
        if (!validContentType(contentType)) {
            call.reject("Invalid notebook request content type.", "INVALID_REQUEST");
            return;
        }
        if (!validPath(path) || !method.matches("GET|POST|PATCH|PUT")) {
            call.reject("Invalid Google Drive request.", "INVALID_REQUEST");
            return;
        }

        SharedPreferences store = preferencesFor(call.getString("accountId", ""));
        String expected = store.getString("id", "");
        // The caller must name the account stored by connect; an empty store or a different id
        // rejects before any token is requested.
        if (expected.isEmpty() || !expected.equals(call.getString("accountId"))) {
            call.reject("Reconnect the same Google Drive account.", "PERMISSION_REQUIRED");
            return;
        }

        // Without a requestId a random UUID is used, which fits the pattern below (hex digits and
        // dashes, 36 characters).
        String identity = call.getString("requestId", UUID.randomUUID().toString());
        if (!identity.matches("[a-zA-Z0-9_-]{1,100}")) {
            call.reject("Invalid Drive request identity.", "INVALID_REQUEST");
            return;
        }
        Request owner = new Request(identity, call);
        // putIfAbsent makes the duplicate check and the insert one atomic step, so two calls with
        // the same id cannot both proceed.
        if (requests.putIfAbsent(identity, owner) != null) {
            call.reject("This Drive request is already pending.", "BUSY");
            return;
        }
        // The 50-second limit covers the whole call, transfer included. Whichever comes first of
        // this limit, the 20-second authorization limit, cancel or completion settles the call,
        // and finish ignores the rest.
        owner.totalDeadline = deadlines.schedule(
            () -> owner.fail(
                "The Drive notebook transfer timed out. Pending changes are kept for retry.",
                "PROVIDER_ERROR"
            ),
            50,
            TimeUnit.SECONDS
        );
        // Bounds only the token fetch; transfer cancels it once a token is in hand.
        owner.authDeadline = deadlines.schedule(
            () -> owner.fail(
                "Google Drive did not respond in time. Pending changes are kept. Retry synchronization.",
                "PROVIDER_ERROR"
            ),
            20,
            TimeUnit.SECONDS
        );
        getActivity().runOnUiThread(() -> {
            // finished is checked again here and in each callback because a deadline or cancel may
            // already have rejected the call.
            if (owner.finished.get()) return;
            Identity
                .getAuthorizationClient(getActivity())
                .authorize(authorizationRequest(false, store))
                .addOnSuccessListener((result) -> {
                    if (owner.finished.get()) return;
                    if (result.hasResolution() || !DriveMediaPlugin.hasDrivePermission(result)) {
                        owner.fail(
                            "Reconnect Google Drive to renew permission. Your notebook is saved locally.",
                            "PERMISSION_REQUIRED"
                        );
                        return;
                    }
                    String access = result.getAccessToken();
                    if (access == null || access.isEmpty()) {
                        owner.fail(
                            "Reconnect Google Drive. Your notebook is saved locally.",
                            "PERMISSION_REQUIRED"
                        );
                        return;
                    }
                    // The stored id is read again in case disconnect or a reconnect changed it
                    // while the token was being fetched.
                    if (!expected.equals(preferencesFor(expected).getString("id", ""))) {
                        owner.fail("Reconnect the same Google Drive account.", "ACCOUNT_MISMATCH");
                        return;
                    }
                    transfer(owner, path, method, access, contentType, expected);
                })
                .addOnFailureListener(
                    (exception) -> owner.fail(
                        "Reconnect Google Drive. Your notebook is saved locally.",
                        "PERMISSION_REQUIRED"
                    )
                );
        });
    }

    private void transfer(
        Request owner,
        String path,
        String method,
        String access,
        String contentType,
        String expected
    ) {
        // Cancelling the authorization deadline first stops a token that arrived at, say, 19
        // seconds from being failed a second later; the 50-second total still applies.
        if (owner.authDeadline != null) owner.authDeadline.cancel(false);
        if (owner.finished.get()) return;
        owner.work = worker.submit(() -> {
            try {
                if (owner.finished.get()) return;
                // Checked again on the worker, just before the network call.
                if (!expected.equals(preferencesFor(expected).getString("id", ""))) {
                    throw new IOException();
                }
                owner.resolve(
                    fetch(
                        path,
                        method,
                        access,
                        owner.call.getString("text"),
                        owner.call.getString("etag"),
                        contentType,
                        owner
                    )
                );
            } catch (SocketTimeoutException error) {
                // Connect or read timeouts (10 s and 30 s in fetch) get the retry message.
                owner.fail(
                    "The Drive notebook transfer timed out. Pending changes are kept for retry.",
                    "PROVIDER_ERROR"
                );
            } catch (UnknownHostException error) {
                owner.fail(
                    "The Drive server could not be reached. Check the connection and retry.",
                    "PROVIDER_ERROR"
                );
            } catch (Exception error) {
                // Only the exception's class name is shown, not its message.
                owner.fail(
                    "The Drive notebook request failed (" +
                    error.getClass().getSimpleName() +
                    "). Your local notebook is kept.",
                    "PROVIDER_ERROR"
                );
            }
        });
        // If fail ran between submit and the assignment of work, it saw work as null and could not
        // cancel the task, so it is cancelled here.
        if (owner.finished.get()) owner.work.cancel(true);
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // An unknown or already finished id is ignored.
        Request owner = requests.get(call.getString("requestId", ""));
        if (owner != null) {
            owner.fail("Synchronization paused. Pending changes are kept.", "CANCELLED");
        }
        // Resolves whether or not a request was found, so repeated cancels all succeed.
        call.resolve();
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // Clearing the account during connect could interleave with finishConnect writing it.
        if (pending != null) {
            call.reject("Wait for the Google connection to finish.", "BUSY");
            return;
        }
        worker.execute(() -> {
            // Only the stored account is cleared; requests already under way are not failed here,
            // but request and transfer recheck the stored id before sending.
            if (!forgetAccounts()) {
                call.reject("Could not disconnect Google Drive.");
                return;
            }
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Rejects every outstanding call with CANCELLED, which also cancels its task and closes
        // its connection, before the executors are stopped.
        for (Request owner : requests.values()) {
            owner.fail("Synchronization paused. Pending changes are kept.", "CANCELLED");
        }
        deadlines.shutdownNow();
        worker.shutdownNow();
    }

    /**
     * Subclass hook; returning true lets connect replace a stored account with a different one.
     */
    protected boolean acceptsAccountChange() {
        return false;
    }

    /**
     * Subclass hook called with the fetched account before it is stored; throwing makes connect
     * reject and skip the store write.
     */
    protected void rememberAccount(JSObject account) throws IOException {}

    /**
     * Subclass hook; returning true makes every interactive authorization ask for an account
     * choice even when an email is stored.
     */
    protected boolean alwaysChooseAccount() {
        return false;
    }

    /**
     * State of one request call, shared by the UI thread, the worker and the deadline scheduler;
     * every way of settling it goes through finish.
     */
    private final class Request {
        final String id;
        final PluginCall call;
        final AtomicBoolean finished = new AtomicBoolean();
        /**
         * Set by fetch once a connection opens, so fail can abort a blocked read.
         */
        volatile HttpURLConnection connection;
        volatile ScheduledFuture<?> authDeadline;
        volatile ScheduledFuture<?> totalDeadline;
        volatile Future<?> work;

        Request(String id, PluginCall call) {
            this.id = id;
            this.call = call;
        }

        boolean finish() {
            // compareAndSet lets only the first caller proceed, so a resolve that loses to a
            // timeout returns without touching the call.
            if (!finished.compareAndSet(false, true)) return false;
            if (authDeadline != null) authDeadline.cancel(false);
            if (totalDeadline != null) totalDeadline.cancel(false);
            // Removes the entry only if the map still holds this object, so a newer request with
            // the same id is not dropped.
            requests.remove(id, this);
            return true;
        }

        void fail(String message, String code) {
            if (!finish()) return;
            call.reject(message, code);
            // Cancels the worker task with interruption and then closes the socket, which also
            // unblocks a read that interruption alone would not.
            if (work != null) work.cancel(true);
            HttpURLConnection current = connection;
            if (current != null) current.disconnect();
        }

        void resolve(JSObject result) {
            if (finish()) call.resolve(result);
        }
    }
}
