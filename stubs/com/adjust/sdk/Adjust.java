/*
 * Stand-in for the Adjust SDK, whose attribution and ad id come from Adjust's server and Google
 * Play services: it keeps what it is given; an attribution or ad id is handed in by the example
 * or a test, and handing in an attribution calls the configured listener.
 */
package com.adjust.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Adjust {
  public static AdjustConfig config;
  public static boolean resumed;
  public static boolean forgotten;
  public static final List<AdjustEvent> events = new ArrayList<>();
  public static final Map<String, String> sessionPartnerParameters = new LinkedHashMap<>();
  private static AdjustAttribution attribution;
  private static String googleAdId;

  /**
   * Only keeps the config; unlike the Adjust SDK, no session starts and nothing is checked.
   */
  public static void onCreate(AdjustConfig adjustConfig) {
    config = adjustConfig;
  }

  public static void onPause() {
    resumed = false;
  }

  public static void onResume() {
    resumed = true;
  }

  public static void trackEvent(AdjustEvent event) {
    events.add(event);
  }

  public static void addSessionPartnerParameter(String key, String value) {
    sessionPartnerParameters.put(key, value);
  }

  public static void removeSessionPartnerParameter(String key) {
    sessionPartnerParameters.remove(key);
  }

  public static void gdprForgetMe(Context context) {
    forgotten = true;
  }

  public static AdjustAttribution getAttribution() {
    return attribution;
  }

  /** The attribution Adjust's server sent. */
  public static void setAttribution(AdjustAttribution newAttribution) {
    attribution = newAttribution;
    if (config != null && config.onAttributionChangedListener != null) {
      config.onAttributionChangedListener.onAttributionChanged(newAttribution);
    }
  }

  /** The advertising id Google Play services would read. */
  public static void setGoogleAdId(String adId) {
    googleAdId = adId;
  }

  /**
   * Answers at once, on the calling thread, with the id setGoogleAdId stored, or null if none was
   * set.
   */
  public static void getGoogleAdId(Context context, OnDeviceIdsRead onDeviceIdsRead) {
    onDeviceIdsRead.onGoogleAdIdRead(googleAdId);
  }
}
