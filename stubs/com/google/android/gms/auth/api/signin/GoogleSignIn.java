/*
 * Stand-in for Google Sign-In, whose accounts come from Google's service: the sign-in screen's
 * result is made by signInResult (played by the example or a test), and the account it carries
 * stays signed in until signOut.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
  static GoogleSignInAccount signedIn;

  public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
    return new GoogleSignInClient(options);
  }

  /** The data the sign-in screen returns for an account. */
  public static Intent signInResult(String serverAuthCode, String playerId, String displayName) {
    return new Intent().putExtra("serverAuthCode", serverAuthCode).putExtra("playerId", playerId)
        .putExtra("displayName", displayName);
  }

  public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
    if (data == null || !data.hasExtra("serverAuthCode")) {
      // A missing account fails the task with an IllegalStateException in this stub, where Google
      // Sign-In fails it with an ApiException carrying a status code.
      return Tasks.forException(new IllegalStateException("Sign-in failed: no account"));
    }
    signedIn = new GoogleSignInAccount(data.getStringExtra("serverAuthCode"),
        data.getStringExtra("playerId"), data.getStringExtra("displayName"));
    return Tasks.forResult(signedIn);
  }
}
