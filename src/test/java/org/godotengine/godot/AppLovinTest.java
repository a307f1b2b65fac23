/*
 * Tests the rewarded-ad backend through script calls. setUp resets the consent-dialog state on the
 * SDK configuration, starts only this module and registers callback id 9, so every expected entry
 * in GodotLib.calls begins with 9. SDK work finishes only once idle() runs the main looper, which
 * is why each step is followed by it.
 */
package org.godotengine.godot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;

public class AppLovinTest extends ModuleTestCase {
  private static final String A = "GodotAppLovinBackend";

  @Before
  public void setUp() {
    // The consent-dialog state is set statically, so each test resets it to UNKNOWN. The last test
    // needs this to get exactly one request from emulation and one from APPLIES.
    AppLovinSdkConfiguration.setConsentDialogState(AppLovinSdkConfiguration.ConsentDialogState.UNKNOWN);
    start(A);
    call(A, "setRewardedVideoAdListener", 9);
  }

  @Test
  public void rewardedAdIsLoadedShownRewardedAndReloaded() {
    call(A, "setHasUserConsent", true);
    call(A, "initSDK", "player-1", false);
    idle();
    assertTrue((Boolean) call(A, "isSupported"));
    assertEquals("player-1", AppLovinSdk.getInstance(godot).getUserIdentifier());
    assertTrue(AppLovinSdk.getInstance(godot).getSettings().isVerboseLoggingEnabled());
    assertTrue(AppLovinPrivacySettings.isDoNotSell(godot));
    // Consent given before initSDK never reaches the privacy settings, so the test gives it again
    // after init.
    assertFalse("consent before init is dropped", AppLovinPrivacySettings.hasUserConsent(godot));
    call(A, "setHasUserConsent", true);
    assertTrue(AppLovinPrivacySettings.hasUserConsent(godot));

    call(A, "loadAd", "unit-1");
    idle();
    assertTrue((Boolean) call(A, "isRewardedAdLoaded"));
    call(A, "showRewardedAd", "shop");
    idle();
    // After the ad closes, a new load starts, which gives the final on_rewarded_ad_loaded.
    // on_rewarded carries the placement and 0.
    assertEquals("[9 on_rewarded_ad_loaded [], 9 on_rewarded_ad_opened [shop], 9 on_rewarded [shop, 0], "
        + "9 on_rewarded_ad_closed [shop], 9 on_rewarded_ad_loaded []]", GodotLib.calls.toString());
  }

  @Test
  public void adAskedForBeforeInitLoadsOnceInitialized() {
    // A load asked for before initSDK is kept and runs once init finishes, which gives exactly one
    // loaded callback.
    call(A, "loadAd", "unit-2");
    idle();
    assertFalse((Boolean) call(A, "isRewardedAdLoaded"));
    call(A, "initSDK", "player-1", false);
    idle();
    assertTrue((Boolean) call(A, "isRewardedAdLoaded"));
    assertEquals("[9 on_rewarded_ad_loaded []]", GodotLib.calls.toString());
  }

  @Test
  public void failedLoadIsRetriedWithBackoffAndDisplayFailureIsReported() {
    // Showing before anything is loaded adds nothing to GodotLib.calls, as the single expected
    // entry shows.
    call(A, "showRewardedAd", "shop");
    idle();
    // Loads of unit-3 fail while its error is -5. Setting it to 0 later lets the retry succeed.
    MaxRewardedAd.setLoadError("unit-3", -5);
    call(A, "initSDK", "player-1", false);
    call(A, "loadAd", "unit-3");
    idle();
    call(A, "showRewardedAd", "shop");
    idle();
    assertEquals("[9 on_rewarded_ad_failed_to_load [ErrorCode: -24]]", GodotLib.calls.toString());

    MaxRewardedAd.setLoadError("unit-3", 0);
    // The retry comes 2000 ms after the failure: at 1999 ms the ad is still not loaded, and one
    // more millisecond loads it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
    assertFalse((Boolean) call(A, "isRewardedAdLoaded"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertTrue((Boolean) call(A, "isRewardedAdLoaded"));
  }

  @Test
  public void consentDialogIsRequestedWhenItAppliesOrIsEmulated() {
    // A true last argument asks for the dialog even while the state is UNKNOWN. The second call
    // gets one because the state is then APPLIES.
    call(A, "initSDK", "player-1", true);
    idle();
    AppLovinSdkConfiguration.setConsentDialogState(AppLovinSdkConfiguration.ConsentDialogState.APPLIES);
    call(A, "initSDK", "player-1", false);
    idle();
    assertEquals("[9 request_consent_dialog [], 9 request_consent_dialog []]", GodotLib.calls.toString());
  }
}
