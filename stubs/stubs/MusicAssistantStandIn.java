package stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static stubs.MediaStandIn.obj;

/**
 * Stand-in for a Music Assistant server as reached through the integration's provider proxy
 * (<ha>/api/rustyhama/v1/device/providers/<binding>/music_assistant). It holds a small music library
 * (tracks, albums, artists, playlists, radio stations, a podcast with episodes, an audiobook; each with a
 * cover served at /imageproxy) and three players, each with its own queue, playback state, elapsed time
 * and volume. The WebSocket at /ws greets with {"server_id"}, takes the "auth" command, then answers
 * {"message_id","command","args"} with {"message_id","result"} or {"message_id","error_code","details"}.
 * Player and queue commands change the held state and push {"type":"event","event":…,"data":{…}} to every
 * socket; a playing queue's time is pushed each second and it moves on to the next item at the end of one.
 */
public final class MusicAssistantStandIn {

    /** A command the server refuses, answered with error_code and details. */
    public static final class CommandError extends Exception {
        final int code;

        CommandError(int code, String details) {
            super(details);
            this.code = code;
        }
    }

    private static final class Queue {
        final String id;
        final List<JSONObject> items = new ArrayList<>();
        int current = -1;
        String state = "idle";
        double elapsedAtMark;
        long markMs;

        Queue(String id) {
            this.id = id;
        }

        double elapsed() {
            return "playing".equals(state)
                    ? elapsedAtMark + (System.currentTimeMillis() - markMs) / 1000d : elapsedAtMark;
        }

        void setElapsed(double seconds, String newState) {
            elapsedAtMark = seconds;
            markMs = System.currentTimeMillis();
            state = newState;
        }

        JSONObject currentItem() {
            return current >= 0 && current < items.size() ? items.get(current) : null;
        }
    }

    private static final class Player {
        final String id;
        final String name;
        final Queue queue;
        int volume;
        String syncedTo;

        Player(String id, String name, int volume) {
            this.id = id;
            this.name = name;
            this.queue = new Queue(id);
            this.volume = volume;
        }
    }

    private final Object lock = new Object();
    /** The library by uri, in the order the items were added. */
    private final Map<String, JSONObject> library = new LinkedHashMap<>();
    /** Uris of the items an album, playlist, artist or podcast plays, by its uri. */
    private final Map<String, List<String>> contents = new HashMap<>();
    /** Cover colours by image path. */
    private final Map<String, Integer> covers = new HashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<String> recentlyPlayed = new ArrayList<>();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "ma-standin-clock");
        thread.setDaemon(true);
        return thread;
    });
    private int queueItemSeq;

    public MusicAssistantStandIn() {
        try {
            buildLibrary();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        players.put("kitchen", new Player("kitchen", "Küche", 40));
        players.put("living_room", new Player("living_room", "Wohnzimmer", 25));
        players.put("bath", new Player("bath", "Bad", 10));
        Queue kitchen = players.get("kitchen").queue;
        for (String uri : contents.get("library://album/1")) kitchen.items.add(queueItem(uri));
        kitchen.current = 0;
        kitchen.setElapsed(12, "playing");
        clock.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
    }

    private void buildLibrary() throws Exception {
        JSONObject nordlicht = add("artist", "1", "Nordlicht", null);
        JSONObject wellen = add("artist", "2", "Die Wellen", null);
        JSONObject polarnacht = add("album", "1", "Polarnacht", obj("artists", new JSONArray().put(mapping(nordlicht))));
        JSONObject brandung = add("album", "2", "Brandung", obj("artists", new JSONArray().put(mapping(wellen))));
        String[] titles = {"Sternenlied", "Eiskristall", "Nordwind", "Schneelicht", "Polarstern", "Mitternacht",
                "Aurora", "Ebbe", "Flut", "Gischt", "Leuchtturm", "Möwenflug", "Sandbank", "Küstenlied"};
        for (int i = 0; i < titles.length; i++) {
            JSONObject artist = i < 7 ? nordlicht : wellen;
            JSONObject album = i < 7 ? polarnacht : brandung;
            JSONObject track = add("track", String.valueOf(i + 1), titles[i], obj(
                    "artists", new JSONArray().put(mapping(artist)), "album", mapping(album),
                    "duration", 150 + 10 * i, "favorite", i % 5 == 0));
            contents.computeIfAbsent(album.getString("uri"), k -> new ArrayList<>()).add(track.getString("uri"));
            contents.computeIfAbsent(artist.getString("uri"), k -> new ArrayList<>()).add(track.getString("uri"));
        }
        add("playlist", "1", "Lieblingslieder", obj("owner", "Stand-in", "favorite", true));
        contents.put("library://playlist/1", list("library://track/1", "library://track/8", "library://track/3"));
        add("playlist", "2", "Abendruhe", obj("owner", "Stand-in"));
        contents.put("library://playlist/2", list("library://track/6", "library://track/14"));
        add("radio", "1", "Küstenradio", obj("favorite", true, "duration", 0));
        add("radio", "2", "Nachtwelle", obj("duration", 0));
        add("audiobook", "1", "Der lange Weg", obj("authors", new JSONArray().put("Anna Berg"),
                "narrators", new JSONArray().put("Jonas Kehr"), "duration", 5400, "resume_position_ms", 1800000,
                "fully_played", false));
        JSONObject podcast = add("podcast", "1", "Technik am Abend", obj("publisher", "Radio Nord", "total_episodes", 7));
        for (int i = 1; i <= 7; i++) {
            JSONObject episode = add("podcast_episode", String.valueOf(i), "Folge " + i + ": " + (i % 2 == 0 ? "Akkus" : "Antennen"),
                    obj("podcast_name", podcast.getString("name"), "duration", 1800 + 60 * i,
                            "release_date", "2025-0" + (i + 2) + "-01", "position", i,
                            "fully_played", i == 1, "resume_position_ms", i == 2 ? 600000 : 0));
            contents.computeIfAbsent(podcast.getString("uri"), k -> new ArrayList<>()).add(episode.getString("uri"));
        }
        recentlyPlayed.add("library://radio/1");
        recentlyPlayed.add("library://track/9");
    }

    private JSONObject add(String type, String id, String name, JSONObject extra) throws Exception {
        String uri = "library://" + type + "/" + id;
        String path = "covers/" + type + "-" + id + ".png";
        covers.put(path, MediaStandIn.frameColor(covers.size()));
        JSONObject item = obj("item_id", id, "provider", "library", "media_type", type, "name", name, "uri", uri,
                "favorite", false, "image", obj("type", "thumb", "path", path, "provider", "library"));
        if (extra != null) {
            for (java.util.Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                String key = keys.next();
                item.put(key, extra.get(key));
            }
        }
        library.put(uri, item);
        return item;
    }

    private static JSONObject mapping(JSONObject item) throws Exception {
        return obj("item_id", item.getString("item_id"), "provider", "library", "media_type",
                item.getString("media_type"), "name", item.getString("name"), "uri", item.getString("uri"));
    }

    private static List<String> list(String... values) {
        List<String> result = new ArrayList<>();
        for (String value : values) result.add(value);
        return result;
    }

    private JSONObject queueItem(String uri) {
        JSONObject media = library.get(uri);
        try {
            return obj("queue_item_id", "qi" + (++queueItemSeq), "name", media.getString("name"),
                    "media_type", media.getString("media_type"), "duration", media.optInt("duration", 0),
                    "uri", uri, "media_item", new JSONObject(media.toString()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- what tests observe -------------------------------------------------------------------

    /** The player as players/get gives it. */
    public JSONObject player(String playerId) {
        synchronized (lock) {
            try {
                return playerJson(requirePlayer(playerId));
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** The queue as player_queues/get gives it. */
    public JSONObject queue(String queueId) {
        synchronized (lock) {
            try {
                return queueJson(requireQueue(queueId));
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** The names of the items in a queue, in order. */
    public List<String> queueItemNames(String queueId) {
        synchronized (lock) {
            List<String> names = new ArrayList<>();
            try {
                for (JSONObject item : requireQueue(queueId).items) names.add(item.optString("name"));
            } catch (CommandError e) {
                throw new IllegalArgumentException(e);
            }
            return names;
        }
    }

    /** The RGB colour of the cover at this image path, or -1. */
    public int coverColor(String path) {
        Integer color = covers.get(path);
        return color == null ? -1 : color;
    }

    /** Runs a command as another Music Assistant client would, with its events. */
    public Object execute(String command, JSONObject args) throws CommandError {
        synchronized (lock) {
            try {
                return run(command, args == null ? new JSONObject() : args);
            } catch (CommandError e) {
                throw e;
            } catch (Exception e) {
                throw new CommandError(999, String.valueOf(e));
            }
        }
    }

    // ---- HTTP and WebSocket -------------------------------------------------------------------

    public MockResponse dispatch(RecordedRequest request, String path) {
        HttpUrl url = request.getRequestUrl();
        if ("/ws".equals(path)) return new MockResponse().withWebSocketUpgrade(new Session());
        if ("/imageproxy".equals(path) && "GET".equals(request.getMethod())) {
            Integer color = covers.get(MediaStandIn.param(url, "path", ""));
            if (color == null) return new MockResponse().setResponseCode(404);
            int size = Math.max(8, Math.min(1024, MediaStandIn.intParam(url, "size", 256)));
            return MediaStandIn.imageResponse("image/png", MediaStandIn.image("png", size / 8, size / 8, color));
        }
        return new MockResponse().setResponseCode(404);
    }

    private final class Session extends WebSocketListener {
        private boolean authenticated;

        @Override
        public void onOpen(WebSocket socket, Response response) {
            socket.send(obj("server_id", "ma-standin", "server_version", "2.5.0", "schema_version", 27).toString());
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            String messageId = "";
            try {
                JSONObject message = new JSONObject(text);
                messageId = message.optString("message_id", "");
                String command = message.optString("command", "");
                JSONObject args = message.optJSONObject("args");
                if ("auth".equals(command)) {
                    if (args == null || args.optString("token", "").trim().isEmpty()) {
                        throw new CommandError(20, "Authentication failed");
                    }
                    authenticated = true;
                    sockets.add(socket);
                    socket.send(obj("message_id", messageId, "result",
                            obj("authenticated", true, "user", obj("username", "device"))).toString());
                    return;
                }
                if (!authenticated) throw new CommandError(20, "Authentication required");
                Object result = execute(command, args);
                socket.send(obj("message_id", messageId, "result", result).toString());
            } catch (CommandError e) {
                socket.send(obj("message_id", messageId, "error_code", e.code, "details", e.getMessage()).toString());
            } catch (Exception e) {
                socket.send(obj("message_id", messageId, "error_code", 999, "details", String.valueOf(e)).toString());
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            sockets.remove(socket);
            socket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            sockets.remove(socket);
        }
    }

    private void push(String event, JSONObject data) {
        String text = obj("type", "event", "event", event, "data", data).toString();
        for (WebSocket socket : sockets) socket.send(text);
    }

    private void pushPlayerAndQueue(Player player) throws Exception {
        push("queue_updated", queueJson(player.queue));
        for (Player each : players.values()) {
            if (each == player || player.id.equals(each.syncedTo) || each.id.equals(player.syncedTo)) {
                push("player_updated", playerJson(each));
            }
        }
    }

    private void tick() {
        synchronized (lock) {
            try {
                for (Player player : players.values()) {
                    Queue queue = player.queue;
                    if (!"playing".equals(queue.state)) continue;
                    JSONObject item = queue.currentItem();
                    int duration = item == null ? 0 : item.optInt("duration", 0);
                    if (duration > 0 && queue.elapsed() >= duration) {
                        if (queue.current + 1 < queue.items.size()) {
                            queue.current++;
                            queue.setElapsed(0, "playing");
                        } else {
                            queue.setElapsed(0, "idle");
                        }
                        pushPlayerAndQueue(player);
                    } else {
                        push("queue_time_updated", obj("queue_id", queue.id, "elapsed_time", queue.elapsed()));
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    // ---- state as JSON ------------------------------------------------------------------------

    private Queue activeQueue(Player player) {
        Player leader = player.syncedTo != null ? players.get(player.syncedTo) : null;
        return leader != null ? leader.queue : player.queue;
    }

    private JSONObject playerJson(Player player) throws Exception {
        Queue queue = activeQueue(player);
        JSONArray childs = new JSONArray();
        for (Player each : players.values()) {
            if (player.id.equals(each.syncedTo)) childs.put(each.id);
        }
        if (childs.length() > 0) childs = new JSONArray("[\"" + player.id + "\"," + childs.join(",") + "]");
        JSONObject json = obj("player_id", player.id, "display_name", player.name, "name", player.name,
                "provider", "standin", "available", true, "powered", true, "playback_state", queue.state,
                "volume_level", player.volume, "active_source", queue.id, "elapsed_time", queue.elapsed(),
                "synced_to", player.syncedTo, "group_childs", childs);
        JSONObject item = queue.currentItem();
        if (item != null) {
            JSONObject media = item.getJSONObject("media_item");
            JSONArray artists = media.optJSONArray("artists");
            json.put("current_media", obj("queue_item_id", item.getString("queue_item_id"),
                    "uri", media.getString("uri"), "title", media.getString("name"),
                    "artist", artists != null && artists.length() > 0 ? artists.getJSONObject(0).getString("name")
                            : media.optString("podcast_name", ""),
                    "album", media.has("album") ? media.getJSONObject("album").getString("name") : "",
                    "duration", item.optInt("duration", 0), "image", media.getJSONObject("image")));
        } else {
            json.put("current_media", JSONObject.NULL);
        }
        return json;
    }

    private JSONObject queueJson(Queue queue) throws Exception {
        return obj("queue_id", queue.id, "display_name", players.get(queue.id).name, "available", true,
                "state", queue.state, "elapsed_time", queue.elapsed(), "current_index",
                queue.current >= 0 ? queue.current : null, "items", queue.items.size(),
                "current_item", queue.currentItem() != null ? queue.currentItem() : JSONObject.NULL);
    }

    // ---- commands -----------------------------------------------------------------------------

    private Object run(String command, JSONObject args) throws Exception {
        switch (command) {
            case "players/all": {
                JSONArray result = new JSONArray();
                for (Player player : players.values()) result.put(playerJson(player));
                return result;
            }
            case "players/get":
                return playerJson(requirePlayer(args.optString("player_id")));
            case "player_queues/all": {
                JSONArray result = new JSONArray();
                for (Player player : players.values()) result.put(queueJson(player.queue));
                return result;
            }
            case "player_queues/get":
                return queueJson(requireQueue(args.optString("queue_id")));
            case "player_queues/get_active_queue":
                return queueJson(activeQueue(requirePlayer(args.optString("player_id"))));
            case "player_queues/items": {
                Queue queue = requireQueue(args.optString("queue_id"));
                int offset = Math.max(0, args.optInt("offset", 0));
                int limit = Math.max(1, args.optInt("limit", 50));
                JSONArray result = new JSONArray();
                for (int i = offset; i < queue.items.size() && result.length() < limit; i++) {
                    result.put(queue.items.get(i));
                }
                return result;
            }
            case "player_queues/play_media":
                return playMedia(requireQueue(args.optString("queue_id")), args);
            case "player_queues/clear": {
                Queue queue = requireQueue(args.optString("queue_id"));
                queue.items.clear();
                queue.current = -1;
                queue.setElapsed(0, "idle");
                push("queue_items_updated", queueJson(queue));
                pushPlayerAndQueue(players.get(queue.id));
                return null;
            }
            case "player_queues/delete_item":
                return deleteItem(requireQueue(args.optString("queue_id")), args.opt("item_id_or_index"));
            case "player_queues/transfer":
                return transfer(requireQueue(args.optString("source_queue_id")),
                        requireQueue(args.optString("target_queue_id")), args.optBoolean("auto_play", false));
            case "players/cmd/volume_set": {
                Player player = requirePlayer(args.optString("player_id"));
                if (!args.has("volume_level")) throw new CommandError(1, "Missing argument: volume_level");
                player.volume = Math.max(0, Math.min(100, args.getInt("volume_level")));
                push("player_updated", playerJson(player));
                return null;
            }
            case "players/cmd/group": {
                Player member = requirePlayer(args.optString("player_id"));
                Player leader = requirePlayer(args.optString("target_player"));
                if (member == leader || leader.syncedTo != null) {
                    throw new CommandError(1, "Player " + leader.id + " can not be a group leader");
                }
                for (Player each : players.values()) {
                    if (member.id.equals(each.syncedTo)) each.syncedTo = null;
                }
                member.syncedTo = leader.id;
                pushPlayerAndQueue(leader);
                return null;
            }
            case "players/cmd/ungroup": {
                Player player = requirePlayer(args.optString("player_id"));
                List<Player> changed = new ArrayList<>();
                changed.add(player);
                if (player.syncedTo != null) {
                    changed.add(players.get(player.syncedTo));
                    player.syncedTo = null;
                } else {
                    for (Player each : players.values()) {
                        if (player.id.equals(each.syncedTo)) {
                            each.syncedTo = null;
                            changed.add(each);
                        }
                    }
                }
                for (Player each : changed) push("player_updated", playerJson(each));
                return null;
            }
            default:
                break;
        }
        if (command.startsWith("players/cmd/")) {
            Player player = requirePlayer(args.optString("player_id"));
            transport(activeQueue(player), command.substring("players/cmd/".length()));
            return null;
        }
        if (command.startsWith("player_queues/")) {
            transport(requireQueue(args.optString("queue_id")), command.substring("player_queues/".length()));
            return null;
        }
        return library(command, args);
    }

    private void transport(Queue queue, String action) throws Exception {
        JSONObject item = queue.currentItem();
        switch (action) {
            case "play_pause":
                transport(queue, "playing".equals(queue.state) ? "pause" : "play");
                return;
            case "play":
                if (item == null && queue.items.isEmpty()) throw new CommandError(1, "Queue is empty");
                if (item == null) queue.current = 0;
                queue.setElapsed(queue.elapsed(), "playing");
                break;
            case "pause":
                if (item != null) queue.setElapsed(queue.elapsed(), "paused");
                break;
            case "stop":
                queue.setElapsed(0, "idle");
                break;
            case "next":
                if (queue.current + 1 >= queue.items.size()) throw new CommandError(1, "No next item in queue");
                queue.current++;
                queue.setElapsed(0, "playing");
                break;
            case "previous":
                if (queue.current < 0) throw new CommandError(1, "Queue is empty");
                queue.current = Math.max(0, queue.current - 1);
                queue.setElapsed(0, "playing");
                break;
            default:
                throw new CommandError(1, "Invalid command: " + action);
        }
        pushPlayerAndQueue(players.get(queue.id));
    }

    private Object playMedia(Queue queue, JSONObject args) throws Exception {
        JSONArray media = args.optJSONArray("media");
        String option = args.optString("option", "play");
        if (media == null || media.length() == 0) throw new CommandError(1, "Missing argument: media");
        List<JSONObject> added = new ArrayList<>();
        for (int i = 0; i < media.length(); i++) {
            Object entry = media.get(i);
            String uri = entry instanceof JSONObject ? ((JSONObject) entry).optString("uri", "") : String.valueOf(entry);
            JSONObject item = library.get(uri);
            if (item == null) throw new CommandError(404, "Media item not found: " + uri);
            List<String> inner = contents.get(uri);
            if (inner != null) {
                for (String each : inner) added.add(queueItem(each));
            } else {
                added.add(queueItem(uri));
            }
            recentlyPlayed.remove(uri);
            recentlyPlayed.add(0, uri);
        }
        if ("replace".equals(option)) {
            queue.items.clear();
            queue.items.addAll(added);
            queue.current = 0;
            queue.setElapsed(0, "playing");
        } else if ("add".equals(option)) {
            queue.items.addAll(added);
        } else {
            throw new CommandError(1, "Unsupported queue option: " + option);
        }
        push("queue_items_updated", queueJson(queue));
        pushPlayerAndQueue(players.get(queue.id));
        return null;
    }

    private Object deleteItem(Queue queue, Object idOrIndex) throws Exception {
        int index = -1;
        if (idOrIndex instanceof Number) {
            index = ((Number) idOrIndex).intValue();
        } else {
            for (int i = 0; i < queue.items.size(); i++) {
                if (queue.items.get(i).getString("queue_item_id").equals(String.valueOf(idOrIndex))) index = i;
            }
        }
        if (index < 0 || index >= queue.items.size()) throw new CommandError(404, "Queue item not found");
        if (index == queue.current) throw new CommandError(1, "Can not delete the current item");
        queue.items.remove(index);
        if (index < queue.current) queue.current--;
        push("queue_items_updated", queueJson(queue));
        push("queue_updated", queueJson(queue));
        return null;
    }

    private Object transfer(Queue source, Queue target, boolean autoPlay) throws Exception {
        if (source == target) throw new CommandError(1, "Source and target queue are the same");
        target.items.clear();
        target.items.addAll(source.items);
        target.current = source.current;
        target.setElapsed(source.elapsed(), autoPlay && target.currentItem() != null ? "playing" : "paused");
        source.items.clear();
        source.current = -1;
        source.setElapsed(0, "idle");
        pushPlayerAndQueue(players.get(source.id));
        pushPlayerAndQueue(players.get(target.id));
        return null;
    }

    private Object library(String command, JSONObject args) throws Exception {
        int limit = Math.max(1, args.optInt("limit", 25));
        switch (command) {
            case "music/search":
                return search(args.optString("search_query", "").trim().toLowerCase(Locale.ROOT),
                        args.optJSONArray("media_types"), Math.min(limit, 60));
            case "music/in_progress_items": {
                JSONArray result = new JSONArray();
                for (JSONObject item : library.values()) {
                    if (item.optInt("resume_position_ms", 0) > 0 && !item.optBoolean("fully_played", false)
                            && result.length() < limit) {
                        result.put(item);
                    }
                }
                return result;
            }
            case "music/recently_played_items": {
                JSONArray result = new JSONArray();
                for (String uri : recentlyPlayed) {
                    if (result.length() < limit && typeMatches(library.get(uri), args.optJSONArray("media_types"))) {
                        result.put(library.get(uri));
                    }
                }
                return result;
            }
            case "music/recently_added_items": {
                List<JSONObject> all = new ArrayList<>(library.values());
                JSONArray result = new JSONArray();
                for (int i = all.size() - 1; i >= 0 && result.length() < limit; i--) {
                    if (typeMatches(all.get(i), args.optJSONArray("media_types"))) result.put(all.get(i));
                }
                return result;
            }
            case "music/favorites": {
                JSONArray result = new JSONArray();
                for (JSONObject item : library.values()) {
                    if (item.optBoolean("favorite", false) && result.length() < limit) result.put(item);
                }
                return result;
            }
            case "music/recommendations":
                return new JSONArray()
                        .put(obj("item_id", "in_progress", "provider", "library", "name", "Continue listening",
                                "items", library("music/in_progress_items", obj("limit", 10))))
                        .put(obj("item_id", "recently_added_albums", "provider", "library",
                                "name", "Recently added albums", "enabled_by_default", true,
                                "items", library("music/recommendations/items",
                                        obj("provider", "library", "item_id", "recently_added_albums"))))
                        .put(obj("item_id", "favorite_playlists", "provider", "library",
                                "name", "Favorite playlists", "enabled_by_default", true));
            case "music/recommendations/items": {
                String id = args.optString("item_id");
                JSONArray result = new JSONArray();
                for (JSONObject item : library.values()) {
                    String type = item.getString("media_type");
                    if (("recently_added_albums".equals(id) && "album".equals(type))
                            || ("favorite_playlists".equals(id) && "playlist".equals(type) && item.optBoolean("favorite"))) {
                        result.put(item);
                    }
                }
                if (!"recently_added_albums".equals(id) && !"favorite_playlists".equals(id)) {
                    throw new CommandError(404, "Recommendation folder not found: " + id);
                }
                return result;
            }
            case "music/audiobooks/get":
                return requireItem("audiobook", args.optString("item_id"));
            case "music/podcasts/episodes": {
                JSONObject podcast = requireItem("podcast", args.optString("item_id"));
                List<String> episodes = contents.get(podcast.getString("uri"));
                int offset = Math.max(0, args.optInt("offset", 0));
                JSONArray result = new JSONArray();
                for (int i = offset; i < episodes.size() && result.length() < limit; i++) {
                    result.put(library.get(episodes.get(i)));
                }
                return result;
            }
            case "music/item_by_uri": {
                JSONObject item = library.get(args.optString("uri"));
                if (item == null) throw new CommandError(404, "Media item not found: " + args.optString("uri"));
                return item;
            }
            default:
                throw new CommandError(1, "Invalid command: " + command);
        }
    }

    private JSONObject search(String query, JSONArray mediaTypes, int limit) throws Exception {
        String[][] keys = {{"track", "tracks"}, {"album", "albums"}, {"artist", "artists"}, {"playlist", "playlists"},
                {"radio", "radio"}, {"audiobook", "audiobooks"}, {"podcast", "podcasts"},
                {"podcast_episode", "podcast_episodes"}};
        JSONObject result = new JSONObject();
        for (String[] key : keys) {
            if (mediaTypes != null && mediaTypes.length() > 0 && !contains(mediaTypes, key[0])) continue;
            JSONArray found = new JSONArray();
            for (JSONObject item : library.values()) {
                if (found.length() < limit && key[0].equals(item.getString("media_type")) && matches(item, query)) {
                    found.put(item);
                }
            }
            result.put(key[1], found);
        }
        return result;
    }

    private static boolean matches(JSONObject item, String query) throws Exception {
        if (query.isEmpty()) return true;
        StringBuilder text = new StringBuilder(item.getString("name"));
        JSONArray artists = item.optJSONArray("artists");
        for (int i = 0; artists != null && i < artists.length(); i++) {
            text.append(' ').append(artists.getJSONObject(i).optString("name"));
        }
        if (item.has("album")) text.append(' ').append(item.getJSONObject("album").optString("name"));
        text.append(' ').append(item.optString("podcast_name", ""));
        return text.toString().toLowerCase(Locale.ROOT).contains(query);
    }

    private static boolean typeMatches(JSONObject item, JSONArray mediaTypes) {
        return item != null && (mediaTypes == null || mediaTypes.length() == 0
                || contains(mediaTypes, item.optString("media_type")));
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) return true;
        }
        return false;
    }

    private JSONObject requireItem(String type, String id) throws CommandError {
        JSONObject item = library.get("library://" + type + "/" + id);
        if (item == null) throw new CommandError(404, "Media item not found: " + type + "/" + id);
        return item;
    }

    private Player requirePlayer(String id) throws CommandError {
        Player player = players.get(id);
        if (player == null) throw new CommandError(404, "Player " + id + " not found");
        return player;
    }

    private Queue requireQueue(String id) throws CommandError {
        Player player = players.get(id);
        if (player == null) throw new CommandError(404, "Queue " + id + " not found");
        return player.queue;
    }
}
