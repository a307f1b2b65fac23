/*
 * Checks that deep links received before a script handler is registered are kept in order and all
 * delivered when the handler registers, while later VIEW intents go straight through.
 */
package org.godotengine.godot;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

public class DeepLinksTest extends ModuleTestCase {
  private static Intent view(String link) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
  }

  @Test
  public void linksWaitForTheHandlerThenArriveAtOnce() {
    start(view("game://start"), "GodotDeepLinks");
    controller.newIntent(view("game://second"));
    // Only ACTION_VIEW intents count, so this SEND intent with a URI never reaches the script.
    controller.newIntent(new Intent(Intent.ACTION_SEND).setData(Uri.parse("game://not-a-view")));
    assertEquals("[]", GodotLib.calls.toString());

    call("GodotDeepLinksJava", "registerDeepLinkHandler", 4, "on_link");
    controller.newIntent(view("game://third"));
    assertEquals("[4 on_link [game://start], 4 on_link [game://second], 4 on_link [game://third]]",
        GodotLib.calls.toString());
  }
}
