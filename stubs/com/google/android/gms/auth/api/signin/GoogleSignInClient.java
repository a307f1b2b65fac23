/* Stand-in for Google Sign-In's client (the sign-in service can't be had here). */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
  public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

  private final GoogleSignInOptions options;

  GoogleSignInClient(GoogleSignInOptions options) {
    this.options = options;
  }

  public Task<GoogleSignInAccount> silentSignIn() {
    GoogleSignInAccount account = GoogleSignIn.signedIn;
    // Fails with an IllegalStateException here, where the library fails with an ApiException of
    // status SIGN_IN_REQUIRED.
    return account != null ? Tasks.forResult(account)
        : Tasks.<GoogleSignInAccount>forException(new IllegalStateException("Sign-in required"));
  }

  public Intent getSignInIntent() {
    return new Intent(ACTION_SIGN_IN).putExtra("serverClientId", options.serverClientId);
  }

  public Task<Void> signOut() {
    GoogleSignIn.signedIn = null;
    return Tasks.forResult(null);
  }
}
