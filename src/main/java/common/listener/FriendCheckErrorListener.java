package common.listener;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.data.callback.FriendCheckCallback;

// A failed check ends the loading state as "not friends".
public class FriendCheckErrorListener implements Response.ErrorListener {
    public final FriendCheckCallback callback;

    public FriendCheckErrorListener(FriendCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        callback.onResult(false);
    }
}
