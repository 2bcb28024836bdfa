/*
 * A Volley string request whose form body carries two user ids: the viewed person's id, fixed at
 * construction, and the session user's id, read when the body is built.
 */
package app.data.request;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import app.entity.UserSession;

import java.util.HashMap;
import java.util.Map;

// The viewed person goes as userId and the session user as pessoaId.
public class FriendCheckRequest extends StringRequest {
    public final int userId;

    public FriendCheckRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, int userId) {
        super(method, url, listener, errorListener);
        this.userId = userId;
    }

    /**
     * Volley calls this while building the body, so the session id is whatever UserSession holds
     * at send time, or 0 if no id is stored.
     */
    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(userId));
        params.put("pessoaId", String.valueOf(UserSession.getInstance().getId()));
        return params;
    }
}
