/*
 * Builds a clickable tile with an icon, a title and a status line, and keeps it in step with the
 * hosting activity's voice assistant state. Options come from an optional JSON object with
 * defaults for each key. When the context is a MainActivity, the tile is bound for push-to-talk
 * and, while attached to a window, registered as a state observer. Each state change recomputes
 * the icon and colours from the current UITheme fields.
 */
package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.MainActivity;

import org.json.JSONObject;

public class VoiceAssistantButton extends LinearLayout implements MainActivity.VoiceAssistantStateObserver {
    private final MainActivity activity;
    private final TextView iconView;
    private final TextView titleView;
    private final TextView stateView;
    private final String title;
    private final String idleIcon;
    private final String wakeIcon;
    private final String listeningIcon;

    public VoiceAssistantButton(Context ctx, JSONObject props) {
        super(ctx);
        JSONObject cfg = props != null ? props : new JSONObject();
        // Any other context leaves activity null, so the tile still renders but is never bound or
        // notified.
        this.activity = ctx instanceof MainActivity ? (MainActivity) ctx : null;
        this.title = cfg.optString("title", I18n.tr("Voice Assistant"));
        this.idleIcon = cfg.optString("icon", "\uE029");
        this.wakeIcon = cfg.optString("wake_icon", "\uE91F");
        this.listeningIcon = cfg.optString("listening_icon", "\uE029");

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Sizes in the JSON are dp values converted to pixels here; for example padding 18 at
        // density 2 becomes 36px.
        int px = UITheme.dp(ctx, cfg.optInt("padding", 18));
        setPadding(px, px, px, px);
        setMinimumHeight(UITheme.dp(ctx, cfg.optInt("min_height", 120)));
        setBackgroundDrawable(UITheme.createFlatDrawable(ctx, UITheme.primaryColor));
        setClickable(true);

        iconView = new TextView(ctx);
        iconView.setTypeface(UITheme.getMaterialSymbolTypeface(ctx));
        iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, cfg.optInt("icon_size", 46));
        iconView.setGravity(Gravity.CENTER);
        iconView.setIncludeFontPadding(false);
        addView(iconView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        titleView = new TextView(ctx);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, cfg.optInt("text_size", 20));
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, UITheme.dp(ctx, 7), 0, 0);
        addView(titleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        stateView = new TextView(ctx);
        stateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, cfg.optInt("state_size", 14));
        stateView.setGravity(Gravity.CENTER);
        stateView.setPadding(0, UITheme.dp(ctx, 4), 0, 0);
        stateView.setVisibility(cfg.optBoolean("show_state", true) ? VISIBLE : GONE);
        addView(stateView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (activity != null) {
            // Binding is repeated in onAttachedToWindow, so a tile that is detached and
            // re-attached is bound again.
            activity.bindVoiceAssistantPushToTalk(this);
        }
        // Gives the status line text before any observer callback arrives.
        updateAppearance(I18n.tr("Bereit"), false, false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (activity != null) {
            activity.bindVoiceAssistantPushToTalk(this);
            // The observer is registered only while attached and removed on detach.
            activity.addVoiceAssistantStateObserver(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (activity != null) {
            activity.removeVoiceAssistantStateObserver(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onVoiceAssistantStateChanged(String state, boolean listening, boolean error) {
        updateAppearance(state, listening, error);
    }

    /**
     * Icon priority runs from the two fixed-state strings down to error, then wake states, then
     * listening or idle; for example state "Verarbeite …" with error true still shows that state's
     * fixed glyph on the error background.
     */
    private void updateAppearance(String state, boolean listening, boolean error) {
        String icon = (I18n.tr("Wakeword bereit").equals(state) || I18n.tr("Wakeword aktiv").equals(state))
                ? wakeIcon
                : (listening ? listeningIcon : idleIcon);
        if (I18n.tr("Sprachausgabe \u2026").equals(state)) icon = "\uE050";
        else if (I18n.tr("Verarbeite \u2026").equals(state)) icon = "\uE863";
        else if (error) icon = "\uE000";

        // Error uses a fixed dark red and white text regardless of theme; otherwise listening
        // switches to accent background with accent text colour.
        int bg = error ? 0xFF6D3030 : (listening ? UITheme.accentColor : UITheme.primaryColor);
        int fg = listening ? UITheme.accentTextColor : UITheme.textColor;
        if (error) fg = 0xFFFFFFFF;

        iconView.setText(icon);
        iconView.setTextColor(fg);
        titleView.setTextColor(fg);
        stateView.setTextColor(fg);
        stateView.setText(state);
        // A new drawable is built each time, so it uses the corner radius that UITheme holds at
        // this call.
        setBackgroundDrawable(UITheme.createFlatDrawable(getContext(), bg));
        setContentDescription(title + ": " + state);
    }
}
