/* Stand-in for Google Sign-In's options (the sign-in service can't be had here). */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
  public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(null);

  final String serverClientId;

  private GoogleSignInOptions(String serverClientId) {
    this.serverClientId = serverClientId;
  }

  public static class Builder {
    private String serverClientId;

    public Builder(GoogleSignInOptions options) {
      serverClientId = options.serverClientId;
    }

    /**
     * forceCodeForRefreshToken is ignored in this stub; the library keeps it in the options it
     * builds.
     */
    public Builder requestServerAuthCode(String serverClientId, boolean forceCodeForRefreshToken) {
      this.serverClientId = serverClientId;
      return this;
    }

    public GoogleSignInOptions build() {
      return new GoogleSignInOptions(serverClientId);
    }
  }
}
