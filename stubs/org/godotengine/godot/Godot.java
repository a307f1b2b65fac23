/*
 * Stand-in for the Godot 3 engine's Android activity (the host, not rebuilt): it loads the modules
 * named in the setting android/modules, forwards the activity's lifecycle and each drawn frame to
 * them, and calls their registered methods by name as a game script does.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class Godot extends Activity {
  /** The engine's view; without a render thread, a queued event runs at once. */
  public static class GodotView {
    public void queueEvent(Runnable event) {
      event.run();
    }
  }

  public static class SingletonBase {
    private String name;
    private List<String> methods = new ArrayList<>();

    protected void registerClass(String p_name, String[] p_methods) {
      name = p_name;
      methods = Arrays.asList(p_methods);
    }

    protected void onMainPause() {}

    protected void onMainResume() {}

    protected void onMainDestroy() {}

    protected void onMainActivityResult(int requestCode, int resultCode, Intent data) {}

    protected void onNewIntent(Intent intent) {}

    protected void onGLDrawFrame(GL10 gl) {}
  }

  public final GodotView mView = new GodotView();
  private final List<SingletonBase> singletons = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String modules = GodotLib.getGlobal("android/modules");
    if (modules == null) return;
    for (String module : modules.split(",")) {
      try {
        Method initialize = Class.forName(module.trim().replace('/', '.')).getMethod("initialize", Activity.class);
        singletons.add((SingletonBase) initialize.invoke(null, this));
      } catch (ReflectiveOperationException e) {
        // One module that fails to load stops the whole start in this stub; the Godot 3 activity
        // logs the failure and goes on with the other modules.
        throw new RuntimeException("Can't load module " + module, e);
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    for (SingletonBase s : singletons) s.onMainPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    for (SingletonBase s : singletons) s.onMainResume();
  }

  @Override
  protected void onDestroy() {
    for (SingletonBase s : singletons) s.onMainDestroy();
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    for (SingletonBase s : singletons) s.onNewIntent(intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    for (SingletonBase s : singletons) s.onMainActivityResult(requestCode, resultCode, data);
  }

  /** Draws one frame: every module sees the frame's GL context. */
  public void drawFrame(GL10 gl) {
    for (SingletonBase s : singletons) s.onGLDrawFrame(gl);
  }

  /** Calls a method of a module as a script does: only names given to registerClass resolve. */
  public Object call(String singleton, String method, Object... args) {
    for (SingletonBase s : singletons) {
      if (!singleton.equals(s.name) || !s.methods.contains(method)) continue;
      for (Method m : s.getClass().getMethods()) {
        if (m.getName().equals(method) && m.getParameterCount() == args.length) {
          try {
            return m.invoke(s, args);
          } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
          } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
          }
        }
      }
    }
    throw new IllegalArgumentException("No registered method " + singleton + "." + method);
  }
}
