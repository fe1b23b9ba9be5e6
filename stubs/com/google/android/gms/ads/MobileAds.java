/*
 * Local stand-in for Google Mobile Ads' MobileAds (com.google.android.gms.ads): initialize
 * records that ads were set up (loading fails before that) and each call to
 * getRewardedVideoAdInstance gives a local RewardedVideoAd.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {
    private static volatile String applicationId;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        MobileAds.applicationId = applicationId;
    }

    /** Stand-in only: whether initialize has been called in this process. */
    public static boolean isInitialized() {
        return applicationId != null;
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
