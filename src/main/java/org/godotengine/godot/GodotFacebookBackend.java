/*
 * Connects script calls to the Facebook SDK for login, profile, friend count, invites and
 * app-event logging. The constructor reads the app ID and auto-log setting from engine globals,
 * initializes the SDK and registers the script-visible methods. Login and friend results arrive
 * asynchronously and go back through calldeferred to the object id given by setCallbackId, as
 * login_result or friends_list_result. Login completion depends on onMainActivityResult forwarding
 * activity results to the callback manager that login creates.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;

import org.json.JSONArray;
import org.json.JSONObject;

public class GodotFacebookBackend extends Godot.SingletonBase {
	private Godot godot;
	private CallbackManager callbackManager;
	private AppEventsLogger logger;
	private int callbackId;

	static public Godot.SingletonBase initialize(Activity p_activity) {
		return new GodotFacebookBackend((Godot)p_activity);
	}

	public GodotFacebookBackend(Godot p_activity) {
		godot = p_activity;
		String appId = GodotLib.getGlobal("facebook/facebook_app_id");
		// Only the exact string "True" turns automatic event logging on; any other returned value
		// leaves it off.
		boolean autoLogEnabled = "True".equals(GodotLib.getGlobal("facebook/facebook_auto_log_enabled"));
		Log.d("GodotFacebook", "Application ID:" + appId + ", autoLogEnabled: " + autoLogEnabled);

		// The app ID and auto-init flag are set before the two initialization calls, and
		// auto-logging is set after them.
		FacebookSdk.setApplicationId(appId);
		FacebookSdk.setAutoInitEnabled(true);
		FacebookSdk.fullyInitialize();
		FacebookSdk.sdkInitialize(godot.getApplicationContext());
		FacebookSdk.setAutoLogAppEventsEnabled(autoLogEnabled);

		logger = AppEventsLogger.newLogger(godot.getApplicationContext());

		registerClass("GodotFacebookBackend", new String[] {
			"setCallbackId",
			"login",
			"logout",
			"isLoggedIn",
			"getProfile",
			"getFriends",
			"inviteFriends",
			"getToken",
			"setAnalyticsUserId",
			"sendPurchaseEvent",
			"setAutoLogEventsEnabled",
			"getUserId"
		});
	}

	/**
	 * No callback manager exists until the first login, so activity results that arrive before it
	 * are not forwarded.
	 */
	protected void onMainActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void setCallbackId(int callbackId) {
		this.callbackId = callbackId;
	}

	/**
	 * The callback manager and listener are registered only on the first call, so repeated logins
	 * reuse them. A null or empty permission array falls back to public_profile alone.
	 */
	public void login(String[] permissions) {
		if (callbackManager == null) {
			callbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						Log.d("GodotFacebook", "Login success");
						// Status codes reach the script as 0 for success, 1 for cancel and 2 for
						// error. The message is empty except on error.
						GodotFacebookBackend.this.onLoginResult(LOGIN_SUCCESS, "");
					}

					@Override
					public void onCancel() {
						Log.d("GodotFacebook", "Login canceled");
						GodotFacebookBackend.this.onLoginResult(LOGIN_CANCELED, "");
					}

					@Override
					public void onError(FacebookException exception) {
						Log.e("GodotFacebook", "Login error", exception);
						GodotFacebookBackend.this.onLoginResult(LOGIN_ERROR, exception.getMessage());
					}
				});
		}
		if (permissions == null || permissions.length == 0) {
			permissions = new String [] {"public_profile"};
		}
		LoginManager.getInstance().logInWithReadPermissions(godot, Arrays.asList(permissions));
	}

	public boolean isLoggedIn() {
		return AccessToken.getCurrentAccessToken() != null;
	}

	public String getToken() {
		// Returns null, as getUserId does, when no access token is current, for example before
		// login or after logout.
		return AccessToken.getCurrentAccessToken() != null ? AccessToken.getCurrentAccessToken().getToken() : null;
	}

	public String getUserId() {
		return AccessToken.getCurrentAccessToken() != null ? AccessToken.getCurrentAccessToken().getUserId() : null;
	}

	public void logout() {
		LoginManager.getInstance().logOut();
	}

	private static final int LOGIN_SUCCESS = 0;
	private static final int LOGIN_CANCELED = 1;
	private static final int LOGIN_ERROR = 2;

	/**
	 * If setCallbackId was never called, results go to object id 0.
	 */
	private void onLoginResult(int status, String message) {
		GodotLib.calldeferred(callbackId, "login_result", new Object[] { status, message });
	}

	/**
	 * Before the profile has loaded the dictionary is empty, and a missing link is null. The
	 * picture URI is requested at 64x64.
	 */
	public Dictionary getProfile() {
		Profile profile = Profile.getCurrentProfile();
		Dictionary result = new Dictionary();
		if (profile == null) {
			return result;
		}
		result.put("id", profile.getId());
		result.put("firstName", profile.getFirstName());
		result.put("middleName", profile.getMiddleName());
		result.put("lastName", profile.getLastName());
		result.put("name", profile.getName());
		result.put("linkUri", profile.getLinkUri() != null ? profile.getLinkUri().toString() : null);
		result.put("pictureUri", profile.getProfilePictureUri(64, 64).toString());
		return result;
	}

	/**
	 * The limit is sent as a string query parameter. Only the summary's total_count reaches the
	 * script, not the friend entries; optInt turns a missing count into 0, so a failed request
	 * reports 0 friends.
	 */
	public void getFriends(int limit) {
		GraphRequest graphRequest = GraphRequest.newMyFriendsRequest(
			AccessToken.getCurrentAccessToken(),
			new GraphRequest.GraphJSONArrayCallback() {
				@Override
				public void onCompleted(JSONArray jsonArray, GraphResponse response) {
					JSONObject summary = response.getJSONObject() != null ? response.getJSONObject().optJSONObject("summary") : null;
					// A failed request has no JSON object, and it counts, like a missing summary, as
					// an empty one.
					if (summary == null) {
						summary = new JSONObject();
					}
					Log.d("Num Friends:", summary.optInt("total_count") + "");
					onFriendsListResult(summary.optInt("total_count"));
				}
			});
		Bundle parameters = new Bundle();
		parameters.putString("limit", String.valueOf(limit));
		graphRequest.setParameters(parameters);
		graphRequest.executeAsync();
	}

	private void onFriendsListResult(int friendsCount) {
		GodotLib.calldeferred(callbackId, "friends_list_result", new Object[] { friendsCount });
	}

	/**
	 * When the dialog cannot be shown, nothing happens and no callback is sent.
	 */
	public void inviteFriends(String appLinkUrl, String previewImageUrl) {
		if (AppInviteDialog.canShow()) {
			AppInviteContent content = new AppInviteContent.Builder()
				.setApplinkUrl(appLinkUrl)
				.setPreviewImageUrl(previewImageUrl)
				.build();
			AppInviteDialog.show(godot, content);
		}
	}

	public void setAnalyticsUserId(String userId) {
		AppEventsLogger.setUserID(userId);
	}

	public void setAutoLogEventsEnabled(boolean enabled) {
		FacebookSdk.setAutoLogAppEventsEnabled(enabled);
	}

	/**
	 * Each params value is stored with String.valueOf, so {"level": 3} becomes "3". The amount
	 * must parse as a BigDecimal and the currency must be a known ISO 4217 code. Otherwise the
	 * NumberFormatException or IllegalArgumentException reaches the caller and no purchase is
	 * logged.
	 */
	public void sendPurchaseEvent(String amount, String currency, Dictionary params) {
		Bundle data = new Bundle();
		for (Object key : params.keySet()) {
			data.putString((String)key, String.valueOf(params.get(key)));
		}
		logger.logPurchase(new BigDecimal(amount), Currency.getInstance(currency), data);
	}
}
