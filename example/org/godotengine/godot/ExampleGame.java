/*
 * Runs the whole module set in one Robolectric activity, as the engine would. Project settings are
 * passed as system properties before the Godot activity is built. One frame is drawn with a GL10
 * proxy, so modules that read GPU strings have them. Script calls are then made by singleton name
 * through Godot.call, and the main looper is idled after calls whose results come back later.
 * Everything sent back to scripts collects in GodotLib.calls, which is printed at the end.
 */
package org.godotengine.godot;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.ads.UnityAds;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the engine's part: loads all twelve modules, draws one frame and calls a few methods by
 * name as a game script would, then prints the results and the calls that came back to scripts.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
  @Test
  public void run() {
    String[] modules = {"AndroidPlatformUtils", "GodotAdjustBackend", "GodotAppLovinBackend",
        "GodotCrashlyticsBackend", "GodotDeepLinks", "GodotDevtodevBackend", "GodotFacebookBackend",
        "GodotFirebase", "GodotGoogleServices", "GodotKochavaBackend", "GodotUnityAdsBackend", "PushManager"};
    // The module list must be set before the activity is built. Names are joined into
    // comma-separated full class names, so AndroidPlatformUtils becomes
    // org.godotengine.godot.AndroidPlatformUtils.
    System.setProperty("android/modules", "org.godotengine.godot." + String.join(",org.godotengine.godot.", modules));
    System.setProperty("game/env", "dev");
    System.setProperty("adjust/android_app_token", "example-adjust-token");
    System.setProperty("facebook/facebook_app_id", "1234567890");
    System.setProperty("facebook/facebook_auto_log_enabled", "True");
    System.setProperty("kochava/android_test_app_guid", "example-test-guid");
    System.setProperty("kochava/android_prod_app_guid", "example-prod-guid");
    System.setProperty("unityads/android_game_id", "1234567");
    UnityAds.setPlacements("rewardedVideo");

    Godot godot = Robolectric.buildActivity(Godot.class).setup().get();
    // The proxy answers every call by its first argument: the vendor string for GL_VENDOR and the
    // model string for anything else.
    godot.drawFrame((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
        (proxy, method, args) -> args[0].equals(GL10.GL_VENDOR) ? "Example GPU vendor" : "Example GPU"));

    System.out.println("getDeviceInfo: " + godot.call("AndroidPlatformUtils", "getDeviceInfo"));
    System.out.println("getExternalCacheDir: " + godot.call("AndroidPlatformUtils", "getExternalCacheDir"));
    // The deep-link handler is reached under the singleton name GodotDeepLinksJava, not under the
    // module's class name.
    godot.call("GodotDeepLinksJava", "registerDeepLinkHandler", 1, "on_deep_link");
    godot.call("GodotAdjustBackend", "setCallbackId", 2);
    godot.call("GodotAdjustBackend", "sendEvent", "example-event");
    godot.call("GodotDevtodevBackend", "customEvent", "example_started");
    godot.call("GodotUnityAdsBackend", "setRewardedVideoAdListener", 3);
    godot.call("GodotUnityAdsBackend", "initSDK");
    // Runs the work that initSDK posted to the main looper before the ad is shown.
    shadowOf(Looper.getMainLooper()).idle();
    godot.call("GodotUnityAdsBackend", "showRewardedAd", "level_end", false);
    godot.call("AndroidPlatformUtils", "getReferrer", 4, "on_referrer");
    // Lets the referrer answer posted to the main looper reach GodotLib.calls before the list is
    // printed.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("PushManager.getToken: " + godot.call("PushManager", "getToken"));

    System.out.println("Calls back to scripts:");
    for (String call : GodotLib.calls) System.out.println("  " + call);
  }
}
