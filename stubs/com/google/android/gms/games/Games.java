/* Stand-in for Play Games' entry point (the games service can't be had here). */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class Games {
  public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
    return new PlayersClient(account);
  }
}
