/*
 * Stand-in for Facebook Login, whose screen and accounts belong to Facebook: the login screen is
 * started for result, and the data it returns is made by loginResult (played by the example or a
 * test).
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
  public static final int REQUEST_CODE = 64206;
  public static final String ACTION_LOGIN = "com.facebook.LOGIN";
  private static final LoginManager instance = new LoginManager();

  public static LoginManager getInstance() {
    return instance;
  }

  /** The data the login screen returns for a user. */
  public static Intent loginResult(String token, String userId, String firstName, String middleName,
      String lastName, String name, String link) {
    return new Intent().putExtra("access_token", token).putExtra("user_id", userId)
        .putExtra("first_name", firstName).putExtra("middle_name", middleName)
        .putExtra("last_name", lastName).putExtra("name", name).putExtra("link", link);
  }

  public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
    callbackManager.registerCallback(REQUEST_CODE, callback);
  }

  /**
   * No permission is checked in this stub, whereas the SDK throws a FacebookException when a
   * publish or manage permission is passed here.
   */
  public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
    activity.startActivityForResult(new Intent(ACTION_LOGIN)
        .putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
  }

  public void logOut() {
    AccessToken.setCurrentAccessToken(null);
    Profile.setCurrentProfile(null);
  }
}
