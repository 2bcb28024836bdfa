/*
 * Volley string request whose form body carries the conversation partner's id as pessoaId and the
 * signed-in user's id as userId.
 */
package app.model;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.talretia.amsn.TelaConversa;

import app.entity.UserSession;

import java.util.HashMap;
import java.util.Map;

public class ChatDeleteContactRequest extends StringRequest {
    public final TelaConversa chatScreen;
    public ChatDeleteContactRequest(TelaConversa chatScreen, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.chatScreen = chatScreen;
    }

    @Override
    public Map<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        // The screen reference is kept so both ids are read when Volley asks for the body;
        // chatScreen.friend must be non-null by then.
        params.put("pessoaId", String.valueOf(chatScreen.friend.getId()));
        params.put("userId", String.valueOf(UserSession.getInstance().getId()));
        return params;
    }
}
