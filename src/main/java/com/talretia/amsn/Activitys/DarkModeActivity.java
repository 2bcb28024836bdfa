/*
 * Lets the user pick automatic, light or dark mode with a radio group. The choice is saved to the
 * DESIGN preferences and applied at once through AppCompatDelegate. App.onCreate reads the same
 * key on the next launch.
 */
package com.talretia.amsn.Activitys;

import android.content.SharedPreferences;
import android.content.res.Configuration;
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
        // With no saved value the default is UI_MODE_NIGHT_UNDEFINED (0), which checks the
        // automatic option.
        int modo = prefs.getInt("DARKMODE", Configuration.UI_MODE_NIGHT_UNDEFINED);
        RadioGroup rgDarkMode = findViewById(R.id.rgDarkMode);
        // Any stored value other than YES or NO, including unexpected ones, selects rbAuto.
        rgDarkMode.check(modo == Configuration.UI_MODE_NIGHT_YES ? R.id.rbAtivado : modo == Configuration.UI_MODE_NIGHT_NO ? R.id.rbDesativado : R.id.rbAuto);
        rgDarkMode.setOnCheckedChangeListener((group, checked) -> {
            int novo = checked == R.id.rbAtivado ? Configuration.UI_MODE_NIGHT_YES : checked == R.id.rbDesativado ? Configuration.UI_MODE_NIGHT_NO : Configuration.UI_MODE_NIGHT_UNDEFINED;
            // Saved before the mode changes, because setDefaultNightMode can recreate running
            // activities, and App.onCreate relies on this key at startup.
            prefs.edit().putInt("DARKMODE", novo).apply();
            // RESULT_OK tells the calling activity the mode changed; it is set on every change,
            // even back to the original option.
            setResult(RESULT_OK);
            // Converts the Configuration constant to the matching AppCompatDelegate mode;
            // undefined follows the system.
            AppCompatDelegate.setDefaultNightMode(novo == Configuration.UI_MODE_NIGHT_YES ? AppCompatDelegate.MODE_NIGHT_YES
                    : novo == Configuration.UI_MODE_NIGHT_NO ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        });
    }
}
