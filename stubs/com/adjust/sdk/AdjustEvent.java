/* Stand-in for an Adjust SDK event. */
package com.adjust.sdk;

public class AdjustEvent {
  private final String eventToken;
  private Double revenue;
  private String currency;

  public AdjustEvent(String eventToken) {
    this.eventToken = eventToken;
  }

  public void setRevenue(double revenue, String currency) {
    this.revenue = revenue;
    this.currency = currency;
  }

  @Override
  public String toString() {
    return revenue == null ? eventToken : eventToken + " " + revenue + " " + currency;
  }
}
