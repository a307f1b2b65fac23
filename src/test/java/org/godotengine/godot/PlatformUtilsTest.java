/*
 * Tests AndroidPlatformUtils through script calls on a freshly started activity. It covers device
 * info, cache directories and free space, sharing choosers, the store page, delayed calls, the
 * install referrer and metered networks. Each is checked with Robolectric shadows of the system
 * services and started activities, and callbacks to scripts with GodotLib.calls.
 */
package org.godotengine.godot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class PlatformUtilsTest extends ModuleTestCase {
  private static final String U = "AndroidPlatformUtils";

  @Before
  public void setUp() {
    start(U);
  }

  /**
   * The proxy returns the vendor for GL_VENDOR and the vendor plus " renderer" for any other
   * request, so gpuModel can be told apart from gpuVendor.
   */
  private static GL10 gl(final String vendor) {
    return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
        (proxy, method, args) -> (Integer) args[0] == GL10.GL_VENDOR ? vendor : vendor + " renderer");
  }

  @Test
  public void deviceInfoGetsTheGpuFromTheFirstFrame() {
    // The returned dictionary is filled in later: the GPU fields appear in it after the first
    // frame is drawn.
    Dictionary info = (Dictionary) call(U, "getDeviceInfo");
    assertEquals(Runtime.getRuntime().availableProcessors(), info.get("cpuCores"));
    assertTrue(info.containsKey("osVersion") && info.containsKey("screenWidth") && info.containsKey("totalMemory"));
    assertFalse(info.containsKey("gpuVendor"));
    godot.drawFrame(gl("Acme"));
    // A second frame with another vendor changes nothing, so only the first frame counts.
    godot.drawFrame(gl("Other"));
    assertEquals("Acme", info.get("gpuVendor"));
    assertEquals("Acme renderer", info.get("gpuModel"));
  }

  @Test
  public void cacheDirAndUsableSpace() {
    assertEquals(godot.getExternalCacheDir().getAbsolutePath(), call(U, "getExternalCacheDir"));
    File dir = godot.getCacheDir();
    assertEquals(String.valueOf(dir.getUsableSpace()), call(U, "getUsableSpace", dir.getPath()));
    // A path that doesn't exist gives the string 0 instead of an error.
    assertEquals("0", call(U, "getUsableSpace", "/no/such/partition"));
  }

  @Test
  public void sharingOpensChoosers() {
    call(U, "sendEmail", "a@b.c", "Send log", "Log", "/data/log.csv");
    Intent chooser = shadowOf(godot).getNextStartedActivity();
    // Each sharing call wraps its intent in a chooser, and the real intent is the chooser's
    // EXTRA_INTENT.
    Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Send log", chooser.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("a@b.c", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    // The attachment path becomes a file URI.
    assertEquals(Uri.parse("file:///data/log.csv"), email.getParcelableExtra(Intent.EXTRA_STREAM));
    assertEquals("Log", email.getStringExtra(Intent.EXTRA_SUBJECT));

    call(U, "sendText", "hi");
    Intent text = shadowOf(godot).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("hi", text.getStringExtra(Intent.EXTRA_TEXT));
    // Without a subject, sendText leaves the extra out entirely.
    assertFalse(text.hasExtra(Intent.EXTRA_SUBJECT));

    call(U, "sendTextWithSubject", "hi", "News");
    text = shadowOf(godot).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, text.getAction());
    assertEquals("News", text.getStringExtra(Intent.EXTRA_SUBJECT));
  }

  @Test
  public void storePageFallsBackToTheWebWithoutAStoreApp() {
    // While activities are not checked, starting the market link succeeds, so it is used.
    call(U, "openStorePage");
    assertEquals("market://details?id=com.godot.game", shadowOf(godot).getNextStartedActivity().getDataString());

    String web = "https://play.google.com/store/apps/details?id=com.godot.game";
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "browser";
    browser.activityInfo.name = "Browser";
    shadowOf(godot.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
    // From here on, starting an activity with no handler fails. Only the web link resolves, so the
    // module falls back to it.
    shadowOf(godot.getApplication()).checkActivities(true);
    call(U, "openStorePage");
    assertEquals(web, shadowOf(godot).getNextStartedActivity().getDataString());
  }

  @Test
  public void scheduledCallReachesTheScriptAfterTheDelay() throws InterruptedException {
    // The call comes 50 ms later, not at once, and the loop waits up to 2000 ms in 20 ms steps.
    call(U, "scheduleCall", 50, 7, "on_timer");
    assertTrue(GodotLib.calls.isEmpty());
    for (int i = 0; i < 100 && GodotLib.calls.isEmpty(); i++) Thread.sleep(20);
    assertEquals("[7 on_timer []]", GodotLib.calls.toString());
  }

  @Test
  public void referrerComesFromTheBroadcastElseFromTheApi() {
    // A broadcast with another action leaves the referrer unknown, so the first answer is null.
    Intent broadcast = new Intent("com.example.OTHER").setPackage("com.godot.game").putExtra("referrer", "ignored");
    godot.sendBroadcast(broadcast);
    idle();
    call(U, "getReferrer", 3, "on_referrer");
    idle();
    // Once the install-referrer broadcast has carried a value, the next request is answered with
    // it without idling.
    godot.sendBroadcast(broadcast.setAction("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));
    idle();
    call(U, "getReferrer", 3, "on_referrer");
    assertEquals("[3 on_referrer [null], 3 on_referrer [utm_source=ad]]", GodotLib.calls.toString());
  }

  @Test
  public void meteredNetwork() {
    ConnectivityManager manager = (ConnectivityManager) godot.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A connected mobile network counts as metered, and wifi does not.
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    assertEquals(true, call(U, "isActiveNetworkMetered"));
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    assertEquals(false, call(U, "isActiveNetworkMetered"));
  }
}
