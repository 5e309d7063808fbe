package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.os.SystemClock;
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

public class StatefulClimate extends LinearLayout implements StatefulWidget {

    private final String entityId;
    private final String configuredTitle;
    private final HaClient haClient;

    private final int activeColor;
    private final int backgroundColor;
    private final int textColor;

    private final TextView iconView;
    private final TextView titleView;
    private final TextView actionView;
    private final TextView currentValueView;
    private final TextView humidityValueView;
    private final LinearLayout humiditySection;
    private final LinearLayout singleTargetRow;
    private final LinearLayout rangeTargetRows;
    private final TextView targetValueView;
    private final TextView lowValueView;
    private final TextView highValueView;
    private final TextView hvacModeButton;
    private final TextView fanModeButton;
    private final TextView swingModeButton;
    private final TextView swingHorizontalModeButton;

    private boolean isAvailable;
    private double minTemp = 7;
    private double maxTemp = 35;
    private double tempStep = 0.5;
    private double target = Double.NaN;
    private double targetLow = Double.NaN;
    private double targetHigh = Double.NaN;
    private long pendingTargetUntil;

    private JSONArray hvacModes = new JSONArray();
    private JSONArray fanModes = new JSONArray();
    private JSONArray swingModes = new JSONArray();
    private JSONArray swingHorizontalModes = new JSONArray();
    private String hvacMode = "";
    private String fanMode = "";
    private String swingMode = "";
    private String swingHorizontalMode = "";
    private String pendingKey = "";
    private String pendingOption = "";
    private long pendingOptionUntil;

    // Locally applied values are kept until the server confirms them or this time has passed.
    private static final long PENDING_VALUE_TIMEOUT_MS = 2500L;

    public StatefulClimate(Context context, JSONObject config, HaClient haClient) {
        super(context);

        this.entityId = config.optString("entity_id", config.optString("entity", ""));
        String configuredName = config.optString("title", entityId);
        this.configuredTitle = configuredName == null || configuredName.isEmpty() || configuredName.equals(entityId)
                ? null
                : configuredName;
        this.haClient = haClient;

        this.activeColor = UITheme.accentColor;
        this.backgroundColor = UITheme.bgColor;
        this.textColor = UITheme.textColor;

        setOrientation(VERTICAL);
        int padding = UITheme.getPaddingPx(context);
        setPadding(padding, padding, padding, padding);
        setBackgroundDrawable(UITheme.createFlatDrawable(context, UITheme.primaryColor));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        iconView = new TextView(context);
        iconView.setText(UITheme.createIconText(config.optString("icon", "\ue1ff"), ""));
        iconView.setTextColor(textColor);
        iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        header.addView(iconView);

        titleView = new TextView(context);
        titleView.setTextColor(textColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setPadding(dp(8), 0, dp(6), 0);
        titleView.setSingleLine(true);
        titleView.setText(UITheme.beautifyName(configuredTitle != null ? configuredName : entityId, entityId));
        header.addView(titleView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        actionView = new TextView(context);
        actionView.setTextColor(withAlpha(textColor, 0.72f));
        actionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        header.addView(actionView);
        addView(header);

        LinearLayout values = new LinearLayout(context);
        values.setOrientation(HORIZONTAL);
        values.setPadding(0, dp(8), 0, 0);

        LinearLayout currentSection = createValueSection("AKTUELL");
        currentValueView = (TextView) currentSection.getChildAt(1);
        values.addView(currentSection, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        humiditySection = createValueSection("LUFTFEUCHTIGKEIT");
        humidityValueView = (TextView) humiditySection.getChildAt(1);
        values.addView(humiditySection, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        addView(values);

        TextView targetLabel = createSectionLabel("SOLLWERT");
        targetLabel.setPadding(0, dp(8), 0, 0);
        addView(targetLabel);

        singleTargetRow = new LinearLayout(context);
        targetValueView = addStepRow(singleTargetRow, null, 0);
        addView(singleTargetRow);

        rangeTargetRows = new LinearLayout(context);
        rangeTargetRows.setOrientation(VERTICAL);
        LinearLayout lowRow = new LinearLayout(context);
        lowValueView = addStepRow(lowRow, "MIN", 1);
        rangeTargetRows.addView(lowRow);
        LinearLayout highRow = new LinearLayout(context);
        highValueView = addStepRow(highRow, "MAX", 2);
        rangeTargetRows.addView(highRow);
        rangeTargetRows.setVisibility(GONE);
        addView(rangeTargetRows);

        hvacModeButton = createOptionButton();
        fanModeButton = createOptionButton();
        swingModeButton = createOptionButton();
        swingHorizontalModeButton = createOptionButton();
        addView(hvacModeButton);
        addView(fanModeButton);
        addView(swingModeButton);
        addView(swingHorizontalModeButton);

        hvacModeButton.setOnClickListener(v -> {
            if (!isAvailable) return;
            JSONArray labels = new JSONArray();
            for (int i = 0; i < hvacModes.length(); i++) labels.put(hvacModeLabel(hvacModes.optString(i)));
            OptionListDialog.show(getContext(), I18n.tr("Betriebsart"), "\ue1ff", labels, hvacModeLabel(hvacMode), this::sendHvacModeLabel);
        });
        fanModeButton.setOnClickListener(v -> {
            if (isAvailable) OptionListDialog.show(getContext(), I18n.tr("Lüftermodus"), "\uf168", fanModes, fanMode, this::sendFanMode);
        });
        swingModeButton.setOnClickListener(v -> {
            if (isAvailable) OptionListDialog.show(getContext(), I18n.tr("Schwenkmodus"), "\ue8d5", swingModes, swingMode, this::sendSwingMode);
        });
        swingHorizontalModeButton.setOnClickListener(v -> {
            if (isAvailable) OptionListDialog.show(getContext(), I18n.tr("Horizontaler Schwenkmodus"), "\ue8d4",
                    swingHorizontalModes, swingHorizontalMode, this::sendSwingHorizontalMode);
        });

        actionView.setText(I18n.tr("Status wird geladen …"));
        updateTexts();
        setAlpha(0.45f);
    }

    @Override
    public void onStateUpdated(String newState, JSONObject attributes) {
        isAvailable = newState != null &&
                !"unavailable".equalsIgnoreCase(newState) &&
                !"unknown".equalsIgnoreCase(newState);
        if (attributes == null) attributes = new JSONObject();

        if (configuredTitle == null) {
            titleView.setText(UITheme.beautifyName(attributes.optString("friendly_name", entityId), entityId));
        }
        minTemp = attributes.optDouble("min_temp", 7);
        maxTemp = attributes.optDouble("max_temp", 35);
        tempStep = attributes.optDouble("target_temp_step", 0.5);

        long now = SystemClock.elapsedRealtime();
        if (now >= pendingTargetUntil
                || sameValue(target, attributes.optDouble("temperature", Double.NaN))
                && sameValue(targetLow, attributes.optDouble("target_temp_low", Double.NaN))
                && sameValue(targetHigh, attributes.optDouble("target_temp_high", Double.NaN))) {
            target = attributes.optDouble("temperature", Double.NaN);
            targetLow = attributes.optDouble("target_temp_low", Double.NaN);
            targetHigh = attributes.optDouble("target_temp_high", Double.NaN);
            pendingTargetUntil = 0;
        }

        hvacModes = safeArray(attributes.optJSONArray("hvac_modes"));
        fanModes = safeArray(attributes.optJSONArray("fan_modes"));
        swingModes = safeArray(attributes.optJSONArray("swing_modes"));
        swingHorizontalModes = safeArray(attributes.optJSONArray("swing_horizontal_modes"));
        String reportedHvac = isAvailable ? newState : "";
        String reportedFan = cleanValue(attributes.optString("fan_mode", ""));
        String reportedSwing = cleanValue(attributes.optString("swing_mode", ""));
        String reportedSwingHorizontal = cleanValue(attributes.optString("swing_horizontal_mode", ""));
        String reportedPending = "hvac_mode".equals(pendingKey) ? reportedHvac
                : "fan_mode".equals(pendingKey) ? reportedFan
                : "swing_mode".equals(pendingKey) ? reportedSwing : reportedSwingHorizontal;
        if (pendingKey.isEmpty() || pendingOption.equals(reportedPending) || now >= pendingOptionUntil) {
            pendingKey = "";
            hvacMode = reportedHvac;
            fanMode = reportedFan;
            swingMode = reportedSwing;
            swingHorizontalMode = reportedSwingHorizontal;
        }

        double current = attributes.optDouble("current_temperature", Double.NaN);
        currentValueView.setText(Double.isNaN(current) ? "—" : formatTemperature(current));
        double humidity = attributes.optDouble("current_humidity", Double.NaN);
        humidityValueView.setText(Double.isNaN(humidity) ? "—" : Math.round(humidity) + " %");
        humiditySection.setVisibility(Double.isNaN(humidity) ? INVISIBLE : VISIBLE);

        String action = cleanValue(attributes.optString("hvac_action", ""));
        actionView.setText(!isAvailable ? I18n.tr("Nicht verfügbar") : action.isEmpty() ? "" : hvacActionLabel(action));
        iconView.setTextColor(isAvailable && !"off".equals(hvacMode) ? activeColor : textColor);

        updateTexts();
        setAlpha(isAvailable ? 1.0f : 0.45f);
    }

    private void updateTexts() {
        boolean range = Double.isNaN(target) && (!Double.isNaN(targetLow) || !Double.isNaN(targetHigh));
        singleTargetRow.setVisibility(range ? GONE : VISIBLE);
        rangeTargetRows.setVisibility(range ? VISIBLE : GONE);
        targetValueView.setText(Double.isNaN(target) ? "—" : formatTemperature(target));
        lowValueView.setText(Double.isNaN(targetLow) ? "—" : formatTemperature(targetLow));
        highValueView.setText(Double.isNaN(targetHigh) ? "—" : formatTemperature(targetHigh));

        hvacModeButton.setText(optionText("BETRIEBSART", hvacModeLabel(hvacMode)));
        fanModeButton.setText(optionText("LÜFTER", capitalize(fanMode)));
        swingModeButton.setText(optionText("SCHWENKEN", capitalize(swingMode)));
        swingHorizontalModeButton.setText(optionText("HORIZONTAL", capitalize(swingHorizontalMode)));
        hvacModeButton.setVisibility(hvacModes.length() > 0 ? VISIBLE : GONE);
        fanModeButton.setVisibility(fanModes.length() > 0 ? VISIBLE : GONE);
        swingModeButton.setVisibility(swingModes.length() > 0 ? VISIBLE : GONE);
        swingHorizontalModeButton.setVisibility(swingHorizontalModes.length() > 0 ? VISIBLE : GONE);
    }

    // which: 0 = single setpoint, 1 = low, 2 = high.
    private void stepTarget(int which, int direction) {
        if (!isAvailable) return;
        double value = which == 1 ? targetLow : which == 2 ? targetHigh : target;
        if (Double.isNaN(value)) return;
        double step = tempStep > 0 ? tempStep : 0.5;
        double next = Math.round((value + direction * step) / step) * step;
        next = Math.max(minTemp, Math.min(maxTemp, next));
        JSONObject data = new JSONObject();
        try {
            if (which == 0) {
                target = next;
                data.put("temperature", next);
            } else {
                if (which == 1) targetLow = Math.min(next, Double.isNaN(targetHigh) ? next : targetHigh);
                if (which == 2) targetHigh = Math.max(next, Double.isNaN(targetLow) ? next : targetLow);
                data.put("target_temp_low", targetLow);
                data.put("target_temp_high", targetHigh);
            }
        } catch (Exception e) {
            return;
        }
        pendingTargetUntil = SystemClock.elapsedRealtime() + PENDING_VALUE_TIMEOUT_MS;
        updateTexts();
        sendService("set_temperature", data);
    }

    private void sendHvacModeLabel(String label) {
        for (int i = 0; i < hvacModes.length(); i++) {
            String mode = hvacModes.optString(i);
            if (hvacModeLabel(mode).equals(label)) {
                hvacMode = mode;
                sendOption("set_hvac_mode", "hvac_mode", mode);
                return;
            }
        }
    }

    private void sendFanMode(String mode) {
        fanMode = mode;
        sendOption("set_fan_mode", "fan_mode", mode);
    }

    private void sendSwingMode(String mode) {
        swingMode = mode;
        sendOption("set_swing_mode", "swing_mode", mode);
    }

    private void sendSwingHorizontalMode(String mode) {
        swingHorizontalMode = mode;
        sendOption("set_swing_horizontal_mode", "swing_horizontal_mode", mode);
    }

    private void sendOption(String service, String key, String value) {
        pendingKey = key;
        pendingOption = value;
        pendingOptionUntil = SystemClock.elapsedRealtime() + PENDING_VALUE_TIMEOUT_MS;
        updateTexts();
        JSONObject data = new JSONObject();
        try {
            data.put(key, value);
        } catch (Exception e) {
            return;
        }
        sendService(service, data);
    }

    private void sendService(String service, JSONObject data) {
        if (haClient != null) {
            haClient.callService("climate", service, entityId, data);
        }
    }

    private TextView addStepRow(LinearLayout row, String label, int which) {
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(2), 0, dp(2));
        if (label != null) {
            row.addView(createSectionLabel(label), new LayoutParams(dp(36), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        TextView minus = createPill("−");
        minus.setOnClickListener(v -> stepTarget(which, -1));
        row.addView(minus);
        TextView value = new TextView(getContext());
        value.setTextColor(textColor);
        value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        value.setGravity(Gravity.CENTER);
        value.setText("—");
        row.addView(value, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView plus = createPill("+");
        plus.setOnClickListener(v -> stepTarget(which, 1));
        row.addView(plus);
        return value;
    }

    private LinearLayout createValueSection(String label) {
        LinearLayout section = new LinearLayout(getContext());
        section.setOrientation(VERTICAL);
        section.addView(createSectionLabel(label));
        TextView value = new TextView(getContext());
        value.setTextColor(textColor);
        value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        value.setText("—");
        section.addView(value);
        return section;
    }

    private TextView createSectionLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(I18n.tr(text));
        label.setTextColor(withAlpha(textColor, 0.58f));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        return label;
    }

    private TextView createPill(String text) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(textColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(dp(50));
        button.setMinHeight(dp(32));
        button.setPadding(dp(10), dp(5), dp(10), dp(5));
        button.setBackgroundDrawable(UITheme.createPillDrawable(
                getContext(),
                backgroundColor,
                withAlpha(textColor, 0.24f)
        ));
        button.setClickable(true);
        return button;
    }

    private TextView createOptionButton() {
        TextView button = new TextView(getContext());
        button.setTextColor(textColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setMinHeight(dp(34));
        button.setPadding(dp(10), dp(5), dp(10), dp(5));
        button.setBackgroundDrawable(UITheme.createPillDrawable(
                getContext(),
                backgroundColor,
                withAlpha(textColor, 0.14f)
        ));
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, dp(2), 0, dp(2));
        button.setLayoutParams(params);
        button.setClickable(true);
        return button;
    }

    private String formatTemperature(double value) {
        int decimals = tempStep >= 1 && value == Math.rint(value) ? 0 : 1;
        return String.format(I18n.locale(), "%." + decimals + "f °", value);
    }

    private String optionText(String prefix, String value) {
        return I18n.tr(prefix) + "   ·   " + (value.isEmpty() ? "—" : value);
    }

    private String hvacModeLabel(String mode) {
        if ("off".equals(mode)) return I18n.tr("Aus");
        if ("heat".equals(mode)) return I18n.tr("Heizen");
        if ("cool".equals(mode)) return I18n.tr("Kühlen");
        if ("heat_cool".equals(mode)) return I18n.tr("Heizen/Kühlen");
        if ("auto".equals(mode)) return I18n.tr("Automatik");
        if ("dry".equals(mode)) return I18n.tr("Trocknen");
        if ("fan_only".equals(mode)) return I18n.tr("Nur Lüfter");
        return capitalize(mode);
    }

    private String hvacActionLabel(String action) {
        if ("off".equals(action)) return I18n.tr("Aus");
        if ("heating".equals(action)) return I18n.tr("Heizt");
        if ("cooling".equals(action)) return I18n.tr("Kühlt");
        if ("drying".equals(action)) return I18n.tr("Trocknet");
        if ("fan".equals(action)) return I18n.tr("Lüftet");
        if ("preheating".equals(action)) return I18n.tr("Heizt vor");
        if ("defrosting".equals(action)) return I18n.tr("Enteist");
        return capitalize(action);
    }

    private String capitalize(String value) {
        if (value == null || value.isEmpty()) return "";
        String text = value.replace('_', ' ');
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    private static boolean sameValue(double a, double b) {
        return Double.isNaN(a) ? Double.isNaN(b) : Math.abs(a - b) < 0.001;
    }

    private String cleanValue(String value) {
        return value == null || "null".equalsIgnoreCase(value) || "unknown".equalsIgnoreCase(value)
                ? "" : value;
    }

    private JSONArray safeArray(JSONArray value) {
        return value != null ? value : new JSONArray();
    }

    private static int withAlpha(int color, float alpha) {
        return StatefulFan.withAlpha(color, alpha);
    }

    private int dp(int value) {
        return UITheme.dp(getContext(), value);
    }
}
