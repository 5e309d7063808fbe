/*
 * Shows a select entity's current option under its icon and title. Tapping opens a list of the
 * options from the entity's last reported attributes. The chosen option is sent as a select_option
 * service call. State updates arrive through onStateUpdated, which also refreshes the option list
 * and, unless a title was configured, the displayed name.
 */
package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.ha.HaClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatefulSelect extends LinearLayout implements StatefulWidget {
    private final String entityId;
    /**
     * Null means no usable title was configured, which lets friendly_name from state updates
     * replace the title.
     */
    private final String configuredTitle;
    private final String configuredIcon;
    private final HaClient haClient;
    private final TextView iconView;
    private final TextView titleView;
    private final TextView valueView;
    private JSONArray availableOptions = new JSONArray();
    private String currentValue = "";

    public StatefulSelect(Context context, JSONObject cardConfig, HaClient haClient) {
        super(context);
        this.entityId = cardConfig.optString("entity_id", cardConfig.optString("entity", ""));
        String configuredTitle = cardConfig.optString("title", entityId);
        // A title equal to the entity id counts as unset, just like a missing or empty one.
        this.configuredTitle = configuredTitle == null || configuredTitle.isEmpty() || configuredTitle.equals(entityId) ? null : configuredTitle;
        this.configuredIcon = cardConfig.optString("icon", "\ue5c5");
        this.haClient = haClient;

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = UITheme.getPaddingPx(context) + dp(4);
        setPadding(padding, padding, padding, padding);
        setBackgroundDrawable(UITheme.createFlatDrawable(context, UITheme.primaryColor));

        LinearLayout top = new LinearLayout(context);
        top.setOrientation(HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        iconView = new TextView(context);
        iconView.setTextColor(UITheme.textColor);
        iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        iconView.setText(UITheme.createIconText(configuredIcon, ""));
        top.addView(iconView);

        titleView = new TextView(context);
        titleView.setTextColor(UITheme.textColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setPadding(dp(12), 0, 0, 0);
        titleView.setText(UITheme.beautifyName(this.configuredTitle == null ? entityId : this.configuredTitle, entityId));
        top.addView(titleView);
        addView(top);

        valueView = new TextView(context);
        valueView.setTextColor(Color.parseColor("#DDFFFFFF"));
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        valueView.setPadding(0, dp(14), 0, 0);
        valueView.setText(I18n.tr("—"));
        addView(valueView);

        setOnClickListener(view -> {
            // Taps do nothing until a state update has supplied a non-empty options list.
            if (availableOptions == null || availableOptions.length() == 0) return;
            OptionListDialog.show(getContext(), titleView.getText().toString(), configuredIcon,
                    availableOptions, currentValue, this::sendOption);
        });
    }

    @Override
    public void onStateUpdated(String state, JSONObject attributes) {
        // A null state is stored as empty text and displayed as a dash.
        currentValue = state == null ? "" : state;
        valueView.setText(currentValue.isEmpty() ? "—" : currentValue);
        if (attributes == null) return;
        JSONArray options = attributes.optJSONArray("options");
        // The option list is replaced only when attributes carry an options array, so an update
        // without one keeps the previous list.
        if (options != null) availableOptions = options;
        if (configuredTitle == null) {
            titleView.setText(UITheme.beautifyName(
                    attributes.optString("friendly_name", entityId), entityId));
        }
    }

    private void sendOption(String option) {
        if (haClient == null || option == null || option.isEmpty()) return;
        try {
            JSONObject data = new JSONObject();
            data.put("option", option);
            // The service domain is the part of the entity id before the first dot:
            // "input_select.mode" calls input_select.select_option. Any exception is swallowed,
            // and the displayed value changes only when a later state update arrives.
            haClient.callService(entityId.split("\\.")[0],
                    "select_option", entityId, data);
        } catch (Exception ignored) {
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
