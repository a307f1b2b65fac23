/*
 * Tests the devtodev backend against an SDK whose calls are recorded in DevToDev.events as a
 * method name and an argument list. setUp clears that list after start, so only the calls made by
 * the test are compared.
 */
package org.godotengine.godot;

import static org.junit.Assert.assertEquals;

import com.devtodev.core.DevToDev;

import org.junit.Before;
import org.junit.Test;

public class DevtodevTest extends ModuleTestCase {
  private static final String D = "GodotDevtodevBackend";

  @Before
  public void setUp() {
    start(D);
    DevToDev.events.clear();
  }

  @Test
  public void callsReachTheSdkInOrder() {
    // The boolean picks the log level set before init: true gives Verbose and false gives Info. An
    // empty user id adds no setUserId, while u1 does.
    call(D, "initSdk", "key", "secret", "", true);
    call(D, "initSdk", "key", "secret", "u1", false);
    call(D, "setUserId", "u2");
    call(D, "replaceUserId", "u2", "u3");
    call(D, "setUserName", "Ada");
    call(D, "setUserPhoto", "https://p");
    call(D, "setUserDataStr", "clan", "red");
    call(D, "setUserDataInt", "age", 7);
    call(D, "setCurrentLevel", 3);
    call(D, "startProgressionEvent", "level3");
    call(D, "endProgressionEvent", "level3", 30, true, dict("gold", 5), dict("gems", 1));
    call(D, "tutorialCompleted", 2);
    call(D, "customEvent", "opened_shop");
    call(D, "inAppPurchase", "pack", "USD", 5, 1, "order-1");
    call(D, "payment", "USD", 4.99f, "pack", "order-2");
    call(D, "setTrackingAvailability", false);
    // A progression start with no params is recorded with an empty map. Its end gathers success,
    // duration, earned and spent into one map.
    assertEquals("[setLogLevel [Verbose], init [key, secret], setLogLevel [Info], setUserId [u1], init [key, secret], "
        + "setUserId [u2], replaceUserId [u2, u3], setName [Ada], setPhoto [https://p], setUserData [clan, red], "
        + "setUserData [age, 7], setCurrentLevel [3], startProgressionEvent [level3, {}], "
        + "endProgressionEvent [level3, {success=true, duration=30, earned={gold=5}, spent={gems=1}}], "
        + "tutorialCompleted [2], customEvent [opened_shop], inAppPurchase [pack, USD, 5, 1, order-1], "
        + "realPayment [USD, 4.99, pack, order-2], setTrackingAvailability [false]]", DevToDev.events.toString());
  }

  @Test
  public void progressionEndLeavesOutEmptyValuesAndCustomParamsKeepTheirTypes() {
    // With zero duration, false success and empty maps, only success=false remains.
    call(D, "endProgressionEvent", "level1", 0, false, dict(), dict());
    // Each custom value is tagged with its type. Booleans become int 1 or 0, and the array and the
    // null are dropped.
    call(D, "customEventParams", "e", dict("s", "x", "d", 1.5, "f", 2.5f, "i", 3, "l", 4L, "yes", true, "no", false,
        "list", new int[0], "none", null));
    assertEquals("endProgressionEvent [level1, {success=false}]", DevToDev.events.get(0));
    String custom = DevToDev.events.get(1);
    for (String value : new String[] {"s=string:x", "d=double:1.5", "f=float:2.5", "i=int:3", "l=long:4", "yes=int:1", "no=int:0"}) {
      assertEquals(value, true, custom.contains(value));
    }
    // Counting the = signs shows exactly seven entries, so no unsupported value slipped in.
    assertEquals(custom, 7, custom.split("=").length - 1);
  }
}
