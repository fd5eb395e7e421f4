/*
 * Hosts the Capacitor web view, registers the app's native plugins and routes the hardware back
 * button through the page before Android's default handling. setScoreFullscreen stores a flag and
 * applies it to the window, and onWindowFocusChanged reapplies it each time the window regains
 * focus while the flag is set.
 */
package com.solrivia.spino;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

public class MainActivity extends BridgeActivity {
  private boolean scoreFullscreen = false;

  public void setScoreFullscreen(boolean enabled) {
    scoreFullscreen = enabled;
    // Passing false lets content draw under the status and navigation bars, so the score can use
    // the whole screen.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), !enabled);
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
      getWindow(),
      getWindow().getDecorView()
    );
    // A swipe from the edge shows the bars only briefly, and they hide again without leaving
    // fullscreen.
    controller.setSystemBarsBehavior(
      WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    );
    if (enabled) {
      controller.hide(WindowInsetsCompat.Type.systemBars());
    } else {
      controller.show(WindowInsetsCompat.Type.systemBars());
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus && scoreFullscreen) setScoreFullscreen(true);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, because that call builds the bridge from
    // the registered classes.
    registerPlugin(MidiPlugin.class);
    registerPlugin(NotebookPlugin.class);
    registerPlugin(MediaSharePlugin.class);
    registerPlugin(MediaTrimPlugin.class);
    registerPlugin(ScorePrinterPlugin.class);
    registerPlugin(CloudBackupPlugin.class);
    registerPlugin(DriveMediaPlugin.class);
    registerPlugin(DriveNotebookPlugin.class);
    registerPlugin(DriveBackupAccountPlugin.class);
    registerPlugin(DriveArchivePlugin.class);
    boolean debuggable = (getApplicationInfo().flags &
      ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    // Only a debuggable build started with this extra value replaces the bridge config, so the web
    // view opens a bundled text page instead of the app.
    if (debuggable && "storage-check".equals(getIntent().getStringExtra("spinoReview"))) {
      config = new CapConfig.Builder(this)
        .setStartPath("/licenses/webm-duration-mit.txt")
        .create();
    }
    super.onCreate(savedInstanceState);
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        // The script sends a cancelable event to the page and returns whether any listener called
        // preventDefault; the result arrives as the JSON text "true" or "false".
        getBridge().getWebView().evaluateJavascript(
          "(() => { const event = new Event('spino:back',"
            + " {cancelable:true}); window.dispatchEvent(event);"
            + " return event.defaultPrevented; })()",
          value -> {
            if ("true".equals(value)) return;
            // The callback is switched off during the re-dispatch so the press reaches the next
            // handler or the default finish instead of looping back here.
            setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
            setEnabled(true);
          });
      }
    });
  }
}
