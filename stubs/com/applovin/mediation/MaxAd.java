/* Stand-in for an AppLovin MAX ad. */
package com.applovin.mediation;

/**
 * A class built from a unit id and placement; in the AppLovin SDK, MaxAd is an interface.
 */
public class MaxAd {
  private final String adUnitId;
  private final String placement;

  public MaxAd(String adUnitId, String placement) {
    this.adUnitId = adUnitId;
    this.placement = placement;
  }

  public String getAdUnitId() {
    return adUnitId;
  }

  public String getPlacement() {
    return placement;
  }
}
