/*
 * Renders a card that plots the recent history of one or more entities as a mini graph, with a
 * header showing the first entity's current value. The constructor turns the config into
 * GraphSeries entries and builds the header, legend and graph views. It then seeds the values from
 * the activity's latest states. While the card is attached, a main-thread handler refetches every
 * series' history at a fixed interval. Live state pushes update the current value and colour of
 * the matching series. Every change redraws the graph over a window that ends at the current time.
 */
package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.MainActivity;
import net.torravo.home.rustyhama.ha.HaClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as a state observer while attached, so current values stay live between the
 * periodic history fetches.
 */
public class StatefulMiniGraphCard extends LinearLayout implements MainActivity.StateObserver {
    private final JSONObject config;
    private final HaClient haClient;
    private final long rangeMillis;
    private final long refreshMillis;
    private final MiniGraphView graph;
    /**
     * Order matters: index 0 drives the header icon colour, the title, the header value, the
     * threshold colouring and the details dialog.
     */
    private final ArrayList<GraphSeries> series = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself after each run, so one post starts a loop that ends only when attached
     * turns false or the callbacks are removed.
     */
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            if (!attached) return;
            loadHistories();
            handler.postDelayed(this, refreshMillis);
        }
    };
    private boolean attached;
    /**
     * Bumped by each history request and on detach. A history response is applied only if no newer
     * request or detach happened since it was issued.
     */
    private int generation;

    public StatefulMiniGraphCard(Context context, JSONObject config, HaClient haClient) {
        super(context);
        this.config = EntityCardSupport.copy(config);
        this.haClient = haClient;
        // Hours are clamped to at least 1, so 0 or a negative value gives a one-hour window; the
        // default 24 gives 24 * 3,600,000 = 86,400,000 ms.
        this.rangeMillis = Math.max(1, config.optLong("hours_to_show", 24)) * 60L * 60L * 1000L;
        // Seconds are clamped to at least 15, so update_interval 5 refreshes every 15,000 ms; the
        // default 300 gives 300,000 ms.
        this.refreshMillis = Math.max(15, config.optLong("update_interval", 300)) * 1000L;

        setOrientation(VERTICAL);
        // Grouped cards get no background or padding of their own.
        if (!config.optBoolean("group", false)) {
            setBackgroundDrawable(UITheme.createFlatDrawable(context, UITheme.primaryColor));
            int padding = UITheme.getPaddingPx(context);
            setPadding(padding, padding, padding, padding);
        }
        // Must run before the header is built, because the icon colour, the title and the value
        // label all read the first series.
        readSeries();

        JSONObject show = config.optJSONObject("show");
        boolean showName = show == null || show.optBoolean("name", true);
        // Hides the value only when show.state is boolean false or the string "false"; a missing
        // key becomes "null" and keeps it shown.
        boolean showState = show == null || !"false".equals(String.valueOf(show.opt("state")));
        boolean showIcon = show == null || show.optBoolean("icon", true);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        if (showIcon) {
            TextView icon = new TextView(context);
            icon.setTypeface(UITheme.getMaterialSymbolTypeface(context));
            icon.setText(config.optString("icon", "\ue6e1"));
            icon.setTextColor(series.isEmpty() ? UITheme.accentColor : series.get(0).color);
            icon.setTextSize(25);
            icon.setGravity(Gravity.CENTER);
            header.addView(icon, new LayoutParams(dp(36), dp(36)));
        }

        TextView title = new TextView(context);
        title.setText(config.optString("name", series.isEmpty() ? "Diagramm" : UITheme.beautifyName("", series.get(0).entityId)));
        title.setTextColor(UITheme.textColor);
        title.setTextSize(config.optInt("font_size_header", 14));
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        title.setVisibility(showName ? VISIBLE : GONE);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        if (showState && !series.isEmpty()) {
            GraphSeries first = series.get(0);
            first.legendView = new TextView(context);
            first.legendView.setText(I18n.tr("—"));
            first.legendView.setTextColor(first.color);
            // font_size is a percentage of 18sp: the default 100 gives 18sp, and 50 gives 9sp.
            first.legendView.setTextSize(config.optInt("font_size", 100) * 18f / 100f);
            first.legendView.setGravity(Gravity.END);
            header.addView(first.legendView);
        }
        addView(header);

        // The legend row appears only with two or more series, unless show.legend is false.
        if (series.size() > 1 && (show == null || show.optBoolean("legend", true))) {
            LinearLayout legend = new LinearLayout(context);
            legend.setOrientation(HORIZONTAL);
            for (GraphSeries graphSeries : series) {
                TextView label = new TextView(context);
                label.setText("● " + graphSeries.name);
                label.setTextColor(graphSeries.color);
                label.setTextSize(11);
                label.setSingleLine(true);
                // The first series already owns the header value label, so only later series are
                // bound to their legend label, which then gets colour updates from thresholds.
                if (series.indexOf(graphSeries) > 0) graphSeries.legendView = label;
                legend.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            addView(legend);
        }

        graph = new MiniGraphView(context);
        graph.configure(config);
        // Height in dp is clamped to 35..500, so 600 becomes 500 and 10 becomes 35.
        int height = Math.max(35, Math.min(500, config.optInt("height", 150)));
        addView(graph, new LayoutParams(LayoutParams.MATCH_PARENT, dp(height)));

        setClickable(true);
        setOnClickListener(view -> showDetails());
        updateStates();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (getContext() instanceof MainActivity) ((MainActivity) getContext()).addStateObserver(this);
        // Removing before posting keeps repeated attaches from running two refresh loops at once.
        handler.removeCallbacks(refresher);
        handler.post(refresher);
    }

    @Override protected void onDetachedFromWindow() {
        attached = false;
        // Invalidates in-flight history requests, so responses arriving after detach are dropped.
        generation++;
        handler.removeCallbacks(refresher);
        if (getContext() instanceof MainActivity) ((MainActivity) getContext()).removeStateObserver(this);
        super.onDetachedFromWindow();
    }

    @Override public void onStateChanged(String entityId, JSONObject state) {
        for (GraphSeries graphSeries : series) {
            // Only the first series with a matching entity id is updated, because of the break
            // below.
            if (!graphSeries.entityId.equals(entityId)) continue;
            applyState(graphSeries, state);
            render();
            break;
        }
    }

    private void readSeries() {
        Object entitiesValue = config.opt("entities");
        // A non-array entities value is treated as empty, which lets entity or entity_id supply a
        // single series instead.
        JSONArray entities = entitiesValue instanceof JSONArray ? (JSONArray) entitiesValue : new JSONArray();
        if (entities.length() == 0) {
            String single = config.optString("entity", config.optString("entity_id", ""));
            if (!single.isEmpty()) entities.put(single);
        }
        JSONArray extraColors = config.optJSONArray("line_color");
        int[] defaults = new int[] {UITheme.accentColor, 0xFF42A5F5, 0xFFFFA000, 0xFFAB47BC, 0xFF26A69A, 0xFFEF5350};
        JSONObject show = config.optJSONObject("show");
        for (int i = 0; i < entities.length(); i++) {
            Object item = entities.opt(i);
            JSONObject row = item instanceof JSONObject ? (JSONObject) item : new JSONObject();
            // Items may be plain entity id strings or objects with entity/entity_id. Items without
            // an id are skipped, so series indices can differ from entity indices.
            String entityId = item instanceof String ? (String) item : row.optString("entity", row.optString("entity_id", ""));
            if (entityId.isEmpty()) continue;
            GraphSeries graphSeries = new GraphSeries();
            graphSeries.entityId = entityId;
            graphSeries.name = row.optString("name", UITheme.beautifyName("", entityId));
            graphSeries.unit = row.optString("unit", config.optString("unit", ""));
            // Colour precedence is the row's color, then the line_color array entry at the same
            // index, then a line_color string shared by all series.
            String color = row.optString("color", extraColors == null ? config.optString("line_color", "") : extraColors.optString(i, ""));
            // Unparseable or empty colours fall back to the palette, cycling every six series: the
            // seventh entity reuses index 0's colour.
            graphSeries.color = UITheme.parseColorHex(color, defaults[i % defaults.length]);
            graphSeries.baseColor = graphSeries.color;
            // Threshold colouring is enabled only for the first entity, and only when it has no
            // explicit colour and color_thresholds is an array.
            graphSeries.thresholdColor = color.isEmpty() && i == 0 && config.optJSONArray("color_thresholds") != null;
            graphSeries.aggregateFunction = row.optString("aggregate_func", config.optString("aggregate_func", "avg"));
            graphSeries.showLine = row.optBoolean("show_line", true);
            // A row's show_fill overrides show.fill; fill defaults on, while points default off
            // unless show.points is true.
            graphSeries.showFill = row.optBoolean("show_fill", show == null || asBoolean(show.opt("fill"), true));
            graphSeries.showPoints = row.optBoolean("show_points", show != null && asBoolean(show.opt("points"), false));
            series.add(graphSeries);
        }
    }

    private void updateStates() {
        // Without the hosting activity there is no state cache, so values stay NaN until a state
        // change arrives.
        if (!(getContext() instanceof MainActivity)) return;
        MainActivity activity = (MainActivity) getContext();
        for (GraphSeries graphSeries : series) applyState(graphSeries, activity.getLatestState(graphSeries.entityId));
        render();
    }

    private void applyState(GraphSeries graphSeries, JSONObject state) {
        // A null state leaves the previous value and colours untouched.
        if (state == null) return;
        try {
            // Non-numeric states such as text statuses become NaN, which the header shows as a
            // dash and which skips threshold colouring.
            graphSeries.currentValue = Double.parseDouble(state.optString("state", ""));
        } catch (Exception ignored) {
            graphSeries.currentValue = Double.NaN;
        }
        if (graphSeries.thresholdColor && !Double.isNaN(graphSeries.currentValue)) {
            graphSeries.color = thresholdColor(graphSeries.currentValue, graphSeries.baseColor);
            if (graphSeries.legendView != null) graphSeries.legendView.setTextColor(graphSeries.color);
        }
        JSONObject attributes = state.optJSONObject("attributes");
        if (attributes != null) {
            // Attributes only fill in a unit or name that is still empty, so configured values
            // win.
            if (graphSeries.unit.isEmpty()) graphSeries.unit = attributes.optString("unit_of_measurement", "");
            if (graphSeries.name.isEmpty()) graphSeries.name = attributes.optString("friendly_name", graphSeries.entityId);
        }
        if (graphSeries.legendView != null && series.indexOf(graphSeries) == 0) {
            graphSeries.legendView.setText(formatState(graphSeries));
        }
    }

    private void loadHistories() {
        if (haClient == null || series.isEmpty()) return;
        // Every series in this batch shares one generation number. Any later batch or a detach
        // makes all of its responses stale.
        final int request = ++generation;
        long end = System.currentTimeMillis();
        long start = end - rangeMillis;
        for (GraphSeries graphSeries : series) {
            haClient.fetchHistory(graphSeries.entityId, start, end, new HaClient.HistoryCallback() {
                @Override public void onHistory(JSONArray stateItems) {
                    if (!attached || request != generation) return;
                    graphSeries.history = stateItems;
                    // Each series redraws as soon as its own history arrives, so partial data can
                    // show before all fetches finish.
                    render();
                }
                @Override public void onError(Exception exception) {
                    // Failures are ignored; the periodic refresh tries again.
                }
            });
        }
    }

    private void render() {
        long end = System.currentTimeMillis();
        // The window is recomputed from now on every render, so it slides forward even when no new
        // history is loaded.
        graph.setData(series, end - rangeMillis, end);
    }

    private void showDetails() {
        if (haClient == null || series.isEmpty()) return;
        GraphSeries first = series.get(0);
        new HistoryDialog(getContext(), first.entityId, first.name, first.currentValue, haClient).show();
    }

    private String formatState(GraphSeries graphSeries) {
        if (Double.isNaN(graphSeries.currentValue)) return "—";
        // Defaults to one decimal and clamps negatives to zero. A value of 21.456 with unit °C
        // gives "21.5 °C", with the decimal separator following I18n.locale().
        int decimals = config.has("decimals") ? config.optInt("decimals", 1) : 1;
        return String.format(I18n.locale(), "%." + Math.max(0, decimals) + "f%s%s",
            graphSeries.currentValue, graphSeries.unit.isEmpty() ? "" : " ", graphSeries.unit);
    }

    private boolean asBoolean(Object value, boolean fallback) {
        if (value instanceof Boolean) return (Boolean) value;
        // Accepts the strings "true" or "false" in any case; anything else, null included, gives
        // the fallback.
        if ("true".equalsIgnoreCase(String.valueOf(value))) return true;
        if ("false".equalsIgnoreCase(String.valueOf(value))) return false;
        return fallback;
    }

    /**
     * Picks the colour of the highest threshold not above the value. With thresholds 0, 20 and 30
     * and a value of 25, the colour for 20 wins. A value below every threshold keeps the fallback.
     * On equal thresholds, the later entry wins.
     */
    private int thresholdColor(double value, int fallback) {
        JSONArray thresholds = config.optJSONArray("color_thresholds");
        if (thresholds == null) return fallback;
        int color = fallback;
        double bestThreshold = -Double.MAX_VALUE;
        for (int i = 0; i < thresholds.length(); i++) {
            JSONObject threshold = thresholds.optJSONObject(i);
            if (threshold == null || !threshold.has("value")) continue;
            double thresholdValue = threshold.optDouble("value", Double.NaN);
            if (!Double.isNaN(thresholdValue) && value >= thresholdValue && thresholdValue >= bestThreshold) {
                bestThreshold = thresholdValue;
                // An unparseable colour keeps whatever colour was chosen so far.
                color = UITheme.parseColorHex(threshold.optString("color", ""), color);
            }
        }
        return color;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    static final class GraphSeries {
        String entityId;
        String name;
        String unit;
        String aggregateFunction = "avg";
        int color;
        int baseColor;
        boolean thresholdColor;
        boolean showLine = true;
        boolean showFill = true;
        boolean showPoints;
        double currentValue = Double.NaN;
        JSONArray history;
        TextView legendView;
    }
}
