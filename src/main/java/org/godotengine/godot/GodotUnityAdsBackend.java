/*
 * Connects a Godot script to Unity Ads rewarded video on Android, using two fixed placement ids: a
 * normal one and a muted one. initSDK reads the game id and environment from project globals, then
 * initializes the SDK on the UI thread with this object as its listener. SDK events are passed to
 * the script object set through setRewardedVideoAdListener. Each one is queued on the render view
 * and delivered with calldeferred, and it is skipped while that id is 0. showRewardedAd stores the
 * script's placement label, and the start and finish relays send that label back instead of the
 * SDK placement id.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.util.Log;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

public class GodotUnityAdsBackend extends Godot.SingletonBase implements IUnityAdsListener {
    private final Godot godot;
    /**
     * Godot object id of the callback receiver. While it is 0, no event is relayed.
     */
    private int mListenerObjectId;
    /**
     * Label from the most recent showRewardedAd call, echoed in the opened, rewarded and closed
     * callbacks. It is null before the first show.
     */
    private String placement;
    /**
     * This becomes true only after the UI-thread runnable in initSDK has run. Until then,
     * isSupported and isRewardedAdLoaded return false.
     */
    private boolean initialized;

    @SuppressWarnings("unused")
    public static Godot.SingletonBase initialize(Activity activity) {
        return new GodotUnityAdsBackend((Godot) activity);
    }

    /**
     * The muted flag in the script-facing methods picks between these two placement ids.
     */
    private final String PLACEMENT_ID = "rewardedVideo";
    private final String PLACEMENT_ID_MUTED = "rewardedVideoMuted";

    public GodotUnityAdsBackend(Godot godot) {
        this.godot = godot;
        initialized = false;
        registerClass("GodotUnityAdsBackend", new String[]{"initSDK", "isSupported", "setRewardedVideoAdListener", "isRewardedAdLoaded", "showRewardedAd", "setHasUserConsent"});
    }

    @SuppressWarnings("unused")
    @Override
    public void onUnityAdsReady(final String placementId) {
        Log.i("GodotUnityAds", "onUnityAdsReady:" + placementId);
        // Ready events for any other placement are ignored. The boolean tells the script whether
        // the muted variant is the one that loaded.
        if (PLACEMENT_ID.equals(placementId) || PLACEMENT_ID_MUTED.equals(placementId)) {
            final boolean muted = PLACEMENT_ID_MUTED.equals(placementId);
            godot.mView.queueEvent(new Runnable() {
                @SuppressWarnings("TryFinallyCanBeTryWithResources")
                public void run() {
                    synchronized (GodotUnityAdsBackend.this) {
                        if (mListenerObjectId != 0) {
                            GodotLib.calldeferred(mListenerObjectId, "on_rewarded_ad_loaded", new Object[]{muted});
                        }
                    }
                }
            });
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, final String message) {
        Log.w("GodotUnityAds", "onUnityAdsError:" + error + " - " + message);
        godot.mView.queueEvent(new Runnable() {
            @SuppressWarnings("TryFinallyCanBeTryWithResources")
            public void run() {
                synchronized (GodotUnityAdsBackend.this) {
                    if (mListenerObjectId != 0) {
                        // Every SDK error, whatever its kind, reaches the script as a load failure
                        // carrying the SDK's message text.
                        GodotLib.calldeferred(mListenerObjectId, "on_rewarded_ad_failed_to_load", new Object[]{message});
                    }
                }
            }
        });
    }

    @SuppressWarnings("unused")
    @Override
    public void onUnityAdsStart(String placementId) {
        Log.i("GodotUnityAds", "onUnityAdsStart:" + placementId);
        godot.mView.queueEvent(new Runnable() {
            @SuppressWarnings("TryFinallyCanBeTryWithResources")
            public void run() {
                synchronized (GodotUnityAdsBackend.this) {
                    if (mListenerObjectId != 0) {
                        // This sends the stored label rather than the placementId the SDK
                        // reported.
                        GodotLib.calldeferred(mListenerObjectId, "on_rewarded_ad_opened", new Object[]{placement});
                    }
                }
            }
        });
    }

    @SuppressWarnings("unused")
    @Override
    public void onUnityAdsFinish(String placementId, final UnityAds.FinishState result) {
        Log.i("GodotUnityAds", "onUnityAdsFinish:" + placementId + ", result: " + result);
        godot.mView.queueEvent(new Runnable() {
            @SuppressWarnings("TryFinallyCanBeTryWithResources")
            public void run() {
                synchronized (GodotUnityAdsBackend.this) {
                    if (mListenerObjectId != 0) {
                        // On COMPLETED the script gets on_rewarded with amount 0 and then closed.
                        // On ERROR a warning is logged, and for any other state only the closing
                        // call follows.
                        if (result == UnityAds.FinishState.COMPLETED) {
                            GodotLib.calldeferred(mListenerObjectId, "on_rewarded", new Object[]{placement, 0});
                        } else if (result == UnityAds.FinishState.ERROR) {
                            Log.w("GodotUnityAds", "The ad did not finish due to an error.");
                        }
                        // Every finish state ends with this closing call, whether the ad completed
                        // or not.
                        GodotLib.calldeferred(mListenerObjectId, "on_rewarded_ad_closed", new Object[]{placement});
                    }
                }
            }
        });
    }

    //
    // Godot calls
    //

    @SuppressWarnings("unused")
    public synchronized void initSDK() {
        // Globals are read on the calling thread before the UI work is posted. testMode is true
        // for any env value other than exactly "prod".
        final String gameId = GodotLib.getGlobal("unityads/android_game_id");
        final boolean testMode = !"prod".equals(GodotLib.getGlobal("game/env"));
        godot.runOnUiThread(new Runnable() {
            @SuppressWarnings("TryFinallyCanBeTryWithResources")
            public void run() {
                synchronized (GodotUnityAdsBackend.this) {
                    UnityAds.initialize(godot, gameId, GodotUnityAdsBackend.this, testMode);
                    // This flag is set as soon as initialize returns, not when the SDK later
                    // reports a placement ready.
                    initialized = true;
                    Log.i("GodotUnityAds", "init: " + gameId + ", testMode:  " + testMode);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public synchronized boolean isSupported() {
        // Both this object's flag and the SDK's own device support check must be true.
        return initialized && UnityAds.isSupported();
    }

    @SuppressWarnings("unused")
    public synchronized void setRewardedVideoAdListener(int listenerObjectId) {
        mListenerObjectId = listenerObjectId;
    }

    @SuppressWarnings("unused")
    public synchronized boolean isRewardedAdLoaded(boolean muted) {
        String placementId = muted ? PLACEMENT_ID_MUTED : PLACEMENT_ID;
        // Example: muted true checks "rewardedVideoMuted", and false checks "rewardedVideo".
        return initialized && UnityAds.isReady(placementId);
    }

    @SuppressWarnings("unused")
    public synchronized void showRewardedAd(String placement, final boolean muted) {
        // The label is stored before the show is posted, so it is in place when the start and
        // finish callbacks read it.
        this.placement = placement;
        godot.runOnUiThread(new Runnable() {
            @SuppressWarnings("TryFinallyCanBeTryWithResources")
            public void run() {
                synchronized (GodotUnityAdsBackend.this) {
                    String placementId = muted ? PLACEMENT_ID_MUTED : PLACEMENT_ID;
                    UnityAds.show(godot, placementId);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public synchronized void setHasUserConsent(boolean hasConsent) {
        Log.i("GodotUnityAds", "setHasUserConsent:" + hasConsent);
        // Consent is written as the "privacy.consent" metadata key and committed immediately,
        // whether or not initialization has happened.
        MetaData privacyMetaData = new MetaData(godot);
        privacyMetaData.set("privacy.consent", hasConsent);
        privacyMetaData.commit();
    }
}
