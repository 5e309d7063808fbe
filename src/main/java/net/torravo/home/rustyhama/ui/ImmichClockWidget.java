/*
 * Layers a two-line clock (time above date) over a full-size slideshow, with everything configured
 * from a JSON options object whose keys usually have a preferred name and an alias. While the
 * widget is attached, a main-thread handler reformats the text just after each second boundary. If
 * random positioning is on, the handler also moves the clock at intervals to a gravity that
 * differs from the previous one and from an excluded one. Children are clipped to a rounded
 * rectangle that is rebuilt on each size change. The time and date are drawn by a nested view that
 * paints an outline stroke and then a fill over it.
 */
package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class ImmichClockWidget extends FrameLayout {

    /**
     * Both runnables are posted to the main looper, so they touch views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SimpleDateFormat timeFormat;
    private final SimpleDateFormat dateFormat;
    private final OutlinedClockText timeView;
    private final OutlinedClockText dateView;
    private final LinearLayout clockContainer;
    private final FrameLayout.LayoutParams clockParams;
    private final boolean randomClockPosition;
    private final long randomPositionIntervalMillis;
    private final Random random = new Random();
    private final float cornerRadius;
    private final Path roundedClipPath = new Path();
    /**
     * The random mover must avoid this gravity. Its initial 0 matches none of the nine options, so
     * it has no effect until a caller sets it.
     */
    private int excludedGravity;
    /**
     * This also starts at 0, so the first random pick is not limited by it.
     */
    private int lastRandomGravity;
    private Runnable positionChangedListener;
    /**
     * Gates rescheduling, so a runnable that has already fired does not post itself again after
     * detach.
     */
    private boolean attached;

    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateTime();
            if (attached) {
                // Delays until the next whole second: at 12:00:00.750 the delay is 250 ms. At .999
                // the raw delay of 1 ms is raised to 100 ms, which stops a near-immediate second
                // run.
                long delay = 1000 - (System.currentTimeMillis() % 1000);
                handler.postDelayed(this, Math.max(100, delay));
            }
        }
    };

    private final Runnable randomPositionRunnable = new Runnable() {
        @Override
        public void run() {
            if (attached && randomClockPosition) {
                moveClockRandomly();
                handler.postDelayed(this, randomPositionIntervalMillis);
            }
        }
    };

    public ImmichClockWidget(Context context, JSONObject options) {
        super(context);
        // Null options act as an empty object, so every lookup falls back to its default.
        JSONObject o = options != null ? options : new JSONObject();
        // A negative radius becomes 0, and 0 turns off clipping in dispatchDraw.
        cornerRadius = dpFloat(
                (float) Math.max(0d, o.optDouble("corner_radius", UITheme.cornerRadiusDp))
        );
        setClipChildren(true);

        // Added first, so it is drawn beneath the clock container.
        ImmichSlideshowView slideshow = new ImmichSlideshowView(context, o);
        addView(slideshow, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        String localeTag = o.optString("locale", "");
        Locale locale = parseLocale(localeTag);
        // An invalid pattern falls back to the fixed default pattern rather than failing
        // construction.
        this.timeFormat = createFormat(o.optString("time_format", "HH:mm"), "HH:mm", locale);
        this.dateFormat = createFormat(
                o.optString("date_format", "EEEE, dd. MMMM yyyy"),
                "EEEE, dd. MMMM yyyy",
                locale
        );

        // The clock_ key wins, then the shorter alias, then the literal default.
        int fontColor = UITheme.parseColorHex(
                o.optString("clock_text_color", o.optString("text_color", "#FFFFFF")),
                Color.WHITE
        );
        int outlineColor = UITheme.parseColorHex(
                o.optString("clock_outline_color", o.optString("outline_color", "#D9000000")),
                0xD9000000
        );
        // Given in dp and converted in configure. A value of 0 skips the stroke pass entirely.
        float outlineWidth = (float) Math.max(0d,
                o.optDouble("clock_outline_width", o.optDouble("outline_width", 2.5d)));

        clockContainer = new LinearLayout(context);
        clockContainer.setOrientation(LinearLayout.VERTICAL);
        clockContainer.setGravity(Gravity.CENTER);
        int px = dp(o.optInt("clock_padding_horizontal", o.optInt("padding_horizontal", 18)));
        int py = dp(o.optInt("clock_padding_vertical", o.optInt("padding_vertical", 14)));
        clockContainer.setPadding(px, py, px, py);

        timeView = new OutlinedClockText(context);
        timeView.configure((float) o.optDouble("time_size", 64d), fontColor, outlineColor,
                outlineWidth, Typeface.DEFAULT, Typeface.BOLD);
        timeView.setVisibility(o.optBoolean("show_time", true) ? VISIBLE : GONE);
        clockContainer.addView(timeView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        dateView = new OutlinedClockText(context);
        dateView.configure((float) o.optDouble("date_size", 20d), fontColor, outlineColor,
                outlineWidth, Typeface.DEFAULT, Typeface.NORMAL);
        // Clamped to [0, 1], so out-of-range values cannot reach setAlpha.
        dateView.setAlpha((float) Math.max(0d, Math.min(1d, o.optDouble("date_alpha", 0.95d))));
        dateView.setVisibility(o.optBoolean("show_date", true) ? VISIBLE : GONE);
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dateParams.topMargin = dp(o.optInt("date_spacing", 2));
        clockContainer.addView(dateView, dateParams);

        clockParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        clockParams.gravity = parseGravity(
                o.optString("clock_position", o.optString("clock_gravity", "center")));
        addView(clockContainer, clockParams);

        randomClockPosition = o.optBoolean("clock_random_position",
                o.optBoolean("random_clock_position", false));
        // Each level of fallback is floored at 2 s. A configured value of 1 becomes 2000 ms, and
        // with no keys set the duration default of 30 gives 30000 ms.
        randomPositionIntervalMillis = Math.max(2, o.optInt("clock_position_interval_seconds",
                o.optInt("random_position_interval_seconds",
                        Math.max(2, o.optInt("duration", o.optInt("duration_seconds", 30))))))
                * 1000L;

        setContentDescription(o.optString("content_description", "Immich-Fotorahmen mit Uhr"));
        // Fills the text at once, so it is not empty before the first tick after attach.
        updateTime();
    }

    private void updateTime() {
        Date now = new Date();
        timeView.setText(timeFormat.format(now));
        dateView.setText(dateFormat.format(now));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Removing before posting keeps repeated attaches from scheduling the same runnable twice.
        handler.removeCallbacks(updateRunnable);
        handler.post(updateRunnable);
        handler.removeCallbacks(randomPositionRunnable);
        // Posted without delay, so the first random move happens on attach, not one interval
        // later.
        if (randomClockPosition) handler.post(randomPositionRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        handler.removeCallbacks(updateRunnable);
        handler.removeCallbacks(randomPositionRunnable);
        super.onDetachedFromWindow();
    }

    public int getClockGravity() {
        return clockParams.gravity;
    }

    public boolean isRandomClockPosition() {
        return randomClockPosition;
    }

    /**
     * Has an effect only in random mode. A fixed gravity is never changed, even when it equals the
     * excluded one.
     */
    public void setExcludedGravity(int gravity) {
        excludedGravity = gravity;
        if (randomClockPosition && clockParams.gravity == excludedGravity) moveClockRandomly();
    }

    private void moveClockRandomly() {
        int[] options = {
                Gravity.CENTER,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
                Gravity.CENTER_VERTICAL | Gravity.LEFT,
                Gravity.TOP | Gravity.LEFT,
                Gravity.BOTTOM | Gravity.LEFT,
                Gravity.CENTER_VERTICAL | Gravity.RIGHT,
                Gravity.TOP | Gravity.RIGHT,
                Gravity.BOTTOM | Gravity.RIGHT
        };
        int next;
        // At most two of the nine options are ruled out, so at least seven stay eligible and the
        // loop ends.
        do {
            next = options[random.nextInt(options.length)];
        } while (next == lastRandomGravity || next == excludedGravity);
        lastRandomGravity = next;
        clockParams.gravity = next;
        // The shared params object was changed in place, so reapplying it makes the container lay
        // out again.
        clockContainer.setLayoutParams(clockParams);
        // Posted rather than called directly, so the listener runs in a later main-thread message
        // instead of inside the move.
        if (positionChangedListener != null) post(positionChangedListener);
    }

    public void setOnClockPositionChangedListener(Runnable listener) {
        positionChangedListener = listener;
    }

    /**
     * Gives the container's hit rect in this widget's coordinates, as of the last layout. A null
     * argument is ignored.
     */
    public void getClockBounds(Rect outRect) {
        if (outRect == null) return;
        clockContainer.getHitRect(outRect);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With a radius of 0 the path stays empty, and dispatchDraw then skips clipping.
        roundedClipPath.reset();
        if (cornerRadius > 0f) {
            roundedClipPath.addRoundRect(new RectF(0, 0, w, h), cornerRadius, cornerRadius,
                    Path.Direction.CW);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (cornerRadius <= 0f || roundedClipPath.isEmpty()) {
            super.dispatchDraw(canvas);
            return;
        }
        // Saving and restoring keeps the clip from affecting anything drawn after the children.
        final int save = canvas.save();
        canvas.clipPath(roundedClipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * SimpleDateFormat throws for a pattern it cannot parse. The fallback pattern is passed in as
     * a known-good constant.
     */
    private SimpleDateFormat createFormat(String preferred, String fallback, Locale locale) {
        try {
            return new SimpleDateFormat(preferred, locale);
        } catch (Exception ignored) {
            return new SimpleDateFormat(fallback, locale);
        }
    }

    /**
     * Blank input gives the default locale. "de-AT" becomes "de_AT" and then Locale("de", "AT").
     * The split limit of 3 leaves anything past the second separator in the variant.
     */
    private static Locale parseLocale(String raw) {
        if (raw == null || raw.trim().isEmpty()) return Locale.getDefault();
        String tag = raw.trim().replace('-', '_');
        String[] parts = tag.split("_", 3);
        if (parts.length == 1) return new Locale(parts[0]);
        if (parts.length == 2) return new Locale(parts[0], parts[1]);
        return new Locale(parts[0], parts[1], parts[2]);
    }

    /**
     * The cast truncates toward zero.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float dpFloat(float value) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Matches by substring after lowercasing and turning '-' and ' ' into '_'. Left/start is
     * checked before right/end, and top before bottom. "top-right" gives TOP|RIGHT, and unknown
     * text gives CENTER, which equals an entry in the random options. "start" maps to LEFT, which
     * does not mirror.
     */
    private static int parseGravity(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.US).replace('-', '_')
                .replace(' ', '_');
        int horizontal = Gravity.CENTER_HORIZONTAL;
        if (value.contains("left") || value.contains("start")) horizontal = Gravity.LEFT;
        else if (value.contains("right") || value.contains("end")) horizontal = Gravity.RIGHT;
        int vertical = Gravity.CENTER_VERTICAL;
        if (value.contains("top")) vertical = Gravity.TOP;
        else if (value.contains("bottom")) vertical = Gravity.BOTTOM;
        return horizontal | vertical;
    }

    /**
     * Sizes itself to fit the text plus the outline on every side, and draws the text centered in
     * its bounds.
     */
    private static class OutlinedClockText extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        private String text = "";
        private int fillColor = Color.WHITE;
        private int outlineColor = Color.BLACK;
        private float outlineWidth;

        OutlinedClockText(Context context) {
            super(context);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * The text size is in sp and the outline width in dp, and both are converted to pixels
         * here. Round joins and caps soften the stroke's corners.
         */
        void configure(float sizeSp, int fill, int outline, float outlinePx,
                       Typeface typeface, int style) {
            paint.setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, sizeSp, getResources().getDisplayMetrics()));
            paint.setTypeface(Typeface.create(typeface, style));
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            fillColor = fill;
            outlineColor = outline;
            outlineWidth = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, outlinePx, getResources().getDisplayMetrics());
            requestLayout();
            invalidate();
        }

        void setText(String value) {
            String target = value != null ? value : "";
            // Skipping identical text avoids a relayout on every tick when the formatted string
            // has not changed.
            if (target.equals(text)) return;
            text = target;
            requestLayout();
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // The stroke is 2 × outlineWidth wide, so it reaches outlineWidth past each glyph
            // edge. That margin is added on both sides.
            int textWidth = (int) Math.ceil(paint.measureText(text)
                    + getPaddingLeft() + getPaddingRight() + (outlineWidth * 2f));
            int textHeight = (int) Math.ceil(metrics.descent - metrics.ascent
                    + getPaddingTop() + getPaddingBottom() + (outlineWidth * 2f));
            int width = resolveSize(Math.max(getSuggestedMinimumWidth(), textWidth),
                    widthMeasureSpec);
            int height = resolveSize(Math.max(getSuggestedMinimumHeight(), textHeight),
                    heightMeasureSpec);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float x = getPaddingLeft() + ((getWidth() - getPaddingLeft() - getPaddingRight()) / 2f);
            float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            // Ascent is negative. Content 100 with ascent -60 and descent 15 gives a baseline at
            // (100 − 15 + 60) / 2 = 72.5, which centers the 12.5–87.5 text box.
            float y = getPaddingTop() + ((contentHeight - metrics.descent - metrics.ascent) / 2f);
            // The stroke is drawn first, so the fill covers its inner half. It is skipped when the
            // width is 0 or the color is fully transparent.
            if (outlineWidth > 0f && Color.alpha(outlineColor) > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(outlineWidth * 2f);
                paint.setColor(outlineColor);
                canvas.drawText(text, x, y, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            canvas.drawText(text, x, y, paint);
        }
    }
}
