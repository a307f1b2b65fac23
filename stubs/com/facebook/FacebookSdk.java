/* Stand-in for the Facebook SDK's settings: it keeps the app id and the flags it is given. */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
  private static String applicationId;
  private static boolean autoInitEnabled;
  private static boolean autoLogAppEventsEnabled;
  private static boolean initialized;

  public static void setApplicationId(String id) {
    applicationId = id;
  }

  public static String getApplicationId() {
    return applicationId;
  }

  public static void setAutoInitEnabled(boolean enabled) {
    autoInitEnabled = enabled;
  }

  /** Nothing more to set up here: the stand-in starts no background work. */
  public static void fullyInitialize() {}

  /**
   * Only sets the flag; nothing else is loaded, unlike the Facebook SDK.
   */
  public static void sdkInitialize(Context context) {
    initialized = true;
  }

  public static boolean isInitialized() {
    return initialized;
  }

  public static void setAutoLogAppEventsEnabled(boolean enabled) {
    autoLogAppEventsEnabled = enabled;
  }

  public static boolean getAutoLogAppEventsEnabled() {
    return autoLogAppEventsEnabled;
  }
}
