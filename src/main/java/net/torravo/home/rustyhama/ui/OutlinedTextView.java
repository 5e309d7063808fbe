package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that strokes its glyphs in an outline colour beneath the normal fill, so badge text
 * stays readable on photos and bright backgrounds.
 */
public class OutlinedTextView extends TextView {
    private int outlineColor = Color.TRANSPARENT;
    private float outlineWidth = 0f;
    private boolean drawingOutline = false;

    public OutlinedTextView(Context context) {
        super(context);
    }

    /** Width in dp; a transparent colour or a width of 0 draws no outline. */
    public void setOutline(int color, float width) {
        outlineColor = color;
        outlineWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
        invalidate();
    }

    @Override
    public void invalidate() {
        if (!drawingOutline) super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (outlineWidth <= 0f || Color.alpha(outlineColor) == 0) {
            super.onDraw(canvas);
            return;
        }
        int fillColor = getCurrentTextColor();
        Paint paint = getPaint();
        drawingOutline = true;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(outlineWidth * 2f);
        setTextColor(outlineColor);
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        setTextColor(fillColor);
        drawingOutline = false;
        super.onDraw(canvas);
    }
}
