package app.model.handlers;

import com.google.gson.Gson;
import com.talretia.amsn.Activitys.UserProfileActivity;
import com.talretia.amsn.Entidades.Pessoa;

import app.model.callbacks.api.RequestCallback;

// usuarios/{id} answers one person: it replaces the id-only pessoa, then the header and tabs are redrawn.
public class UserProfileRequestCallback implements RequestCallback {
    public final UserProfileActivity activity;

    public UserProfileRequestCallback(UserProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String response) {
        Pessoa pessoa = new Gson().fromJson(response, Pessoa.class);
        if (pessoa == null || activity.isFinishing())
            return;
        activity.pessoa = pessoa;
        activity.refreshProfile();
        activity.setupTabs();
    }
}
