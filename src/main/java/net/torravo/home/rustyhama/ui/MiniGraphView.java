package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;

import net.torravo.home.rustyhama.ha.HaTimestamp;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The graph of a mini graph card: each series' history over the window, grouped into
 * points_per_hour buckets by the series' aggregate function.
 */
public class MiniGraphView extends View {

    // Per drawn series: its colour, flags and the {time, value} points of each bucket.
    final ArrayList<StatefulMiniGraphCard.GraphSeries> drawnSeries = new ArrayList<>();
    final ArrayList<ArrayList<double[]>> points = new ArrayList<>();

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double pointsPerHour = 0.5;
    private long windowStart;
    private long windowEnd = 1L;
    private double minY;
    private double maxY;

    public MiniGraphView(Context context) {
        super(context);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(dp(2));
        fillPaint.setStyle(Paint.Style.FILL);
        pointPaint.setStyle(Paint.Style.FILL);
    }

    public void configure(JSONObject config) {
        pointsPerHour = Math.max(0.01, config.optDouble("points_per_hour", 0.5));
        linePaint.setStrokeWidth(dp((float) config.optDouble("line_width", 2)));
        invalidate();
    }

    public void setData(ArrayList<StatefulMiniGraphCard.GraphSeries> series, long start, long end) {
        windowStart = Math.min(start, end - 1L);
        windowEnd = Math.max(end, windowStart + 1L);
        drawnSeries.clear();
        points.clear();
        minY = Double.MAX_VALUE;
        maxY = -Double.MAX_VALUE;
        for (StatefulMiniGraphCard.GraphSeries graphSeries : series) {
            ArrayList<double[]> seriesPoints = bucket(graphSeries);
            for (double[] point : seriesPoints) {
                minY = Math.min(minY, point[1]);
                maxY = Math.max(maxY, point[1]);
            }
            drawnSeries.add(graphSeries);
            points.add(seriesPoints);
        }
        if (minY > maxY) {
            minY = 0;
            maxY = 1;
        } else if (maxY - minY < 1e-6) {
            minY -= 1;
            maxY += 1;
        }
        invalidate();
    }

    private ArrayList<double[]> bucket(StatefulMiniGraphCard.GraphSeries graphSeries) {
        long bucketMillis = Math.max(60000L, (long) (3600000L / pointsPerHour));
        int bucketCount = (int) Math.max(1, Math.min(2000, (windowEnd - windowStart + bucketMillis - 1) / bucketMillis));
        ArrayList<ArrayList<Double>> buckets = new ArrayList<>();
        for (int i = 0; i < bucketCount; i++) buckets.add(new ArrayList<>());

        double before = Double.NaN;
        JSONArray history = graphSeries.history != null ? graphSeries.history.optJSONArray(0) : null;
        for (int i = 0; history != null && i < history.length(); i++) {
            JSONObject item = history.optJSONObject(i);
            if (item == null) continue;
            long time = HaTimestamp.parseMillis(item.optString("last_changed", item.optString("last_updated", "")));
            double value;
            try {
                value = Double.parseDouble(item.optString("state", ""));
            } catch (Exception e) {
                continue;
            }
            if (time <= 0 || time > windowEnd || Double.isNaN(value) || Double.isInfinite(value)) continue;
            if (time < windowStart) {
                before = value;
            } else {
                buckets.get((int) Math.min(bucketCount - 1, (time - windowStart) / bucketMillis)).add(value);
            }
        }

        // A bucket without a state change keeps the value the entity held before it.
        ArrayList<double[]> result = new ArrayList<>();
        double last = before;
        for (int i = 0; i < bucketCount; i++) {
            ArrayList<Double> values = buckets.get(i);
            double value = values.isEmpty() ? last : aggregate(graphSeries.aggregateFunction, values);
            if (!Double.isNaN(value)) {
                result.add(new double[] {windowStart + i * bucketMillis, value});
                last = values.isEmpty() ? last : values.get(values.size() - 1);
            }
        }
        double current = !Double.isNaN(graphSeries.currentValue) ? graphSeries.currentValue : last;
        if (!Double.isNaN(current)) result.add(new double[] {windowEnd, current});
        return result;
    }

    private static double aggregate(String function, ArrayList<Double> values) {
        double result = "min".equals(function) ? Double.MAX_VALUE : "max".equals(function) ? -Double.MAX_VALUE : 0;
        for (double value : values) {
            if ("min".equals(function)) result = Math.min(result, value);
            else if ("max".equals(function)) result = Math.max(result, value);
            else result += value;
        }
        if ("first".equals(function)) return values.get(0);
        if ("last".equals(function)) return values.get(values.size() - 1);
        if ("min".equals(function) || "max".equals(function) || "sum".equals(function)) return result;
        return result / values.size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = linePaint.getStrokeWidth();
        float width = Math.max(1f, getWidth() - 2 * inset);
        float height = Math.max(1f, getHeight() - 2 * inset);
        for (int s = 0; s < points.size(); s++) {
            StatefulMiniGraphCard.GraphSeries graphSeries = drawnSeries.get(s);
            ArrayList<double[]> seriesPoints = points.get(s);
            if (seriesPoints.isEmpty()) continue;
            float[] xs = new float[seriesPoints.size()];
            float[] ys = new float[seriesPoints.size()];
            Path line = new Path();
            for (int i = 0; i < xs.length; i++) {
                xs[i] = inset + (float) ((seriesPoints.get(i)[0] - windowStart) * width / (windowEnd - windowStart));
                ys[i] = inset + height - (float) ((seriesPoints.get(i)[1] - minY) * height / (maxY - minY));
                if (i == 0) line.moveTo(xs[i], ys[i]); else line.lineTo(xs[i], ys[i]);
            }
            if (graphSeries.showFill) {
                Path fill = new Path(line);
                fill.lineTo(xs[xs.length - 1], inset + height);
                fill.lineTo(xs[0], inset + height);
                fill.close();
                fillPaint.setColor(graphSeries.color);
                fillPaint.setAlpha(40);
                canvas.drawPath(fill, fillPaint);
            }
            if (graphSeries.showLine) {
                linePaint.setColor(graphSeries.color);
                canvas.drawPath(line, linePaint);
            }
            if (graphSeries.showPoints) {
                pointPaint.setColor(graphSeries.color);
                for (int i = 0; i < xs.length; i++) canvas.drawCircle(xs[i], ys[i], inset * 1.5f, pointPaint);
            }
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
