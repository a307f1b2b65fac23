/*
 * Godot Android singleton that sets up the Kochava tracker from project settings and lets scripts
 * read attribution and report purchases. The constructor reads game/env to pick the prod or test
 * app GUID and log level. It registers itself as the attribution listener, configures the Tracker,
 * then exposes two methods to scripts. Attribution updates are only logged.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.util.Log;

import com.kochava.base.AttributionUpdateListener;
import com.kochava.base.Tracker;

public class GodotKochavaBackend extends Godot.SingletonBase implements AttributionUpdateListener {

  private Godot godot;


  static public Godot.SingletonBase initialize(Activity p_activity) {
    return new GodotKochavaBackend((Godot) p_activity);
  }

  public GodotKochavaBackend(Godot p_activity) {

    godot = p_activity;

    Log.i("Kochava", "Initializing...");

    Log.i("Kochava", "Env: " + GodotLib.getGlobal("game/env"));

    // Any env value other than exactly "prod" selects the test GUID and log level 4.
    boolean is_prod = "prod".equals(GodotLib.getGlobal("game/env"));

    String kochavaAppGuid = is_prod ? GodotLib.getGlobal("kochava/android_prod_app_guid") : GodotLib.getGlobal("kochava/android_test_app_guid");

    Tracker.Configuration configuration = new Tracker.Configuration(p_activity.getApplicationContext());

    configuration.setAppGuid(kochavaAppGuid);

    int logLevel = 4;
    if (is_prod) {
      logLevel = 3;
    }

    configuration.setLogLevel(logLevel);

    configuration.setAttributionUpdateListener(this);

    Tracker.configure(configuration);

    // These names must match the public method names for scripts to reach them.
    registerClass("GodotKochavaBackend", new String[]{"getAttribution", "sendPurchaseEvent"});

    Log.i("Kochava", "Initialized");
  }

  /**
   * Synchronized on this instance, like sendPurchaseEvent, so the two never run at once.
   */
  public synchronized String getAttribution()
  {
    final String attribution = Tracker.getAttribution();
    Log.d("Kochava", "getAttribution:" + attribution);
    return attribution;
  }

  /**
   * A non-numeric salePrice makes Double.parseDouble throw NumberFormatException before any event
   * is sent.
   */
  public synchronized void sendPurchaseEvent(String sku, String salePrice, String currency) {
    Log.d("Kochava", "sendPurchaseEvent:" + sku + ", " + salePrice + ", " + currency);
    // event type 6: purchase
    Tracker.sendEvent(new Tracker.Event(6)
      .setPrice(Double.parseDouble(salePrice))
      .setName(sku)
      .setCurrency(currency));
  }

  /**
   * Attribution data callback
   *
   * @param attribution The attribution data
   */
  @Override
  public void onAttributionUpdated(final String attribution) {
    Log.d("Kochava", "onAttributionUpdated: " + attribution);
  }
}
