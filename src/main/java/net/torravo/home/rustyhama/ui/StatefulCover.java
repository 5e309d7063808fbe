/*
 * Builds a cover control with a title row of icon, name and three service buttons above a 0–100
 * position slider. Each button calls its cover service directly, and the slider sends
 * set_cover_position only when the finger is lifted. onStateUpdated refreshes the name and the
 * state-dependent icon, and moves the slider to current_position except while the user is pressing
 * it.
 */
package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import net.torravo.home.rustyhama.ha.HaClient;

import org.json.JSONObject;

/** StatefulCover for covers with position slider */
public class StatefulCover extends LinearLayout implements StatefulWidget {
    private final String entityId;
    private final String configuredTitle;
    private final TextView titleIcon;
    private final TextView titleText;
    private final SeekBar slider;
    private final LinearLayout titleContainer;
    /**
     * When set, this icon is shown for every state; when null, updateText picks one of two
     * built-in glyphs from the state.
     */
    private final String configuredIcon;

    public StatefulCover(Context context, JSONObject item, HaClient client) {
        super(context);
        this.entityId = item.optString("entity_id", item.optString("entity", ""));
        
        String title = item.optString("title", entityId);
        // Same title rule as the button: a title that is empty or equal to the entity id means
        // friendly_name from updates is used.
        if (title == null || title.isEmpty() || title.equals(entityId)) {
            title = null;
        }
        this.configuredTitle = title;
        this.configuredIcon = item.optString("icon", null);

        setOrientation(VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        setBackgroundDrawable(UITheme.createFlatDrawable(context, UITheme.primaryColor));

        // Top row: icon + title + control buttons (up/stop/down)
        titleContainer = new LinearLayout(context);
        titleContainer.setOrientation(HORIZONTAL);
        titleContainer.setGravity(Gravity.CENTER_VERTICAL);

        titleIcon = new TextView(context);
        titleIcon.setTextColor(UITheme.textColor);
        titleIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        titleText = new TextView(context);
        titleText.setTextColor(UITheme.textColor);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleText.setSingleLine(true);
        titleText.setPadding(dp(8), 0, dp(6), 0);

        titleContainer.addView(titleIcon);
        // Zero width with weight 1 lets the title take the leftover space, which pushes the
        // buttons to the right end of the row.
        titleContainer.addView(titleText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

        // Control buttons: open, stop, close
        TextView btnOpen = createBtn(context, "\ue5ce", "open_cover", client);
        TextView btnStop = createBtn(context, "\ue047", "stop_cover", client);
        TextView btnClose = createBtn(context, "\ue5cf", "close_cover", client);
        titleContainer.addView(btnOpen);
        titleContainer.addView(btnStop);
        titleContainer.addView(btnClose);

        // Called with a null state, so without a configured icon the closed-state glyph is shown
        // until the first update.
        updateText(UITheme.beautifyName(configuredTitle == null ? entityId : title, entityId), null);
        addView(titleContainer);

        // Position slider
        slider = new SeekBar(context);
        // Progress values run from 0 to 100 and are sent unchanged as the position.
        slider.setMax(100);
        slider.setPadding(dp(8), 0, dp(8), 0);
        slider.getProgressDrawable().setColorFilter(UITheme.accentColor, PorterDuff.Mode.SRC_IN);
        slider.getThumb().setColorFilter(UITheme.accentColor, PorterDuff.Mode.SRC_IN);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {}
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            // Sending only on release avoids one call per progress step while dragging; e.g.
            // dragging to 40 sends {"position": 40} once.
            @Override public void onStopTrackingTouch(SeekBar sb) {
                if (client != null) {
                    try { 
                        JSONObject payload = new JSONObject();
                        payload.put("position", sb.getProgress()); 
                        client.callService("cover", "set_cover_position", entityId, payload); 
                    } catch (Exception e) {}
                }
            }
        });
        LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(36));
        sliderParams.topMargin = dp(8);
        addView(slider, sliderParams);
    }

    private TextView createBtn(Context context, String icon, String service, HaClient client) {
        TextView btn = new TextView(context);
        btn.setText(UITheme.createIconText(icon, ""));
        btn.setTextColor(UITheme.textColor);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        btn.setGravity(Gravity.CENTER);
        btn.setMinWidth(dp(36));
        btn.setMinHeight(dp(32));
        // Each button has a fixed 36 by 32 dp box with a 4 dp left gap from its neighbor.
        btn.setBackgroundDrawable(UITheme.createFlatDrawable(context, UITheme.bgColor));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(36), dp(32));
        p.leftMargin = dp(4);
        btn.setLayoutParams(p);
        // The service name is captured per button, so each one calls its own cover service for
        // this entity.
        btn.setOnClickListener(v -> {
            if (client != null) client.callService("cover", service, entityId);
        });
        return btn;
    }

    /**
     * Converts density-independent pixels to whole pixels for this display, truncating the
     * fraction.
     */
    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void updateText(String finalName, String state) {
        String icon;
        if (configuredIcon != null) {
            icon = configuredIcon;
        } else {
            icon = "\uec11";
            // Any state other than "closed", compared ignoring case, such as "open", switches to
            // the second glyph.
            if (state != null && !"closed".equalsIgnoreCase(state)) icon = "\uec12";
        }
        titleIcon.setText(UITheme.createIconText(icon, ""));
        titleText.setText(finalName);
    }

    @Override
    public void onStateUpdated(String state, JSONObject attributes) {
        String finalName = configuredTitle;
        if (finalName == null) {
            finalName = entityId;
            if (attributes != null) {
                finalName = attributes.optString("friendly_name", entityId);
            }
        }
        updateText(UITheme.beautifyName(finalName, entityId), state);
        // The slider moves only when current_position is present, so updates without it leave it
        // where it is. A pressed slider is also left alone, so an update does not jump the thumb
        // under the user's finger.
        if (attributes != null && attributes.has("current_position")) {
            int pos = attributes.optInt("current_position", 0);
            if (!slider.isPressed()) slider.setProgress(pos);
        }
    }
}
