/*
 * Builds the form body of a Volley password-reset request from three values: email, newPassword
 * and text. The new password is taken from the screen instead of being passed in.
 */
package app.model;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.talretia.amsn.TelaEsqueceuSenha;

import java.util.HashMap;
import java.util.Map;

public class PasswordResetRequest extends StringRequest {
    public final TelaEsqueceuSenha screen;
    public final String email;
    public final String text;
    public PasswordResetRequest(TelaEsqueceuSenha screen, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, String email, String text) {
        super(method, url, listener, errorListener);
        this.screen = screen;
        this.email = email;
        this.text = text;
    }

    /**
     * email and text are fixed at construction, but screen.novaSenha is read when Volley builds the
     * body.
     */
    @Override
    public Map<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        // The screen must already hold the new password when the queue sends the request, or the
        // stale or unset value is what gets posted.
        params.put("newPassword", screen.novaSenha);
        params.put("text", text);
        return params;
    }
}
