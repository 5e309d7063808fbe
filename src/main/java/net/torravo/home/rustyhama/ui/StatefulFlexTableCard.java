/*
 * A card that shows a table with one row per selected Home Assistant entity and one cell per
 * configured column, reading values from the hosting MainActivity's latest state snapshot. The
 * constructor copies the config, parses the columns and the sort setting, builds the scroll
 * container and calls rebuild. Each rebuild resolves the entries, builds Row objects holding raw
 * and formatted values, filters, sorts and caps them, then recreates every child view. While
 * attached, the card observes state changes and delays rebuilds by 60 ms. Header clicks change the
 * sort and rebuild, and row clicks can open a history dialog.
 */
package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.MainActivity;
import net.torravo.home.rustyhama.ha.HaClient;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lightweight flextable renderer showing configured columns for a set of entities. */
public class StatefulFlexTableCard extends LinearLayout implements MainActivity.StateObserver {
    private final JSONObject config;
    private final HaClient haClient;
    private final LinearLayout table;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel a pending delayed rebuild before a
     * new one is posted.
     */
    private final Runnable rebuildRunnable = this::rebuild;

    /**
     * Column order is also the index into each Row's values and rawValues, and hidden columns
     * still take their slot.
     */
    private final ArrayList<JSONObject> columns = new ArrayList<>();
    /**
     * Holds a column id or name; null or empty leaves rows in selection order.
     */
    private String sortColumn;
    private boolean sortDescending;

    public StatefulFlexTableCard(Context context, JSONObject source, HaClient client) {
        super(context);
        config = EntityCardSupport.copy(source);
        haClient = client;
        setOrientation(VERTICAL);
        setBackgroundDrawable(UITheme.createFlatDrawable(context, UITheme.primaryColor));
        int pad = UITheme.getPaddingPx(context);
        setPadding(pad, pad, pad, pad);

        String title = source.optString("title", "");
        if (!title.isEmpty()) {
            TextView heading = text(title, 17f, UITheme.textColor, Gravity.START);
            heading.setTypeface(heading.getTypeface(), Typeface.BOLD);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); lp.bottomMargin = dp(8); addView(heading, lp);
        }

        JSONArray jsonColumns = source.optJSONArray("columns");
        if (jsonColumns != null) for (int i = 0; i < jsonColumns.length(); i++) {
            JSONObject column = jsonColumns.optJSONObject(i);
            if (column != null) columns.add(EntityCardSupport.copy(column));
        }
        // Runs before the first rebuild so the initial rows are already sorted.
        parseConfiguredSort();

        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        table = new LinearLayout(context);
        table.setOrientation(VERTICAL);
        // The horizontal scroll lets columns with a fixed dp width grow wider than the card.
        scroll.addView(table, new HorizontalScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        rebuild();
    }

    /**
     * Rebuilding on attach picks up states that changed while the card was detached and not
     * registered.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); if (getContext() instanceof MainActivity) ((MainActivity) getContext()).addStateObserver(this); rebuild(); }
    /**
     * Dropping the pending callback stops a delayed rebuild from running after the card has left
     * the window.
     */
    @Override protected void onDetachedFromWindow() { if (getContext() instanceof MainActivity) ((MainActivity) getContext()).removeStateObserver(this); handler.removeCallbacks(rebuildRunnable); super.onDetachedFromWindow(); }

    @Override public void onStateChanged(String entityId, JSONObject state) {
        // Debounce: three updates arriving 20 ms apart each cancel the previous post, so only one
        // rebuild runs, 60 ms after the last update.
        if (containsEntity(entityId)) { handler.removeCallbacks(rebuildRunnable); handler.postDelayed(rebuildRunnable, 60); }
    }

    private void rebuild() {
        // Without a MainActivity the map is empty, and each row falls back to the state carried by
        // its entry.
        Map<String, JSONObject> states = getContext() instanceof MainActivity
                ? ((MainActivity) getContext()).getLatestStatesSnapshot() : Collections.emptyMap();
        List<EntityCardSupport.Entry> selected = resolveEntries(states);
        ArrayList<Row> rows = new ArrayList<>();
        boolean strict = config.optBoolean("strict", false);
        for (EntityCardSupport.Entry entry : selected) {
            JSONObject latest = states.get(entry.entityId);
            Row row = new Row(entry.entityId, latest != null ? latest : entry.state);
            boolean allPresent = true;
            for (JSONObject column : columns) {
                Object value = resolveColumnValue(row.state, column.optString("data", ""));
                // With strict on, one missing value drops the row. A comma path always yields a
                // list, so only single paths or a null state produce null here.
                if (value == null) allPresent = false;
                row.rawValues.add(value);
                row.values.add(formatValue(value, column, row.state));
            }
            if (!strict || allPresent) rows.add(row);
        }
        // Sorting happens before the cap, so max_rows 5 with 12 rows keeps the first 5 of the
        // sorted order.
        sortRows(rows);
        int max = config.optInt("max_rows", 0);
        if (max > 0 && rows.size() > max) rows = new ArrayList<>(rows.subList(0, max));

        table.removeAllViews();
        // The header stays even when there are no rows, and the empty message is added below it.
        if (!columns.isEmpty()) table.addView(buildHeader());
        for (Row row : rows) table.addView(buildRow(row));
        if (rows.isEmpty()) {
            // A configured empty_text wins even when it is an empty string; the translated default
            // is used only when the key is absent.
            String emptyText = config.has("empty_text") ? config.optString("empty_text", "") : I18n.tr("Keine passenden Entitäten");
            TextView empty = text(emptyText, 13f, withAlpha(UITheme.textColor, 0.68f), Gravity.CENTER);
            empty.setPadding(dp(8), dp(16), dp(8), dp(16));
            table.addView(empty, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private LinearLayout buildHeader() {
        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < columns.size(); i++) {
            JSONObject column = columns.get(i);
            // Skipping hidden columns still advances i, so the click handler indexes the right
            // column.
            if (column.optBoolean("hidden", false)) continue;
            String id = columnId(column);
            String label = column.optString("name", id);
            if (id.equals(sortColumn)) label += sortDescending ? " ▼" : " ▲";
            TextView cell = text(label, 13f, withAlpha(UITheme.textColor, 0.68f), parseGravity(column.optString("align", "left")));
            cell.setTypeface(cell.getTypeface(), Typeface.BOLD);
            cell.setPadding(dp(7), dp(7), dp(7), dp(7));
            if (!config.optBoolean("disable_header_sort", false)) {
                cell.setClickable(true);
                int columnIndex = i;
                cell.setOnClickListener(v -> {
                    String clicked = columnId(columns.get(columnIndex));
                    // Clicking the current sort column flips direction, and clicking another
                    // column starts ascending. For example, temp ascending becomes descending,
                    // then ascending again; a click on name sets name ascending.
                    sortDescending = clicked.equals(sortColumn) && !sortDescending;
                    sortColumn = clicked;
                    rebuild();
                });
            }
            header.addView(cell, columnLayout(column));
        }
        header.setBackgroundColor(withAlpha(UITheme.bgColor, 0.55f));
        return header;
    }

    private LinearLayout buildRow(Row row) {
        LinearLayout line = new LinearLayout(getContext());
        line.setOrientation(HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < columns.size(); i++) {
            JSONObject column = columns.get(i);
            if (column.optBoolean("hidden", false)) continue;
            // Relies on rebuild having added exactly one value per column, in column order.
            TextView cell = text(row.values.get(i), column.optInt("font_size", 14), UITheme.textColor, parseGravity(column.optString("align", "left")));
            cell.setPadding(dp(7), dp(8), dp(7), dp(8));
            line.addView(cell, columnLayout(column));
        }
        if (config.optBoolean("clickable", false)) {
            line.setClickable(true);
            line.setOnClickListener(v -> showDetails(row));
        }
        line.setBackgroundColor(Color.TRANSPARENT);
        return line;
    }

    private void showDetails(Row row) {
        // A history dialog needs both a client and an entity id, so the click is ignored
        // otherwise.
        if (haClient == null || row.entityId.isEmpty()) return;
        String name = row.entityId; double current = Double.NaN;
        if (row.state != null) {
            JSONObject attrs = row.state.optJSONObject("attributes");
            if (attrs != null) name = attrs.optString("friendly_name", name);
            // A non-numeric state such as "on" leaves current as NaN.
            try { current = Double.parseDouble(row.state.optString("state", "")); } catch (Exception ignored) {}
        }
        new HistoryDialog(getContext(), row.entityId, name, current, haClient).show();
    }

    private List<EntityCardSupport.Entry> resolveEntries(Map<String, JSONObject> states) {
        Object entities = config.opt("entities");
        // The object form is turned into a filter wrapper for EntityCardSupport.select. Include
        // and exclude each become a one-item array whose entity_id holds the raw configured value.
        if (entities instanceof JSONObject) {
            JSONObject wrapper = new JSONObject();
            JSONObject filter = new JSONObject();
            JSONArray include = new JSONArray();
            JSONArray exclude = new JSONArray();
            JSONObject source = (JSONObject) entities;
            if (source.has("include")) { JSONObject item = new JSONObject(); try { item.put("entity_id", source.opt("include")); } catch (Exception ignored) {} include.put(item); }
            if (source.has("exclude")) { JSONObject item = new JSONObject(); try { item.put("entity_id", source.opt("exclude")); } catch (Exception ignored) {} exclude.put(item); }
            try { filter.put("include", include); filter.put("exclude", exclude); wrapper.put("filter", filter); } catch (Exception ignored) {}
            return EntityCardSupport.select(wrapper, states);
        }
        JSONObject wrapper = new JSONObject();
        try {
            // A missing or non-array entities value becomes an empty list.
            wrapper.put("entities", entities instanceof JSONArray ? entities : new JSONArray());
        } catch (Exception ignored) {}
        return EntityCardSupport.select(wrapper, states);
    }

    private boolean containsEntity(String entityId) {
        JSONArray array = config.optJSONArray("entities");
        // With the filter form, any entity may match, so every change triggers a rebuild; a
        // missing entities value matches nothing.
        if (array == null) return config.opt("entities") instanceof JSONObject;
        for (int i = 0; i < array.length(); i++) if (entityId.equals(EntityCardSupport.entityId(array.opt(i)))) return true;
        return false;
    }

    private Object resolveColumnValue(JSONObject state, String path) {
        if (state == null) return null;
        // A single path returns its value unchanged. "a,b" returns a list of the non-null results
        // turned into strings, possibly empty.
        String[] parts = path.split(",");
        if (parts.length == 1) return EntityCardSupport.value(state, parts[0].trim());
        ArrayList<String> values = new ArrayList<>();
        for (String part : parts) { Object value = EntityCardSupport.value(state, part.trim()); if (value != null) values.add(String.valueOf(value)); }
        return values;
    }

    private String formatValue(Object raw, JSONObject column, JSONObject state) {
        String text; String delimiter = column.optString("multi_delimiter", " ");
        // List values are joined with multi_delimiter, a single space by default.
        if (raw instanceof List) { StringBuilder joined = new StringBuilder(); for (Object item : (List<?>) raw) { if (joined.length() > 0) joined.append(delimiter); joined.append(item); } text = joined.toString(); }
        else text = raw != null ? String.valueOf(raw) : "";
        // "number" reparses the text, so "21.50" becomes "21.5" and "7" becomes "7.0". "duration"
        // rounds seconds and shows h:mm:ss from 3600 on, else m:ss: 3725.4 gives 1:02:05 and 125
        // gives 2:05. Text that does not parse is left unchanged.
        String fmt = column.optString("fmt", "");
        if ("number".equals(fmt)) try { text = String.valueOf(Double.parseDouble(text)); } catch (Exception ignored) {}
        else if ("duration".equals(fmt)) try { long seconds = Math.round(Double.parseDouble(text)); text = seconds >= 3600 ? String.format(Locale.getDefault(), "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60) : String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60); } catch (Exception ignored) {}
        int decimals = column.optInt("decimals", -1);
        // Uses the default locale's separators and grouping. It runs after fmt, so a duration like
        // "2:05" fails to parse and stays. With decimals 1, "21.46" becomes "21.5".
        if (decimals >= 0) try { NumberFormat nf = NumberFormat.getNumberInstance(); nf.setMinimumFractionDigits(decimals); nf.setMaximumFractionDigits(decimals); text = nf.format(Double.parseDouble(text)); } catch (Exception ignored) {}
        // The unit is appended only for columns whose data is exactly "state", when auto_format is
        // on and the column has not opted out.
        if (config.optBoolean("auto_format", false) && !column.optBoolean("no_auto_format", false) && "state".equals(column.optString("data", "")) && state != null) {
            JSONObject attrs = state.optJSONObject("attributes"); String unit = attrs != null ? attrs.optString("unit_of_measurement", "") : "";
            if (!unit.isEmpty()) text += " " + unit;
        }
        // Prefix and suffix are added last, even around an empty value.
        return column.optString("prefix", "") + text + column.optString("suffix", "");
    }

    private void parseConfiguredSort() {
        String sort = config.optString("sort_by", "");
        if (sort.isEmpty()) return;
        char trailing = sort.charAt(sort.length() - 1);
        // A trailing sign sets direction and is stripped: "temp-" sorts temp descending, while
        // "temp" keeps the default ascending.
        if (trailing == '+' || trailing == '-') { sortDescending = trailing == '-'; sort = sort.substring(0, sort.length() - 1); }
        sortColumn = sort;
    }

    private void sortRows(List<Row> rows) {
        if (sortColumn == null || sortColumn.isEmpty()) return;
        int index = -1;
        // The setting matches a column by its id or its name; an unknown column leaves the order
        // as it is.
        for (int i = 0; i < columns.size(); i++) if (sortColumn.equals(columnId(columns.get(i))) || sortColumn.equals(columns.get(i).optString("name", ""))) { index = i; break; }
        if (index < 0) return;
        final int sortIndex = index;
        Collections.sort(rows, new Comparator<Row>() {
            @Override public int compare(Row a, Row b) {
                Object av = a.rawValues.get(sortIndex), bv = b.rawValues.get(sortIndex); int cmp;
                // Numbers come before texts, so the order stays the same whichever pair is compared.
                Double an = null, bn = null;
                // Raw values are parsed as numbers. A null becomes the text "null" and a list
                // fails to parse, so both are ranked as texts. Two texts compare their formatted
                // strings, ignoring case.
                try { an = Double.parseDouble(String.valueOf(av)); } catch (Exception ignored) {}
                try { bn = Double.parseDouble(String.valueOf(bv)); } catch (Exception ignored) {}
                if (an != null && bn != null) cmp = Double.compare(an, bn);
                else if (an != null || bn != null) cmp = an != null ? -1 : 1;
                else cmp = a.values.get(sortIndex).compareToIgnoreCase(b.values.get(sortIndex));
                // Negating the result reverses the whole order, including the numbers-before-texts
                // rule.
                return sortDescending ? -cmp : cmp;
            }
        });
    }

    /**
     * Identity falls back from id to name to data, then to an empty string.
     */
    private String columnId(JSONObject column) { return column.optString("id", column.optString("name", column.optString("data", ""))); }
    private LinearLayout.LayoutParams columnLayout(JSONObject column) {
        int width = column.optInt("width", 0);
        if (width > 0) return new LinearLayout.LayoutParams(dp(width), LayoutParams.WRAP_CONTENT);
        // A positive width gives a fixed dp width. Otherwise the column shares space by weight,
        // floored at 0.1 so zero or negative weights still show.
        return new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, Math.max(0.1f, (float) column.optDouble("weight", 1)));
    }
    /**
     * Vertical centering is always added to the requested horizontal gravity, and the size is in
     * scaled pixels.
     */
    private TextView text(String value, float size, int color, int gravity) { TextView view = new TextView(getContext()); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setGravity(gravity | Gravity.CENTER_VERTICAL); view.setSingleLine(false); return view; }
    /**
     * Any align value other than right or center, including unknown text, falls back to START.
     */
    private int parseGravity(String align) { return "right".equalsIgnoreCase(align) ? Gravity.END : "center".equalsIgnoreCase(align) ? Gravity.CENTER : Gravity.START; }
    private int dp(int value) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()); }
    /**
     * Replaces the alpha channel, so 0.68 gives round(173.4), which is 173.
     */
    private int withAlpha(int color, float alpha) { return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color)); }

    /**
     * Holds a row's entity and the state it was built from, plus formatted and raw cell values in
     * parallel lists for display and sorting.
     */
    private static final class Row {
        final String entityId; final JSONObject state; final ArrayList<String> values = new ArrayList<>(); final ArrayList<Object> rawValues = new ArrayList<>();
        Row(String entityId, JSONObject state) { this.entityId = entityId; this.state = state; }
    }
}
