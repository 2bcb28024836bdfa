/*
 * Settings hub screen that draws behind a transparent status bar and fills its header from
 * UserSession each time it resumes. It also sends clicks on its rows and toolbar to other screens
 * through explicit intents. A fresh banner AdView is built in onResume and torn down in onPause,
 * so the adView field only points at a live view between those two calls. The toolbar "See" item
 * packs the session user into a Pessoa and opens the profile viewer with it.
 */
package com.talretia.amsn;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.talretia.amsn.Activitys.AboutAppActivity;
import com.talretia.amsn.Activitys.UserProfileActivity;
import com.talretia.amsn.Core.App;
import com.talretia.amsn.Entidades.Pessoa;
import com.talretia.amsn.Utils.ImageUtils;

import app.model.base.BaseActivity;
import app.entity.UserSession;

import java.util.ArrayList;

public class TelaConfiguracoes extends BaseActivity implements View.OnClickListener{

    /**
     * Reassigned on every onResume and destroyed on every onPause, so between a pause and the next
     * resume it still holds a destroyed view.
     */
    public AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Transparent status bar with the layout drawn behind it
        Window window = getWindow();
        // On API 21 and above, setStatusBarColor only takes effect with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the translucent flag cleared. API 19 and 20
        // have only the translucent flag, and older versions get neither.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_tela_configuracoes);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title is a single space, so the toolbar shows no visible text.
        toolbar.setTitle(" ");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // LAYOUT_FULLSCREEN lets the content extend under the status bar made transparent above,
        // and LAYOUT_STABLE keeps the insets from changing as system bars show or hide.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The item gets no id, so onOptionsItemSelected recognises it only by this exact title
        // string; renaming it here breaks the match there.
        MenuItem item = menu.add("See");
        item.setIcon(R.drawable.ic_remove_red_eye_black_24dp);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Any other item, such as the up arrow, goes only to the superclass.
        if (item.getTitle().equals("See")){
            openUserProfile();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        LinearLayout adViewLayout = findViewById(R.id.adViewLayout);
        // The listener is cleared and the container emptied before destroy, so the next onResume
        // adds its new AdView to an empty layout instead of stacking banners.
        adView.setAdListener(null);
        adViewLayout.removeAllViews();
        adView.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.admob_tela_configuracoes));
        adView.setAdSize(AdSize.BANNER);
        LinearLayout adViewLayout = findViewById(R.id.adViewLayout);
        adViewLayout.addView(adView);

        // The request lists two test device ids and is loaded right after the view is attached.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID_1")
                .addTestDevice("YOUR_TEST_DEVICE_ID_2")
                .build();
        adView.loadAd(adRequest);

        UserSession user = UserSession.getInstance();

        ImageView imgCover = findViewById(R.id.imgCover);
        ImageUtils.loadCoverImage(this,imgCover,user.getScene(),false);

        TextView txtNome = findViewById(R.id.txtNome);
        ImageView img = findViewById(R.id.img);
        ImageUtils.loadAvatarWithStatus(this, img, user.getFotoRight(), user.getStatus());

        // Only the first space-separated word of the name is shown, for example "Ana Maria" gives
        // "Ana". The hello string is joined with no separator, so any space must be inside that
        // resource. An empty name splits to one empty string, so index 0 always exists, and a
        // leading space makes that first word empty.
        String[] nomeSplit = user.getNome().split(" ");

        txtNome.setText(String.format("%s%s", getResources().getString(R.string.hello), nomeSplit[0]));

        // fundoColor is passed empty, and only the six icon views are handed to applyThemeColors.
        ArrayList<View> iconColor = new ArrayList<>();
        ArrayList<View> fundoColor = new ArrayList<>();
        iconColor.add(findViewById(R.id.imgProfile));
        iconColor.add(findViewById(R.id.imgCvs));
        iconColor.add(findViewById(R.id.imgSons));
        iconColor.add(findViewById(R.id.imgSecurity));
        iconColor.add(findViewById(R.id.imgHelp));
        iconColor.add(findViewById(R.id.imgDisplay));

        applyThemeColors(iconColor,fundoColor);
    }

    public void mostrarTermosDeUso(View view) {
        App.termsOfUse.show(this);
    }

    /**
     * Dispatch is by view id, and ids not listed are ignored. The help row opens the about screen,
     * and both the account row and the avatar open TelaMeuPerfil.
     */
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.img:
                openProfileImageEditor();
                break;
            case R.id.rlSons:
                openSoundSettings();
                break;
            case R.id.rlAjuda:
                openAbout();
                break;
            case R.id.rlConta:
                openProfile();
                break;
            case R.id.rlPrivacy:
                openPrivacySettings();
                break;
            case R.id.rlChats:
                openChatSettings();
                break;
            case R.id.rlDisplay:
                openDisplaySettings();
                break;
        }
    }

    public void openSoundSettings() {
        startActivity(new Intent(this, TelaConfiguracoesSons.class));
    }

    public void openProfile() {
        startActivity(new Intent(this, TelaMeuPerfil.class));
    }

    public void openChatSettings() {
        startActivity(new Intent(this, TelaConfiguracoesConversa.class));
    }

    public void openPrivacySettings(){
        startActivity(new Intent(this, TelaConfiguracoesPrivacidade.class));
    }

    public void openDisplaySettings(){
        startActivity(new Intent(this, SettingsDisplayActivity.class));
    }

    public void openAbout() {
        startActivity(new Intent(this, AboutAppActivity.class));
    }

    public void openProfileImageEditor() {
        // Same screen as openProfile, but the "alterarImagem" extra set to true lets the target
        // tell that it was opened from the avatar.
        Intent intent = new Intent(this, TelaMeuPerfil.class)
                .putExtra("alterarImagem", true);
        startActivity(intent);
    }

    /**
     * Builds a snapshot of the session user rather than passing the session itself. amigo is set
     * to false, and the scene travels as its toString form, so getScene() must not return null
     * here.
     */
    public void openUserProfile(){

        UserSession user = UserSession.getInstance();
        Pessoa pessoa = new Pessoa();

        pessoa.setId(user.getId());
        pessoa.setUid(user.getUid());
        pessoa.setNome(user.getNome());
        pessoa.setFrase(user.getFrase());
        pessoa.setFoto(user.getFoto());
        pessoa.setAmigo(false);
        pessoa.setScene(user.getScene().toString());

        Intent intent = new Intent(this,UserProfileActivity.class)
                .putExtra("pessoa",pessoa);
        startActivity(intent);

    }

}
