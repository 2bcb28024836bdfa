/*
 * Volley request that declines a friend request. Its body starts from a RequestMap for the
 * adapter's activity and adds aceitar=nao, the current user's id, the inviting user's id and the
 * request id.
 */
package app.model;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.talretia.amsn.TelaSocitacaoAmizade;
import com.talretia.amsn.Utils.RequestMap;

import app.entity.UserSession;

import java.util.HashMap;
import java.util.Map;

public class FriendRequestDeclineRequest extends StringRequest {
    public final TelaSocitacaoAmizade.FriendsRequestAdapter.FriendRequestHolder holder;

    public FriendRequestDeclineRequest(TelaSocitacaoAmizade.FriendsRequestAdapter.FriendRequestHolder holder, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.holder = holder;
    }

    @Override
    public Map<String, String> getParams() {
        HashMap<String, String> params = new RequestMap(holder.adapter.activity);
        params.put("aceitar", "nao");
        params.put("userId", String.valueOf(UserSession.getInstance().getId()));
        // userConvidou and requestId both come from holder.item when the body is built, so the
        // holder must still be bound to the same item when Volley sends the request.
        params.put("userConvidou", String.valueOf(holder.item.getId()));
        params.put("requestId", String.valueOf(holder.item.getIdRequest()));
        return params;
    }
}
