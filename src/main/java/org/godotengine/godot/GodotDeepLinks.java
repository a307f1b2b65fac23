/*
 * Delivers the URI of each VIEW intent to a script callback, and queues any URI that arrives
 * before a handler is registered. The constructor passes the launching intent through onNewIntent,
 * so a link that started the activity is queued at once. registerDeepLinkHandler stores the target
 * and flushes the queue in arrival order; later intents go straight to the handler.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Queue;

public class GodotDeepLinks extends Godot.SingletonBase {
	int callbackObjectId;
	String callbackMethodName;

	Queue<String> urls = new ArrayDeque<String>();

	static public Godot.SingletonBase initialize(Activity p_activity) {
		return new GodotDeepLinks((Godot)p_activity);
	}

	public GodotDeepLinks(Godot p_activity) {
		registerClass("GodotDeepLinksJava",new String[] {
			"registerDeepLinkHandler",
		});

		Log.d("godot", "GodotDeepLinksJava initialized");
		onNewIntent(p_activity.getIntent());
	}

	public void registerDeepLinkHandler(int _callbackObjectId, String _callbackMethodName) {
		synchronized(this) {
			callbackObjectId = _callbackObjectId;
			callbackMethodName = _callbackMethodName;
			while (!urls.isEmpty()) {
				GodotLib.calldeferred(callbackObjectId, callbackMethodName, new Object[] { urls.remove() });
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri data = intent.getData();
			if (data != null) {
				synchronized(this) {
					// A non-null method name alone marks a registered handler. Both branches hold
					// the instance lock, so no URI can be queued while the flush runs and then
					// left behind.
					if (callbackMethodName != null) {
						GodotLib.calldeferred(callbackObjectId, callbackMethodName, new Object[] { data.toString() });
					} else {
						// Enqueue until the handler is registered.
						urls.add(data.toString());
					}
				}
			}
		}
	}
}
