/*
 * Exposes Android device queries and actions to the engine through the method names registered in
 * the constructor. Device facts are gathered once in the constructor, and the GPU strings are
 * added on the first drawn frame, so getDeviceInfo includes them only after rendering has begun.
 * Results that arrive later, such as scheduled calls and the install referrer, go back to script
 * through GodotLib with the caller's object id and method name. Background downloads run in
 * DlcDownloadService, which startDownloadService and stopDownloadService drive through intent
 * actions.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.opengles.GL10;

public class AndroidPlatformUtils extends Godot.SingletonBase {
  private Godot godot;
  /**
   * One Timer shared by all scheduleCall requests; its single thread does nothing but queue each
   * call onto the render thread.
   */
  private Timer mTimer;
  /**
   * Filled with fixed keys at construction; gpuVendor and gpuModel are added later from
   * onGLDrawFrame.
   */
  private Dictionary deviceInfo;

  public AndroidPlatformUtils(Godot godot) {
    mTimer = new Timer();
    deviceInfo = new Dictionary();
    this.godot = godot;

    // The names listed here are the methods registered with the engine for this singleton, so keep
    // the list in step with the public methods below.
    registerClass("AndroidPlatformUtils", new String[]{
      "getExternalCacheDir",
      "sendEmail",
      "scheduleCall",
      "openStorePage",
      "getDeviceInfo",
      "getUsableSpace",
      "getReferrer",
      "isActiveNetworkMetered",
      "startDownloadService",
      "stopDownloadService",
      "sendText",
      "sendTextWithSubject",
    });

    // get device info
    deviceInfo.put("osVersion", Build.VERSION.RELEASE);
    deviceInfo.put("deviceVendor", Build.BRAND);
    deviceInfo.put("deviceModel", Build.MODEL);

    // Width and height are the default display's pixel size at construction time, so a later
    // rotation does not change the stored values.
    DisplayMetrics displaymetrics = new DisplayMetrics();
    godot.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    deviceInfo.put("screenWidth", displaymetrics.widthPixels);
    deviceInfo.put("screenHeight", displaymetrics.heightPixels);

    ActivityManager activityManager = (ActivityManager) godot.getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    activityManager.getMemoryInfo(memoryInfo);
    // totalMem is in bytes, and dividing twice by 1024 gives MiB: for example, 4294967296 bytes
    // becomes 4096.
    deviceInfo.put("totalMemory", (int) (memoryInfo.totalMem / 1024 / 1024));

    deviceInfo.put("cpuCores", Runtime.getRuntime().availableProcessors());

    Log.d("AndroidPlatformUtils", "AndroidPlatformUtils initialized");
  }

  static public Godot.SingletonBase initialize(Activity activity) {
    // The activity passed in must be the Godot activity; any other Activity fails the cast with
    // ClassCastException.
    return new AndroidPlatformUtils((Godot) activity);
  }

  public String getExternalCacheDir() {
    return godot.getExternalCacheDir().getAbsolutePath();
  }

  public void sendEmail(final String email, final String chooserTitle, final String subject, String attachmentPath) {
    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
    StrictMode.setVmPolicy(builder.build());
    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.setType("text/plain");
    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + attachmentPath));
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    godot.startActivity(Intent.createChooser(emailIntent, chooserTitle));
  }

  /**
   * Shared by sendText and sendTextWithSubject; like sendEmail, it resets the process VmPolicy.
   */
  private Intent makeTextIntent(String text) {
    StrictMode.VmPolicy.Builder vmBuilder = new StrictMode.VmPolicy.Builder();
    StrictMode.setVmPolicy(vmBuilder.build());
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, text);
    return intent;
  }

  public void sendText(final String text) {
    // A null chooser title leaves the system's default title.
    godot.startActivity(Intent.createChooser(makeTextIntent(text), null));
  }

  public void sendTextWithSubject(final String text, final String subject) {
    Intent intent = makeTextIntent(text);
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    godot.startActivity(Intent.createChooser(intent, null));
  }

  public boolean isActiveNetworkMetered() {
    return ((ConnectivityManager)godot.getSystemService(Context.CONNECTIVITY_SERVICE)).isActiveNetworkMetered();
  }

  /**
   * Calls methodName, with no arguments, on object callbackObjectId after delayMillis. The Timer
   * thread wakes and hands the call to the GL view through queueEvent, so the engine is called on
   * its render thread.
   */
  public void scheduleCall(final int delayMillis, final int callbackObjectId, final String methodName) {
    mTimer.schedule(new TimerTask() {
      public void run() {
        godot.mView.queueEvent(new Runnable() {
          public void run() {
            GodotLib.callobject(callbackObjectId, methodName, new Object[]{});
          }
        });
      }
    }, delayMillis);
  }

  public void openStorePage() {
    final String appPackageName = godot.getPackageName();
    try {
      godot.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
    } catch (ActivityNotFoundException anfe) {
      godot.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
    }
  }

  @Override
  protected void onGLDrawFrame(GL10 gl) {
    super.onGLDrawFrame(gl);

    // GL strings can be read only on the GL thread with a current context. They are therefore
    // captured here once, on the first frame, and later frames skip this branch.
    if (!deviceInfo.containsKey("gpuVendor")) {
      deviceInfo.put("gpuVendor", gl.glGetString(GL10.GL_VENDOR));
      deviceInfo.put("gpuModel", gl.glGetString(GL10.GL_RENDERER));
    }
  }

  /**
   * Returns the live map, not a copy. The gpu keys are absent until the first frame is drawn.
   */
  public Dictionary getDeviceInfo() {
    return deviceInfo;
  }

  public String getUsableSpace(String path) {
    File filePath = new File(path);
    // Bytes available to this app on the path's filesystem, returned as decimal text, for example
    // "1073741824"; a path naming no partition gives "0".
    return String.valueOf(filePath.getUsableSpace());
  }

  /**
   * Receives the INSTALL_REFERRER broadcast and stores the referrer in the same preferences file
   * and key that getReferrer reads first.
   */
  static public class ReferrerListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Other actions are ignored. A missing extras bundle or a missing referrer string also
      // returns early, so nothing is written.
      if (intent.getAction() == null || !intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))
        return;

      Bundle bundle = intent.getExtras();
      if (bundle == null)
        return;

      String referrer = bundle.getString("referrer");
      if (referrer == null)
        return;

      SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("app_data_keys", Context.MODE_PRIVATE);

      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("referrer", referrer);
      editor.apply();

      Log.i("godot", "Received referrer through broadcast: " + referrer);
    }
  }

  /**
   * Delivers the referrer to methodName on callbackObjectId, either at once from preferences or
   * after the Install Referrer connection completes; the callback gets null when no referrer could
   * be read.
   */
  public void getReferrer(final int callbackObjectId, final String methodName) {
    SharedPreferences prefs = godot.getApplicationContext().getSharedPreferences("app_data_keys", Context.MODE_PRIVATE);
    String referrer = prefs.getString("referrer", null);

    if (referrer != null) {
      Log.i("godot", "Returning referrer from prefs: " + referrer);
      GodotLib.calldeferred(callbackObjectId, methodName, new Object[]{referrer});
      return;
    }

    // Reached only when no referrer is stored. The value fetched here is not written to
    // preferences, so each such call connects again.
    InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(godot).build();

    referrerClient.startConnection(new InstallReferrerStateListener() {
      @Override
      public void onInstallReferrerSetupFinished(int responseCode) {
        // Stays null for error codes and for any response code the switch does not handle.
        String referrer = null;

        Log.i("godot", "InstallReferrerSetupFinished, responseCode: " + responseCode);

        switch (responseCode) {
          case InstallReferrerClient.InstallReferrerResponse.OK:
            // Connection established.
            try {
              referrer = referrerClient.getInstallReferrer().getInstallReferrer();
              Log.i("godot", "Referrer: " + referrer);
            } catch (RemoteException e) {
              Log.e("godot", "RemoteException", e);
            }
            break;
          case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
          case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
            // No referrer available; report null.
            break;
        }
        referrerClient.endConnection();

        // Sent once per setup result, whatever the response code was.
        GodotLib.calldeferred(callbackObjectId, methodName, new Object[]{referrer});
      }

      @Override
      public void onInstallReferrerServiceDisconnected() {
        // A disconnect only logs, and no callback is sent from here.
        Log.i("godot", "InstallReferrerServiceDisconnected");
      }
    });
  }

  /**
   * These extra keys must match the ones ServiceHandler reads: dataDir, urls, totalSize as an int,
   * and messages, which the service reads back as a HashMap of notification and toast texts.
   */
  public void startDownloadService(String dataDir, String[] urls, int totalSize, Dictionary messages) {
    Intent intent = new Intent(godot, DlcDownloadService.class);
    intent.setAction(DlcDownloadService.ACTION_START);
    intent.putExtra("dataDir", dataDir);
    intent.putExtra("urls", urls);
    intent.putExtra("totalSize", totalSize);
    intent.putExtra("messages", messages);
    // On ACTION_START the service calls startForeground itself, which a service started this way
    // has to do.
    ContextCompat.startForegroundService(godot, intent);
  }

  public void stopDownloadService() {
    Intent intent = new Intent(godot, DlcDownloadService.class);
    intent.setAction(DlcDownloadService.ACTION_STOP);
    // Delivered to onStartCommand, which sets the stop flag and ends the service.
    godot.startService(intent);
  }
}
