/* Stand-in for the AppLovin SDK's privacy settings: it keeps do-not-sell and consent. */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
  private static boolean doNotSell;
  private static boolean hasUserConsent;

  public static void setDoNotSell(boolean value, Context context) {
    doNotSell = value;
  }

  public static boolean isDoNotSell(Context context) {
    return doNotSell;
  }

  public static void setHasUserConsent(boolean value, Context context) {
    hasUserConsent = value;
  }

  public static boolean hasUserConsent(Context context) {
    return hasUserConsent;
  }
}
