package com.talretia.amsn.Activitys;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatDelegate;

import com.talretia.amsn.R;

import app.entity.UserSession;
import app.model.base.BaseActivity;

// Modo escuro em DESIGN/DARKMODE: 0 automático, 16 desativado, 32 ativado (lido por App e por App.isDarkMode).
public class DarkModeActivity extends BaseActivity {

    public SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dark_mode);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        applyScene(UserSession.getInstance().getScene());

        prefs = getSharedPreferences("DESIGN", MODE_PRIVATE);
        int modo = prefs.getInt("DARKMODE", 0);
        RadioGroup rgDarkMode = findViewById(R.id.rgDarkMode);
        rgDarkMode.check(modo == 32 ? R.id.rbAtivado : modo == 16 ? R.id.rbDesativado : R.id.rbAuto);
        rgDarkMode.setOnCheckedChangeListener((group, checked) -> {
            int novo = checked == R.id.rbAtivado ? 32 : checked == R.id.rbDesativado ? 16 : 0;
            prefs.edit().putInt("DARKMODE", novo).apply();
            setResult(RESULT_OK);
            AppCompatDelegate.setDefaultNightMode(novo == 32 ? AppCompatDelegate.MODE_NIGHT_YES
                    : novo == 16 ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        });
    }
}
