/*
 * Volley login request whose body is a RequestMap for the login activity plus the email typed into
 * the given field.
 */
package app.model;

import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.talretia.amsn.LoginActivity;
import com.talretia.amsn.Utils.RequestMap;

import java.util.HashMap;
import java.util.Map;

public class LoginWithoutLocalRequest extends StringRequest {
    public final LoginActivity activity;
    public final EditText emailField;
    public LoginWithoutLocalRequest(LoginActivity activity, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, EditText emailField) {
        super(method, url, listener, errorListener);
        this.activity = activity;
        this.emailField = emailField;
    }

    @Override
    public Map<String, String> getParams() {
        HashMap<String, String> params = new RequestMap(activity);
        // The field text is read when Volley builds the body, so edits made before sending are
        // included. An empty field is sent as an empty email with no check here.
        params.put("email", emailField.getText().toString());
        return params;
    }
}
