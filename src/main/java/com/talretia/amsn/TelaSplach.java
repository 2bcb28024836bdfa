/*
 * Shows a splash screen with a "don't show again" checkbox, stored as "NAOVER" in the private
 * "CONF" preferences. Once it is set, resuming skips straight ahead.
 */
package com.talretia.amsn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import app.entity.UserSession;
import app.util.AppUtils;

public class TelaSplach extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_splach);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    @Override
    public void onResume() {
        super.onResume();

        final SharedPreferences sharedPreferences = getSharedPreferences("CONF", MODE_PRIVATE);
        // Read before the checkbox listener is set, so ticking the box only affects later
        // launches.
        final boolean naoVer = sharedPreferences.getBoolean("NAOVER", false);

        CheckBox checkBox = findViewById(R.id.chNaoVer);

        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> AppUtils.putBoolean(sharedPreferences, "NAOVER", isChecked));


        // skip the splash when the user chose not to see it again
        if (naoVer) {
            runA(null);
        }


    }

    /**
     * Takes a View so it can serve as a click handler; onResume passes null. It opens the main
     * screen if the session has a user, otherwise login, and finishes so the splash leaves the
     * back stack.
     */
    public void runA(View view) {
        Class cls;

        UserSession session = UserSession.getInstance();

       cls = session.hasUser() ? TelaPrincipal.class : LoginActivity.class;

        startActivity(new Intent(this, cls));

        finish();
    }

}
