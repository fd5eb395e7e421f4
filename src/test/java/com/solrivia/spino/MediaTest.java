/*
 * Tests the MediaShare plugin, which stages bytes under a token via begin and writeChunk and then
 * shares, saves or files them as automatic backups, and the ScorePrinter plugin. Sharing goes
 * through a chooser with a FileProvider URI, saving through a picked document, and automatic
 * backups through the MediaStore downloads collection, or a public Downloads file when the SDK
 * level is forced to Android 9. Printing is checked through ShadowPrintSpooler, by rendering the
 * written PDF with PDFBox and looking for each page's box.
 */
package com.solrivia.spino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.print.PageRange;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.MediaStoreStandIn;
import stubs.ShadowPrintSpooler;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private Page page;

    @Before
    public void start() {
        page = Page.start();
    }

    private JSObject call(String method, JSObject options) {
        return page.call("MediaShare", method, options).get();
    }

    /** Begins a transfer and writes the bytes in two chunks; returns its token. */
    private String stage(String name, String type, byte[] bytes) {
        // Transfers the data in two halves, e.g. 1,000 bytes go as 500 at offset 0 and 500 at
        // offset 500; for an odd size the second half is one byte longer.
        String token = call("begin", new JSObject().put("name", name).put("mimeType", type).put("size", bytes.length)).getString("token");
        int half = bytes.length / 2;
        call("writeChunk", new JSObject().put("token", token).put("offset", 0).put("base64", Base64.encodeToString(bytes, 0, half, Base64.NO_WRAP)));
        call("writeChunk", new JSObject().put("token", token).put("offset", half).put("base64", Base64.encodeToString(bytes, half, bytes.length - half, Base64.NO_WRAP)));
        return token;
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    @Test
    public void aRecordingIsOfferedToTheChooserThroughTheFileProvider() throws Exception {
        byte[] recording = bytes(1000);
        String token = stage("take 1.webm", "audio/webm", recording);
        assertTrue(call("share", new JSObject().put("token", token)).getBool("launched"));
        // The chooser wraps the SEND intent; its stream URI comes from the app's FileProvider and
        // is also set as ClipData, with a read grant so the receiving app can open it.
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://com.solrivia.spino.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(recording, page.activity.getContentResolver().openInputStream(uri).readAllBytes());

        // A name with a parent path, an executable type and a fractional size are each refused at
        // begin.
        assertNotNull(page.call("MediaShare", "begin", new JSObject().put("name", "../x.webm").put("mimeType", "audio/webm").put("size", 10)).error());
        assertNotNull(page.call("MediaShare", "begin", new JSObject().put("name", "x.exe").put("mimeType", "application/x-msdownload").put("size", 10)).error());
        assertNotNull(page.call("MediaShare", "begin", new JSObject().put("name", "x.webm").put("mimeType", "audio/webm").put("size", 1.5)).error());
        String first = call("begin", new JSObject().put("name", "a.webm").put("mimeType", "audio/webm").put("size", 10)).getString("token");
        // Writing at offset 5 before anything has been written to the transfer is refused.
        assertNotNull(page.call("MediaShare", "writeChunk", new JSObject().put("token", first).put("offset", 5).put("base64", "AAAA")).error());
        call("begin", new JSObject().put("name", "b.webm").put("mimeType", "audio/webm").put("size", 10));
        // Once a.webm and b.webm are open, the begin for c.webm fails.
        assertNotNull(page.call("MediaShare", "begin", new JSObject().put("name", "c.webm").put("mimeType", "audio/webm").put("size", 10)).error());
        // Staged bytes live at cache/spino-share/<token>/<name>, and abort deletes them.
        File staged = new File(page.activity.getCacheDir(), "spino-share/" + first + "/a.webm");
        assertTrue(staged.exists());
        call("abort", new JSObject().put("token", first));
        assertFalse(staged.exists());
    }

    private Page.Reply save(String token, File chosen) {
        Page.Reply reply = page.call("MediaShare", "save", new JSObject().put("token", token));
        // A null file answers the save dialog as cancelled.
        page.pick(chosen == null ? null : Uri.fromFile(chosen), 0);
        return reply;
    }

    @Test
    public void theSaveDialogReceivesExactlyTheStagedBytes() throws Exception {
        byte[] recording = bytes(5000);
        File chosen = File.createTempFile("saved", ".mp4");
        JSObject saved = save(stage("take.mp4", "video/mp4", recording), chosen).get();
        assertEquals(5000, saved.getInteger("bytes").intValue());
        assertArrayEquals(recording, Files.readAllBytes(chosen.toPath()));

        String token = stage("take.mp4", "video/mp4", recording);
        assertTrue(save(token, null).get().getBool("cancelled"));
        // After a cancelled save the token cannot be saved again.
        assertNotNull(page.call("MediaShare", "save", new JSObject().put("token", token)).error());
    }

    @Test
    public void automaticBackupsKeepTheNewestSevenArchivesOfANotebook() throws Exception {
        // The provider is registered under MediaStore's authority so that saved archives become
        // files that the test can inspect.
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Uri[] archives = new Uri[8];
        // Eight archives of 100 to 107 bytes are saved and committed in turn; after the eighth
        // commit the oldest is gone and the seven newest remain.
        for (int i = 0; i < 8; i++) {
            byte[] zip = bytes(100 + i);
            JSObject saved = call("saveAutomatic", new JSObject().put("token", stage("backup-" + i + ".zip", "application/zip", zip)).put("notebookId", "nb-1"));
            archives[i] = Uri.parse(saved.getString("uri"));
            File copy = media.file(archives[i]);
            assertEquals(new File(media.storage(), "Download/SPino backups/nb-1/backup-" + i + ".zip"), copy);
            assertArrayEquals(zip, Files.readAllBytes(copy.toPath()));
            call("commitAutomatic", new JSObject().put("notebookId", "nb-1").put("uri", archives[i].toString()));
        }
        assertEquals(null, media.file(archives[0]));
        assertTrue(media.file(archives[1]).exists() && media.file(archives[7]).exists());

        // A notebook id with a parent path, a non-zip archive and a commit of an unknown URI are
        // each refused.
        assertNotNull(page.call("MediaShare", "saveAutomatic", new JSObject().put("token", stage("b.zip", "application/zip", bytes(10))).put("notebookId", "../nb")).error());
        assertNotNull(page.call("MediaShare", "saveAutomatic", new JSObject().put("token", stage("b.webm", "audio/webm", bytes(10))).put("notebookId", "nb-1")).error());
        assertNotNull(page.call("MediaShare", "commitAutomatic", new JSObject().put("notebookId", "nb-1").put("uri", "content://media/external/downloads/99")).error());
    }

    /** The app reads Android 9's SDK level here, as on a device before Android 10. */
    @Test
    public void beforeAndroid10AnAutomaticBackupIsAFileInTheSharedDownloadFolder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        int sdk = Build.VERSION.SDK_INT;
        // The SDK level is changed through reflection and restored in finally so that later tests
        // see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            byte[] zip = bytes(100);
            Uri saved = Uri.parse(call("saveAutomatic", new JSObject().put("token", stage("backup.zip", "application/zip", zip)).put("notebookId", "nb-1")).getString("uri"));
            File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SPino backups/nb-1/backup.zip");
            assertEquals(Uri.fromFile(copy), saved);
            assertArrayEquals(zip, Files.readAllBytes(copy.toPath()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** A score whose pages differ in size, each with a black box at its own place (x, y, width, height in points). */
    private static final float[][] PAGES = { { 420, 595, 20, 500, 80, 60 }, { 842, 595, 700, 40, 100, 80 },
        { 300, 400, 180, 260, 80, 60 }, { 612, 792, 30, 30, 120, 90 } };

    private static byte[] markedScore() throws Exception {
        // Each page is filled with one box from PAGES at its own size, so a page printed at the
        // wrong size, place or orientation shows up.
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            for (float[] size : PAGES) {
                PDPage source = new PDPage(new PDRectangle(size[0], size[1]));
                document.addPage(source);
                try (PDPageContentStream content = new PDPageContentStream(document, source)) {
                    content.addRect(size[2], size[3], size[4], size[5]);
                    content.fill();
                }
            }
            document.save(output);
            return output.toByteArray();
        }
    }

    /** The printed page shows its source page's box, dark in its middle and white across from it, at the source's size. */
    private static void assertShowsBox(PDDocument printed, int index, float[] source) throws Exception {
        assertEquals(source[0], printed.getPage(index).getMediaBox().getWidth(), 0.5f);
        assertEquals(source[1], printed.getPage(index).getMediaBox().getHeight(), 0.5f);
        // Scale 1 renders at 72 dpi, so one pixel is one point.
        BufferedImage image = new PDFRenderer(printed).renderImage(index, 1);
        // PDF y runs up from the bottom and image y runs down, so y is flipped; for page 0, x = 20
        // + 40 = 60 and y = 595 − 500 − 30 = 65.
        int x = Math.round(source[2] + source[4] / 2), y = Math.round(source[1] - source[3] - source[5] / 2);
        // The lowest byte of the pixel is blue; a value below 64 counts as dark.
        assertTrue("box on page " + index, (image.getRGB(x, y) & 0xff) < 64);
        // The point mirrored through the page centre, (359, 529) for page 0, must be white, which
        // catches rotated or flipped output.
        assertEquals("white across on page " + index, 0xffffff, image.getRGB(Math.round(source[0]) - 1 - x, Math.round(source[1]) - 1 - y) & 0xffffff);
    }

    @Test
    public void aScoreIsLaidOutAndItsChosenPagesPrinted() throws Exception {
        byte[] score = markedScore();
        JSObject answer = page.call("ScorePrinter", "print", new JSObject().put("title", "Etude")
            .put("base64", Base64.encodeToString(score, Base64.NO_WRAP))).get();
        assertFalse(answer.has("error"));
        // Printing finishes asynchronously after print resolves, so the test waits for the
        // spooler.
        Page.await(() -> ShadowPrintSpooler.finished);
        assertEquals(4, ShadowPrintSpooler.laidOut.getPageCount());
        try (PDDocument printed = Loader.loadPDF(ShadowPrintSpooler.written)) {
            assertEquals(4, printed.getNumberOfPages());
            for (int i = 0; i < 4; i++) assertShowsBox(printed, i, PAGES[i]);
        }

        ShadowPrintSpooler.reset();
        // Page ranges are zero-based and inclusive, so 0 and 2–3 print three pages: the first,
        // third and fourth.
        ShadowPrintSpooler.chosenPages = new PageRange[] { new PageRange(0, 0), new PageRange(2, 3) };
        page.call("ScorePrinter", "print", new JSObject().put("base64", Base64.encodeToString(score, Base64.NO_WRAP))).get();
        Page.await(() -> ShadowPrintSpooler.finished);
        try (PDDocument printed = Loader.loadPDF(ShadowPrintSpooler.written)) {
            assertEquals(3, printed.getNumberOfPages());
            assertShowsBox(printed, 0, PAGES[0]);
            assertShowsBox(printed, 1, PAGES[2]);
            assertShowsBox(printed, 2, PAGES[3]);
        }
        // No score-print- temporary files are left in the cache after both print jobs.
        assertEquals(0, page.activity.getCacheDir().listFiles((folder, name) -> name.startsWith("score-print-")).length);
        // An empty base64 score is refused.
        assertNotNull(page.call("ScorePrinter", "print", new JSObject().put("base64", "")).error());
    }
}
