// Stand-in for Google Mobile Ads' native AdLoader: never fills, so no native ad is delivered.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    public final Builder builder;

    AdLoader(Builder builder) {
        this.builder = builder;
    }

    /**
     * Does nothing in this stub, unlike the real AdLoader, which fetches ads, so the native
     * listener is never called.
     */
    public void loadAds(AdRequest request, int maxAds) {
    }

    public static class Builder {
        public final Context context;
        public final String adUnitId;
        public UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
