/*
 * Stand-in for the Facebook SDK's callback manager: it hands the login screen's activity result to
 * the callback registered for that request code.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.login.LoginResult;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
  private final Map<Integer, FacebookCallback<LoginResult>> callbacks = new HashMap<>();

  public static class Factory {
    public static CallbackManager create() {
      return new CallbackManager();
    }
  }

  public void registerCallback(int requestCode, FacebookCallback<LoginResult> callback) {
    callbacks.put(requestCode, callback);
  }

  /**
   * Builds the token and profile from plain intent extras, not from a Facebook login response; any
   * non-cancel result without an access_token extra becomes an error.
   */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    FacebookCallback<LoginResult> callback = callbacks.get(requestCode);
    if (callback == null) return false;
    if (resultCode == Activity.RESULT_CANCELED) {
      callback.onCancel();
    } else if (data == null || !data.hasExtra("access_token")) {
      callback.onError(new FacebookException("Login failed: no access token"));
    } else {
      AccessToken token = new AccessToken(data.getStringExtra("access_token"), data.getStringExtra("user_id"));
      AccessToken.setCurrentAccessToken(token);
      Profile.setCurrentProfile(new Profile(token.getUserId(), data.getStringExtra("first_name"),
          data.getStringExtra("middle_name"), data.getStringExtra("last_name"), data.getStringExtra("name"),
          data.getStringExtra("link") != null ? Uri.parse(data.getStringExtra("link")) : null));
      callback.onSuccess(new LoginResult(token));
    }
    return true;
  }
}
