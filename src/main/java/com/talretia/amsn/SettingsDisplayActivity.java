/*
 * Display settings screen that stores the user's choices in the "DESIGN" SharedPreferences file
 * and redraws its indicators whenever a key changes. onCreate binds four checkboxes that write
 * booleans through AppUtils.putBoolean. onResume registers the change listener and calls
 * bindViews, which looks up the image and text views, binds the sort RadioGroup and refreshes all
 * three displays. escolher writes a code to "tipo_fav" or "tipo_amigos"; while the listener is
 * registered, that write sets RESULT_OK and redraws the screen. changeModoDark opens
 * DarkModeActivity, and updateDarkModeStatus shows the "DARKMODE" value from the same preferences.
 */
package com.talretia.amsn;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talretia.amsn.Activitys.DarkModeActivity;

import app.util.AppUtils;
import app.model.base.BaseActivity;
import app.entity.UserSession;

public class SettingsDisplayActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener  {

    /**
     * Opened in onCreate, so it exists before onResume registers the listener and before bindViews
     * reads it.
     */
    public SharedPreferences prefs;
    /**
     * The first four views show the choice stored under "tipo_fav". The four with a doubled last
     * letter show the choice stored under "tipo_amigos".
     */
    public ImageView imgPequeno, imgNormal, imgMedio, imgGrande,
            imgPequenoo, imgNormall, imgMedioo, imgGrandee;
    public TextView txtDarkModeEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_display);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = getSharedPreferences("DESIGN", MODE_PRIVATE);
        CheckBox chFavoritos = findViewById(R.id.chFavoritos);
        // All four flags default to true when they have never been written.
        chFavoritos.setChecked(prefs.getBoolean("mostrar_favoritos", true));
        chFavoritos.setOnCheckedChangeListener((view, checked) -> AppUtils.putBoolean(prefs, "mostrar_favoritos", checked));

        CheckBox chOffline = findViewById(R.id.chOffline);
        chOffline.setChecked(prefs.getBoolean("mostrar_offline", true));
        chOffline.setOnCheckedChangeListener((view, checked) -> AppUtils.putBoolean(prefs, "mostrar_offline", checked));

        CheckBox chGrupos = findViewById(R.id.chGrupos);
        chGrupos.setChecked(prefs.getBoolean("mostrar_grupos", true));
        chGrupos.setOnCheckedChangeListener((view, checked) -> AppUtils.putBoolean(prefs, "mostrar_grupos", checked));

        CheckBox chSugestao = findViewById(R.id.chSugestao);
        chSugestao.setChecked(prefs.getBoolean("sugestao", true));
        chSugestao.setOnCheckedChangeListener((view, checked) -> AppUtils.putBoolean(prefs, "sugestao", checked));
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, so the listener fires only
        // while the screen is in the foreground.
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        applyScene(UserSession.getInstance().getScene());
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Runs on every resume and sets the view fields that onSharedPreferenceChanged later uses.
        bindViews();

        ImageView return_principal = findViewById(R.id.btnTelaPrincipal);
        ImageView img = findViewById(R.id.imgContact);
        // Each resume tints both icons with the title color.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(getResources().getColor(R.color.title), PorterDuff.Mode.SRC_IN);
        return_principal.setColorFilter(filter);
        img.setColorFilter(filter);
    }

    public void bindViews() {
        imgPequeno = findViewById(R.id.imgPequeno);
        imgMedio = findViewById(R.id.imgMedio);
        imgNormal = findViewById(R.id.imgNormal);
        imgGrande = findViewById(R.id.imgGrande);

        imgPequenoo = findViewById(R.id.imgPequenoo);
        imgMedioo = findViewById(R.id.imgMedioo);
        imgNormall = findViewById(R.id.imgNormall);
        imgGrandee = findViewById(R.id.imgGrandee);
        txtDarkModeEnabled = findViewById(R.id.txtDarkModeEnabled);

        RadioGroup rgOrdenar = findViewById(R.id.rgOrdenar);

        // The stored value is the id of the checked RadioButton, with rbStatus as the default. The
        // listener is attached after check, so restoring the saved choice is not part of any
        // change it reports.
        rgOrdenar.check(prefs.getInt("ordenar", R.id.rbStatus));
        rgOrdenar.setOnCheckedChangeListener((radioGroup, checked) -> prefs.edit().putInt("ordenar", checked).apply());


        updateFavAvatars();
        updateFriendsAvatars();
        updateDarkModeStatus();
    }

    public void changeModoDark(View view) {
        // Nothing here reads the result for request code 65. The dark mode text is refreshed by
        // the preference listener or by the bindViews call in the next onResume.
        startActivityForResult(new Intent(this, DarkModeActivity.class), 65);
    }

    public void escolher(View view) {
        // Each image writes one of the four codes into its group's key, and the update methods
        // read back those same four codes. The write reaches the listener, which redraws both
        // groups.
        switch (view.getId()) {
            case R.id.imgPequeno:
                prefs.edit().putInt("tipo_fav", 496).apply();
                break;
            case R.id.imgPequenoo:
                prefs.edit().putInt("tipo_amigos", 496).apply();
                break;
            case R.id.imgNormal:
                prefs.edit().putInt("tipo_fav", 164).apply();
                break;
            case R.id.imgNormall:
                prefs.edit().putInt("tipo_amigos", 164).apply();
                break;
            case R.id.imgMedio:
                prefs.edit().putInt("tipo_fav", 236).apply();
                break;
            case R.id.imgMedioo:
                prefs.edit().putInt("tipo_amigos", 236).apply();
                break;
            case R.id.imgGrande:
                prefs.edit().putInt("tipo_fav", 526).apply();
                break;
            case R.id.imgGrandee:
                prefs.edit().putInt("tipo_amigos", 526).apply();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key change sets RESULT_OK, so the activity that started this screen is told that
        // something changed.
        setResult(Activity.RESULT_OK);
        updateFavAvatars();
        updateFriendsAvatars();
        updateDarkModeStatus();
    }

    public final void updateDarkModeStatus() {
        // An unset value falls back to UI_MODE_NIGHT_UNDEFINED and shows "auto". Any value other
        // than the three handled cases leaves the text unchanged.
        switch (prefs.getInt("DARKMODE", Configuration.UI_MODE_NIGHT_UNDEFINED)) {
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                txtDarkModeEnabled.setText(R.string.auto);
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                txtDarkModeEnabled.setText(R.string.desativado);
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                txtDarkModeEnabled.setText(R.string.ativado);
                break;
            default:
                break;
        }
    }

    public final void updateFriendsAvatars() {
        // The default here is 236, while favourites default to 526. Each known code marks exactly
        // one of the four views as selected. The small view swaps its image between online and
        // ocupado, and the other three swap their backgrounds between av_online and av_ocupado. An
        // unknown code leaves all four views as they were.
        switch (prefs.getInt("tipo_amigos", 236)) {
            case 496:
                imgPequenoo.setImageResource(R.drawable.online);
                imgMedioo.setBackgroundResource(R.drawable.av_ocupado);
                imgNormall.setBackgroundResource(R.drawable.av_ocupado);
                imgGrandee.setBackgroundResource(R.drawable.av_ocupado);
                break;
            case 236:
                imgPequenoo.setImageResource(R.drawable.ocupado);
                imgMedioo.setBackgroundResource(R.drawable.av_online);
                imgNormall.setBackgroundResource(R.drawable.av_ocupado);
                imgGrandee.setBackgroundResource(R.drawable.av_ocupado);
                break;
            case 164:
                imgPequenoo.setImageResource(R.drawable.ocupado);
                imgMedioo.setBackgroundResource(R.drawable.av_ocupado);
                imgNormall.setBackgroundResource(R.drawable.av_online);
                imgGrandee.setBackgroundResource(R.drawable.av_ocupado);
                break;
            case 526:
                imgPequenoo.setImageResource(R.drawable.ocupado);
                imgMedioo.setBackgroundResource(R.drawable.av_ocupado);
                imgNormall.setBackgroundResource(R.drawable.av_ocupado);
                imgGrandee.setBackgroundResource(R.drawable.av_online);
                break;
            default:
                break;
        }
    }

    public void updateFavAvatars() {
        // This mirrors updateFriendsAvatars for the favourites views, with a default code of 526.
        switch (prefs.getInt("tipo_fav", 526)) {
            case 496:
                imgPequeno.setImageResource(R.drawable.online);
                imgNormal.setBackgroundResource(R.drawable.av_ocupado);
                imgMedio.setBackgroundResource(R.drawable.av_ocupado);
                imgGrande.setBackgroundResource(R.drawable.av_ocupado);
                break;
            case 236:
                imgPequeno.setImageResource(R.drawable.ocupado);
                imgNormal.setBackgroundResource(R.drawable.av_ocupado);
                imgMedio.setBackgroundResource(R.drawable.av_online);
                imgGrande.setBackgroundResource(R.drawable.av_ocupado);
                break;
            case 164:
                imgPequeno.setImageResource(R.drawable.ocupado);
                imgNormal.setBackgroundResource(R.drawable.av_online);
                imgMedio.setBackgroundResource(R.drawable.av_ocupado);
                imgGrande.setBackgroundResource(R.drawable.av_ocupado);
                break;
            case 526:
                imgPequeno.setImageResource(R.drawable.ocupado);
                imgNormal.setBackgroundResource(R.drawable.av_ocupado);
                imgMedio.setBackgroundResource(R.drawable.av_ocupado);
                imgGrande.setBackgroundResource(R.drawable.av_online);
                break;
            default:
                break;
        }
    }
}
