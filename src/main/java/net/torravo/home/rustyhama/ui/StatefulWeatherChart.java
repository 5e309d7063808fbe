/*
 * Shows a Home Assistant weather entity as a card with current conditions, an optional clock, a
 * grid of extra readings and a forecast chart. Readings come from the hosting MainActivity's
 * latest-state store, and forecasts come through HaClient. The shared fields weatherState,
 * forecasts and forecastLoading are updated by state callbacks, forecast replies and timers on the
 * main-looper handler. Every change calls render, which discards all child views and builds them
 * again. Attaching registers the secondary sensors, forces a forecast fetch and starts the refresh
 * timers, and detaching stops them. The nested icon and chart views draw through the static
 * painting helpers at the end of the class.
 */
package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.MainActivity;
import net.torravo.home.rustyhama.ha.HaClient;
import net.torravo.home.rustyhama.ha.HaTimestamp;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatefulWeatherChart extends LinearLayout implements StatefulWidget {
    /**
     * Period of the self-reposting forecast timer: 30 × 60,000 = 1,800,000 ms. This is far above
     * the 60 s throttle in requestForecast, so timed requests are never throttled away.
     */
    private static final long FORECAST_REFRESH_MS = 30 * 60_000L;
    private final JSONObject config;
    private final JSONObject forecastConfig;
    private final JSONObject unitsConfig;
    private final HaClient haClient;
    private final String entityId;
    private final int primaryColor;
    private final int textColor;
    private final int secondaryTextColor;
    private final int accentColor;
    private final float uiScale;
    private final Locale locale;
    private final boolean animatedIcons;
    private final String iconStyle;
    /**
     * Bound to the main looper, so both timer Runnables run on the UI thread, where view
     * rebuilding must happen.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A set, so a sensor configured under two keys is stored once. It never contains the main
     * entity.
     */
    private final Set<String> secondaryEntities = new HashSet<>();
    /**
     * Latest snapshot of the main entity. While it is null, render shows only the loading text.
     */
    private JSONObject weatherState;
    /**
     * Replaced only by a non-empty reply or an attribute fallback, so a later empty reply keeps
     * the previous forecast on screen.
     */
    private JSONArray forecasts = new JSONArray();
    /**
     * Set while a fetch is in flight. Even forced requests are dropped while it is set, so at most
     * one fetch runs at a time.
     */
    private boolean forecastLoading;
    /**
     * Wall-clock time of the last fetch started. Non-forced requests within 60,000 ms of it are
     * skipped.
     */
    private long lastForecastRequest;
    /**
     * Guards against registering twice across repeated attach calls, and against unregistering
     * when nothing was registered.
     */
    private boolean secondaryRegistered;

    /**
     * Asks for a non-forced refresh, then reposts itself, so the chain runs until
     * onDetachedFromWindow removes it.
     */
    private final Runnable forecastRefresh = new Runnable() {
        @Override
        public void run() {
            requestForecast(false);
            handler.postDelayed(this, FORECAST_REFRESH_MS);
        }
    };

    /**
     * Rebuilds the card so the clock text advances, then schedules the next tick aligned to the
     * clock boundary.
     */
    private final Runnable clockRefresh = new Runnable() {
        @Override
        public void run() {
            render();
            scheduleClock();
        }
    };

    /**
     * Every JSON section falls back to an empty object, so later optX lookups never meet null.
     * Theme values are copied once here, so a later theme change is not picked up by an existing
     * card.
     */
    public StatefulWeatherChart(Context context, JSONObject config, HaClient haClient) {
        super(context);
        this.config = config == null ? new JSONObject() : config;
        this.forecastConfig = this.config.optJSONObject("forecast") == null ? new JSONObject() : this.config.optJSONObject("forecast");
        this.unitsConfig = this.config.optJSONObject("units") == null ? new JSONObject() : this.config.optJSONObject("units");
        this.haClient = haClient;
        // The key "entity" wins over "entity_id". With neither key set the id is empty, and
        // requestForecast and latestState then do nothing.
        this.entityId = this.config.optString("entity", this.config.optString("entity_id", ""));
        this.primaryColor = UITheme.primaryColor;
        this.textColor = UITheme.textColor;
        // The secondary text color is 66% text color and 34% card color. For example, white on
        // black gives 168 in each channel.
        this.secondaryTextColor = blend(textColor, primaryColor, 0.66f);
        this.accentColor = UITheme.accentColor;
        this.uiScale = UITheme.uiScale;
        // A configured "locale" such as "de-AT" wins; otherwise the app's I18n language is used.
        // Only "de" and "fr" change any labels.
        this.locale = localeFor(this.config.optString("locale", I18n.locale().getLanguage()));
        this.animatedIcons = this.config.optBoolean("animated_icons", false);
        this.iconStyle = this.config.optString("icon_style", "style1");
        // sun.sun is always watched, because isNight and the sunrise and sunset rows read it.
        addSecondaryEntity("sun.sun");
        addSecondaryEntity(this.config.optString("temp", ""));
        addSecondaryEntity(this.config.optString("press", ""));
        addSecondaryEntity(this.config.optString("humid", ""));
        addSecondaryEntity(this.config.optString("uv", ""));
        // The same "precip" then "precipitation" lookup is repeated in addAttributesSection; both
        // must agree or the watched sensor and the shown sensor differ.
        addSecondaryEntity(this.config.optString("precip", this.config.optString("precipitation", "")));
        addSecondaryEntity(this.config.optString("winddir", ""));
        addSecondaryEntity(this.config.optString("windspeed", ""));
        addSecondaryEntity(this.config.optString("feels_like", ""));
        addSecondaryEntity(this.config.optString("dew_point", ""));
        addSecondaryEntity(this.config.optString("wind_gust_speed", ""));
        addSecondaryEntity(this.config.optString("visibility", ""));
        addSecondaryEntity(this.config.optString("description", ""));

        setOrientation(VERTICAL);
        int padding = UITheme.getPaddingPx(context);
        setPadding(padding, padding, padding, padding);
        setBackground(cardBackground());
        setClipToPadding(false);
        // Renders once right away, so the card shows its loading text before it is attached.
        render();
    }

    /**
     * The arguments are not used. The main entity's snapshot is read again from the activity, and
     * render re-reads every secondary sensor. The forecast request that follows is throttled to
     * one per minute.
     */
    @Override
    public void onStateUpdated(String state, JSONObject attributes) {
        JSONObject latest = latestState(this.entityId);
        if (latest != null) {
            weatherState = latest;
        }
        render();
        requestForecast(false);
    }

    /**
     * Order matters. Registration comes first, so secondary sensors are known before the first
     * render. The forced fetch bypasses the one-minute throttle. The timers are removed before
     * they are reposted, so a second attach does not start a second chain.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerSecondaryEntities();
        JSONObject latest = latestState(entityId);
        if (latest != null) {
            weatherState = latest;
        }
        render();
        requestForecast(true);
        handler.removeCallbacks(forecastRefresh);
        handler.postDelayed(forecastRefresh, FORECAST_REFRESH_MS);
        scheduleClock();
    }

    /**
     * Stops both timer chains and the secondary registrations before the view leaves the window. A
     * reply already in flight can still call render afterwards.
     */
    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(forecastRefresh);
        handler.removeCallbacks(clockRefresh);
        unregisterSecondaryEntities();
        super.onDetachedFromWindow();
    }

    // A shown clock is drawn again at the start of each minute, or second with show_time_seconds.
    private void scheduleClock() {
        // Any pending tick is cleared first, so calls from render paths never stack up several
        // clock chains.
        handler.removeCallbacks(clockRefresh);
        if (config.optBoolean("show_time", false)) {
            long step = config.optBoolean("show_time_seconds", false) ? 1000L : 60_000L;
            // The delay reaches the next boundary, not a full step. For example, at 42,500 ms past
            // a minute the next tick comes 60,000 − 42,500 = 17,500 ms later, right at the minute
            // change.
            handler.postDelayed(clockRefresh, step - System.currentTimeMillis() % step);
        }
    }

    /**
     * Skipped without a client, without an entity, or while a fetch is pending. Non-forced calls
     * are also skipped within 60 s of the last one, so frequent state updates fetch at most once a
     * minute.
     */
    private void requestForecast(boolean force) {
        if (haClient == null || entityId.isEmpty() || forecastLoading) {
            return;
        }
        long now = System.currentTimeMillis();
        if (!force && now - lastForecastRequest < 60_000L) {
            return;
        }
        forecastLoading = true;
        // The timestamp is stored when the request starts, not when it ends, so a slow or failed
        // request still holds off the next non-forced request.
        lastForecastRequest = now;
        // The "type" value, for example "daily" or "hourly", is passed through to the service. The
        // chart also reads it to pick the date format and the autoscroll rule.
        String type = forecastConfig.optString("type", "daily");
        haClient.fetchWeatherForecast(entityId, type, new HaClient.JsonCallback() {
            @Override
            public void onResult(JSONObject response) {
                // Cleared before render, so the "Loading forecast…" text does not reappear once a
                // reply has arrived.
                forecastLoading = false;
                JSONArray extracted = extractForecast(response);
                if (extracted.length() > 0) {
                    forecasts = extracted;
                }
                render();
            }

            @Override
            public void onError(Exception error) {
                forecastLoading = false;
                // On error, a "forecast" array in the entity's own attributes is used if one
                // exists. Otherwise the old forecasts stay.
                JSONArray fallback = weatherAttributes().optJSONArray("forecast");
                if (fallback != null) {
                    forecasts = fallback;
                }
                render();
            }
        });
    }

    /**
     * Accepts three reply shapes, tried in order: a "service_response" wrapper, a "response"
     * wrapper, and then the bare object. Inside that root, the list keyed by the entity id is
     * preferred over a top-level "forecast". Any other shape gives an empty array, which the
     * caller treats as "keep the previous forecast".
     */
    private JSONArray extractForecast(JSONObject response) {
        if (response == null) {
            return new JSONArray();
        }
        JSONObject root = response.optJSONObject("service_response");
        if (root == null) {
            root = response.optJSONObject("response");
        }
        if (root == null) {
            root = response;
        }
        JSONObject entityResult = root.optJSONObject(entityId);
        if (entityResult != null && entityResult.optJSONArray("forecast") != null) {
            return entityResult.optJSONArray("forecast");
        }
        JSONArray direct = root.optJSONArray("forecast");
        return direct != null ? direct : new JSONArray();
    }

    /**
     * Builds the card from scratch each time, so every section reflects the current fields. The
     * cost is that every child view, including animated icons, is recreated on each update or
     * clock tick.
     */
    private void render() {
        removeAllViews();
        if (weatherState == null) {
            // The loading text is the only content until weatherState is set. This happens either
            // when the context is not a MainActivity or when the entity has no snapshot yet.
            TextView loading = textView(local("Lade Wetterdaten…", "Loading weather…", "Chargement de la météo…"), 15, textColor, Gravity.CENTER);
            loading.setPadding(dp(8), dp(24), dp(8), dp(24));
            addView(loading);
            return;
        }

        String title = config.optString("title", "");
        if (!title.isEmpty()) {
            TextView header = textView(title, 18, textColor, Gravity.START);
            header.setPadding(dp(4), 0, dp(4), dp(6));
            addView(header);
        }

        // The main and attribute sections are on unless turned off. The title, clock, feels-like
        // row and last-changed line are off unless turned on.
        if (config.optBoolean("show_main", true)) {
            addMainSection();
        }
        if (config.optBoolean("show_attributes", true)) {
            addAttributesSection();
        }

        // The chart height defaults to 180 dp. icons_size is clamped to at least 18 dp here, as it
        // is in addMainSection.
        if (forecasts.length() > 0) {
            addView(new WeatherForecastView(getContext(), forecasts, forecastConfig, weatherAttributes(), unitsConfig,
                    locale, iconStyle, config.optBoolean("autoscroll", false), animatedIcons,
                    Math.max(18, config.optInt("icons_size", 25)), textColor, secondaryTextColor),
                    new LayoutParams(LayoutParams.MATCH_PARENT, dp((float) forecastConfig.optDouble("chart_height", 180))));
        } else if (forecastLoading) {
            // Shown only while the first fetch is pending and no forecast exists. After an error
            // with no attribute fallback, the chart area is left out entirely.
            TextView loading = textView(local("Lade Vorhersage…", "Loading forecast…", "Chargement des prévisions…"), 13, secondaryTextColor, Gravity.CENTER);
            loading.setPadding(0, dp(18), 0, dp(18));
            addView(loading);
        }

        if (config.optBoolean("show_last_changed", false)) {
            addView(lastChangedView());
        }
    }

    /**
     * Lays out icon, labels and optional clock in one row. The labels take all remaining width,
     * which pushes the clock to the right edge.
     */
    private void addMainSection() {
        JSONObject attrs = weatherAttributes();
        LinearLayout main = new LinearLayout(getContext());
        main.setOrientation(HORIZONTAL);
        main.setGravity(Gravity.CENTER_VERTICAL);
        main.setPadding(dp(8), dp(2), dp(8), dp(8));

        // The main icon is twice the forecast icon size. For example, icons_size 25 gives 50 dp,
        // and icons_size 10 is clamped to 18 and gives 36 dp.
        int iconSide = Math.max(18, config.optInt("icons_size", 25)) * 2;
        // A missing state becomes "exceptional", which drawWeatherIcon draws as a red warning
        // circle. The night flag comes from sun.sun, unlike the forecast icons, which are always
        // drawn for day.
        WeatherIconView icon = new WeatherIconView(getContext(), weatherState.optString("state", "exceptional"),
                isNight(), iconStyle, animatedIcons);
        main.addView(icon, new LayoutParams(dp(iconSide), dp(iconSide)));

        LinearLayout labels = new LinearLayout(getContext());
        labels.setOrientation(VERTICAL);
        labels.setPadding(dp(10), 0, 0, 0);

        if (config.optBoolean("show_temperature", true)) {
            // A configured "temp" sensor wins over the entity's "temperature" attribute. For
            // example, "21.46" is shown as "21.5" followed by the temperature_unit attribute or
            // "°C".
            String temperature = stateOrAttribute("temp", "temperature");
            if (!temperature.isEmpty()) {
                labels.addView(textView(formatNumber(temperature, false) + attrs.optString("temperature_unit", "°C"),
                        config.optInt("current_temp_size", 28), textColor, Gravity.START));
            }
        }
        if (config.optBoolean("show_current_condition", true)) {
            // The raw condition is always shown when enabled, even if empty, and is translated
            // only for German and French.
            labels.addView(textView(conditionName(weatherState.optString("state", "")), 18, secondaryTextColor, Gravity.START));
        }
        if (config.optBoolean("show_feels_like", false)) {
            String feelsLike = stateOrAttribute("feels_like", "apparent_temperature");
            if (!feelsLike.isEmpty()) {
                labels.addView(textView(local("Gefühlt ", "Feels like ", "Ressenti ") + formatNumber(feelsLike, false)
                        + attrs.optString("temperature_unit", "°C"), 12, secondaryTextColor, Gravity.START));
            }
        }
        if (config.optBoolean("show_description", false)) {
            String description = sensorState(config.optString("description", ""));
            if (!description.isEmpty()) {
                labels.addView(textView(description, 12, secondaryTextColor, Gravity.START));
            }
        }
        main.addView(labels, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        if (config.optBoolean("show_time", false)) {
            main.addView(clockBlock());
        }
        addView(main);
    }

    /**
     * The time is captured when render runs, so it advances only because clockRefresh calls render
     * again at each boundary.
     */
    private View clockBlock() {
        LinearLayout clock = new LinearLayout(getContext());
        clock.setOrientation(VERTICAL);
        clock.setGravity(Gravity.END);
        Date now = new Date();
        boolean seconds = config.optBoolean("show_time_seconds", false);
        boolean twelveHour = config.optBoolean("use_12hour_format", false);
        // Patterns: 24-hour "HH:mm" or "HH:mm:ss", and 12-hour "h:mm a" or "h:mm:ss a" with the
        // locale's AM/PM marker.
        String pattern = twelveHour ? (seconds ? "h:mm:ss a" : "h:mm a") : (seconds ? "HH:mm:ss" : "HH:mm");
        clock.addView(textView(new SimpleDateFormat(pattern, locale).format(now), config.optInt("time_size", 26), textColor, Gravity.END));
        if (config.optBoolean("show_day", false)) {
            clock.addView(textView(new SimpleDateFormat("EEEE", locale).format(now), config.optInt("day_date_size", 15), secondaryTextColor, Gravity.END));
        }
        if (config.optBoolean("show_date", false)) {
            // The date pattern is fixed to day.month.year in every locale. Only the weekday name
            // above it follows the locale.
            clock.addView(textView(new SimpleDateFormat("dd.MM.yyyy", locale).format(now), config.optInt("day_date_size", 15), secondaryTextColor, Gravity.END));
        }
        return clock;
    }

    /**
     * Builds three equal-width columns: humidity, pressure, precipitation, dew point and
     * visibility on the left; UV and sun times in the middle; wind on the right. Each row appears
     * only when enabled and when a value is found.
     */
    private void addAttributesSection() {
        JSONObject attrs = weatherAttributes();
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(1), dp(8), dp(8));

        LinearLayout leftColumn = attributeColumn();
        if (config.optBoolean("show_humidity", true)) {
            String value = stateOrAttribute("humid", "humidity");
            if (!value.isEmpty()) {
                // Values go through formatNumber, so a humidity of "64,7" becomes "64.7 %" with
                // the separator of the default locale.
                addAttribute(leftColumn, "water_drop", formatNumber(value, false) + " %");
            }
        }
        if (config.optBoolean("show_pressure", true)) {
            String value = stateOrAttribute("press", "pressure");
            if (!value.isEmpty()) {
                addAttribute(leftColumn, "speed", formatPressure(value, attrs.optString("pressure_unit", "hPa")));
            }
        }
        if (config.optBoolean("show_precipitation", true)) {
            // Looked up here rather than through stateOrAttribute, because the entity id is also
            // needed to read the sensor's own unit.
            String entity = config.optString("precip", config.optString("precipitation", ""));
            String value = sensorState(entity);
            if (value.isEmpty()) {
                Object fallback = attrs.opt("precipitation");
                // JSONObject.NULL is checked separately because String.valueOf on it would print
                // the word "null".
                value = fallback == null || fallback == JSONObject.NULL ? "" : String.valueOf(fallback);
            }
            if (!value.isEmpty()) {
                // Unit precedence: the sensor's unit_of_measurement, then the weather entity's
                // precipitation_unit, then "mm".
                String unit = sensorUnit(entity, attrs.optString("precipitation_unit", "mm"));
                addAttribute(leftColumn, "rainy", formatNumber(value, false) + " " + unit);
            }
        }
        if (config.optBoolean("show_dew_point", false)) {
            String value = stateOrAttribute("dew_point", "dew_point");
            if (!value.isEmpty()) {
                addAttribute(leftColumn, "dew_point", formatNumber(value, false) + " " + attrs.optString("temperature_unit", "°C"));
            }
        }
        if (config.optBoolean("show_visibility", false)) {
            String value = stateOrAttribute("visibility", "visibility");
            if (!value.isEmpty()) {
                addAttribute(leftColumn, "visibility", formatNumber(value, false) + " " + attrs.optString("visibility_unit", "km"));
            }
        }
        row.addView(leftColumn, weightedParams());

        LinearLayout middleColumn = attributeColumn();
        if (config.optBoolean("show_uv", true)) {
            String value = sensorState(config.optString("uv", ""));
            if (value.isEmpty()) {
                Object fallback = attrs.opt("uv_index");
                value = fallback == null || fallback == JSONObject.NULL ? "" : String.valueOf(fallback);
            }
            if (!value.isEmpty()) {
                addAttribute(middleColumn, "sunny", "UV: " + formatNumber(value, false));
            }
        }
        if (config.optBoolean("show_sun", true)) {
            // Both times come from sun.sun attributes. Unparseable or missing timestamps are
            // dropped rather than shown as raw text.
            JSONObject sun = latestState("sun.sun");
            JSONObject sunAttrs = sun == null ? null : sun.optJSONObject("attributes");
            if (sunAttrs != null) {
                String rising = formatTimestamp(sunAttrs.optString("next_rising", ""));
                String setting = formatTimestamp(sunAttrs.optString("next_setting", ""));
                if (!rising.isEmpty()) {
                    addAttribute(middleColumn, "wb_twilight", rising);
                }
                if (!setting.isEmpty()) {
                    addAttribute(middleColumn, "wb_twilight", setting);
                }
            }
        }
        row.addView(middleColumn, weightedParams());

        LinearLayout rightColumn = attributeColumn();
        // Read before the flag check because the same bearing feeds both the arrow glyph and the
        // compass text.
        String windDirection = stateOrAttribute("winddir", "wind_bearing");
        if (config.optBoolean("show_wind_direction", true) && !windDirection.isEmpty()) {
            addAttribute(rightColumn, windArrowIcon(windDirection), windDirection(windDirection));
        }
        String windSpeed = stateOrAttribute("windspeed", "wind_speed");
        if (config.optBoolean("show_wind_speed", true) && !windSpeed.isEmpty()) {
            addAttribute(rightColumn, "air", formatSpeed(windSpeed, attrs.optString("wind_speed_unit", "km/h")));
        }
        if (config.optBoolean("show_wind_gust_speed", false)) {
            String gust = stateOrAttribute("wind_gust_speed", "wind_gust_speed");
            if (!gust.isEmpty()) {
                addAttribute(rightColumn, "airwave", formatSpeed(gust, attrs.optString("wind_speed_unit", "km/h")));
            }
        }
        row.addView(rightColumn, weightedParams());
        addView(row);
    }

    /**
     * Vertically centered so that columns with fewer rows line up against taller neighbours.
     */
    private LinearLayout attributeColumn() {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(VERTICAL);
        column.setGravity(Gravity.CENTER_VERTICAL);
        return column;
    }

    /**
     * Each row is a glyph drawn in the theme's symbol typeface in a fixed 27×25 dp box, followed
     * by the value text. The fixed box keeps values aligned across rows.
     */
    private void addAttribute(LinearLayout column, String symbolName, String value) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView icon = textView(materialSymbol(symbolName), 20, textColor, Gravity.CENTER);
        icon.setTypeface(UITheme.getMaterialSymbolTypeface(getContext()));
        row.addView(icon, new LayoutParams(dp(27), dp(25)));
        row.addView(textView(value, 14, secondaryTextColor, Gravity.START));
        column.addView(row);
    }

    /**
     * Converts last_changed to elapsed whole minutes. A missing or unparseable time shows as 0,
     * and a time in the future is clamped to 0. From 60 minutes on, whole hours are shown. For
     * example, 125 minutes gives "2 hours ago", because of integer division.
     */
    private TextView lastChangedView() {
        long changed = HaTimestamp.parseMillis(weatherState.optString("last_changed", ""));
        long minutes = changed <= 0 ? 0 : Math.max(0, (System.currentTimeMillis() - changed) / 60_000L);
        String text;
        if (locale.getLanguage().equals("de")) {
            text = minutes < 60 ? "vor " + minutes + " Minuten" : "vor " + (minutes / 60) + " Stunden";
        } else if (locale.getLanguage().equals("fr")) {
            text = minutes < 60 ? "il y a " + minutes + " min" : "il y a " + (minutes / 60) + " h";
        } else {
            text = minutes < 60 ? minutes + " minutes ago" : (minutes / 60) + " hours ago";
        }
        TextView view = textView(text, 12, secondaryTextColor, Gravity.START);
        view.setPadding(dp(8), dp(4), dp(8), 0);
        return view;
    }

    /**
     * Never returns null. When attributes are missing a fresh empty object is returned, so
     * anything written to it is lost.
     */
    private JSONObject weatherAttributes() {
        JSONObject attributes = weatherState == null ? null : weatherState.optJSONObject("attributes");
        return attributes == null ? new JSONObject() : attributes;
    }

    /**
     * A dedicated sensor wins when its state is usable. Otherwise the named attribute of the
     * weather entity is used. For example, with no "humid" key the empty id makes latestState
     * return null, and a numeric humidity attribute 65 comes back as "65".
     */
    private String stateOrAttribute(String sensorKey, String fallbackKey) {
        String entity = config.optString(sensorKey, "");
        String state = sensorState(entity);
        if (!state.isEmpty()) return state;
        Object fallback = weatherAttributes().opt(fallbackKey);
        return fallback == null || fallback == JSONObject.NULL ? "" : String.valueOf(fallback);
    }

    /**
     * "unknown" and "unavailable" become empty, so callers fall back to the weather entity's
     * attribute instead of showing those words.
     */
    private String sensorState(String entityId) {
        JSONObject sensor = latestState(entityId);
        if (sensor == null) return "";
        String state = sensor.optString("state", "");
        return "unknown".equals(state) || "unavailable".equals(state) ? "" : state;
    }

    /**
     * The fallback is returned when the sensor has no snapshot, no attributes, or no
     * unit_of_measurement.
     */
    private String sensorUnit(String entityId, String fallback) {
        JSONObject sensor = latestState(entityId);
        JSONObject attrs = sensor == null ? null : sensor.optJSONObject("attributes");
        return attrs == null ? fallback : attrs.optString("unit_of_measurement", fallback);
    }

    /**
     * Outside a MainActivity every lookup returns null. weatherState then never gets set, and the
     * card keeps its loading text.
     */
    private JSONObject latestState(String entityId) {
        return getContext() instanceof MainActivity && entityId != null && !entityId.isEmpty()
                ? ((MainActivity) getContext()).getLatestState(entityId) : null;
    }

    /**
     * Empty ids from unset config keys and the main entity's own id are skipped.
     */
    private void addSecondaryEntity(String entityId) {
        if (entityId != null && !entityId.isEmpty() && !entityId.equals(this.entityId)) {
            secondaryEntities.add(entityId);
        }
    }

    /**
     * Registers this widget with the activity once under each secondary entity id. It is paired
     * with unregisterSecondaryEntities on detach.
     */
    private void registerSecondaryEntities() {
        if (secondaryRegistered || !(getContext() instanceof MainActivity)) return;
        secondaryRegistered = true;
        MainActivity activity = (MainActivity) getContext();
        for (String entityId : secondaryEntities) {
            activity.registerWidget(entityId, this);
        }
    }

    private void unregisterSecondaryEntities() {
        if (!secondaryRegistered || !(getContext() instanceof MainActivity)) return;
        secondaryRegistered = false;
        MainActivity activity = (MainActivity) getContext();
        for (String entityId : secondaryEntities) {
            activity.unregisterWidget(entityId, this);
        }
    }

    /**
     * Night only when sun.sun reports "below_horizon". Without a sun snapshot, day icons are
     * drawn.
     */
    private boolean isNight() {
        JSONObject sun = latestState("sun.sun");
        return sun != null && "below_horizon".equals(sun.optString("state", ""));
    }

    /**
     * Converts only when units.pressure names a different unit. Source "mbar" is treated like hPa.
     * For example, 1013 hPa becomes 1013 × 0.75006 = 759.8, shown as "760 mmHg", or 1013 / 33.8639
     * = 29.91, shown as "29.91 inHg". Non-numeric input is returned as the raw text followed by
     * the target unit.
     */
    private String formatPressure(String value, String sourceUnit) {
        double pressure = parseDouble(value);
        String target = unitsConfig.optString("pressure", sourceUnit);
        if (!Double.isNaN(pressure) && !target.equals(sourceUnit)) {
            if ("hPa".equals(target)) {
                if ("mmHg".equals(sourceUnit)) pressure /= 0.75006;
                else if ("inHg".equals(sourceUnit)) pressure *= 33.8639;
            } else if ("mmHg".equals(target)) {
                if ("hPa".equals(sourceUnit) || "mbar".equals(sourceUnit)) pressure *= 0.75006;
                else if ("inHg".equals(sourceUnit)) pressure *= 25.4;
            } else if ("inHg".equals(target)) {
                if ("hPa".equals(sourceUnit) || "mbar".equals(sourceUnit)) pressure /= 33.8639;
                else if ("mmHg".equals(sourceUnit)) pressure /= 25.4;
            }
        }
        // inHg keeps two decimals because whole units would be too coarse for it. The other units
        // are rounded to whole numbers.
        return Double.isNaN(pressure) ? value + " " + target : decimal(pressure, "inHg".equals(target) ? "0.00" : "0") + " " + target;
    }

    /**
     * Goes through m/s as a common base. For example, 36 km/h is 10 m/s; as mph that is 10 /
     * 0.44704 = 22.37, shown as "22 mph", and as Bft it is beaufort(10) = 5.
     */
    private String formatSpeed(String value, String sourceUnit) {
        double speed = parseDouble(value);
        String target = unitsConfig.optString("speed", sourceUnit);
        if (!Double.isNaN(speed) && !target.equals(sourceUnit)) {
            double mps = speedToMetersPerSecond(speed, sourceUnit);
            if ("m/s".equals(target)) speed = mps;
            else if ("km/h".equals(target)) speed = mps * 3.6;
            else if ("mph".equals(target)) speed = mps / 0.44704;
            else if ("Bft".equals(target)) speed = beaufort(mps);
        }
        return Double.isNaN(speed) ? value + " " + target : decimal(speed, "0") + " " + target;
    }

    /**
     * Maps a bearing in degrees onto 16 compass points of 22.5° each, with German letters for O
     * (east). Non-numeric text is returned unchanged.
     */
    private String windDirection(String bearingText) {
        double bearing = parseDouble(bearingText);
        if (Double.isNaN(bearing)) return bearingText;
        String[] names = locale.getLanguage().equals("de")
                ? new String[]{"N", "N-NO", "NO", "O-NO", "O", "O-SO", "SO", "S-SO", "S", "S-SW", "SW", "W-SW", "W", "W-NW", "NW", "N-NW"}
                : new String[]{"N", "N-NE", "NE", "E-NE", "E", "E-SE", "SE", "S-SE", "S", "S-SW", "SW", "W-SW", "W", "W-NW", "NW", "N-NW"};
        // The bearing is normalised into 0–360 first, and then the final % 16 folds 360 back to
        // north. For example, 200° gives 8.89, rounded to 9, which is "S-SW". −10° becomes 350°,
        // which gives 15.56, rounded to 16, then 0, which is "N".
        return names[(int) Math.round((bearing % 360 + 360) % 360 / 22.5) % 16];
    }

    /**
     * Picks one of eight arrow glyphs spaced 45° apart. A bearing of 0 maps to the downward arrow.
     */
    private String windArrowIcon(String bearingText) {
        double bearing = parseDouble(bearingText);
        if (Double.isNaN(bearing)) return "arrow_downward";
        String[] icons = {"arrow_downward", "south_west", "arrow_back", "north_west",
                "arrow_upward", "north_east", "arrow_forward", "south_east"};
        // The & 7 wraps the index into 0–7 for negative values and values of 360 and above. For
        // example, 200° gives round(4.44) = 4, the upward arrow. −45° gives −1, and −1 & 7 = 7,
        // which is south_east.
        return icons[(int) Math.round(bearing / 45.0) & 7];
    }

    /**
     * French and German have fixed tables. Any other language, and unknown French states, only
     * have hyphens turned into spaces, so "clear-night" becomes "clear night". Unknown German
     * states are returned unchanged.
     */
    private String conditionName(String state) {
        if (locale.getLanguage().equals("fr")) {
            if ("clear-night".equals(state)) return "Nuit claire";
            if ("cloudy".equals(state)) return "Nuageux";
            if ("fog".equals(state)) return "Brouillard";
            if ("hail".equals(state)) return "Grêle";
            if ("lightning".equals(state)) return "Orage";
            if ("lightning-rainy".equals(state)) return "Orage et pluie";
            if ("partlycloudy".equals(state)) return "Partiellement nuageux";
            if ("pouring".equals(state)) return "Forte pluie";
            if ("rainy".equals(state)) return "Pluie";
            if ("snowy".equals(state)) return "Neige";
            if ("snowy-rainy".equals(state)) return "Neige et pluie";
            if ("sunny".equals(state)) return "Ensoleillé";
            if ("windy".equals(state) || "windy-variant".equals(state)) return "Venteux";
            return state.replace('-', ' ');
        }
        if (!locale.getLanguage().equals("de")) return state.replace('-', ' ');
        if ("clear-night".equals(state)) return "Sternenklar";
        if ("cloudy".equals(state)) return "Bewölkt";
        if ("fog".equals(state)) return "Nebel";
        if ("hail".equals(state)) return "Hagel";
        if ("lightning".equals(state)) return "Gewitter";
        if ("lightning-rainy".equals(state)) return "Gewitter, Regen";
        if ("partlycloudy".equals(state)) return "Teils bewölkt";
        if ("pouring".equals(state)) return "Starkregen";
        if ("rainy".equals(state)) return "Regen";
        if ("snowy".equals(state)) return "Schnee";
        if ("snowy-rainy".equals(state)) return "Schneeregen";
        if ("sunny".equals(state)) return "Sonne";
        if ("windy".equals(state) || "windy-variant".equals(state)) return "Windig";
        return state;
    }

    /**
     * Picks the German or French text by the widget locale's language. Every other language gets
     * English.
     */
    private String local(String german, String english, String french) {
        String language = locale.getLanguage();
        return "de".equals(language) ? german : "fr".equals(language) ? french : english;
    }

    /**
     * Returns an empty string when the timestamp does not parse to a positive time, so callers can
     * skip the row.
     */
    private String formatTimestamp(String value) {
        long millis = HaTimestamp.parseMillis(value);
        if (millis <= 0) return "";
        String pattern = config.optBoolean("use_12hour_format", false) ? "h:mm a" : "HH:mm";
        return new SimpleDateFormat(pattern, locale).format(new Date(millis));
    }

    /**
     * Numeric text is reformatted and other text is returned unchanged. Every call in this class
     * passes wholeOnly as false, giving at most one decimal.
     */
    private String formatNumber(String value, boolean wholeOnly) {
        double number = parseDouble(value);
        if (Double.isNaN(number)) return value;
        return decimal(number, wholeOnly ? "0" : "0.#");
    }

    /**
     * Uses DecimalFormat's default half-even rounding and the default locale's separator, not the
     * widget locale's. For example, 2.25 with "0.#" gives "2.2".
     */
    private String decimal(double value, String pattern) {
        return new DecimalFormat(pattern).format(value);
    }

    private LayoutParams weightedParams() { return new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); }

    /**
     * Text sizes are in sp multiplied by the theme's uiScale. For example, 14 sp at a scale of 1.2
     * gives 16.8 sp.
     */
    private TextView textView(String text, float sizeSp, int color, int gravity) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp * uiScale);
        view.setTextColor(color);
        view.setGravity(gravity);
        return view;
    }

    /**
     * The card fill is the primary color, and the 1 dp border mixes 18% text color into it, so the
     * border stays faint on both light and dark themes.
     */
    private GradientDrawable cardBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(primaryColor);
        drawable.setCornerRadius(dp(UITheme.cornerRadiusDp));
        drawable.setStroke(dp(1), blend(textColor, primaryColor, 0.18f));
        return drawable;
    }

    /**
     * Turns a symbol name into the glyph string rendered by the symbol typeface in addAttribute.
     * "air" and "airwave" share a glyph, and any unknown name gets the same glyph as "visibility".
     */
    private String materialSymbol(String name) {
        if ("water_drop".equals(name)) return "\ue798";
        if ("rainy".equals(name)) return "\uf176";
        if ("speed".equals(name)) return "\ue9e4";
        if ("sunny".equals(name)) return "\ue81a";
        if ("wb_twilight".equals(name)) return "\ue1c6";
        if ("air".equals(name) || "airwave".equals(name)) return "\uefd8";
        if ("visibility".equals(name)) return "\ue8f4";
        if ("dew_point".equals(name)) return "\uf879";
        if ("arrow_downward".equals(name)) return "\ue5db";
        if ("arrow_upward".equals(name)) return "\ue5d8";
        if ("arrow_back".equals(name)) return "\ue5c4";
        if ("arrow_forward".equals(name)) return "\ue5c8";
        if ("south_west".equals(name)) return "\ueb7e";
        if ("north_west".equals(name)) return "\ueb7f";
        if ("north_east".equals(name)) return "\ueb7c";
        if ("south_east".equals(name)) return "\ueb7d";
        return "\ue8f4";
    }

    /**
     * The pixel value is truncated, not rounded. For example, 0.7 dp at density 1.0 gives 0 px.
     */
    private int dp(float value) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()); }
    /**
     * A decimal comma is accepted as a dot, so "1013,5" gives 1013.5. Grouped text like "1.013,5"
     * becomes "1.013.5", which fails and yields NaN, like null, empty or non-numeric input.
     */
    private static double parseDouble(String value) { if (value == null || value.isEmpty()) return Double.NaN; try { return Double.parseDouble(value.replace(',', '.')); } catch (Exception exception) { return Double.NaN; } }
    /**
     * "mph" and "mi/h" are the same unit. Any unit not listed, including "m/s", is taken as
     * already being in m/s.
     */
    private static double speedToMetersPerSecond(double value, String unit) { if ("km/h".equals(unit)) return value / 3.6; if ("mph".equals(unit) || "mi/h".equals(unit)) return value * 0.44704; if ("kn".equals(unit)) return value * 0.514444; return value; }
    /**
     * Returns the index of the first upper limit the speed stays below. For example, 5 m/s is
     * below 5.5, which is at index 3, so it is force 3. Anything from 32.7 m/s up is force 12.
     */
    private static int beaufort(double metersPerSecond) { double[] limits = {0.3, 1.6, 3.4, 5.5, 8.0, 10.8, 13.9, 17.2, 20.8, 24.5, 28.5, 32.7}; for (int i = 0; i < limits.length; i++) if (metersPerSecond < limits[i]) return i; return 12; }
    /**
     * "pt-BR" splits at the first hyphen into language and country. A plain "fr" gives a
     * language-only locale, and null or empty gives the device default.
     */
    private static Locale localeFor(String language) { if (language == null || language.isEmpty()) return Locale.getDefault(); if (language.contains("-")) { String[] parts = language.split("-", 2); return new Locale(parts[0], parts[1]); } return new Locale(language); }
    /**
     * Accepts "rgba(r,g,b,a)", "rgb(r,g,b)" and hex with or without "#". Anything that fails to
     * parse returns the fallback, including words such as "red", which become "#red" and are
     * rejected by Color.parseColor.
     */
    private static int parseConfiguredColor(String raw, int fallback) {
        if (raw == null) return fallback;
        String value = raw.trim();
        if (value.isEmpty()) return fallback;
        try {
            if (value.startsWith("rgba(") && value.endsWith(")")) {
                String[] parts = value.substring(5, value.length() - 1).split(",");
                if (parts.length == 4) {
                    int red = Math.round(Float.parseFloat(parts[0].trim()));
                    int green = Math.round(Float.parseFloat(parts[1].trim()));
                    int blue = Math.round(Float.parseFloat(parts[2].trim()));
                    float alpha = Float.parseFloat(parts[3].trim());
                    // Alpha up to 1 is read as a fraction and anything above as 0–255. For
                    // example, 0.5 gives round(127.5) = 128, and exactly 1 gives 255.
                    if (alpha <= 1f) alpha *= 255f;
                    return Color.argb(Math.max(0, Math.min(255, Math.round(alpha))),
                            Math.max(0, Math.min(255, red)), Math.max(0, Math.min(255, green)), Math.max(0, Math.min(255, blue)));
                }
            }
            if (value.startsWith("rgb(") && value.endsWith(")")) {
                String[] parts = value.substring(4, value.length() - 1).split(",");
                if (parts.length == 3) {
                    return Color.rgb(Math.round(Float.parseFloat(parts[0].trim())), Math.round(Float.parseFloat(parts[1].trim())),
                            Math.round(Float.parseFloat(parts[2].trim())));
                }
            }
            return Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (Exception ignored) {
            return fallback;
        }
    }
    /**
     * Mixes the RGB channels by weight, with the weight clamped to 0–1. Alpha is dropped, so the
     * result is always opaque.
     */
    private static int blend(int top, int bottom, float topWeight) { topWeight = Math.max(0f, Math.min(1f, topWeight)); float bottomWeight = 1f - topWeight; return Color.rgb(Math.round(Color.red(top) * topWeight + Color.red(bottom) * bottomWeight), Math.round(Color.green(top) * topWeight + Color.green(bottom) * bottomWeight), Math.round(Color.blue(top) * topWeight + Color.blue(bottom) * bottomWeight)); }

    /**
     * Paints a condition icon in layers, in a fixed order: sun or moon, then cloud, rain, snow,
     * bolt, fog, wind and the warning mark. Later layers therefore sit on top. Every length scales
     * with the smaller side of the bounds. A condition not named in any branch draws nothing.
     */
    private static void drawWeatherIcon(Canvas canvas, RectF bounds, String condition, boolean night, boolean style2, float animationSeconds) {
        float size = Math.min(bounds.width(), bounds.height());
        float centerX = bounds.centerX();
        float centerY = bounds.centerY();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int cloudFill = style2 ? Color.rgb(145, 192, 248) : Color.rgb(232, 238, 248);
        int cloudShade = style2 ? Color.rgb(87, 160, 238) : Color.rgb(183, 199, 220);
        // The cloud sways sideways by at most 2.5% of the icon size. A time of 0 gives no drift,
        // so static icons are drawn centred.
        final float drift = animationSeconds == 0f ? 0f : (float) Math.sin(animationSeconds * 2.1f) * size * 0.025f;
        boolean cloudy = "cloudy".equals(condition) || "partlycloudy".equals(condition) || "rainy".equals(condition)
                || "pouring".equals(condition) || "snowy".equals(condition) || "snowy-rainy".equals(condition)
                || "hail".equals(condition) || "lightning".equals(condition) || "lightning-rainy".equals(condition);
        boolean rain = "rainy".equals(condition) || "pouring".equals(condition) || "lightning-rainy".equals(condition) || "snowy-rainy".equals(condition);
        boolean snow = "snowy".equals(condition) || "snowy-rainy".equals(condition) || "hail".equals(condition);

        // "partlycloudy" is also in the cloudy set, so its sun is smaller and moved up-left behind
        // the cloud. "sunny" has no cloud and gets a larger centred sun. At night both get a moon
        // instead.
        if ("sunny".equals(condition) || "partlycloudy".equals(condition)) {
            if (night) drawMoon(canvas, paint, centerX - size * 0.15f, centerY - size * 0.12f, size * 0.20f);
            else drawSun(canvas, paint, centerX - (cloudy ? size * 0.14f : 0f), centerY - (cloudy ? size * 0.12f : 0f), size * (cloudy ? 0.17f : 0.23f), animationSeconds);
        } else if ("clear-night".equals(condition)) {
            drawMoon(canvas, paint, centerX, centerY, size * 0.27f);
        }
        // Only "pouring" gets the darker base under the cloud. The other cloudy conditions use one
        // fill color for the whole cloud.
        if (cloudy) drawCloud(canvas, paint, centerX + drift, centerY, size, cloudFill, "pouring".equals(condition) ? cloudShade : cloudFill);
        if (rain) {
            paint.setColor(Color.rgb(96, 165, 250)); paint.setStrokeWidth(Math.max(1f, size * 0.035f)); paint.setStrokeCap(Paint.Cap.ROUND);
            // The rain streaks slide down by up to 10% of the size and jump back every whole
            // second.
            final float rainShift = (animationSeconds % 1f) * size * 0.10f;
            for (int i = -1; i <= 1; i++) { float x = centerX + i * size * 0.18f; canvas.drawLine(x, centerY + size * 0.23f + rainShift, x - size * 0.04f, centerY + size * 0.36f + rainShift, paint); }
        }
        // "hail" and "snowy-rainy" also get the white dots, so "snowy-rainy" shows both streaks
        // and dots.
        if (snow) { paint.setColor(Color.WHITE); paint.setStyle(Paint.Style.FILL); for (int i = -1; i <= 1; i++) canvas.drawCircle(centerX + i * size * 0.18f, centerY + size * 0.31f, Math.max(1.5f, size * 0.035f), paint); }
        if ("lightning".equals(condition) || "lightning-rainy".equals(condition)) {
            paint.setColor(Color.rgb(255, 202, 40)); paint.setStyle(Paint.Style.FILL);
            Path bolt = new Path(); bolt.moveTo(centerX, centerY + size * 0.17f); bolt.lineTo(centerX - size * 0.08f, centerY + size * 0.35f); bolt.lineTo(centerX + size * 0.01f, centerY + size * 0.32f); bolt.lineTo(centerX - size * 0.03f, centerY + size * 0.48f); bolt.lineTo(centerX + size * 0.13f, centerY + size * 0.25f); bolt.lineTo(centerX + size * 0.04f, centerY + size * 0.27f); bolt.close(); canvas.drawPath(bolt, paint);
        }
        if ("fog".equals(condition)) { paint.setColor(cloudShade); paint.setStrokeWidth(Math.max(1f, size * 0.04f)); paint.setStrokeCap(Paint.Cap.ROUND); for (int i = -1; i <= 1; i++) { float y = centerY + i * size * 0.14f; canvas.drawLine(centerX - size * 0.34f, y, centerX + size * 0.34f, y, paint); } }
        if ("windy".equals(condition) || "windy-variant".equals(condition)) { paint.setColor(cloudFill); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1f, size * 0.055f)); paint.setStrokeCap(Paint.Cap.ROUND); for (int i = -1; i <= 1; i++) { float y = centerY + i * size * 0.17f; canvas.drawArc(new RectF(centerX - size * 0.34f, y - size * 0.12f, centerX + size * 0.32f, y + size * 0.12f), 180, 160, false, paint); } }
        if ("exceptional".equals(condition)) { paint.setColor(Color.rgb(239, 83, 80)); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(2f, size * 0.06f)); canvas.drawCircle(centerX, centerY, size * 0.30f, paint); canvas.drawLine(centerX, centerY - size * 0.17f, centerX, centerY + size * 0.08f, paint); canvas.drawPoint(centerX, centerY + size * 0.18f, paint); }
    }

    /**
     * The rays run from 76% to 100% of the radius and turn 22° per second of animation time. The
     * orange core has 56% of the radius.
     */
    private static void drawSun(Canvas canvas, Paint paint, float cx, float cy, float radius, float animationSeconds) { paint.setColor(Color.rgb(255, 165, 0)); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(cx, cy, radius * 0.56f, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1f, radius * 0.11f)); paint.setStrokeCap(Paint.Cap.ROUND); final float startDeg = animationSeconds * 22f; for (int i = 0; i < 8; i++) { double a = Math.toRadians(startDeg + i * 45.0); canvas.drawLine(cx + (float) Math.cos(a) * radius * 0.76f, cy + (float) Math.sin(a) * radius * 0.76f, cx + (float) Math.cos(a) * radius, cy + (float) Math.sin(a) * radius, paint); } }
    /**
     * The crescent comes from covering the pale disc with an offset disc in a fixed dark color,
     * not in the card color.
     */
    private static void drawMoon(Canvas canvas, Paint paint, float cx, float cy, float radius) { paint.setStyle(Paint.Style.FILL); paint.setColor(Color.rgb(250, 245, 205)); canvas.drawCircle(cx, cy, radius, paint); paint.setColor(Color.rgb(36, 43, 60)); canvas.drawCircle(cx + radius * 0.44f, cy - radius * 0.16f, radius * 0.92f, paint); }
    /**
     * Three overlapping circles form the top of the cloud, and a rounded bar in the shade color
     * forms the flat base.
     */
    private static void drawCloud(Canvas canvas, Paint paint, float cx, float cy, float size, int fill, int shade) { paint.setStyle(Paint.Style.FILL); paint.setColor(fill); canvas.drawCircle(cx - size * 0.19f, cy, size * 0.16f, paint); canvas.drawCircle(cx - size * 0.02f, cy - size * 0.09f, size * 0.21f, paint); canvas.drawCircle(cx + size * 0.19f, cy, size * 0.17f, paint); paint.setColor(shade); RectF rectangle = new RectF(cx - size * 0.34f, cy - size * 0.02f, cx + size * 0.34f, cy + size * 0.18f); canvas.drawRoundRect(rectangle, size * 0.08f, size * 0.08f, paint); }

    /**
     * Standalone view for the large current-condition icon. When animation is on it redraws itself
     * about 20 times a second while attached.
     */
    static final class WeatherIconView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String condition;
        private final boolean night;
        private final boolean style2;
        private final boolean animated;
        /**
         * Animation time counts from construction. Because render recreates this view on every
         * update, the animation restarts at zero each time.
         */
        private final long animationStarted = System.currentTimeMillis();
        private boolean attached;
        /**
         * Redraws every 50 ms. The chain stops once the view is detached, because attached is then
         * false and the callback is removed.
         */
        private final Runnable animate = new Runnable() {
            @Override public void run() {
                invalidate();
                if (animated && attached) postDelayed(this, 50L);
            }
        };

        WeatherIconView(Context context, String condition, boolean night, String iconStyle, boolean animated) {
            super(context);
            // A null condition becomes "exceptional", so the warning mark is drawn rather than
            // nothing.
            this.condition = condition == null ? "exceptional" : condition;
            this.night = night; this.style2 = "style2".equals(iconStyle); this.animated = animated;
        }
        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attached = true; if (animated) post(animate); }
        @Override protected void onDetachedFromWindow() { attached = false; removeCallbacks(animate); super.onDetachedFromWindow(); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Passes elapsed seconds only when animated. Otherwise it passes 0, which freezes
            // drift, rain movement and ray rotation.
            drawWeatherIcon(canvas, new RectF(0, 0, getWidth(), getHeight()), condition, night, style2,
                    animated ? (System.currentTimeMillis() - animationStarted) / 1000f : 0f);
        }
    }

    /**
     * Draws the forecast chart: one column per entry with the date, high and low temperature lines
     * and labels, precipitation bars, condition icons and wind text. The columns share one width
     * and one temperature scale.
     */
    static final class WeatherForecastView extends View {
        private final JSONArray source;
        private final JSONObject config;
        private final JSONObject weatherAttrs;
        private final JSONObject units;
        private final Locale locale;
        private final boolean style2;
        private final boolean iconStyle2;
        private final boolean autoscroll;
        private final boolean animatedIcons;
        private final int iconSizeDp;
        private final int textColor;
        private final int secondaryTextColor;
        private final int highColor;
        private final int lowColor;
        private final int precipitationColor;
        private final int chartTextColor;
        private final int dateTextColor;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final long animationStarted = System.currentTimeMillis();
        private boolean attached;
        private final Runnable animate = new Runnable() {
            @Override public void run() {
                invalidate();
                if (attached && animatedIcons) postDelayed(this, 50L);
            }
        };

        WeatherForecastView(Context context, JSONArray forecasts, JSONObject config, JSONObject weatherAttrs, JSONObject units, Locale locale,
                            String iconStyle, boolean autoscroll, boolean animatedIcons, int iconSizeDp,
                            int textColor, int secondaryTextColor) {
            super(context);
            this.source = forecasts == null ? new JSONArray() : forecasts;
            this.config = config == null ? new JSONObject() : config;
            this.weatherAttrs = weatherAttrs == null ? new JSONObject() : weatherAttrs;
            this.units = units == null ? new JSONObject() : units;
            this.locale = locale;
            // Two separate style switches. The forecast config's "style" picks straight or curved
            // lines, and the card-wide icon style picks the icon colors.
            this.style2 = "style2".equals(this.config.optString("style", "style1"));
            this.iconStyle2 = "style2".equals(iconStyle);
            this.autoscroll = autoscroll;
            this.animatedIcons = animatedIcons;
            this.iconSizeDp = iconSizeDp;
            this.textColor = textColor;
            this.secondaryTextColor = secondaryTextColor;
            // Configured colors fall back to orange for highs, blue for lows and light blue for
            // precipitation when unset or unparseable.
            this.highColor = parseConfiguredColor(this.config.optString("temperature1_color", ""), Color.rgb(255, 152, 0));
            this.lowColor = parseConfiguredColor(this.config.optString("temperature2_color", ""), Color.rgb(68, 115, 158));
            this.precipitationColor = parseConfiguredColor(this.config.optString("precipitation_color", ""), Color.rgb(132, 209, 253));
            String configuredText = this.config.optString("chart_text_color", "");
            // The value 0 marks "auto", which then uses each series' own color for its labels. A
            // configured color that parses to 0 is treated the same way.
            this.chartTextColor = configuredText.isEmpty() || "auto".equals(configuredText) ? 0 : parseConfiguredColor(configuredText, textColor);
            String configuredDate = this.config.optString("chart_datetime_color", "");
            this.dateTextColor = configuredDate.isEmpty() || "primary-text-color".equals(configuredDate) || "auto".equals(configuredDate)
                    ? textColor : parseConfiguredColor(configuredDate, textColor);
        }

        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attached = true; if (animatedIcons) post(animate); }
        @Override protected void onDetachedFromWindow() { attached = false; removeCallbacks(animate); super.onDetachedFromWindow(); }

        /**
         * Vertical bands, for example at a height of 180 dp: date text at 17 dp, the chart from 30
         * dp down to 110 dp, icons from 132 dp, and wind text at 178 dp. The chart's bottom edge
         * never comes closer than 40 dp to its top.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            List<JSONObject> visible = visibleItems();
            if (visible.isEmpty()) return;
            int count = visible.size();
            float width = getWidth();
            float height = getHeight();
            float columnWidth = width / count;
            float top = dp(30);
            float bottom = Math.max(top + dp(40), height - dp(70));
            float iconY = height - dp(48);

            paint.setStrokeWidth(dp(0.7f));
            // Grid lines use the text color at alpha 45 of 255, so they stay faint in either
            // theme.
            paint.setColor(Color.argb(45, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
            // Draws count + 1 lines, so the outer edges of the first and last columns also get
            // one.
            for (int i = 0; i <= count; i++) {
                float x = i * columnWidth;
                canvas.drawLine(x, top, x, bottom + dp(14), paint);
            }

            // The scale covers both highs and lows. A missing "templow" uses the high value, so
            // daily and hourly lists share this code.
            double minimum = Double.MAX_VALUE;
            double maximum = -Double.MAX_VALUE;
            for (JSONObject item : visible) {
                double high = item.optDouble("temperature", Double.NaN);
                double low = item.optDouble("templow", high);
                if (!Double.isNaN(high)) { minimum = Math.min(minimum, high); maximum = Math.max(maximum, high); }
                if (!Double.isNaN(low)) { minimum = Math.min(minimum, low); maximum = Math.max(maximum, low); }
            }
            // With no numeric temperatures at all, a 0–1 range is used so valueY does not divide
            // by zero.
            if (minimum == Double.MAX_VALUE) { minimum = 0; maximum = 1; }
            // The range is at least 1 degree. For example, all entries at 20 give a 20–21 scale,
            // so a flat line sits at the bottom of the band instead of causing a division by zero.
            if (maximum - minimum < 1) maximum = minimum + 1;
            float[] highX = new float[count];
            float[] highY = new float[count];
            float[] lowX = new float[count];
            float[] lowY = new float[count];
            float temperatureTop = top + dp(12);
            float temperatureBottom = bottom - dp(22);
            for (int i = 0; i < count; i++) {
                JSONObject item = visible.get(i);
                float x = (i + 0.5f) * columnWidth;
                // A missing temperature is plotted at the scale minimum, the lowest point, while
                // its label stays blank because tempLabel gets NaN.
                double high = item.optDouble("temperature", minimum);
                double low = item.optDouble("templow", high);
                highX[i] = x; lowX[i] = x;
                highY[i] = valueY(high, minimum, maximum, temperatureTop, temperatureBottom);
                lowY[i] = valueY(low, minimum, maximum, temperatureTop, temperatureBottom);
            }
            drawTemperatureLine(canvas, highX, highY, highColor);
            drawTemperatureLine(canvas, lowX, lowY, lowColor);

            int labelSize = Math.max(8, config.optInt("labels_font_size", 11));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(spValue(labelSize));
            paint.setStyle(Paint.Style.FILL);
            boolean round = config.optBoolean("round_temp", false);
            // Hourly charts show times, and other types show short weekday names. The text is
            // uppercased in the widget locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("hourly".equals(config.optString("type", "daily")) ? "HH:mm" : "EE", locale);
            for (int i = 0; i < count; i++) {
                JSONObject item = visible.get(i);
                float x = highX[i];
                paint.setColor(dateTextColor);
                long millis = HaTimestamp.parseMillis(item.optString("datetime", ""));
                String date = millis <= 0 ? "" : dateFormat.format(new Date(millis)).toUpperCase(locale);
                canvas.drawText(date, x, dp(17), paint);
                paint.setColor(chartTextColor == 0 ? highColor : chartTextColor);
                canvas.drawText(tempLabel(item.optDouble("temperature", Double.NaN), round), x, highY[i] - dp(5), paint);
                paint.setColor(chartTextColor == 0 ? lowColor : chartTextColor);
                canvas.drawText(tempLabel(item.optDouble("templow", item.optDouble("temperature", Double.NaN)), round), x, lowY[i] + dp(15), paint);
            }

            // Bars are drawn after the lines and labels, so they sit on top of anything that
            // reaches the bottom band.
            drawPrecipitation(canvas, visible, columnWidth, bottom);
            if (config.optBoolean("condition_icons", true)) {
                // The icon size is capped at 62% of the column width, so icons in narrow columns
                // do not overlap.
                float icon = Math.min(dp(iconSizeDp), columnWidth * 0.62f);
                float animationSeconds = animatedIcons ? (System.currentTimeMillis() - animationStarted) / 1000f : 0f;
                for (int i = 0; i < count; i++) {
                    JSONObject item = visible.get(i);
                    float x = (i + 0.5f) * columnWidth;
                    RectF bounds = new RectF(x - icon / 2f, iconY, x + icon / 2f, iconY + icon);
                    // Forecast icons are always drawn in their day form, whatever the current sun
                    // state.
                    drawWeatherIcon(canvas, bounds, item.optString("condition", "exceptional"), false, iconStyle2, animationSeconds);
                }
            }
            if (config.optBoolean("show_wind_forecast", true)) {
                paint.setColor(secondaryTextColor);
                paint.setTextSize(spValue(Math.max(8, labelSize - 1)));
                float windY = height - dp(2);
                // Uses the same source and target units as the current wind row, but through
                // convertSpeed, so unknown target names show m/s values.
                String sourceUnit = weatherAttrs.optString("wind_speed_unit", "km/h");
                String targetUnit = units.optString("speed", sourceUnit);
                for (int i = 0; i < count; i++) {
                    JSONObject item = visible.get(i);
                    double speed = item.optDouble("wind_speed", Double.NaN);
                    if (Double.isNaN(speed)) continue;
                    speed = convertSpeed(speed, sourceUnit, targetUnit);
                    String text = windArrow(item.opt("wind_bearing")) + " " + new DecimalFormat("0").format(speed) + " " + targetUnit;
                    canvas.drawText(text, (i + 0.5f) * columnWidth, windY, paint);
                }
            }
        }

        /**
         * Takes entries in order until the limit is reached. A positive number_of_forecasts wins;
         * otherwise the count fits 120 dp per column with a minimum of 3. For example, 1080 px
         * wide at density 3 gives 1080 / 360 = 3 columns.
         */
        private List<JSONObject> visibleItems() {
            ArrayList<JSONObject> result = new ArrayList<>();
            int configuredLimit = parseInt(config.opt("number_of_forecasts"), 0);
            int fitLimit = Math.max(3, getWidth() / Math.max(1, dp(120)));
            int limit = configuredLimit > 0 ? configuredLimit : fitLimit;
            long now = System.currentTimeMillis();
            for (int i = 0; i < source.length() && result.size() < limit; i++) {
                JSONObject item = source.optJSONObject(i);
                if (item == null) continue;
                // Hourly autoscroll drops entries more than one hour in the past. Entries whose
                // time does not parse are kept.
                if (autoscroll && "hourly".equals(config.optString("type", "daily"))) {
                    long time = HaTimestamp.parseMillis(item.optString("datetime", ""));
                    if (time > 0 && time < now - 3_600_000L) continue;
                }
                result.add(item);
            }
            return result;
        }

        /**
         * Style2 uses cubic curves with both control points at the horizontal midpoint, so each
         * point is passed with a flat tangent and the curve never overshoots in x. A dot marks
         * every point.
         */
        private void drawTemperatureLine(Canvas canvas, float[] x, float[] y, int color) {
            if (x.length == 0) return;
            Path path = new Path();
            path.moveTo(x[0], y[0]);
            for (int i = 1; i < x.length; i++) {
                if (style2) {
                    float controlX = (x[i - 1] + x[i]) / 2f;
                    path.cubicTo(controlX, y[i - 1], controlX, y[i], x[i], y[i]);
                } else {
                    path.lineTo(x[i], y[i]);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(color);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < x.length; i++) canvas.drawCircle(x[i], y[i], dp(3), paint);
        }

        /**
         * Bars are at most 12 dp tall. Probability is scaled against 100; amounts are scaled
         * against the largest visible amount, or 1 when all are 0. For example, 2 mm with a 4 mm
         * maximum fills half the height.
         */
        private void drawPrecipitation(Canvas canvas, List<JSONObject> items, float columnWidth, float bottom) {
            String type = config.optString("precipitation_type", "rainfall");
            double maximum = "probability".equals(type) ? 100 : 0;
            if (!"probability".equals(type)) {
                for (JSONObject item : items) maximum = Math.max(maximum, item.optDouble("precipitation", 0));
                if (maximum <= 0) maximum = 1;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(precipitationColor);
            // precip_bar_size is a percentage of the column width clamped to 5–100%. For example,
            // 50 makes each bar half a column wide, centred.
            float widthFactor = Math.max(0.05f, Math.min(1f, config.optInt("precip_bar_size", 100) / 100f));
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.get(i);
                double value = "probability".equals(type) ? item.optDouble("precipitation_probability", 0) : item.optDouble("precipitation", 0);
                float barWidth = columnWidth * widthFactor;
                float left = i * columnWidth + (columnWidth - barWidth) / 2f;
                float barHeight = (float) (dp(12) * value / maximum);
                canvas.drawRect(left, bottom - barHeight, left + barWidth, bottom, paint);
                if (value > 0) {
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(spValue(Math.max(8, config.optInt("labels_font_size", 11) - 1)));
                    paint.setColor(chartTextColor == 0 ? textColor : chartTextColor);
                    String unit = "probability".equals(type) ? "%" : weatherAttrs.optString("precipitation_unit", "mm");
                    String label = new DecimalFormat("0.#").format(value) + " " + unit;
                    // The probability suffix is added only in amount mode, when enabled and when
                    // the entry carries a precipitation_probability.
                    if (!"probability".equals(type) && config.optBoolean("show_probability", false) && item.has("precipitation_probability")) {
                        label += " · " + new DecimalFormat("0").format(item.optDouble("precipitation_probability", 0)) + "%";
                    }
                    canvas.drawText(label, i * columnWidth + columnWidth / 2f, bottom + dp(13), paint);
                    // The label changed the paint color, so the bar color is restored before the
                    // next bar.
                    paint.setColor(precipitationColor);
                }
            }
        }

        /**
         * Maps a value linearly into the band with higher values nearer the top. For example, 15
         * on a 10–20 scale between 100 and 200 px lands at 150.
         */
        private float valueY(double value, double minimum, double maximum, float top, float bottom) {
            double ratio = (value - minimum) / (maximum - minimum);
            return (float) (bottom - ratio * (bottom - top));
        }

        /**
         * An empty label for NaN. round_temp shows whole degrees; otherwise one decimal is kept.
         */
        private String tempLabel(double value, boolean round) {
            if (Double.isNaN(value)) return "";
            return new DecimalFormat(round ? "0°" : "0.#°").format(value);
        }

        private int dp(float value) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()); }
        /**
         * Unlike dp, this is not truncated, so fractional text sizes survive.
         */
        private float spValue(float value) { return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics()); }
        /**
         * Accepts integers or integer strings. Anything else, such as "5.0" or a double 5.0, which
         * prints as "5.0", gives the fallback.
         */
        private static int parseInt(Object value, int fallback) { if (value == null || value == JSONObject.NULL) return fallback; try { return Integer.parseInt(String.valueOf(value)); } catch (Exception exception) { return fallback; } }
        /**
         * Returns the value unchanged when the units match. An unknown target returns the m/s
         * value.
         */
        private static double convertSpeed(double value, String sourceUnit, String targetUnit) {
            if (sourceUnit.equals(targetUnit)) return value;
            double mps = speedToMetersPerSecond(value, sourceUnit);
            if ("km/h".equals(targetUnit)) return mps * 3.6;
            if ("mph".equals(targetUnit)) return mps / 0.44704;
            if ("Bft".equals(targetUnit)) return beaufort(mps);
            return mps;
        }
        /**
         * Uses the same 45° arrow order as windArrowIcon, with plain arrow characters. For
         * example, 90° gives index 2, "←". Missing or non-numeric bearings show "↑".
         */
        private static String windArrow(Object bearingValue) { if (bearingValue == null || bearingValue == JSONObject.NULL) return "↑"; try { double bearing = Double.parseDouble(String.valueOf(bearingValue)); String[] icons = {"↓", "↙", "←", "↖", "↑", "↗", "→", "↘"}; return icons[(int) Math.round(bearing / 45.0) & 7]; } catch (Exception exception) { return "↑"; } }
    }
}
