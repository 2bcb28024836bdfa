/*
 * Lists the winks as parallel resource arrays, an image and a clip at each index, and turns them
 * into selectable Wink objects. The index is what identifies a wink in a conversation, so both
 * arrays must keep the same order and length.
 */
package app.entity;

import androidx.annotation.DrawableRes;
import androidx.annotation.RawRes;

import com.talretia.amsn.R;

import java.util.ArrayList;
import java.util.List;

// Wink: imagem e clipe, na ordem dos indices enviados na conversa.
public class Wink {

    public static final int[] IMAGENS = {R.drawable.balao, R.drawable.nave, R.drawable.porco, R.drawable.reverencia,
            R.drawable.sapo, R.drawable.lampada, R.drawable.quebrando, R.drawable.beijo, R.drawable.lingua,
            R.drawable.sorvete, R.drawable.danca, R.drawable.coracao, R.drawable.mao, R.drawable.mulher_rindo,
            R.drawable.lado, R.drawable.fart_guy};
    public static final int[] CLIPES = {R.raw.balao, R.raw.nave, R.raw.porco, R.raw.reverencia, R.raw.sapo,
            R.raw.lampada, R.raw.quebrando, R.raw.beijo, R.raw.lingua, R.raw.sorvete, R.raw.danca, R.raw.coracao,
            R.raw.mao, R.raw.mulher_rindo, R.raw.lado, R.raw.fart_guy};

    @DrawableRes
    public int drawableRes;
    @RawRes
    public int raw;
    public boolean selected;

    public Wink(int drawableRes, int raw) {
        this.drawableRes = drawableRes;
        this.raw = raw;
    }

    /**
     * Each call makes fresh objects with selected false. The loop runs over IMAGENS and reads
     * CLIPES at the same index, so CLIPES must be at least as long.
     */
    public static List<Wink> getAll() {
        List<Wink> winks = new ArrayList<>();
        for (int i = 0; i < IMAGENS.length; i++) winks.add(new Wink(IMAGENS[i], CLIPES[i]));
        return winks;
    }

    @DrawableRes
    public int getDrawableRes() { return drawableRes; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
