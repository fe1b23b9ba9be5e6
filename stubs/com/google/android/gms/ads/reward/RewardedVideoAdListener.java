/*
 * Local stand-in for Google Mobile Ads' RewardedVideoAdListener (com.google.android.gms.ads.reward):
 * the callbacks of a RewardedVideoAd, all called on the main thread.
 */
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();

    void onRewardedVideoCompleted();

    void onRewarded(RewardItem reward);

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void onRewardedVideoAdLeftApplication();
}
