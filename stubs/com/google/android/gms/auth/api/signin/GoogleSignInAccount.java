/* Stand-in for Google Sign-In's account (the sign-in service can't be had here). */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
  private final String serverAuthCode;
  public final String playerId;
  public final String displayName;

  GoogleSignInAccount(String serverAuthCode, String playerId, String displayName) {
    this.serverAuthCode = serverAuthCode;
    this.playerId = playerId;
    this.displayName = displayName;
  }

  public String getServerAuthCode() {
    return serverAuthCode;
  }
}
