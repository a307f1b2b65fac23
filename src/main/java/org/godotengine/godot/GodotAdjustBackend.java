/*
 * Bridges the Adjust attribution SDK to the engine. The constructor configures and starts the SDK
 * from project settings, the registered methods forward events and session parameters, and the two
 * SDK listeners send attribution changes and the advertising id back to script. Results go to the
 * object set by setCallbackId as on_attribution and on_platform_adid, and nothing is sent while
 * that id is 0. Pause and resume are forwarded so the SDK can track sessions.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeviceIdsRead;

public class GodotAdjustBackend extends Godot.SingletonBase implements OnAttributionChangedListener, OnDeviceIdsRead {
  private final Godot godot;
  /**
   * Script object id for callbacks. The default of 0 means no receiver, so an attribution arriving
   * before setCallbackId is not delivered.
   */
  private int callbackId;

  /**
   * Flattens the SDK attribution into string keys for script; costAmount becomes text through
   * String.valueOf.
   */
  private Dictionary attributionToDictionary(AdjustAttribution attribution) {
    Dictionary result = new Dictionary();
    result.put("trackerToken", attribution.trackerToken);
    result.put("trackerName", attribution.trackerName);
    result.put("network", attribution.network);
    result.put("campaign", attribution.campaign);
    result.put("adgroup", attribution.adgroup);
    result.put("creative", attribution.creative);
    result.put("clickLabel", attribution.clickLabel);
    result.put("adid", attribution.adid);
    result.put("costType", attribution.costType);
    result.put("costAmount", String.valueOf(attribution.costAmount));
    result.put("costCurrency", attribution.costCurrency);
    return result;
  }

  static public Godot.SingletonBase initialize(Activity activity) {
    return new GodotAdjustBackend((Godot) activity);
  }

  public synchronized void setCallbackId(int callbackId) {
    this.callbackId = callbackId;
  }

  public GodotAdjustBackend(Godot godot) {
    this.godot = godot;

    Log.i("Adjust", "Initializing...");

    Log.i("Adjust", "Env: " + GodotLib.getGlobal("game/env"));
    // Only the exact value "prod" selects the production environment with INFO logging. Any other
    // value, including a missing setting, selects sandbox with VERBOSE logging.
    boolean prod = "prod".equals(GodotLib.getGlobal("game/env"));

    String appToken = GodotLib.getGlobal("adjust/android_app_token");
    String environment = (prod ? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX);

    AdjustConfig config = new AdjustConfig(godot, appToken, environment);

    if (prod) {
      config.setLogLevel(LogLevel.INFO);
    } else {
      config.setLogLevel(LogLevel.VERBOSE);
    }

    // The listener is set before Adjust.onCreate, so an attribution the SDK reports at startup
    // reaches onAttributionChanged.
    config.setOnAttributionChangedListener(this);

    Adjust.onCreate(config);

    registerClass("GodotAdjustBackend", new String[]{
        "setCallbackId",
        "getAttribution",
        "sendPurchaseEvent",
        "sendEvent",
        "addSessionPartnerParameter",
        "removeSessionPartnerParameter",
        "gdprForgetMe",
        "requestPlatformAdid",
    });

    Log.i("Adjust", "Initialized");
  }

  @Override
  protected void onMainPause() {
    Adjust.onPause();
  }

  @Override
  protected void onMainResume() {
    Adjust.onResume();
  }

  @Override
  public void onAttributionChanged(AdjustAttribution attribution) {
    Log.i("Adjust", "onAttributionChanged: " + attribution.toString());

    if (callbackId != 0) {
      Dictionary dicResult = attributionToDictionary(attribution);
      GodotLib.calldeferred(callbackId, "on_attribution", new Object[]{ dicResult });
    }
  }

  @Override
  public void onGoogleAdIdRead(String adid) {
    Log.i("Adjust", "onGoogleAdIdRead: " + adid);

    // Read once, so the check and the call use the same id even if setCallbackId runs in between.
    int callbackId = this.callbackId;
    if (callbackId != 0) {
      GodotLib.calldeferred(callbackId, "on_platform_adid", new Object[]{ adid });
    }
  }

  public synchronized Dictionary getAttribution() {
    AdjustAttribution attribution = Adjust.getAttribution();
    if (attribution != null) {
      Log.d("Adjust", "getAttribution:" + attribution.toString());
      // Returns null while the SDK holds no attribution yet, so script receives either a
      // dictionary or null.
      return attributionToDictionary(attribution);
    } else {
      Log.d("Adjust", "getAttribution: null");
      return null;
    }
  }

  public synchronized  void requestPlatformAdid() {
    // The id arrives later in onGoogleAdIdRead and is sent to script as on_platform_adid only if a
    // callback id is set.
    Adjust.getGoogleAdId(godot.getApplicationContext(), this);
  }

  public synchronized void sendPurchaseEvent(String token, String revenue, String currency) {
    Log.d("Adjust", "sendPurchaseEvent:" + token + ", " + revenue + ", " + currency);

    AdjustEvent event = new AdjustEvent(token);
    // revenue holds the amount as text, for example "4.99". Non-numeric text throws
    // NumberFormatException.
    event.setRevenue(Double.parseDouble(revenue), currency);
    Adjust.trackEvent(event);
  }

  public synchronized void sendEvent(String token) {
    Log.d("Adjust", "sendEvent:" + token);

    AdjustEvent event = new AdjustEvent(token);
    Adjust.trackEvent(event);
  }

  public synchronized void gdprForgetMe() {
    Log.d("Adjust", "gdprForgetMe");
    Adjust.gdprForgetMe(godot.getApplicationContext());
  }

  public synchronized void addSessionPartnerParameter(String key, String value) {
    Log.d("Adjust", "addSessionPartnerParameter: " + key + ", " + value);
    Adjust.addSessionPartnerParameter(key, value);
  }

  public synchronized void removeSessionPartnerParameter(String key) {
    Log.d("Adjust", "removeSessionPartnerParameter: " + key);
    Adjust.removeSessionPartnerParameter(key);
  }
}
