/*
 * Local stand-in for Google Mobile Ads' RewardItem (com.google.android.gms.ads.reward): the reward
 * handed to onRewarded. The app reads nothing from it, so it carries nothing.
 */
package com.google.android.gms.ads.reward;

public final class RewardItem {
}
