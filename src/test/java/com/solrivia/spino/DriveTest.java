/*
 * Tests the DriveNotebook, DriveBackupAccount, DriveMedia and DriveArchive plugins against
 * StubServer and DriveApi under Page.online(). A test picks the account with
 * AuthorizationClient.chooseAccount before calling connect, and @After clears it again. Notebook
 * requests send relative Drive paths with multipart bodies and optional etags. Media and archives
 * are first staged in chunks, then sent through a resumable upload session with full URLs, and
 * then downloaded and checked against their sha256 into each plugin's own cache.
 */
package com.solrivia.spino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.google.android.gms.auth.api.identity.AuthorizationClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DriveApi;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    /**
     * The same boundary frames the multipart body and appears in the contentType header; the two
     * must match for the body to parse.
     */
    private static final String BOUNDARY = "spino_0123456789abcdef0123456789abcdef";
    private Page page;

    @Before
    public void start() throws Exception {
        page = Page.online();
    }

    @After
    public void reset() {
        // Clears the account chosen by connect so the next test starts without one.
        AuthorizationClient.chooseAccount(null);
    }

    private JSObject call(String plugin, String method, JSObject options) {
        return page.call(plugin, method, options).get();
    }

    private JSObject connect(String plugin, String email) {
        AuthorizationClient.chooseAccount(email);
        return call(plugin, "connect", new JSObject());
    }

    private static String multipart(String json, String content) {
        // A multipart/related body: a JSON metadata part, then the content part, each opened by
        // --BOUNDARY with CRLF line ends, and the whole closed by --BOUNDARY--.
        return "--" + BOUNDARY + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" + json + "\r\n--" + BOUNDARY
            + "\r\nContent-Type: application/json\r\n\r\n" + content + "\r\n--" + BOUNDARY + "--\r\n";
    }

    private JSObject notebook(String id, String method, String path, String text, String etag) {
        JSObject options = new JSObject().put("accountId", id).put("method", method).put("path", path);
        // A contentType is sent only with a body; a GET passes null text and sends neither.
        if (text != null) options.put("text", text).put("contentType", "multipart/related; boundary=" + BOUNDARY);
        // The etag travels with a write so that a write against an older version fails with 412
        // below.
        if (etag != null) options.put("etag", etag);
        return call("DriveNotebook", "request", options);
    }

    @Test
    public void theNotebookAccountIsKeptAndAnotherOneRefused() {
        JSObject account = connect("DriveNotebook", "ana@example.com");
        assertEquals("ana@example.com", account.getString("email"));
        assertEquals(account.toString(), call("DriveNotebook", "status", new JSObject()).getJSObject("account").toString());

        // Storing a different account id in the plugin's preferences makes the next connect fail
        // with ACCOUNT_MISMATCH.
        page.activity.getSharedPreferences("spino-drive-account", Context.MODE_PRIVATE).edit().putString("id", "an-earlier-account").commit();
        assertEquals("ACCOUNT_MISMATCH", page.call("DriveNotebook", "connect", new JSObject()).error());

        // The second connect is issued before the first resolves and gets BUSY; first.get() waits
        // for the first to finish before disconnecting.
        Page.Reply first = page.call("DriveNotebook", "connect", new JSObject());
        Page.Reply second = page.call("DriveNotebook", "connect", new JSObject());
        assertEquals("BUSY", second.error());
        first.get();
        call("DriveNotebook", "disconnect", new JSObject());
        // After disconnect the status still has an account object, but its id is an empty string.
        assertEquals("", call("DriveNotebook", "status", new JSObject()).getJSObject("account").getString("id"));
    }

    @Test
    public void notebookRequestsCarryTheEtagAndAStaleOneFails() throws Exception {
        String id = connect("DriveNotebook", "ana@example.com").getString("id");
        JSObject created = notebook(id, "POST", "/upload/drive/v3/files?uploadType=multipart", multipart("{\"name\":\"notebook.json\"}", "{\"v\":1}"), null);
        assertEquals(200, created.getInteger("status").intValue());
        // The create reply's text is Drive's JSON, whose id forms the path of the file.
        String file = "/drive/v3/files/" + new JSObject(created.getString("text")).getString("id");
        JSObject read = notebook(id, "GET", file + "?alt=media", null, null);
        assertEquals("{\"v\":1}", read.getString("text"));
        // The first PATCH with this etag succeeds and changes the file, so reusing the etag gets
        // 412 and the content stays {"v":2}.
        String etag = read.getString("etag");
        String upload = "/upload" + file + "?uploadType=multipart";
        assertEquals(200, notebook(id, "PATCH", upload, multipart("{}", "{\"v\":2}"), etag).getInteger("status").intValue());
        assertEquals(412, notebook(id, "PATCH", upload, multipart("{}", "{\"v\":3}"), etag).getInteger("status").intValue());
        assertEquals("{\"v\":2}", notebook(id, "GET", file + "?alt=media", null, null).getString("text"));

        // An absolute URL and an HTML contentType are both INVALID_REQUEST; an account id that is
        // not connected gets PERMISSION_REQUIRED.
        assertEquals("INVALID_REQUEST", page.call("DriveNotebook", "request", new JSObject().put("accountId", id).put("path", "https://example.com/drive/v3/files")).error());
        assertEquals("INVALID_REQUEST", page.call("DriveNotebook", "request", new JSObject().put("accountId", id).put("path", file).put("contentType", "text/html")).error());
        assertEquals("PERMISSION_REQUIRED", page.call("DriveNotebook", "request", new JSObject().put("accountId", "someone-else").put("path", file)).error());

        // A 2,000,000-character file takes many chunks to stream, so at 50 ms per chunk the GET is
        // still running when the cancel arrives.
        char[] large = new char[2_000_000];
        Arrays.fill(large, 'n');
        notebook(id, "PATCH", upload, multipart("{}", new String(large)), null);
        StubServer.delayPerChunkMs = 50;
        Page.Reply running = page.call("DriveNotebook", "request", new JSObject().put("accountId", id).put("path", file + "?alt=media").put("requestId", "slow"));
        call("DriveNotebook", "cancel", new JSObject().put("requestId", "slow"));
        assertEquals("CANCELLED", running.error());
        StubServer.delayPerChunkMs = 0;
        // After 300 ms with the delay removed, the cancelled reply must still have been answered
        // exactly once.
        long settled = System.currentTimeMillis() + 300;
        Page.await(() -> System.currentTimeMillis() > settled);
        assertEquals(1, running.all.size());
    }

    @Test
    public void backupAccountsAreEachRememberedInTheirOwnStore() {
        String ana = connect("DriveBackupAccount", "ana@example.com").getString("id");
        String ben = connect("DriveBackupAccount", "ben@example.com").getString("id");
        assertEquals("ana@example.com", call("DriveBackupAccount", "status", new JSObject().put("accountId", ana)).getJSObject("account").getString("email"));
        assertEquals("ben@example.com", call("DriveBackupAccount", "status", new JSObject().put("accountId", ben)).getJSObject("account").getString("email"));
        // Status without an accountId returns the account connected last, here ben.
        assertEquals(ben, call("DriveBackupAccount", "status", new JSObject()).getJSObject("account").getString("id"));
        call("DriveBackupAccount", "disconnect", new JSObject());
        // After a disconnect without an accountId, the lookup by ana's id also returns an empty
        // id.
        assertEquals("", call("DriveBackupAccount", "status", new JSObject().put("accountId", ana)).getJSObject("account").getString("id"));
    }

    /** Stages a recording, uploads it to a resumable session chunk by chunk and returns its file id. */
    private String stageAndUpload(String plugin, String id, byte[] recording, String type) {
        // 256 KiB = 262,144 bytes; Drive's resumable protocol takes chunks in multiples of 256
        // KiB, except for the last.
        int chunk = 256 * 1024;
        JSObject staged = null;
        // The recording must not be empty, or staged stays null; e.g. 600,000 bytes are staged at
        // offsets 0, 262,144 and 524,288, and the last chunk is 75,712 bytes.
        for (int offset = 0; offset < recording.length; offset += chunk) {
            staged = call(plugin, "stageChunk", new JSObject().put("key", "take-1").put("offset", offset).put("total", recording.length)
                .put("base64", Base64.encodeToString(recording, offset, Math.min(chunk, recording.length - offset), Base64.NO_WRAP)));
        }
        // The last staging reply carries the digest of the staged data, and the staged file is
        // named after it.
        String sha = staged.getString("sha256");
        assertTrue(staged.getString("path").endsWith(sha + ".source"));
        JSObject session = call(plugin, "request", new JSObject().put("accountId", id).put("method", "POST")
            .put("url", "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable")
            .put("headers", new JSObject().put("X-Upload-Content-Type", type)).put("json", new JSObject().put("name", "take-1")));
        // The session's location header is the upload URL that every following PUT targets.
        String location = session.getJSObject("headers").getString("location");
        JSObject last = null;
        for (int offset = 0; offset < recording.length; offset += chunk) {
            int length = Math.min(chunk, recording.length - offset);
            // Each PUT names the staged file by its digest with an offset and length; e.g. the
            // second chunk of 600,000 bytes sends "bytes 262144-524287/600000".
            last = call(plugin, "request", new JSObject().put("accountId", id).put("method", "PUT").put("url", location)
                .put("headers", new JSObject().put("Content-Range", "bytes " + offset + "-" + (offset + length - 1) + "/" + recording.length))
                .put("fileKey", sha).put("offset", offset).put("length", length));
            // Every chunk but the last gets 308 (resume incomplete), and the last gets 200 with
            // the created file's JSON.
            assertEquals(offset + length < recording.length ? 308 : 200, last.getInteger("status").intValue());
        }
        return last.getJSObject("json").getString("id");
    }

    @Test
    public void recordingsGoUpInChunksAndComeBackVerifiedWithTheNotebookAccount() throws Exception {
        String id = connect("DriveNotebook", "ana@example.com").getString("id");
        assertFalse(call("DriveMedia", "useNotebookAccount", new JSObject().put("accountId", id)).has("error"));
        byte[] recording = new byte[600_000];
        new Random(7).nextBytes(recording);
        String fileId = stageAndUpload("DriveMedia", id, recording, "audio/webm");
        String sha = StubServer.digest(recording);

        // Seeding the cache with a .part file of the first 100,000 bytes makes the download resume
        // with a Range request from byte 100,000, and the result still equals the whole recording.
        File cache = new File(page.activity.getCacheDir(), "spino-drive-media");
        Files.write(new File(cache, sha + ".part").toPath(), Arrays.copyOf(recording, 100_000));
        JSObject download = new JSObject().put("accountId", id).put("fileId", fileId).put("sha256", sha).put("bytes", recording.length).put("mimeType", "audio/webm");
        JSObject fetched = call("DriveMedia", "download", download);
        assertEquals("bytes=100000-", DriveApi.lastRange);
        assertArrayEquals(recording, Files.readAllBytes(new File(fetched.getString("path")).toPath()));

        call("DriveMedia", "writeState", new JSObject().put("key", "media1.take-1").put("value", new JSObject().put("uploaded", true)));
        assertTrue(call("DriveMedia", "readState", new JSObject().put("key", "media1.take-1")).getJSObject("value").getBool("uploaded"));
        // Releasing by digest deletes the downloaded file.
        call("DriveMedia", "release", new JSObject().put("sha256", sha));
        assertFalse(new File(fetched.getString("path")).exists());

        call("DriveMedia", "pause", new JSObject());
        // While paused, downloads fail with DOWNLOAD; a later useNotebookAccount lets them run
        // again.
        assertEquals("DOWNLOAD", page.call("DriveMedia", "download", download).error());
        call("DriveMedia", "useNotebookAccount", new JSObject().put("accountId", id));
        assertNull(call("DriveMedia", "download", download).opt("error"));
    }

    @Test
    public void archivesTravelWithTheBackupAccountInTheirOwnCache() throws Exception {
        String id = connect("DriveBackupAccount", "ben@example.com").getString("id");
        // DriveMedia accepts only the notebook account, so the backup account is refused there but
        // accepted by DriveArchive.
        assertEquals("PERMISSION_REQUIRED", page.call("DriveMedia", "useNotebookAccount", new JSObject().put("accountId", id)).error());
        assertFalse(call("DriveArchive", "useBackupAccount", new JSObject().put("accountId", id)).has("error"));
        byte[] archive = new byte[300_000];
        new Random(3).nextBytes(archive);
        String fileId = stageAndUpload("DriveArchive", id, archive, "application/zip");
        String sha = StubServer.digest(archive);
        JSObject fetched = call("DriveArchive", "download", new JSObject().put("accountId", id).put("fileId", fileId)
            .put("sha256", sha).put("bytes", archive.length).put("mimeType", "application/zip"));
        // Archives land as <sha>.zip in their own cache folder, and their state goes to
        // preferences of the same name.
        assertEquals(new File(new File(page.activity.getCacheDir(), "spino-drive-archives"), sha + ".zip").getPath(), fetched.getString("path"));
        call("DriveArchive", "writeState", new JSObject().put("key", "media1.archive").put("value", new JSObject().put("n", 1)));
        assertTrue(page.activity.getSharedPreferences("spino-drive-archives", Context.MODE_PRIVATE).contains("media1.archive"));
    }
}
