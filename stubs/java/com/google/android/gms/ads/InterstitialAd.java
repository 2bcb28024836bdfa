// Stand-in for Google Mobile Ads' InterstitialAd: never loads, so show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public final Context context;
    public String adUnitId;
    public AdListener adListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.noFill(() -> adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
