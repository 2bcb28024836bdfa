/*
 * Moves and scales an image by editing one Matrix that persists across gestures; the matrix is
 * applied to the ImageView after each move event. One finger drags once it passes a small
 * threshold, two fingers pinch-zoom around their midpoint, and the up event reports whether any
 * gesture happened.
 */
package app.gestures;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

// Drag with one finger, pinch to zoom, on an ImageView.
public class ImageTouchListener implements View.OnTouchListener {
    public final Activity activity;
    public final Matrix matrix = new Matrix();
    public float lastX, lastY, lastDist;
    public boolean moved;

    public ImageTouchListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        ImageView img = (ImageView) v;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // On the first touch the view switches to MATRIX scaling, starting from the matrix
                // it currently displays so the picture does not jump.
                if (img.getScaleType() != ImageView.ScaleType.MATRIX) {
                    matrix.set(img.getImageMatrix());
                    img.setScaleType(ImageView.ScaleType.MATRIX);
                }
                lastX = e.getX();
                lastY = e.getY();
                moved = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastDist = distance(e);
                break;
            case MotionEvent.ACTION_MOVE:
                if (e.getPointerCount() > 1) {
                    float dist = distance(e);
                    // Both distances must exceed 10 px so the ratio never divides by a near-zero
                    // span; for example, fingers moving from 100 to 120 px apart scale the image
                    // by 1.2.
                    if (lastDist > 10f && dist > 10f) {
                        float s = dist / lastDist;
                        matrix.postScale(s, s, (e.getX(0) + e.getX(1)) / 2, (e.getY(0) + e.getY(1)) / 2);
                        moved = true;
                    }
                    lastDist = dist;
                } else if (Math.abs(e.getX() - lastX) + Math.abs(e.getY() - lastY) > 8 || moved) {
                    matrix.postTranslate(e.getX() - lastX, e.getY() - lastY);
                    moved = true;
                }
                // The anchor is updated only once moving, so small motions add up from the down
                // point until they pass the threshold.
                if (e.getPointerCount() == 1 && moved) {
                    lastX = e.getX();
                    lastY = e.getY();
                }
                img.setImageMatrix(matrix);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Re-anchors on the finger that stays down so the drag does not jump when a pinch
                // ends.
                int rest = e.getActionIndex() == 0 ? 1 : 0;
                lastX = e.getX(rest);
                lastY = e.getY(rest);
                break;
            case MotionEvent.ACTION_UP:
                // Returning true after a gesture consumes the up event, so the view's own click
                // handling does not fire; all other events return false.
                return moved;
        }
        return false;
    }

    public float distance(MotionEvent e) {
        float dx = e.getX(0) - e.getX(1), dy = e.getY(0) - e.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
