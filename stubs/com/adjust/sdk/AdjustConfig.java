/* Stand-in for the Adjust SDK's configuration: it keeps what it is given. */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
  public static final String ENVIRONMENT_SANDBOX = "sandbox";
  public static final String ENVIRONMENT_PRODUCTION = "production";

  public final String appToken;
  public final String environment;
  public LogLevel logLevel;
  OnAttributionChangedListener onAttributionChangedListener;

  /**
   * Accepts any token and environment, while the Adjust SDK checks both and rejects invalid ones.
   */
  public AdjustConfig(Context context, String appToken, String environment) {
    this.appToken = appToken;
    this.environment = environment;
  }

  public void setLogLevel(LogLevel logLevel) {
    this.logLevel = logLevel;
  }

  public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
    onAttributionChangedListener = listener;
  }
}
