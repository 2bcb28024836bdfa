/*
 * Chat appearance settings that load the bubble color, font index and four text-style flags from
 * the "FONTCOLOR" preferences, plus the enter-sends flag from "DESIGN". The stored values are
 * shown in the controls and every change is written back at once with apply(). Each change also
 * redraws the sample bubble txtExample, so the preview always reflects what is stored.
 * FontStyleListener and applyTextStyle both read and write through the preferences field, which
 * onCreate assigns before registering any listener.
 */
package com.talretia.amsn;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import app.util.Helpers;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rarepebble.colorpicker.ColorPickerView;

import app.model.base.BaseActivity;
import app.entity.UserSession;

import java.util.ArrayList;

public class TelaConfiguracoesConversa extends BaseActivity {

    /**
     * Points at the "FONTCOLOR" file and is assigned in onCreate before any listener that uses it
     * can fire.
     */
    public SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_configuracoes_conversa);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = getSharedPreferences("FONTCOLOR",MODE_PRIVATE);

        // Defaults when nothing is stored: font index 0 ("Normal"), no text styles, and the color
        // #1aa18d.
        int font = preferences.getInt("FONTE",0);
        boolean riscado = preferences.getBoolean("RISCADO",false);
        boolean sublinhado = preferences.getBoolean("SUBLINHADO",false);
        boolean italico = preferences.getBoolean("ITALICO",false);
        boolean negrito = preferences.getBoolean("NEGRITO",false);

        int cor = preferences.getInt("COLOR", Color.parseColor("#1aa18d"));
        ColorPickerView colorPickerView = findViewById(R.id.colorPicker);
        colorPickerView.setCurrentColor(cor);

        TextView txtExample = findViewById(R.id.txtExample);
        Drawable drawable = getResources().getDrawable(R.drawable.balloon_incoming_normal);
        // SRC_IN keeps the bubble's shape and alpha but replaces its pixels with the chosen color.
        drawable.setColorFilter(new PorterDuffColorFilter(colorPickerView.getColor(), PorterDuff.Mode.SRC_IN));
        txtExample.setBackground(drawable);
        // Every color change is saved and gets a freshly loaded drawable with the new filter
        // instead of a re-tinted old one.
        colorPickerView.addColorObserver(observedColor -> {

            preferences.edit().putInt("COLOR", colorPickerView.getColor()).apply();

            Drawable drawableNew = getResources().getDrawable(R.drawable.balloon_incoming_normal);
            drawableNew.setColorFilter(new PorterDuffColorFilter(colorPickerView.getColor(), PorterDuff.Mode.SRC_IN));
            txtExample.setBackground(drawableNew);
        });

        Spinner spinner = findViewById(R.id.spnFonte);
        // Entry order is the stored value: the position is saved as "FONTE" and passed to
        // chatTypeface. So 0 is Normal and 6 is Trebuchet MS, and inserting or reordering entries
        // changes what saved indexes mean.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapter.add("Normal");
        adapter.add("Cambria");
        adapter.add("Castellar");
        adapter.add("Comic Sans MS");
        adapter.add("Constantia");
        adapter.add("SNAP");
        adapter.add("Trebuchet MS");
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                preferences.edit().putInt("FONTE", position).apply();

                Typeface typeface = Helpers.Common.chatTypeface(TelaConfiguracoesConversa.this,position);
                txtExample.setTypeface(typeface);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // The listener is attached first, so restoring the stored index also applies that typeface
        // to the preview and writes the same value back.
        spinner.setSelection(font);

        CheckBox chRiscado = findViewById(R.id.chRiscado),
                chSublinhado = findViewById(R.id.chSublinhado),chItalico = findViewById(R.id.chItalico),
                chNegrito = findViewById(R.id.chNegrito);

        // Checkbox states are restored before their listeners are attached, so restoring them
        // triggers no writes.
        chRiscado.setChecked(riscado);
        chSublinhado.setChecked(sublinhado);
        chItalico.setChecked(italico);
        chNegrito.setChecked(negrito);

        // Reads the flags back from preferences rather than using the locals above, which gives
        // the same result at this point.
        applyTextStyle(txtExample);

        CheckBox chTeclaEnterEnvia = findViewById(R.id.chTeclaEnterEnvia);

        // Enter-sends lives in the "DESIGN" file, the same file the privacy screen uses for its
        // switches.
        SharedPreferences pref = getSharedPreferences("DESIGN",MODE_PRIVATE);
        boolean estaAtivada = pref.getBoolean("ENTERENVIA",false);
        chTeclaEnterEnvia.setChecked(estaAtivada);

        chTeclaEnterEnvia.setOnCheckedChangeListener((buttonView, isChecked) ->
                pref.edit().putBoolean("ENTERENVIA", isChecked).apply());

        FontStyleListener fontStyleListener = new FontStyleListener(txtExample);

        chRiscado.setOnCheckedChangeListener(fontStyleListener);
        chItalico.setOnCheckedChangeListener(fontStyleListener);
        chSublinhado.setOnCheckedChangeListener(fontStyleListener);
        chNegrito.setOnCheckedChangeListener(fontStyleListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        UserSession user = UserSession.getInstance();
        applyScene(user.getScene());

        ArrayList<View> fundoColor = new ArrayList<>();
        ArrayList<View> iconColor = new ArrayList<>();

        iconColor.add(findViewById(R.id.textView48));
        iconColor.add(findViewById(R.id.textView29));
        iconColor.add(findViewById(R.id.textView32));

        // Here the empty list is passed first and the three labels second.
        applyThemeColors(fundoColor,iconColor);
    }

    /**
     * Rereads all four flags on each call, so one change redraws the preview with the full stored
     * combination. The helper takes them in the order strike, underline, bold, italic, which
     * differs from the declaration order.
     */
    public void applyTextStyle(TextView txtExample){

        boolean riscado = preferences.getBoolean("RISCADO",false);
        boolean sublinhado = preferences.getBoolean("SUBLINHADO",false);
        boolean italico = preferences.getBoolean("ITALICO",false);
        boolean negrito = preferences.getBoolean("NEGRITO",false);

        Helpers.Common.applyTextStyle(txtExample,riscado,sublinhado,negrito,italico);
    }

    /**
     * Inner class, so it uses the outer preferences and applyTextStyle. One instance serves all
     * four checkboxes and tells them apart by view id.
     */
    public class FontStyleListener implements CompoundButton.OnCheckedChangeListener {

        public TextView txtExample;

        public FontStyleListener(TextView txtExample){
            this.txtExample = txtExample;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

            // An unknown id writes nothing, but the preview is still refreshed.
            switch (compoundButton.getId()){

                case R.id.chSublinhado:
                    preferences.edit().putBoolean("SUBLINHADO", checked).apply();
                    break;
                case R.id.chRiscado:
                    preferences.edit().putBoolean("RISCADO", checked).apply();
                    break;
                case R.id.chNegrito:
                    preferences.edit().putBoolean("NEGRITO", checked).apply();
                    break;
                case R.id.chItalico:
                    preferences.edit().putBoolean("ITALICO", checked).apply();
                    break;
            }

            applyTextStyle(txtExample);
        }
    }
}
