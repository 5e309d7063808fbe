/*
 * Builds a tabbed dashboard from a JSON config. It reloads the shared UITheme first, then clears
 * the TabHost and adds one tab per entry of the "tabs" array, followed by a fixed settings tab.
 * Each tab's content view is created lazily by a factory and cached. Indicators are tagged by tab
 * index, so the tab-change listener can find each one, restyle the selected one and report the
 * active tab to MainActivity. applyTabLayout then sizes the indicators. For left alignment, a
 * posted pushSettingsTabToEnd moves the settings tab to the right edge once measured widths exist.
 * Badge rows use the nested wrapping BadgeFlowLayout.
 */
package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import net.torravo.home.rustyhama.MainActivity;
import net.torravo.home.rustyhama.ha.HaClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardBuilder {

    /**
     * A null config returns before the TabHost is touched. A config without a "tabs" array returns
     * after the old tabs are cleared and the content area is styled, so no tabs are left, not even
     * settings.
     */
    public static void buildDashboard(Context context, JSONObject config, TabHost tabHost, HaClient haClient) {
        if (config == null) {
            Log.e("DashboardBuilder", "Config is NULL, aborting build");
            return;
        }
        // Reload the theme from the config
        UITheme.load(config.opt("theme"));

        // Clearing first lets this method be called again to rebuild: tabs from an earlier build
        // would otherwise stay next to the new ones.
        tabHost.clearAllTabs();
        tabHost.setBackgroundColor(UITheme.bgColor);
        
        // Give the TabHost content area the content background and border-width padding
        View tabContent = tabHost.findViewById(android.R.id.tabcontent);
        if (tabContent != null) {
            tabContent.setBackgroundDrawable(UITheme.createContentDrawable(context));
            // The content area's padding equals the tab border width on every side, so tab content
            // is drawn inside the content drawable's border.
            int border = UITheme.getTabBorderWidthPx(context);
            tabContent.setPadding(border, border, border, border);
        } else {
            Log.e("DashboardBuilder", "TabContent FrameLayout NOT FOUND! ID used: " + android.R.id.tabcontent);
        }

        JSONArray tabs = config.optJSONArray("tabs");
        if (tabs == null) {
            Log.e("DashboardBuilder", "No tabs array found in config!");
            return;
        }
        for (int i = 0; i < tabs.length(); i++) {
            // An entry that is not an object is an empty tab, so tab indices stay array indices.
            final JSONObject tabConfig = tabs.optJSONObject(i) != null ? tabs.optJSONObject(i) : new JSONObject();

            // The default title is 1-based, e.g. index 2 without a "title" becomes "Tab 3".
            String title = tabConfig.optString("title", "Tab " + (i + 1));
            String icon = tabConfig.optString("icon", "");
            final String tabTag = "tab_" + i;

            TabHost.TabSpec spec = tabHost.newTabSpec(tabTag);
            View indicator = createTabIndicator(context, config, tabConfig, icon, title);
            // The combined tag reads "tab_indicator_tab_0" for index 0. The tab-change listener
            // looks up exactly this pattern, so both strings must change together.
            indicator.setTag("tab_indicator_" + tabTag);
            // The first tab is styled as selected up front, because the listener below only
            // restyles on a change.
            boolean firstTab = i == 0;
            setTabIndicatorTextColor(indicator, firstTab ? UITheme.accentTextColor : UITheme.textColor);
            indicator.setBackgroundDrawable(UITheme.createTabDrawable(context, firstTab));
            spec.setIndicator(indicator);

            // A one-element array lets the lambda keep the view it creates, since captured locals
            // must be effectively final. Any repeated factory call returns the same view, so
            // widgets are not rebuilt or registered twice.
            final View[] cachedView = new View[1];
            spec.setContent(tag -> {
                if (cachedView[0] != null) return cachedView[0];

                String tabType = tabConfig.optString("type", "default");
                // A "music_assistant" tab replaces the whole scroll view, so its config gets no
                // badges or widget grid from this method.
                if ("music_assistant".equals(tabType)) {
                    cachedView[0] = new MusicAssistantTab(context, tabConfig, haClient);
                    return cachedView[0];
                }

                ScrollView sv = new ScrollView(context);
                LinearLayout tabLayout = new LinearLayout(context);
                tabLayout.setOrientation(LinearLayout.VERTICAL);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                tabLayout.setLayoutParams(params);

                // Add Badges with Theme Support
                JSONArray badges = tabConfig.optJSONArray("badges");
                // "show_badges" wins; "badges_visible" is read only when it is absent, and badges
                // are shown when neither key is set.
                boolean badgesVisible = tabConfig.optBoolean("show_badges", tabConfig.optBoolean("badges_visible", true));
                if (badgesVisible && badges != null && badges.length() > 0) {
                    BadgeFlowLayout badgeFlow = new BadgeFlowLayout(context);
                    badgeFlow.setAlignment(parseBadgeAlignment(tabConfig));
                    badgeFlow.setSpacing(UITheme.getGapPx(context), UITheme.getGapPx(context));
                    int tabPad = UITheme.getPaddingPx(context);
                    badgeFlow.setPadding(tabPad, tabPad, tabPad, tabPad);
                    for (int j = 0; j < badges.length(); j++) {
                        JSONObject badgeConf = badges.optJSONObject(j);
                        if (badgeConf != null) {
                            Object override = badgeConf.opt("theme");
                            // The "theme" key takes precedence whenever it is present, even with a
                            // null value. "theme_override" is read only when "theme" is missing
                            // entirely.
                            if (!badgeConf.has("theme")) override = badgeConf.opt("theme_override");
                            // The scope is pushed before the badge is constructed so its
                            // constructor already sees the override. The finally block closes it
                            // even if construction throws, so one badge's override cannot carry
                            // over to the next badge.
                            UITheme.ThemeScope scope = UITheme.pushComponentTheme(override);
                            try {
                                StatefulBadge sb = new StatefulBadge(context, badgeConf, haClient);
                                UITheme.bindComponentTheme(sb);
                                // "entity" is preferred over "entity_id", and the id is an empty
                                // string when neither is set. Registration happens only when the
                                // context is MainActivity.
                                String entityId = badgeConf.optString("entity", badgeConf.optString("entity_id", ""));
                                if (context instanceof MainActivity) {
                                    ((MainActivity) context).registerWidget(entityId, sb);
                                }
                                View renderedBadge = WidgetFactory.applyVisibilityCondition(context, sb, badgeConf);
                                // applyVisibilityCondition can return a different view than the
                                // badge itself. That returned view is what gets added, so it is
                                // themed as well.
                                if (renderedBadge != sb) {
                                    UITheme.bindComponentTheme(renderedBadge);
                                }
                                badgeFlow.addView(renderedBadge);
                            } finally {
                                scope.close();
                            }
                        }
                    }
                    tabLayout.addView(badgeFlow, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                // Add Widget Grid
                if (tabConfig.optJSONArray("widgets") != null) {
                    tabLayout.addView(WidgetFactory.createGrid(context, tabConfig, haClient), 
                        new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                sv.addView(tabLayout);
                cachedView[0] = sv;
                return sv;
            });
            tabHost.addTab(spec);
        }
        
        // Add Settings Tab
        final String settingsTabTag = "tab_settings";
        TabHost.TabSpec settingsSpec = tabHost.newTabSpec(settingsTabTag);
        // A null tab config means only the global size settings apply. The empty title means the
        // indicator shows the icon glyph alone.
        View settingsIndicator = createTabIndicator(context, config, null, "\ue8b8", "");
        settingsIndicator.setTag("tab_indicator_settings");
        // With zero configured tabs the settings tab is the first and therefore selected tab, so
        // it starts with the selected styling.
        settingsIndicator.setBackgroundDrawable(UITheme.createTabDrawable(context, tabs.length() == 0));
        setTabIndicatorTextColor(settingsIndicator, tabs.length() == 0 ? UITheme.accentTextColor : UITheme.textColor);
        settingsSpec.setIndicator(settingsIndicator);
        
        final View[] cachedSettingsView = new View[1];
        settingsSpec.setContent(tag -> {
            if (cachedSettingsView[0] == null) {
                cachedSettingsView[0] = new SettingsTab(context);
            }
            return cachedSettingsView[0];
        });
        tabHost.addTab(settingsSpec);

        // This must run after every tab has been added, since it walks the widget's children. The
        // configured tab count marks where the settings indicator sits.
        applyTabLayout(context, tabHost, config, tabs.length());

        // Every configured indicator is restyled on each change, not only the new and old ones, so
        // at most one indicator keeps the selected look.
        tabHost.setOnTabChangedListener(tabId -> {
            for (int i = 0; i < tabs.length(); i++) {
                View indicator = tabHost.getTabWidget().findViewWithTag("tab_indicator_tab_" + i);
                if (indicator != null) {
                    boolean selected = tabId.equals("tab_" + i);
                    indicator.setBackgroundDrawable(UITheme.createTabDrawable(context, selected));
                    setTabIndicatorTextColor(indicator, selected ? UITheme.accentTextColor : UITheme.textColor);
                }
            }
            View settingsView = tabHost.getTabWidget().findViewWithTag("tab_indicator_settings");
            if (settingsView != null) {
                boolean selected = "tab_settings".equals(tabId);
                settingsView.setBackgroundDrawable(UITheme.createTabDrawable(context, selected));
                setTabIndicatorTextColor(settingsView, selected ? UITheme.accentTextColor : UITheme.textColor);
            }

            if (context instanceof MainActivity) {
                int currentTab = tabHost.getCurrentTab();
                // Indices at or past the configured count belong to settings. A configured entry
                // that is not a JSON object also gives null here and is reported with the settings
                // title.
                JSONObject currentTabConf = (currentTab < tabs.length()) ? tabs.optJSONObject(currentTab) : null;
                String tabTitle = currentTabConf != null ? currentTabConf.optString("title", "Tab " + (currentTab + 1)) : "Einstellungen";
                ((MainActivity) context).reportActiveTab(currentTab, tabTitle);
            }
        });

        // The listener fires only on changes, so the initial tab is reported once here. Math.max
        // maps a current tab of -1 to index 0.
        if (context instanceof MainActivity && tabHost.getTabWidget().getChildCount() > 0) {
            int currentTab = Math.max(0, tabHost.getCurrentTab());
            JSONObject currentTabConf = (currentTab < tabs.length()) ? tabs.optJSONObject(currentTab) : null;
            String currentTitle = currentTabConf != null ? currentTabConf.optString("title", "Tab " + (currentTab + 1)) : "Einstellungen";
            ((MainActivity) context).reportActiveTab(currentTab, currentTitle);
        }
    }

    /**
     * Builds a horizontal row with an optional icon glyph followed by an optional single-line
     * title, at the configured tab height.
     */
    private static View createTabIndicator(Context context, JSONObject config, JSONObject tabConfig, String icon, String title) {
        LinearLayout indicator = new LinearLayout(context);
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        indicator.setGravity(Gravity.CENTER);
        indicator.setMinimumHeight(0);

        int tabHeight = resolveTabHeightPx(context, config);
        int horizontalPadding = dp(context, config.optInt("tab_padding_horizontal", 12));
        indicator.setPadding(horizontalPadding, 0, horizontalPadding, 0);

        ViewGroup.LayoutParams indicatorParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                tabHeight
        );
        indicator.setLayoutParams(indicatorParams);

        // Per-tab "show_text", then "show_title", then global "show_tab_text", then
        // "tab_show_text", default true. When tabConfig is null, none of these keys is read. An
        // empty or null title always hides the text.
        boolean showText = (tabConfig == null || tabConfig.optBoolean("show_text",
                                         tabConfig.optBoolean("show_title",
                                         config.optBoolean("show_tab_text", config.optBoolean("tab_show_text", true)))))
                && title != null && !title.isEmpty();

        if (icon != null && !icon.isEmpty()) {
            TextView iconView = new TextView(context);
            iconView.setTypeface(UITheme.getIconTypeface());
            iconView.setText(icon);
            // Precedence is per-tab "tab_icon_size", then "icon_size", then global
            // "tab_icon_size", then 18. The size is in dp, so the system font scale does not
            // change it.
            int targetIconSize = tabConfig != null 
                ? tabConfig.optInt("tab_icon_size", tabConfig.optInt("icon_size", config.optInt("tab_icon_size", 18)))
                : config.optInt("tab_icon_size", 18);
            iconView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, targetIconSize);
            iconView.setGravity(Gravity.CENTER);
            iconView.setIncludeFontPadding(false);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            // The 4 dp gap is added only when a title follows the icon.
            iconParams.rightMargin = showText ? dp(context, 4) : 0;
            indicator.addView(iconView, iconParams);
        }

        if (showText) {
            TextView textView = new TextView(context);
            textView.setText(title);
            // The same precedence as the icon size is used with the text keys, defaulting to 16
            // dp.
            int targetTextSize = tabConfig != null
                ? tabConfig.optInt("tab_text_size", tabConfig.optInt("text_size", config.optInt("tab_text_size", 16)))
                : config.optInt("tab_text_size", 16);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, targetTextSize);
            textView.setGravity(Gravity.CENTER);
            textView.setIncludeFontPadding(false);
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            indicator.addView(textView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            ));
        }
        return indicator;
    }

    /**
     * Gives every indicator the tab height and a width. Children at or past configuredTabs, i.e.
     * the settings tab, get a fixed width. Configured tabs get their natural width under left
     * alignment, or else an equal share of the remaining space.
     */
    private static void applyTabLayout(Context context, TabHost tabHost, JSONObject config, int configuredTabs) {
        TabWidget widget = tabHost.getTabWidget();
        if (widget == null || widget.getChildCount() <= 0) return;

        int tabHeight = resolveTabHeightPx(context, config);
        int settingsWidth = dp(context, config.optInt("settings_tab_width", 52));
        String alignment = config.optString("tab_alignment",
                config.optString("tabs_align", "equal"));
        // "left", "start" and "links" match without regard to case. Any other value, including the
        // default "equal", gives equal widths.
        boolean leftAligned = "left".equalsIgnoreCase(alignment)
                || "start".equalsIgnoreCase(alignment)
                || "links".equalsIgnoreCase(alignment);

        widget.setMinimumHeight(tabHeight);

        for (int i = 0; i < widget.getChildCount(); i++) {
            View child = widget.getChildAt(i);
            child.setMinimumHeight(tabHeight);

            LinearLayout.LayoutParams params;
            if (i >= configuredTabs) {
                params = new LinearLayout.LayoutParams(settingsWidth, tabHeight);
            } else if (leftAligned) {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, tabHeight);
            } else {
                // Zero width with weight 1 splits the space left after the settings tab. For
                // example, 1080 px minus a 104 px settings tab over three tabs gives about 325 px
                // each.
                params = new LinearLayout.LayoutParams(0, tabHeight, 1);
            }
            params.setMargins(0, 0, 0, 0);
            child.setLayoutParams(params);
        }

        if (leftAligned) {
            // Posting defers the shift until after the next layout pass, because
            // pushSettingsTabToEnd reads measured widths that are not yet available here.
            widget.post(() -> pushSettingsTabToEnd(widget, configuredTabs));
        }
    }

    /**
     * Sets the settings tab's left margin so it ends at the widget's right edge. An index outside
     * the children returns without change.
     */
    private static void pushSettingsTabToEnd(TabWidget widget, int configuredTabs) {
        int settingsIndex = configuredTabs;
        if (settingsIndex < 0 || settingsIndex >= widget.getChildCount()) return;

        View settingsTab = widget.getChildAt(settingsIndex);
        int occupiedWidth = 0;
        for (int i = 0; i < settingsIndex; i++) {
            occupiedWidth += widget.getChildAt(i).getMeasuredWidth();
        }

        // Example: widget 1000 px, tabs 200 and 150 px, settings 104 px gives a margin of 546. The
        // margin is clamped at 0 when the tabs already fill the row.
        int desiredLeft = Math.max(0, widget.getMeasuredWidth() - occupiedWidth - settingsTab.getMeasuredWidth());
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) settingsTab.getLayoutParams();
        // The layout params are reapplied only when the margin actually changes, which avoids a
        // needless relayout.
        if (params.leftMargin != desiredLeft) {
            params.leftMargin = desiredLeft;
            settingsTab.setLayoutParams(params);
        }
    }

    /**
     * Shared by the indicators and applyTabLayout, so both use the same height, 45 dp by default.
     */
    private static int resolveTabHeightPx(Context context, JSONObject config) {
        return dp(context, config.optInt("tab_height", 45));
    }

    /**
     * Recurses through view groups, so both the icon and the title TextView of an indicator get
     * the color.
     */
    private static void setTabIndicatorTextColor(View view, int color) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTabIndicatorTextColor(group.getChildAt(i), color);
            }
        }
    }

    private static int dp(Context context, int value) {
        // The cast truncates, e.g. 45 dp at density 1.5 is 67.5 and becomes 67 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    private static int parseBadgeAlignment(JSONObject tabConfig) {
        // Keys are tried in this order: "badges_align", "badge_align", "badges_alignment",
        // "badge_alignment". Alignment defaults to left.
        String value = tabConfig.optString("badges_align", tabConfig.optString("badge_align",
                tabConfig.optString("badges_alignment", tabConfig.optString("badge_alignment", "left"))));
        // Trimming and lowercasing with a fixed locale lets " Center " match. English and German
        // aliases are accepted, and unknown values fall back to left.
        String normalized = value == null ? "left" : value.trim().toLowerCase(Locale.US);
        if ("center".equals(normalized) || "centre".equals(normalized) || "zentriert".equals(normalized) || "mitte".equals(normalized)) {
            return BadgeFlowLayout.ALIGN_CENTER;
        }
        if ("right".equals(normalized) || "end".equals(normalized) || "rechts".equals(normalized)) {
            return BadgeFlowLayout.ALIGN_RIGHT;
        }
        return BadgeFlowLayout.ALIGN_LEFT;
    }

    /**
     * Places badges left to right and wraps to a new row when the next badge would exceed the
     * inner width. Each row is aligned as a whole, and each child is centered vertically within
     * its row. onMeasure and onLayout apply the same wrapping rule, so the rows they compute
     * match.
     */
    private static class BadgeFlowLayout extends ViewGroup {
        static final int ALIGN_LEFT = 0;
        static final int ALIGN_CENTER = 1;
        static final int ALIGN_RIGHT = 2;

        private int horizontalSpacing = 0;
        private int verticalSpacing = 0;
        private int alignment = ALIGN_LEFT;

        BadgeFlowLayout(Context context) {
            super(context);
        }

        void setSpacing(int horizontalPx, int verticalPx) {
            // Negative spacings are clamped to 0.
            this.horizontalSpacing = Math.max(0, horizontalPx);
            this.verticalSpacing = Math.max(0, verticalPx);
            requestLayout();
        }

        void setAlignment(int alignment) {
            this.alignment = alignment;
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
            // With an unspecified width there is no limit, so everything stays on one row.
            // Otherwise children are measured at most the inner width, so a wide badge shrinks
            // instead of overflowing.
            int innerAvailableWidth = mode == MeasureSpec.UNSPECIFIED
                    ? Integer.MAX_VALUE
                    : Math.max(0, availableWidth - getPaddingLeft() - getPaddingRight());

            int contentHeight = getPaddingTop() + getPaddingBottom();
            int actualRowWidth = 0;
            int rowWidth = 0;
            int rowHeight = 0;
            boolean hasRowChild = false;

            int childWidthSpec = mode == MeasureSpec.UNSPECIFIED
                    ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    : MeasureSpec.makeMeasureSpec(innerAvailableWidth, MeasureSpec.AT_MOST);
            int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;

                child.measure(childWidthSpec, childHeightSpec);
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // Spacing is counted only between children of the same row, never before the first
                // one.
                int nextRowWidth = hasRowChild ? rowWidth + horizontalSpacing + childWidth : childWidth;

                // A row always takes at least one child, so a badge wider than the row still gets
                // a row of its own. Example: inner width 300, spacing 8, badges 120 each gives
                // rows of 248 and 120 px, and the height is both row heights plus 8.
                if (hasRowChild && nextRowWidth > innerAvailableWidth) {
                    actualRowWidth = Math.max(actualRowWidth, rowWidth);
                    contentHeight += rowHeight + verticalSpacing;
                    rowWidth = childWidth;
                    rowHeight = childHeight;
                    hasRowChild = true;
                } else {
                    rowWidth = nextRowWidth;
                    rowHeight = Math.max(rowHeight, childHeight);
                    hasRowChild = true;
                }
            }

            if (hasRowChild) {
                actualRowWidth = Math.max(actualRowWidth, rowWidth);
                contentHeight += rowHeight;
            }

            // The content width is the widest row plus padding. EXACTLY uses the given width, and
            // AT_MOST caps the content width at it.
            int measuredWidth = actualRowWidth + getPaddingLeft() + getPaddingRight();
            if (mode == MeasureSpec.EXACTLY) {
                measuredWidth = availableWidth;
            } else if (mode == MeasureSpec.AT_MOST) {
                measuredWidth = Math.min(availableWidth, measuredWidth);
            }

            setMeasuredDimension(measuredWidth, resolveSize(contentHeight, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Rows are recomputed from the final bounds with the measured child sizes, using the
            // same rule as onMeasure.
            int availableWidth = Math.max(0, r - l - getPaddingLeft() - getPaddingRight());
            int y = getPaddingTop();
            int rowWidth = 0;
            int rowHeight = 0;

            ArrayList<View> rowChildren = new ArrayList<>();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;

                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                int nextRowWidth = rowChildren.isEmpty() ? childWidth : rowWidth + horizontalSpacing + childWidth;
                if (!rowChildren.isEmpty() && nextRowWidth > availableWidth) {
                    // The finished row is placed before the current child starts the next one, 'y'
                    // moving down by the row height plus vertical spacing.
                    layoutRow(rowChildren, rowWidth, rowHeight, availableWidth, y);
                    y += rowHeight + verticalSpacing;
                    rowChildren.clear();

                    rowWidth = childWidth;
                    rowHeight = childHeight;
                } else {
                    rowWidth = nextRowWidth;
                    rowHeight = Math.max(rowHeight, childHeight);
                }

                rowChildren.add(child);
            }

            // The last row is never closed by an overflow, so it is placed here.
            if (!rowChildren.isEmpty()) {
                layoutRow(rowChildren, rowWidth, rowHeight, availableWidth, y);
            }
        }

        /**
         * Shifts the row start by alignment, e.g. available 300 and row 248 gives an offset of 26
         * when centered or 52 when right-aligned. Rows wider than the space stay left-aligned.
         */
        private void layoutRow(ArrayList<View> rowChildren, int rowWidth, int rowHeight, int availableWidth, int y) {
            int x = getPaddingLeft();
            if (alignment == ALIGN_CENTER) {
                x += Math.max(0, (availableWidth - rowWidth) / 2);
            } else if (alignment == ALIGN_RIGHT) {
                x += Math.max(0, availableWidth - rowWidth);
            }

            for (int i = 0; i < rowChildren.size(); i++) {
                View child = rowChildren.get(i);
                // Shorter children are centered vertically within the row's tallest height.
                int childTop = y + Math.max(0, (rowHeight - child.getMeasuredHeight()) / 2);
                child.layout(x, childTop, x + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
                x += child.getMeasuredWidth() + horizontalSpacing;
            }
        }
    }
}
