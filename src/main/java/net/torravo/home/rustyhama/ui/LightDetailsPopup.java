/*
 * Shows a full-screen dimmed dialog for controlling one light: a power toggle, tabs for
 * brightness, color and color temperature, color presets and an effect picker, each built only
 * when the light's attributes show support. The constructor reads the starting state and
 * attributes once to set the capability flags and the temperature range, and onCreate then builds
 * the view tree and opens the first supported mode. User input becomes light service calls through
 * haClient, and slider and wheel changes pass through one shared delayed runnable, so only the
 * last change within 300 ms is sent. updateState can be called later with fresh state to refresh
 * the power button and whichever slider is shown, posting that UI work to the main thread.
 */
package net.torravo.home.rustyhama.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.ha.HaClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mode views are rebuilt from the cached fields on every tab switch, so fields such as isOn,
 * currentBrightness and currentTempKelvin hold the state and the views only mirror them.
 */
public class LightDetailsPopup extends Dialog {

    private final HaClient haClient;
    private final String entityId;
    /**
     * Read only for the header name, but it is the same snapshot feature detection used, so the
     * set of capabilities is fixed at construction.
     */
    private final JSONObject initialAttrs;
    /**
     * Replaced by updateState only when it gets non-null attributes; the color wheel's starting
     * color and the effect list are read from here, so they follow later updates.
     */
    private JSONObject latestAttrs;
    private boolean isOn;
    /**
     * Raw brightness attribute on the 0–255 scale that the percent conversions divide by; reset to
     * 0 whenever updateState gets null attributes.
     */
    private int currentBrightness = 0;

    /**
     * Set once to entityId in the constructor and returned by getEntityId; the shown code never
     * reassigns it.
     */
    private String currentEntityId;

    // Feature flags
    private boolean supportsBrightness = false;
    /**
     * Set only by detectFeatures during construction; they decide which tabs, preset rows and
     * effect button onCreate builds.
     */
    private boolean supportsColor = false;
    private boolean supportsTemp = false;
    private boolean supportsEffects = false;
    /**
     * Current temperature in kelvin, kept within minTempKelvin..maxTempKelvin by
     * updateTemperatureState; it is 0 only while no attributes have been seen.
     */
    private int currentTempKelvin = 0;
    /**
     * Defaults used when the attributes give no range in either kelvin or mireds;
     * updateTemperatureState keeps min at or below max.
     */
    private int minTempKelvin = 2000;
    private int maxTempKelvin = 6500;
    /**
     * Once any kelvin attribute has been seen this stays true, and throttleTempUpdate then sends
     * color_temp_kelvin instead of color_temp in mireds.
     */
    private boolean useKelvinApi = false;

    // UI refs
    private TextView brightnessLabel;
    /**
     * These view fields point at the views of the last built mode and stay set after a tab switch
     * removes those views, which is why updateState also checks currentMode.
     */
    private SeekBar brightnessSlider;
    private SeekBar tempSlider;
    private ColorWheelView colorWheel;
    private TextView tempLabel;
    private TextView powerBtn;
    private FrameLayout contentContainer;

    // Tab container references for updating highlights
    private View brightnessTab;
    /**
     * Null when the light lacks that capability, because onCreate builds only supported tabs; the
     * highlight code skips null tabs.
     */
    private View colorTab;
    private View tempTab;

    private enum Mode { BRIGHTNESS, COLOR, TEMP }
    /**
     * Only a starting value; onCreate's showMode call sets the real first mode.
     */
    private Mode currentMode = Mode.BRIGHTNESS;

    /**
     * Shared by the brightness, color and temperature debouncers, so a new change of any kind
     * cancels a pending change of any other kind.
     */
    private Runnable updateRunnable;
    /**
     * Runs the delayed service calls; because it uses the main looper, those calls are made on the
     * UI thread.
     */
    private final Handler updateHandler = new Handler(Looper.getMainLooper());

    private static final int CARD_BG = Color.parseColor("#E61A1A1A");
    private static final int ACTIVE_TAB_COLOR = Color.parseColor("#2196F3");
    private static final int CONTROLS_BG = Color.parseColor("#111111");

    /**
     * Used by updateState to move view changes onto the main thread, so updateState itself can be
     * called from any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The state string is compared ignoring case, so only "on" in any case counts as on; any other
     * value, null included, means off. A null attrs leaves brightness 0, temperature fields at
     * their defaults and every feature flag false.
     */
    public LightDetailsPopup(Context context, HaClient client, String entityId, String state, JSONObject attrs) {
        super(context);
        this.haClient = client;
        this.entityId = entityId;
        this.initialAttrs = attrs;
        this.latestAttrs = attrs;
        this.isOn = "on".equalsIgnoreCase(state);
        this.currentBrightness = attrs != null ? attrs.optInt("brightness", 0) : 0;
        updateTemperatureState(attrs);
        this.currentEntityId = entityId; // Initialize currentEntityId

        detectFeatures(attrs);
    }

    /**
     * Derives capability flags from supported_color_modes when that list exists and is non-empty,
     * otherwise guesses from which attributes exist. Flags only ever go from false to true.
     * Example: modes ["color_temp","hs"] set supportsTemp, supportsColor and supportsBrightness;
     * ["onoff"] sets nothing, leaving only the power button.
     */
    private void detectFeatures(JSONObject attrs) {
        if (attrs == null) return;

        // Effects
        JSONArray effects = attrs.optJSONArray("effect_list");
        // An empty effect list counts as no effect support, so no effects button is built.
        this.supportsEffects = effects != null && effects.length() > 0;

        // Modes
        JSONArray colorModes = attrs.optJSONArray("supported_color_modes");
        if (colorModes != null && colorModes.length() > 0) {
            for (int i = 0; i < colorModes.length(); i++) {
                // Missing or null entries become the empty string, which matches no case and is
                // ignored like any unknown mode.
                String mode = colorModes.optString(i, "");
                switch (mode) {
                    case "brightness":
                        supportsBrightness = true;
                        break;
                    case "hs":
                    case "rgb":
                    case "rgbw":
                    case "rgbww":
                    case "xy":
                        // Every color mode also implies dimming, so the brightness tab is offered
                        // as well.
                        supportsColor = true;
                        supportsBrightness = true;
                        break;
                    case "color_temp":
                        supportsTemp = true;
                        supportsBrightness = true;
                        break;
                    case "onoff":
                        break;
                }
            }
        } else {
            // Fallback heuristics
            if (attrs.has("brightness")) supportsBrightness = true;
            // Only the presence of a key counts here, whatever its value.
            if (attrs.has("rgb_color") || attrs.has("hs_color")) {
                supportsColor = true;
                supportsBrightness = true;
            }
            if (attrs.has("color_temp") || attrs.has("color_temp_kelvin")
                    || attrs.has("min_color_temp_kelvin") || attrs.has("max_color_temp_kelvin")) {
                supportsTemp = true;
                supportsBrightness = true;
            }
        }
    }

    public String getEntityId() {
        return currentEntityId;
    }

    /**
     * Refreshes the cached state from a later update and mirrors it into the visible controls.
     * Brightness and temperature are recomputed before the post, so the posted block reads the new
     * values. Null attrs keep latestAttrs and the temperature state but reset brightness to 0.
     */
    public void updateState(String state, JSONObject attrs) {
        if (attrs != null) {
            this.latestAttrs = attrs;
        }
        this.isOn = "on".equalsIgnoreCase(state);
        this.currentBrightness = attrs != null ? attrs.optInt("brightness", 0) : 0;
        updateTemperatureState(attrs);

        mainHandler.post(() -> {
            // Update brightness slider if visible
            if (brightnessSlider != null && currentMode == Mode.BRIGHTNESS) {
                // Only the shown mode's slider is touched, since the fields of other modes point
                // at removed views; those modes read the fields when rebuilt. Example: brightness
                // 128 while on gives round(128/255*100) = round(50.2) = 50; off always gives 0.
                int pct = isOn ? Math.round((currentBrightness / 255.0f) * 100) : 0;
                brightnessSlider.setProgress(pct);
                // A programmatic setProgress reaches onProgressChanged with fromUser false, which
                // skips the label, so the label is set here directly.
                if (brightnessLabel != null) brightnessLabel.setText(pct + "%");
            }

            // Update temperature slider if visible
            if (tempSlider != null && currentMode == Mode.TEMP) {
                // Skipped when the range is empty, keeping the divisor non-zero. Example with
                // 2000–6500 K at 2700 K: (6500-2700)/4500 = 0.844, so progress 84, matching
                // showTempMode's direction.
                if (maxTempKelvin > minTempKelvin) {
                    float ratio = (float) (maxTempKelvin - currentTempKelvin) / (float) (maxTempKelvin - minTempKelvin);
                    ratio = Math.max(0f, Math.min(1f, ratio));
                    tempSlider.setProgress(Math.round(ratio * 100f));
                }
                if (tempLabel != null) tempLabel.setText(currentTempKelvin + " K");
            }

            if (powerBtn != null) {
                powerBtn.setTextColor(isOn ? ACTIVE_TAB_COLOR : Color.GRAY);
                powerBtn.setAlpha(isOn ? 1.0f : 0.5f);
            }
        });
    }



    /**
     * Builds the whole view tree in code. Order matters: the tab views are created before showMode
     * runs so its highlight pass finds them, and contentContainer is assigned before showMode
     * because each mode builder returns early while it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; window features cannot be requested after content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#BB000000")));
            // Full-screen window so the overlay covers the screen and can catch taps outside the
            // card.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        FrameLayout overlay = new FrameLayout(getContext());
        // Tapping anywhere outside the card dismisses the popup.
        overlay.setOnClickListener(v -> dismiss());

        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        // The empty listener makes the card clickable, so taps on its background are consumed by
        // the card instead of reaching the overlay and dismissing.
        card.setOnClickListener(v -> {});

        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(CARD_BG);
        cardBg.setCornerRadius(dpToPx(16));
        card.setBackgroundDrawable(cardBg);
        card.setPadding(dpToPx(24), dpToPx(28), dpToPx(24), dpToPx(20));

        // --- Header (entity name) ---
        TextView nameText = new TextView(getContext());
        // Falls back to the entity id when there are no initial attributes or no friendly_name.
        String rawName = initialAttrs != null ? initialAttrs.optString("friendly_name", entityId) : entityId;
        nameText.setText(UITheme.beautifyName(rawName, entityId));
        nameText.setTextColor(Color.WHITE);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        nameText.setGravity(Gravity.CENTER);
        nameText.setPadding(0, 0, 0, dpToPx(16));
        card.addView(nameText);

        // True if at least one adjustable mode exists
        boolean hasAdjustableModes = supportsBrightness || supportsColor || supportsTemp;

        // --- Control bar: [Toggle | Tabs] ---
        LinearLayout controlBar = new LinearLayout(getContext());
        controlBar.setOrientation(LinearLayout.HORIZONTAL);
        controlBar.setGravity(Gravity.CENTER);
        
        GradientDrawable barBg = new GradientDrawable();
        barBg.setColor(CONTROLS_BG);
        barBg.setCornerRadius(dpToPx(12));
        controlBar.setBackgroundDrawable(barBg);
        controlBar.setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6));

        // Power Toggle Tab
        powerBtn = createIconButton("\ue8ac", v -> haClient.callService("light", "toggle", entityId));
        powerBtn.setTextColor(isOn ? ACTIVE_TAB_COLOR : Color.GRAY);
        controlBar.addView(powerBtn);

        // Divider
        if (hasAdjustableModes) {
            // The divider only separates the power button from the tabs, so it is left out when no
            // tab follows.
            controlBar.addView(createTabDivider());
        }

        // Each tab is built only for a supported capability; unbuilt tabs leave their fields null.
        if (supportsBrightness) {
            brightnessTab = createTabButton("\ue518", v -> showMode(Mode.BRIGHTNESS));
            controlBar.addView(brightnessTab);
        }
        if (supportsColor) {
            colorTab = createColorTabButton(v -> showMode(Mode.COLOR));
            controlBar.addView(colorTab);
        }
        if (supportsTemp) {
            tempTab = createTempTabButton(v -> showMode(Mode.TEMP));
            controlBar.addView(tempTab);
        }

        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barParams.bottomMargin = dpToPx(12);
        card.addView(controlBar, barParams);

        // Content container (switches between brightness/color/temp views)
        if (hasAdjustableModes) {
            contentContainer = new FrameLayout(getContext());
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(240));
            contentParams.bottomMargin = dpToPx(8);
            contentContainer.setLayoutParams(contentParams);
            card.addView(contentContainer);

            // Show first available mode
            if (supportsBrightness) showMode(Mode.BRIGHTNESS);
            else if (supportsColor) showMode(Mode.COLOR);
            else if (supportsTemp) showMode(Mode.TEMP);
        }

        // --- Color Presets (only if supports color) ---
        if (supportsColor) {
            // Two rows of four fixed colors; each dot sends its color at once on tap, without the
            // delay the sliders use.
            int[][] presetRows = {
                    {Color.parseColor("#FF9800"), Color.parseColor("#FFCC80"), Color.parseColor("#FFF3E0"), Color.WHITE},
                    {Color.parseColor("#64B5F6"), Color.parseColor("#BA68C8"), Color.parseColor("#F06292"), Color.parseColor("#FF8A65")}
            };

            // The bound 2 matches the number of rows in presetRows.
            for (int r = 0; r < 2; r++) {
                LinearLayout row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The first row gets a larger gap to separate it from the content area above.
                rowParams.topMargin = (r == 0) ? dpToPx(12) : dpToPx(8);
                row.setLayoutParams(rowParams);

                for (int color : presetRows[r]) {
                    row.addView(createColorDot(color));
                }
                card.addView(row);
            }
        }

        // --- Effects button (if available) ---
        if (supportsEffects) {
            LinearLayout.LayoutParams effectParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            effectParams.topMargin = dpToPx(16);
            effectParams.gravity = Gravity.CENTER_HORIZONTAL;

            TextView effectsBtn = new TextView(getContext());
            effectsBtn.setText(UITheme.createIconText("\ue3e7", " Animationen / Modi"));
            effectsBtn.setTextColor(Color.WHITE);
            effectsBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            effectsBtn.setPadding(dpToPx(24), dpToPx(10), dpToPx(24), dpToPx(10));
            effectsBtn.setGravity(Gravity.CENTER);

            GradientDrawable effectBg = new GradientDrawable();
            effectBg.setColor(Color.parseColor("#2A2A2A"));
            effectBg.setCornerRadius(dpToPx(20));
            effectBg.setStroke(dpToPx(1), Color.parseColor("#444444"));
            effectsBtn.setBackgroundDrawable(effectBg);

            // The picker reads effect_list again from latestAttrs when opened, not from the
            // snapshot that enabled this button.
            effectsBtn.setOnClickListener(v -> showEffectPicker());
            card.addView(effectsBtn, effectParams);
        }

        // Wrap in ScrollView in case content is too tall for the screen
        ScrollView scrollView = new ScrollView(getContext());
        // With fill viewport off, the card keeps its wrap-content height instead of stretching to
        // the scroll view's height.
        scrollView.setFillViewport(false);
        scrollView.setClipToPadding(false);
        scrollView.addView(card, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                dpToPx(340), ViewGroup.LayoutParams.MATCH_PARENT);
        cardParams.gravity = Gravity.CENTER;
        cardParams.topMargin = dpToPx(16);
        cardParams.bottomMargin = dpToPx(16);
        overlay.addView(scrollView, cardParams);

        setContentView(overlay);
    }

    // ===== MODE SWITCHING =====

    private void showMode(Mode mode) {
        // The content area is rebuilt from scratch on every call, also when the active tab is
        // tapped again; the mode is set first so updateState and the highlight pass see the new
        // mode.
        currentMode = mode;
        if (contentContainer != null) {
            contentContainer.removeAllViews();
        }
        updateTabHighlights();

        switch (mode) {
            case BRIGHTNESS:
                showBrightnessMode();
                break;
            case COLOR:
                showColorMode();
                break;
            case TEMP:
                showTempMode();
                break;
        }
    }

    /**
     * Builds the icon, percent label and 0–100 slider; the label and slider fields are replaced,
     * so updateState drives these new views. The icon is dimmed while the light is off.
     */
    private void showBrightnessMode() {
        if (contentContainer == null) return;

        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Large icon
        TextView icon = new TextView(getContext());
        icon.setTypeface(UITheme.getIconTypeface());
        icon.setText(I18n.tr("\ue518"));
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        icon.setTextColor(Color.parseColor("#FFCC00"));
        icon.setGravity(Gravity.CENTER);
        icon.setAlpha(isOn ? 1.0f : 0.3f);
        container.addView(icon);

        // Brightness percentage label
        int percent = isOn ? Math.round((currentBrightness / 255.0f) * 100) : 0;
        brightnessLabel = new TextView(getContext());
        brightnessLabel.setText(percent + "%");
        brightnessLabel.setTextColor(Color.WHITE);
        brightnessLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        brightnessLabel.setGravity(Gravity.CENTER);
        brightnessLabel.setPadding(0, dpToPx(8), 0, dpToPx(16));
        container.addView(brightnessLabel);

        // Brightness slider
        brightnessSlider = new SeekBar(getContext());
        LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(
                dpToPx(260), ViewGroup.LayoutParams.WRAP_CONTENT);
        sliderParams.gravity = Gravity.CENTER;
        brightnessSlider.setLayoutParams(sliderParams);
        brightnessSlider.setMax(100);
        // Progress is in percent and 0 when off, so an off light always opens at 0%.
        brightnessSlider.setProgress(percent);

        brightnessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label here; updateState sets the label itself after
                // its programmatic setProgress.
                if (fromUser && brightnessLabel != null) {
                    brightnessLabel.setText(progress + "%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Converts percent back to 0–255 once the drag ends, so a drag sends one value.
                // Example: 50 gives round(0.5*255) = round(127.5) = 128.
                int brightness = Math.round((seekBar.getProgress() / 100.0f) * 255);
                throttleBrightnessUpdate(brightness);
            }
        });
        container.addView(brightnessSlider);

        // Brightness range labels
        LinearLayout rangeLabels = new LinearLayout(getContext());
        rangeLabels.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rangeParams = new LinearLayout.LayoutParams(
                dpToPx(260), ViewGroup.LayoutParams.WRAP_CONTENT);
        rangeParams.gravity = Gravity.CENTER;
        rangeLabels.setLayoutParams(rangeParams);

        TextView loLabel = new TextView(getContext());
        loLabel.setText(I18n.tr("Aus"));
        loLabel.setTextColor(Color.parseColor("#888888"));
        loLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        // Equal weights split the 260dp row between the two labels, with the right one aligned to
        // its end.
        rangeLabels.addView(loLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView hiLabel = new TextView(getContext());
        hiLabel.setText(I18n.tr("Max"));
        hiLabel.setTextColor(Color.parseColor("#888888"));
        hiLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        hiLabel.setGravity(Gravity.END);
        rangeLabels.addView(hiLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        container.addView(rangeLabels);
        contentContainer.addView(container);
    }

    /**
     * Creates a new wheel on each call; its start color comes from rgb_color in latestAttrs when
     * that list holds exactly three entries, otherwise the wheel keeps its own starting color.
     */
    private void showColorMode() {
        if (contentContainer == null) return;

        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        colorWheel = new ColorWheelView(getContext());
        int wheelSize = dpToPx(210);
        LinearLayout.LayoutParams cwParams = new LinearLayout.LayoutParams(wheelSize, wheelSize);
        cwParams.gravity = Gravity.CENTER;
        colorWheel.setLayoutParams(cwParams);

        // Set initial color from the light's latest state
        if (latestAttrs != null) {
            JSONArray rgb = latestAttrs.optJSONArray("rgb_color");
            if (rgb != null && rgb.length() == 3) {
                // Entries that are not numbers fall back to 255.
                int r = rgb.optInt(0, 255);
                int g = rgb.optInt(1, 255);
                int b = rgb.optInt(2, 255);
                colorWheel.setColor(Color.rgb(r, g, b));
            }
        }

        // Each wheel change builds an rgb_color list from the color's components, e.g.
        // [255,128,0], and hands it to the debouncer; a JSON error drops that one change silently.
        colorWheel.setOnColorChangeListener((color, hsv) -> {
            try {
                JSONObject data = new JSONObject();
                data.put("rgb_color", new JSONArray("[" + Color.red(color) + "," + Color.green(color) + "," + Color.blue(color) + "]"));
                throttleColorUpdate(data);
            } catch (Exception ignored) {}
        });
        container.addView(colorWheel);

        // Hint text
        TextView hint = new TextView(getContext());
        hint.setText(I18n.tr("Farbe ausw\u00e4hlen"));
        hint.setTextColor(Color.parseColor("#888888"));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dpToPx(12), 0, 0);
        container.addView(hint);

        contentContainer.addView(container);
    }

    /**
     * Builds the icon, kelvin label, gradient bar, slider and end labels for the temperature mode.
     */
    private void showTempMode() {
        if (contentContainer == null) return;

        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The limits are captured when the view is built; the listeners keep using them until the
        // mode is rebuilt, even if updateState changes the range. max(1, ...) keeps the divisor
        // non-zero when both limits are equal.
        final int coldestKelvin = maxTempKelvin;
        final int range = Math.max(1, coldestKelvin - minTempKelvin);

        TextView icon = new TextView(getContext());
        icon.setTypeface(UITheme.getIconTypeface());
        icon.setText(I18n.tr("\ue430"));
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        icon.setTextColor(Color.parseColor("#FFA726"));
        icon.setGravity(Gravity.CENTER);
        container.addView(icon);

        // currentTempKelvin is 0 only when no attributes were ever received; the midpoint is shown
        // then, e.g. (2000+6500)/2 = 4250 K.
        int activeKelvin = currentTempKelvin > 0 ? currentTempKelvin : ((minTempKelvin + coldestKelvin) / 2);
        tempLabel = new TextView(getContext());
        tempLabel.setText(activeKelvin + " K");
        tempLabel.setTextColor(Color.WHITE);
        tempLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        tempLabel.setGravity(Gravity.CENTER);
        tempLabel.setPadding(0, dpToPx(8), 0, dpToPx(12));
        container.addView(tempLabel);

        View gradientBar = new View(getContext());
        GradientDrawable gradBg = new GradientDrawable();
        // Runs left to right like the slider, with the same end colors as the cold and warm labels
        // below it.
        gradBg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        gradBg.setColors(new int[]{
                Color.parseColor("#42A5F5"),
                Color.WHITE,
                Color.parseColor("#FF9800")
        });
        gradBg.setCornerRadius(dpToPx(6));
        gradientBar.setBackgroundDrawable(gradBg);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(dpToPx(260), dpToPx(8));
        barParams.gravity = Gravity.CENTER;
        barParams.bottomMargin = dpToPx(4);
        gradientBar.setLayoutParams(barParams);
        container.addView(gradientBar);

        tempSlider = new SeekBar(getContext());
        LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(
                dpToPx(260), ViewGroup.LayoutParams.WRAP_CONTENT);
        sliderParams.gravity = Gravity.CENTER;
        tempSlider.setLayoutParams(sliderParams);
        tempSlider.setMax(100);

        // 0 = coldest (max kelvin), 100 = warmest (min kelvin)
        int initProgress = Math.round(Math.max(0f, Math.min(1f,
                (float) (coldestKelvin - activeKelvin) / (float) Math.max(1, range))) * 100f);
        // Example with 2000–6500 K at 2700 K: (6500-2700)/4500 = 0.844, clamped to 0..1, gives
        // progress 84; readings outside the range clamp to 0 or 100.
        tempSlider.setProgress(initProgress);

        tempSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && tempLabel != null) {
                    // Inverse mapping, e.g. progress 84 gives round(6500 - 0.84*4500) = 2720 K;
                    // because progress has 101 steps, a round trip can shift the value by up to
                    // half of range/100 kelvin.
                    int k = Math.round(coldestKelvin - (progress / 100f) * range);
                    tempLabel.setText(k + " K");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int percent = seekBar.getProgress();
                // 0% = cold (max kelvin), 100% = warm (min kelvin)
                int k = Math.round(coldestKelvin - (percent / 100f) * range);
                // Sent once per drag end through the shared debouncer, which converts to mireds
                // when the kelvin attributes were never seen.
                throttleTempUpdate(k);
            }
        });
        container.addView(tempSlider);

        LinearLayout labels = new LinearLayout(getContext());
        labels.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                dpToPx(260), ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.gravity = Gravity.CENTER;
        labels.setLayoutParams(labelParams);

        TextView coldLabel = new TextView(getContext());
        coldLabel.setText(I18n.tr("Kalt"));
        coldLabel.setTextColor(Color.parseColor("#42A5F5"));
        coldLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        labels.addView(coldLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView warmLabel = new TextView(getContext());
        warmLabel.setText(I18n.tr("Warm"));
        warmLabel.setTextColor(Color.parseColor("#FF9800"));
        warmLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        warmLabel.setGravity(Gravity.END);
        labels.addView(warmLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        container.addView(labels);
        contentContainer.addView(container);
    }

    // ===== TAB MANAGEMENT =====

    private void updateTabHighlights() {
        // Highlights only the tab of currentMode; tabs that were never built are null and skipped.
        setTabActive(brightnessTab, currentMode == Mode.BRIGHTNESS);
        if (colorTab != null) setTabActive(colorTab, currentMode == Mode.COLOR);
        if (tempTab != null) setTabActive(tempTab, currentMode == Mode.TEMP);
    }

    /**
     * Inactive tabs are dimmed to 60% and their indicator cleared; the indicator is found by the
     * tab_indicator tag every tab builder sets, and non-LinearLayout views only get the alpha
     * change.
     */
    private void setTabActive(View tab, boolean active) {
        if (tab == null) return;
        tab.setAlpha(active ? 1.0f : 0.6f);
        // Update the indicator bar below the tab icon
        if (tab instanceof LinearLayout) {
            View indicator = ((LinearLayout) tab).findViewWithTag("tab_indicator");
            if (indicator != null) {
                indicator.setBackgroundColor(active ? ACTIVE_TAB_COLOR : Color.TRANSPARENT);
            }
        }
    }

    /**
     * All three tab builders share this layout: a vertical container holding the tab's symbol and
     * a 24x3dp indicator that setTabActive colors.
     */
    private View createTabButton(String icon, View.OnClickListener listener) {
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(2));
        container.setOnClickListener(listener);

        TextView iconText = new TextView(getContext());
        iconText.setTypeface(UITheme.getIconTypeface());
        iconText.setText(icon);
        iconText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        iconText.setTextColor(Color.WHITE);
        iconText.setGravity(Gravity.CENTER);
        container.addView(iconText);

        View indicator = new View(getContext());
        // This tag is the lookup key setTabActive uses; changing it in one place and not the other
        // stops the highlight.
        indicator.setTag("tab_indicator");
        LinearLayout.LayoutParams indParams = new LinearLayout.LayoutParams(dpToPx(24), dpToPx(3));
        indParams.topMargin = dpToPx(4);
        indParams.gravity = Gravity.CENTER;
        indicator.setLayoutParams(indParams);
        indicator.setBackgroundColor(Color.TRANSPARENT);
        container.addView(indicator);

        return container;
    }

    /**
     * Same container and indicator as createTabButton, with a rainbow circle instead of an icon
     * glyph.
     */
    private View createColorTabButton(View.OnClickListener listener) {
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(2));
        container.setOnClickListener(listener);

        View colorCircle = new View(getContext());
        int size = dpToPx(24);
        LinearLayout.LayoutParams colorParams = new LinearLayout.LayoutParams(size, size);
        colorParams.gravity = Gravity.CENTER;
        colorCircle.setLayoutParams(colorParams);
        colorCircle.setBackgroundDrawable(createRainbowDrawable());
        container.addView(colorCircle);

        View indicator = new View(getContext());
        indicator.setTag("tab_indicator");
        LinearLayout.LayoutParams indParams = new LinearLayout.LayoutParams(dpToPx(24), dpToPx(3));
        indParams.topMargin = dpToPx(4);
        indParams.gravity = Gravity.CENTER;
        indicator.setLayoutParams(indParams);
        indicator.setBackgroundColor(Color.TRANSPARENT);
        container.addView(indicator);

        return container;
    }

    /**
     * Same structure, with a small oval using the same three-color gradient as the temperature
     * bar.
     */
    private View createTempTabButton(View.OnClickListener listener) {
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(2));
        container.setOnClickListener(listener);

        // Small temperature gradient circle
        View tempCircle = new View(getContext());
        int size = dpToPx(24);
        LinearLayout.LayoutParams circleParams = new LinearLayout.LayoutParams(size, size);
        circleParams.gravity = Gravity.CENTER;
        tempCircle.setLayoutParams(circleParams);
        GradientDrawable circleDrawable = new GradientDrawable();
        circleDrawable.setShape(GradientDrawable.OVAL);
        circleDrawable.setColors(new int[]{
                Color.parseColor("#42A5F5"),
                Color.WHITE,
                Color.parseColor("#FF9800")
        });
        circleDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        tempCircle.setBackgroundDrawable(circleDrawable);
        container.addView(tempCircle);

        View indicator = new View(getContext());
        indicator.setTag("tab_indicator");
        LinearLayout.LayoutParams indParams = new LinearLayout.LayoutParams(dpToPx(24), dpToPx(3));
        indParams.topMargin = dpToPx(4);
        indParams.gravity = Gravity.CENTER;
        indicator.setLayoutParams(indParams);
        indicator.setBackgroundColor(Color.TRANSPARENT);
        container.addView(indicator);

        return container;
    }

    // ===== HELPERS =====

    private TextView createIconButton(String icon, View.OnClickListener listener) {
        // Plain TextView used as a button and drawn with the icon typeface; only the power button
        // is made this way.
        TextView btn = new TextView(getContext());
        btn.setTypeface(UITheme.getIconTypeface());
        btn.setText(icon);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        btn.setTextColor(Color.WHITE);
        btn.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
        btn.setGravity(Gravity.CENTER);
        btn.setOnClickListener(listener);
        return btn;
    }

    private View createTabDivider() {
        View divider = new View(getContext());
        // A 1dp wide, 28dp tall line with 4dp side margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(1), dpToPx(28));
        params.setMargins(dpToPx(4), 0, dpToPx(4), 0);
        divider.setLayoutParams(params);
        divider.setBackgroundColor(Color.parseColor("#333333"));
        return divider;
    }

    /**
     * Each dot captures its own color and calls turn_on directly, so presets are not delayed and
     * do not cancel a pending slider update.
     */
    private View createColorDot(int color) {
        View dot = new View(getContext());
        int size = dpToPx(40);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(dpToPx(8), 0, dpToPx(8), 0);
        dot.setLayoutParams(params);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(color);
        bg.setStroke(dpToPx(2), Color.parseColor("#444444"));
        dot.setBackgroundDrawable(bg);
        dot.setOnClickListener(v -> {
            try {
                JSONObject data = new JSONObject();
                data.put("rgb_color", new JSONArray("[" + Color.red(color) + "," + Color.green(color) + "," + Color.blue(color) + "]"));
                haClient.callService("light", "turn_on", entityId, data);
            } catch (Exception ignored) {}
        });
        return dot;
    }

    /**
     * The list starts and ends with the same color so the hue sequence closes across the circle.
     */
    private Drawable createRainbowDrawable() {
        GradientDrawable rainbow = new GradientDrawable();
        rainbow.setShape(GradientDrawable.OVAL);
        rainbow.setColors(new int[]{
                Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
                Color.BLUE, Color.MAGENTA, Color.RED
        });
        rainbow.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        return rainbow;
    }

    /**
     * Builds a single-choice list from effect_list in latestAttrs; returns without showing
     * anything when the list is missing or empty.
     */
    private void showEffectPicker() {
        if (latestAttrs == null) return;
        JSONArray effectArray = latestAttrs.optJSONArray("effect_list");
        if (effectArray == null || effectArray.length() == 0) return;

        final String[] effects = new String[effectArray.length()];
        for (int i = 0; i < effectArray.length(); i++) {
            effects[i] = effectArray.optString(i);
        }

        String currentEffect = latestAttrs.optString("effect", "");
        // Stays -1 when the current effect is absent or not in the list, which leaves no item
        // preselected.
        int checkedItem = -1;
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].equals(currentEffect)) {
                checkedItem = i;
                break;
            }
        }

        AlertDialog.Builder b = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_DARK);
        b.setTitle(I18n.tr("Effekte"));
        // Choosing an item sends turn_on with that effect name at once and closes the list; the
        // popup behind stays open.
        b.setSingleChoiceItems(effects, checkedItem, (dialog, which) -> {
            try {
                JSONObject data = new JSONObject();
                data.put("effect", effects[which]);
                haClient.callService("light", "turn_on", entityId, data);
            } catch (Exception ignored) {}
            dialog.dismiss();
        });
        // A null listener means the button only closes the list.
        b.setNegativeButton(I18n.tr("Abbrechen"), null);
        b.show();
    }

    /**
     * Cancels any pending update and schedules a new one 300 ms later, so only the last change
     * within that window is sent; the value is on the 0–255 scale.
     */
    private void throttleBrightnessUpdate(final int brightness) {
        if (updateRunnable != null) updateHandler.removeCallbacks(updateRunnable);
        updateRunnable = () -> {
            try {
                JSONObject data = new JSONObject();
                data.put("brightness", brightness);
                haClient.callService("light", "turn_on", entityId, data);
            } catch (Exception ignored) {}
        };
        updateHandler.postDelayed(updateRunnable, 300);
    }

    /**
     * Same delay pattern; sends color_temp_kelvin when useKelvinApi is set, otherwise mireds, e.g.
     * 2720 K becomes round(1000000/2720) = 368.
     */
    private void throttleTempUpdate(final int kelvin) {
        if (updateRunnable != null) updateHandler.removeCallbacks(updateRunnable);
        updateRunnable = () -> {
            try {
                JSONObject data = new JSONObject();
                if (useKelvinApi) {
                    data.put("color_temp_kelvin", kelvin);
                } else {
                    data.put("color_temp", kelvinToMired(kelvin));
                }
                haClient.callService("light", "turn_on", entityId, data);
            } catch (Exception ignored) {}
        };
        updateHandler.postDelayed(updateRunnable, 300);
    }

    /**
     * Merges the range and current temperature from attrs into the fields, preferring kelvin
     * attributes over mired ones; anything absent keeps its previous or default value.
     */
    private void updateTemperatureState(JSONObject attrs) {
        if (attrs == null) return;

        if (attrs.has("color_temp_kelvin") || attrs.has("min_color_temp_kelvin") || attrs.has("max_color_temp_kelvin")) {
            useKelvinApi = true;
        }

        int attrMinKelvin = attrs.optInt("min_color_temp_kelvin", 0);
        int attrMaxKelvin = attrs.optInt("max_color_temp_kelvin", 0);

        // Mireds are inverse to kelvin, so the maximum mired gives the minimum kelvin. Example:
        // min_mireds 153 and max_mireds 500 give 2000 K to round(1000000/153) = 6536 K.
        if (attrMinKelvin <= 0 || attrMaxKelvin <= 0) {
            int minMired = attrs.optInt("min_mireds", 0);
            int maxMired = attrs.optInt("max_mireds", 0);
            if (attrMinKelvin <= 0 && maxMired > 0) attrMinKelvin = miredToKelvin(maxMired);
            if (attrMaxKelvin <= 0 && minMired > 0) attrMaxKelvin = miredToKelvin(minMired);
        }

        if (attrMinKelvin > 0) minTempKelvin = attrMinKelvin;
        if (attrMaxKelvin > 0) maxTempKelvin = attrMaxKelvin;
        // The swap keeps min at or below max even when the limits come from different sources,
        // e.g. a new minimum above the old default maximum.
        if (minTempKelvin > maxTempKelvin) {
            int tmp = minTempKelvin;
            minTempKelvin = maxTempKelvin;
            maxTempKelvin = tmp;
        }

        int kelvin = attrs.optInt("color_temp_kelvin", 0);
        if (kelvin <= 0) {
            int mired = attrs.optInt("color_temp", 0);
            if (mired > 0) {
                kelvin = miredToKelvin(mired);
            }
        }

        // Clamps into range, e.g. 7000 K with a 6536 K maximum becomes 6536 K; with no temperature
        // in attrs the previous reading stays, or the midpoint on first use.
        if (kelvin > 0) {
            currentTempKelvin = Math.max(minTempKelvin, Math.min(maxTempKelvin, kelvin));
        } else if (currentTempKelvin <= 0) {
            currentTempKelvin = (minTempKelvin + maxTempKelvin) / 2;
        }
    }

    /**
     * Kelvin and mired are reciprocals scaled by one million, so both conversions share the
     * formula; non-positive input returns 0 instead of dividing by zero.
     */
    private static int miredToKelvin(int mired) {
        if (mired <= 0) return 0;
        return Math.round(1_000_000f / mired);
    }

    private static int kelvinToMired(int kelvin) {
        if (kelvin <= 0) return 0;
        return Math.round(1_000_000f / kelvin);
    }

    /**
     * Same 300 ms delay as the other sliders; data is the rgb_color object built by the color
     * wheel listener.
     */
    private void throttleColorUpdate(final JSONObject data) {
        if (updateRunnable != null) updateHandler.removeCallbacks(updateRunnable);
        updateRunnable = () -> haClient.callService("light", "turn_on", entityId, data);
        updateHandler.postDelayed(updateRunnable, 300);
    }

    /**
     * Converts density-independent pixels to pixels and truncates the float result, e.g. 1dp at
     * density 2.625 gives 2 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }
}
