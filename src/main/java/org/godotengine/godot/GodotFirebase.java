/*
 * Gets the Firebase dynamic link carried by the launching intent and hands its URL to a script
 * callback. The constructor starts the asynchronous lookup. getDeepLinkUrl answers at once if the
 * URL has already arrived; otherwise it stores one pending handler, which the success listener
 * calls and then clears. Both sides lock the instance, so a request made as the link arrives still
 * produces exactly one call.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class GodotFirebase extends Godot.SingletonBase {
	private Godot godot;
	private String deepLinkUrl = null;
	private int callbackObjectId = 0;
	private String callbackMethodName = null;

	static public Godot.SingletonBase initialize(Activity p_activity) {
		return new GodotFirebase((Godot)p_activity);
	}

	public GodotFirebase(Godot p_activity) {
		godot = p_activity;

		registerClass("GodotFirebase", new String[] {
			"getDeepLinkUrl",
		});

		FirebaseDynamicLinks.getInstance()
			.getDynamicLink(godot.getIntent())
			.addOnSuccessListener(
				new OnSuccessListener<PendingDynamicLinkData>() { // Dynamic link has been retrieved successfully
					@Override
					public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
						Log.d("godot", "Deep link received");
						if (pendingDynamicLinkData == null) {
							return;
						}

						Uri deepLinkUri = pendingDynamicLinkData.getLink();
						if (deepLinkUri == null) { // No valid url
							return;
						}
						Log.d("godot", "Deep link url: " + deepLinkUri.toString());
						synchronized(GodotFirebase.this) {
							deepLinkUrl = deepLinkUri.toString();
							// An object id of 0 means no handler is pending. Clearing the handler
							// after the call makes it fire once, while deepLinkUrl is kept for
							// later requests.
							if (callbackObjectId != 0) {
								GodotLib.calldeferred(callbackObjectId, callbackMethodName, new Object[] { deepLinkUrl });
								callbackObjectId = 0;
								callbackMethodName = null;
							}
						}
					}
				});

		Log.d("godot", "GodotFirebase initialized");
	}

	/**
	 * A second call before the link arrives replaces the stored handler, so only the latest one is
	 * ever called. If no link ever arrives, no callback is made.
	 */
	public void getDeepLinkUrl(int _callbackObjectId, String _callbackMethodName) {
		synchronized(this) {
			if (deepLinkUrl != null) {
				GodotLib.calldeferred(_callbackObjectId, _callbackMethodName, new Object[] { deepLinkUrl });
			} else {
				// Keep the handler until the link arrives.
				callbackObjectId = _callbackObjectId;
				callbackMethodName = _callbackMethodName;
			}
		}
	}
}
