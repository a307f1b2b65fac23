/*
 * Lets Godot scripts schedule, show and cancel local notifications, manage notification channels,
 * read the push token and open the app's notification settings. Scheduled notifications are built
 * up front, wrapped in a broadcast Intent and handed to AlarmManager, and the
 * NotificationPublisher or NotificationCanceller receiver posts or removes them when the alarm
 * fires. Publisher alarms use request codes 1..MAX_ALARM_COUNT and canceller alarms use
 * MAX_ALARM_COUNT+1..2*MAX_ALARM_COUNT, so clear() can rebuild every PendingIntent and cancel it.
 * The token is held in a static reference that is written both by the instance-ID query in the
 * constructor and by FCMListenerService.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.godot.game.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class PushManager extends Godot.SingletonBase
{
    /**
     * Static so that FCMListenerService, which runs without a PushManager instance, can write to
     * the same value that getToken reads.
     */
    private static final AtomicReference<String> pushToken = new AtomicReference<>(null);

    private static final String NOTIFICATION_ID = "notification-id";
    private static final String NOTIFICATION_KEY = "notification-key";
    private static final String NOTIFICATION = "notification";
    /**
     * Caps each of the two request-code ranges. clear() uses it to compute both ranges, so
     * changing it also changes what clear cancels.
     */
    private static int MAX_ALARM_COUNT = 40;

    private final AtomicInteger _lastAlarmId = new AtomicInteger(0);
    /**
     * Starts at MAX_ALARM_COUNT so that the first canceller gets request code MAX_ALARM_COUNT+1
     * (41 with the current cap). This keeps it from colliding with publisher codes.
     */
    private final AtomicInteger _lastCancellerId = new AtomicInteger(MAX_ALARM_COUNT);
    private Godot godot = null;

    public PushManager(Godot p_activity)
    {
        godot = p_activity;

        String[] methods = {
                "schedule",
                "clear",
                "getToken",
                "getNotificationKey",
                "updateChannels",
                "gotoSettings"
        };

        // Exposes the listed public methods to scripts under the name "PushManager". Each name
        // must match a public method of this class.
        registerClass("PushManager", methods);

        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        Log.w("PushManager", "getInstanceId failed", task.getException());
                        return;
                    }

                    // Get new Instance ID token
                    String token = task.getResult().getToken();
                    // compareAndSet only stores the result if no token is held yet, so a token
                    // that onNewToken has already delivered is not overwritten.
                    pushToken.compareAndSet(null, token);
                }
            });
    }

    static public Godot.SingletonBase initialize(Activity p_activity) {
        return new PushManager((Godot)p_activity);
    }

    /**
     * Builds the Notification for both the immediate path and the alarm path. When tapped, it
     * reopens the Godot activity with the key as an extra, which getNotificationKey later reads.
     */
    private Notification buildNotification(String key, String title, String text, int scheduleSec) {
        Intent notificationIntent = new Intent(this.godot, this.godot.getClass());
        notificationIntent.putExtra(NOTIFICATION_KEY, key);

            // The key is passed as the channel id, so on API 26+ it should name a channel created
            // by updateChannels. setWhen shows the planned delivery time, e.g. now plus 60 s for
            // scheduleSec = 60.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.godot, key)
                .setSmallIcon(R.drawable.notification_icon_small)
                .setColor(0xfff428cd)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis() + scheduleSec * 1000L)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.godot);
        stackBuilder.addParentStack(this.godot.getClass());
        stackBuilder.addNextIntent(notificationIntent);

        // Masking with 0xfffffff keeps the low 28 bits of the clock, so the request code is always
        // a non-negative int and usually differs between calls.
        builder.setContentIntent(stackBuilder.getPendingIntent(
                (int)(System.currentTimeMillis()&0xfffffff),
                PendingIntent.FLAG_UPDATE_CURRENT));

        return builder.build();
    }

    /**
     * Takes the next request code from the publisher or canceller counter. The counter is
     * incremented even when the cap is exceeded, so it keeps rising until clear() resets it.
     */
    private void setAlarm(Intent p_intent, long p_scheduledTime, boolean onCancel) {
        int lastAlarmId = onCancel ? _lastCancellerId.incrementAndGet() : _lastAlarmId.incrementAndGet();
        // Past the cap, no alarm is set and only an error is logged. For cancellers, codes 41..80
        // are valid and 81 is the first one rejected.
        if (onCancel && lastAlarmId > MAX_ALARM_COUNT * 2) {
            Log.e("PushManager", "Maximum canceller count reached");
        } else if (!onCancel && lastAlarmId > MAX_ALARM_COUNT) {
            Log.e("PushManager", "Maximum alarm count reached");
        } else {
            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same code. clear()
            // rebuilds one with the same component and code to cancel it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(godot, lastAlarmId, p_intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) godot.getSystemService(Context.ALARM_SERVICE);

            // The time is measured from boot (elapsedRealtime), and the alarm wakes the device.
            // The 300000 ms window lets the system deliver it anywhere within five minutes after
            // p_scheduledTime.
            alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    p_scheduledTime,
                    1000 * 60 * 5,
                    pendingIntent);
            Log.d("PushManager", "Alarm id = " + lastAlarmId + ", scheduleSec = " + p_scheduledTime / 1000);
        }
    }

    /**
     * Expects a map from channel id to a String description. A non-String value makes the cast
     * fail with ClassCastException. Below API 26 the method does nothing.
     */
    public void updateChannels(Dictionary channels) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Log.d("PushManager", "Update push channels");
            NotificationManager notificationManager = godot.getSystemService(NotificationManager.class);

            // Deletes each existing channel whose id is not in the dictionary, then creates or
            // updates every listed channel.
            List<NotificationChannel> old = notificationManager.getNotificationChannels();
            for (NotificationChannel ch : old) {
                if (!channels.containsKey(ch.getId())) {
                    notificationManager.deleteNotificationChannel(ch.getId());
                }
            }
            for (Map.Entry<String, Object> entry : channels.entrySet()) {
                String chId = entry.getKey();
                String chDesc = (String) entry.getValue();
                Log.d("PushManager", "Channel: " + chId + " - " + chDesc);
                notificationManager.createNotificationChannel(new NotificationChannel(chId, chDesc, NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }

    /**
     * A positive p_scheduleSec defers posting through an alarm; zero or a negative value posts the
     * notification at once. A positive p_cancelAfter adds a second alarm that removes it.
     */
    public void schedule(int p_notifyId, String p_key, String p_title, String p_text, int p_scheduleSec, int p_cancelAfter) {
        Notification notification = buildNotification(p_key, p_title, p_text, p_scheduleSec);
        if (p_scheduleSec > 0) {
            Intent notificationIntent = new Intent(this.godot, NotificationPublisher.class);
            notificationIntent.putExtra(NOTIFICATION_ID, p_notifyId);
            notificationIntent.putExtra(NOTIFICATION, notification);
            long scheduledTime = SystemClock.elapsedRealtime() + p_scheduleSec * 1000L;
            // If setting the alarm throws, clear() cancels all notifications and alarms and resets
            // the counters, then the alarm is tried one more time.
            for (int i = 0; i < 2; i++) {
                try {
                    setAlarm(notificationIntent, scheduledTime, false);
                    break;
                } catch (Exception e) {
                    Log.e("PushManager", "Failed to set alarm", e);
                    clear();
                }
            }
        } else {
            NotificationManager notificationManager = (NotificationManager) this.godot.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(p_notifyId, notification);
        }
        if (p_cancelAfter > 0) {
            Intent notificationIntent = new Intent(this.godot, NotificationCanceller.class);
            notificationIntent.putExtra(NOTIFICATION_ID, p_notifyId);
            // The cancel time counts from now, not from delivery. For example, scheduleSec = 60
            // and cancelAfter = 30 removes the notification 90 s from now.
            long scheduledTime = SystemClock.elapsedRealtime() + p_scheduleSec * 1000L + p_cancelAfter * 1000L;
            try {
                setAlarm(notificationIntent, scheduledTime, true);
            } catch (Exception e) {
                Log.e("PushManager", "Failed to set alarm", e);
            }
        }
    }

    /**
     * Cancels every shown notification and every alarm code in both ranges. Resetting the counters
     * afterwards lets new alarms reuse codes from 1 and from MAX_ALARM_COUNT+1.
     */
    public void clear() {
        NotificationManager notificationManager = (NotificationManager) this.godot.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        AlarmManager alarmManager = (AlarmManager) godot.getSystemService(Context.ALARM_SERVICE);

        Intent notificationIntent = new Intent(this.godot, NotificationPublisher.class);
        for (int i = 1; i <= MAX_ALARM_COUNT; i ++) {
            alarmManager.cancel(PendingIntent.getBroadcast(godot, i, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        }

        notificationIntent = new Intent(this.godot, NotificationCanceller.class);
        for (int i = MAX_ALARM_COUNT + 1; i <= MAX_ALARM_COUNT *2; i ++) {
            alarmManager.cancel(PendingIntent.getBroadcast(godot, i, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        }

        _lastAlarmId.set(0);
        _lastCancellerId.set(MAX_ALARM_COUNT);
    }

    public String getToken() {
        return PushManager.pushToken.get();
    }

    /**
     * Returns the key attached by buildNotification when the activity was launched from a
     * notification, otherwise an empty string.
     */
    public String getNotificationKey() {
        return godot.getIntent().getExtras() != null && godot.getIntent().getExtras().containsKey(NOTIFICATION_KEY)
                ? godot.getIntent().getExtras().getString(NOTIFICATION_KEY)
                : "";
    }

    /**
     * Picks the settings Intent by API level. From Lollipop up it targets the app's notification
     * settings; on KitKat it opens the app details screen.
     */
    public void gotoSettings() {
        Intent intent = new Intent();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", godot.getPackageName());
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", godot.getPackageName());
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", godot.getPackageName());
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", godot.getPackageName());
            intent.putExtra("app_uid", godot.getApplicationInfo().uid);
        } else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + godot.getPackageName()));
        }

        godot.startActivity(intent);
    }

    /**
     * Posts the prebuilt Notification carried in the alarm Intent, under the id given to schedule.
     * A missing id defaults to 0.
     */
    public static class NotificationPublisher extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {

            Notification notification = intent.getParcelableExtra(NOTIFICATION);
            int id = intent.getIntExtra(NOTIFICATION_ID, 0);
            Log.d("PushManager", "Alarm received, sending push id = " + id);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(id, notification);
        }
    }

    /**
     * Removes the notification whose id is carried in the canceller alarm's Intent.
     */
    public static class NotificationCanceller extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
            int id = intent.getIntExtra(NOTIFICATION_ID, 0);
            Log.d("PushManager", "Alarm received, cancelling push id = " + id);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
        }
    }

    public static class FCMListenerService extends FirebaseMessagingService
    {
        /**
         * Called when the FCM token is updated, including when it is first generated.
         */
        @Override
        public void onNewToken(String token) {
            pushToken.set(token);
            Log.d("PushManager", "Received FCM token: " + pushToken.get());
            // After the set above, this replaces a null token with an empty string and leaves any
            // other value unchanged.
            pushToken.compareAndSet(null, "");
        }
    }
}
