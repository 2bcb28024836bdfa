/*
 * Reacts to the fade-in that AvatarSelectionListener plays on the avatar frame. When the animation
 * starts it swaps the frame's background drawable to match the chosen status position, and when it
 * ends it sets the frame's opacity.
 */
package com.talretia.amsn;

import android.animation.Animator;

public class AvatarAnimationListener implements Animator.AnimatorListener {
    public final AvatarSelectionListener selectionListener;
    public final int status;

    public AvatarAnimationListener(AvatarSelectionListener selectionListener, int status) {
        this.selectionListener = selectionListener;
        this.status = status;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Positions 0 to 3 follow the order of the status spinner entries; any other value leaves
        // the current background unchanged.
        switch (status) {
            case 0:
                selectionListener.avatarView.setBackgroundResource(R.drawable.av_online);
                break;
            case 1:
                selectionListener.avatarView.setBackgroundResource(R.drawable.av_ocupado);
                break;
            case 2:
                selectionListener.avatarView.setBackgroundResource(R.drawable.av_ausente);
                break;
            case 3:
                selectionListener.avatarView.setBackgroundResource(R.drawable.av_offline);
                break;
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Position 3 ends at alpha 0.4 and every other position ends at full opacity, so picking
        // another status undoes the dimming.
        selectionListener.avatarView.setAlpha(status == 3 ? 0.4f : 1f);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
