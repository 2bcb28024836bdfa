// Stand-in for the collapsingtoolbarlayout-subtitle library: a CollapsingToolbarLayout that also draws a subtitle under the expanded title.
package com.google.android.material.appbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

public class SubtitleCollapsingToolbarLayout extends CollapsingToolbarLayout {
    public CharSequence subtitle;
    public float expandedFraction = 1f;
    public final Paint subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final AppBarLayout.OnOffsetChangedListener offsetListener = (appBar, offset) -> {
        expandedFraction = appBar.getTotalScrollRange() == 0 ? 1f : 1f + offset / (float) appBar.getTotalScrollRange();
        invalidate();
    };

    public SubtitleCollapsingToolbarLayout(Context context) {
        this(context, null);
    }

    public SubtitleCollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fixed white 14sp in this stub, whereas the real layout reads the subtitle's text
        // appearance from attributes.
        subtitlePaint.setColor(Color.WHITE);
        subtitlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        setWillNotDraw(false);
    }

    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
        invalidate();
    }

    public CharSequence getSubtitle() {
        return subtitle;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getParent() instanceof AppBarLayout) ((AppBarLayout) getParent()).addOnOffsetChangedListener(offsetListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (getParent() instanceof AppBarLayout) ((AppBarLayout) getParent()).removeOnOffsetChangedListener(offsetListener);
        super.onDetachedFromWindow();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Drawn only while at least half expanded, fading out to nothing at half, whereas the real
        // library collapses the subtitle into the toolbar along with the title.
        if (TextUtils.isEmpty(subtitle) || expandedFraction < 0.5f) return;
        subtitlePaint.setAlpha((int) (255 * (expandedFraction - 0.5f) * 2));
        float width = getWidth() - getExpandedTitleMarginStart() - getExpandedTitleMarginEnd();
        CharSequence text = TextUtils.ellipsize(subtitle, new android.text.TextPaint(subtitlePaint), width, TextUtils.TruncateAt.END);
        float y = getHeight() - getExpandedTitleMarginBottom() + subtitlePaint.getTextSize() * 1.4f;
        canvas.drawText(text, 0, text.length(), getExpandedTitleMarginStart(), y, subtitlePaint);
    }
}
