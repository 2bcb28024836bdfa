/*
 * Receives a Volley response body; errors are only printed unless an implementer overrides
 * onError.
 */
package app.model.callbacks.api;

import com.android.volley.VolleyError;

public interface RequestCallback {
    void onResponse(String response);

    default void onError(VolleyError error) {
        error.printStackTrace();
    }
}
