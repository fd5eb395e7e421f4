/*
 * Drives the CloudBackup plugin through Page, answering the system picker with documents from the
 * DocumentsStandIn content provider. Each test registers that provider first and then starts a
 * fresh Page, so every document a test picks or reads lives in that provider's files. Helpers
 * either wait for a resolved reply with get() or keep the Page.Reply so a test can read its error
 * instead. The tests cover linking a new backup, writes guarded by the last seen hash,
 * disconnecting, reading or linking a picked backup by notebook id, and the local recovery copy.
 */
package com.solrivia.spino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.DocumentsStandIn;

@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    /**
     * Both read and write grants; a create answered with the read grant alone is rejected in the
     * picker test.
     */
    private static final int GRANTS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    private Page page;
    private DocumentsStandIn documents;

    @Before
    public void start() {
        documents = Robolectric.setupContentProvider(DocumentsStandIn.class, DocumentsStandIn.AUTHORITY);
        // revoked is a static set, so it is emptied here to keep a revocation made in one test out
        // of the next.
        DocumentsStandIn.revoked.clear();
        page = Page.start();
    }

    private JSObject call(String method, JSObject options) {
        // get() waits for a resolved answer; tests that expect a rejection call page.call directly
        // and read error() instead.
        return page.call("CloudBackup", method, options).get();
    }

    /** Opens the picker through the plugin and answers it with the document and grants given. */
    private Page.Reply picked(String method, JSObject options, Uri document, int flags) {
        // The plugin call goes first so its picker is open before pick() answers it; the
        // unresolved reply lets the caller choose get() or error().
        Page.Reply reply = page.call("CloudBackup", method, options);
        page.pick(document, flags);
        return reply;
    }

    private String document(String name) throws Exception {
        // Reads the provider's backing file for the named document, so the test sees the bytes the
        // plugin wrote.
        return Files.readString(documents.file(DocumentsStandIn.uri(name)).toPath());
    }

    private void put(String name, String text) throws Exception {
        Files.writeString(documents.file(DocumentsStandIn.uri(name)).toPath(), text);
    }

    private JSObject link(String text) {
        // Links backup.json with both grants and returns the resolved create reply.
        return picked("create", new JSObject().put("text", text), DocumentsStandIn.uri("backup.json"), GRANTS).get();
    }

    @Test
    public void aCreatedBackupIsLinkedWrittenWithTheHashSeenAndDisconnected() throws Exception {
        // The listener is attached before linking so the setupComplete event cannot be missed.
        List<JSObject> setup = page.listen("CloudBackup", "setupComplete");
        assertEquals("backup.json", link("{\"v\":1}").getString("name"));
        assertEquals("{\"v\":1}", document("backup.json"));
        JSObject status = call("status", new JSObject());
        assertTrue(status.getBool("linked") && status.getBool("setupPending"));
        assertEquals("backup.json", status.getString("name"));
        // The event can arrive after status has answered, so the test waits for it before
        // acknowledging setup.
        Page.await(() -> !setup.isEmpty());
        call("acknowledgeSetup", new JSObject());
        assertFalse(call("status", new JSObject()).getBool("setupPending"));

        // lastHash is taken after the first write of {"v":1}, so the write of {"v":2} matches it,
        // and the later writes with that stale hash or with no hash both get CONFLICT.
        String seen = status.getString("lastHash");
        assertTrue(call("write", new JSObject().put("text", "{\"v\":2}").put("expectedHash", seen)).getBool("providerAccepted"));
        assertEquals("CONFLICT", page.call("CloudBackup", "write", new JSObject().put("text", "{\"v\":3}").put("expectedHash", seen)).error());
        assertEquals("CONFLICT", page.call("CloudBackup", "write", new JSObject().put("text", "{\"v\":3}")).error());
        assertEquals("{\"v\":2}", document("backup.json"));
        // The recovery copy still holds the first text, not the accepted second write.
        assertEquals("{\"v\":1}", call("readRecovery", new JSObject()).getString("text"));

        call("disconnect", new JSObject());
        assertFalse(call("status", new JSObject()).getBool("linked"));
        // Disconnecting also releases the persisted URI grants, while the recovery copy stays
        // available.
        assertTrue(page.activity.getContentResolver().getPersistedUriPermissions().isEmpty());
        assertTrue(call("status", new JSObject()).getBool("recoveryAvailable"));
    }

    @Test
    public void thePickerLinksNothingWithoutGrantsWhenCancelledOrAlreadyOpen() {
        assertNotNull(picked("create", new JSObject().put("text", "x"), DocumentsStandIn.uri("backup.json"), Intent.FLAG_GRANT_READ_URI_PERMISSION).error());
        assertFalse(call("status", new JSObject()).getBool("linked"));
        // The staged file exists only while a picker is open; waiting for it ensures that the
        // second request overlaps the first.
        File staged = new File(page.activity.getFilesDir(), "cloud-picker-pending.json");
        Page.Reply open = page.call("CloudBackup", "create", new JSObject().put("text", "x"));
        Page.await(staged::exists);
        assertNotNull(page.call("CloudBackup", "pickBackup", new JSObject()).error());
        // A null document answers the picker as cancelled, and the staged file is removed.
        page.pick(null, 0);
        assertTrue(open.get().getBool("cancelled"));
        assertFalse(staged.exists());
    }

    @Test
    public void aPickedBackupIsReadOrLinkedForItsOwnNotebook() throws Exception {
        // The two documents differ only in sharedNotebookId, so the id check alone decides which
        // one can be linked.
        put("shared.json", "{\"cloudBackup\":{\"sharedNotebookId\":\"nb-1\"}}");
        put("other.json", "{\"cloudBackup\":{\"sharedNotebookId\":\"nb-2\"}}");
        // With no options and no grants, pickBackup only reads the document; nothing is linked.
        JSObject read = picked("pickBackup", new JSObject(), DocumentsStandIn.uri("shared.json"), 0).get();
        assertEquals("shared.json", read.getString("name"));
        assertFalse(call("status", new JSObject()).getBool("linked"));

        // With link, an expected notebook id and reconnect, the link sets sync mode and keeps the
        // sync base.
        JSObject link = new JSObject().put("link", true).put("expectedNotebookId", "nb-1").put("reconnect", true);
        picked("pickBackup", link, DocumentsStandIn.uri("shared.json"), GRANTS).get();
        JSObject status = call("status", new JSObject());
        assertEquals("sync", status.getString("mode"));
        assertTrue(status.getBool("preserveSyncBase"));
        // other.json carries nb-2, so linking it is refused and shared.json stays linked.
        assertNotNull(picked("pickBackup", link, DocumentsStandIn.uri("other.json"), GRANTS).error());
        assertEquals("shared.json", call("status", new JSObject()).getString("name"));
        assertEquals(read.getString("hash"), call("readLinked", new JSObject()).getString("hash"));

        // Marking the linked document as revoked makes readLinked fail with PERMISSION_REQUIRED; a
        // missing document and an unregistered authority map to their own codes.
        DocumentsStandIn.revoked.add("shared.json");
        assertEquals("PERMISSION_REQUIRED", page.call("CloudBackup", "readLinked", new JSObject()).error());
        assertEquals("FILE_UNAVAILABLE", picked("pickBackup", new JSObject(), DocumentsStandIn.uri("missing.json"), 0).error());
        assertEquals("PROVIDER_UNAVAILABLE", picked("pickBackup", new JSObject(), Uri.parse("content://gone.provider/a.json"), 0).error());
    }

    @Test
    public void theRecoveryCopyIsSavedReadAndCleared() {
        // Before any save, and again after clearRecovery, reading the recovery copy is rejected.
        assertNotNull(page.call("CloudBackup", "readRecovery", new JSObject()).error());
        call("saveRecovery", new JSObject().put("text", "{\"local\":true}"));
        assertEquals("{\"local\":true}", call("readRecovery", new JSObject()).getString("text"));
        call("clearRecovery", new JSObject());
        assertNotNull(page.call("CloudBackup", "readRecovery", new JSObject()).error());
        // A text of 60,000,001 characters is rejected, so the plugin limits the recovery text to
        // at most that length.
        assertNotNull(page.call("CloudBackup", "saveRecovery", new JSObject().put("text", "x".repeat(60_000_001))).error());
    }
}
