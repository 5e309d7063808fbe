/*
 * Builds a tabbed container: a horizontally scrollable strip of tab buttons above a frame that
 * holds one child card per tab. Each tab entry with a card object yields one button and one card
 * built through WidgetFactory. Its label and icon come from shared attributes overridden by the
 * tab's own. Selecting a tab shows only its card and outlines its button, and the constructor
 * selects the configured default tab once all tabs exist.
 */
package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import net.torravo.home.rustyhama.ha.HaClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatefulTabbedCard extends LinearLayout {
    private final FrameLayout content;
    /**
     * buttons and cards are filled in step and share indices, which select relies on.
     */
    private final ArrayList<TextView> buttons = new ArrayList<>();
    private final ArrayList<View> cards = new ArrayList<>();

    public StatefulTabbedCard(Context context, JSONObject config, HaClient haClient) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundDrawable(UITheme.createFlatDrawable(context, UITheme.primaryColor));

        HorizontalScrollView tabsScroll = new HorizontalScrollView(context);
        tabsScroll.setHorizontalScrollBarEnabled(false);
        // Fill-viewport lets equally weighted tabs stretch across the full width when they don't
        // overflow it.
        tabsScroll.setFillViewport(true);
        LinearLayout tabs = new LinearLayout(context);
        tabs.setOrientation(HORIZONTAL);
        tabs.setGravity(Gravity.CENTER_VERTICAL);
        tabsScroll.addView(tabs, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(tabsScroll, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        content = new FrameLayout(context);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        JSONArray tabConfigs = config.optJSONArray("tabs");
        JSONObject defaultTabAttributes = config.optJSONObject("attributes");
        if (tabConfigs != null) {
            for (int index = 0; index < tabConfigs.length(); index++) {
                JSONObject tab = tabConfigs.optJSONObject(index);
                // Entries without a card object are skipped entirely and get no button.
                if (tab == null || tab.optJSONObject("card") == null) continue;
                JSONObject tabAttributes = EntityCardSupport.copy(defaultTabAttributes);
                JSONObject customAttributes = tab.optJSONObject("attributes");
                if (customAttributes != null) {
                    Iterator<String> keys = customAttributes.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        try {
                            // Tab-level keys override same-named shared attributes for this tab
                            // only.
                            tabAttributes.put(key, customAttributes.opt(key));
                        } catch (Exception ignored) {
                        }
                    }
                }

                // Taken from cards.size() so skipped entries leave no gaps. With entries [valid,
                // invalid, valid], the third gets index 1 and the default label "Tab 2".
                final int tabIndex = cards.size();
                TextView button = new TextView(context);
                String label = tabAttributes.optString("label", "Tab " + (tabIndex + 1));
                String icon = tabAttributes.optString("icon", "");
                // An icon is prefixed to the label with two spaces between them, or stands alone
                // when the label is empty.
                if (!icon.isEmpty()) label = icon + (label.isEmpty() ? "" : "  " + label);
                button.setText(label);
                button.setTextSize(config.optInt("tab_text_size", 14));
                button.setGravity(Gravity.CENTER);
                button.setSingleLine(true);
                button.setPadding(dp(16), dp(11), dp(16), dp(9));
                button.setOnClickListener(view -> select(tabIndex));
                buttons.add(button);
                // minWidth true sizes the button to its text; otherwise every tab gets an equal
                // share of the strip's width.
                tabs.addView(button, new LinearLayout.LayoutParams(
                        tabAttributes.optBoolean("minWidth", false) ? LayoutParams.WRAP_CONTENT : 0,
                        LayoutParams.WRAP_CONTENT, tabAttributes.optBoolean("minWidth", false) ? 0f : 1f));

                View card = WidgetFactory.createWidget(context, tab.optJSONObject("card"), haClient);
                // Every card stays in the frame, and hidden ones are GONE, so the frame takes the
                // height of the visible card.
                card.setVisibility(GONE);
                cards.add(card);
                content.addView(card, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            }
        }
        JSONObject options = config.optJSONObject("options");
        int defaultIndex = options == null ? 0 : options.optInt("defaultTabIndex", 0);
        // The default index is clamped into range: 5 with three tabs selects index 2, and -1
        // selects index 0. With no valid tabs, nothing is selected.
        if (!cards.isEmpty()) select(Math.max(0, Math.min(cards.size() - 1, defaultIndex)));
    }

    private void select(int selectedIndex) {
        for (int index = 0; index < cards.size(); index++) {
            boolean active = index == selectedIndex;
            cards.get(index).setVisibility(active ? VISIBLE : GONE);
            TextView button = buttons.get(index);
            button.setTextColor(active ? UITheme.accentColor : UITheme.textColor);
            // Each button gets a new transparent rounded background, and only the active one gets
            // an accent outline.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(0);
            if (active) drawable.setStroke(dp(2), UITheme.accentColor);
            drawable.setCornerRadius(dp(8));
            button.setBackgroundDrawable(drawable);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
