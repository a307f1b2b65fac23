/* Stand-in for the AppLovin MAX rewarded ad listener. */
package com.applovin.mediation;

public interface MaxRewardedAdListener {
  void onAdLoaded(MaxAd ad);

  void onAdLoadFailed(String adUnitId, int errorCode);

  void onAdDisplayed(MaxAd ad);

  void onAdDisplayFailed(MaxAd ad, int errorCode);

  void onAdClicked(MaxAd ad);

  void onAdHidden(MaxAd ad);

  void onRewardedVideoStarted(MaxAd ad);

  void onRewardedVideoCompleted(MaxAd ad);

  void onUserRewarded(MaxAd ad, MaxReward reward);
}
