/*
 * Shows an interstitial ad as soon as it finishes loading; it must be set as the ad's listener
 * before loading starts.
 */
package app.main.model.util;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialShowListener extends AdListener {
    public final InterstitialAd interstitialAd;

    public InterstitialShowListener(InterstitialAd interstitialAd) {
        this.interstitialAd = interstitialAd;
    }

    @Override
    public void onAdLoaded() {
        interstitialAd.show();
    }
}
