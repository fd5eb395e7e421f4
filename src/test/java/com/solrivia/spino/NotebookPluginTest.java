/*
 * Tests the Notebook plugin through a Page with one activity per test. The tests cover system bar
 * visibility and colours, the keep-screen-on flag across pause and resume, network status read
 * from shadowed connectivity, export and import through the document picker answered by Page.pick,
 * and reminders scheduled as alarms that post notifications and come back after boot. The call
 * helper waits for each resolved reply. Tests that must answer a picker or a permission prompt
 * keep the Reply instead and settle it later. The network helper is also used by Page.online to
 * start each page on Wi-Fi.
 */
package com.solrivia.spino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NotebookPluginTest {
    /**
     * Masking with only the status and navigation bars keeps other inset types out of the
     * comparisons.
     */
    private static final int BARS = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
    private Page page;
    private Activity activity;

    @Before
    public void start() {
        page = Page.start();
        activity = page.activity;
    }

    private JSObject call(String method, JSObject options) {
        // Blocks until the plugin answers, so it is used only where no picker or prompt has to be
        // answered first.
        return page.call("Notebook", method, options).get();
    }

    private int requestedBars() {
        return activity.getWindow().getInsetsController().getRequestedVisibleTypes() & BARS;
    }

    @Test
    public void scoreFullscreenHidesTheBarsAndHidesThemAgainWhenFocusReturns() {
        call("scoreFullscreen", new JSObject().put("enabled", true));
        assertEquals(0, requestedBars());
        // Showing every system bar stands in for the user swiping them back; regaining focus must
        // hide them again while fullscreen is on.
        activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        activity.onWindowFocusChanged(true);
        assertEquals(0, requestedBars());
        call("scoreFullscreen", new JSObject().put("enabled", false));
        assertEquals(BARS, requestedBars());
        // With fullscreen off, regaining focus must leave both bars visible.
        activity.onWindowFocusChanged(true);
        assertEquals(BARS, requestedBars());
    }

    @Test
    public void appearanceColoursTheSystemBars() {
        call("applyAppearance", new JSObject().put("dark", true));
        // Each appearance sets its own expected bar colour, checked here for the status bar when
        // dark and for the navigation bar when light.
        assertEquals(Color.parseColor("#14161a"), activity.getWindow().getStatusBarColor());
        call("applyAppearance", new JSObject().put("dark", false));
        assertEquals(Color.parseColor("#f3f5fa"), activity.getWindow().getNavigationBarColor());
    }

    private boolean keptAwake() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void practiceKeepsTheScreenAwakeOnlyWhileShown() {
        call("practiceScreenAwake", new JSObject().put("enabled", true));
        assertTrue(keptAwake());
        page.controller.pause();
        // The flag is dropped while the activity is paused and restored on resume as long as
        // practice mode is enabled.
        assertFalse(keptAwake());
        page.controller.resume();
        assertTrue(keptAwake());
        call("practiceScreenAwake", new JSObject().put("enabled", false));
        // After disabling, a pause-and-resume cycle must not bring the flag back.
        page.controller.pause().resume();
        assertFalse(keptAwake());
    }

    /** Makes the active network one of the transport given, or none with -1. */
    static void network(int transport, boolean unmetered) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (transport < 0) {
            // With no active network info, networkStatus reports offline.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            return;
        }
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        // The INTERNET capability is always added; NOT_METERED is added only when unmetered is
        // requested, which decides the metered field.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (unmetered) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        // The capabilities are attached to whichever network is currently active.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    @Test
    public void networkStatusTellsWifiMobileAndNone() {
        network(NetworkCapabilities.TRANSPORT_WIFI, true);
        JSObject wifi = call("networkStatus", new JSObject());
        assertEquals("{\"online\":true,\"wifi\":true,\"metered\":false}", wifi.toString());
        network(NetworkCapabilities.TRANSPORT_CELLULAR, false);
        assertEquals("{\"online\":true,\"wifi\":false,\"metered\":true}", call("networkStatus", new JSObject()).toString());
        network(-1, false);
        // With no network, metered is still reported as true.
        assertEquals("{\"online\":false,\"wifi\":false,\"metered\":true}", call("networkStatus", new JSObject()).toString());
    }

    @Test
    public void exportWritesTheBackupToThePickedFileAndCutsOlderContent() throws Exception {
        File chosen = File.createTempFile("backup", ".json");
        // Pre-filling longer text lets the test check that the export truncates the file instead
        // of overwriting only its start.
        Files.writeString(chosen.toPath(), "an older and much longer backup");
        Page.Reply reply = page.call("Notebook", "exportFile", new JSObject().put("text", "{\"n\":1}"));
        // The picker must be a create-document request; it is answered with flags 0.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, page.pick(Uri.fromFile(chosen), 0).getAction());
        assertFalse(reply.get().has("error"));
        assertEquals("{\"n\":1}", Files.readString(chosen.toPath()));

        Page.Reply cancelled = page.call("Notebook", "exportFile", new JSObject().put("text", "x"));
        page.pick(null, 0);
        // A cancelled picker resolves with cancelled set to true instead of rejecting.
        assertTrue(cancelled.get().getBool("cancelled"));
        // An export without text is rejected.
        assertNotNull(page.call("Notebook", "exportFile", new JSObject()).error());
    }

    @Test
    public void importReadsThePickedFileUpToSixtyMegabytes() throws Exception {
        File chosen = File.createTempFile("backup", ".json");
        // The non-ASCII character checks that the file is read back as UTF-8.
        Files.writeString(chosen.toPath(), "{\"notebook\":\"ñ\"}");
        Page.Reply reply = page.call("Notebook", "importFile", new JSObject());
        page.pick(Uri.fromFile(chosen), 0);
        assertEquals("{\"notebook\":\"ñ\"}", reply.get().getString("text"));

        // 60,000,001 bytes is one byte over the 60,000,000-byte limit, so this import must fail.
        try (RandomAccessFile large = new RandomAccessFile(chosen, "rw")) { large.setLength(60_000_001); }
        Page.Reply tooLarge = page.call("Notebook", "importFile", new JSObject());
        page.pick(Uri.fromFile(chosen), 0);
        assertNotNull(tooLarge.error());

        Page.Reply cancelled = page.call("Notebook", "importFile", new JSObject());
        page.pick(null, 0);
        assertTrue(cancelled.get().getBool("cancelled"));
    }

    @Test
    public void remindersArmFutureAlarmsNotifyWhenTheyFireAndReturnAfterBoot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        long now = System.currentTimeMillis();
        JSArray items = new JSArray();
        // Only this reminder is in the future and carries a language, which chooses the
        // notification's wording.
        items.put(new JSObject().put("id", "lesson").put("at", now + 3_600_000).put("title", "Piano").put("language", "es"));
        // The reminder already in the past and the one without a time are not scheduled, so
        // exactly one alarm remains.
        items.put(new JSObject().put("id", "past").put("at", now - 1000).put("title", "Old"));
        items.put(new JSObject().put("id", "untimed").put("title", "Sometime"));
        JSObject result = call("reminders", new JSObject().put("items", items));
        assertTrue(result.getBool("enabled"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm fires at the reminder's exact time.
        assertEquals(now + 3_600_000, alarm.getTriggerAtMs());

        // The alarm's PendingIntent is fired directly, as AlarmManager would do when the time
        // comes.
        alarm.operation.send();
        Page.await(() -> !shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Piano", shown.extras.getString(Notification.EXTRA_TITLE));
        // The notification body is in Spanish, the reminder's language.
        assertEquals("Empieza en unos 15 minutos. Tu cuaderno está preparado.", shown.extras.getString(Notification.EXTRA_TEXT));

        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        Page.await(() -> alarms.getScheduledAlarms().size() == 1);

        // An empty list cancels every scheduled reminder.
        call("reminders", new JSObject().put("items", new JSArray()));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void remindersAskForTheNotificationPermissionFirstAndScheduleWhateverTheAnswer() throws Exception {
        JSArray items = new JSArray();
        items.put(new JSObject().put("id", "a").put("at", System.currentTimeMillis() + 60_000).put("title", "Scales"));
        // With requestPermission set, POST_NOTIFICATIONS is requested before scheduling.
        Page.Reply reply = page.call("Notebook", "reminders", new JSObject().put("items", items).put("requestPermission", true));
        Page.await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).denyPermissions("android.permission.POST_NOTIFICATIONS");
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[] { "android.permission.POST_NOTIFICATIONS" }, new int[] { -1 });
        // Even after a denial the call resolves without error, and the alarm is still scheduled.
        assertFalse(reply.get().has("error"));
        assertEquals(1, shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }
}
