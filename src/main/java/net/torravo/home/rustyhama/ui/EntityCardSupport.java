/*
 * Picks and orders the entities a card shows, from a JSON config and a map of current states keyed
 * by entity id. select lists the explicit "entities" entries first. It then adds, for each
 * "filter.include" rule, the states that rule matches, and drops every entry any "filter.exclude"
 * rule matches. Last it optionally de-duplicates, then sorts and slices the list. Rules are JSON
 * objects, or bare strings used as entity_id patterns, and matchesRule evaluates them by routing
 * each test through stringMatches. mayAffectSelection gives a cheaper answer from the id alone,
 * and toEntityArray turns a selection back into config-style entity objects.
 */
package net.torravo.home.rustyhama.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torravo.home.rustyhama.ha.HaTimestamp;

import org.json.JSONArray;
import org.json.JSONObject;

final class EntityCardSupport {
    /**
     * One selected entity; options is never null, while state stays null when the id is absent
     * from the states map, which explicit entries allow.
     */
    static final class Entry {
        final String entityId;
        final JSONObject options;
        final JSONObject state;

        Entry(String entityId, JSONObject options, JSONObject state) {
            this.entityId = entityId;
            this.options = options == null ? new JSONObject() : options;
            this.state = state;
        }
    }

    private EntityCardSupport() {}

    /**
     * An id matched by several include rules, or listed explicitly and also matched, appears once
     * per match unless "unique" is true. Exclude scans the whole list, so it also removes explicit
     * entries.
     */
    static List<Entry> select(JSONObject config, Map<String, JSONObject> states) {
        ArrayList<Entry> result = new ArrayList<Entry>();
        addExplicit(result, config.optJSONArray("entities"), states);
        JSONObject filter = config.optJSONObject("filter");
        if (filter != null) {
            JSONArray include = filter.optJSONArray("include");
            if (include != null) {
                // Sorting the ids gives each rule's matches alphabetical id order before the
                // rule's own sort runs; otherwise the order would follow the map's iteration.
                ArrayList<String> ids = new ArrayList<String>(states.keySet());
                Collections.sort(ids);
                for (int i = 0; i < include.length(); i++) {
                    Object raw = include.opt(i);
                    JSONObject rule = raw instanceof JSONObject ? (JSONObject) raw : null;
                    // A bare string is shorthand for {"entity_id": string}, so "light.*" selects
                    // every light.
                    if (rule == null && raw instanceof String) {
                        rule = new JSONObject();
                        try { rule.put("entity_id", raw); } catch (Exception ignore) {}
                    }
                    if (rule == null) continue;
                    ArrayList<Entry> matches = new ArrayList<Entry>();
                    for (String id : ids) {
                        JSONObject state = states.get(id);
                        if (matchesRule(rule, id, state)) {
                            // Each match gets its own copy of the rule's options, so entries never
                            // share one options object.
                            matches.add(new Entry(id, copy(rule.optJSONObject("options")), state));
                        }
                    }
                    sort(matches, rule.optJSONObject("sort"));
                    result.addAll(matches);
                }
            }
            JSONArray exclude = filter.optJSONArray("exclude");
            if (exclude != null) {
                // Walking backwards keeps remove(i) from shifting entries not yet visited; the
                // break stops at the first exclude rule that matches, since the entry is already
                // gone.
                for (int i = result.size() - 1; i >= 0; i--) {
                    Entry entry = result.get(i);
                    for (int j = 0; j < exclude.length(); j++) {
                        Object raw = exclude.opt(j);
                        JSONObject rule = raw instanceof JSONObject ? (JSONObject) raw : null;
                        if (rule == null && raw instanceof String) {
                            rule = new JSONObject();
                            try { rule.put("entity_id", raw); } catch (Exception ignore) {}
                        }
                        if (rule != null && matchesRule(rule, entry.entityId, entry.state)) {
                            result.remove(i);
                            break;
                        }
                    }
                }
            }
        }
        // LinkedHashMap keeps the position of an id's first occurrence but put replaces its value,
        // so explicit light.a followed by an include match for light.a leaves light.a in the
        // explicit slot carrying the include rule's options.
        if (config.optBoolean("unique", false)) {
            LinkedHashMap<String, Entry> unique = new LinkedHashMap<String, Entry>();
            for (Entry entry : result) unique.put(entry.entityId, entry);
            result.clear();
            result.addAll(unique.values());
        }
        // The top-level sort runs last and may mix explicit and included entries; without a "sort"
        // object the built order stands.
        sort(result, config.optJSONObject("sort"));
        return result;
    }

    /**
     * Errs towards true: a null or empty id, an explicit listing, or an include rule that might
     * match all answer true. Only entity_id and domain are judged, so a rule like {"state": "on"}
     * reports true for every id. Exclude rules are not consulted because they only remove entries
     * that explicit listing or include produced.
     */
    static boolean mayAffectSelection(JSONObject config, String entityId) {
        if (entityId == null || entityId.isEmpty()) return true;
        JSONArray explicit = config.optJSONArray("entities");
        if (explicit != null) {
            for (int i = 0; i < explicit.length(); i++) {
                if (entityId.equals(entityId(explicit.opt(i)))) return true;
            }
        }
        JSONObject filter = config.optJSONObject("filter");
        JSONArray include = filter == null ? null : filter.optJSONArray("include");
        // Without include rules only explicit entries are selected, and those were checked above.
        if (include == null || include.length() == 0) return false;
        for (int i = 0; i < include.length(); i++) {
            Object raw = include.opt(i);
            if (raw instanceof String) {
                if (stringMatches(entityId, raw)) return true;
            } else if (raw instanceof JSONObject && couldMatchEntityId((JSONObject) raw, entityId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Judges only entity_id and domain and lets every other key pass, including "not" groups and
     * suffixed keys, so it never rules out an id that matchesRule could accept. An "or" passes if
     * any child could match or is not an object.
     */
    private static boolean couldMatchEntityId(JSONObject rule, String entityId) {
        if (rule == null) return true;
        if (rule.has("entity_id") && !stringMatches(entityId, rule.opt("entity_id"))) return false;
        if (rule.has("domain")) {
            int dot = entityId.indexOf('.');
            // The domain is the text before the first dot; "sun" or ".x" give "".
            String domain = dot > 0 ? entityId.substring(0, dot) : "";
            if (!stringMatches(domain, rule.opt("domain"))) return false;
        }
        JSONArray and = rule.optJSONArray("and");
        if (and != null) {
            for (int i = 0; i < and.length(); i++) {
                JSONObject child = and.optJSONObject(i);
                if (child != null && !couldMatchEntityId(child, entityId)) return false;
            }
        }
        JSONArray or = rule.optJSONArray("or");
        if (or != null && or.length() > 0) {
            boolean ok = false;
            for (int i = 0; i < or.length(); i++) {
                JSONObject child = or.optJSONObject(i);
                if (child == null || couldMatchEntityId(child, entityId)) ok = true;
            }
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Each element is a copy of the entry's options with "entity" set to the id, overwriting any
     * existing one: options {"name":"Hall"} for light.hall give
     * {"name":"Hall","entity":"light.hall"}.
     */
    static JSONArray toEntityArray(List<Entry> selected) {
        JSONArray result = new JSONArray();
        for (Entry entry : selected) {
            JSONObject object = copy(entry.options);
            try {
                object.put("entity", entry.entityId);
                result.put(object);
            } catch (Exception ignore) {}
        }
        return result;
    }

    /**
     * "entity" wins over "entity_id"; any other value yields "", which addExplicit skips.
     */
    static String entityId(Object value) {
        if (value instanceof String) return (String) value;
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            return object.optString("entity", object.optString("entity_id", ""));
        }
        return "";
    }

    // Supports "/regex/", "*" and "?" wildcards, numeric comparisons like ">= 5", and plain equality.
    static boolean stringMatches(String actual, Object expected) {
        // A null expectation matches only a null actual.
        if (expected == null || expected == JSONObject.NULL) return actual == null;
        String text = String.valueOf(expected);
        String value = actual == null ? "" : actual;
        // The slash form uses find, so it is unanchored: "/kitchen/" matches "light.kitchen_main".
        // Invalid patterns give false, and "/" or "//" fall through to equality.
        if (text.startsWith("/") && text.endsWith("/") && text.length() > 2) {
            try { return Pattern.compile(text.substring(1, text.length() - 1)).matcher(value).find(); }
            catch (Exception ignore) { return false; }
        }
        // The wildcard pattern is anchored at both ends and every other character is quoted, so
        // "sensor.?emp" matches "sensor.temp" but not "xsensor.temp".
        if (text.indexOf('*') >= 0 || text.indexOf('?') >= 0) {
            StringBuilder regex = new StringBuilder("^");
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '*') regex.append(".*");
                else if (c == '?') regex.append('.');
                else regex.append(Pattern.quote(String.valueOf(c)));
            }
            regex.append('$');
            return value.matches(regex.toString());
        }
        // Only text starting with an operator is numeric, so "5" is plain equality and fails
        // against "5.0", while "= 5" passes. If the actual value does not parse, say "unavailable"
        // against "> 5", the test falls back to exact text equality and fails. "!" behaves like
        // "!=".
        String comparison = text.trim();
        if (comparison.matches("^(<=|>=|!=|!|=|<|>)\\s*-?\\d+(\\.\\d+)?$")) {
            try {
                String operator = comparison.replaceFirst("^\\s*(<=|>=|!=|!|=|<|>).*", "$1");
                double wanted = Double.parseDouble(comparison.substring(operator.length()).trim());
                double current = Double.parseDouble(value);
                if ("<".equals(operator)) return current < wanted;
                if ("<=".equals(operator)) return current <= wanted;
                if (">".equals(operator)) return current > wanted;
                if (">=".equals(operator)) return current >= wanted;
                if ("!".equals(operator) || "!=".equals(operator)) return current != wanted;
                return current == wanted;
            } catch (Exception ignore) {
                return value.equals(text);
            }
        }
        return value.equals(text);
    }

    // Resolves a top-level key or a "."/":"-separated path into the attributes object.
    static Object value(JSONObject state, String path) {
        // "forecast:0.temperature" walks attributes.forecast, then index 0, then temperature.
        // "_state" forces the attribute called "state" instead of the top-level state.
        if (state == null || path == null) return null;
        String trimmed = path.trim();
        // These names read attributes.friendly_name, and "object_id" is the id after its first
        // dot.
        if ("name".equals(trimmed) || "friendly_name".equals(trimmed)) {
            JSONObject attributes = state.optJSONObject("attributes");
            return attributes == null ? null : attributes.opt("friendly_name");
        }
        if ("object_id".equals(trimmed)) {
            String id = state.optString("entity_id", "");
            int dot = id.indexOf('.');
            return dot >= 0 ? id.substring(dot + 1) : id;
        }
        // The whole trimmed path is tried as a top-level key first, so "state", "last_changed" or
        // "attributes" return the top-level values.
        if (state.has(trimmed) && !"_state".equals(trimmed)) return state.opt(trimmed);
        Object current = state.optJSONObject("attributes");
        if ("_state".equals(trimmed)) trimmed = "state";
        String[] parts = trimmed.split("[.:]");
        for (String part : parts) {
            if (current instanceof JSONObject) {
                current = ((JSONObject) current).opt(part);
            } else if (current instanceof JSONArray) {
                try {
                    // A non-numeric part inside an array ends the walk with null.
                    current = ((JSONArray) current).opt(Integer.parseInt(part));
                } catch (Exception ignore) {
                    return null;
                }
            } else {
                return null;
            }
        }
        // JSON null becomes Java null, so callers treat it like a missing value.
        return current == JSONObject.NULL ? null : current;
    }

    static JSONObject copy(JSONObject object) {
        // The copy goes through text and back, so nested objects are not shared; null input or a
        // parse failure gives an empty object.
        if (object == null) return new JSONObject();
        try { return new JSONObject(object.toString()); } catch (Exception ignore) { return new JSONObject(); }
    }

    /**
     * Object entries keep all their keys, the id key included, as options; string entries get
     * empty options; unknown ids still go in with a null state.
     */
    private static void addExplicit(List<Entry> target, JSONArray entities, Map<String, JSONObject> states) {
        if (entities == null) return;
        for (int i = 0; i < entities.length(); i++) {
            Object raw = entities.opt(i);
            String id = entityId(raw);
            if (id.isEmpty()) continue;
            JSONObject options = raw instanceof JSONObject ? copy((JSONObject) raw) : new JSONObject();
            target.add(new Entry(id, options, states.get(id)));
        }
    }

    /**
     * Every present part must hold. An "or" needs at least one object child that matches, so an
     * empty "or" fails the rule. Non-object "and" children are ignored. Any unrecognised key makes
     * the rule fail, so a misspelt key matches nothing.
     */
    private static boolean matchesRule(JSONObject rule, String entityId, JSONObject state) {
        if (rule == null) return false;
        JSONArray or = rule.optJSONArray("or");
        if (or != null) {
            boolean any = false;
            for (int i = 0; i < or.length(); i++) {
                JSONObject child = or.optJSONObject(i);
                if (child != null && matchesRule(child, entityId, state)) any = true;
            }
            if (!any) return false;
        }
        JSONArray and = rule.optJSONArray("and");
        if (and != null) {
            for (int i = 0; i < and.length(); i++) {
                JSONObject child = and.optJSONObject(i);
                if (child != null && !matchesRule(child, entityId, state)) return false;
            }
        }
        JSONObject not = rule.optJSONObject("not");
        if (not != null && matchesRule(not, entityId, state)) return false;
        for (Iterator<String> keys = rule.keys(); keys.hasNext(); ) {
            String rawKey = keys.next();
            // Keys may carry a suffix after whitespace so the same condition can appear more than once.
            String key = rawKey.replaceFirst("\\s+.+$", "");
            if ("options".equals(key) || "sort".equals(key) || "or".equals(key) || "and".equals(key)
                    || "not".equals(key) || "type".equals(key)) {
                continue;
            }
            // The value is read with the unstripped key, because "state 2" would not find "state".
            Object expected = rule.opt(rawKey);
            if ("entity_id".equals(key)) {
                if (!stringMatches(entityId, expected)) return false;
            } else if ("domain".equals(key)) {
                String domain = entityId.contains(".") ? entityId.substring(0, entityId.indexOf('.')) : "";
                if (!stringMatches(domain, expected)) return false;
            } else if ("state".equals(key)) {
                // A missing state compares as "", so only an expectation that accepts empty text,
                // such as "*", matches it.
                String actual = state == null ? "" : state.optString("state", "");
                if (!stringMatches(actual, expected)) return false;
            } else if ("name".equals(key)) {
                Object v = value(state, "friendly_name");
                if (!stringMatches(v == null ? "" : String.valueOf(v), expected)) return false;
            } else if ("attributes".equals(key) && expected instanceof JSONObject) {
                JSONObject attributes = (JSONObject) expected;
                for (Iterator<String> names = attributes.keys(); names.hasNext(); ) {
                    String name = names.next();
                    // Names go through value(), so dotted paths and top-level keys work here;
                    // missing values compare as "".
                    Object v = value(state, name);
                    if (!stringMatches(v == null ? "" : String.valueOf(v), attributes.opt(name))) return false;
                }
            } else if ("last_changed".equals(key) || "last_updated".equals(key)) {
                String timestamp = state == null ? "" : state.optString(key, "");
                if (!matchesElapsed(timestamp, expected)) return false;
            } else {
                // This also covers "attributes" given a non-object value.
                return false;
            }
        }
        return true;
    }

    // Compares the time elapsed since the timestamp against e.g. "> 5m ago"; the unit defaults to minutes.
    private static boolean matchesElapsed(String timestamp, Object expected) {
        long then = HaTimestamp.parseMillis(timestamp);
        // A timestamp that parses to zero or less fails the rule rather than counting as zero
        // elapsed.
        if (then <= 0) return false;
        String text = String.valueOf(expected).trim().toLowerCase(Locale.US);
        // "> 5m ago" gives operator ">" and 5 × 60000 = 300000, so stringMatches tests elapsed
        // milliseconds "> 300000". Without an operator "=" applies, so "10" needs exactly 600000
        // ms to have passed.
        Matcher m = Pattern.compile("^(<=|>=|!=|!|=|<|>)?\\s*(\\d+(?:\\.\\d+)?)\\s*([smhdw])?(?:\\s+ago)?$")
                .matcher(text);
        if (!m.matches()) return false;
        String op = m.group(1) == null ? "=" : m.group(1);
        double amount = Double.parseDouble(m.group(2));
        String unit = m.group(3);
        double multiplier = "s".equals(unit) ? 1000 : "h".equals(unit) ? 3600000 :
                "d".equals(unit) ? 86400000 : "w".equals(unit) ? 604800000 : 60000;
        return stringMatches(String.valueOf(System.currentTimeMillis() - then), op + " " + Math.round(amount * multiplier));
    }

    private static void sort(List<Entry> entries, JSONObject options) {
        if (options == null || entries.size() < 2) return;
        final String method = options.optString("method", "entity_id");
        final String attribute = options.optString("attribute", "");
        // Numeric order is the default for last_changed and last_updated, whose sort values are
        // milliseconds.
        final boolean numeric = options.optBoolean("numeric", method.startsWith("last_"));
        final boolean ignoreCase = options.optBoolean("ignore_case", false);
        Collections.sort(entries, new Comparator<Entry>() {
            @Override public int compare(Entry a, Entry b) {
                String av = sortValue(a, method, attribute);
                String bv = sortValue(b, method, attribute);
                if (numeric) {
                    // If either value fails to parse, that pair falls back to text comparison.
                    try { return Double.compare(Double.parseDouble(av), Double.parseDouble(bv)); }
                    catch (Exception ignore) {}
                }
                return ignoreCase ? av.compareToIgnoreCase(bv) : av.compareTo(bv);
            }
        });
        // Reversing happens before slicing, so first and count take from the reversed order. With
        // 10 entries, first 2 and count 3 keep positions 2 to 4; first 12 or count 0 leaves an
        // empty list; without count everything from first on stays. Negative values count as 0.
        if (options.optBoolean("reverse", false)) Collections.reverse(entries);
        int first = Math.max(0, options.optInt("first", 0));
        int count = options.has("count") ? Math.max(0, options.optInt("count", 0)) : -1;
        if (first > 0 || count >= 0) {
            int end = count < 0 ? entries.size() : Math.min(entries.size(), first + count);
            ArrayList<Entry> sliced = new ArrayList<Entry>(entries.subList(Math.min(first, entries.size()),
                    Math.max(Math.min(first, entries.size()), end)));
            entries.clear();
            entries.addAll(sliced);
        }
    }

    /**
     * Unknown methods, including the default "entity_id", sort by id; "name" falls back to the id
     * when friendly_name is missing.
     */
    private static String sortValue(Entry entry, String method, String attribute) {
        if ("domain".equals(method)) {
            int dot = entry.entityId.indexOf('.');
            return dot > 0 ? entry.entityId.substring(0, dot) : "";
        }
        if ("name".equals(method)) {
            Object name = value(entry.state, "friendly_name");
            return name == null ? entry.entityId : String.valueOf(name);
        }
        if ("state".equals(method)) return entry.state == null ? "" : entry.state.optString("state", "");
        if ("attribute".equals(method)) {
            Object v = value(entry.state, attribute);
            return v == null ? "" : String.valueOf(v);
        }
        if ("last_changed".equals(method) || "last_updated".equals(method)) {
            String ts = entry.state == null ? "" : entry.state.optString(method, "");
            // Timestamps become millisecond strings so the numeric comparison can order them.
            return String.valueOf(HaTimestamp.parseMillis(ts));
        }
        return entry.entityId;
    }
}
