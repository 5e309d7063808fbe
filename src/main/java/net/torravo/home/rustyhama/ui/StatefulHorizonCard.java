/*
 * Builds a card that shows sun and moon times, positions and phase for one observer location,
 * taken from the config or fetched once through HaClient.fetchConfiguration. Each render discards
 * every child view and rebuilds the title, rows and graph from Astronomy results for the current
 * or configured time. While the card is attached, the refresh runnable calls render on the
 * main-looper handler and reposts itself every refreshSeconds. HorizonGraphView draws in a fixed
 * 550 by 150 unit space that onDraw scales to the view, and mirrors it horizontally when the card
 * is flipped.
 */
package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.ha.HaClient;
import net.torravo.home.rustyhama.ha.HaTimestamp;

import org.json.JSONObject;

public class StatefulHorizonCard extends LinearLayout implements StatefulWidget {
    /**
     * Drawing units for the graph: onDraw scales this 550x150 space to the view's size. LEFT and
     * RIGHT are the ends of the curve and the horizon line, and AMPLITUDE feeds the yScale
     * calculation.
     */
    private static final float SVG_WIDTH = 550f;
    private static final float SVG_HEIGHT = 150f;
    private static final float SVG_LEFT = 5f;
    private static final float SVG_RIGHT = 545f;
    private static final float SVG_AMPLITUDE = 63f;

    private final JSONObject config;
    private final JSONObject fields;
    private final HaClient haClient;
    /**
     * Bound to the main looper, so the refresh runnable and its renders run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int primaryColor;
    private final int accentColor;
    private final int textColor;
    private final int secondaryTextColor;
    private final float scale;
    private final boolean german;
    private final boolean french;
    private final Locale displayLocale;
    private final boolean useTwelveHours;
    private final boolean showSun;
    private final boolean showMoon;
    private final boolean showGraph;
    private final boolean showSunLines;
    /**
     * Records whether southern_flip was given at all, so an explicit false can be told apart from
     * an absent key; when absent, render flips by the sign of the latitude instead.
     */
    private final boolean hasSouthernFlip;
    private final boolean southernFlipConfigured;
    private final int refreshSeconds;

    /**
     * NaN means the location is not known yet; render shows a loading status and starts a fetch
     * until both coordinates are numbers.
     */
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    private double observerElevation = 0.0;
    private TimeZone timeZone = TimeZone.getDefault();
    /**
     * Set while a configuration fetch is in flight, because the constructor, onAttachedToWindow
     * and every render can all call loadLocationIfNeeded.
     */
    private boolean locationLoading;

    /**
     * Renders, then reschedules itself; with refreshSeconds 0 it renders once per attach and
     * stops. With the default 20 the delay is 20000 ms.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            render();
            if (refreshSeconds > 0) handler.postDelayed(this, refreshSeconds * 1000L);
        }
    };

    public StatefulHorizonCard(Context context, JSONObject config, HaClient haClient) {
        super(context);
        // A null config becomes an empty object, so every later opt call gets its default instead
        // of failing.
        this.config = config == null ? new JSONObject() : config;
        Object rawFields = this.config.opt("fields");
        // fields may also be a boolean; any non-object value leaves an empty object here, and
        // field() checks the boolean case itself.
        this.fields = rawFields instanceof JSONObject ? (JSONObject) rawFields : new JSONObject();
        this.haClient = haClient;
        primaryColor = UITheme.primaryColor;
        accentColor = UITheme.accentColor;
        textColor = UITheme.textColor;
        // Weight 0.58 means 58% text color and 42% card color, which gives a dimmer label color.
        secondaryTextColor = blend(textColor, primaryColor, 0.58f);
        scale = UITheme.uiScale;
        // Only the de and fr prefixes are recognised; any other language gives English strings and
        // US number and time formatting.
        String language = this.config.optString("language", I18n.locale().getLanguage());
        german = language.toLowerCase(Locale.US).startsWith("de");
        french = language.toLowerCase(Locale.US).startsWith("fr");
        displayLocale = german ? Locale.GERMANY : french ? Locale.FRANCE : Locale.US;
        // Twelve-hour times only when time_format is exactly "12"; the default "language" and any
        // other value give "HH:mm", for English too.
        useTwelveHours = "12".equals(this.config.optString("time_format", "language"));
        showSun = this.config.optBoolean("sun", true);
        showMoon = this.config.optBoolean("moon", true);
        showGraph = this.config.optBoolean("graph", true);
        showSunLines = this.config.optBoolean("sunrise_sunset_lines", true);
        hasSouthernFlip = this.config.has("southern_flip");
        southernFlipConfigured = this.config.optBoolean("southern_flip", false);
        // A negative refresh_period is clamped to 0, which turns off the periodic refresh.
        refreshSeconds = Math.max(0, this.config.optInt("refresh_period", 20));

        // Both keys must be present; otherwise, or if either value is not numeric and stays NaN,
        // the coordinates come from the HaClient fetch.
        if (this.config.has("latitude") && this.config.has("longitude")) {
            latitude = this.config.optDouble("latitude", Double.NaN);
            longitude = this.config.optDouble("longitude", Double.NaN);
            // Elevation below zero is clamped to 0.
            observerElevation = Math.max(0.0, this.config.optDouble("elevation", 0.0));
            String tz = this.config.optString("time_zone", "");
            if (!tz.isEmpty()) timeZone = TimeZone.getTimeZone(tz);
        }

        setOrientation(VERTICAL);
        int pad = UITheme.getPaddingPx(context);
        setPadding(pad, pad, pad, pad);
        setBackground(cardBackground());
        setClipToPadding(false);
        // Runs before the view is attached; without a location this already shows the loading
        // status and starts the fetch.
        render();
    }

    @Override
    public void onStateUpdated(String state, JSONObject attributes) {
        render();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps repeated attaches from starting a second refresh loop on the same
        // handler.
        handler.removeCallbacks(refresh);
        loadLocationIfNeeded();
        handler.post(refresh);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the self-reposting loop, so no renders are scheduled while the card is detached.
        handler.removeCallbacks(refresh);
        super.onDetachedFromWindow();
    }

    private void loadLocationIfNeeded() {
        // Nothing to do when coordinates are known, a fetch is already running or no client was
        // given.
        if ((!Double.isNaN(latitude) && !Double.isNaN(longitude)) || locationLoading || haClient == null) return;
        locationLoading = true;
        haClient.fetchConfiguration(new HaClient.JsonCallback() {
            @Override public void onResult(JSONObject data) {
                locationLoading = false;
                latitude = data.optDouble("latitude", Double.NaN);
                longitude = data.optDouble("longitude", Double.NaN);
                // A configured elevation wins over the fetched one; either is clamped at 0. If the
                // response has no latitude or longitude, they stay NaN and the next render starts
                // another fetch.
                observerElevation = Math.max(0.0, config.has("elevation") ? config.optDouble("elevation", 0.0) : data.optDouble("elevation", 0.0));
                String tz = config.optString("time_zone", "");
                // The time_zone from the config wins over the fetched one; if neither is set, the
                // current zone is kept.
                if (tz.isEmpty()) tz = data.optString("time_zone", "");
                if (!tz.isEmpty()) timeZone = TimeZone.getTimeZone(tz);
                render();
            }
            @Override public void onError(Exception error) {
                locationLoading = false;
                // Replaces all views with the message; the next render, from the refresh loop or a
                // state update, shows the loading status again and retries the fetch.
                renderError(local("Standortdaten von Home Assistant nicht verfügbar", "Home Assistant location unavailable", "Localisation Home Assistant indisponible"));
            }
        });
    }

    private void render() {
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            removeAllViews();
            addStatus(local("Lade Standortdaten…", "Loading location…", "Chargement de la localisation…"));
            loadLocationIfNeeded();
            return;
        }
        // Uses the fixed time from the "now" key when it parses, otherwise the current time.
        Date now = configuredNow();
        Astronomy.SunTimes sun = Astronomy.sunTimes(now, latitude, longitude, observerElevation, timeZone);
        Astronomy.Position sunPos = Astronomy.sunPosition(now, latitude, longitude);
        Astronomy.Position moonPos = Astronomy.moonPosition(now, latitude, longitude);
        Astronomy.MoonTimes moon = Astronomy.moonTimes(now, latitude, longitude, timeZone);
        Astronomy.MoonIllumination illumination = Astronomy.moonIllumination(now);
        // An explicit southern_flip wins; without it a negative latitude flips the layout. For
        // example, latitude -33.9 with no key gives flipped true, so sunset is on the left and the
        // graph is mirrored.
        boolean flipped = hasSouthernFlip ? southernFlipConfigured : latitude < 0.0;

        // Every render rebuilds all children, including a new HorizonGraphView holding this
        // render's values.
        removeAllViews();
        String title = config.optString("title", "");
        if (!title.isEmpty()) addView(titleView(title));

        // Both blocks are built whenever the row is shown, but only the enabled ones are added;
        // flipping swaps their order.
        if (field("sunrise", true) || field("sunset", true)) {
            LinearLayout row = row();
            FieldBlock rise = fieldBlock(local("Sonnenaufgang", "Sunrise", "Lever du soleil"), sun.sunrise);
            FieldBlock set = fieldBlock(local("Sonnenuntergang", "Sunset", "Coucher du soleil"), sun.sunset);
            if (flipped) {
                if (field("sunset", true)) row.addView(set.view);
                if (field("sunrise", true)) row.addView(rise.view);
            } else {
                if (field("sunrise", true)) row.addView(rise.view);
                if (field("sunset", true)) row.addView(set.view);
            }
            addView(row);
        }

        if (showGraph) {
            HorizonGraphView graph = new HorizonGraphView(getContext(), now, sun, sunPos, moonPos, illumination, flipped, showSun, showMoon, showSunLines, accentColor);
            // graph_height is in dp, default 118, converted to pixels by dp().
            int height = dp((float) config.optDouble("graph_height", 118.0));
            addView(graph, new LayoutParams(LayoutParams.MATCH_PARENT, height));
        }

        addSunEventsRow(sun, flipped);
        addPositionRow(sunPos, moonPos);
        addMoonRow(moon, illumination, flipped);
    }

    /**
     * Dawn, noon and dusk default to shown; in flipped mode they are added in reverse so time runs
     * right to left, as in the graph.
     */
    private void addSunEventsRow(Astronomy.SunTimes sun, boolean flipped) {
        boolean dawn = field("dawn", true);
        boolean noon = field("noon", true);
        boolean dusk = field("dusk", true);
        if (!dawn && !noon && !dusk) return;
        LinearLayout row = row();
        if (flipped) {
            if (dusk) row.addView(fieldBlock(local("Abenddämmerung", "Dusk", "Crépuscule"), sun.dusk).view);
            if (noon) row.addView(fieldBlock(local("Mittag", "Solar noon", "Midi solaire"), sun.noon).view);
            if (dawn) row.addView(fieldBlock(local("Morgendämmerung", "Dawn", "Aube"), sun.dawn).view);
        } else {
            if (dawn) row.addView(fieldBlock(local("Morgendämmerung", "Dawn", "Aube"), sun.dawn).view);
            if (noon) row.addView(fieldBlock(local("Mittag", "Solar noon", "Midi solaire"), sun.noon).view);
            if (dusk) row.addView(fieldBlock(local("Abenddämmerung", "Dusk", "Crépuscule"), sun.dusk).view);
        }
        addView(row);
    }

    /**
     * "azimuth" and "elevation" switch both bodies at once (default off), and the sun_ and moon_
     * keys override each of them. For example, fields {"azimuth":true,"moon_azimuth":false} gives
     * one Azimuth block with only the sun line.
     */
    private void addPositionRow(Astronomy.Position sun, Astronomy.Position moon) {
        boolean azimuth = field("azimuth", false);
        boolean elevation = field("elevation", false);
        boolean sunAzimuth = fieldInherited("sun_azimuth", azimuth);
        boolean moonAzimuth = fieldInherited("moon_azimuth", azimuth);
        boolean sunElevation = fieldInherited("sun_elevation", elevation);
        boolean moonElevation = fieldInherited("moon_elevation", elevation);
        if (!sunAzimuth && !moonAzimuth && !sunElevation && !moonElevation) return;
        LinearLayout row = row();
        if (sunAzimuth || moonAzimuth) row.addView(multiValueBlock(local("Azimut", "Azimuth", "Azimut"), sunAzimuth ? "☉  " + degree(sun.azimuth) : null, moonAzimuth ? "☽  " + degree(moon.azimuth) : null));
        if (sunElevation || moonElevation) row.addView(multiValueBlock(local("Höhenwinkel", "Elevation", "Élévation"), sunElevation ? "☉  " + degree(sun.elevation) : null, moonElevation ? "☽  " + degree(moon.elevation) : null));
        addView(row);
    }

    /**
     * Moon rise, set and phase default to hidden. The order is rise, phase, set, reversed to set,
     * phase, rise when flipped.
     */
    private void addMoonRow(Astronomy.MoonTimes moon, Astronomy.MoonIllumination illumination, boolean flipped) {
        boolean rise = field("moonrise", false);
        boolean set = field("moonset", false);
        boolean phase = field("moon_phase", false);
        if (!rise && !set && !phase) return;

        LinearLayout row = row();
        FieldBlock riseBlock = fieldBlock(local("Mondaufgang", "Moonrise", "Lever de lune"), moon.rise);
        FieldBlock setBlock = fieldBlock(local("Monduntergang", "Moonset", "Coucher de lune"), moon.set);
        if (flipped) {
            if (set) row.addView(setBlock.view);
        } else if (rise) row.addView(riseBlock.view);

        if (phase) {
            LinearLayout block = new LinearLayout(getContext());
            block.setOrientation(VERTICAL);
            block.setGravity(Gravity.CENTER);
            block.setLayoutParams(weightedParams());
            MoonPhaseView image = new MoonPhaseView(getContext(), illumination.phase);
            // Latitude is clamped to [-66, 66] and mapped linearly to a rotation from -180 to 0
            // degrees: 66 gives 0, 0 gives -90, -66 gives -180, and 48 gives about -24.5.
            // moon_phase_rotation overrides it.
            float defaultRotation = (float) (Math.max(-66.0, Math.min(66.0, latitude)) * 90.0 / 66.0 - 90.0);
            image.setRotation((float) config.optDouble("moon_phase_rotation", defaultRotation));
            block.addView(image, new LinearLayout.LayoutParams(dp(42), dp(42)));
            TextView label = valueText();
            label.setText(Astronomy.moonPhaseName(illumination.phase, german, french));
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(15));
            block.addView(label);
            row.addView(block);
        }

        if (flipped) {
            if (rise) row.addView(riseBlock.view);
        } else if (set) row.addView(setBlock.view);
        addView(row);
    }

    /**
     * Label on top, then one line for each non-null value; passing null for the sun or moon value
     * leaves that line out.
     */
    private View multiValueBlock(String label, String sunValue, String moonValue) {
        LinearLayout block = new LinearLayout(getContext());
        block.setOrientation(VERTICAL);
        block.setGravity(Gravity.CENTER);
        block.setLayoutParams(weightedParams());
        TextView labelView = labelText();
        labelView.setText(label);
        block.addView(labelView);
        if (sunValue != null) {
            TextView value = valueText();
            value.setText(sunValue);
            value.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(18));
            block.addView(value);
        }
        if (moonValue != null) {
            TextView value = valueText();
            value.setText(moonValue);
            value.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(18));
            block.addView(value);
        }
        return block;
    }

    /**
     * The label sits above the formatted time; a null time shows a dash. The block gets weighted
     * layout params so it shares the row width.
     */
    private FieldBlock fieldBlock(String label, Date time) {
        LinearLayout block = new LinearLayout(getContext());
        block.setOrientation(VERTICAL);
        block.setGravity(Gravity.CENTER);
        block.setPadding(dp(2), dp(3), dp(2), dp(3));
        block.setLayoutParams(weightedParams());
        TextView labelView = labelText();
        labelView.setText(label);
        block.addView(labelView);
        TextView value = valueText();
        value.setText(formatTime(time));
        block.addView(value);
        return new FieldBlock(block);
    }

    /**
     * Full-width horizontal row with centered children; blocks inside it use weightedParams.
     */
    private LinearLayout row() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView titleView(String title) {
        TextView view = new TextView(getContext());
        view.setText(title);
        view.setTextColor(textColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(18));
        view.setPadding(dp(6), dp(2), dp(6), dp(6));
        return view;
    }

    private TextView labelText() {
        TextView view = new TextView(getContext());
        view.setTextColor(secondaryTextColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(15));
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        return view;
    }

    private TextView valueText() {
        TextView view = new TextView(getContext());
        view.setTextColor(textColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(22));
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        return view;
    }

    /**
     * Zero width with weight 1 makes every block in a row take an equal share of the width.
     */
    private LinearLayout.LayoutParams weightedParams() {
        return new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
    }

    private void addStatus(String text) {
        TextView view = valueText();
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(14));
        view.setPadding(dp(8), dp(24), dp(8), dp(24));
        addView(view);
    }

    private void renderError(String message) {
        removeAllViews();
        addStatus(message);
    }

    /**
     * fields set to boolean false hides every field that goes through here; fields true or absent
     * falls back to each default. Example: fields {"dawn":false} hides only dawn.
     */
    private boolean field(String name, boolean defaultValue) {
        if (config.opt("fields") instanceof Boolean && !config.optBoolean("fields", true)) return false;
        return fields.has(name) ? fields.optBoolean(name, defaultValue) : defaultValue;
    }

    /**
     * Unlike field(), this skips the boolean check; with fields false it still returns the default
     * passed in, which callers take from field() and is then false.
     */
    private boolean fieldInherited(String name, boolean defaultValue) {
        return fields.has(name) ? fields.optBoolean(name, defaultValue) : defaultValue;
    }

    /**
     * The "now" key is first tried with HaTimestamp.parseMillis and used only if the result is
     * positive, then as epoch milliseconds; a value that parses as neither falls back to the
     * current time.
     */
    private Date configuredNow() {
        String raw = config.optString("now", "");
        if (!raw.isEmpty()) {
            long parsed = HaTimestamp.parseMillis(raw);
            if (parsed > 0L) return new Date(parsed);
            try { return new Date(Long.parseLong(raw)); } catch (Exception ignored) {}
        }
        return new Date();
    }

    /**
     * Formats in the card's timeZone, not the device zone; a new formatter is built per call.
     */
    private String formatTime(Date time) {
        if (time == null) return "–";
        SimpleDateFormat format = new SimpleDateFormat(useTwelveHours ? "h:mm a" : "HH:mm", displayLocale);
        format.setTimeZone(timeZone);
        return format.format(time);
    }

    /**
     * One decimal with the locale's separator: 12.34 becomes "12,3°" in German and French, "12.3°"
     * otherwise.
     */
    private String degree(double value) {
        return new DecimalFormat("0.0°", new DecimalFormatSymbols(displayLocale)).format(value);
    }

    /**
     * Picks the string for the active language; English is the fallback.
     */
    private String local(String de, String en, String fr) { return german ? de : (french ? fr : en); }
    private GradientDrawable cardBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(primaryColor);
        drawable.setCornerRadius(dp(UITheme.cornerRadiusDp));
        drawable.setStroke(dp(1), blend(textColor, primaryColor, 0.18f));
        return drawable;
    }
    /**
     * The pixel value is truncated toward zero by the int cast.
     */
    private int dp(float value) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()); }
    /**
     * Multiplies by the UI scale; callers pass the result as SP, so the system font scale is
     * applied on top.
     */
    private float sp(float value) { return value * scale; }

    /**
     * weight is the share of the first color after clamping to [0, 1]. For example, white and
     * black at 0.18 give 255 × 0.18 = 45.9, rounded to 46 in each channel.
     */
    private static int blend(int first, int second, float weight) {
        float clamped = Math.max(0f, Math.min(1f, weight));
        float secondWeight = 1f - clamped;
        return Color.rgb(
            Math.round(Color.red(first) * clamped + Color.red(second) * secondWeight),
            Math.round(Color.green(first) * clamped + Color.green(second) * secondWeight),
            Math.round(Color.blue(first) * clamped + Color.blue(second) * secondWeight));
    }

    /**
     * Paints the dark disc, fills the lit part with horizontal strokes, then draws the outline.
     * phase is a fraction of the cycle: at 0 nothing is lit, at 0.25 the right half (x > 0) is
     * lit, and at 0.5 the whole face is lit.
     */
    private static void drawMoonDisc(Canvas canvas, Paint paint, float cx, float cy, float radius, double phase, int litColor, int darkColor) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(darkColor);
        canvas.drawCircle(cx, cy, radius, paint);

        double angle = phase * Math.PI * 2.0;
        double direction = Math.sin(angle);
        // A point counts as lit when its position on the sphere, (x, edge) with edge as depth, has
        // a positive dot product with the light direction (sin, -cos) of the phase angle.
        double vertical = -Math.cos(angle);
        paint.setColor(litColor);
        paint.setStrokeWidth(Math.max(0.7f, radius / 18f));
        paint.setStrokeCap(Paint.Cap.SQUARE);
        // The row step matches the stroke width, so neighbouring scanlines touch; the 0.7 floor
        // keeps small discs from using very many rows. Radius 14 gives a step of about 0.78.
        float step = Math.max(0.7f, radius / 18f);

        // Scan the disc line by line and draw each run of lit points on the sphere as one stroke
        for (float y = -radius; y <= radius; y += step) {
            float xLimit = (float) Math.sqrt(Math.max(0.0, radius * radius - y * y));
            boolean lit = false;
            float runStart = 0f;
            for (float x = -xLimit; x <= xLimit; x += step) {
                double edge = Math.sqrt(Math.max(0.0, radius * radius - x * x - y * y));
                boolean pixelLit = x * direction + edge * vertical > 0.0;
                if (pixelLit && !lit) {
                    runStart = x;
                    lit = true;
                } else if (!pixelLit && lit) {
                    canvas.drawLine(cx + runStart, cy + y, cx + x, cy + y, paint);
                    lit = false;
                }
            }
            // A run still open at the end of the scan row is closed at the disc's edge.
            if (lit) canvas.drawLine(cx + runStart, cy + y, cx + xLimit, cy + y, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(0.7f, radius / 18f));
        // The outline is 42% white mixed into the dark color, so the rim shows even where nothing
        // is lit.
        paint.setColor(blend(Color.WHITE, darkColor, 0.42f));
        canvas.drawCircle(cx, cy, radius, paint);
    }

    /**
     * Square moon icon: the radius is 43% of the shorter side, about 18 dp in the 42 dp box, and
     * the lit color leans toward the accent color.
     */
    private final class MoonPhaseView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final double phase;

        MoonPhaseView(Context context, double phase) {
            super(context);
            this.phase = phase;
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float radius = Math.min(getWidth(), getHeight()) * 0.43f;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            drawMoonDisc(canvas, paint, cx, cy, radius, phase,
                    blend(accentColor, Color.CYAN, 0.65f), Color.rgb(28, 28, 30));
        }
    }

    /**
     * Holder for a label and time block, so callers can build a block first and decide later
     * whether and where to add it.
     */
    private static final class FieldBlock {
        final LinearLayout view;
        FieldBlock(LinearLayout view) { this.view = view; }
    }

    /**
     * Holds the values of one render; render creates a new instance each time instead of updating
     * an old one.
     */
    private static final class HorizonGraphView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Date now;
        private final Astronomy.SunTimes sun;
        private final Astronomy.Position sunPos;
        private final Astronomy.Position moonPos;
        private final Astronomy.MoonIllumination moonIllumination;
        private final boolean flipped;
        private final boolean showSun;
        private final boolean showMoon;
        private final boolean showSunLines;
        private final int accent;

        HorizonGraphView(Context context, Date now, Astronomy.SunTimes sun, Astronomy.Position sunPos, Astronomy.Position moonPos, Astronomy.MoonIllumination moonIllumination, boolean flipped, boolean showSun, boolean showMoon, boolean showSunLines, int accent) {
            super(context);
            this.now = now;
            this.sun = sun;
            this.sunPos = sunPos;
            this.moonPos = moonPos;
            this.moonIllumination = moonIllumination;
            this.flipped = flipped;
            this.showSun = showSun;
            this.showMoon = showMoon;
            this.showSunLines = showSunLines;
            this.accent = accent;
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // sx and sy are set apart, so the 550x150 drawing stretches to the view's aspect
            // ratio. When flipped, the translate then scale by -1 mirrors x around the middle (x
            // becomes 550 - x).
            float sx = getWidth() / SVG_WIDTH;
            float sy = getHeight() / SVG_HEIGHT;
            canvas.save();
            canvas.scale(sx, sy);
            if (flipped) {
                canvas.translate(SVG_WIDTH, 0f);
                canvas.scale(-1f, 1f);
            }

            Path base = baseCurve(1f);
            // Fractions place times along the curve with noon at 0.5. A sunrise six hours before
            // noon gives 0.25.
            float sunrise = timeFraction(sun.sunrise, sun.noon);
            float current = timeFraction(now, sun.noon);
            float sunset = timeFraction(sun.sunset, sun.noon);
            float[] sunrisePoint = point(base, sunrise);
            // Flatten the curve so that the sunrise point sits at the horizon line
            float yScale = sun.sunrise == null ? 1f : SVG_AMPLITUDE / (Math.abs(sunrisePoint[1] - 20f - SVG_AMPLITUDE) + SVG_AMPLITUDE);
            Path curve = baseCurve(yScale);
            float horizonY = 84f;
            // Shifts the scaled curve so the sunrise point lands on y 84; localHorizon is that
            // same line in the shifted coordinates.
            float yOffset = horizonY - point(curve, sunrise)[1];
            canvas.save();
            canvas.translate(0f, yOffset);
            float localHorizon = horizonY - yOffset;

            if (showSun) {
                int night = Color.rgb(58, 61, 127);
                int day = Color.rgb(132, 184, 229);
                // Night fill covers the curve from its start up to sunrise; day fill covers
                // sunrise up to now, capped at sunset. Before sunrise, dayEnd is not past sunrise,
                // so no day fill is drawn.
                drawFilledArc(canvas, curve, 0f, sunrise, localHorizon, night);
                float dayEnd = Math.min(current, sunset);
                if (dayEnd > sunrise) drawFilledArc(canvas, curve, sunrise, dayEnd, localHorizon, day);

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1f);
                paint.setColor(blend(accent, Color.GRAY, 0.28f));
                canvas.drawPath(curve, paint);

                if (showSunLines && sun.sunrise != null && sun.sunset != null) {
                    paint.setColor(StatefulFan.withAlpha(Color.WHITE, 0.24f));
                    float sunriseX = point(curve, sunrise)[0];
                    float sunsetX = point(curve, sunset)[0];
                    // The lines start at y -10 in unshifted units, above the top edge, and stop 12
                    // units above the horizon.
                    canvas.drawLine(sunriseX, -10f - yOffset, sunriseX, localHorizon - 12f, paint);
                    canvas.drawLine(sunsetX, -10f - yOffset, sunsetX, localHorizon - 12f, paint);
                }

                // The sun disc, radius 17 units, sits at the current time's fraction, clamped to
                // the curve's ends.
                float[] sunPoint = point(curve, current);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(255, 202, 79));
                canvas.drawCircle(sunPoint[0], sunPoint[1], 17f, paint);
            }

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(StatefulFan.withAlpha(Color.WHITE, 0.22f));
            canvas.drawLine(SVG_LEFT, localHorizon, SVG_RIGHT, localHorizon, paint);
            Path arrow = new Path();
            arrow.moveTo(SVG_RIGHT - 10f, localHorizon - 5f);
            arrow.lineTo(SVG_RIGHT, localHorizon);
            arrow.lineTo(SVG_RIGHT - 10f, localHorizon + 5f);
            canvas.drawPath(arrow, paint);
            // Removes the vertical shift only; the moon is drawn in the scaled and possibly
            // mirrored space, so it uses horizonY directly.
            canvas.restore();

            if (showMoon) {
                // Azimuth 0 to 360 maps linearly to x 19 to 531; 180 gives 19 + 256 = 275, the x
                // of the curve's peak.
                float x = 19f + (float) (moonPos.azimuth / 360.0) * 512f;
                float elevation = (float) moonPos.elevation;
                // Logarithmic elevation scale, 90 degrees maps to full height
                float normalized = (float) (Math.log(Math.abs(elevation) / 2f + 1f) / Math.log(46.0));
                // Elevation 10 gives log(6) / log(46) ≈ 0.47, so the moon sits about 33 units
                // above the horizon before yScale. A negative elevation puts it the same distance
                // below.
                float y = horizonY - normalized * 70f * Math.signum(elevation) * yScale;
                drawMoonDisc(canvas, paint, x, y, 14f,
                        moonIllumination.phase,
                        Color.rgb(204, 197, 156),
                        Color.rgb(35, 36, 38));
            }
            canvas.restore();
        }

        /**
         * Builds a closed shape from the horizon up to the curve at "from", along 42 samples of
         * the curve, and back down to the horizon at "to". An empty or reversed range draws
         * nothing.
         */
        private void drawFilledArc(Canvas canvas, Path curve, float from, float to, float horizonY, int color) {
            if (to <= from) return;
            Path area = new Path();
            float[] start = point(curve, from);
            area.moveTo(start[0], horizonY);
            area.lineTo(start[0], start[1]);
            int steps = 42;
            for (int i = 1; i <= steps; i++) {
                float value = from + (to - from) * i / steps;
                float[] pos = point(curve, value);
                area.lineTo(pos[0], pos[1]);
            }
            float[] end = point(curve, to);
            area.lineTo(end[0], horizonY);
            area.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawPath(area, paint);
        }

        /**
         * Two cubic segments run from (5, 146) to the peak (275, 20) and back to (545, 146).
         * yScale multiplies every y, squeezing the curve toward the top edge before onDraw shifts
         * it down.
         */
        private static Path baseCurve(float yScale) {
            Path path = new Path();
            path.moveTo(SVG_LEFT, yScale * 146f);
            path.cubicTo(103.334f, yScale * 146f, 176.666f, yScale * 20f, 275f, yScale * 20f);
            path.cubicTo(373.334f, yScale * 20f, 446.666f, yScale * 146f, SVG_RIGHT, yScale * 146f);
            return path;
        }

        /**
         * fraction is taken along the curve's arc length, not along x, and is clamped to [0, 1],
         * so out-of-range times pin to the ends. A new PathMeasure is built on each call.
         */
        private static float[] point(Path path, float fraction) {
            PathMeasure measure = new PathMeasure(path, false);
            float clamped = Math.max(0f, Math.min(1f, fraction));
            float[] result = new float[2];
            measure.getPosTan(measure.getLength() * clamped, result, null);
            return result;
        }

        /**
         * Adds the offset from noon in days (86,400,000 ms) to 0.5. A null time or noon gives 0.5,
         * the peak, so without a noon every time lands at the peak.
         */
        private static float timeFraction(Date time, Date noon) {
            if (time == null || noon == null) return 0.5f;
            double diff = time.getTime() - noon.getTime();
            return (float) (0.5 + diff / 86_400_000.0);
        }
    }
}
