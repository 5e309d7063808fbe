/*
 * Holds the app's current visual theme (colours, corner radius, scale, padding and gap) in mutable
 * static fields and builds drawables, pixel sizes and icon text from whatever values are current
 * at call time. load replaces the fields from a "dark"/"light" preset or a JSON object.
 * pushComponentTheme saves them first and returns a scope whose close puts them back.
 * bindComponentTheme records the values for a view, and runWithComponentTheme later swaps that
 * record in around an action and then restores the caller's values. The fields are plain statics,
 * so every reader sees the last swap.
 */
package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class UITheme {
    /**
     * These initial values equal the "dark" preset in load, so the theme reads as dark before any
     * load call.
     */
    public static int bgColor = Color.parseColor("#121212");
    public static int primaryColor = Color.parseColor("#2d2d2d");
    public static int accentColor = Color.parseColor("#2196f3");
    public static int textColor = Color.parseColor("#ffffff");
    public static int accentTextColor = Color.parseColor("#000000");
    public static float cornerRadiusDp = 12;

    // Scalable UI/text size multiplier.
    public static float uiScale = 1.18f;

    // Scalable default padding / gap (dp before screen density scaling).
    public static float paddingDp = 10f;
    public static float gapDp = 6f;

    /**
     * Keys are weakly held, so binding a view does not keep it alive, and its entry can vanish
     * once the view is collected; only map access is synchronized, not the static fields
     * themselves.
     */
    private static final Map<View, Snapshot> componentThemes = Collections.synchronizedMap(new WeakHashMap<View, Snapshot>());
    
    // Material Symbols Font Support
    private static Typeface materialSymbolTypeface;

    /**
     * Returns null until getMaterialSymbolTypeface or initTypefaces has loaded the font
     * successfully.
     */
    public static Typeface getIconTypeface() {
        return materialSymbolTypeface;
    }

    public static Typeface getMaterialSymbolTypeface(Context context) {
        if (materialSymbolTypeface == null) {
            initTypefaces(context);
        }
        return materialSymbolTypeface;
    }

    /**
     * A failed load is logged and leaves the field null, so every later call tries the asset
     * again.
     */
    public static void initTypefaces(Context context) {
        if (materialSymbolTypeface == null) {
            try {
                materialSymbolTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/MaterialSymbolsOutlined.ttf");
            } catch (Exception e) {
                Log.e("UITheme", "Error loading Material Symbols font", e);
            }
        }
    }
    
    /**
     * Unrecognised strings and other object types change nothing; for JSON, each key that is
     * missing or invalid keeps the current value, so a partial object overrides only the keys it
     * names.
     */
    public static void load(Object theme) {
        if (theme instanceof String) {
            String mode = (String) theme;
            if ("dark".equalsIgnoreCase(mode)) {
                bgColor = Color.parseColor("#121212");
                primaryColor = Color.parseColor("#2d2d2d");
                accentColor = Color.parseColor("#2196f3");
                textColor = Color.parseColor("#ffffff");
                accentTextColor = Color.parseColor("#000000");
                cornerRadiusDp = 12;
                uiScale = 1.18f;
                paddingDp = 10f;
                gapDp = 6f;
            } else if ("light".equalsIgnoreCase(mode)) {
                bgColor = Color.parseColor("#f5f5f5");
                primaryColor = Color.parseColor("#ffffff");
                accentColor = Color.parseColor("#2196f3");
                textColor = Color.parseColor("#000000");
                accentTextColor = Color.parseColor("#ffffff");
                cornerRadiusDp = 12;
                uiScale = 1.18f;
                paddingDp = 10f;
                gapDp = 6f;
            }
        } else if (theme instanceof JSONObject) {
            JSONObject t = (JSONObject) theme;
            // The empty default sends parseColor down its fallback path; values such as "ff0000"
            // without a leading '#' get one prepended.
            bgColor = parseColor(t.optString("background_color", ""), bgColor);
            primaryColor = parseColor(t.optString("primary_color", ""), primaryColor);
            accentColor = parseColor(t.optString("accent_color", ""), accentColor);
            textColor = parseColor(t.optString("text_color", ""), textColor);
            accentTextColor = parseColor(t.optString("accent_text_color", ""), accentTextColor);
            cornerRadiusDp = parseDp(t.optDouble("corner_radius", cornerRadiusDp), cornerRadiusDp, 0f, 64f);
            // "ui_scale" wins over "font_scale"; for example 2.5 is clamped to 1.8, while 0 or a
            // negative value keeps the current scale.
            uiScale = parseScale(t.optDouble("ui_scale", t.optDouble("font_scale", uiScale)), uiScale);
            // For example padding 60 becomes 48, while -3 is below the minimum and keeps the
            // current padding.
            paddingDp = parseDp(t.optDouble("padding", paddingDp), paddingDp, 0f, 48f);
            gapDp = parseDp(t.optDouble("gap", gapDp), gapDp, 0f, 32f);
        }
    }

    /**
     * The snapshot is taken before load runs, so closing the scope undoes the component theme; the
     * caller must call close, or the loaded values stay global.
     */
    public static ThemeScope pushComponentTheme(Object theme) {
        Snapshot snapshot = new Snapshot();
        if (theme instanceof JSONObject || theme instanceof String) {
            // Load component-specific theme
            load(theme);
        }
        return new ThemeScope(snapshot);
    }

    /**
     * Binding must happen while the wanted theme is loaded, typically inside a pushComponentTheme
     * scope; binding again replaces the earlier record.
     */
    public static void bindComponentTheme(View view) {
        if (view != null) {
            // Capture the currently loaded theme for this view.
            componentThemes.put(view, new Snapshot());
        }
    }

    /**
     * With a null view or an unbound view the action runs under the current theme unchanged.
     */
    public static void runWithComponentTheme(View view, Runnable action) {
        if (action == null) {
            return;
        }

        Snapshot themedSnapshot = view != null ? componentThemes.get(view) : null;
        if (themedSnapshot == null) {
            action.run();
            return;
        }

        // The current values are captured before restore so the finally block can put them back
        // even if the action throws.
        Snapshot currentSnapshot = new Snapshot();
        restore(themedSnapshot);
        try {
            action.run();
        } finally {
            restore(currentSnapshot);
        }
    }

    private static void restore(Snapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        bgColor = snapshot.bgColor;
        primaryColor = snapshot.primaryColor;
        accentColor = snapshot.accentColor;
        textColor = snapshot.textColor;
        accentTextColor = snapshot.accentTextColor;
        cornerRadiusDp = snapshot.cornerRadiusDp;
        uiScale = snapshot.uiScale;
        paddingDp = snapshot.paddingDp;
        gapDp = snapshot.gapDp;
    }

    /**
     * close is idempotent: without the flag a second close would reapply the old snapshot over
     * theme changes made after the first.
     */
    public static final class ThemeScope {
        private final Snapshot previous;
        private boolean closed;

        private ThemeScope(Snapshot previous) {
            this.previous = previous;
        }

        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            restore(previous);
        }
    }

    /**
     * The constructor copies the nine static fields as they are at that moment; restore writes
     * them back in the same set.
     */
    public static final class Snapshot {
        final int bgColor;
        final int primaryColor;
        final int accentColor;
        final int textColor;
        final int accentTextColor;
        final float cornerRadiusDp;
        final float uiScale;
        final float paddingDp;
        final float gapDp;

        private Snapshot() {
            bgColor = UITheme.bgColor;
            primaryColor = UITheme.primaryColor;
            accentColor = UITheme.accentColor;
            textColor = UITheme.textColor;
            accentTextColor = UITheme.accentTextColor;
            cornerRadiusDp = UITheme.cornerRadiusDp;
            uiScale = UITheme.uiScale;
            paddingDp = UITheme.paddingDp;
            gapDp = UITheme.gapDp;
        }
    }

    /**
     * Returns the fallback for null, empty or unparsable input instead of throwing.
     */
    private static int parseColor(String c, int fallback) {
        if (c == null || c.isEmpty()) {
            return fallback;
        }
        try {
            return Color.parseColor(c.startsWith("#") ? c : "#" + c);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * NaN, zero or negative input keeps the fallback; otherwise the value is clamped, so 0.5
     * becomes 0.85.
     */
    private static float parseScale(double raw, float fallback) {
        if (Double.isNaN(raw) || raw <= 0) {
            return fallback;
        }
        // Clamp to a readable range.
        return (float) Math.max(0.85, Math.min(1.8, raw));
    }

    /**
     * Values below min fall back rather than clamp, while values above max are clamped down to
     * max.
     */
    private static float parseDp(double raw, float fallback, float min, float max) {
        if (Double.isNaN(raw) || raw < min) {
            return fallback;
        }
        return (float) Math.max(min, Math.min(max, raw));
    }

    /**
     * The float result is truncated to int: 6dp at density 1.33 gives 7.98, which becomes 7px.
     */
    public static int dp(Context c, float d) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d, c.getResources().getDisplayMetrics());
    }

    /**
     * Theme-driven default inner padding in pixels.
     */
    public static int getPaddingPx(Context ctx) {
        return dp(ctx, paddingDp);
    }

    public static int getGapPx(Context ctx) {
        return dp(ctx, gapDp);
    }

    public static GradientDrawable createFlatDrawable(Context ctx, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(ctx, cornerRadiusDp));
        return shape;
    }

    /**
     * Paired with createContentDrawable, which rounds the opposite corners, so a tab sits on top
     * of its content panel.
     */
    public static LayerDrawable createTabDrawable(Context ctx, boolean selected) {
        // Fill (active indicator), top corners rounded
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(selected ? accentColor : Color.TRANSPARENT);
        float r = dp(ctx, cornerRadiusDp);
        // GradientDrawable radii run top-left, top-right, bottom-right, bottom-left as x/y pairs,
        // so only the two top corners are rounded.
        fill.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        // Accent border for the selected tab, primary border otherwise
        int borderWidth = getTabBorderWidthPx(ctx);
        if (selected) {
            fill.setStroke(borderWidth, accentColor);
        } else {
            fill.setStroke(borderWidth, primaryColor);
        }

        Drawable[] layers = new Drawable[]{ fill };
        LayerDrawable ld = new LayerDrawable(layers);
        // Extend the layer below the bounds so the bottom border is hidden
        ld.setLayerInset(0, 0, 0, 0, -(borderWidth * 2));
        return ld;
    }

    /**
     * Uses the same accent stroke width as the tabs, with square top corners so it joins the tab
     * row above it.
     */
    public static GradientDrawable createContentDrawable(Context ctx) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(bgColor);
        float r = dp(ctx, cornerRadiusDp);
        shape.setCornerRadii(new float[]{0, 0, 0, 0, r, r, r, r});
        shape.setStroke(getTabBorderWidthPx(ctx), accentColor);
        return shape;
    }

    /** Border width for tabs and tab content (in pixels). */
    public static int getTabBorderWidthPx(Context ctx) {
        return dp(ctx, 2f);
    }

    /**
     * Uses the current primary colour with a fixed grey stroke.
     */
    public static GradientDrawable createPillDrawable(Context ctx) {
        return createPillDrawable(ctx, primaryColor, Color.parseColor("#444444"));
    }

    public static GradientDrawable createPillDrawable(Context ctx, int fillColor, int strokeColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fillColor);
        shape.setCornerRadius(dp(ctx, 40)); // Highly rounded pill
        shape.setStroke(dp(ctx, 1), strokeColor);
        return shape;
    }

    /**
     * Public entry to the same parsing and fallback rules as parseColor.
     */
    public static int parseColorHex(String c, int fallback) {
        return parseColor(c, fallback);
    }

    /**
     * A custom name wins only when it is non-empty and differs from the key; otherwise, for
     * example, "sensor.living_room" becomes "Living room" (only the part before the first dot is
     * removed), and originalKey must then be non-null.
     */
    public static String beautifyName(String customName, String originalKey) {
        if (customName != null && !customName.isEmpty() && !customName.equals(originalKey)) {
            return customName;
        }
        
        String name = originalKey;
        if (name.contains(".")) {
            name = name.substring(name.indexOf('.') + 1);
        }
        
        // Replace underscores with spaces
        name = name.replace('_', ' ');
        
        if (name.length() > 0) {
            name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
        return name;
    }

    /**
     * An empty or null icon returns text as given, which may be null.
     */
    public static CharSequence createIconText(String icon, String text) {
        if (icon == null || icon.isEmpty()) {
            return text;
        }

        if (materialSymbolTypeface == null) {
            // Without the symbol font the icon is returned as plain characters joined to the text
            // with one space.
            return (text != null && !text.isEmpty()) ? icon + " " + text : icon;
        }

        String fullText = (text != null && !text.isEmpty()) ? icon + " " + text : icon;
        // Only the first icon.length() characters get the symbol font at 1.5x size; the space and
        // the text keep the view's own typeface.
        SpannableString spannable = new SpannableString(fullText);
        
        // Icon glyph in the symbol font at 1.5x size
        spannable.setSpan(new CustomTypefaceSpan(materialSymbolTypeface, 1.5f), 0, icon.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        return spannable;
    }

    /**
     * Has no corner radius or stroke, so unlike the other builders it needs no Context.
     */
    public static GradientDrawable createCircleDrawable(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        return shape;
    }
}
