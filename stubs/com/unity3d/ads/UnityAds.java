/*
 * Stand-in for Unity Ads, an ad service that can't be had here: initialization reports each
 * placement the example or a test named as ready (an empty game id as an error), and a shown ad
 * starts and finishes with the finish state set here (COMPLETED unless set), each event on the
 * main thread.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class UnityAds {
  /**
   * Only three error kinds exist in this stub; the Unity Ads enum has more, such as
   * INVALID_ARGUMENT and INTERNAL_ERROR.
   */
  public enum UnityAdsError { NOT_INITIALIZED, INITIALIZE_FAILED, SHOW_ERROR }

  public enum FinishState { ERROR, SKIPPED, COMPLETED }

  private static final Handler main = new Handler(Looper.getMainLooper());
  private static final Set<String> placements = new HashSet<>();
  private static FinishState finishState = FinishState.COMPLETED;
  private static IUnityAdsListener listener;
  private static boolean initialized;
  public static String gameId;
  public static boolean testMode;

  /** The placements Unity's server fills for this game. */
  public static void setPlacements(String... placementIds) {
    placements.clear();
    placements.addAll(Arrays.asList(placementIds));
  }

  /** How the next shown ads finish. */
  public static void setFinishState(FinishState state) {
    finishState = state;
  }

  public static void initialize(Activity activity, String id, final IUnityAdsListener adsListener, boolean test) {
    gameId = id;
    listener = adsListener;
    testMode = test;
    initialized = id != null && !id.isEmpty();
    if (!initialized) {
      main.post(new Runnable() {
        public void run() {
          adsListener.onUnityAdsError(UnityAdsError.INITIALIZE_FAILED, "Game id is empty");
        }
      });
      return;
    }
    for (final String placementId : placements) {
      main.post(new Runnable() {
        public void run() {
          adsListener.onUnityAdsReady(placementId);
        }
      });
    }
  }

  public static boolean isSupported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

  public static boolean isReady(String placementId) {
    return initialized && placements.contains(placementId);
  }

  public static void show(Activity activity, final String placementId) {
    final IUnityAdsListener adsListener = listener;
    if (!isReady(placementId)) {
      main.post(new Runnable() {
        public void run() {
          adsListener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "Placement " + placementId + " is not ready");
        }
      });
      return;
    }
    final FinishState state = finishState;
    main.post(new Runnable() {
      public void run() {
        adsListener.onUnityAdsStart(placementId);
        adsListener.onUnityAdsFinish(placementId, state);
      }
    });
  }
}
