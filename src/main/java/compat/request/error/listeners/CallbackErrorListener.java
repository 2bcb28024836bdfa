/*
 * Lets a RequestCallback stand wherever Volley expects an error listener, passing each VolleyError
 * unchanged to its onError.
 */
package compat.request.error.listeners;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.model.callbacks.api.RequestCallback;

public class CallbackErrorListener implements Response.ErrorListener {
    public final RequestCallback callback;

    public CallbackErrorListener(RequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        callback.onError(error);
    }
}
