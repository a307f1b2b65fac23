/*
 * Robolectric tests that drive the PushManager module through the inherited start and call
 * helpers, then check the shadowed NotificationManager and AlarmManager. A notification with zero
 * delay is posted at once. A delayed one is set up as one alarm that posts it and, when it has a
 * duration, a second alarm that cancels it. The tests also cover replacing channels wholesale, a
 * cap on scheduled alarms, where the push token comes from, the key read from the notification
 * that opened the game, and the settings intent. Each test calls start before its first call,
 * because the module is used only through those helpers.
 */
package org.godotengine.godot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class PushManagerTest extends ModuleTestCase {
  private static final String P = "PushManager";

  private NotificationManager notifications() {
    return (NotificationManager) godot.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * Reads the alarms still scheduled on Robolectric's shadow alarm manager, so alarms removed by
   * clear no longer count.
   */
  private List<ScheduledAlarm> alarms() {
    return shadowOf((AlarmManager) godot.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
  }

  @Test
  public void channelsAndNotificationsPostedNowOrByAlarmThenCancelled() throws Exception {
    start(P);
    // The second update names only daily, so news is dropped and daily renamed: the channels end
    // up exactly as the latest dictionary, 1 channel.
    call(P, "updateChannels", dict("daily", "Daily", "news", "News"));
    call(P, "updateChannels", dict("daily", "Daily bonus"));
    assertEquals(1, notifications().getNotificationChannels().size());
    assertEquals("Daily bonus", notifications().getNotificationChannel("daily").getName());

    // Zero delay and zero duration post notification 1 at once and schedule no alarm, which is why
    // only two alarms are found after the next call.
    call(P, "schedule", 1, "daily", "Bonus", "Come back", 0, 0);
    assertEquals("Bonus", shadowOf(notifications()).getNotification(1).extras.getString(Notification.EXTRA_TITLE));

    // Read before scheduling so the triggers are exact offsets: a 60 s delay gives now + 60000 ms
    // for the post alarm, and 30 s more gives now + 90000 ms for the cancel alarm.
    long now = SystemClock.elapsedRealtime();
    call(P, "schedule", 2, "daily", "Later", "Soon", 60, 30);
    List<ScheduledAlarm> alarms = alarms();
    assertEquals(2, alarms.size());
    // The two alarms are told apart by trigger time rather than by list order: the earlier one
    // posts and the later one cancels.
    ScheduledAlarm post = alarms.get(0).getTriggerAtMs() < alarms.get(1).getTriggerAtMs() ? alarms.get(0) : alarms.get(1);
    ScheduledAlarm cancel = post == alarms.get(0) ? alarms.get(1) : alarms.get(0);
    assertEquals(now + 60_000, post.getTriggerAtMs());
    assertEquals(now + 90_000, cancel.getTriggerAtMs());
    // Sending the post alarm's PendingIntent, then idling, delivers it before the notification is
    // checked.
    post.operation.send();
    idle();
    assertEquals("Later", shadowOf(notifications()).getNotification(2).extras.getString(Notification.EXTRA_TITLE));
    cancel.operation.send();
    idle();
    // The cancel alarm removes notification 2 only; notification 1 stays until clear.
    assertNull(shadowOf(notifications()).getNotification(2));

    // clear removes both the remaining alarms and every posted notification, including
    // notification 1.
    call(P, "clear");
    assertEquals(0, alarms().size());
    assertEquals(0, shadowOf(notifications()).size());
  }

  @Test
  public void alarmCountIsLimitedUntilClear() {
    start(P);
    // Each call has a delay and no duration, so it adds one alarm; 41 calls leave 40, so the 41st
    // is dropped at the limit.
    for (int i = 0; i < 41; i++) call(P, "schedule", i, "daily", "T", "X", 60, 0);
    assertEquals(40, alarms().size());
    call(P, "clear");
    assertEquals(0, alarms().size());
    // After clear the limit starts over, so a new schedule adds an alarm again.
    call(P, "schedule", 1, "daily", "T", "X", 60, 0);
    assertEquals(1, alarms().size());
  }

  @Test
  public void tokenFromInstanceIdThenFromOnNewToken() {
    start(P);
    idle();
    // The FirebaseInstanceId stub has no token set yet, so getToken gives null.
    assertNull("offline", call(P, "getToken"));
    FirebaseInstanceId.setToken("iid-token");
    // The module is started again so that it reads the token set just before.
    start(P);
    idle();
    assertEquals("iid-token", call(P, "getToken"));

    Intent newToken = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-token");
    // Delivering ACTION_NEW_TOKEN to the module's listener service stores fcm-token; the next
    // start prefers it over the instance id token, even after that changed to older-token.
    Robolectric.buildService(PushManager.FCMListenerService.class, newToken).create().startCommand(0, 1);
    FirebaseInstanceId.setToken("older-token");
    start(P);
    idle();
    assertEquals("fcm-token", call(P, "getToken"));
  }

  @Test
  public void notificationKeyComesFromTheNotificationThatOpenedTheGame() throws Exception {
    start(P);
    // No notification launched the game here, so the key is empty.
    assertEquals("", call(P, "getNotificationKey"));
    call(P, "schedule", 1, "daily", "Bonus", "Come back", 0, 0);
    PendingIntent open = shadowOf(notifications()).getNotification(1).contentIntent;
    // The last saved intent of the content PendingIntent is the one that opens the game; starting
    // with it makes the channel key daily readable.
    Intent[] intents = shadowOf(open).getSavedIntents();
    start(intents[intents.length - 1], P);
    assertEquals("daily", call(P, "getNotificationKey"));
  }

  @Test
  public void settingsOpenTheAppsNotificationScreen() {
    start(P);
    call(P, "gotoSettings");
    Intent settings = shadowOf(godot).getNextStartedActivity();
    // gotoSettings must open the app's notification settings for this package, with NEW_TASK set
    // because it starts from a non-activity call.
    assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
    assertEquals("com.godot.game", settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }
}
