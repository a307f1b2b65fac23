/*
 * Tests Crashlytics calls against the values FirebaseCrashlytics records, and the dynamic-link
 * lookup. The link reaches scripts through GodotLib.calls with the callback id and method each
 * request gave.
 */
package org.godotengine.godot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import org.junit.Test;

public class FirebaseTest extends ModuleTestCase {
  private static final String C = "GodotCrashlyticsBackend";

  @Test
  public void crashlyticsKeepsUserKeysAndLogsAndCrashesOnRequest() {
    start(C);
    call(C, "setUserIdentifier", "u1");
    call(C, "setCustomKey", "level", "3");
    call(C, "writeLog", "entered shop");
    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    assertEquals("u1 {level=3} [entered shop]", crashlytics.userId + " " + crashlytics.customKeys + " " + crashlytics.logs);
    // forceException records the exception without throwing, while forceCrash throws it to the
    // caller.
    call(C, "forceException");
    assertEquals("[java.lang.RuntimeException: This is a crash]", crashlytics.exceptions.toString());
    try {
      call(C, "forceCrash");
      fail();
    } catch (RuntimeException e) {
      assertEquals("This is a crash", e.getMessage());
    }
  }

  @Test
  public void dynamicLinkReachesTheScriptInEitherOrder() {
    start("GodotFirebase");
    // A request made before the link exists is answered once the link is set, and a later request
    // is answered at once.
    call("GodotFirebase", "getDeepLinkUrl", 3, "on_link");
    idle();
    FirebaseDynamicLinks.setLink(Uri.parse("https://game/promo"));
    idle();
    call("GodotFirebase", "getDeepLinkUrl", 4, "on_link");
    assertEquals("[3 on_link [https://game/promo], 4 on_link [https://game/promo]]", GodotLib.calls.toString());

    // Restarting the module clears GodotLib.calls, and the link set earlier is still found.
    start("GodotFirebase");
    idle();
    call("GodotFirebase", "getDeepLinkUrl", 5, "on_link");
    assertEquals("[5 on_link [https://game/promo]]", GodotLib.calls.toString());
  }
}
