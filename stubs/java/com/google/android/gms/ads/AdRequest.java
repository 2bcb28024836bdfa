// Stand-in for Google Mobile Ads' AdRequest (an ad service that never fills).
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;
    public final List<String> testDevices;

    AdRequest(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    /**
     * In this stub every load fails on the main looper with no fill, while the real SDK asks the
     * ad network and may fill.
     */
    static void noFill(final AdListenerHolder holder) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            if (holder.listener() != null) holder.listener().onAdFailedToLoad(ERROR_CODE_NO_FILL);
        });
    }

    interface AdListenerHolder {
        AdListener listener();
    }

    public static class Builder {
        public final List<String> testDevices = new ArrayList<>();

        public Builder addTestDevice(String id) {
            testDevices.add(id);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(testDevices);
        }
    }
}
