package stubs;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for Home Assistant's own parts behind the RustyHAMA integration: the state machine
 * holding the entities of states.json, the services the app calls on them, the recorder (state
 * history), the weather entity's forecast and a local calendar kept in memory.
 */
final class HaHouse {
    private static final DateTimeFormatter UTC_ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx");

    private final Map<String, JSONObject> states = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> history = new HashMap<>();
    private final Map<String, List<JSONObject>> events = new HashMap<>();

    HaHouse(JSONArray initial) {
        long now = System.currentTimeMillis();
        ZonedDateTime today = LocalDate.now().atStartOfDay(ZoneId.systemDefault());
        for (int i = 0; i < initial.length(); i++) {
            JSONObject state = copy(initial.optJSONObject(i));
            String id = state.optString("entity_id");
            JSONObject attributes = state.optJSONObject("attributes");
            JSONArray forecast = attributes.optJSONArray("forecast");
            for (int day = 0; forecast != null && day < forecast.length(); day++) {
                put(forecast.optJSONObject(day), "datetime", local(today.plusDays(day).plusHours(12)));
            }
            if (id.equals("sun.sun")) {
                put(attributes, "next_rising", local(next(today, 6, 30)));
                put(attributes, "next_setting", local(next(today, 19, 30)));
            }
            if (id.startsWith("sensor.") && number(state.optString("state")) != null) {
                double value = number(state.optString("state"));
                for (int step = 48; step > 0; step--) {
                    double seeded = Math.round(value * (1 + 0.08 * Math.sin(step * Math.PI / 12)) * 10) / 10.0;
                    record(id, String.valueOf(seeded), iso(now - step * 1_800_000L));
                }
            }
            if (id.startsWith("calendar.")) {
                List<JSONObject> list = new ArrayList<>();
                list.add(event("Zahnarzt", local(today.plusHours(9)), local(today.plusHours(10))));
                list.add(event("Müllabfuhr", today.plusDays(1).toLocalDate().toString(),
                        today.plusDays(2).toLocalDate().toString()));
                list.add(event("Elternabend", local(today.plusDays(3).plusHours(19)),
                        local(today.plusDays(3).plusHours(21))));
                events.put(id, list);
            }
            put(state, "last_changed", iso(now - 300_000L));
            put(state, "last_updated", iso(now - 300_000L));
            states.put(id, state);
            record(id, state.optString("state"), state.optString("last_changed"));
        }
    }

    synchronized JSONArray all() {
        JSONArray all = new JSONArray();
        for (JSONObject state : states.values()) all.put(copy(state));
        return all;
    }

    synchronized JSONObject get(String entityId) {
        JSONObject state = states.get(entityId);
        return state == null ? null : copy(state);
    }

    /** Stores a state as Home Assistant does: last_changed moves only when the state string does. */
    synchronized JSONObject store(JSONObject incoming) {
        JSONObject state = copy(incoming);
        String id = state.optString("entity_id");
        JSONObject old = states.get(id);
        String now = iso(System.currentTimeMillis());
        boolean changed = old == null || !old.optString("state").equals(state.optString("state"));
        if (state.optJSONObject("attributes") == null) put(state, "attributes", new JSONObject());
        put(state, "last_changed", changed ? now : old.optString("last_changed"));
        put(state, "last_updated", now);
        states.put(id, state);
        if (changed) record(id, state.optString("state"), now);
        return copy(state);
    }

    /** Applies a service call to the held entity; returns its new state, or null if unknown. */
    synchronized JSONObject apply(String entityId, String service, JSONObject data) {
        JSONObject state = get(entityId);
        if (state == null) return null;
        String domain = entityId.substring(0, entityId.indexOf('.'));
        JSONObject attributes = state.optJSONObject("attributes");
        String value = state.optString("state");
        boolean active = !value.equals("off") && !value.equals("closed") && !value.equals("unavailable");
        if (service.equals("toggle") && domain.equals("cover")) service = active ? "close_cover" : "open_cover";
        switch (service) {
            case "toggle": value = active ? "off" : "on"; break;
            case "turn_on": value = "on"; break;
            case "turn_off": value = "off"; break;
            case "open_cover": value = "open"; put(attributes, "current_position", 100); break;
            case "close_cover": value = "closed"; put(attributes, "current_position", 0); break;
            case "media_play": value = "playing"; break;
            case "media_pause": value = "paused"; break;
            case "media_play_pause": value = value.equals("playing") ? "paused" : "playing"; break;
            case "media_stop": value = "idle"; break;
            default: break;
        }
        Iterator<String> keys = data == null ? new ArrayList<String>().iterator() : data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object given = data.opt(key);
            if (key.equals("option") || key.equals("hvac_mode") || key.equals("value")) {
                value = String.valueOf(given);
            } else if (key.equals("position")) {
                put(attributes, "current_position", given);
                value = data.optInt(key) > 0 ? "open" : "closed";
            } else if (key.equals("percentage") && domain.equals("fan")) {
                put(attributes, key, given);
                value = data.optInt(key) > 0 ? "on" : "off";
            } else if (!key.equals("entity_id")) {
                put(attributes, key, given);
            }
        }
        if (data != null && data.has("color_temp_kelvin")) put(attributes, "color_mode", "color_temp");
        if (data != null && data.has("rgb_color")) put(attributes, "color_mode", "rgb");
        put(state, "state", value);
        return store(state);
    }

    /** Answers a device request; throws IllegalArgumentException carrying the error text. */
    synchronized JSONObject request(String type, JSONObject payload) {
        String id = payload.optString("entity_id");
        switch (type) {
            case "history": return historyResult(id, millis(payload.optString("start")),
                    millis(payload.optString("end")));
            case "weather_forecast": {
                JSONObject state = states.get(id);
                if (state == null) throw new IllegalArgumentException("entity_not_found");
                String kind = payload.optString("forecast_type", "daily");
                JSONArray forecast = state.optJSONObject("attributes").optJSONArray(
                        kind.equals("daily") ? "forecast" : "forecast_" + kind);
                if (forecast == null) throw new IllegalArgumentException("forecast_not_available: " + kind);
                return obj(id, obj("forecast", forecast));
            }
            default: break;
        }
        List<JSONObject> calendar = events.get(id);
        if (calendar == null) throw new IllegalArgumentException("entity_not_found");
        if (type.equals("calendar_events")) {
            long start = millis(payload.optString("start")), end = millis(payload.optString("end"));
            JSONArray found = new JSONArray();
            for (JSONObject event : calendar) {
                if ((end <= 0 || millis(event.optString("start")) < end)
                        && millis(event.optString("end")) > start) found.put(copy(event));
            }
            return obj("events", found);
        }
        if (type.equals("calendar_create")) {
            JSONObject event = event(null, null, null);
            copyEventFields(payload.optJSONObject("event"), event);
            if (event.optString("summary").isEmpty() || millis(event.optString("start")) <= 0) {
                throw new IllegalArgumentException("invalid_event");
            }
            calendar.add(event);
            return obj("uid", event.optString("uid"));
        }
        String uid = payload.optString("uid");
        for (JSONObject event : calendar) {
            if (!event.optString("uid").equals(uid)) continue;
            if (type.equals("calendar_update")) copyEventFields(payload.optJSONObject("event"), event);
            else if (type.equals("calendar_delete")) calendar.remove(event);
            else throw new IllegalArgumentException("unknown_request: " + type);
            return new JSONObject();
        }
        throw new IllegalArgumentException("event_not_found");
    }

    /** Home Assistant's REST history shape: the state at the window start, then each change. */
    private JSONObject historyResult(String entityId, long start, long end) {
        JSONArray series = new JSONArray();
        JSONObject before = null;
        for (JSONObject point : history.getOrDefault(entityId, new ArrayList<JSONObject>())) {
            long at = millis(point.optString("last_changed"));
            if (at < start) before = point;
            else if (end <= 0 || at <= end) series.put(copy(point));
        }
        JSONArray result = new JSONArray();
        if (before != null) {
            JSONArray withStart = new JSONArray().put(obj("state", before.optString("state"),
                    "last_changed", iso(start)));
            for (int i = 0; i < series.length(); i++) withStart.put(series.opt(i));
            series = withStart;
        }
        if (series.length() > 0) result.put(series);
        return obj("history", result);
    }

    private void record(String entityId, String state, String lastChanged) {
        List<JSONObject> points = history.get(entityId);
        if (points == null) history.put(entityId, points = new ArrayList<>());
        points.add(obj("state", state, "last_changed", lastChanged));
    }

    private static JSONObject event(String summary, String start, String end) {
        JSONObject event = obj("uid", UUID.randomUUID().toString());
        if (summary != null) put(event, "summary", summary);
        if (start != null) put(event, "start", start);
        if (end != null) put(event, "end", end);
        return event;
    }

    /** Takes the fields of Home Assistant's calendar event data (dtstart/dtend or start/end). */
    private static void copyEventFields(JSONObject from, JSONObject to) {
        if (from == null) return;
        String[][] names = {{"summary", "summary"}, {"dtstart", "start"}, {"start", "start"},
                {"dtend", "end"}, {"end", "end"}, {"description", "description"},
                {"location", "location"}, {"rrule", "rrule"}};
        for (String[] name : names) if (from.has(name[0])) put(to, name[1], from.opt(name[0]));
        if (!to.has("end")) put(to, "end", to.optString("start"));
    }

    private static ZonedDateTime next(ZonedDateTime today, int hour, int minute) {
        ZonedDateTime at = today.with(LocalTime.of(hour, minute));
        return at.isBefore(ZonedDateTime.now()) ? at.plusDays(1) : at;
    }

    private static String local(ZonedDateTime time) {
        return time.toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    static String iso(long millis) {
        return Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC).format(UTC_ISO);
    }

    /** Epoch ms of an ISO date-time (with or without offset) or a date; -1 if unreadable. */
    static long millis(String text) {
        try { return OffsetDateTime.parse(text).toInstant().toEpochMilli(); } catch (Exception ignored) { }
        try {
            return LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (Exception ignored) { }
        try {
            return LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (Exception ignored) { }
        return -1;
    }

    private static Double number(String text) {
        try { return Double.valueOf(text); } catch (NumberFormatException e) { return null; }
    }

    static JSONObject obj(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) put(object, (String) keysAndValues[i], keysAndValues[i + 1]);
        return object;
    }

    static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
