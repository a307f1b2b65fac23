/*
 * Stand-in for the devtodev analytics SDK, which reports to devtodev's servers: every call is kept
 * in order as the event it is, with its values.
 */
package com.devtodev.core;

import android.content.Context;

import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;
import com.devtodev.core.data.metrics.aggregated.progression.params.LocationEventParams;
import com.devtodev.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.devtodev.core.utils.log.LogLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DevToDev {
  /** Each call as "name [values]". */
  public static final List<String> events = new ArrayList<>();
  private static final ActivePlayer activePlayer = new ActivePlayer();

  /**
   * Nothing is sent to devtodev; each call appends one string such as "init [key, secret]".
   */
  private static void record(String name, Object... values) {
    events.add(name + " " + Arrays.toString(values));
  }

  public static class ActivePlayer {
    public void setName(String name) {
      record("setName", name);
    }

    public void setPhoto(String photo) {
      record("setPhoto", photo);
    }

    public void setUserData(String key, Object value) {
      record("setUserData", key, value);
    }
  }

  public static void setLogLevel(LogLevel logLevel) {
    record("setLogLevel", logLevel);
  }

  public static void init(Context context, String appKey, String appSecret) {
    record("init", appKey, appSecret);
  }

  public static void setUserId(String userId) {
    record("setUserId", userId);
  }

  public static void replaceUserId(String oldUserId, String newUserId) {
    record("replaceUserId", oldUserId, newUserId);
  }

  public static void setCurrentLevel(int level) {
    record("setCurrentLevel", level);
  }

  public static ActivePlayer getActivePlayer() {
    return activePlayer;
  }

  public static void startProgressionEvent(String locationName, ProgressionEventParams params) {
    record("startProgressionEvent", locationName, params);
  }

  public static void endProgressionEvent(String locationName, LocationEventParams params) {
    record("endProgressionEvent", locationName, params);
  }

  public static void tutorialCompleted(int state) {
    record("tutorialCompleted", state);
  }

  public static void setTrackingAvailability(boolean isAllowed) {
    record("setTrackingAvailability", isAllowed);
  }

  public static void customEvent(String eventName) {
    record("customEvent", eventName);
  }

  public static void customEvent(String eventName, CustomEventParams params) {
    record("customEvent", eventName, params);
  }

  public static void inAppPurchase(String productId, String currency, int amount, int quantity, String orderId) {
    record("inAppPurchase", productId, currency, amount, quantity, orderId);
  }

  public static void realPayment(String currencyCode, float amount, String productName, String orderId) {
    record("realPayment", currencyCode, amount, productName, orderId);
  }
}
