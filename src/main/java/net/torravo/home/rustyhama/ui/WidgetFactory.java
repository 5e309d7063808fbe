/*
 * Builds Android views for dashboard widgets from JSON configuration. createWidget is the entry
 * point: it opens a theme scope, picks a concrete widget class from the "type" and the entity
 * prefix, registers stateful views with a hosting MainActivity, and can wrap the result so that it
 * shows or hides based on an entity's state. Grids call back into createWidget for each child.
 * They use either simple rows of LinearLayouts or a GridLayout with explicit placement, spans and
 * sizing, plus a layout listener that recomputes sizes once the grid's real width is known.
 */
package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.MainActivity;
import net.torravo.home.rustyhama.ha.HaClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetFactory {
    
    /**
     * Returns the built widget, or the visibility wrapper around it when the config carries a
     * condition. The "theme" key wins over "theme_override" when both exist. The scope is closed
     * in the finally block even if construction throws, so nested calls made while building grid
     * children push and close their own scopes in strict nesting order.
     */
    public static View createWidget(Context context, JSONObject config, HaClient haClient) {
        UITheme.ThemeScope themeScope = UITheme.pushComponentTheme(
            config.opt(config.has("theme") ? "theme" : "theme_override")
        );
        View widget;
        try {
            widget = createWidgetInternal(context, config, haClient);
            // The inner widget is bound before wrapping, and the wrapper is bound only when it is
            // a distinct view, so no view is bound twice.
            UITheme.bindComponentTheme(widget);
            View wrapped = applyVisibilityCondition(context, widget, config);
            if (wrapped != widget) {
                UITheme.bindComponentTheme(wrapped);
            }
            return wrapped;
        } finally {
            themeScope.close();
        }
    }

    /**
     * Branches are tested in a fixed order, so earlier ones win, and entity prefixes are tested
     * alongside types. A config with type "label" and entity "camera.door" reaches the media
     * branch, and one with type "grid" and entity "fan.x" becomes a fan, because both checks come
     * before the label and grid branches. Types that match no branch fall through to a plain
     * title-plus-value container.
     */
    private static View createWidgetInternal(Context context, JSONObject config, HaClient haClient) {
        String type = config.optString("type", "label");
        // "entity_id" takes priority over "entity". With neither present the entity is the empty
        // string, which keeps the startsWith checks below from throwing.
        String entity = config.optString("entity_id", config.optString("entity", ""));
        // The title falls back to the entity id, which may itself be empty.
        String label = config.optString("title", entity);
        
        if ("button".equals(type) || "switch".equals(type) || "light".equals(type)) {
            StatefulButton btn = new StatefulButton(context, config, haClient);
            // Registration is skipped when the context is not a MainActivity. Here it happens even
            // when the entity is empty.
            if (context instanceof MainActivity) {
                ((MainActivity) context).registerWidget(entity, btn);
            }
            return btn;
        } else if ("cover".equals(type)) {
            StatefulCover cover = new StatefulCover(context, config, haClient);
            if (context instanceof MainActivity) {
                ((MainActivity) context).registerWidget(entity, cover);
            }
            return cover;
        } else if ("picture".equals(type) || "image".equals(type) || "camera".equals(type) || "video".equals(type) || entity.startsWith("camera.")) {
            StatefulMediaDisplay media = new StatefulMediaDisplay(context, config, haClient);
            // Unlike most branches, media displays are registered only for a non-empty entity; the
            // weather chart branch follows the same rule.
            if (context instanceof MainActivity && entity != null && !entity.isEmpty()) {
                ((MainActivity) context).registerWidget(entity, media);
            }
            return media;
        } else if ("blank".equals(type)) {
            return new View(context);
        } else if ("datetime".equals(type) || "clock".equals(type)) {
            return new DateTimeWidget(context, config);
        } else if ("media_player".equals(type) || "media".equals(type)) {
            StatefulMediaPlayer mp = new StatefulMediaPlayer(context, config, haClient);
            if (context instanceof MainActivity) {
                ((MainActivity) context).registerWidget(entity, mp);
            }
            return mp;
        } else if ("select".equals(type) || "entity_select".equals(type) || entity.startsWith("input_select.") || entity.startsWith("select.")) {
            StatefulSelect select = new StatefulSelect(context, config, haClient);
            if (context instanceof MainActivity) {
                ((MainActivity) context).registerWidget(entity, select);
            }
            return select;
        } else if ("fan".equals(type) || entity.startsWith("fan.")) {
            StatefulFan fan = new StatefulFan(context, config, haClient);
            if (context instanceof MainActivity) {
                ((MainActivity) context).registerWidget(entity, fan);
            }
            return fan;
        } else if ("climate".equals(type) || "thermostat".equals(type) || entity.startsWith("climate.")) {
            StatefulClimate climate = new StatefulClimate(context, config, haClient);
            if (context instanceof MainActivity) {
                ((MainActivity) context).registerWidget(entity, climate);
            }
            return climate;
        } else if ("calendar".equals(type)) {
            // This card and the other card types below that make no registerWidget call are
            // returned without activity registration.
            return new StatefulCalendar(context, config, haClient);
        } else if ("history_graph".equals(type) || "sensor_graph".equals(type) || "graph".equals(type)) {
            StatefulHistoryGraph historyGraph = new StatefulHistoryGraph(context, config, haClient);
            if (context instanceof MainActivity) {
                ((MainActivity) context).registerWidget(entity, historyGraph);
            }
            return historyGraph;
        } else if ("mini_graph".equals(type) || "mini_graph_card".equals(type) || "mini-graph-card".equals(type) || "custom:mini-graph-card".equals(type)) {
            return new StatefulMiniGraphCard(context, config, haClient);
        } else if ("horizon_card".equals(type) || "horizon".equals(type) || "sun_card".equals(type) || "custom:horizon-card".equals(type)) {
            return new StatefulHorizonCard(context, config, haClient);
        } else if ("weather_chart".equals(type) || "weather_chart_card".equals(type) || "custom:weather-chart-card".equals(type)) {
            StatefulWeatherChart chart = new StatefulWeatherChart(context, config, haClient);
            if (context instanceof MainActivity && entity != null && !entity.isEmpty()) {
                ((MainActivity) context).registerWidget(entity, chart);
            }
            return chart;
        } else if ("auto_entities".equals(type) || "auto-entities".equals(type) || "custom:auto-entities".equals(type)) {
            return new StatefulAutoEntities(context, config, haClient);
        } else if ("flex_table".equals(type) || "flex-table-card".equals(type) || "custom:flex-table-card".equals(type)) {
            return new StatefulFlexTableCard(context, config, haClient);
        } else if ("tabbed_card".equals(type) || "tabbed-card".equals(type) || "custom:tabbed-card".equals(type)) {
            return new StatefulTabbedCard(context, config, haClient);
        } else if ("immich_clock".equals(type) || "photo_clock".equals(type) || "immich_datetime".equals(type)) {
            return new ImmichClockWidget(context, config);
        } else if ("immich_slideshow".equals(type) || "immich".equals(type) || "photo_frame".equals(type)) {
            return new ImmichSlideshowView(context, config);
        } else if ("assist_button".equals(type) || "voice_assistant_button".equals(type) || "push_to_talk".equals(type)) {
            return new VoiceAssistantButton(context, config);
        } else if ("label".equals(type)) {
            StatefulLabel sl = new StatefulLabel(context, config, haClient);
            if (context instanceof MainActivity) {
                ((MainActivity) context).registerWidget(entity, sl);
            }
            return sl;
        } else if ("grid".equals(type)) {
            // Grid children are built through createWidget, so each child gets its own theme scope
            // and its own optional visibility wrapper.
            return createGrid(context, config, haClient);
        }
        
        // Fallback for "textfield" and any unrecognised type: a vertical column with the title
        // above a value view. The padding here is in raw pixels, not dp.
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(16, 16, 16, 16);
        
        TextView labelView = new TextView(context);
        labelView.setText(label);
        labelView.setTextColor(UITheme.textColor);
        // The single-argument setTextSize interprets the value in scaled pixels.
        labelView.setTextSize(14);
        container.addView(labelView);
        
        TextView valueView;
        if ("textfield".equals(type)) {
            EditText et = new EditText(context);
            et.setTag(entity);
            et.setTextColor(UITheme.textColor);
            valueView = et;
        } else {
            TextView tv = new TextView(context);
            tv.setText(I18n.tr("Unknown type: ") + type);
            tv.setTextColor(UITheme.textColor);
            valueView = tv;
        }
        container.addView(valueView);
        
        // Both the editable field and the unknown-type message are registered under the entity,
        // even when it is empty.
        if (context instanceof MainActivity) {
            ((MainActivity) context).registerWidget(entity, valueView);
        }
        
        return container;
    }
    
    /**
     * Uses the legacy layout unless a sizing or placement key appears on the grid or on a child.
     * Otherwise each child goes on a GridLayout, at an explicit row and column when both are
     * given, or else at the first free area found from a moving cursor. Its size comes from its
     * own or the grid's cell dimensions. Sizes set here come from display metrics;
     * attachResponsiveSizing later recomputes them from the grid's measured width.
     */
    public static View createGrid(Context context, JSONObject config, HaClient haClient) {
        if (!requiresAdvancedGrid(config)) {
            return createLegacyGrid(context, config, haClient);
        }

        // At least one column, so the divisions by columns below never divide by zero.
        int columns = Math.max(1, config.optInt("columns", 1));
        JSONArray widgets = config.optJSONArray("widgets");

        GridLayout gridLayout = new GridLayout(context);
        gridLayout.setColumnCount(columns);
        gridLayout.setOrientation(GridLayout.HORIZONTAL);
        gridLayout.setUseDefaultMargins(false);
        gridLayout.setAlignmentMode(GridLayout.ALIGN_BOUNDS);

        // An explicit "gap" wins over "margin", both in dp; with neither key the theme's pixel gap
        // is used. The gap becomes each child's margin on all four sides, so neighbouring cells
        // end up two gaps apart.
        int gapPx = config.has("gap") || config.has("margin")
            ? dpToPx(context, config.optInt("gap", config.optInt("margin", Math.round(UITheme.gapDp))))
            : UITheme.getGapPx(context);

        int configuredCellWidthPx = resolveSizePx(context, config, "cell_width", "column_width", 0, true);
        int defaultCellWidthPx = configuredCellWidthPx;
        // Without a configured width, the display width is split evenly after removing two gaps
        // per column, with a floor of 48dp. For example, 1080px wide with 4 columns and an 8px gap
        // gives (1080 - 64) / 4 = 254px.
        if (defaultCellWidthPx <= 0) {
            int availableWidth = context.getResources().getDisplayMetrics().widthPixels;
            int usableWidth = availableWidth - Math.max(0, columns * gapPx * 2);
            defaultCellWidthPx = Math.max(dpToPx(context, 48), usableWidth / columns);
        }
        int configuredCellHeightPx = resolveSizePx(context, config, "cell_height", "row_height", 0, false);
        int defaultCellHeightPx = configuredCellHeightPx;
        double defaultAspectRatio = config.optDouble("cell_aspect_ratio", 0.0);
        // The aspect ratio is width over height, so a 254px cell with ratio 2.0 gets a height of
        // 127px. An explicit height always takes precedence over the ratio.
        if (defaultCellHeightPx <= 0 && defaultAspectRatio > 0.0) {
            defaultCellHeightPx = Math.max(1, (int) (defaultCellWidthPx / defaultAspectRatio));
        }

        List<GridChildBinding> childBindings = new ArrayList<>();
        // Occupied cells are tracked as "row:col" keys.
        Set<String> occupiedCells = new HashSet<>();
        // The auto-placement cursor only moves forward, so free cells left behind it are never
        // revisited.
        int searchRow = 0;
        int searchCol = 0;

        if (widgets != null) {
            for (int i = 0; i < widgets.length(); i++) {
                JSONObject child = widgets.optJSONObject(i);
                if (child == null) continue;

                // "colspan" is preferred over "col_span". The span is clamped to the column count:
                // 5 in a 3-column grid becomes 3, and 0 or a negative value becomes 1.
                int colSpan = clamp(
                    child.optInt("colspan", child.optInt("col_span", 1)),
                    1,
                    columns
                );
                // Row spans have only a lower bound, so a child can cover as many rows as it asks
                // for.
                int rowSpan = Math.max(
                    1,
                    child.optInt("rowspan", child.optInt("row_span", 1))
                );

                // Explicit placement needs both keys present with non-negative values; a child
                // with only one of them, or with a negative value, is auto-placed.
                int explicitCol = child.has("col") ? child.optInt("col", 0) : -1;
                int explicitRow = child.has("row") ? child.optInt("row", 0) : -1;

                int targetCol;
                int targetRow;
                if (explicitCol >= 0 && explicitRow >= 0) {
                    // The column is pulled left so the span fits: in 4 columns, colspan 2 at col 3
                    // lands at col 2.
                    targetCol = Math.max(0, Math.min(columns - colSpan, explicitCol));
                    targetRow = Math.max(0, explicitRow);
                } else {
                    int[] nextCell = findNextCell(occupiedCells, searchRow, searchCol, columns, colSpan, rowSpan);
                    targetRow = nextCell[0];
                    targetCol = nextCell[1];
                }

                // Explicit placements also mark their cells, so later auto-placed children flow
                // around them.
                markOccupied(occupiedCells, targetRow, targetCol, rowSpan, colSpan);
                // The cursor moves just past this child, whether it was placed explicitly or
                // automatically. It wraps at the right edge: in 4 columns, a child at col 2 with
                // span 2 moves the cursor to column 0 of the next row.
                searchRow = targetRow;
                searchCol = targetCol + colSpan;
                if (searchCol >= columns) {
                    searchRow += 1;
                    searchCol = 0;
                }

                // The view is built before its size is known. When createWidget returns a
                // visibility wrapper, the wrapper is what receives the grid layout params.
                View childWidget = createWidget(context, child, haClient);
                int childWidth = resolveSizePx(context, child, "cell_width", "column_width", 0, true);
                if (childWidth <= 0) {
                    childWidth = defaultCellWidthPx;
                }
                // Height is resolved in order: the child's own height, then the grid default
                // (which may already come from the grid's aspect ratio), then the child's aspect
                // ratio applied to its width.
                int childHeight = resolveSizePx(context, child, "cell_height", "row_height", 0, false);
                if (childHeight <= 0) {
                    childHeight = defaultCellHeightPx;
                }
                double aspectRatio = child.optDouble("cell_aspect_ratio", defaultAspectRatio);
                if (childHeight <= 0 && aspectRatio > 0.0) {
                    childHeight = Math.max(1, (int) (childWidth / aspectRatio));
                }

                GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(targetRow, rowSpan, GridLayout.FILL),
                    GridLayout.spec(targetCol, colSpan, GridLayout.FILL)
                );
                params.setGravity(Gravity.FILL);
                // A spanned size adds two gaps for each boundary it crosses: width 100, colspan 3
                // and gap 8 give 300 + 2 * 16 = 332px. When no height resolves, the cell wraps its
                // content.
                params.width = Math.max(1, (childWidth * colSpan) + ((colSpan - 1) * gapPx * 2));
                params.height = childHeight > 0 ? Math.max(1, (childHeight * rowSpan) + ((rowSpan - 1) * gapPx * 2)) : GridLayout.LayoutParams.WRAP_CONTENT;
                // Only media player configs return a minimum. It sets the view's minimum height
                // and also raises the cell height, replacing WRAP_CONTENT outright.
                int minChildHeight = resolveWidgetMinHeightPx(context, child);
                if (minChildHeight > 0) {
                    childWidget.setMinimumHeight(minChildHeight);
                    if (params.height == GridLayout.LayoutParams.WRAP_CONTENT) {
                        params.height = minChildHeight;
                    } else {
                        params.height = Math.max(params.height, minChildHeight);
                    }
                }
                params.setMargins(gapPx, gapPx, gapPx, gapPx);
                childWidget.setLayoutParams(params);
                gridLayout.addView(childWidget);

                // The binding keeps the spans and config the layout listener needs to recompute
                // this child's size later.
                childBindings.add(new GridChildBinding(childWidget, child, colSpan, rowSpan));
            }
        }

        attachResponsiveSizing(context, gridLayout, childBindings, columns, gapPx, configuredCellWidthPx, configuredCellHeightPx, defaultAspectRatio);

        return gridLayout;
    }

    /**
     * Lays children in rows of `columns` equal-weight cells without any explicit placement or
     * sizing. The same gap rules as the advanced grid decide each child's margin.
     */
    private static View createLegacyGrid(Context context, JSONObject config, HaClient haClient) {
        int columns = Math.max(1, config.optInt("columns", 1));
        JSONArray widgets = config.optJSONArray("widgets");
        LinearLayout gridLayout = new LinearLayout(context);
        gridLayout.setOrientation(LinearLayout.VERTICAL);

        if (widgets != null) {
            int marginPx = config.has("gap") || config.has("margin")
                ? dpToPx(context, config.optInt("gap", config.optInt("margin", Math.round(UITheme.gapDp))))
                : UITheme.getGapPx(context);
            LinearLayout rowLayout = null;
            for (int i = 0; i < widgets.length(); i++) {
                JSONObject childConfig = widgets.optJSONObject(i);
                if (childConfig == null) continue;
                // Row breaks follow the array index, so an entry that is not an object still uses
                // up a slot. If that entry would have opened a row, the row is never opened. The
                // following entries are then skipped at the start of the array, or appended to the
                // previous row elsewhere.
                if (i % columns == 0) {
                    rowLayout = new LinearLayout(context);
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rowLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ));
                    gridLayout.addView(rowLayout);
                }
                if (rowLayout == null) continue;
                View childWidget = createWidget(context, childConfig, haClient);
                // Zero width with weight 1 gives every cell an equal share of the row's width, and
                // each cell matches the row's height.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                params.setMargins(marginPx, marginPx, marginPx, marginPx);
                childWidget.setLayoutParams(params);
                rowLayout.addView(childWidget);
            }
        }
        return gridLayout;
    }

    /**
     * Returns true when the grid or any child has a sizing key, or any child has a row, col or
     * span key. A null config or a grid with no widget array yields false, which selects the
     * legacy layout.
     */
    private static boolean requiresAdvancedGrid(JSONObject config) {
        if (config == null) return false;
        if (hasGridSizing(config)) return true;
        JSONArray widgets = config.optJSONArray("widgets");
        if (widgets == null) return false;
        for (int i = 0; i < widgets.length(); i++) {
            JSONObject child = widgets.optJSONObject(i);
            if (child == null) continue;
            if (child.has("row") || child.has("col") || child.has("rowspan") || child.has("row_span") || child.has("colspan") || child.has("col_span")) {
                return true;
            }
            if (hasGridSizing(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the presence of a key counts, so even a value of "auto" switches to the advanced grid.
     */
    private static boolean hasGridSizing(JSONObject config) {
        if (config == null) return false;
        return config.has("cell_width")
            || config.has("column_width")
            || config.has("cell_height")
            || config.has("row_height")
            || config.has("cell_aspect_ratio");
    }

    /**
     * Recomputes child sizes whenever the grid's laid-out inner width changes. The sizes set in
     * createGrid were derived from the whole display, and here percentages resolve against the
     * grid's own inner width and current height. Grids with no children attach no listener.
     */
    private static void attachResponsiveSizing(
        Context context,
        GridLayout gridLayout,
        List<GridChildBinding> childBindings,
        int columns,
        int gapPx,
        int configuredCellWidthPx,
        int configuredCellHeightPx,
        double defaultAspectRatio
    ) {
        if (childBindings == null || childBindings.isEmpty()) return;
        // A one-element array lets the lambda update the last width. Returning early on an
        // unchanged width stops the requestLayout below from retriggering this listener forever.
        final int[] lastWidth = new int[] { -1 };
        gridLayout.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int usableWidth = Math.max(0, view.getWidth() - view.getPaddingLeft() - view.getPaddingRight());
            if (usableWidth <= 0 || usableWidth == lastWidth[0]) return;
            lastWidth[0] = usableWidth;

            // Reuses the grid's configured width when there is one; otherwise it splits the
            // measured width the same way createGrid splits the display width.
            int fallbackWidth = configuredCellWidthPx > 0
                ? configuredCellWidthPx
                : Math.max(dpToPx(context, 48), (usableWidth - Math.max(0, (columns * gapPx * 2))) / columns);

            boolean changed = false;
            for (GridChildBinding binding : childBindings) {
                if (binding == null || binding.child == null) continue;
                ViewGroup.LayoutParams params = binding.child.getLayoutParams();
                if (!(params instanceof GridLayout.LayoutParams)) continue;
                GridLayout.LayoutParams gridParams = (GridLayout.LayoutParams) params;

                int childWidth = resolveSizePx(context, binding.config, "cell_width", "column_width", 0, true, usableWidth, view.getHeight());
                if (childWidth <= 0) {
                    childWidth = fallbackWidth;
                }
                int childHeight = resolveSizePx(context, binding.config, "cell_height", "row_height", 0, false, usableWidth, view.getHeight());
                if (childHeight <= 0) {
                    childHeight = configuredCellHeightPx;
                }
                double aspectRatio = binding.config.optDouble("cell_aspect_ratio", defaultAspectRatio);
                if (childHeight <= 0 && aspectRatio > 0.0) {
                    childHeight = Math.max(1, (int) (childWidth / aspectRatio));
                }

                int width = Math.max(1, (childWidth * binding.colSpan) + ((binding.colSpan - 1) * gapPx * 2));
                int height = childHeight > 0
                    ? Math.max(1, (childHeight * binding.rowSpan) + ((binding.rowSpan - 1) * gapPx * 2))
                    : GridLayout.LayoutParams.WRAP_CONTENT;
                int minChildHeight = resolveWidgetMinHeightPx(context, binding.config);
                if (minChildHeight > 0) {
                    binding.child.setMinimumHeight(minChildHeight);
                    if (height == GridLayout.LayoutParams.WRAP_CONTENT) {
                        height = minChildHeight;
                    } else {
                        height = Math.max(height, minChildHeight);
                    }
                }

                // Params are reassigned only when they differ, and layout is requested once after
                // the loop rather than once per child.
                if (gridParams.width != width || gridParams.height != height) {
                    gridParams.width = width;
                    gridParams.height = height;
                    binding.child.setLayoutParams(gridParams);
                    changed = true;
                }
            }

            if (changed) {
                gridLayout.requestLayout();
            }
        });
    }

    /**
     * Returns the widget unchanged when there is no condition or no widget. The wrapper is
     * registered under the condition's entity, which can differ from the widget's own. A condition
     * without an entity is not registered here.
     */
    public static View applyVisibilityCondition(Context context, View widget, JSONObject config) {
        JSONObject condition = getVisibilityCondition(config);
        if (condition == null || widget == null) {
            return widget;
        }

        ConditionalVisibilityWrapper wrapper = new ConditionalVisibilityWrapper(context, widget, condition);
        String conditionEntity = condition.optString("entity", condition.optString("entity_id", ""));
        if (context instanceof MainActivity && !conditionEntity.isEmpty()) {
            ((MainActivity) context).registerWidget(conditionEntity, wrapper);
        }
        return wrapper;
    }

    /**
     * A frame that holds one child at full size and switches its own visibility to follow the
     * condition.
     */
    private static class ConditionalVisibilityWrapper extends FrameLayout implements StatefulWidget {
        private final JSONObject condition;
        private final String mode;

        ConditionalVisibilityWrapper(Context context, View child, JSONObject condition) {
            super(context);
            this.condition = condition;
            // "mode" wins over "hide_mode". Only "invisible", in any case, keeps the space; any
            // other value collapses the view.
            this.mode = condition.optString("mode", condition.optString("hide_mode", "gone"));
            addView(child, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ));
            // The wrapper stays hidden until the first state update unless "default_visible" is
            // true.
            setVisibility(condition.optBoolean("default_visible", false) ? VISIBLE : hiddenVisibility());
        }

        @Override
        public void onStateUpdated(String state, JSONObject attributes) {
            setVisibility(matches(state, attributes) ? VISIBLE : hiddenVisibility());
        }

        private int hiddenVisibility() {
            return "invisible".equalsIgnoreCase(mode) ? INVISIBLE : GONE;
        }

        /**
         * Every check present must pass, and evaluation stops contributing after the first
         * failure. "invert" flips the final result. When "attribute" is set, that attribute's
         * value is tested instead of the state, and a missing attribute or null attributes give
         * null. With no check keys at all the result is true.
         */
        private boolean matches(String state, JSONObject attributes) {
            Object actual = state;
            String attribute = condition.optString("attribute", "");
            if (!attribute.isEmpty()) {
                actual = attributes != null ? attributes.opt(attribute) : null;
            }

            boolean matches = true;
            if (condition.has("state")) {
                matches = valueEquals(actual, condition.opt("state"));
            }
            if (matches && condition.has("equals")) {
                matches = valueEquals(actual, condition.opt("equals"));
            }
            if (matches && condition.has("not_state")) {
                matches = !valueEquals(actual, condition.opt("not_state"));
            }
            if (matches && condition.has("not_equals")) {
                matches = !valueEquals(actual, condition.opt("not_equals"));
            }
            if (matches && condition.has("contains")) {
                // Unlike the equality checks, "contains" compares case-sensitively.
                matches = actual != null && String.valueOf(actual).contains(String.valueOf(condition.opt("contains")));
            }
            if (matches && condition.has("above")) {
                // Values that are not numeric become NaN, so both "above" and "below" then fail.
                matches = asDouble(actual) > condition.optDouble("above");
            }
            if (matches && condition.has("below")) {
                matches = asDouble(actual) < condition.optDouble("below");
            }

            return condition.optBoolean("invert", false) ? !matches : matches;
        }

        /**
         * Two nulls are equal, and one null is never equal to a value. Everything else is compared
         * as case-insensitive text: 21 equals "21", but a double 21.0 prints as "21.0" and does
         * not equal "21".
         */
        private boolean valueEquals(Object actual, Object expected) {
            if (actual == null || expected == null) {
                return actual == expected;
            }
            if (actual instanceof Number || expected instanceof Number || actual instanceof Boolean || expected instanceof Boolean) {
                return String.valueOf(actual).equalsIgnoreCase(String.valueOf(expected));
            }
            return String.valueOf(actual).equalsIgnoreCase(String.valueOf(expected));
        }

        private double asDouble(Object value) {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            try {
                return Double.parseDouble(String.valueOf(value));
            } catch (Exception e) {
                return Double.NaN;
            }
        }
    }

    /**
     * Takes the first of "visible_when", "condition" and "show_when" that holds a JSON object.
     * Keys holding any other kind of value are ignored.
     */
    private static JSONObject getVisibilityCondition(JSONObject config) {
        if (config == null) return null;
        JSONObject visibleWhen = config.optJSONObject("visible_when");
        if (visibleWhen != null) return visibleWhen;
        JSONObject condition = config.optJSONObject("condition");
        if (condition != null) return condition;
        return config.optJSONObject("show_when");
    }

    /**
     * Scans row by row from the cursor and returns {row, col} of the first free area. When the
     * span would run past the right edge, the scan wraps to the next row. It always ends because
     * colSpan never exceeds columns and rows are unbounded, so an empty row is eventually reached.
     * For example, with 3 columns, a start of (0,2) and colSpan 2, the check 2 + 2 > 3 moves the
     * scan to (1,0).
     */
    private static int[] findNextCell(
        Set<String> occupiedCells,
        int startRow,
        int startCol,
        int columns,
        int colSpan,
        int rowSpan
    ) {
        int row = Math.max(0, startRow);
        int col = Math.max(0, startCol);
        while (true) {
            if (col + colSpan > columns) {
                col = 0;
                row++;
                continue;
            }
            if (isAreaFree(occupiedCells, row, col, rowSpan, colSpan)) {
                return new int[] { row, col };
            }
            col++;
            if (col >= columns) {
                col = 0;
                row++;
            }
        }
    }

    /**
     * Returns false as soon as any "row:col" key inside the rectangle is already taken.
     */
    private static boolean isAreaFree(Set<String> occupiedCells, int row, int col, int rowSpan, int colSpan) {
        for (int r = row; r < row + rowSpan; r++) {
            for (int c = col; c < col + colSpan; c++) {
                if (occupiedCells.contains(r + ":" + c)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void markOccupied(Set<String> occupiedCells, int row, int col, int rowSpan, int colSpan) {
        for (int r = row; r < row + rowSpan; r++) {
            for (int c = col; c < col + colSpan; c++) {
                occupiedCells.add(r + ":" + c);
            }
        }
    }

    /**
     * This form resolves percentages against the full display width and height.
     */
    private static int resolveSizePx(Context context, JSONObject config, String primaryKey, String secondaryKey, int fallbackDp, boolean horizontal) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return resolveSizePx(context, config, primaryKey, secondaryKey, fallbackDp, horizontal, metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * A number means dp, truncated, with negatives treated as 0: 12.7 gives 12dp. Empty, "auto" or
     * "wrap" give 0, meaning unset. "120dp" and "120" both give 120dp, and "50%" gives half of the
     * reference for widths or of the height otherwise. A missing key or unparseable text yields
     * the fallback.
     */
    private static int resolveSizePx(Context context, JSONObject config, String primaryKey, String secondaryKey, int fallbackDp, boolean horizontal, int reference, int height) {
        // The primary key wins whenever it is present, even if the secondary key also holds a
        // value. A JSON null comes back as JSONObject.NULL, whose text "null" fails to parse and
        // so yields the fallback.
        Object raw = config.has(primaryKey) ? config.opt(primaryKey) : config.opt(secondaryKey);
        if (raw == null) {
            return fallbackDp > 0 ? dpToPx(context, fallbackDp) : 0;
        }
        if (raw instanceof Number) {
            return dpToPx(context, Math.max(0, ((Number) raw).intValue()));
        }

        String text = String.valueOf(raw).trim().toLowerCase(Locale.US);
        if (text.isEmpty() || "auto".equals(text) || "wrap".equals(text)) {
            return 0;
        }

        try {
            if (text.endsWith("dp")) {
                return dpToPx(context, Math.max(0, (int) Float.parseFloat(text.substring(0, text.length() - 2).trim())));
            }
            if (text.endsWith("%")) {
                int base = horizontal ? reference : height;
                float percent = Float.parseFloat(text.substring(0, text.length() - 1).trim());
                return Math.max(0, (int) (base * (percent / 100f)));
            }
            return dpToPx(context, Math.max(0, (int) Float.parseFloat(text)));
        } catch (Exception ignored) {
            return fallbackDp > 0 ? dpToPx(context, fallbackDp) : 0;
        }
    }

    /**
     * Only media player configs, recognised by type or by a "media_player." entity, get a minimum
     * height. The default is max(176, image_size + 56) dp: the default image_size of 116 gives
     * 172, raised to 176, while 150 gives 206. Setting "auto" returns 0, which means no minimum.
     */
    private static int resolveWidgetMinHeightPx(Context context, JSONObject config) {
        if (config == null) return 0;
        String type = config.optString("type", "");
        String entity = config.optString("entity_id", config.optString("entity", ""));
        boolean mediaWidget = "media_player".equals(type) || "media".equals(type) || entity.startsWith("media_player.");
        if (!mediaWidget) return 0;
        return resolveSizePx(
            context,
            config,
            "min_height",
            "minimum_height",
            Math.max(176, config.optInt("image_size", 116) + 56),
            false
        );
    }

    /**
     * Per-child data captured at build time so the layout listener can recompute sizes without
     * re-reading grid positions.
     */
    private static class GridChildBinding {
        final View child;
        final JSONObject config;
        final int colSpan;
        final int rowSpan;

        GridChildBinding(View child, JSONObject config, int colSpan, int rowSpan) {
            this.child = child;
            this.config = config;
            this.colSpan = colSpan;
            this.rowSpan = rowSpan;
        }
    }

    private static int clamp(int value, int minValue, int maxValue) {
        return Math.max(minValue, Math.min(maxValue, value));
    }
    
    /**
     * The cast drops any fractional pixel, so at 1.5 density 1dp becomes 1px.
     */
    private static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
