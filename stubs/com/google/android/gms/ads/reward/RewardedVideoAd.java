/*
 * Stand-in for Google Mobile Ads, which no registry here serves: no network; an ad loads at once
 * and never pays.
 */
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

/** Loads at once; shown, it opens and closes with no reward. */
public class RewardedVideoAd {

    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        loaded = true;
        if (listener != null) listener.onRewardedVideoAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        if (listener == null) return;
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoAdClosed();
    }
}
