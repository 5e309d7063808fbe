/*
 * Builds a pill-shaped badge from a JSON item that shows an icon and a sensor's current value, and
 * restyles it on every state update. The constructor reads all options once into final fields and
 * lays out the icon and value views. onStateUpdated then formats the state, appends a unit, picks
 * colors and an icon from the first matching range and replaces the background. The last parsed
 * number and the resolved display name are kept in fields so that a click can open a HistoryDialog
 * with them.
 */
package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.Locale;

import net.torravo.home.rustyhama.ha.HaClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * StatefulBadge implements StatefulWidget to receive live state data.
 * Displays the current online value (e.g. "23.4 °C") of a sensor with an optional icon and label.
 */
public class StatefulBadge extends LinearLayout implements StatefulWidget {
    private final String entityId;
    private final OutlinedTextView iconView;
    private final OutlinedTextView valueView;
    private final HaClient haClient;
    private final String configuredIcon;
    private final String configuredUnit;
    
    private final int decimals;
    private final JSONArray ranges;
    private final boolean transparentBackground;
    private final int configuredTextColor;
    /**
     * Holds the configured title or, when that is absent, the first friendly_name seen in an
     * update; once set it is never replaced.
     */
    private String displayName;
    /**
     * Holds the last state parsed as a number, which is handed to HistoryDialog on click; it is
     * NaN when the latest state did not parse.
     */
    private double lastNumericValue = Double.NaN;

    /**
     * Constructs a StatefulBadge displaying current state.
     * @param context The card context.
     * @param item Configuration mapping entity ID/etc.
     * @param client HaClient for callbacks.
     */
    public StatefulBadge(Context context, JSONObject item, HaClient client) {
        super(context);
        this.haClient = client;
        // "entity_id" wins over "entity"; with neither, the id is empty and clicks do nothing.
        this.entityId = item.optString("entity_id", item.optString("entity", ""));
        this.configuredIcon = item.optString("icon", "");
        this.configuredUnit = item.optString("unit", null);
        this.displayName = item.optString("title", null);
        // -1 marks a missing "decimals" key, so the raw state text is shown unformatted.
        this.decimals = item.has("decimals") ? item.optInt("decimals") : -1;
        this.ranges = item.optJSONArray("ranges");
        this.transparentBackground = item.optBoolean("transparent_background", item.optBoolean("transparent", false));
        this.configuredTextColor = UITheme.parseColorHex(item.optString("text_color", ""), UITheme.textColor);
        
        int outlineColor = UITheme.parseColorHex(item.optString("outline_color", ""), Color.TRANSPARENT);
        // Negative widths are clamped to 0, text and icon sizes are floored at 8 sp, and the icon
        // size defaults to the text size, e.g. text_size 12 with no icon_size gives a 12 sp icon.
        float outlineWidth = (float) Math.max(0, item.optDouble("outline_width", 0));
        float textSize = (float) Math.max(8, item.optDouble("text_size", 18));
        float iconSize = (float) Math.max(8, item.optDouble("icon_size", textSize));

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        
        // Transparent badges get no pill here, and onStateUpdated also clears the background for
        // them.
        if (!transparentBackground) {
            setBackgroundDrawable(UITheme.createPillDrawable(context));
        }
        
        int paddingH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
        int paddingV = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        setPadding(paddingH, paddingV, paddingH, paddingV);

        iconView = new OutlinedTextView(context);
        iconView.setTypeface(UITheme.getMaterialSymbolTypeface(context));
        iconView.setTextColor(configuredTextColor);
        iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, iconSize);
        iconView.setOutline(outlineColor, outlineWidth);

        valueView = new OutlinedTextView(context);
        valueView.setTextColor(configuredTextColor);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        valueView.setOutline(outlineColor, outlineWidth);
        int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        valueView.setPadding(gap, 0, 0, 0);

        addView(iconView);
        addView(valueView);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        params.setMargins(margin, margin, margin, margin);
        setLayoutParams(params);

        // Add click listener for history graph
        setOnClickListener(v -> {
            // A click is ignored when there is no client or no entity id.
            if (haClient != null && !entityId.isEmpty()) {
                String title = this.displayName != null ? this.displayName : entityId;
                new HistoryDialog(getContext(), entityId, title, lastNumericValue, haClient).show();
            }
        });
    }

    @Override
    public void onStateUpdated(String state, JSONObject attributes) {
        if (this.displayName == null && attributes != null) {
            this.displayName = attributes.optString("friendly_name", null);
        }

        String displayValue = state;
        double numericValue = Double.NaN;
        try {
            // A null or non-numeric state such as "on" throws and falls to the catch, so it is
            // shown as is and lastNumericValue is reset to NaN.
            numericValue = Double.parseDouble(state);
            this.lastNumericValue = numericValue;
            if (decimals >= 0) {
                // Locale.US keeps a dot as the separator; with decimals 1 the state "23.456"
                // becomes "23.5".
                displayValue = String.format(Locale.US, "%." + decimals + "f", numericValue);
            }
        } catch (Exception e) {
            this.lastNumericValue = Double.NaN;
            // Keep as string if not parsable
        }

        // A configured unit, even an empty one, overrides unit_of_measurement, so unit "" shows no
        // unit at all.
        String unit = configuredUnit;
        if (unit == null && attributes != null) {
            unit = attributes.optString("unit_of_measurement", "");
        }
        
        if (unit != null && !unit.isEmpty()) {
            displayValue = displayValue + " " + unit;
        }

        int currentFgColor = this.configuredTextColor;
        int currentBgColor = UITheme.primaryColor;
        String currentIcon = configuredIcon;

        boolean rangeMatched = false;
        // Ranges are tested in array order and the first match wins; bounds are inclusive and a
        // missing bound is open. For example, value 25 with [{"max":20},{"min":20,"max":30}] skips
        // the first range and takes the second. Non-numeric states never match.
        if (!Double.isNaN(numericValue) && ranges != null) {
            for (int i = 0; i < ranges.length(); i++) {
                JSONObject rangeObj = ranges.optJSONObject(i);
                if (rangeObj != null) {
                    double min = rangeObj.optDouble("min", Double.NaN);
                    double max = rangeObj.optDouble("max", Double.NaN);
                    
                    boolean match = false;
                    if (Double.isNaN(min) && Double.isNaN(max)) {
                        // A range without bounds matches any value
                        match = true;
                    } else if (Double.isNaN(min)) {
                        if (numericValue <= max) match = true;
                    } else if (Double.isNaN(max)) {
                        if (numericValue >= min) match = true;
                    } else {
                        if (numericValue >= min && numericValue <= max) match = true;
                    }

                    if (match) {
                        rangeMatched = true;
                        // Missing or unparsable colors keep the current values, and a range
                        // without "icon" keeps the configured icon.
                        currentFgColor = UITheme.parseColorHex(rangeObj.optString("fgcolor", ""), currentFgColor);
                        currentBgColor = UITheme.parseColorHex(rangeObj.optString("bgcolor", ""), currentBgColor);
                        currentIcon = rangeObj.optString("icon", currentIcon);
                        break;
                    }
                }
            }
        }

        iconView.setText(currentIcon);
        valueView.setText(displayValue);
        
        iconView.setTextColor(currentFgColor);
        valueView.setTextColor(currentFgColor);

        if (!transparentBackground) {
            // A matched range borders the pill in its own background color; otherwise a fixed
            // border color is used with the theme's primary background.
            int borderColor = rangeMatched ? currentBgColor : Color.parseColor("#444444");
            setBackgroundDrawable(UITheme.createPillDrawable(getContext(), currentBgColor, borderColor));
        } else {
            setBackgroundDrawable(null);
        }
    }
}
