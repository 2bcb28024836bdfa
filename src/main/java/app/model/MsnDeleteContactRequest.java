/*
 * Volley string request for the MSN-style screen whose form body carries the chat partner's id as
 * pessoaId and the signed-in user's id as userId.
 */
package app.model;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.talretia.amsn.TelaConversaMSN;

import app.entity.UserSession;

import java.util.HashMap;
import java.util.Map;

public class MsnDeleteContactRequest extends StringRequest {
    public final TelaConversaMSN msnChatScreen;
    public MsnDeleteContactRequest(TelaConversaMSN msnChatScreen, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.msnChatScreen = msnChatScreen;
    }

    @Override
    public Map<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        // Both ids are read when Volley builds the body, not at construction, so
        // msnChatScreen.friend must be set before the request is sent.
        params.put("pessoaId", String.valueOf(msnChatScreen.friend.getId()));
        params.put("userId", String.valueOf(UserSession.getInstance().getId()));
        return params;
    }
}
