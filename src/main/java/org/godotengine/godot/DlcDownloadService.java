/*
 * Downloads a list of URLs into a data directory as a foreground service and shows progress in a
 * notification. onCreate starts a background HandlerThread. ACTION_START posts the start intent's
 * extras to ServiceHandler on that thread, which fetches each URL in turn into a ".tmpa" file and
 * resumes partial files with an HTTP Range request. The download thread reports progress,
 * completion or failure to mainHandler, whose callback runs on the main thread and updates
 * notifications or stops the service. ACTION_STOP and the notification's cancel button set the
 * shared stopped flag, which the download loop checks between chunks.
 */
package org.godotengine.godot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.godot.game.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class DlcDownloadService extends Service {
  private static final String LOG_TAG = "DlcDownloadService";
  /**
   * Progress notifications are posted at most once per this interval.
   */
  private static final int NOTIFY_PERIOD_MS = 1000;
  /**
   * Id of the ongoing progress notification. Completion uses FOREGROUND_ID + 1, so it outlives
   * stopForeground(true), which removes this one.
   */
  private static final int FOREGROUND_ID = 1212;

  private static final String NOTIFICATION_CHANNEL_ID = "system";
  
  public static final String ACTION_START = "ACTION_START";
  public static final String ACTION_STOP = "ACTION_STOP";

  public static final int NOTIFY_PROGRESS = 1;
  public static final int NOTIFY_DONE = 2;
  public static final int NOTIFY_FAILED = 3;

  /**
   * Notification and toast texts from the start intent, looked up by keys such as
   * BackgroundDownloadTitle; ACTION_START sets them before building the first notification.
   */
  private HashMap<String, String> messages;
  /**
   * Set on the main thread by the cancel action; the download thread stops at its next chunk, and
   * progress messages still queued are dropped.
   */
  private volatile boolean stopped;

  /**
   * Runs on the main looper, because mainHandler is created in onCreate, which the system calls on
   * the main thread.
   */
  private Handler.Callback mainCallback = new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      switch (msg.what) {
        case NOTIFY_PROGRESS:
          // lastNotifyTime starts at 0, so the first progress message always posts. A later
          // message within NOTIFY_PERIOD_MS is dropped; for example, one arriving 400 ms after the
          // last post is skipped.
          if (!stopped && lastNotifyTime + NOTIFY_PERIOD_MS < System.currentTimeMillis()) {
            lastNotifyTime = System.currentTimeMillis();
            
            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            manager.notify(FOREGROUND_ID, getNotification(msg.arg1));
          }
          break;
        case NOTIFY_DONE: {
          NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
          // The completion notice goes out under a second id before stopForeground(true) removes
          // the progress notification.
          manager.notify(FOREGROUND_ID + 1, getNotification(100));

          // quitSafely lets the service thread finish the message it is handling and then ends its
          // looper.
          serviceLooper.quitSafely();
          stopForeground(true);
          stopSelf();
          break;
        }
        case NOTIFY_FAILED:
          // A failed download ends the service as the cancel action does, so its ongoing
          // notification goes.
          serviceLooper.quitSafely();
          stopForeground(true);
          stopSelf();
          break;
        default:
          break;
      }
      return false;
    }
  };
  /**
   * Time of the last posted progress notification in epoch milliseconds, read and written only on
   * the main thread.
   */
  private long lastNotifyTime;

  // Handler that receives messages from the thread
  private final class ServiceHandler extends Handler {
    public ServiceHandler(Looper looper) {
      super(looper);
    }

    /**
     * Byte counts for the whole job across all URLs, reset by handleMessage. currentSize also
     * includes bytes already on disk from earlier runs.
     */
    private long currentSize;
    private long totalSize;

    private void downloadFile(String dataDir, String urlString) throws IOException {
      URL url = new URL(urlString);
      String filename = new File(url.getFile()).getName();
      String tmpPath = dataDir + "/" + filename + ".tmpa";

      Log.i(LOG_TAG, "Download file from: " + urlString + ", to: " + tmpPath + ", currentSize: " + currentSize);
      
      
      File file = new File(tmpPath);
      
      URLConnection conn = url.openConnection();
      // An existing temp file counts as a partial download. Its length is added to progress and
      // sent as the range start; for example, 1000 bytes on disk sends "Range: bytes=1000-".
      boolean resume = file.exists();
      if (resume) {
        long fileSize = file.length();
        currentSize += fileSize;
        conn.setRequestProperty("Range", "bytes=" + fileSize + "-");
      } else {
        conn.setRequestProperty("Range", "bytes=0-");
      }
      conn.connect();

      long fileSize = conn.getContentLength();
      // A ranged answer (206, or 416 when nothing is left) counts only the remaining bytes in its
      // Content-Length; its Content-Range ends with the whole file's size, or "*" when unknown.
      String contentRange = conn.getHeaderField("Content-Range");
      if (contentRange != null && !contentRange.endsWith("*")) {
        // "bytes 1000-4999/5000" gives 5000, the size of the whole file.
        fileSize = Long.parseLong(contentRange.substring(contentRange.lastIndexOf('/') + 1));
      }
      // A temp file already as long as the whole file counts as complete and is not fetched again;
      // its bytes were already added to currentSize above.
      if (file.exists() && file.length() >= fileSize) {
        Log.i(LOG_TAG, "Skip download file from: " + urlString);
        return;
      }

      InputStream input = new BufferedInputStream(conn.getInputStream());

      // Append to a partially downloaded file when the answer resumes from its end; a server that
      // ignores the range sends the whole file, which replaces it.
      try (OutputStream output = new FileOutputStream(tmpPath, resume && contentRange != null)) {
        // Each read of up to 512,000 bytes sends one progress message and checks the stop flag
        // once.
        byte[] buffer = new byte[512_000];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
          // The flag is checked before the write, so the chunk read at stop time is not written.
          // The IOException ends the whole job through the failure path.
          if (stopped) {
            throw new IOException("Download cancelled");
          }
          currentSize += bytesRead;

          Message msg = new Message();
          msg.what = NOTIFY_PROGRESS;
          // Percent of the whole job: 30,000,000 of 120,000,000 bytes gives 25. Because
          // currentSize is a long, the product does not overflow for large files.
          msg.arg1 = (int)(currentSize * 100 / totalSize);

          mainHandler.sendMessage(msg);

          output.write(buffer, 0, bytesRead);
        }
      } finally {
        // The connection stream is closed in every case, after try-with-resources has closed the
        // file.
        input.close();
      }
    }

    @Override
    public void handleMessage(Message msg) {
      String dataDir = msg.getData().getString("dataDir");
      String[] urls = msg.getData().getStringArray("urls");
      totalSize = msg.getData().getInt("totalSize");
      currentSize = 0;

      Log.i(LOG_TAG, "Start background download to " + dataDir + ", urls: " + urls.length + ", totalSize: " + totalSize);

      try {
        // URLs are fetched one after another. A failure on any one skips the rest and reports
        // NOTIFY_FAILED, leaving finished and partial temp files for a later resume.
        for (String url : urls) {
          downloadFile(dataDir, url);
        }

        mainHandler.sendEmptyMessage(NOTIFY_DONE);

      } catch (IOException ex) {
        Log.w(LOG_TAG, "Error while download file: " + ex.getMessage());
        mainHandler.sendEmptyMessage(NOTIFY_FAILED);
      }

      Log.i(LOG_TAG, "stop");
    }
  }

  /**
   * If a channel with this id already exists, the method returns before creating it again.
   */
  private void updateNotificationChannel() {
    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String channelName = "System";
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);

      NotificationManager notificationManager =  getSystemService(NotificationManager.class);

      for (NotificationChannel c : notificationManager.getNotificationChannels()) {
        if (c.getId().equals(NOTIFICATION_CHANNEL_ID))
          return;
      }

      Log.i(LOG_TAG, "Add channel: " + NOTIFICATION_CHANNEL_ID);
      notificationManager.createNotificationChannel(channel);
    }
  }

  /**
   * Builds the ongoing progress notification or, for progress of 100 or more, the dismissible
   * completion one; tapping either opens the Godot activity.
   */
  private Notification getNotification(int progress) {
    updateNotificationChannel();

    Intent notificationIntent = new Intent(this, Godot.class);
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_icon_small)
            .setColor(0xFFF428CD)
            .setContentIntent(pendingIntent);

    if (progress < 100) {
      builder.setContentTitle(messages.get("BackgroundDownloadTitle"));
      builder.setProgress(100, progress, false);
      builder.setContentText(null);
      builder.setOngoing(true);

      // The cancel button sends ACTION_STOP to this service, which arrives through onStartCommand.
      Intent stopIntent = new Intent(this, DlcDownloadService.class);
      stopIntent.setAction(DlcDownloadService.ACTION_STOP);
      PendingIntent pendingStopIntent = PendingIntent.getService(this, 0, stopIntent, 0);

      builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, messages.get("BackgroundDownloadCancel"), pendingStopIntent);
    } else {
      builder.setOngoing(false);
      builder.setProgress(0, 0, false);
      builder.setContentTitle(messages.get("BackgroundDownloadCompleteTitle"));
      builder.setContentText(messages.get("BackgroundDownloadCompleteMessage"));
    }

    return builder.build();
  }

  private Looper serviceLooper;
  private ServiceHandler serviceHandler;
  private Handler mainHandler;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i(LOG_TAG, "onStartCommand " + hashCode());

    if (intent != null) {
      String action = intent.getAction();
      Log.i(LOG_TAG, "action: " + action);

      switch (action) {
        case ACTION_START: {
          Bundle extras = intent.getExtras();
          messages = (HashMap<String, String>)extras.get("messages");

          // Progress 1 shows the ongoing layout with its cancel button. This satisfies the
          // startForeground call that a startForegroundService start requires.
          startForeground(FOREGROUND_ID, getNotification(1));

          // Send a message to start the download job on the service thread
          Message msg = serviceHandler.obtainMessage();
          msg.arg1 = startId;
          msg.setData(extras);
          // The whole extras bundle becomes the message data, so ServiceHandler reads the same
          // keys the start intent carries.
          serviceHandler.sendMessage(msg);

          Toast.makeText(this, messages.get("BackgroundDownloadStartMessage"), Toast.LENGTH_SHORT).show();

          break;
        }
        case ACTION_STOP:
          Log.i(LOG_TAG, "stop");
          // The flag is set before quitting, so a download thread in the middle of a file throws
          // at its next chunk, and queued progress messages are no longer shown.
          stopped = true;
          serviceLooper.quitSafely();
          stopForeground(true);
          stopSelf();
          break;
      }
    }

    // With START_REDELIVER_INTENT a service killed during a download is restarted with its start
    // intent, and the download resumes from the temp files.
    return START_REDELIVER_INTENT;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    Log.i(LOG_TAG, "onCreate");

    // Network and disk work runs on this background-priority thread; onStartCommand only posts
    // messages to it.
    HandlerThread thread = new HandlerThread(LOG_TAG, Process.THREAD_PRIORITY_BACKGROUND);
    thread.start();

    // Get the HandlerThread's Looper and use it for our Handler
    serviceLooper = thread.getLooper();
    serviceHandler = new ServiceHandler(serviceLooper);

    mainHandler = new Handler(mainCallback);
  }

  @Override
  public void onDestroy() {
    Log.i(LOG_TAG, "onDestroy");
    // Unlike quitSafely, quit drops any messages still queued on the service thread, and the
    // interrupt wakes the thread if it is blocked.
    serviceLooper.getThread().interrupt();
    serviceLooper.quit();

    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // We don't provide binding, so return null
    return null;
  }
}
