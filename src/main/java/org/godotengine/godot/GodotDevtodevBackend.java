/*
 * Passes analytics calls from Godot scripts on to the devtodev SDK. Each script-callable method
 * logs its call and hands its arguments to a DevToDev static method. Godot Dictionary values are
 * converted into the SDK's parameter types where needed. initSdk sets the log level and an
 * optional user id before DevToDev.init, and the other methods act on the SDK that init set up.
 * Every script-callable method is synchronized on the instance, so calls made from different
 * threads reach the SDK one at a time.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.util.Log;

import com.devtodev.core.DevToDev;
import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;
import com.devtodev.core.data.metrics.aggregated.progression.params.LocationEventParams;
import com.devtodev.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.devtodev.core.utils.log.LogLevel;

import java.util.HashMap;

public class GodotDevtodevBackend extends Godot.SingletonBase {
    private final Godot godot;

    @SuppressWarnings("unused")
    public static Godot.SingletonBase initialize(Activity activity) {
        // The activity passed in must be the Godot activity, or this cast throws
        // ClassCastException.
        return new GodotDevtodevBackend((Godot) activity);
    }

    public GodotDevtodevBackend(Godot godot) {
        this.godot = godot;
        // Registers the singleton under this name and makes the listed methods callable from
        // scripts.
        registerClass("GodotDevtodevBackend", new String[]{"initSdk", "setUserId", "setCurrentLevel", "startProgressionEvent", "endProgressionEvent", "tutorialCompleted", "replaceUserId", "setTrackingAvailability", "customEvent", "customEventParams", "setUserName", "setUserPhoto", "setUserDataStr", "setUserDataInt", "inAppPurchase", "payment"});
    }

    @SuppressWarnings("unused")
    public synchronized void initSdk(String appKey, String appSecret, String userId, boolean isDebug) {
        Log.d("DevToDev", "initSDK:" + appKey + ", isDebug: " + isDebug);
        // isDebug true gives verbose SDK logging, and false gives Info level.
        DevToDev.setLogLevel(isDebug ? LogLevel.Verbose : LogLevel.Info);
        // A null or empty user id is skipped, so init goes ahead without one being set.
        if (userId != null && userId.length() > 0) DevToDev.setUserId(userId);
        // This runs after the log level and user id have been set.
        DevToDev.init(godot.getApplicationContext(), appKey, appSecret);
    }

    @SuppressWarnings("unused")
    public synchronized void setUserId(String userId) {
        Log.d("DevToDev", "setUserId:" + userId);
        DevToDev.setUserId(userId);
    }

    @SuppressWarnings("unused")
    public synchronized void setCurrentLevel(int level) {
        Log.d("DevToDev", "setCurrentLevel:" + level);
        DevToDev.setCurrentLevel(level);
    }

    @SuppressWarnings("unused")
    public synchronized void setUserName(String name) {
        Log.d("DevToDev", "setUserName:" + name);
        // Player profile fields go through the SDK's active player object rather than a static
        // setter.
        DevToDev.getActivePlayer().setName(name);
    }

    @SuppressWarnings("unused")
    public synchronized void setUserPhoto(String photo) {
        Log.d("DevToDev", "setUserPhoto:" + photo);
        DevToDev.getActivePlayer().setPhoto(photo);
    }

    @SuppressWarnings("unused")
    public synchronized void setUserDataStr(String key, String value) {
        Log.d("DevToDev", "setUserDataStr:" + key);
        DevToDev.getActivePlayer().setUserData(key, value);
    }

    @SuppressWarnings("unused")
    public synchronized void setUserDataInt(String key, int value) {
        Log.d("DevToDev", "setUserDataInt:" + key);
        DevToDev.getActivePlayer().setUserData(key, value);
    }

    /**
     * Turns a Godot Dictionary into a map from resource name to amount, for example {"gold": 10}
     * becomes {gold=10}. Every key must be a String and every value a Number, or the cast throws
     * ClassCastException.
     */
    private HashMap<String, Number> toResourcesMap(Dictionary dictionary) {
        HashMap<String, Number> result = new HashMap<>();
        for (Object key : dictionary.get_keys()) {
            result.put((String) key, (Number) dictionary.get(key));
        }
        return result;
    }

    @SuppressWarnings("unused")
    synchronized public void startProgressionEvent(String levelName) {
        Log.d("DevToDev", "startProgressionEvent:" + levelName);
        // The start event carries empty parameters, and results are attached only in
        // endProgressionEvent.
        DevToDev.startProgressionEvent(levelName, new ProgressionEventParams());
    }

    @SuppressWarnings("unused")
    public synchronized void endProgressionEvent(String levelName, int duration, boolean success, Dictionary earned, Dictionary spent) {
        Log.d("DevToDev", "endProgressionEvent:" + levelName);
        LocationEventParams params = new LocationEventParams();
        params.setSuccess(success);
        // A duration of 0 or less is left unset, so 0 means no duration is reported.
        if (duration > 0) params.setDuration(duration);
        // Empty dictionaries are skipped, so no empty earned or spent map is attached.
        if (!earned.isEmpty()) params.setEarned(toResourcesMap(earned));
        if (!spent.isEmpty()) params.setSpent(toResourcesMap(spent));
        DevToDev.endProgressionEvent(levelName, params);
    }

    @SuppressWarnings("unused")
    public synchronized void tutorialCompleted(int state) {
        Log.d("DevToDev", "tutorialCompleted:" + state);
        DevToDev.tutorialCompleted(state);
    }

    @SuppressWarnings("unused")
    public synchronized void replaceUserId(String oldUserId, String newUserId) {
        Log.d("DevToDev", "replaceUserId:" + oldUserId + ", " + newUserId);
        DevToDev.replaceUserId(oldUserId, newUserId);
    }

    @SuppressWarnings("unused")
    public synchronized void setTrackingAvailability(boolean canTrack) {
        Log.d("DevToDev", "setTrackingAvailability:" + canTrack);
        DevToDev.setTrackingAvailability(canTrack);
    }

    @SuppressWarnings("unused")
    public synchronized void customEvent(String eventName) {
        Log.d("DevToDev", "customEvent:" + eventName);
        DevToDev.customEvent(eventName);
    }

    @SuppressWarnings("unused")
    public synchronized void customEventParams(String eventName, Dictionary dictionary) {
        Log.d("DevToDev", "customEventParams:" + eventName);
        CustomEventParams customParams = new CustomEventParams();
        // Each value is sorted by its runtime type. Values of any type not listed below, null
        // included, are left out of the event. Keys must be Strings.
        for (Object key : dictionary.get_keys()) {
            Object value = dictionary.get(key);
            if (value instanceof String) {
                customParams.putString((String) key, (String) value);
            } else if (value instanceof Double) {
                customParams.putDouble((String) key, (Double) value);
            } else if (value instanceof Float) {
                customParams.putFloat((String) key, (Float) value);
            } else if (value instanceof Integer) {
                customParams.putInteger((String) key, (Integer) value);
            } else if (value instanceof Long) {
                customParams.putLong((String) key, (Long) value);
            } else if (value instanceof Boolean) {
                // Booleans are sent as 1 / 0
                customParams.putInteger((String) key, (Boolean) value ? 1 : 0);
            }
        }
        DevToDev.customEvent(eventName, customParams);
    }

    @SuppressWarnings("unused")
    public synchronized void inAppPurchase(String productId, String currency, int amount, int quantity, String orderId) {
        Log.d("DevToDev", "inAppPurchase:" + productId);
        // Amount and quantity are passed on as given, with no conversion.
        DevToDev.inAppPurchase(productId, currency, amount, quantity, orderId);
    }

    @SuppressWarnings("unused")
    public synchronized void payment(String currencyCode, float amount, String productName, String orderId) {
        Log.d("DevToDev", "payment:" + currencyCode + ", " + productName);
        // The float amount is passed on unchanged to the SDK's real-payment call.
        DevToDev.realPayment(currencyCode, amount, productName, orderId);
    }
}
