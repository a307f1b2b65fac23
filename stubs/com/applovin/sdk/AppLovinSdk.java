/*
 * Stand-in for the AppLovin SDK, an ad service that can't be had here: one instance, enabled once
 * initialized; initialization reports to its listener on the main thread.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
  private static AppLovinSdk instance;

  private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
  private String mediationProvider;
  private String userIdentifier;
  private boolean enabled;

  public interface SdkInitializationListener {
    void onSdkInitialized(AppLovinSdkConfiguration configuration);
  }

  public static synchronized AppLovinSdk getInstance(Context context) {
    if (instance == null) instance = new AppLovinSdk();
    return instance;
  }

  /**
   * Enables the SDK and reports on the main looper with a fresh configuration; no server is
   * contacted.
   */
  public static void initializeSdk(Context context, final SdkInitializationListener listener) {
    final AppLovinSdk sdk = getInstance(context);
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        sdk.enabled = true;
        listener.onSdkInitialized(new AppLovinSdkConfiguration());
      }
    });
  }

  public void setMediationProvider(String provider) {
    mediationProvider = provider;
  }

  public AppLovinSdkSettings getSettings() {
    return settings;
  }

  public void setUserIdentifier(String id) {
    userIdentifier = id;
  }

  public String getUserIdentifier() {
    return userIdentifier;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
