// Stand-in for Google Mobile Ads' banner AdView: an empty FrameLayout whose ads never fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public String adUnitId;
    public AdSize adSize;
    public AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Never shows a banner in this stub: only a no-fill failure is reported, unlike the real
     * AdView.
     */
    public void loadAd(AdRequest request) {
        AdRequest.noFill(() -> adListener);
    }

    public void destroy() {
        adListener = null;
    }
}
