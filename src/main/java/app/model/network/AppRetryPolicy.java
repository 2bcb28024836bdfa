/*
 * Volley retry policy with a 15-second initial timeout, Volley's default retry count and its
 * default backoff multiplier.
 */
package app.model.network;

import com.android.volley.DefaultRetryPolicy;

public class AppRetryPolicy extends DefaultRetryPolicy {
    public AppRetryPolicy() {
        super(15000, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);
    }
}
