/*
 * Receives a recording from the web layer in base64 chunks, stores it in a cache file, and exports
 * a clipped segment as MP4 with the Media3 Transformer. Calls must come in order: begin creates
 * the single job and its token, writeChunk appends bytes at strictly increasing offsets until the
 * declared size is reached, then trim starts the export, while progress and cancel may be called
 * at any time. Validation and file work run on one worker thread, and the Transformer and pending
 * export call are handled on the main looper. The volatile job field is shared by both threads,
 * and cancel or destroy clears it and deletes its files.
 */
package com.solrivia.spino;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.Presentation;
import androidx.media3.effect.RgbMatrix;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Compose an exact recording segment locally. Video can receive branded intro
// and outro cards; the result is exported as H.264/AAC.
@CapacitorPlugin(name = "MediaTrim")
public class MediaTrimPlugin extends Plugin {
  /**
   * Cap of 250 MiB (262,144,000 bytes), applied both to the declared upload size and to the
   * exported file.
   */
  private static final long LIMIT = 250L * 1024L * 1024L;
  /**
   * Largest decoded payload accepted by one writeChunk call: 262,144 bytes.
   */
  private static final int CHUNK = 256 * 1024;

  /**
   * One upload and export, with both files named by the token. exporting blocks further writes and
   * a second trim once trim passes validation; cancelled lets the main-thread export start notice
   * a cancel; percent keeps the last progress so progress can still answer after the transformer
   * is cleared.
   */
  private static class Job {
    final String token;
    final long size;
    final String kind;
    final File source;
    final File output;
    volatile boolean exporting = false;
    volatile boolean cancelled = false;
    volatile int percent = 0;

    Job(File directory, String token, long size, String kind) {
      this.token = token;
      this.size = size;
      this.kind = kind;
      source = new File(directory, token + ".source");
      output = new File(directory, token + ".mp4");
    }
  }

  /**
   * Reads the raw JSON value rather than a coerced one: non-numbers such as the string "12", NaN,
   * infinities and fractions are rejected, since 12.5 gives longValue 12, which differs from 12.5.
   */
  private static long integer(PluginCall call, String key) throws IOException {
    Object value = call.getData().opt(key);
    if (!(value instanceof Number)) throw new IOException("Invalid trim value.");
    Number number = (Number) value;
    long result = number.longValue();
    if (!Double.isFinite(number.doubleValue()) || result != number.doubleValue()) throw new IOException("Invalid trim value.");
    return result;
  }

  /**
   * A single thread serialises begin, writeChunk, trim validation and file deletion, so appends to
   * the source never interleave.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  private volatile Job job;
  private Transformer transformer;
  private PluginCall exportCall;

  /**
   * Reads job once into a local so every later check uses the same job; no job, a cancelled job or
   * another token all report the trim as expired.
   */
  private Job selected(PluginCall call) throws IOException {
    Job current = job;
    if (current == null || !current.token.equals(call.getString("token"))) throw new IOException("Trim expired. Try again.");
    return current;
  }

  @PluginMethod
  public void begin(PluginCall call) {
    worker.execute(() -> {
      try {
        long bytes = integer(call, "size");
        String kind = call.getString("kind", "");
        // begin refuses while any job exists, so a client must cancel before starting another
        // recording.
        if (job != null || bytes < 1 || bytes > LIMIT || (!kind.equals("audio") && !kind.equals("video"))) throw new IOException("Invalid recording trim.");
        File cache = new File(getContext().getCacheDir(), "spino-trim");
        if (!cache.isDirectory() && !cache.mkdirs()) throw new IOException("Trim cache unavailable.");
        File[] stale = cache.listFiles();
        // Clears every file in the cache folder, including leftovers of earlier jobs; no job is
        // active at this point.
        if (stale != null) for (File item : stale) item.delete();
        // Needs room for the source, the output and 16 MiB of headroom: a 100 MiB recording
        // requires 216 MiB free.
        if (cache.getUsableSpace() < bytes * 2 + 16L * 1024L * 1024L) throw new IOException("Not enough space to trim this recording.");
        Job created = new Job(cache, UUID.randomUUID().toString(), bytes, kind);
        // Creating the empty source makes its length 0, so the first writeChunk must send offset
        // 0.
        if (!created.source.createNewFile()) throw new IOException("Trim cache unavailable.");
        job = created;
        call.resolve(new JSObject().put("token", created.token));
      } catch (Exception error) {
        call.reject(error.getMessage(), "TRIM");
      }
    });
  }

  @PluginMethod
  public void writeChunk(PluginCall call) {
    worker.execute(() -> {
      try {
        Job current = selected(call);
        long offset = integer(call, "offset");
        String chunk = call.getString("base64", "");
        // Checked before decoding to bound memory: (262144 + 2) / 3 * 4 = 349,528 characters, the
        // longest encoding of a full chunk.
        if (current.exporting || chunk.length() > ((CHUNK + 2) / 3) * 4) throw new IOException("Invalid trim chunk.");
        byte[] bytes = Base64.decode(chunk, Base64.NO_WRAP);
        // The offset must equal the current file length, so chunks arrive in order with no gaps or
        // repeats; a resent chunk fails, and the total may not pass the declared size.
        if (bytes.length < 1 || bytes.length > CHUNK || offset != current.source.length() || offset + bytes.length > current.size) throw new IOException("Invalid trim offset.");
        try (FileOutputStream stream = new FileOutputStream(current.source, true)) { stream.write(bytes); }
        call.resolve();
      } catch (Exception error) { call.reject(error.getMessage(), "TRIM"); }
    });
  }

  @PluginMethod
  public void trim(PluginCall call) {
    worker.execute(() -> {
      try {
        Job current = selected(call);
        long start = integer(call, "startMs");
        long end = integer(call, "endMs");
        // Requires the full upload, a segment of at least 200 ms, and an end no later than 901,000
        // ms; for example start 1000 and end 1150 is rejected.
        if (current.exporting || current.source.length() != current.size || start < 0 || end - start < 200 || end > 901000) throw new IOException("Invalid recording segment.");
        // Set on the worker before posting, so writes and another trim are refused from here on
        // even if the main thread later rejects this call as cancelled.
        current.exporting = true;
        // The Transformer is built, started and cancelled on the main looper, the same thread
        // where progress and cancel read it.
        main.post(() -> {
          // A cancel may have run between the post and this point, even while the job is still set.
          if (job != current || current.cancelled) { call.reject("Trim cancelled.", "CANCELLED"); return; }
          // Stored so exactly one of the listener, the catch below or cancel settles the call;
          // whichever clears it first wins.
          exportCall = call;
          try {
            MediaItem.ClippingConfiguration clipping = new MediaItem.ClippingConfiguration.Builder()
              .setAllowUnseekableMedia(true)
              .setStartPositionMs(start)
              .setEndPositionMs(end)
              .build();
            MediaItem media = new MediaItem.Builder()
              .setUri(Uri.fromFile(current.source))
              .setClippingConfiguration(clipping)
              .build();
            EditedMediaItem edited = new EditedMediaItem.Builder(media)
              .setRemoveVideo(current.kind.equals("audio"))
              .build();
            transformer = new Transformer.Builder(getContext())
              .setAudioMimeType(MimeTypes.AUDIO_AAC)
              .setVideoMimeType(MimeTypes.VIDEO_H264)
              .addListener(new Transformer.Listener() {
                @Override public void onCompleted(Composition composition, ExportResult result) {
                  // Ignores callbacks for a job that was cancelled or replaced, or whose call was
                  // already settled.
                  if (job != current || exportCall == null) return;
                  PluginCall done = exportCall; exportCall = null; transformer = null; current.percent = 100;
                  if (current.output.length() < 1 || current.output.length() > LIMIT) {
                    done.reject("The trimmed recording is empty or too large.", "TRIM");
                    return;
                  }
                  done.resolve(new JSObject().put("path", current.output.getAbsolutePath()).put("bytes", current.output.length()).put("mimeType", current.kind + "/mp4"));
                }
                @Override public void onError(Composition composition, ExportResult result, ExportException error) {
                  if (job != current || exportCall == null) return;
                  PluginCall done = exportCall; exportCall = null; transformer = null;
                  done.reject("Could not trim this recording. The original is kept.", "TRIM", error);
                }
              })
              .build();
            // The bookends flag is ignored for audio.
            boolean bookends = Boolean.TRUE.equals(call.getBoolean("bookends", false)) && current.kind.equals("video");
            if (bookends) {
              // The segment length lets the composition fade know where the clip ends and the
              // outro begins.
              Composition composition = bookends(current, edited, end - start, call.getString("title", "SPino"), call.getString("date", ""));
              transformer.start(composition, current.output.getAbsolutePath());
            } else transformer.start(edited, current.output.getAbsolutePath());
          } catch (Exception error) {
            // If building or starting throws, any partly set up transformer is cancelled and the
            // state cleared before rejecting.
            exportCall = null;
            if (transformer != null) transformer.cancel();
            transformer = null;
            call.reject("Could not trim this recording. The original is kept.", "TRIM", error);
          }
        });
      } catch (Exception error) { call.reject(error.getMessage(), "TRIM"); }
    });
  }

  /**
   * Scales red, green and blue by an opacity that ramps from 0 to 1 over the first 300 ms and back
   * to 0 over the last 300 ms, leaving alpha alone; in a 2000 ms segment, 150,000 µs in or before
   * the end gives 0.5, and the middle gives 1.
   */
  private static RgbMatrix fade(long segmentMs) {
    return (elapsedUs, useHdr) -> {
      long remainingUs = segmentMs * 1000L - elapsedUs;
      float opacity = Math.max(0f, Math.min(1f, Math.min(elapsedUs / 300000f, remainingUs / 300000f)));
      return new float[] {
        opacity, 0f, 0f, 0f,
        0f, opacity, 0f, 0f,
        0f, 0f, opacity, 0f,
        0f, 0f, 0f, 1f
      };
    };
  }

  /**
   * Reads the source size and rotation, picks one output size, renders both cards and joins intro
   * (3000 ms), clip and outro (2000 ms) under one fade; missing size metadata makes parseInt
   * throw, which trim reports as a failed trim.
   */
  private Composition bookends(Job current, EditedMediaItem clipItem, long clipMs, String title, String date) throws Exception {
    MediaMetadataRetriever metadata = new MediaMetadataRetriever();
    int naturalWidth;
    int naturalHeight;
    int rotation;
    try {
      metadata.setDataSource(current.source.getAbsolutePath());
      naturalWidth = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
      naturalHeight = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
      String value = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
      rotation = value == null ? 0 : Integer.parseInt(value);
    } finally { metadata.release(); }
    // A rotation of 90 or 270 swaps the sides so the size matches the displayed orientation.
    int displayWidth = rotation == 90 || rotation == 270 ? naturalHeight : naturalWidth;
    int displayHeight = rotation == 90 || rotation == 270 ? naturalWidth : naturalHeight;
    // Scales down so the longer side is at most 1920, never up, then rounds each side down to an
    // even number: a 3840x2160 video rotated 90 becomes 1080x1920.
    float scale = Math.min(1f, 1920f / Math.max(displayWidth, displayHeight));
    int width = Math.max(2, Math.round(displayWidth * scale) / 2 * 2);
    int height = Math.max(2, Math.round(displayHeight * scale) / 2 * 2);
    // The same Presentation goes on cards and clip so every item in the sequence shares one frame
    // size.
    Presentation sequenceSize = Presentation.createForWidthAndHeight(width, height, Presentation.LAYOUT_SCALE_TO_FIT);

    EditedMediaItem intro = card(current, true, width, height, title, date, 3000, sequenceSize);
    EditedMediaItem outro = card(current, false, width, height, title, date, 2000, sequenceSize);
    EditedMediaItem clip = new EditedMediaItem.Builder(clipItem.mediaItem)
      .setEffects(new Effects(Collections.emptyList(), Collections.singletonList(sequenceSize)))
      .build();
    EditedMediaItemSequence sequence = new EditedMediaItemSequence.Builder(intro, clip, outro)
      .experimentalSetForceAudioTrack(true)
      .build();
    // Chooses the segment by presentation time and shifts time to that segment's start; with a
    // 10,000 ms clip, 12,900,000 µs falls in the clip at 9,900,000 µs, leaving 100,000 µs and an
    // opacity of about 0.33.
    RgbMatrix spinoFade = (pts, useHdr) -> {
      long ms = pts / 1000L;
      if (ms < 3000L) return fade(3000L).getMatrix(pts, useHdr);
      if (ms < 3000L + clipMs) return fade(clipMs).getMatrix(pts - 3000000L, useHdr);
      return fade(2000L).getMatrix(pts - (3000L + clipMs) * 1000L, useHdr);
    };
    return new Composition.Builder(sequence)
      .setEffects(new Effects(Collections.emptyList(), Collections.singletonList(spinoFade)))
      .build();
  }

  /**
   * Draws a still frame of the given size, saves it as a PNG beside the source and returns it as
   * an image item lasting durationMs at 30 frames per second.
   */
  private EditedMediaItem card(Job current, boolean opening, int width, int height, String title, String date, long durationMs, Presentation presentation) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    try {
      Canvas canvas = new Canvas(bitmap);
      canvas.drawColor(Color.rgb(20, 23, 27));
      boolean portrait = height > width;
      // Layout is written in units for a 720-wide portrait or 1280-wide landscape frame, then
      // scaled: 1080x1920 gives a scale of 1.5 and a logical 720x1280.
      float design = portrait ? 720f : 1280f;
      float designScale = width / design;
      canvas.scale(designScale, designScale);
      float logicalWidth = width / designScale;
      float logicalHeight = height / designScale;
      float logo = opening ? 170f : 230f;
      // The intro logo sits near the top; on the outro the logo and caption, about 280 units tall,
      // are centred vertically.
      float top = opening ? logicalHeight * (portrait ? .223f : .167f) : (logicalHeight - 280f) / 2f;
      Bitmap icon;
      try (InputStream stream = getContext().getAssets().open("public/brand/spino-recording-symbol.png")) {
        icon = BitmapFactory.decodeStream(stream);
      }
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
      canvas.drawBitmap(icon, null, new RectF((logicalWidth - logo) / 2f, top, (logicalWidth + logo) / 2f, top + logo), paint);
      icon.recycle();
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setColor(Color.rgb(168, 181, 201));
      paint.setTextSize(26f);
      paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
      canvas.drawText("app.example", logicalWidth / 2f, top + logo + 43f, paint);

      if (opening) {
        paint.setTextSize(portrait ? 38f : 54f);
        paint.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        paint.setColor(Color.rgb(243, 244, 247));
        float right = logicalWidth - 80f;
        List<String> lines = new ArrayList<>();
        String line = "";
        // Greedy word wrap: words join a line while it measures within right, and a word wider
        // than that still gets a line of its own; an empty title yields no lines.
        for (String word : title.split("\\s+")) {
          String candidate = line.isEmpty() ? word : line + " " + word;
          if (!line.isEmpty() && paint.measureText(candidate) > right) { lines.add(line); line = word; }
          else line = candidate;
        }
        if (!line.isEmpty()) lines.add(line);
        float titleStart = logicalHeight * (portrait ? .46f : .54f);
        float titleLine = portrait ? 48f : 62f;
        float availableHeight = logicalHeight - titleStart - 70f;
        // If the lines overflow the space below titleStart less a 70-unit margin, the whole block
        // shrinks about titleStart; at logical 1280x720, 3 lines need 246 of 261.2 units (scale
        // 1), while 4 need 308 (scale about 0.85).
        float requiredHeight = Math.max(1, lines.size()) * titleLine + 60f;
        float titleScale = Math.min(1f, availableHeight / requiredHeight);
        canvas.save();
        canvas.scale(titleScale, titleScale, logicalWidth / 2f, titleStart);
        float y = titleStart;
        for (String item : lines) {
          // Each line is also squeezed horizontally when wider than right, which covers single
          // overlong words.
          float widthScale = Math.min(1f, right / Math.max(1f, paint.measureText(item)));
          canvas.save();
          canvas.scale(widthScale, 1f, logicalWidth / 2f, y);
          canvas.drawText(item, logicalWidth / 2f, y, paint);
          canvas.restore();
          y += titleLine;
        }
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(25f);
        paint.setColor(Color.rgb(168, 181, 201));
        // The date sits below the last title line and shrinks with the title block.
        canvas.drawText(date, logicalWidth / 2f, y + 32f, paint);
        canvas.restore();
      }
      // These names match the ones deleteFiles removes.
      File image = new File(current.source.getParentFile(), current.token + (opening ? "-intro.png" : "-outro.png"));
      try (FileOutputStream stream = new FileOutputStream(image)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream); }
      MediaItem media = new MediaItem.Builder()
        .setUri(Uri.fromFile(image))
        .setImageDurationMs(durationMs)
        .build();
      return new EditedMediaItem.Builder(media)
        .setFrameRate(30)
        .setEffects(new Effects(Collections.emptyList(), Collections.singletonList(presentation)))
        .build();
    } finally { bitmap.recycle(); }
  }

  /**
   * Removes the source, output and both card images of a job; files that do not exist are simply
   * skipped by delete.
   */
  private void deleteFiles(Job current) {
    current.source.delete(); current.output.delete();
    new File(current.source.getParentFile(), current.token + "-intro.png").delete();
    new File(current.source.getParentFile(), current.token + "-outro.png").delete();
  }

  @PluginMethod
  public void progress(PluginCall call) {
    // Runs on the main looper where the transformer lives; with no transformer or no available
    // progress it returns the stored percent, which is 100 after a completed export.
    main.post(() -> {
      try {
        Job current = selected(call);
        Transformer active = transformer;
        if (active != null) {
          ProgressHolder holder = new ProgressHolder();
          if (active.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) current.percent = holder.progress;
        }
        call.resolve(new JSObject().put("percent", current.percent));
      } catch (Exception error) { call.reject(error.getMessage(), "TRIM"); }
    });
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    main.post(() -> {
      Job current = job;
      // A missing job or other token still resolves, so repeated cancels succeed.
      if (current == null || !current.token.equals(call.getString("token"))) { call.resolve(); return; }
      // The flag stops a trim whose main-thread post has not yet run.
      current.cancelled = true;
      if (transformer != null) transformer.cancel();
      transformer = null;
      if (exportCall != null) { exportCall.reject("Trim cancelled.", "CANCELLED"); exportCall = null; }
      // Deletion is queued on the worker so it runs after any pending chunk write or trim
      // validation; job is cleared only if it was not replaced meanwhile.
      worker.execute(() -> {
        deleteFiles(current);
        if (job == current) job = null;
        call.resolve();
      });
    });
  }

  @Override
  protected void handleOnDestroy() {
    // Cancels any export, drops the job, deletes its files and stops the worker; shutdownNow
    // discards worker tasks still queued.
    main.post(() -> {
      if (transformer != null) transformer.cancel();
      transformer = null;
      Job current = job;
      job = null;
      if (current != null) deleteFiles(current);
      worker.shutdownNow();
    });
  }
}
