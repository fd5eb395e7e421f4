/*
 * Exercises the MediaTrim plugin end to end through Page. A call to begin hands out a token, a
 * generated WAV is uploaded against that token in base64 chunks, and trim, progress and cancel are
 * then called with the same token. Setup registers pass-through codecs in Robolectric's shadows so
 * that the export runs on the JVM, and it starts a fresh Page for each test. The Held options
 * object stalls the plugin's worker while it reads a chunk's offset, which lets a test order a
 * cancel against a trim queued behind that chunk. Refused or cancelled work is checked by the
 * error code in the reply and by the trim cache directory being left empty.
 */
package com.solrivia.spino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class MediaTrimTest {
    private Page page;

    /** The device's codecs: a raw audio decoder and an AAC encoder that pass samples through. */
    private static void codec(String name, String mime, boolean encoder) {
        // The format carries only the MIME type, so each codec is matched by the type it handles
        // and nothing else.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format).setIsEncoder(encoder).build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setCapabilities(capabilities).build());
        // Input and output buffers are 65,536 bytes, and the callback copies each input buffer to
        // the output unchanged, so the "encoded" AAC track holds the raw PCM bytes.
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in));
        // The same name ties the shadow codec's behaviour to the entry added to the codec list
        // above.
        if (encoder) ShadowMediaCodec.addEncoder(name, config);
        else ShadowMediaCodec.addDecoder(name, config);
    }

    @Before
    public void start() {
        // Both codecs are registered again before each test's page starts, so every plugin call in
        // that test can find them.
        codec("c2.android.raw.decoder", MediaFormat.MIMETYPE_AUDIO_RAW, false);
        codec("c2.android.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, true);
        page = Page.start();
    }

    /** A mono 16-bit WAV of the length given, at 44.1 kHz. */
    static byte[] wav(int milliseconds) {
        // The product is taken as a long because 44,100 × 60,000 = 2,646,000,000, which overflows
        // an int; for 3000 ms it gives 132,300 samples.
        int samples = (int) (44_100L * milliseconds / 1000);
        // The buffer holds a 44-byte header plus 2 bytes per sample, so 3000 ms gives 264,644
        // bytes.
        ByteBuffer data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8 (36 plus the data bytes), followed by a 16-byte
        // fmt chunk: PCM format 1, one channel, 44,100 Hz, 88,200 bytes per second (44,100 × 2),
        // 2-byte blocks, 16 bits, then the data chunk size.
        data.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(44_100).putInt(88_200).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        // A 440 Hz sine at amplitude 8000 stays well inside the 16-bit range, so no sample is
        // clipped.
        for (int i = 0; i < samples; i++) data.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 44_100)));
        // The header and samples fill the allocation exactly, so the backing array is the whole
        // file.
        return data.array();
    }

    /**
     * begin declares the total size and the kind, and later calls refer to the upload by the token
     * it returns.
     */
    private String upload(byte[] recording) {
        String token = page.call("MediaTrim", "begin", new JSObject().put("size", recording.length).put("kind", "audio")).get().getString("token");
        // Chunks are sent in ascending, contiguous order of 262,144 bytes; a 3000 ms WAV (264,644
        // bytes) goes as 262,144 bytes at offset 0 and 2,500 bytes at offset 262,144.
        for (int offset = 0; offset < recording.length; offset += 262_144) {
            int length = Math.min(262_144, recording.length - offset);
            assertFalse(page.call("MediaTrim", "writeChunk", new JSObject().put("token", token).put("offset", offset)
                .put("base64", Base64.encodeToString(recording, offset, length, Base64.NO_WRAP))).get().has("error"));
        }
        return token;
    }

    /** The duration in milliseconds that the MP4's media header gives. */
    private static long duration(File mp4) throws Exception {
        // ISO-8859-1 maps each byte to exactly one char, so the string index of "mdhd" equals its
        // byte offset in the file.
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(mp4.toPath()));
        int at = new String(data.array(), StandardCharsets.ISO_8859_1).indexOf("mdhd");
        // Past the box type, the version-0 layout puts the 32-bit timescale 16 bytes on and the
        // duration 20 bytes on; for example, a duration of 44,100 at timescale 44,100 gives 44,100
        // × 1000 / 44,100 = 1000 ms.
        return data.getInt(at + 20) * 1000L / data.getInt(at + 16);
    }

    private JSObject trim(String token, int start, int end) {
        // get() waits for the resolved data, so this helper suits only trims that are expected to
        // finish.
        return page.call("MediaTrim", "trim", new JSObject().put("token", token).put("startMs", start).put("endMs", end)).get();
    }

    @Test
    public void anAudioRecordingIsTrimmedToItsSegment() throws Exception {
        String token = upload(wav(3000));
        // Cutting 500–1500 ms from a 3000 ms recording leaves a 1000 ms segment.
        JSObject trimmed = trim(token, 500, 1500);
        assertEquals("audio/mp4", trimmed.getString("mimeType"));
        File output = new File(trimmed.getString("path"));
        assertEquals(output.length(), trimmed.getLong("bytes"));
        // The written track must be non-empty and no longer than the 1000 ms segment.
        assertTrue(duration(output) > 0 && duration(output) <= 1000);
        // Once a trim has resolved, progress for its token reports 100.
        assertEquals(100, page.call("MediaTrim", "progress", new JSObject().put("token", token)).get().getInteger("percent").intValue());
    }

    @Test
    public void aRunningTrimIsCancelledWithItsFiles() {
        // A 60-second recording keeps the export running long enough for the cancel to catch it
        // mid-way.
        String token = upload(wav(60_000));
        Page.Reply running = page.call("MediaTrim", "trim", new JSObject().put("token", token).put("startMs", 0).put("endMs", 50_000));
        // Cancel is only sent once progress shows that the export has actually begun.
        Page.await(() -> page.call("MediaTrim", "progress", new JSObject().put("token", token)).get().getInteger("percent") > 0);
        page.call("MediaTrim", "cancel", new JSObject().put("token", token)).get();
        assertEquals("CANCELLED", running.error());
        // The "spino-trim" directory must still exist, because list() on it must return an empty
        // array: every file of the job is deleted, not the folder.
        assertEquals(0, new File(page.activity.getCacheDir(), "spino-trim").list().length);
    }

    /** Chunk options whose offset the worker reads only once the test lets it: a worker still busy with earlier chunks. */
    private static final class Held extends JSObject {
        /**
         * reached opens when the worker starts reading this chunk's offset, and released lets that
         * read finish.
         */
        final CountDownLatch reached = new CountDownLatch(1);
        final CountDownLatch released = new CountDownLatch(1);

        Held(String token) {
            // Only the token is set, so the offset read returns whatever super.opt gives for an
            // absent key once the test releases it.
            put("token", token);
        }

        @Override
        public Object opt(String key) {
            if (key.equals("offset")) {
                reached.countDown();
                // The wait is capped at 20 s so that a stuck test ends; an interrupt is turned
                // into a test failure.
                try { released.await(20, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new AssertionError(e); }
            }
            return super.opt(key);
        }
    }

    @Test
    public void aCancelBeforeTheExportStartsSettlesTheTrim() throws Exception {
        String token = upload(wav(3000));
        Held before = new Held(token);
        Held after = new Held(token);
        // This chunk occupies the worker until before.released is counted down.
        page.call("MediaTrim", "writeChunk", before);
        // The trim is issued only after the worker is already blocked, so it queues behind this
        // chunk.
        assertTrue(before.reached.await(20, TimeUnit.SECONDS));
        Page.Reply running = page.call("MediaTrim", "trim", new JSObject().put("token", token).put("startMs", 0).put("endMs", 1000));
        // A second held chunk queues after the trim, which marks when the worker has moved past
        // the trim's step.
        page.call("MediaTrim", "writeChunk", after);
        Page.Reply cancelled = page.call("MediaTrim", "cancel", new JSObject().put("token", token));
        // The main thread answers progress after cancel's step, while the trim still waits on the worker.
        page.call("MediaTrim", "progress", new JSObject().put("token", token)).get();
        before.released.countDown();
        // The worker reaching this chunk while the trim is already rejected shows that the trim
        // was settled without an export starting.
        assertTrue(after.reached.await(20, TimeUnit.SECONDS));
        assertEquals("CANCELLED", running.error());
        after.released.countDown();
        // cancel's own answer is awaited only after the worker is free again.
        cancelled.get();
        assertEquals(0, new File(page.activity.getCacheDir(), "spino-trim").list().length);
    }

    @Test
    public void segmentsOutsideTheLimitsASecondJobAndChunksOutOfOrderAreRefused() {
        String token = upload(wav(1000));
        // This 199 ms segment is refused with code TRIM.
        assertEquals("TRIM", page.call("MediaTrim", "trim", new JSObject().put("token", token).put("startMs", 100).put("endMs", 299)).error());
        // An end of 901,001 ms on a 1000 ms recording is refused as well.
        assertEquals("TRIM", page.call("MediaTrim", "trim", new JSObject().put("token", token).put("startMs", 0).put("endMs", 901_001)).error());
        // While the first upload is still open, a second begin is refused.
        assertEquals("TRIM", page.call("MediaTrim", "begin", new JSObject().put("size", 10).put("kind", "audio")).error());
        page.call("MediaTrim", "cancel", new JSObject().put("token", token)).get();
        // After the cancel, a new begin is accepted and returns a fresh token.
        String next = page.call("MediaTrim", "begin", new JSObject().put("size", 10).put("kind", "audio")).get().getString("token");
        // A first chunk written at offset 3, when nothing has yet been written, is refused as out
        // of order.
        assertEquals("TRIM", page.call("MediaTrim", "writeChunk", new JSObject().put("token", next).put("offset", 3).put("base64", "AAAA")).error());
    }
}
