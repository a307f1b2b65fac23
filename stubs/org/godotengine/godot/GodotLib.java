/*
 * Stand-in for the Godot 3 engine's GodotLib (the host, not rebuilt): project settings come from
 * Java system properties, and the calls back into scripts are kept in order.
 */
package org.godotengine.godot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GodotLib {
  /** Each script call as "objectId method [arguments]", in the order made. */
  public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

  public static String getGlobal(String p_key) {
    return System.getProperty(p_key);
  }

  public static void calldeferred(int p_id, String p_method, Object[] p_params) {
    calls.add(p_id + " " + p_method + " " + Arrays.deepToString(p_params));
  }

  public static void callobject(int p_id, String p_method, Object[] p_params) {
    // Recorded like a deferred call in this stub; Godot runs callobject at once and calldeferred
    // later.
    calldeferred(p_id, p_method, p_params);
  }
}
