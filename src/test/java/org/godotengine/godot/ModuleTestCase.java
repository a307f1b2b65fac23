/*
 * Base of the module tests. Settings are stored as system properties and cleared after each test.
 * start builds the Godot activity with only the named modules and an empty GodotLib.calls, and
 * call forwards to Godot.call as a script's singleton call would. Settings must be given before
 * start, since the modules read them when the activity is built.
 */
package org.godotengine.godot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the engine's activity with the modules a test names, and calls them as scripts do. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestCase {
  /**
   * Names of the properties set during the test, which clearSettings removes.
   */
  private final List<String> settings = new ArrayList<>();
  protected ActivityController<Godot> controller;
  protected Godot godot;

  /** Sets project settings, given as name, value pairs, until the test ends. */
  protected void settings(String... pairs) {
    // Pairs are read two at a time, so an odd count throws when the last name has no value.
    for (int i = 0; i < pairs.length; i += 2) {
      System.setProperty(pairs[i], pairs[i + 1]);
      settings.add(pairs[i]);
    }
  }

  @After
  public void clearSettings() {
    for (String name : settings) System.clearProperty(name);
  }

  protected Godot start(Intent intent, String... modules) {
    settings("android/modules", "org.godotengine.godot." + String.join(",org.godotengine.godot.", modules));
    // Clears calls from any earlier start, so each start's assertions see only its own calls.
    GodotLib.calls.clear();
    // setup() runs the activity through create, start and resume, so the modules are running when
    // this returns.
    controller = Robolectric.buildActivity(Godot.class, intent).setup();
    return godot = controller.get();
  }

  protected Godot start(String... modules) {
    return start(null, modules);
  }

  protected Object call(String singleton, String method, Object... args) {
    return godot.call(singleton, method, args);
  }

  protected static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  protected static Dictionary dict(Object... pairs) {
    Dictionary dictionary = new Dictionary();
    // Keys must be strings, while values may be null or of any type.
    for (int i = 0; i < pairs.length; i += 2) dictionary.put((String) pairs[i], pairs[i + 1]);
    return dictionary;
  }
}
