/*
 * Stand-in for the configuration AppLovin's server sends at initialization: its consent dialog
 * state is set by the example or a test, and is UNKNOWN otherwise.
 */
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
  public enum ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }

  private static ConsentDialogState consentDialogState = ConsentDialogState.UNKNOWN;

  public static void setConsentDialogState(ConsentDialogState state) {
    consentDialogState = state;
  }

  public ConsentDialogState getConsentDialogState() {
    return consentDialogState;
  }
}
