/*
 * Local stand-in for Google Mobile Ads' RewardedVideoAd (com.google.android.gms.ads.reward).
 * loadAd loads at once (onRewardedVideoAdLoaded) unless MobileAds was not initialized (error 0)
 * or the request is empty (error 1); show() plays a loaded ad through to its reward
 * (opened, started, completed, onRewarded, closed) and leaves nothing loaded.
 * Callbacks run on the main thread.
 */
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class RewardedVideoAd {
    private static final int ERROR_NOT_INITIALIZED = 0;
    private static final int ERROR_INVALID_REQUEST = 1;

    private final Handler main = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(final String adUnitId, final AdRequest request) {
        main.post(() -> {
            if (!MobileAds.isInitialized()) {
                listener.onRewardedVideoAdFailedToLoad(ERROR_NOT_INITIALIZED);
            } else if (adUnitId == null || adUnitId.isEmpty() || request == null) {
                listener.onRewardedVideoAdFailedToLoad(ERROR_INVALID_REQUEST);
            } else {
                loaded = true;
                listener.onRewardedVideoAdLoaded();
            }
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        main.post(() -> {
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoStarted();
            listener.onRewardedVideoCompleted();
            listener.onRewarded(new RewardItem());
            listener.onRewardedVideoAdClosed();
        });
    }
}
