/*
 * Ad listener that finishes the scene-creation activity once the user closes the ad.
 */
package app.model;

import com.google.android.gms.ads.AdListener;
import com.talretia.amsn.TelaCriarPropriaScene;

public class CloseOnAdListener extends AdListener {
    public final TelaCriarPropriaScene scene;
    public CloseOnAdListener(TelaCriarPropriaScene scene) {
        this.scene = scene;
    }
    @Override
    public void onAdClosed() {
        super.onAdClosed();
        scene.finish();
    }
}
