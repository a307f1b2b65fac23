/*
 * Tests the two attribution backends, each started alone with its settings given as system
 * properties. Adjust is checked through the static fields that record its config, lifecycle,
 * events and partner parameters, and through script callbacks in GodotLib.calls. Kochava is
 * checked through Tracker's configuration and event list. Each test then restarts its module with
 * game/env set to prod to show that the environment changes the settings.
 */
package org.godotengine.godot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.kochava.base.Tracker;

import org.junit.Test;

public class AttributionTest extends ModuleTestCase {
  private static final String A = "GodotAdjustBackend";
  private static final String K = "GodotKochavaBackend";

  @Test
  public void adjustReportsAttributionEventsAndAdId() {
    settings("adjust/android_app_token", "app-token");
    start(A);
    // With game/env unset, the config uses the sandbox environment and VERBOSE logging. Prod gives
    // production and INFO below.
    assertEquals("app-token sandbox VERBOSE", Adjust.config.appToken + " " + Adjust.config.environment + " " + Adjust.config.logLevel);
    assertTrue(Adjust.resumed);
    controller.pause();
    assertFalse(Adjust.resumed);
    assertNull(call(A, "getAttribution"));

    AdjustAttribution attribution = new AdjustAttribution();
    attribution.network = "Organic";
    attribution.costAmount = 0.5;
    Adjust.setAttribution(attribution);
    // Attribution that arrives before setCallbackId is not sent to scripts. Only the second
    // attribution and the ad id are sent, which makes two calls.
    assertEquals("no callback id yet", 0, GodotLib.calls.size());
    call(A, "setCallbackId", 5);
    Adjust.setAttribution(attribution);
    Adjust.setGoogleAdId("ad-id");
    call(A, "requestPlatformAdid");
    assertEquals(2, GodotLib.calls.size());
    assertTrue(GodotLib.calls.get(0).startsWith("5 on_attribution [{") && GodotLib.calls.get(0).contains("network=Organic"));
    assertEquals("5 on_platform_adid [ad-id]", GodotLib.calls.get(1));
    // The attribution dictionary holds costAmount as the string 0.5, not as a double.
    assertEquals("0.5", ((Dictionary) call(A, "getAttribution")).get("costAmount"));

    call(A, "sendEvent", "ev1");
    call(A, "sendPurchaseEvent", "buy1", "4.99", "USD");
    assertEquals("[ev1, buy1 4.99 USD]", Adjust.events.toString());
    call(A, "addSessionPartnerParameter", "a", "1");
    call(A, "addSessionPartnerParameter", "b", "2");
    call(A, "removeSessionPartnerParameter", "a");
    // Adding a and b and then removing a leaves {b=2}.
    assertEquals("{b=2}", Adjust.sessionPartnerParameters.toString());
    call(A, "gdprForgetMe");
    assertTrue(Adjust.forgotten);

    settings("game/env", "prod");
    start(A);
    assertEquals("production INFO", Adjust.config.environment + " " + Adjust.config.logLevel);
  }

  @Test
  public void kochavaConfiguresAttributionAndPurchases() {
    settings("kochava/android_test_app_guid", "test-guid", "kochava/android_prod_app_guid", "prod-guid");
    start(K);
    // Outside prod, the test GUID is used with log level 4. Prod switches to the prod GUID and
    // level 3.
    assertEquals("test-guid 4", Tracker.configuration.appGuid + " " + Tracker.configuration.logLevel);
    assertNull(call(K, "getAttribution"));
    Tracker.setAttribution("{\"network\":\"ads\"}");
    assertEquals("{\"network\":\"ads\"}", call(K, "getAttribution"));
    call(K, "sendPurchaseEvent", "gems", "4.99", "USD");
    // The purchase is recorded as 6, followed by the name, price and currency.
    assertEquals("[6 gems 4.99 USD]", Tracker.events.toString());

    settings("game/env", "prod");
    start(K);
    assertEquals("prod-guid 3", Tracker.configuration.appGuid + " " + Tracker.configuration.logLevel);
  }
}
