/*
 * Tests the Notebook plugin's downloadPDF, downloadScore and cancelDownload against files served
 * by StubServer, with Page.online() providing the network. serve() places a body under
 * StubServer.FILES at the URL's path, and a test sets StubServer.delayPerChunkMs when a download
 * must still be running while the test acts. The tests check whole downloads and their progress
 * events, rejection of non-PDF bodies, unsupported paths and a missing Wi-Fi connection,
 * cancellation by id, resuming a score from a partial with its validator, and retry timing after a
 * 503.
 */
package com.solrivia.spino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.NetworkCapabilities;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * The score path on raw.githubusercontent.com that downloads accept; a different owner and
     * repository with the same 40-character segment is refused at the end of the failure test.
     */
    private static final String SCORE = "/musetrainer/library/0123456789abcdef0123456789abcdef01234567/etude.mxl";
    private Page page;

    @Before
    public void start() throws Exception {
        page = Page.online();
    }

    static byte[] serve(String path, byte[] body) throws Exception {
        // The URL path maps onto this file, e.g. pdfUrl("Bach/prelude.pdf") is served from FILES +
        // /ftp/Bach/prelude.pdf.
        File file = new File(StubServer.FILES, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        return body;
    }

    private static byte[] random(int size) {
        byte[] body = new byte[size];
        // The seed is the size, so equal sizes give equal bytes; the 300,000- and 200,000-byte
        // scores differ in both length and content.
        new Random(size).nextBytes(body);
        return body;
    }

    private JSObject download(String method, JSObject options) {
        return page.call("Notebook", method, options).get();
    }

    private static String pdfUrl(String name) {
        return "https://www.mutopiaproject.org/ftp/" + name;
    }

    @Test
    public void aMutopiaPdfComesBackWholeWithProgress() throws Exception {
        byte[] pdf = serve("/ftp/Bach/prelude.pdf", ScoreActivityTest.pdf(2));
        List<JSObject> progress = page.listen("Notebook", "downloadProgress");
        JSObject result = download("downloadPDF", new JSObject().put("url", pdfUrl("Bach/prelude.pdf")));
        assertArrayEquals(pdf, Base64.decode(result.getString("base64"), Base64.DEFAULT));
        // The first progress event already reports the full length as its total.
        assertEquals(pdf.length, progress.get(0).getInteger("total").intValue());

        serve("/ftp/Bach/page.pdf", "<html>sorry</html>".getBytes());
        // An HTML body served at a .pdf path is refused because it is not a PDF; the plugin's
        // messages are in Spanish.
        assertTrue(download("downloadPDF", new JSObject().put("url", pdfUrl("Bach/page.pdf"))).toString().contains("no ha devuelto un PDF"));
        // A path outside /ftp/ is refused as an unsupported source before anything is fetched.
        assertTrue(download("downloadPDF", new JSObject().put("url", "https://www.mutopiaproject.org/cgibin/prelude.pdf")).toString().contains("Fuente de descarga no admitida"));
        // After NotebookPluginTest.network reports no Wi-Fi transport, the same download that
        // worked above reports WIFI_REQUIRED.
        NotebookPluginTest.network(NetworkCapabilities.TRANSPORT_WIFI, false);
        assertTrue(download("downloadPDF", new JSObject().put("url", pdfUrl("Bach/prelude.pdf"))).toString().contains("WIFI_REQUIRED"));
    }

    @Test
    public void aRunningPdfDownloadIsCancelledAndItsIdTakenMeanwhile() throws Exception {
        byte[] pdf = ScoreActivityTest.pdf(1);
        // A valid one-page PDF at the start, padded with zeros to 2,000,000 bytes; with a 50 ms
        // delay per chunk, the transfer runs long enough to be caught mid-flight.
        byte[] large = new byte[2_000_000];
        System.arraycopy(pdf, 0, large, 0, pdf.length);
        serve("/ftp/Liszt/etudes.pdf", large);
        StubServer.delayPerChunkMs = 50;
        List<JSObject> progress = page.listen("Notebook", "downloadProgress");
        Page.Reply running = page.call("Notebook", "downloadPDF", new JSObject().put("id", "big").put("url", pdfUrl("Liszt/etudes.pdf")));
        // Waiting for the first progress event ensures the first download is running before the
        // duplicate id is tried.
        Page.await(() -> !progress.isEmpty());
        assertTrue(download("downloadPDF", new JSObject().put("id", "big").put("url", pdfUrl("Liszt/etudes.pdf"))).toString().contains("ya está en curso"));
        download("cancelDownload", new JSObject().put("id", "big"));
        // Cancelling resolves the running call with a paused message rather than an error.
        assertTrue(running.get().toString().contains("Descarga pausada"));
    }

    @Test
    public void aScoreDownloadsWholeAndResumesFromItsPartial() throws Exception {
        byte[] score = serve(SCORE, random(300_000));
        String url = "https://raw.githubusercontent.com" + SCORE;
        JSObject whole = download("downloadScore", new JSObject().put("url", url));
        assertTrue(whole.getBool("complete"));
        assertArrayEquals(score, Base64.decode(whole.getString("base64"), Base64.DEFAULT));
        // The validator from the whole download lets the partial of its first 1,000 bytes be
        // resumed with a 206, and the reply still holds the whole file.
        String validator = whole.getString("validator");

        JSObject partial = new JSObject().put("url", url).put("validator", validator)
            .put("base64", Base64.encodeToString(score, 0, 1000, Base64.NO_WRAP));
        JSObject resumed = download("downloadScore", new JSObject().put("url", url).put("partial", partial));
        assertEquals(206, resumed.getInteger("httpStatus").intValue());
        assertArrayEquals(score, Base64.decode(resumed.getString("base64"), Base64.DEFAULT));

        // Once the served file changes, the same partial gets a 200 and the new 200,000 bytes, not
        // the old prefix joined to new data.
        byte[] changed = serve(SCORE, random(200_000));
        JSObject restarted = download("downloadScore", new JSObject().put("url", url).put("partial", partial));
        assertEquals(200, restarted.getInteger("httpStatus").intValue());
        assertArrayEquals(changed, Base64.decode(restarted.getString("base64"), Base64.DEFAULT));
    }

    @Test
    public void aFailedScoreDownloadKeepsAResumablePartialAndTheRetryTime() throws Exception {
        serve(SCORE, random(1_000_000));
        String url = "https://raw.githubusercontent.com" + SCORE;
        StubServer.delayPerChunkMs = 50;
        List<JSObject> progress = page.listen("Notebook", "downloadProgress");
        Page.Reply running = page.call("Notebook", "downloadScore", new JSObject().put("id", "s").put("url", url));
        Page.await(() -> !progress.isEmpty());
        // Cancelling midway leaves complete false and returns a partial with the URL and the bytes
        // received so far.
        download("cancelDownload", new JSObject().put("id", "s"));
        JSObject failed = running.get();
        assertFalse(failed.getBool("complete"));
        JSObject partial = failed.getJSObject("partial");
        assertEquals(url, partial.getString("url"));
        assertTrue(Base64.decode(partial.getString("base64"), Base64.DEFAULT).length > 0);

        StubServer.delayPerChunkMs = 0;
        // With a .retry-after file holding 120 beside the score, the request gets 503 and
        // nextAttemptAt at least 120 × 1000 = 120,000 ms after the call began.
        serve(SCORE + ".retry-after", "120".getBytes());
        long before = System.currentTimeMillis();
        JSObject unavailable = download("downloadScore", new JSObject().put("url", url));
        assertEquals(503, unavailable.getInteger("httpStatus").intValue());
        assertTrue(unavailable.getLong("nextAttemptAt") >= before + 120_000);
        // Removing the retry file returns the score to normal serving.
        new File(StubServer.FILES, SCORE + ".retry-after").delete();

        // A score outside the accepted path fails without a partial, so there is nothing to
        // resume.
        JSObject refused = download("downloadScore", new JSObject().put("url", "https://raw.githubusercontent.com/someone/else/0123456789abcdef0123456789abcdef01234567/a.mxl"));
        assertFalse(refused.getBool("complete"));
        assertNull(refused.opt("partial"));
        assertTrue(refused.getString("error").contains("not approved"));
    }
}
