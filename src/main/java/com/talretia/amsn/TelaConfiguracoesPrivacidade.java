/*
 * Privacy settings that show two switches backed by the "DESIGN" preferences, both defaulting to
 * on. Each change is saved and passed on to UserSession: the music switch can reset the user's
 * phrase, and the privacy switch sets whether the user can be found in searches.
 */
package com.talretia.amsn;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import app.util.Helpers;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;

import app.model.base.BaseActivity;
import app.entity.Scene;
import app.entity.UserSession;

public class TelaConfiguracoesPrivacidade extends BaseActivity{

    public SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_configuracoes_privacidade);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The same "DESIGN" file also holds the chat screen's ENTERENVIA flag, so these keys share
        // its namespace.
        preferences = getSharedPreferences("DESIGN",MODE_PRIVATE);

        Switch switch1 = findViewById(R.id.switch1),switch2 = findViewById(R.id.switch2);

        switch1.setChecked(preferences.getBoolean("music",true));
        switch2.setChecked(preferences.getBoolean("privacidade",true));

        UserSession user = UserSession.getInstance();

        // setThumbTintList needs API 23, so older devices keep the default thumb color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Scene scene = user.getScene();
            switch1.setThumbTintList(ColorStateList.valueOf(scene.getCor()));
            switch2.setThumbTintList(ColorStateList.valueOf(scene.getCor()));
        }

        switch1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            preferences.edit().putBoolean("music",isChecked).apply();
            // The phrase is replaced only when this switch is turned off and Helpers.Common.isMusicPhrase accepts the
            // current phrase.
            if (Helpers.Common.isMusicPhrase(user.getFrase()) && !isChecked){
                user.updateFrase(this,"fraseold");
            }
        });

        switch2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            preferences.edit().putBoolean("privacidade",isChecked).apply();
            // The stored flag and the session's search visibility are updated together on each
            // toggle.
            user.updatePermitirEmBuscas(isChecked);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        UserSession user = UserSession.getInstance();
        applyScene(user.getScene());
    }
}
