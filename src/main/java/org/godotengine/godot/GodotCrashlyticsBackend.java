/*
 * Exposes Firebase Crashlytics calls to script under the registered method names. Two test methods
 * produce a fatal and a non-fatal report, and the rest set user details or append log lines to
 * later reports. setUserIdentifier and setCustomKey catch and log any exception so a Crashlytics
 * failure does not reach the caller; writeLog does not.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class GodotCrashlyticsBackend extends Godot.SingletonBase {
  private Godot godot;

  static public Godot.SingletonBase initialize(Activity activity) {
    return new GodotCrashlyticsBackend((Godot) activity);
  }

  public GodotCrashlyticsBackend(Godot godot) {
    this.godot = godot;

    registerClass("GodotCrashlyticsBackend", new String[]{
        "forceCrash",
        "forceException",
        "setUserIdentifier",
        "setCustomKey",
        "setUserName",
        "setUserEmail",
        "writeLog",
    });
  }

  public void forceCrash() {
    // Thrown on the calling thread and not caught here, so the app crashes and Crashlytics records
    // a fatal report.
    throw new RuntimeException("This is a crash");
  }

  /**
   * Records a non-fatal exception to check that such reports arrive.
   */
  public void forceException() {
    FirebaseCrashlytics.getInstance().recordException(new RuntimeException("This is a crash"));
  }

  public void setUserIdentifier(String userId) {
    try {
      FirebaseCrashlytics.getInstance().setUserId(userId);
    } catch (Exception e) {
      Log.e("GodotCrashlyticsBackend", e.toString());
    }
  }

  public void setCustomKey(String key, String value) {
    try {
      FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    } catch (Exception e) {
      Log.e("GodotCrashlyticsBackend", e.toString());
    }
  }

  public void writeLog(String msg) {
    FirebaseCrashlytics.getInstance().log(msg);
  }
}
