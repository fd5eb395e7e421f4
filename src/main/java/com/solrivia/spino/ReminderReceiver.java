/*
 * Keeps a JSON list of reminders in shared preferences and arms one alarm per reminder whose time
 * is still ahead. replace swaps the stored list after cancelling the old alarms; each alarm sends
 * a "piano.REMINDER" broadcast back to this receiver, which posts a notification from the intent's
 * extras. Any other broadcast re-arms the stored list.
 */
package com.solrivia.spino;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderReceiver extends BroadcastReceiver {
  private static final String PREFS = "piano-reminders";

  private static PendingIntent alarmIntent(Context context, JSONObject reminder) {
    // The PendingIntent identity comes from the action and this per-id data URI, not the extras,
    // so each reminder id gets its own alarm and cancel finds it by id alone.
    Intent intent = new Intent(context, ReminderReceiver.class)
      .setAction("piano.REMINDER")
      .setData(Uri.parse("piano://reminder/" + Uri.encode(reminder.optString("id"))));
    intent.putExtra("title", reminder.optString("title"));
    intent.putExtra("body", reminder.optString("body"));
    intent.putExtra("language", "es".equals(reminder.optString("language")) ? "es" : "en");
    // FLAG_UPDATE_CURRENT swaps the extras of a matching intent, so a changed title or body takes
    // effect on re-arm.
    return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private static void schedule(Context context, JSONArray reminders) {
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    for (int i = 0; i < reminders.length(); i++) {
      JSONObject reminder = reminders.optJSONObject(i);
      // optLong yields 0 for a missing or unparsable "at", so such entries are skipped like past
      // ones, as are non-object entries.
      if (reminder == null || reminder.optLong("at") <= System.currentTimeMillis()) continue;
      alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.optLong("at"), alarmIntent(context, reminder));
    }
  }

  public static void replace(Context context, JSONArray reminders) throws JSONException {
    SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Throws JSONException if the stored string or an entry is malformed, before the new list is
    // saved.
    JSONArray old = new JSONArray(preferences.getString("items", "[]"));
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Old alarms are cancelled so reminders dropped from the new list never fire; those kept are
    // re-armed by schedule.
    for (int i = 0; i < old.length(); i++) alarms.cancel(alarmIntent(context, old.getJSONObject(i)));
    preferences.edit().putString("items", reminders.toString()).apply();
    schedule(context, reminders);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Any other broadcast (e.g. boot) re-arms the stored reminders
    if (!"piano.REMINDER".equals(intent.getAction())) {
      try {
        // A corrupt stored list leaves nothing armed.
        schedule(context, new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("items", "[]")));
      } catch (JSONException ignored) {}
      return;
    }
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    String language = "es".equals(intent.getStringExtra("language")) ? "es" : "en";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The channel name follows the language of the reminder that fired.
      manager.createNotificationChannel(new NotificationChannel("practice", "es".equals(language) ? "Prácticas y eventos" : "Practice and events", NotificationManager.IMPORTANCE_DEFAULT));
    }
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return;
    // Tapping opens MainActivity, reusing an instance already on top instead of stacking another.
    PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification notification = new NotificationCompat.Builder(context, "practice")
      .setSmallIcon(R.drawable.ic_practice_notification)
      .setContentTitle(intent.getStringExtra("title"))
      .setContentText(intent.getStringExtra("body") == null || intent.getStringExtra("body").isEmpty() ? ("es".equals(language) ? "Empieza en unos 15 minutos. Tu cuaderno está preparado." : "Starts in about 15 minutes. Your notebook is ready.") : intent.getStringExtra("body"))
      .setContentIntent(open)
      .setAutoCancel(true)
      .build();
    // The data URI is the tag, so each reminder has its own notification and a repeat firing
    // replaces it; a SecurityException from posting is ignored.
    try { manager.notify(intent.getDataString(), 1, notification); } catch (SecurityException ignored) {}
  }
}
