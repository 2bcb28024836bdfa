// Stand-in for the Android-Image-Cropper CropImageView: shows the image with a movable crop window (80% of it) and crops to it.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Unlike the library, which loads and crops on a background thread and lets the user resize the
 * crop window, this stub decodes and crops on the calling thread. It halves the sample size until
 * the longer side is at most 2048 pixels, so a 5000-pixel side gives sample size 4 and 1250
 * pixels. Dragging only moves the window, which starts as the middle 80% and stays inside the
 * bitmap.
 */
public class CropImageView extends ImageView {
    public Bitmap bitmap;
    public final RectF cropRect = new RectF();
    public OnCropImageCompleteListener listener;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    public void setImageUriAsync(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inJustDecodeBounds = true;
            decode(uri, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048) options.inSampleSize *= 2;
            bitmap = decode(uri, options);
        } catch (IOException e) {
            bitmap = null;
        }
        if (bitmap != null)
            cropRect.set(bitmap.getWidth() * 0.1f, bitmap.getHeight() * 0.1f, bitmap.getWidth() * 0.9f, bitmap.getHeight() * 0.9f);
        setImageBitmap(bitmap);
    }

    public Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.listener = listener;
    }

    public void getCroppedImageAsync() {
        if (bitmap == null) return;
        int x = (int) cropRect.left, y = (int) cropRect.top;
        final Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, Math.max(1, Math.min(Math.round(cropRect.width()), bitmap.getWidth() - x)),
                Math.max(1, Math.min(Math.round(cropRect.height()), bitmap.getHeight() - y)));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onCropImageComplete(this, new CropResult(cropped));
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        canvas.concat(getImageMatrix());
        canvas.drawRect(cropRect, paint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            Matrix inverse = new Matrix();
            getImageMatrix().invert(inverse);
            float[] d = {event.getX() - lastX, event.getY() - lastY};
            inverse.mapVectors(d);
            float dx = Math.max(-cropRect.left, Math.min(d[0], bitmap.getWidth() - cropRect.right));
            float dy = Math.max(-cropRect.top, Math.min(d[1], bitmap.getHeight() - cropRect.bottom));
            cropRect.offset(dx, dy);
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        public final Bitmap bitmap;

        public CropResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
