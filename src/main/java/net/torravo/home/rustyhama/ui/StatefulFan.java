/*
 * Renders one fan entity as a card and drives it through fan service calls on HaClient. The
 * constructor builds a header (icon, title, direction and power pills), a status line, a speed
 * section with a slider, and an options section with preset and oscillation buttons; config flags
 * decide which parts may appear at all. Each onStateUpdated call takes in the reported state and
 * attributes, then refreshes visibility, texts and enabled state. User actions set the shown value
 * and a pending marker before calling the service, so a stale update arriving in between cannot
 * undo the change for up to 2.5 seconds.
 */
package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.ha.HaClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives its state only through onStateUpdated from StatefulWidget; until the first call every
 * control stays disabled and the status line shows its loading text.
 */
public class StatefulFan extends LinearLayout implements StatefulWidget {

    private final String entityId;
    /**
     * Null when no distinct title was configured; in that case each update replaces the title with
     * the entity's friendly_name.
     */
    private final String configuredTitle;
    private final HaClient haClient;

    private final boolean showState;
    private final boolean showPower;
    private final boolean showSpeed;
    private final boolean showPreset;
    private final boolean showOscillation;
    private final boolean showDirection;
    private final boolean disableControlsWhenOff;
    /**
     * Zero means the slider step is derived from the speed_count attribute; the constructor clamps
     * negative values to zero.
     */
    private final int configuredPercentageStep;

    private final int activeColor;
    private final int backgroundColor;
    private final int textColor;
    private final int accentTextColor;

    private final TextView iconView;
    private final TextView titleView;
    private final TextView powerButton;
    private final TextView stateView;
    private final LinearLayout speedSection;
    private final TextView speedValueView;
    private final SeekBar percentageSlider;
    private final LinearLayout optionsSection;
    private final TextView presetButton;
    private final TextView oscillateButton;
    private final TextView directionButton;

    private int currentPercentage;
    /**
     * Stays 5 until an update with attributes recomputes it from configuredPercentageStep or
     * speed_count.
     */
    private int percentageStep = 5;
    /**
     * -1 means no slider value is waiting for confirmation; otherwise it holds the last value
     * sent.
     */
    private int pendingPercentage = -1;
    /**
     * Deadline in SystemClock.elapsedRealtime milliseconds, so wall-clock changes do not affect
     * it.
     */
    private long pendingPercentageUntil;
    /**
     * True while the finger is on the slider, so incoming updates do not move the thumb under it.
     */
    private boolean isTracking;
    private boolean isAvailable;
    private boolean isOn;

    private JSONArray presetModes = new JSONArray();
    private String currentPreset = "";
    private String currentDirection = "";
    private boolean currentOscillating;
    /**
     * Empty string, or null for pendingOscillating, means nothing is pending; all three options
     * share pendingOptionsUntil, so sending one option also extends the wait for the others.
     */
    private String pendingPreset = "";
    private String pendingDirection = "";
    private Boolean pendingOscillating;
    private long pendingOptionsUntil;

    // Locally applied values are kept until the server confirms them or this time has passed.
    private static final long PENDING_VALUE_TIMEOUT_MS = 2500L;

    public StatefulFan(Context context, JSONObject config, HaClient haClient) {
        super(context);

        // Prefers entity_id, then entity; with neither the id is empty and service calls get an
        // empty entity.
        this.entityId = config.optString("entity_id", config.optString("entity", ""));
        String configuredName = config.optString("title", entityId);
        // A title equal to the entity id counts as unconfigured: with entity_id "fan.attic" and no
        // title, configuredTitle is null and the friendly name takes over later.
        this.configuredTitle = configuredName == null || configuredName.isEmpty() || configuredName.equals(entityId)
                ? null
                : configuredName;
        this.haClient = haClient;

        this.showState = config.optBoolean("show_state", true);
        this.showPower = config.optBoolean("show_power", true);
        this.showSpeed = config.optBoolean("show_speed", true);
        this.showPreset = config.optBoolean("show_preset", true);
        this.showOscillation = config.optBoolean("show_oscillation", true);
        this.showDirection = config.optBoolean("show_direction", true);
        this.disableControlsWhenOff = config.optBoolean("disable_controls_when_off", false);
        // speed_step wins over percentage_step; a value of -10 becomes 0 and so means automatic.
        this.configuredPercentageStep = Math.max(
                0,
                config.optInt("speed_step", config.optInt("percentage_step", 0))
        );

        // An empty or unparsable active_color falls back to the theme accent, as far as
        // parseColorHex does so.
        this.activeColor = UITheme.parseColorHex(
                config.optString("active_color", ""),
                UITheme.accentColor
        );
        this.backgroundColor = UITheme.bgColor;
        this.textColor = UITheme.textColor;
        this.accentTextColor = UITheme.accentTextColor;

        setOrientation(VERTICAL);
        int padding = UITheme.getPaddingPx(context);
        setPadding(padding, padding, padding, padding);
        setBackgroundDrawable(UITheme.createFlatDrawable(context, UITheme.primaryColor));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        iconView = new TextView(context);
        iconView.setText(UITheme.createIconText(config.optString("icon", "\uf168"), ""));
        iconView.setTextColor(textColor);
        iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        header.addView(iconView);

        titleView = new TextView(context);
        titleView.setTextColor(textColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setPadding(dp(8), 0, dp(6), 0);
        titleView.setSingleLine(true);
        // configuredTitle is non-null only when it equals configuredName, so either name gives the
        // same text here.
        titleView.setText(UITheme.beautifyName(configuredTitle != null ? configuredName : entityId, entityId));
        header.addView(titleView, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
        ));

        directionButton = createDirectionButton();
        // Hidden until an update reports a direction attribute and showDirection allows it.
        directionButton.setVisibility(GONE);
        header.addView(directionButton);

        powerButton = createPill(I18n.tr("AN"));
        powerButton.setVisibility(showPower ? VISIBLE : GONE);
        header.addView(powerButton);

        addView(header);

        stateView = new TextView(context);
        stateView.setTextColor(withAlpha(textColor, 0.72f));
        stateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        stateView.setPadding(0, dp(3), 0, 0);
        stateView.setVisibility(showState ? VISIBLE : GONE);
        stateView.setText(I18n.tr("Status wird geladen …"));
        addView(stateView);

        speedSection = new LinearLayout(context);
        speedSection.setOrientation(VERTICAL);
        speedSection.setPadding(0, dp(8), 0, 0);

        LinearLayout speedHeader = new LinearLayout(context);
        speedHeader.setOrientation(HORIZONTAL);
        speedHeader.setGravity(Gravity.CENTER_VERTICAL);

        speedHeader.addView(createSectionLabel("GESCHWINDIGKEIT"), new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
        ));

        speedValueView = new TextView(context);
        speedValueView.setTextColor(textColor);
        speedValueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        speedValueView.setText(I18n.tr("0 %"));
        speedHeader.addView(speedValueView);

        speedSection.addView(speedHeader);

        percentageSlider = new SeekBar(context);
        percentageSlider.setMax(100);
        percentageSlider.setPadding(dp(8), 0, dp(8), 0);
        // Tints the track and the thumb with the active colour; getThumb can return null, hence
        // the check.
        percentageSlider.getProgressDrawable().setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        if (percentageSlider.getThumb() != null) {
            percentageSlider.getThumb().setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        percentageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags update the label here; programmatic setProgress calls write the label
                // themselves.
                if (fromUser) {
                    int snapped = snapPercentage(progress);
                    speedValueView.setText(snapped + " %");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the value is snapped, shown and marked pending before the service
                // call, so an update racing the call keeps the new value.
                isTracking = false;
                int snapped = snapPercentage(seekBar.getProgress());
                applyPercentageLocally(snapped);
                sendPercentage(snapped);
            }
        });
        speedSection.addView(percentageSlider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(32)
        ));

        addView(speedSection);

        optionsSection = new LinearLayout(context);
        optionsSection.setOrientation(VERTICAL);
        optionsSection.setPadding(0, dp(5), 0, 0);

        presetButton = createOptionButton();
        oscillateButton = createOptionButton();

        optionsSection.addView(presetButton);
        optionsSection.addView(oscillateButton);
        addView(optionsSection);

        powerButton.setOnClickListener(v -> togglePower());
        presetButton.setOnClickListener(v -> {
            // The dialog opens only when the entity reported preset modes; the chosen mode goes to
            // sendPresetMode.
            if (presetModes.length() > 0) {
                OptionListDialog.show(getContext(), I18n.tr("Lüfter-Preset"), "\uf168", presetModes, currentPreset, this::sendPresetMode);
            }
        });
        oscillateButton.setOnClickListener(v -> sendOscillating(!currentOscillating));
        // Only an exact forward (any case) switches to reverse; reverse, empty or any other value
        // sends forward.
        directionButton.setOnClickListener(v -> sendDirection("forward".equalsIgnoreCase(currentDirection) ? "reverse" : "forward"));
        // A tap anywhere on the card that no child consumes also toggles power.
        setOnClickListener(v -> togglePower());

        setControlsEnabled(false);
    }

    @Override
    public void onStateUpdated(String newState, JSONObject attributes) {
        // The entity counts as available for every state except null, unavailable and unknown;
        // only the state on counts as on.
        isAvailable = newState != null &&
                !"unavailable".equalsIgnoreCase(newState) &&
                !"unknown".equalsIgnoreCase(newState);
        isOn = "on".equalsIgnoreCase(newState);

        if (attributes != null) {
            if (configuredTitle == null) {
                titleView.setText(UITheme.beautifyName(attributes.optString("friendly_name", entityId), entityId));
            }
            // A missing or non-numeric percentage becomes 100 when on and 0 when off.
            int reportedPercentage = attributes.has("percentage")
                    ? attributes.optInt("percentage", isOn ? 100 : 0)
                    : (isOn ? 100 : 0);
            // A pending value survives an update that disagrees unless its deadline has passed:
            // after sending 40, an update one second later reporting 20 keeps 40, while one
            // reporting 40, or any update after 2.5 seconds, adopts the reported value and clears
            // the pending mark.
            if (pendingPercentage >= 0) {
                boolean matchesPending = reportedPercentage == pendingPercentage;
                boolean pendingExpired = SystemClock.elapsedRealtime() >= pendingPercentageUntil;
                if (matchesPending || pendingExpired) {
                    pendingPercentage = -1;
                    currentPercentage = reportedPercentage;
                }
            } else {
                currentPercentage = reportedPercentage;
            }
            int speedCount = attributes.optInt("speed_count", 0);
            // A configured step wins; otherwise speed_count 3 gives round(33.3) = 33, speed_count
            // 4 gives 25, and no speed_count gives 5.
            percentageStep = configuredPercentageStep > 0
                    ? configuredPercentageStep
                    : (speedCount > 0 ? Math.max(1, Math.round(100f / speedCount)) : 5);

            presetModes = safeArray(attributes.optJSONArray("preset_modes"));
            long now = SystemClock.elapsedRealtime();
            String reportedPreset = cleanValue(attributes.optString("preset_mode", ""));
            if (!pendingPreset.isEmpty()) {
                // Matching ignores case; after the deadline the reported preset is taken even if
                // it is empty.
                if (reportedPreset.equalsIgnoreCase(pendingPreset) || now >= pendingOptionsUntil) {
                    currentPreset = reportedPreset;
                    pendingPreset = "";
                }
            } else {
                currentPreset = reportedPreset;
            }
            // current_direction is preferred, direction is the fallback, and null or unknown
            // become empty through cleanValue.
            String reportedDirection = cleanValue(attributes.optString(
                    "current_direction",
                    attributes.optString("direction", "")
            ));
            if (!pendingDirection.isEmpty()) {
                if (reportedDirection.equalsIgnoreCase(pendingDirection) || now >= pendingOptionsUntil) {
                    currentDirection = reportedDirection;
                    pendingDirection = "";
                }
            } else {
                currentDirection = reportedDirection;
            }
            // A missing oscillating attribute reads as false.
            boolean reportedOscillating = attributes.optBoolean("oscillating", false);
            if (pendingOscillating != null) {
                if (reportedOscillating == pendingOscillating || now >= pendingOptionsUntil) {
                    currentOscillating = reportedOscillating;
                    pendingOscillating = null;
                }
            } else {
                currentOscillating = reportedOscillating;
            }
        } else {
            // Without attributes the options reset, but pending markers stay, and a pending
            // percentage keeps its value.
            presetModes = new JSONArray();
            currentPreset = "";
            currentDirection = "";
            currentOscillating = false;
            if (pendingPercentage < 0) {
                currentPercentage = isOn ? 100 : 0;
            }
        }

        // The thumb is left alone while dragging; the label below is still rewritten from
        // currentPercentage.
        if (!isTracking) {
            percentageSlider.setProgress(currentPercentage);
        }
        speedValueView.setText(currentPercentage + " %");

        // Each section needs both its config flag and the matching attribute, so a null attributes
        // object hides them all.
        boolean canSetPercentage = attributes != null && attributes.has("percentage");
        boolean hasPresetModes = presetModes.length() > 0;
        boolean hasOscillation = attributes != null && attributes.has("oscillating");
        boolean hasDirection = attributes != null && (attributes.has("current_direction") || attributes.has("direction"));
        speedSection.setVisibility(showSpeed && canSetPercentage ? VISIBLE : GONE);
        presetButton.setVisibility(showPreset && hasPresetModes ? VISIBLE : GONE);
        oscillateButton.setVisibility(showOscillation && hasOscillation ? VISIBLE : GONE);
        directionButton.setVisibility(showDirection && hasDirection ? VISIBLE : GONE);
        // The direction pill lives in the header, so only the preset and oscillation buttons
        // decide whether the options section shows.
        optionsSection.setVisibility(presetButton.getVisibility() == VISIBLE || oscillateButton.getVisibility() == VISIBLE
                ? VISIBLE : GONE);

        updateTexts();
        // Runs after the text refresh so enabled state and alpha reflect the new isOn and preset
        // list.
        setControlsEnabled(isAvailable);
    }

    private void updateTexts() {
        // The icon takes the active colour only when the fan is both on and available.
        iconView.setTextColor(isOn && isAvailable ? activeColor : textColor);
        powerButton.setText(I18n.tr(isOn ? "AUS" : "AN"));
        powerButton.setBackgroundDrawable(UITheme.createPillDrawable(
                getContext(),
                isOn ? activeColor : backgroundColor,
                isOn ? activeColor : withAlpha(textColor, 0.24f)
        ));
        powerButton.setTextColor(isOn ? accentTextColor : textColor);

        if (!isAvailable) {
            stateView.setText(I18n.tr("Nicht verfügbar"));
        } else if (!isOn) {
            stateView.setText(I18n.tr("Aus"));
        } else {
            // Builds the on-label, the percentage, then the preset and oscillation parts if
            // present, joined by " · ": for example on-label · 60 % · preset name.
            StringBuilder status = new StringBuilder(I18n.tr("An") + " · ");
            status.append(currentPercentage).append(" %");
            if (!currentPreset.isEmpty()) {
                status.append(" · ").append(currentPreset);
            }
            if (currentOscillating) {
                status.append(" · ").append(I18n.tr("oszilliert"));
            }
            stateView.setText(status.toString());
        }

        presetButton.setText(optionText("PRESET", currentPreset.isEmpty() ? I18n.tr("Auswählen") : currentPreset));
        // The raw on/off words are translated inside optionText.
        oscillateButton.setText(optionText("OSZILLATION", currentOscillating ? "An" : "Aus"));
        boolean reverse = "reverse".equalsIgnoreCase(currentDirection);
        // Only reverse selects the first glyph; forward, empty and other values use the second.
        directionButton.setText(UITheme.createIconText(reverse ? "\ue5c4" : "\ue5c8", ""));
        directionButton.setContentDescription(I18n.tr("Drehrichtung: ") + directionLabel(currentDirection));
    }

    private void setControlsEnabled(boolean available) {
        // Power depends only on availability; the other controls also need the fan on when
        // disableControlsWhenOff is set, so an off fan can still be switched on.
        boolean active = available && (isOn || !disableControlsWhenOff);
        powerButton.setEnabled(available);
        percentageSlider.setEnabled(active);
        // The preset button also needs at least one preset mode to open a list.
        presetButton.setEnabled(active && presetModes.length() > 0);
        oscillateButton.setEnabled(active);
        directionButton.setEnabled(active);
        // Only an unavailable entity dims the whole card; inactive controls are dimmed one by one.
        setAlpha(available ? 1.0f : 0.45f);
        percentageSlider.setAlpha(active ? 1.0f : 0.45f);
        presetButton.setAlpha(active ? 1.0f : 0.45f);
        oscillateButton.setAlpha(active ? 1.0f : 0.45f);
        directionButton.setAlpha(active ? 1.0f : 0.45f);
    }

    private void togglePower() {
        // Does nothing without a client or while the entity is unavailable.
        if (haClient == null || !isAvailable) return;
        haClient.callService("fan", "toggle", entityId, null);
        // Blocks further taps for 800 ms, then restores the button from isAvailable as it is at
        // that moment.
        powerButton.setEnabled(false);
        powerButton.postDelayed(() -> powerButton.setEnabled(isAvailable), 800);
    }

    /**
     * Sets the pending value and its deadline before the service call, so onStateUpdated will not
     * overwrite it with an older value.
     */
    private void applyPercentageLocally(int percentage) {
        currentPercentage = percentage;
        pendingPercentage = percentage;
        pendingPercentageUntil = SystemClock.elapsedRealtime() + PENDING_VALUE_TIMEOUT_MS;
        // This setProgress is not from the user, so the listener leaves the label alone and it is
        // written on the next line.
        percentageSlider.setProgress(percentage);
        speedValueView.setText(percentage + " %");
        updateTexts();
    }

    /**
     * Rounds to the nearest multiple of the step and clamps to 0..100: with step 33, progress 50
     * gives round(1.52) = 2, so 66; with step 40, progress 100 gives round(2.5) = 3, so 120,
     * clamped to 100.
     */
    private int snapPercentage(int progress) {
        int step = Math.max(1, percentageStep);
        int snapped = Math.round(progress / (float) step) * step;
        return Math.max(0, Math.min(100, snapped));
    }

    /**
     * On an exception while building the data no service call is made.
     */
    private void sendPercentage(int percentage) {
        JSONObject data = new JSONObject();
        try {
            data.put("percentage", percentage);
        } catch (Exception e) {
            return;
        }
        sendService("set_percentage", data);
    }

    /**
     * Shows the chosen preset at once and marks it pending for 2.5 seconds before sending
     * set_preset_mode.
     */
    private void sendPresetMode(String preset) {
        currentPreset = preset;
        pendingPreset = preset;
        pendingOptionsUntil = SystemClock.elapsedRealtime() + PENDING_VALUE_TIMEOUT_MS;
        updateTexts();
        JSONObject data = new JSONObject();
        try {
            data.put("preset_mode", preset);
        } catch (Exception e) {
            return;
        }
        sendService("set_preset_mode", data);
    }

    /**
     * Same pattern as sendPresetMode: shows the new flag, marks it pending, then sends oscillate.
     */
    private void sendOscillating(boolean oscillating) {
        currentOscillating = oscillating;
        pendingOscillating = oscillating;
        pendingOptionsUntil = SystemClock.elapsedRealtime() + PENDING_VALUE_TIMEOUT_MS;
        updateTexts();
        JSONObject data = new JSONObject();
        try {
            data.put("oscillating", oscillating);
        } catch (Exception e) {
            return;
        }
        sendService("oscillate", data);
    }

    /**
     * Same pattern for set_direction; the value comes from the direction button's toggle.
     */
    private void sendDirection(String direction) {
        currentDirection = direction;
        pendingDirection = direction;
        pendingOptionsUntil = SystemClock.elapsedRealtime() + PENDING_VALUE_TIMEOUT_MS;
        updateTexts();
        JSONObject data = new JSONObject();
        try {
            data.put("direction", direction);
        } catch (Exception e) {
            return;
        }
        sendService("set_direction", data);
    }

    /**
     * Every call targets the fan domain; without a client nothing is sent, and any locally applied
     * values stay until later updates replace them.
     */
    private void sendService(String service, JSONObject data) {
        if (haClient != null) {
            haClient.callService("fan", service, entityId, data);
        }
    }

    /**
     * The text is translated here, so callers pass the untranslated key.
     */
    private TextView createSectionLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(I18n.tr(text));
        label.setTextColor(withAlpha(textColor, 0.58f));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        return label;
    }

    /**
     * Unlike createSectionLabel, the text is used as given, so callers translate it first.
     */
    private TextView createPill(String text) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(textColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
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

    /**
     * Full-width row with 2 dp vertical margins so stacked option buttons do not touch.
     */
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
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, dp(2), 0, dp(2));
        button.setLayoutParams(params);
        button.setClickable(true);
        return button;
    }

    /**
     * A narrower pill than the power button, with a 6 dp right margin separating the two in the
     * header.
     */
    private TextView createDirectionButton() {
        TextView button = createPill("");
        button.setMinWidth(dp(38));
        button.setPadding(dp(8), dp(5), dp(8), dp(5));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 0, dp(6), 0);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Both prefix and value go through I18n.tr, so preset names are passed through translation
     * too.
     */
    private String optionText(String prefix, String value) {
        return I18n.tr(prefix) + "   ·   " + I18n.tr(value);
    }

    /**
     * The null and empty checks come before substring, which would fail on an empty string; any
     * other value only has its first letter capitalized, so sideways shows as Sideways.
     */
    private String directionLabel(String direction) {
        if ("reverse".equalsIgnoreCase(direction)) return I18n.tr("Rückwärts");
        if ("forward".equalsIgnoreCase(direction)) return I18n.tr("Vorwärts");
        if (direction == null || direction.isEmpty()) return I18n.tr("Umschalten");
        return direction.substring(0, 1).toUpperCase(Locale.getDefault()) + direction.substring(1);
    }

    /**
     * Maps null and the literal strings null and unknown to empty, so they count as no value in
     * the pending checks and status text.
     */
    private String cleanValue(String value) {
        return value == null || "null".equalsIgnoreCase(value) || "unknown".equalsIgnoreCase(value)
                ? "" : value;
    }

    /**
     * Gives callers a non-null array, so length checks need no null test.
     */
    private JSONArray safeArray(JSONArray value) {
        return value != null ? value : new JSONArray();
    }

    /**
     * Replaces the alpha channel and keeps the colour's red, green and blue: 0.24 gives
     * round(61.2) = 61 and 0.72 gives 184.
     */
    static int withAlpha(int color, float alpha) {
        return Color.argb(
                Math.round(alpha * 255),
                Color.red(color),
                Color.green(color),
                Color.blue(color)
        );
    }

    /**
     * Converts dp to pixels with truncation: 8 dp at density 1.5 gives 12 px, and 3 dp at density
     * 1.5 gives 4 px from 4.5.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                getResources().getDisplayMetrics()
        );
    }
}
