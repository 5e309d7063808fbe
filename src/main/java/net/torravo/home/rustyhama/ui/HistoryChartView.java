/*
 * Turns a JSON history array into a time-ordered list of points and draws them as a line with an
 * optional filled area underneath. setData rebuilds the point list, the time window minX..maxX and
 * the value range minY..maxY. applyValueRange then pads or overrides that range, and invalidate
 * triggers onDraw. onDraw maps each point through xFor and yFor, which read those same fields. Gap
 * points break both the area and the line, and a dashed segment bridges each break. The setters
 * restyle the shared paints and redraw.
 */
package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.torravo.home.rustyhama.ha.HaTimestamp;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Simple line chart for 24h history.
 */
public class HistoryChartView extends View {
    
    /**
     * Kept in arrival order; onDraw connects points in list order and never sorts them by time.
     */
    private final List<DataPoint> points = new ArrayList<>();
    /**
     * MAX_VALUE and -MAX_VALUE act as sentinels for "no numeric value seen yet"; applyValueRange
     * checks for them to fall back to 0..100.
     */
    private double minY = Double.MAX_VALUE;
    private double maxY = -Double.MAX_VALUE;
    /**
     * NaN means "not configured"; a non-NaN bound replaces the data-derived bound and is never
     * padded.
     */
    private double configuredMinY = Double.NaN;
    private double configuredMaxY = Double.NaN;
    /**
     * Epoch-millisecond window; setData guarantees maxX is at least minX + 1, so the x division in
     * xFor never divides by zero.
     */
    private long minX;
    private long maxX;
    private final Paint linePaint;
    private final Paint areaPaint;
    private final Paint gridPaint;
    private final Paint textPaint;
    private final Paint gapPaint;
    private boolean fillEnabled = true;
    /**
     * When true, onDraw skips the axes and shrinks every padding to 1dp.
     */
    private boolean compact;

    /**
     * A gap point marks an unavailable, unknown or non-numeric state; its value is NaN and it
     * splits the drawn line.
     */
    private static class DataPoint {
        long time;
        double value;
        boolean isGap;
        DataPoint(long t, double v, boolean gap) {
            time = t;
            value = v;
            isGap = gap;
        }
    }

    /**
     * Sizes go through dp and sp, so every stroke and text size scales with screen density.
     */
    public HistoryChartView(Context context) {
        super(context);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(UITheme.accentColor);
        linePaint.setStrokeWidth(dp(2));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        
        areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        areaPaint.setColor(UITheme.accentColor);
        areaPaint.setAlpha(40);
        areaPaint.setStyle(Paint.Style.FILL);
        
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(0xFF444444);
        gridPaint.setStrokeWidth(dp(1));
        
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xFFAAAAAA);
        textPaint.setTextSize(sp(10));
        
        gapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gapPaint.setColor(UITheme.accentColor);
        gapPaint.setAlpha(128);
        gapPaint.setStrokeWidth(dp(1.5f));
        gapPaint.setStyle(Paint.Style.STROKE);
        // Dashes are 4dp on and 4dp off, starting at phase 0.
        float[] intervals = new float[] {dp(4), dp(4)};
        gapPaint.setPathEffect(new DashPathEffect(intervals, 0));
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
        invalidate();
    }

    /**
     * Paint.setColor also sets alpha from the color, so the constructor's alphas of 40 and 128 are
     * replaced; call setFillAlpha afterwards to restore a translucent fill.
     */
    public void setChartColor(int color) {
        linePaint.setColor(color);
        areaPaint.setColor(color);
        gapPaint.setColor(color);
        invalidate();
    }

    public void setFillEnabled(boolean enabled) {
        fillEnabled = enabled;
        invalidate();
    }

    public void setFillAlpha(int alpha) {
        // Clamped to the valid alpha range, e.g. 300 becomes 255 and -5 becomes 0.
        areaPaint.setAlpha(Math.max(0, Math.min(255, alpha)));
        invalidate();
    }

    public void setStrokeWidthDp(float widthDp) {
        // Widths below 0.5dp are raised to 0.5dp.
        linePaint.setStrokeWidth(dp(Math.max(0.5f, widthDp)));
        invalidate();
    }

    /**
     * Pass Double.NaN for either side to return it to automatic scaling. minY and maxY are only
     * recomputed inside setData, so new bounds show after the next setData call.
     */
    public void setValueBounds(double minValue, double maxValue) {
        configuredMinY = minValue;
        configuredMaxY = maxValue;
        invalidate();
    }

    public void setData(JSONArray history, long nowMillis, double currentValue) {
        // 86400000 ms is 24 hours, giving a window that ends at nowMillis.
        setData(history, nowMillis - 86400000L, nowMillis, currentValue);
    }

    public void setData(JSONArray history, long windowStartMillis, long windowEndMillis, double currentValue) {
        points.clear();
        minY = Double.MAX_VALUE;
        maxY = -Double.MAX_VALUE;
        
        // Forces a window of at least 1 ms: start = end = 1000 gives minX 999 and maxX 1000. A
        // reversed window of 5000..1000 also collapses to 999..1000.
        minX = Math.min(windowStartMillis, windowEndMillis - 1L);
        maxX = Math.max(windowEndMillis, minX + 1L);

        JSONArray data = null;
        if (history != null && history.length() > 0) {
            // Only the first inner array is read; any further arrays in history are ignored.
            data = history.optJSONArray(0);
        }

        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.optJSONObject(i);
                if (obj == null) continue;
                // Prefers last_changed, falls back to last_updated, and uses an empty string if
                // both are missing.
                String timeStr = obj.optString("last_changed", obj.optString("last_updated", ""));
                long time = HaTimestamp.parseMillis(timeStr);
                // Drops non-positive times and entries after the window end. Entries before the
                // window start are kept and pinned to minX below.
                if (time <= 0 || time > maxX) continue;
                
                String stateStr = obj.optString("state", "");
                // Compared case-insensitively, so "Unavailable" is also a gap.
                boolean isGap = "unavailable".equalsIgnoreCase(stateStr) || "unknown".equalsIgnoreCase(stateStr);
                
                double val = Double.NaN;
                if (!isGap) {
                    try {
                        val = Double.parseDouble(stateStr);
                    } catch(Exception e) {
                        // Non-numeric states such as "on" also become gaps instead of aborting the
                        // loop.
                        isGap = true;
                    }
                }
                
                // Pinning earlier timestamps to minX makes the value in effect at the window start
                // begin at the left edge.
                points.add(new DataPoint(Math.max(minX, time), val, isGap));
                includeValue(val, isGap);
            }
        }
        
        // A NaN current value skips this block, so the line ends at the last history point.
        if (!Double.isNaN(currentValue)) {
            if (points.isEmpty()) {
                // With no usable history, the current value alone draws a flat line from the left
                // edge.
                points.add(new DataPoint(minX, currentValue, false));
            }
            // Extend to the window end so the current value line reaches the right edge.
            DataPoint last = points.get(points.size() - 1);
            // A trailing gap also gets a point appended, even at maxX, so the line resumes after
            // the gap.
            if (last.time < maxX || last.isGap) {
                points.add(new DataPoint(maxX, currentValue, false));
            }
            includeValue(currentValue, false);
        }
        
        // Ensure we have at least 2 points so it draws
        if (points.size() == 1 && !points.get(0).isGap) {
            // Reached only with one history point and a NaN current value. The point is duplicated
            // at maxX, or at minX if it already sits at maxX.
            DataPoint p = points.get(0);
            long targetTime = p.time < maxX ? maxX : minX;
            if (targetTime != p.time) {
                points.add(new DataPoint(targetTime, p.value, false));
            }
        }

        applyValueRange();
        invalidate();
    }

    /**
     * Gaps, NaN and infinities are excluded, so they can never stretch the value axis.
     */
    private void includeValue(double value, boolean gap) {
        if (gap || Double.isNaN(value) || Double.isInfinite(value)) {
            return;
        }
        minY = Math.min(minY, value);
        maxY = Math.max(maxY, value);
    }

    private void applyValueRange() {
        if (!Double.isNaN(configuredMinY)) {
            minY = configuredMinY;
        }
        if (!Double.isNaN(configuredMaxY)) {
            maxY = configuredMaxY;
        }
        // Both sentinels must be replaced, either by data or by configured bounds, before any
        // padding is applied.
        if (minY != Double.MAX_VALUE && maxY != -Double.MAX_VALUE) {
            double range = maxY - minY;
            if (range <= 0) {
                // For flat data, all values 20 give a pad of max(1, 1) = 1 and a range of 19..21.
                // All values 200 give a pad of 10 and a range of 190..210.
                double pad = Math.max(1.0, Math.abs(minY) * 0.05);
                // Both bounds are padded around the lower value
                double base = minY;
                if (Double.isNaN(configuredMinY)) {
                    minY = base - pad;
                }
                if (Double.isNaN(configuredMaxY)) {
                    maxY = base + pad;
                }
            } else {
                // Adds a 10% margin on each unconfigured side: data 10..30 has range 20, which
                // becomes 8..32.
                if (Double.isNaN(configuredMinY)) {
                    minY -= range * 0.1;
                }
                if (Double.isNaN(configuredMaxY)) {
                    maxY += range * 0.1;
                }
            }
        } else {
            // No numeric value and no configured pair, so a fixed 0..100 scale is used.
            minY = 0;
            maxY = 100;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (points.isEmpty()) return;

        float w = getWidth();
        float h = getHeight();
        float padLeft = compact ? dp(1) : dp(48);
        float padRight = compact ? dp(1) : dp(8);
        float padTop = compact ? dp(1) : dp(10);
        float padBottom = compact ? dp(1) : dp(24);
        
        // Clamped to at least 1 pixel so a tiny view never gives zero or negative plot sizes.
        float plotW = Math.max(1f, w - padLeft - padRight);
        float plotH = Math.max(1f, h - padTop - padBottom);
        
        long rangeX = Math.max(1L, maxX - minX);
        // Guards against a zero range, e.g. configured min equal to max, which would otherwise
        // divide by zero in yFor.
        double rangeY = Math.max(1e-6, maxY - minY);

        if (!compact) {
            drawAxes(canvas, padLeft, padTop, plotW, plotH, rangeX, rangeY);
        }

        // Draw area fill
        Path areaPath = new Path();
        // first marks that the next valid point opens a new closed shape; endX remembers the last
        // valid x so each shape can drop back to the baseline.
        boolean first = true;
        float endX = 0;
        for (DataPoint pt : points) {
            if (pt.isGap || Double.isNaN(pt.value)) {
                if (!first) {
                    // A gap closes the current shape down to the baseline at the last valid x.
                    areaPath.lineTo(endX, padTop + plotH);
                    areaPath.close();
                }
                first = true;
                continue;
            }
            float x = xFor(pt.time, padLeft, plotW, rangeX);
            float y = yFor(pt.value, padTop, plotH, rangeY);
            endX = x;
            
            if (first) {
                // Each shape starts on the baseline directly below its first point, so the fill
                // reaches the axis.
                areaPath.moveTo(x, padTop + plotH);
                areaPath.lineTo(x, y);
                first = false;
            } else {
                areaPath.lineTo(x, y);
            }
        }
        if (!first) {
            areaPath.lineTo(endX, padTop + plotH);
            areaPath.close();
        }
        // The area path is built either way; only the drawing is skipped when fill is disabled.
        if (fillEnabled) {
            canvas.drawPath(areaPath, areaPaint);
        }

        // Draw lines
        Path linePath = new Path();
        first = true;
        // -1 means "no earlier valid point". Real x values are at least padLeft, which is
        // positive, so the sentinel cannot collide.
        float lastX = -1, lastY = -1;
        
        for (DataPoint pt : points) {
            if (pt.isGap || Double.isNaN(pt.value)) {
                first = true;
                continue;
            }
            float x = xFor(pt.time, padLeft, plotW, rangeX);
            float y = yFor(pt.value, padTop, plotH, rangeY);
            
            if (first) {
                if (lastX >= 0) {
                    // The dashed gapPaint segment bridges from the last point before a gap to the
                    // first point after it.
                    canvas.drawLine(lastX, lastY, x, y, gapPaint);
                }
                linePath.moveTo(x, y);
                first = false;
            } else {
                linePath.lineTo(x, y);
            }
            lastX = x;
            lastY = y;
        }
        canvas.drawPath(linePath, linePaint);
    }

    private void drawAxes(Canvas canvas, float padLeft, float padTop, float plotW, float plotH, long rangeX, double rangeY) {
        int ySteps = 4;
        for (int i = 0; i <= ySteps; i++) {
            // i = 0 is the bottom line, matching minY; i = 4 is the top, matching minY + rangeY.
            float y = padTop + plotH - (i * plotH / ySteps);
            canvas.drawLine(padLeft, y, padLeft + plotW, y, gridPaint);
            double val = minY + (rangeY * i / ySteps);
            // One decimal in the default locale, so some locales show a comma separator.
            String text = String.format(Locale.getDefault(), "%.1f", val);
            canvas.drawText(text, dp(2), y + sp(3), textPaint);
        }

        // X axis labels (times)
        int xSteps = 3;
        String dateFormatString = "HH:mm";
        // Windows of at least 7 days show the date only, windows of at least 2 days show date and
        // hour, and shorter ones such as 24h show HH:mm.
        if (rangeX >= 604800000L) {
            dateFormatString = "dd.MM.";
        } else if (rangeX >= 172800000L) {
            dateFormatString = "dd.MM HH";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormatString, Locale.getDefault());
        for (int i = 0; i <= xSteps; i++) {
            // Four labels at 0, 1/3, 2/3 and the end of the window; the multiplication is done in
            // long before dividing.
            long t = minX + (i * rangeX / xSteps);
            String label = sdf.format(new Date(t));
            float tw = textPaint.measureText(label);
            float x = padLeft + (i * plotW / xSteps);
            
            // Centers the label on its tick, then clamps it so the first and last labels stay
            // inside the view.
            float textX = Math.max(0, Math.min(getWidth() - tw, x - tw / 2));
            canvas.drawText(label, textX, getHeight() - dp(3), textPaint);
        }
    }

    private float xFor(long time, float left, float plotW, long rangeX) {
        // Clamped to the window, so out-of-window times sit at the edges.
        long clamped = Math.max(minX, Math.min(maxX, time));
        return left + ((clamped - minX) * plotW / rangeX);
    }

    private float yFor(double value, float top, float plotH, double rangeY) {
        // Screen y grows downward, so the value is subtracted from the bottom edge. Values outside
        // configured bounds are not clamped and can draw past the plot area.
        return top + plotH - (float)((value - minY) * plotH / rangeY);
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private float sp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, getResources().getDisplayMetrics());
    }
}
