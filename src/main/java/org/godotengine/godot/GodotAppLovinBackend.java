/*
 * Connects a Godot script to the AppLovin MAX rewarded-video SDK on Android. The script calls
 * initSDK and loadAd in either order: onSdkInitialized creates the ad if a unit id is already
 * stored, and loadAd creates it directly once initialization has finished. SDK callbacks are
 * passed to the script object registered through setRewardedVideoAdListener. Each one is queued on
 * the render view and delivered with GodotLib.calldeferred, and it is skipped while that id is 0.
 * Shared fields are guarded by the instance monitor, which both the synchronized script-facing
 * methods and the queued runnables take. After an ad is hidden, fails to display or fails to load,
 * a new load is started so that another ad can become ready.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;

import java.util.concurrent.TimeUnit;

public class GodotAppLovinBackend extends Godot.SingletonBase implements MaxRewardedAdListener, AppLovinSdk.SdkInitializationListener {
    private final Godot godot;
    /**
     * Godot object id of the script that receives callbacks. While it is 0, every relay is
     * skipped.
     */
    private int mListenerObjectId;
    /**
     * Current ad instance. It stays null until the SDK is initialized and a unit id is known, and
     * loadAd sets it back to null when the unit changes.
     */
    private MaxRewardedAd rewardedAd;
    /**
     * This is set only in onSdkInitialized. Until then, loadAd only stores the unit id and
     * setHasUserConsent does nothing.
     */
    private boolean initialized;
    /**
     * Last unit id passed to loadAd. It is kept so that onSdkInitialized can create the ad when
     * loadAd ran first.
     */
    private String adUnitId;
    private String userId;
    private boolean emulateUserConsent;
    /**
     * Number of load failures in a row. It sets the backoff delay and goes back to 0 on a
     * successful load.
     */
    private int retryAttempt;

    @SuppressWarnings("unused")
    public static Godot.SingletonBase initialize(Activity activity) {
        // The activity passed in must be the Godot activity, or this cast throws
        // ClassCastException.
        return new GodotAppLovinBackend((Godot) activity);
    }

    public GodotAppLovinBackend(Godot godot) {
        this.godot = godot;
        initialized = false;
        registerClass("GodotAppLovinBackend", new String[]{"initSDK", "loadAd", "setUserId", "isSupported", "setRewardedVideoAdListener", "isRewardedAdLoaded", "showRewardedAd", "setHasUserConsent"});
    }

    @SuppressWarnings("unused")
    @Override
    public synchronized void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
        Log.i("GodotAppLovin", "initialized");
        initialized = true;
        if (userId != null) {
            AppLovinSdk.getInstance(godot).setUserIdentifier(userId);
        }
        // The consent-dialog request is sent when the SDK says consent applies, or whenever
        // initSDK was called with emulateUserConsent true.
        if (configuration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.APPLIES || emulateUserConsent) {
            // Work is queued on the render view so that calldeferred runs on the engine's side.
            // The runnable locks again so it reads mListenerObjectId under the monitor.
            godot.mView.queueEvent(new Runnable() {
                @SuppressWarnings("TryFinallyCanBeTryWithResources")
                public void run() {
                    synchronized (GodotAppLovinBackend.this) {
                        if (mListenerObjectId != 0) {
                            GodotLib.calldeferred(mListenerObjectId, "request_consent_dialog", new Object[0]);
                        }
                    }
                }
            });
        }
        // Do-not-sell is set to true every time the SDK initializes, whatever consent the script
        // reports.
        AppLovinPrivacySettings.setDoNotSell(true, godot.getApplicationContext());
        // The ad is created here only when loadAd stored a unit id before initialization finished.
        // In that case rewardedAd is still null, because loadAd only creates it once initialized
        // is true.
        if (adUnitId != null && rewardedAd == null) {
            rewardedAd = MaxRewardedAd.getInstance(adUnitId, godot);
            rewardedAd.setListener(this);
            rewardedAd.loadAd();
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void onAdLoaded(final MaxAd ad) {
        // Resetting the counter makes the next failure start the backoff again at 2 seconds.
        retryAttempt = 0;
        Log.i("GodotAppLovin", "onAdLoaded:" + ad.getAdUnitId() + ", placement: " + ad.getPlacement());
        godot.mView.queueEvent(new Runnable() {
            @SuppressWarnings("TryFinallyCanBeTryWithResources")
            public void run() {
                synchronized (GodotAppLovinBackend.this) {
                    if (mListenerObjectId != 0) {
                        GodotLib.calldeferred(mListenerObjectId, "on_rewarded_ad_loaded", new Object[0]);
                    }
                }
            }
        });
    }

    @SuppressWarnings("unused")
    @Override
    public void onAdLoadFailed(String adUnitId, int errorCode) {
        Log.i("GodotAppLovin", "onAdLoadFailed:" + adUnitId + ", errorCode: " + errorCode);
        retryAttempt++;
        // Retry with exponential backoff, capped at 2^6 seconds
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
        // A Handler made with no arguments posts to the looper of the thread that delivers this
        // callback. The delayed runnable reads the rewardedAd field when it runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rewardedAd.loadAd();
            }
        }, delayMillis);
    }

    @SuppressWarnings("unused")
    @Override
    public void onAdDisplayFailed(MaxAd ad, final int errorCode) {
        Log.i("GodotAppLovin", "onAdDisplayFailed:" + ad.getAdUnitId() + ", errorCode: " + errorCode);
        godot.mView.queueEvent(new Runnable() {
            @SuppressWarnings("TryFinallyCanBeTryWithResources")
            public void run() {
                synchronized (GodotAppLovinBackend.this) {
                    if (mListenerObjectId != 0) {
                        // Display failures reach the script under the load-failure method name.
                        // The argument is the text "ErrorCode: " followed by the numeric code.
                        GodotLib.calldeferred(mListenerObjectId, "on_rewarded_ad_failed_to_load", new Object[]{"ErrorCode: " + errorCode});
                    }
                }
            }
        });
        rewardedAd.loadAd();
    }

    @SuppressWarnings("unused")
    @Override
    public void onAdDisplayed(final MaxAd ad) {
        Log.i("GodotAppLovin", "onAdDisplayed:" + ad.getAdUnitId());
        godot.mView.queueEvent(new Runnable() {
            @SuppressWarnings("TryFinallyCanBeTryWithResources")
            public void run() {
                synchronized (GodotAppLovinBackend.this) {
                    if (mListenerObjectId != 0) {
                        GodotLib.calldeferred(mListenerObjectId, "on_rewarded_ad_opened", new Object[]{ad.getPlacement()});
                    }
                }
            }
        });
    }

    @SuppressWarnings("unused")
    @Override
    public void onAdClicked(final MaxAd ad) {
        Log.i("GodotAppLovin", "onAdClicked:" + ad.getAdUnitId());
        godot.mView.queueEvent(new Runnable() {
            @SuppressWarnings("TryFinallyCanBeTryWithResources")
            public void run() {
                synchronized (GodotAppLovinBackend.this) {
                    if (mListenerObjectId != 0) {
                        // A click is reported to the script as leaving the application.
                        GodotLib.calldeferred(mListenerObjectId, "on_rewarded_ad_left_application", new Object[]{ad.getPlacement()});
                    }
                }
            }
        });
    }

    @SuppressWarnings("unused")
    @Override
    public void onAdHidden(final MaxAd ad) {
        Log.i("GodotAppLovin", "onAdHidden:" + ad.getAdUnitId());
        godot.mView.queueEvent(new Runnable() {
            @SuppressWarnings("TryFinallyCanBeTryWithResources")
            public void run() {
                synchronized (GodotAppLovinBackend.this) {
                    if (mListenerObjectId != 0) {
                        GodotLib.calldeferred(mListenerObjectId, "on_rewarded_ad_closed", new Object[]{ad.getPlacement()});
                    }
                }
            }
        });
        // Once an ad has been shown it is not shown again, so hiding it starts loading the next
        // one.
        rewardedAd.loadAd();
    }

    @SuppressWarnings("unused")
    @Override
    public void onRewardedVideoStarted(MaxAd ad) {
        Log.i("GodotAppLovin", "onRewardedVideoStarted:" + ad.getAdUnitId());
    }

    @SuppressWarnings("unused")
    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
        Log.i("GodotAppLovin", "onRewardedVideoCompleted:" + ad.getAdUnitId());
    }

    @SuppressWarnings("unused")
    @Override
    public void onUserRewarded(final MaxAd ad, MaxReward reward) {
        Log.i("GodotAppLovin", "onUserRewarded:" + ad.getAdUnitId() + ", placement: " + ad.getPlacement());
        godot.mView.queueEvent(new Runnable() {
            @SuppressWarnings("TryFinallyCanBeTryWithResources")
            public void run() {
                synchronized (GodotAppLovinBackend.this) {
                    if (mListenerObjectId != 0) {
                        // The reward amount is always passed as 0, and the MaxReward argument is
                        // not read.
                        GodotLib.calldeferred(mListenerObjectId, "on_rewarded", new Object[]{ad.getPlacement(), 0});
                    }
                }
            }
        });
    }

    //
    // Godot calls
    //

    @SuppressWarnings("unused")
    public synchronized void initSDK(String userId, boolean emulateUserConsent) {
        Log.i("GodotAppLovin", "initSDK - userId: " + userId + ", emulateUserConsent: " + emulateUserConsent);
        // Both values are stored before initialization starts, because onSdkInitialized reads them
        // when the SDK reports back.
        this.userId = userId;
        this.emulateUserConsent = emulateUserConsent;
        // SDK setup runs on the UI thread. Completion is reported later through onSdkInitialized,
        // not when this method returns.
        godot.runOnUiThread(new Runnable() {
            @SuppressWarnings("TryFinallyCanBeTryWithResources")
            public void run() {
                synchronized (GodotAppLovinBackend.this) {
                    Log.i("GodotAppLovin", "init:  " + GodotLib.getGlobal("game/env"));
                    // Verbose logging is on for any game/env value other than exactly "prod".
                    boolean isProd = "prod".equals(GodotLib.getGlobal("game/env"));
                    AppLovinSdk.getInstance(godot).setMediationProvider("max");
                    AppLovinSdk.getInstance(godot).getSettings().setVerboseLogging(!isProd);
                    AppLovinSdk.initializeSdk(godot, GodotAppLovinBackend.this);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public synchronized boolean isSupported() {
        // This reports the SDK's enabled flag without checking whether initialization has
        // finished.
        return AppLovinSdk.getInstance(godot).isEnabled();
    }

    @SuppressWarnings("unused")
    public synchronized void loadAd(String adUnitId) {
        Log.i("GodotAppLovin", "loadAd: " + adUnitId);
        // The old instance is destroyed only when the unit id changes or none was stored before.
        // For example, loadAd("A") then loadAd("B") destroys A's ad, while calling loadAd("A")
        // again keeps it and calls getInstance again.
        if ((this.adUnitId == null || !this.adUnitId.equals(adUnitId)) && rewardedAd != null) {
            rewardedAd.destroy();
            rewardedAd = null;
        }
        this.adUnitId = adUnitId;
        // Before initialization, only the id is stored, and onSdkInitialized creates and loads the
        // ad later.
        if (initialized) {
            rewardedAd = MaxRewardedAd.getInstance(this.adUnitId, godot);
            rewardedAd.setListener(this);
            rewardedAd.loadAd();
        }
    }

    @SuppressWarnings("unused")
    public synchronized void setHasUserConsent(boolean hasConsent) {
        Log.i("GodotAppLovin", "setHasUserConsent:" + hasConsent);
        // Consent given before initialization is dropped rather than stored for later.
        if (initialized) {
            AppLovinPrivacySettings.setHasUserConsent(hasConsent, godot.getApplicationContext());
        }
    }

    @SuppressWarnings("unused")
    public synchronized void setRewardedVideoAdListener(int listenerObjectId) {
        mListenerObjectId = listenerObjectId;
    }

    @SuppressWarnings("unused")
    public synchronized boolean isRewardedAdLoaded() {
        // This is true only when an ad instance exists and the SDK reports it ready to show.
        return rewardedAd != null && rewardedAd.isReady();
    }

    @SuppressWarnings("unused")
    public synchronized void showRewardedAd(final String placement) {
        Log.i("GodotAppLovin", "showRewardedAd:" + placement);
        if (rewardedAd != null) {
            // The null check runs now under the lock. The runnable reads the field again when it
            // runs on the UI thread.
            godot.runOnUiThread(new Runnable() {
                @SuppressWarnings("TryFinallyCanBeTryWithResources")
                public void run() {
                    synchronized (GodotAppLovinBackend.this) {
                        rewardedAd.showAd(placement);
                    }
                }
            });
        } else {
            Log.w("GodotAppLovin", "can not perform showRewardedAd:" + placement + ", because rewardedAd not initialized");
        }
    }
}
