// Stand-in for the rarepebble colour picker: a hue (across) / brightness (down) gradient; touching it picks the colour.
package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * showAlpha, showHex and showPreview only store flags that nothing here reads, since the stub
 * draws no alpha slider, hex field or preview, unlike the library. A touch always yields full
 * saturation and opacity, with hue from x (0 to 359.9) and brightness from y, so a touch halfway
 * across at the top gives hue near 180 and brightness 1.
 */
public class ColorPickerView extends View {
    public int color = Color.WHITE;
    public boolean alpha = true, hex = true, preview = true;
    public final List<ColorObserver> observers = new ArrayList<>();
    public final Paint huePaint = new Paint(), valuePaint = new Paint(), markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight((int) (200 * context.getResources().getDisplayMetrics().density));
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void showAlpha(boolean show) {
        alpha = show;
    }

    public void showHex(boolean show) {
        hex = show;
    }

    public void showPreview(boolean show) {
        preview = show;
    }

    public void setCurrentColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    public void addColorObserver(ColorObserver observer) {
        observers.add(observer);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int[] hues = new int[7];
        for (int i = 0; i < 7; i++) hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        huePaint.setShader(new LinearGradient(0, 0, w, 0, hues, null, Shader.TileMode.CLAMP));
        valuePaint.setShader(new LinearGradient(0, 0, 0, h, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), huePaint);
        canvas.drawRect(0, 0, getWidth(), getHeight(), valuePaint);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        markPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(hsv[0] / 360f * getWidth(), (1 - hsv[2]) * getHeight(), 8 * getResources().getDisplayMetrics().density, markPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() == 0 || getHeight() == 0) return false;
        float hue = Math.max(0, Math.min(event.getX() / getWidth(), 1)) * 359.9f;
        float value = 1 - Math.max(0, Math.min(event.getY() / getHeight(), 1));
        color = Color.HSVToColor(new float[]{hue, 1f, value});
        invalidate();
        ObservableColor observed = new ObservableColor(color);
        for (ColorObserver observer : observers) observer.updateColor(observed);
        return true;
    }

    public interface ColorObserver {
        void updateColor(ObservableColor observableColor);
    }

    public static class ObservableColor {
        public final int color;

        public ObservableColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }
}
