package net.torravo.home.rustyhama.ui;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws a span in another typeface (the icon font) at a multiple of the surrounding text size.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;
    private final float sizeFactor;

    public CustomTypefaceSpan(Typeface typeface, float sizeFactor) {
        this.typeface = typeface;
        this.sizeFactor = sizeFactor;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(TextPaint paint) {
        paint.setTypeface(typeface);
        paint.setTextSize(paint.getTextSize() * sizeFactor);
    }
}
