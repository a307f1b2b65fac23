/*
 * Stand-in for the AppLovin MAX rewarded ad, an ad service that can't be had here: one ad per
 * unit id; a load succeeds unless the example or a test made that unit fail, the ad is ready
 * after a load until shown, and every event reaches the listener on the main thread.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
  public static final int ERROR_AD_NOT_READY = -24;

  private static final Map<String, MaxRewardedAd> instances = new HashMap<>();
  private static final Map<String, Integer> loadErrors = new HashMap<>();

  private final String adUnitId;
  private final Handler main = new Handler(Looper.getMainLooper());
  private MaxRewardedAdListener listener;
  private boolean ready;

  private MaxRewardedAd(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
    MaxRewardedAd ad = instances.get(adUnitId);
    if (ad == null) {
      ad = new MaxRewardedAd(adUnitId);
      instances.put(adUnitId, ad);
    }
    return ad;
  }

  /** Makes every later load of the unit fail with the error code; 0 lets loads succeed again. */
  public static synchronized void setLoadError(String adUnitId, int errorCode) {
    if (errorCode == 0) loadErrors.remove(adUnitId);
    else loadErrors.put(adUnitId, errorCode);
  }

  public void setListener(MaxRewardedAdListener listener) {
    this.listener = listener;
  }

  /**
   * Fails with the code setLoadError stored for this unit, otherwise marks the ad ready; no
   * network call is made.
   */
  public void loadAd() {
    main.post(new Runnable() {
      public void run() {
        Integer error;
        synchronized (MaxRewardedAd.class) {
          error = loadErrors.get(adUnitId);
        }
        if (error != null) {
          listener.onAdLoadFailed(adUnitId, error);
        } else {
          ready = true;
          listener.onAdLoaded(new MaxAd(adUnitId, null));
        }
      }
    });
  }

  public boolean isReady() {
    return ready;
  }

  /**
   * Readiness is read and cleared at call time, so a second show before the first posted task runs
   * fails. A shown ad runs every event in one go, with no video or user.
   */
  public void showAd(String placement) {
    final MaxAd ad = new MaxAd(adUnitId, placement);
    final boolean shown = ready;
    ready = false;
    main.post(new Runnable() {
      public void run() {
        if (!shown) {
          listener.onAdDisplayFailed(ad, ERROR_AD_NOT_READY);
          return;
        }
        listener.onAdDisplayed(ad);
        listener.onRewardedVideoStarted(ad);
        listener.onRewardedVideoCompleted(ad);
        listener.onUserRewarded(ad, new MaxReward());
        listener.onAdHidden(ad);
      }
    });
  }

  public void destroy() {
    synchronized (MaxRewardedAd.class) {
      instances.remove(adUnitId);
    }
    listener = null;
    ready = false;
  }
}
