/*
 * Stand-in for Google Mobile Ads, which no registry here serves: no network; an ad loads at once
 * and never pays.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** Loads at once; shown, it closes at once. */
public class InterstitialAd {

    private boolean loaded;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        if (listener != null) listener.onAdClosed();
    }
}
