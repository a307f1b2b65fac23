/* Stand-in for Facebook's app events logger, which reports to Facebook: it keeps what it logs. */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
  /** Each purchase as "amount currency parameters". */
  public static final List<String> purchases = new ArrayList<>();
  private static String userID;

  public static AppEventsLogger newLogger(Context context) {
    return new AppEventsLogger();
  }

  public static void setUserID(String id) {
    userID = id;
  }

  public static String getUserID() {
    return userID;
  }

  public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
    purchases.add(purchaseAmount + " " + currency.getCurrencyCode() + " " + parameters);
  }
}
