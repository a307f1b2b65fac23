/*
 * Robolectric tests of the GodotUnityAdsBackend module, checked through the UnityAds and MetaData
 * stubs and the GodotLib call log. The game id and environment come from settings; a non-prod
 * environment turns on test mode. Every callback goes to the listener id given by
 * setRewardedVideoAdListener, here 5, as "id name [args]".
 */
package org.godotengine.godot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

import org.junit.Test;

public class UnityAdsTest extends ModuleTestCase {
  private static final String U = "GodotUnityAdsBackend";

  @Test
  public void rewardedAdIsReadyShownAndRewarded() {
    settings("unityads/android_game_id", "1234");
    UnityAds.setPlacements("rewardedVideo", "rewardedVideoMuted", "banner");
    start(U);
    call(U, "setRewardedVideoAdListener", 5);
    // Before initSDK no rewarded ad counts as loaded.
    assertFalse((Boolean) call(U, "isRewardedAdLoaded", true));
    call(U, "initSDK");
    idle();
    assertTrue(UnityAds.testMode);
    assertTrue((Boolean) call(U, "isSupported"));
    assertTrue((Boolean) call(U, "isRewardedAdLoaded", true));
    // Initialization reports one load per rewarded placement, one with true and one with false;
    // the banner placement adds none, hence exactly 2 calls.
    assertTrue(GodotLib.calls.contains("5 on_rewarded_ad_loaded [true]"));
    assertTrue(GodotLib.calls.contains("5 on_rewarded_ad_loaded [false]"));
    assertEquals(2, GodotLib.calls.size());

    GodotLib.calls.clear();
    call(U, "showRewardedAd", "shop", false);
    idle();
    // With a SKIPPED finish no on_rewarded is sent, so menu gets only opened and closed.
    UnityAds.setFinishState(UnityAds.FinishState.SKIPPED);
    call(U, "showRewardedAd", "menu", true);
    idle();
    assertEquals("[5 on_rewarded_ad_opened [shop], 5 on_rewarded [shop, 0], 5 on_rewarded_ad_closed [shop], "
        + "5 on_rewarded_ad_opened [menu], 5 on_rewarded_ad_closed [menu]]", GodotLib.calls.toString());

    call(U, "setHasUserConsent", true);
    assertEquals(true, MetaData.committed.get("privacy.consent"));
  }

  @Test
  public void sdkErrorsReachTheScriptAsLoadFailures() {
    // An empty game id in prod: test mode stays off, initialization fails as a load failure, and a
    // later show reports the placement as not ready.
    settings("unityads/android_game_id", "", "game/env", "prod");
    start(U);
    call(U, "setRewardedVideoAdListener", 5);
    call(U, "initSDK");
    idle();
    assertFalse(UnityAds.testMode);
    call(U, "showRewardedAd", "shop", false);
    idle();
    assertEquals("[5 on_rewarded_ad_failed_to_load [Game id is empty], "
        + "5 on_rewarded_ad_failed_to_load [Placement rewardedVideo is not ready]]", GodotLib.calls.toString());
  }
}
