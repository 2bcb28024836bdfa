/*
 * Plays a fade-in on the avatar frame whenever a status spinner item is selected. It passes the
 * selected position to AvatarAnimationListener, which sets the matching frame and opacity.
 */
package com.talretia.amsn;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class AvatarSelectionListener implements AdapterView.OnItemSelectedListener {
    public final ImageView avatarView;

    /**
     * The activity argument is not kept; only the image view is stored.
     */
    public AvatarSelectionListener(LoginActivity context, ImageView avatarView) {
        this.avatarView = avatarView;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        YoYo.with(Techniques.FadeIn).withListener(new AvatarAnimationListener(AvatarSelectionListener.this, pos)).playOn(avatarView);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
