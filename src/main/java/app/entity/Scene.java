/*
 * Describes a profile and chat theme as a name, a color and an image string, stored and exchanged
 * as Gson JSON. The three static arrays are parallel: index i gives one preset's name, color and
 * drawable. getScenes builds the presets from the first two arrays, and getResourceImage maps a
 * name back to its drawable. Parsing falls back to the first preset when no JSON text is given.
 */
package app.entity;

import android.app.Activity;
import android.os.Build;

import androidx.annotation.DrawableRes;

import com.google.gson.Gson;
import com.talretia.amsn.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

// Cena (tema do perfil e da conversa): nome, cor e, para a cena "custom", a imagem do usuario.
public class Scene {

    public static final String[] NOMES = {"praia", "floresta", "por_do_sol", "noite", "flores", "espaco"};
    public static final int[] CORES = {0xFF0288D1, 0xFF388E3C, 0xFFF57C00, 0xFF303F9F, 0xFFC2185B, 0xFF512DA8};
    public static final int[] IMAGENS = {R.drawable.cena_praia, R.drawable.cena_floresta, R.drawable.cena_por_do_sol,
            R.drawable.cena_noite, R.drawable.cena_flores, R.drawable.cena_espaco};

    public String name;
    public int cor;
    public String imagem;

    /**
     * Gson can use this no-argument constructor when it builds the temporary Scene inside the JSON
     * constructor.
     */
    private Scene() {
    }

    public Scene(String name, int cor, String imagem) {
        this.name = name;
        this.cor = cor;
        this.imagem = imagem;
    }

    // Sem JSON, a cena padrao.
    public Scene(String json) {
        // Gson throws on malformed JSON; the parsed copy's fields are copied into this object
        // because a constructor cannot return another instance.
        Scene s = new Gson().fromJson(json == null || json.isEmpty() ? getDefaultCover() : json, Scene.class);
        name = s.name;
        cor = s.cor;
        imagem = s.imagem;
    }

    public static Scene fromJson(String json) {
        return new Scene(json);
    }

    /**
     * Yields the JSON of the first preset, name praia with the first color, and an empty image
     * string.
     */
    public static String getDefaultCover() {
        return new Scene(NOMES[0], CORES[0], "").toString();
    }

    public static ArrayList<Scene> getScenes() {
        ArrayList<Scene> scenes = new ArrayList<>();
        for (int i = 0; i < NOMES.length; i++) scenes.add(new Scene(NOMES[i], CORES[i], ""));
        return scenes;
    }

    public static void changeActivityColor(Activity activity, int color) {
        // The status bar color can only be set from Lollipop on, so older versions are left
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) activity.getWindow().setStatusBarColor(color);
    }

    public String getName() { return name; }
    public int getCor() { return cor; }
    public void setCor(int cor) { this.cor = cor; }
    public String getImagem() { return imagem; }

    /**
     * An unknown name gives indexOf -1, which Math.max clamps to 0, so it falls back to the first
     * image; for example, noite gives index 3.
     */
    @DrawableRes
    public int getResourceImage() {
        return IMAGENS[Math.max(0, Arrays.asList(NOMES).indexOf(name))];
    }

    /**
     * Color is left out, so two scenes with the same name and image are equal even when their
     * colors differ; hashCode uses the same two fields to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Scene && Objects.equals(name, ((Scene) o).name) && Objects.equals(imagem, ((Scene) o).imagem);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, imagem);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
