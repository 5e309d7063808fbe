/*
 * Shows one entity as a card with its current value in a header and a line chart of its recent
 * history below. The constructor reads the JSON config once into final fields and builds the
 * header and a HistoryChartView. onStateUpdated refreshes the title, unit and value text, then
 * redraws the chart from the cached history. While the view is attached to a window, a main-thread
 * runnable fetches history through HaClient once per refresh interval. A generation counter and
 * the attached flag make callbacks from detached or superseded requests do nothing, and a tap
 * opens a HistoryDialog when a client and entity id exist.
 */
package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.ha.HaClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatefulHistoryGraph extends LinearLayout implements StatefulWidget {
    private final String entityId;
    private final String configuredTitle;
    private final String configuredUnit;
    private final int decimals;
    private final long rangeMillis;
    private final long refreshIntervalMillis;
    private final HaClient haClient;
    private final TextView titleView;
    private final TextView valueView;
    private final HistoryChartView chart;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String displayName;
    private String unit;
    /**
     * Result of the last successful fetch, null until one succeeds; renderChart reuses it with a
     * fresh time window, so a state update never needs a new request.
     */
    private JSONArray cachedHistory;
    private double currentValue = Double.NaN;
    private boolean attached;
    private boolean historyLoading;
    /**
     * Bumped by every fetch and by detach; a callback applies its result only if the generation it
     * captured still matches.
     */
    private int requestGeneration;

    /**
     * clampRange keeps every history window between 15 minutes and 365 days.
     */
    private static final long MIN_RANGE_MS = 15L * 60L * 1000L;
    private static final long MAX_RANGE_MS = 365L * 24L * 60L * 60L * 1000L;

    /**
     * Reposts itself after each fetch, so one chain runs per attachment; the attached check ends
     * the chain if a post runs after detach.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override public void run() {
            if (!attached) return;
            loadHistory();
            handler.postDelayed(this, refreshIntervalMillis);
        }
    };

    public StatefulHistoryGraph(Context context, JSONObject cfg, HaClient client) {
        super(context);
        haClient = client;
        entityId = cfg.optString("entity_id", cfg.optString("entity", ""));
        configuredTitle = cfg.has("title") ? cfg.optString("title", "") : null;
        configuredUnit = cfg.has("unit") ? cfg.optString("unit", "") : null;
        // -1 means the raw state text is shown unformatted; a configured value is clamped to 0..6,
        // so 9 becomes 6.
        decimals = cfg.has("decimals") ? Math.max(0, Math.min(6, cfg.optInt("decimals", 1))) : -1;
        rangeMillis = parseRangeMillis(cfg);
        // Clamped to 1..60 minutes, so 0 gives 60000 ms and 120 gives 3600000 ms.
        long minutes = Math.max(1L, Math.min(60L, cfg.optLong("refresh_minutes", 5L)));
        refreshIntervalMillis = minutes * 60L * 1000L;

        displayName = UITheme.beautifyName(configuredTitle, entityId);
        unit = configuredUnit;
        int accent = UITheme.parseColorHex(cfg.optString("color", cfg.optString("line_color", "")), UITheme.accentColor);
        int background = UITheme.parseColorHex(cfg.optString("background_color", ""), UITheme.primaryColor);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = UITheme.getPaddingPx(context);
        setPadding(padding, padding, padding, padding);
        setBackgroundDrawable(UITheme.createFlatDrawable(context, background));
        setClickable(true);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView icon = new TextView(context);
        icon.setTypeface(UITheme.getMaterialSymbolTypeface(context));
        icon.setText(cfg.optString("icon", "\ue6e1"));
        icon.setTextColor(accent);
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaledSp(22));
        icon.setGravity(Gravity.CENTER);
        icon.setIncludeFontPadding(false);
        boolean showIcon = cfg.optBoolean("show_icon", true);
        icon.setVisibility(showIcon ? VISIBLE : GONE);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(34), ViewGroup.LayoutParams.WRAP_CONTENT);
        iconParams.rightMargin = dp(4);
        header.addView(icon, iconParams);

        LinearLayout text = new LinearLayout(context);
        text.setOrientation(VERTICAL);
        text.setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        titleView.setText(displayName);
        titleView.setTextColor(UITheme.textColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaledSp(14));
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setVisibility(cfg.optBoolean("show_title", true) ? VISIBLE : GONE);
        text.addView(titleView);

        valueView = new TextView(context);
        valueView.setText(I18n.tr("…"));
        valueView.setTextColor(withAlpha(UITheme.textColor, 0.78f));
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaledSp(12));
        valueView.setSingleLine(true);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        valueView.setVisibility(cfg.optBoolean("show_value", true) ? VISIBLE : GONE);
        text.addView(valueView);
        header.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        chart = new HistoryChartView(context);
        chart.setCompact(true);
        chart.setChartColor(accent);
        chart.setFillEnabled(cfg.optBoolean("fill", true));
        chart.setStrokeWidthDp((float) Math.max(0.5, Math.min(8.0, cfg.optDouble("stroke_width", 2.0))));
        double fillAlpha = cfg.optDouble("fill_alpha", 0.16);
        // Values up to 1.0 are fractions scaled to 0..255 (0.16 becomes 41, negatives become 0);
        // larger values are used as a raw alpha.
        chart.setFillAlpha((int) Math.round(fillAlpha <= 1.0 ? Math.max(0, fillAlpha) * 255 : fillAlpha));
        // A bound is passed only when its key is present; otherwise it is NaN.
        chart.setValueBounds(
                cfg.has("min_value") ? cfg.optDouble("min_value", Double.NaN) : Double.NaN,
                cfg.has("max_value") ? cfg.optDouble("max_value", Double.NaN) : Double.NaN
        );
        int chartHeight = Math.max(24, Math.min(160, cfg.optInt("chart_height", 52)));
        LinearLayout.LayoutParams chartParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(chartHeight));
        chartParams.topMargin = dp(5);
        addView(chart, chartParams);

        setOnClickListener(v -> {
            if (haClient == null || entityId.isEmpty()) return;
            new HistoryDialog(getContext(), entityId, displayName, currentValue, haClient).show();
        });
    }

    @Override public void onStateUpdated(String newState, JSONObject attrs) {
        if (configuredTitle == null && attrs != null) {
            String name = attrs.optString("friendly_name", "");
            if (!name.isEmpty()) {
                displayName = name;
                titleView.setText(displayName);
            }
        }
        if (configuredUnit == null && attrs != null) {
            unit = attrs.optString("unit_of_measurement", "");
        }

        // An empty or null state shows a dash; parsing then fails and is caught, leaving
        // currentValue NaN and the text unformatted.
        String displayed = (newState != null && !newState.isEmpty()) ? newState : "—";
        try {
            currentValue = Double.parseDouble(newState);
            // Formatting uses the device locale, so the decimal separator follows the user's
            // settings.
            if (decimals >= 0) displayed = String.format(Locale.getDefault(), "%." + decimals + "f", currentValue);
        } catch (Exception e) {
            currentValue = Double.NaN;
        }
        if (unit != null && !unit.isEmpty()) displayed = displayed + " " + unit;
        valueView.setText(displayed);
        renderChart();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Removing first keeps a repeated attach from starting a second refresh chain.
        handler.removeCallbacks(refreshRunnable);
        handler.post(refreshRunnable);
    }

    @Override protected void onDetachedFromWindow() {
        attached = false;
        // Invalidates any in-flight request so its callback is dropped, and clears historyLoading
        // so the next attach can fetch at once.
        requestGeneration++;
        historyLoading = false;
        handler.removeCallbacks(refreshRunnable);
        super.onDetachedFromWindow();
    }

    private void loadHistory() {
        // Only one request may be in flight; a tick that finds one running skips fetching.
        if (historyLoading || haClient == null || entityId.isEmpty()) return;
        historyLoading = true;
        int generation = ++requestGeneration;
        long end = System.currentTimeMillis();
        long start = end - rangeMillis;
        haClient.fetchHistory(entityId, start, end, new HaClient.HistoryCallback() {
            @Override public void onHistory(JSONArray states) {
                // A mismatch can only follow a detach, which already cleared historyLoading, so
                // returning here leaves nothing stuck.
                if (!attached || generation != requestGeneration) return;
                historyLoading = false;
                cachedHistory = states;
                // Uses the window captured when the request was made, so the chart matches the
                // data that was fetched.
                chart.setData(cachedHistory, start, end, currentValue);
            }

            @Override public void onError(Exception e) {
                if (!attached || generation != requestGeneration) return;
                historyLoading = false;
                // On failure the chart is redrawn from the previous cache, so older data stays
                // visible.
                renderChart();
            }
        });
    }

    private void renderChart() {
        long end = System.currentTimeMillis();
        chart.setData(cachedHistory, end - rangeMillis, end, currentValue);
    }

    private long parseRangeMillis(JSONObject cfg) {
        // An explicit hours key wins over time_range; 0.1 hours is 360000 ms, which is clamped up
        // to 15 minutes.
        if (cfg.has("hours")) return clampRange((long) (cfg.optDouble("hours", 24) * 60L * 60L * 1000L));
        // time_range takes precedence, then range, then the default "24h".
        String range = (cfg.optString("time_range", cfg.optString("range", "24h")).trim().toLowerCase(Locale.ROOT));
        if (range.isEmpty()) range = "24h";
        try {
            char suffix = range.charAt(range.length() - 1);
            double amount;
            long multiplier;
            // A trailing digit means a bare number of hours, so "6" gives 21600000 ms.
            if (Character.isDigit(suffix)) {
                amount = Double.parseDouble(range);
                multiplier = 60L * 60L * 1000L;
            } else {
                amount = Double.parseDouble(range.substring(0, range.length() - 1));
                // The suffix m means minutes, d days and w weeks; h or any other letter means
                // hours. So "30m" is 1800000 ms and "2w" is 1209600000 ms.
                multiplier = suffix == 'm' ? 60L * 1000L : suffix == 'd' ? 24L * 60L * 60L * 1000L : suffix == 'w' ? 7L * 24L * 60L * 60L * 1000L : 60L * 60L * 1000L;
            }
            return clampRange((long) (amount * multiplier));
        } catch (Exception ignore) {
            // Any parse failure, such as "abc" or a lone "d", falls back to 24 hours without
            // clamping.
            return 24L * 60L * 60L * 1000L;
        }
    }

    private long clampRange(long value) {
        return Math.max(MIN_RANGE_MS, Math.min(MAX_RANGE_MS, value));
    }

    private int withAlpha(int color, float alpha) {
        // Replaces only the alpha channel; 0.78 gives alpha 199.
        return Color.argb(Math.round(alpha * 255f), Color.red(color), Color.green(color), Color.blue(color));
    }

    private int dp(int value) {
        // The pixel size is truncated toward zero by the int cast.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float scaledSp(float value) {
        // Scales by the theme's global uiScale before the size is applied as sp.
        return value * UITheme.uiScale;
    }
}
