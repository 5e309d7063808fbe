/*
 * Reads runtime.active_tab, using a number directly, parsing a numeric string, or else matching a
 * tab's id, title or "tab_N" name, and gives -1 whenever nothing resolves.
 */
package net.torravo.home.rustyhama.ui;

import org.json.JSONArray;
import org.json.JSONObject;

/** Resolves the runtime active tab of a state object to a tab index. */
public final class ActiveTabResolver {
    private ActiveTabResolver() {}

    public static int resolve(JSONObject state) {
        if (state == null) return -1;
        JSONObject runtime = state.optJSONObject("runtime");
        if (runtime == null || !runtime.has("active_tab")) return -1;
        Object raw = runtime.opt("active_tab");
        // Numbers are used as-is without a range check, and fractions are truncated, so 2.7 gives
        // 2.
        if (raw instanceof Number) return ((Number) raw).intValue();
        String active = raw == null ? "" : String.valueOf(raw).trim();
        if (active.isEmpty()) return -1;
        try { return Integer.parseInt(active); }
        catch (NumberFormatException ignored) {}
        JSONArray tabs = state.optJSONArray("tabs");
        for (int index = 0; tabs != null && index < tabs.length(); index++) {
            JSONObject tab = tabs.optJSONObject(index);
            if (tab == null) continue;
            // Matching ignores case and the first match wins, so "TAB_2" selects index 2.
            if (active.equalsIgnoreCase(tab.optString("id", ""))
                    || active.equalsIgnoreCase(tab.optString("title", ""))
                    || active.equalsIgnoreCase("tab_" + index)) return index;
        }
        // "settings" maps one past the last tab, so three tabs give 3, unless a tab already
        // matched it.
        if ("settings".equalsIgnoreCase(active) && tabs != null) return tabs.length();
        return -1;
    }
}
