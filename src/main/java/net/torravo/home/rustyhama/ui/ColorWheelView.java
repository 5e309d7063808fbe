/*
 * Draws a hue/saturation disk and lets the user pick a color by touch, reporting the result
 * through a listener. The disk is rendered once into a cached bitmap, rebuilt only when the view
 * size changes. The shared hsv array holds the current pick: setColor and touch events write it,
 * and onDraw reads it to place and fill the thumb circle. Hue is the angle from the centre and
 * saturation the distance as a fraction of 90% of the half-size; the bitmap, thumb and touch math
 * all use the same geometry.
 */
package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorWheelView extends View {
    private Bitmap wheelBitmap;
    private OnColorChangeListener listener;
    /**
     * Hue in degrees, saturation and value in [0, 1]. The same array is passed to the listener, so
     * it reflects later changes.
     */
    private float[] hsv = {0f, 1f, 1f};

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Size the cached bitmap was built for; -1 forces a build on the first draw.
     */
    private int lastWidth = -1, lastHeight = -1;

    public interface OnColorChangeListener {
        void onColorChanged(int color, float[] hsv);
    }

    public ColorWheelView(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        init();
    }

    private void init() {
        thumbStrokePaint.setColor(Color.WHITE);
        thumbStrokePaint.setStyle(Paint.Style.STROKE);
        thumbStrokePaint.setStrokeWidth(4f);
        thumbPaint.setStyle(Paint.Style.FILL);
    }

    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        // Keeps saturation at or above 0.01, so the thumb is drawn slightly off centre even for
        // grays. The value component from the color is kept here but is reset to 1 on touch.
        if (hsv[1] < 0.01f) hsv[1] = 0.01f;
        invalidate();
    }

    public void setOnColorChangeListener(OnColorChangeListener l) {
        this.listener = l;
    }

    private void buildWheelBitmap(int w, int h) {
        // Frees the previous bitmap's pixel memory before allocating one for the new size.
        if (wheelBitmap != null) wheelBitmap.recycle();
        wheelBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        float cx = w / 2f, cy = h / 2f;
        float radius = Math.min(cx, cy) * 0.9f;
        float r2 = radius * radius;
        int[] pixels = new int[w * h];
        float[] px = new float[3];
        px[2] = 1f;

        for (int y = 0; y < h; y++) {
            float dy = y - cy;
            for (int x = 0; x < w; x++) {
                float dx = x - cx;
                float dist2 = dx * dx + dy * dy;
                if (dist2 <= r2) {
                    float dist = (float) Math.sqrt(dist2);
                    // Screen y grows downward, so hue increases clockwise; onDraw and onTouchEvent
                    // use the same atan2 convention, so the thumb lands where the finger is.
                    float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
                    if (angle < 0) angle += 360f;
                    px[0] = angle;
                    px[1] = dist / radius;
                    // Fade out the outermost 1.5 px for a smooth edge.
                    float edge = radius - dist;
                    int alpha = 255;
                    if (edge < 1.5f) {
                        // Alpha scales linearly over the last 1.5 px: a pixel 0.75 px inside the
                        // rim gets (0.5 * 255) = 127.
                        alpha = (int)((edge / 1.5f) * 255f);
                        if (alpha < 0) alpha = 0;
                    }
                    pixels[y * w + x] = Color.HSVToColor(alpha, px);
                } else {
                    pixels[y * w + x] = 0x00000000;
                }
            }
        }
        wheelBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        lastWidth = w;
        lastHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        // Rebuilds lazily on the first draw after a size change, rather than in a size callback.
        if (wheelBitmap == null || w != lastWidth || h != lastHeight) {
            buildWheelBitmap(w, h);
        }
        canvas.drawBitmap(wheelBitmap, 0, 0, bitmapPaint);

        float cx = w / 2f, cy = h / 2f;
        float radius = Math.min(cx, cy) * 0.9f;
        double angle = Math.toRadians(hsv[0]);
        float thumbDist = hsv[1] * radius;
        float thumbX = cx + (float)(Math.cos(angle) * thumbDist);
        float thumbY = cy + (float)(Math.sin(angle) * thumbDist);
        thumbPaint.setColor(Color.HSVToColor(hsv));
        canvas.drawCircle(thumbX, thumbY, 20f, thumbPaint);
        canvas.drawCircle(thumbX, thumbY, 20f, thumbStrokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX() - getWidth() / 2f;
        float y = e.getY() - getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f * 0.9f;
        float dist = (float) Math.sqrt(x * x + y * y);

        // Down and move update the pick live. Touches beyond the rim clamp saturation to 1 while
        // the hue still follows the angle. The parent is told not to intercept, so a scrolling
        // container cannot steal the drag.
        if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_MOVE) {
            float angle = (float) Math.toDegrees(Math.atan2(y, x));
            if (angle < 0) angle += 360f;
            hsv[0] = angle;
            hsv[1] = Math.max(0f, Math.min(1f, dist / radius));
            hsv[2] = 1f;
            invalidate();
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            // The listener fires only when the finger lifts, not on every move.
            if (listener != null) listener.onColorChanged(Color.HSVToColor(hsv), hsv);
            return true;
        }
        return super.onTouchEvent(e);
    }
}
