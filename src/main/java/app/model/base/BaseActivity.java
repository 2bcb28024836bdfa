/*
 * Base activity that colors its bars and views from a Scene. applyScene stores the scene and tints
 * the action bar and status bar; until a scene is applied, getCurrentScene falls back to the
 * session user's scene. All color helpers route through getSceneColor, which turns bar colors
 * black in dark mode, and tint decides by view type how a color is applied.
 */
package app.model.base;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.CompoundButtonCompat;

import app.util.Helpers;
import com.talretia.amsn.Core.App;

import java.util.ArrayList;
import java.util.List;

import app.entity.Scene;
import app.entity.UserSession;

public class BaseActivity extends AppCompatActivity {
    public Scene currentScene;

    // A null scene means the default cover. Tints the action bar and the system bars.
    public void applyScene(Scene scene) {
        currentScene = scene != null ? scene : Scene.fromJson(Scene.getDefaultCover());
        if (getSupportActionBar() != null)
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getSceneColor(false)));
        // The status bar gets a darker shade of the action bar color, computed by
        // Helpers.Common.darken with factor 0.8.
        definirCorBarras(Helpers.Common.darken(getSceneColor(false), 0.8f));
    }

    public void definirCorBarras(int cor) {
        Scene.changeActivityColor(this, cor);
    }

    public Scene getCurrentScene() {
        return currentScene != null ? currentScene : UserSession.getInstance().getScene();
    }

    // true: icons and text; false: bars, black in dark mode.
    public int getSceneColor(boolean icones) {
        if (!icones && App.isDarkMode(this)) return Color.BLACK;
        return getCurrentScene().getCor();
    }

    /**
     * These three methods are plain aliases of getSceneColor.
     */
    public int getAccentColor(boolean icones) {
        return getSceneColor(icones);
    }

    public int getThemeColor(boolean icones) {
        return getSceneColor(icones);
    }

    public int getCor(boolean icones) {
        return getSceneColor(icones);
    }

    /**
     * Raw lists: every element of views must be a View, and every non-null element of checkBoxes a
     * CheckBox, or the cast throws; null views are ignored by tint.
     */
    public void tintViews(ArrayList views, List checkBoxes, int cor) {
        for (Object v : views) tint((View) v, cor);
        for (Object c : checkBoxes)
            if (c != null) CompoundButtonCompat.setButtonTintList((CheckBox) c, ColorStateList.valueOf(cor));
    }

    // Each view is tinted by its kind, in either list.
    public void applyThemeColors(ArrayList<View> icones, ArrayList<View> fundos) {
        // Both lists use the icon color, so background views are not turned black in dark mode.
        int cor = getSceneColor(true);
        for (View v : icones) tint(v, cor);
        for (View v : fundos) tint(v, cor);
    }

    public void tint(View v, int cor) {
        // ImageView is checked first and keeps its background; any other non-null view that is not
        // a TextView gets a background color.
        if (v instanceof ImageView) ((ImageView) v).setColorFilter(cor, PorterDuff.Mode.SRC_IN);
        else if (v instanceof TextView) ((TextView) v).setTextColor(cor);
        else if (v != null) v.setBackgroundColor(cor);
    }

    public void voltar(View view) {
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
