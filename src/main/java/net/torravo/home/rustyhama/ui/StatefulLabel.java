/*
 * Shows an entity's title, an optional icon and its current value, recoloured by the first
 * configured numeric range that contains the value. The constructor reads the config into final
 * fields and builds a title line above an icon and value row. All later changes come from
 * onStateUpdated, which rewrites the title, value text, icon, colours and background on every
 * call, so nothing from an earlier range lingers. A tap opens a HistoryDialog with the last
 * numeric value.
 */
package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.graphics.Color;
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

public class StatefulLabel extends LinearLayout implements StatefulWidget {
    private final TextView titleView, iconView, valueView;
    private final HaClient haClient;
    private final String entityId;
    private final String configuredUnit;
    private final String configuredTitle;
    private final String configuredIcon;
    private final int decimals;
    /**
     * Objects with optional min, max, fgcolor, bgcolor and icon; null when the key is absent, in
     * which case no range styling happens.
     */
    private final JSONArray ranges;
    private String displayName;
    /**
     * NaN whenever the last state did not parse as a number, and passed as such to the dialog.
     */
    private double lastNumericValue = Double.NaN;

    public StatefulLabel(Context context, JSONObject cfg, HaClient client) {
        super(context);
        this.haClient = client;
        this.entityId = cfg.optString("entity_id", cfg.optString("entity", ""));
        this.configuredTitle = cfg.has("title") ? cfg.optString("title", "") : null;
        this.configuredIcon = cfg.optString("icon", "");
        this.configuredUnit = cfg.has("unit") ? cfg.optString("unit", "") : null;
        // -1 leaves the raw state text; other values are clamped to 0..6 only when formatting.
        this.decimals = cfg.has("decimals") ? cfg.optInt("decimals", -1) : -1;
        this.ranges = cfg.optJSONArray("ranges");
        this.displayName = UITheme.beautifyName(configuredTitle, entityId);
        
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

        int padding = UITheme.getPaddingPx(context);
        setPadding(padding, padding, padding, padding);

        // Title view (small, at top)
        titleView = new TextView(context);
        titleView.setText(displayName);
        titleView.setTextColor(UITheme.textColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, UITheme.uiScale * 14);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Value row (icon + value)
        LinearLayout valueRow = new LinearLayout(context);
        valueRow.setOrientation(HORIZONTAL);
        valueRow.setGravity(Gravity.CENTER_VERTICAL);

        iconView = new TextView(context);
        iconView.setTextColor(UITheme.textColor);
        iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, UITheme.uiScale * 18);
        valueRow.addView(iconView);

        valueView = new TextView(context);
        valueView.setText(I18n.tr("…"));
        valueView.setTextColor(UITheme.textColor);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, UITheme.uiScale * 18);
        valueView.setSingleLine(true);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        valueRow.addView(valueView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        addView(valueRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setOnClickListener(v -> {
            if (haClient == null || entityId.isEmpty()) return;
            new HistoryDialog(getContext(), entityId, displayName, lastNumericValue, haClient).show();
        });
    }

    @Override
    public void onStateUpdated(String newState, JSONObject attrs) {
        if (configuredTitle == null && attrs != null) {
            String name = attrs.optString("friendly_name", "");
            if (!name.isEmpty()) {
                displayName = name;
                titleView.setText(displayName);
            }
        }

        // Starts as the raw state; formatting replaces it only for numeric states when decimals is
        // set.
        String displayed = newState;
        double numericValue = Double.NaN;
        try {
            numericValue = Double.parseDouble(newState);
            lastNumericValue = numericValue;
            // Locale.US always gives a period separator, so with decimals 1 the state "21.456"
            // shows "21.5".
            if (decimals >= 0) displayed = String.format(Locale.US, "%." + Math.min(6, Math.max(0, decimals)) + "f", numericValue);
        } catch (Exception e) {
            lastNumericValue = Double.NaN;
        }

        // A configured unit wins even when empty, which hides the entity's own unit; otherwise the
        // unit is read again on each update.
        String unit = configuredUnit;
        if (unit == null && attrs != null) unit = attrs.optString("unit_of_measurement", "");
        if (unit != null && !unit.isEmpty()) {
            displayed = displayed + " " + unit;
        }

        int textColor = UITheme.textColor;
        int backgroundColor = Color.TRANSPARENT;
        String icon = configuredIcon;
        boolean rangeMatched = false;
        // Ranges are tried in order and the first match wins; bounds are inclusive and a missing
        // bound is open. Value 25 with [{max:20},{min:20,max:30}] matches the second. Non-numeric
        // states keep the defaults.
        if (!Double.isNaN(numericValue) && ranges != null) {
            for (int i = 0; i < ranges.length(); i++) {
                JSONObject range = ranges.optJSONObject(i);
                if (range == null) continue;
                double min = range.optDouble("min", Double.NaN);
                double max = range.optDouble("max", Double.NaN);
                if ((Double.isNaN(min) || numericValue >= min) && (Double.isNaN(max) || numericValue <= max)) {
                    textColor = UITheme.parseColorHex(range.optString("fgcolor", ""), textColor);
                    // A range without bgcolor resolves to transparent, which later means no
                    // background.
                    backgroundColor = UITheme.parseColorHex(range.optString("bgcolor", ""), Color.TRANSPARENT);
                    // The range's icon replaces the configured one only when the range has an icon
                    // key.
                    icon = range.optString("icon", icon);
                    rangeMatched = true;
                    break;
                }
            }
        }

        iconView.setText(UITheme.createIconText(icon, ""));
        iconView.setVisibility(icon != null && !icon.isEmpty() ? VISIBLE : GONE);
        // The 8dp gap before the value appears only when an icon is shown.
        valueView.setPadding(iconView.getVisibility() == VISIBLE ? UITheme.dp(getContext(), 8) : 0, 0, 0, 0);
        valueView.setText(displayed);
        titleView.setTextColor(textColor);
        iconView.setTextColor(textColor);
        valueView.setTextColor(textColor);
        // The background is set only for a matched range with a visible colour; otherwise null
        // clears one left by an earlier range match.
        setBackgroundDrawable(rangeMatched && Color.alpha(backgroundColor) > 0
                ? UITheme.createFlatDrawable(getContext(), backgroundColor) : null);
    }
}
