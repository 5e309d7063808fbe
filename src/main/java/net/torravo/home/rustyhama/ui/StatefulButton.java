/*
 * Builds a tappable row with an icon and a name that toggles an entity on click and, for light
 * entities, opens details on long click. The constructor fixes the title and the on/off icons from
 * the JSON item. onStateUpdated tracks the on flag, swaps background and text colors when that
 * flag changes, and refreshes the name and icon through updateUI.
 */
package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.torravo.home.rustyhama.MainActivity;
import net.torravo.home.rustyhama.ha.HaClient;

import org.json.JSONObject;

/**
 * StatefulButton
 * Toggles the entity on click; a long click on a light opens its details.
 */
public class StatefulButton extends LinearLayout implements StatefulWidget {

    private final String entityId;
    private final String configuredTitle;
    private final TextView iconView;
    private final TextView textView;
    
    private final String iconOn;
    private final String iconOff;
    /**
     * Starts false, so the off icon is shown until the first update.
     */
    private boolean isOn = false;

    /**
     * Initialize new StatefulButton.
     * @param context The card context.
     * @param item Card definitions.
     * @param client Request dispatcher.
     */
    public StatefulButton(Context context, JSONObject item, HaClient client) {
        super(context);
        this.entityId = item.optString("entity_id", item.optString("entity", ""));
        
        String title = item.optString("title", entityId);
        // An empty title, or one equal to the entity id, is treated as unset, so the name follows
        // friendly_name in later updates.
        if (title == null || title.isEmpty() || title.equals(entityId)) {
            title = null; // null means "use dynamic friendly_name"
        }
        this.configuredTitle = title;

        String type = item.optString("type", "");
        // Takes the text before the first dot; an id without a dot gives the whole id as the
        // domain.
        String domain = entityId.split("\\.")[0];
        
        // Defaults based on 'type' or 'domain'
        String defaultIconOn;
        String defaultIconOff;
        
        if ("switch".equals(type) || "switch".equals(domain)) {
            defaultIconOn = "\ue9f6";
            defaultIconOff = "\ue9f5";
        } else {
            defaultIconOn = "\ue0f0";
            defaultIconOff = "\ue9b8";
        }

        String singleIcon = item.optString("icon", null);
        // Precedence is icon_on/icon_off, then the shared "icon", then the default chosen by type
        // or domain.
        this.iconOn = item.optString("icon_on", singleIcon != null ? singleIcon : defaultIconOn);
        this.iconOff = item.optString("icon_off", singleIcon != null ? singleIcon : defaultIconOff);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        int paddingV = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        setPadding(padding, paddingV, padding, paddingV); // Large comfortable padding
        setBackgroundDrawable(UITheme.createFlatDrawable(context, UITheme.primaryColor));

        iconView = new TextView(context);
        iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        textView.setPadding(margin, 0, 0, 0);
        
        addView(iconView);
        addView(textView);

        // Initial UI
        updateUI(UITheme.beautifyName(configuredTitle == null ? entityId : title, entityId));
        
        setOnClickListener(v -> {
            if (client != null) {
                // The service domain comes from the id, e.g. "switch.fan" calls toggle in
                // "switch".
                client.callService(entityId.split("\\.")[0], "toggle", entityId);
            }
        });

        setOnLongClickListener(v -> {
            // Returning false for non-lights, and outside MainActivity, leaves the long press
            // unhandled.
            if (!entityId.startsWith("light.")) return false;
            
            Context con = getContext();
            if (con instanceof MainActivity) {
                MainActivity activity = (MainActivity) con;
                JSONObject st = activity.getLatestState(entityId);
                // Uses the activity's latest stored state when it has one, and otherwise falls
                // back to the local on flag.
                String stateStr = st != null ? st.optString("state", "off") : (isOn ? "on" : "off");
                JSONObject attrs = st != null ? st.optJSONObject("attributes") : null;
                activity.showLightDetails(entityId, stateStr, attrs);
                return true;
            }
            return false;
        });
    }

    private void updateUI(String finalName) {
        String activeIcon = isOn ? iconOn : iconOff;
        iconView.setText(UITheme.createIconText(activeIcon, ""));
        textView.setText(finalName);
    }

    @Override
    public void onStateUpdated(String state, JSONObject attributes) {
        // Only "on", in any letter case, counts as on; any other state shows as off.
        boolean isCurrentlyOn = "on".equalsIgnoreCase(state);
        
        // The tag marks the first update, so colors are applied even when the first state is off
        // and matches the initial flag.
        boolean firstRun = (getTag() == null);
        setTag("initialized");
        if (isCurrentlyOn != isOn || firstRun) {
            isOn = isCurrentlyOn;
            setBackgroundDrawable(UITheme.createFlatDrawable(getContext(), isOn ? UITheme.accentColor : UITheme.primaryColor));
            int textColor = isOn ? UITheme.accentTextColor : UITheme.textColor;
            iconView.setTextColor(textColor);
            textView.setTextColor(textColor);
        }

        // The name is recomputed on each update: the configured title, else friendly_name, else
        // the entity id.
        String finalName = configuredTitle;
        if (finalName == null) {
            finalName = entityId;
            if (attributes != null) {
                finalName = attributes.optString("friendly_name", entityId);
            }
        }
        updateUI(UITheme.beautifyName(finalName, entityId));
    }
}
