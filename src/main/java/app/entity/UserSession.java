/*
 * Keeps the logged-in user's profile in a private SharedPreferences file and mirrors changes to
 * the backend. Getters read preferences on every call and fall back to defaults when a key is
 * missing. Update methods write the local value first and then post the same field through enviar.
 * setNewUser marks the device as logged in, removeUser clears that flag and signs out of Firebase,
 * and the stored id identifies the user in every request.
 */
package app.entity;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.talretia.amsn.Core.App;
import com.talretia.amsn.Entidades.UserInformation;
import com.talretia.amsn.Utils.RequestMap;

import java.util.Map;

// O usuario logado, guardado em SharedPreferences para sobreviver ao reinicio do app.
public class UserSession {

    /**
     * Created eagerly and holds no fields, so all state lives in the preferences file.
     */
    public static final UserSession instance = new UserSession();

    public static UserSession getInstance() {
        return instance;
    }

    /**
     * Uses the application context from App.instance, so it works without an activity but needs
     * App.instance already set.
     */
    public SharedPreferences prefs() {
        return App.instance.getSharedPreferences("USERSESSION", Context.MODE_PRIVATE);
    }

    public void setNewUser(Context ctx, int id, String nome, int status, String foto, String frase, String cena, int enderecoId, String informationJson) {
        SharedPreferences.Editor e = prefs().edit().putBoolean("logado", true).putInt("id", id).putString("nome", nome)
                .putInt("status", status).putString("foto", foto).putString("frase", frase).putString("cena", cena)
                .putInt("enderecoId", enderecoId).putString("information", informationJson);
        // If no Firebase user is signed in, uid and email are not written, and any earlier values
        // stay.
        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
        if (u != null) e.putString("uid", u.getUid()).putString("email", u.getEmail());
        e.apply();
    }

    public boolean hasUser() { return prefs().getBoolean("logado", false); }
    public int getId() { return prefs().getInt("id", 0); }
    public String getUid() { return prefs().getString("uid", ""); }
    public String getEmail() { return prefs().getString("email", ""); }
    public String getNome() { return prefs().getString("nome", ""); }
    public int getStatus() { return prefs().getInt("status", 0); }
    public String getFoto() { return prefs().getString("foto", "0"); }
    /**
     * getFoto defaults to "0" only when the key is missing; this variant also maps a stored null
     * or empty string to "0".
     */
    public String getFotoRight() { String f = getFoto(); return f == null || f.isEmpty() ? "0" : f; }
    public String getFrase() { return prefs().getString("frase", ""); }
    public int getEnderecoId() { return prefs().getInt("enderecoId", 0); }

    /**
     * An empty stored value makes Scene fall back to the default cover.
     */
    public Scene getScene() {
        return new Scene(prefs().getString("cena", ""));
    }

    public UserInformation getUserInformation() {
        // Gson returns null for the empty default string, and that null is replaced by
        // UserInformation.getDefault().
        UserInformation i = new Gson().fromJson(prefs().getString("information", ""), UserInformation.class);
        return i == null ? UserInformation.getDefault() : i;
    }

    public void updateStatus(Context ctx, int status) {
        prefs().edit().putInt("status", status).apply();
        enviar(ctx, "status", String.valueOf(status), null, null);
    }

    public void updateLastSeen() {
        enviar(App.instance, "ultimaVez", String.valueOf(System.currentTimeMillis()), null, null);
    }

    public void updateFrase(Context ctx, String frase) {
        prefs().edit().putString("frase", frase).apply();
        enviar(ctx, "frase", frase, null, null);
    }

    public void updateScene(Context ctx, Scene scene) {
        prefs().edit().putString("cena", scene.toString()).apply();
        enviar(ctx, "cena", scene.toString(), null, null);
    }

    public void updatePermitirEmBuscas(boolean permitir) {
        enviar(App.instance, "permitirEmBuscas", String.valueOf(permitir), null, null);
    }

    // Sai da conta: o aparelho fica sem usuario (nome, foto e cena ficam para a tela de login).
    public void removeUser(Context ctx, Runnable sucesso, Runnable falha) {
        // The offline status 3 is posted while id and uid are still readable. The flag is then
        // cleared, but the id stays stored, so the topic name user_ plus id can still be built.
        enviar(ctx, "status", "3", sucesso, falha);
        prefs().edit().putBoolean("logado", false).apply();
        FirebaseMessaging.getInstance().unsubscribeFromTopic("user_" + getId());
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Builds the form from a RequestMap, adds the user's id, uid and the single field, and queues
     * a POST to the user-update endpoint; a null value becomes an empty string. Either callback
     * may be null, and on success or error only the matching one runs.
     */
    public void enviar(Context ctx, String campo, String valor, Runnable sucesso, Runnable falha) {
        Map<String, String> params = new RequestMap(ctx);
        params.put("userId", String.valueOf(getId()));
        params.put("uid", getUid());
        params.put(campo, valor == null ? "" : valor);
        App.instance.addToRequestQueue(new StringRequest(Request.Method.POST, "https://backend.example/atualizarusuario",
                s -> { if (sucesso != null) sucesso.run(); }, e -> { if (falha != null) falha.run(); }) {
            @Override
            public Map<String, String> getParams() {
                return params;
            }
        });
    }
}
