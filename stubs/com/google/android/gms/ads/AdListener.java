/*
 * Stand-in for Google Mobile Ads, which no registry here serves: no network; an ad loads at once
 * and never pays.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
