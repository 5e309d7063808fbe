/*
 * Keeps a player bar in step with a Music Assistant player. It takes MaClient connection callbacks
 * and events, and state updates shaped like Home Assistant attributes, and shows title, artist,
 * cover, volume and progress. Players and queues are cached by id, and each partial update is
 * merged into the cached copy. A player is chosen by falling back from the current selection, to
 * the default, to the first available one. Every MaClient reply is posted to the main looper
 * before it touches flags or views. In-flight flags stop two requests of the same kind from
 * overlapping, and a requestedId check drops replies for a player that is no longer selected.
 */
package net.torravo.home.rustyhama.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.Map;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.ha.HaClient;
import net.torravo.home.rustyhama.ma.MaClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives onDisconnected, onStateUpdated and onEvent through MaClient.MaConnectionListener.
 */
public class MusicAssistantTab extends LinearLayout implements MaClient.MaConnectionListener, StatefulWidget {

    private final MaClient maClient;
    private final HaClient haClient;
    /**
     * Every MaClient callback in this class posts through this handler, so the in-flight flags,
     * caches and views are only changed on the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // State
    private String selectedPlayerId;
    /**
     * Second choice in selectDefaultOrExistingPlayer. It can match a player's id, display name or
     * active source.
     */
    private final String defaultPlayerId;
    private String selectedPlayerName = "Player w\u00e4hlen";
    /**
     * Raw array from the last full refresh, kept in server order so findFirstAvailablePlayer picks
     * players by that order rather than by map order.
     */
    private JSONArray maPlayers;
    private String selectedQueueId;

    // Player bar views
    private ImageView playerCover;
    private TextView playerNameView;
    private TextView playerTitle;
    private TextView playerSubtitle;
    private SeekBar volumeSlider;
    private LinearLayout resultsContainer;
    private TextView statusView;

    // Track state
    private String lastPicPath = "";
    /**
     * While true, a new picture path is not fetched. The image callback resets it on success and
     * on error.
     */
    private boolean isFetchingCover;
    private String lastTitle;
    private String lastArtist;
    /**
     * Slider units from 0 to 100. It is compared with each new value so setProgress only runs when
     * the volume really changes.
     */
    private int lastVolume;
    /**
     * While true, incoming volume levels leave the slider alone so they don't fight the user's
     * drag.
     */
    private boolean isVolumeSeeking;
    /**
     * Each value is the result of mergeJson with the previously cached object, so partial event
     * payloads build up a fuller player record.
     */
    private final Map<String, JSONObject> playersById;
    private final Map<String, JSONObject> queuesById;

    // Request state
    private boolean searchInFlight;
    private boolean fullRefreshInFlight;
    private boolean playerRefreshInFlight;
    private boolean activeQueueRefreshInFlight;
    private boolean contentInitialized;
    private long lastFullRefreshAt;
    /**
     * Timestamps are in milliseconds. Zero means nothing has arrived yet, and
     * refreshSelectedPlayerState then treats a refresh as due.
     */
    private long lastPlayerUpdateAt;
    private long lastQueueUpdateAt;

    /**
     * Clears every in-flight flag so later refreshes aren't blocked by replies that may never
     * come. The status text is shown only while the view is attached and nothing else is on
     * screen.
     */
    @Override
    public void onDisconnected() {
        mainHandler.post(() -> {
            fullRefreshInFlight = false;
            playerRefreshInFlight = false;
            activeQueueRefreshInFlight = false;
            refreshMaAuthToken();
            if (getWindowToken() != null && shouldShowConnectionStatus()) {
                statusView.setText(I18n.tr("MA-Events werden neu verbunden..."));
                statusView.setVisibility(View.VISIBLE);
            }
        });
    }

    private boolean hasRenderedContent() {
        return contentInitialized && resultsContainer != null && resultsContainer.getChildCount() > 0;
    }

    /**
     * Connection status is hidden while a search runs or once results have been rendered.
     */
    private boolean shouldShowConnectionStatus() {
        return !searchInFlight && !hasRenderedContent();
    }

    /**
     * The attributes carry volume_level as a fraction. It is scaled and truncated to slider units,
     * so 0.5 becomes 50, unlike the whole-number volume in MA player objects.
     */
    @Override
    public void onStateUpdated(String playbackState, JSONObject attrs) {
        if (attrs == null) return;

        updatePlaybackState(playbackState);

        String title = attrs.optString("media_title", "");
        // The raw title is compared here, and an empty title shows a dash without going through
        // updateTitle.
        if (!title.equals(lastTitle)) {
            lastTitle = title;
            playerTitle.setText(title.isEmpty() ? "\u2014" : title);
            restartMarquee(playerTitle);
        }
        String artist = attrs.optString("media_artist", "");
        if (!artist.equals(lastArtist)) {
            lastArtist = artist;
            playerSubtitle.setText(artist);
            restartMarquee(playerSubtitle);
        }
        if (!isVolumeSeeking && attrs.has("volume_level")) {
            int vol = (int) (attrs.optDouble("volume_level", 0) * 100);
            if (vol != lastVolume) {
                lastVolume = vol;
                volumeSlider.setProgress(vol);
            }
        }

        // MA cover served through Home Assistant proxy
        String picPath = attrs.optString("entity_picture_local", "");
        // entity_picture_local is preferred, and entity_picture is the fallback.
        if (picPath.isEmpty()) picPath = attrs.optString("entity_picture", "");
        if (!picPath.isEmpty() && !picPath.equals(lastPicPath) && !isFetchingCover) {
            if (haClient != null) {
                // The path is recorded before the fetch, so later updates with the same path never
                // fetch again, even after an error cleared the cover.
                lastPicPath = picPath;
                isFetchingCover = true;
                haClient.fetchImage(picPath, getPlayerCoverRequestSizePx(), new HaClient.ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap) {
                        isFetchingCover = false;
                        playerCover.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onError(Exception e) {
                        isFetchingCover = false;
                        playerCover.setImageBitmap(null);
                    }
                });
            }
        }
        // A missing position or duration is passed as -1.
        updatePlaybackProgress(
            attrs.optDouble("media_position", -1),
            attrs.optDouble("media_duration", -1)
        );
    }

    /**
     * Events without a data object are ignored. Other names are handled by the three branches
     * below, and anything unmatched is dropped.
     */
    @Override
    public void onEvent(JSONObject event) {
        if (event == null) return;
        String eventName = event.optString("event");
        JSONObject data = event.optJSONObject("data");
        if (data == null) return;

        if ("player_updated".equals(eventName)) {
            lastPlayerUpdateAt = System.currentTimeMillis();
            // The payload is merged into the cache before any check. The bar then renders the
            // merged copy, so fields missing from this partial event keep their last known values.
            cachePlayer(data);

            if (selectedPlayerId != null && selectedPlayerId.equals(data.optString("player_id"))) {
                JSONObject mergedPlayer = playersById.get(selectedPlayerId);
                if (mergedPlayer != null) {
                    data = mergedPlayer;
                }
                updatePlayerBarFromPlayer(data);

                String activeSource = data.optString("active_source", "");
                // An active source is accepted when it is a cached queue or the player's own id.
                // Otherwise the old queue is kept only while it is still cached. Example:
                // active_source "" and a cached selectedQueueId "q1" leaves "q1".
                if (!activeSource.isEmpty() && (queuesById.containsKey(activeSource) || activeSource.equals(selectedPlayerId))) {
                    selectedQueueId = activeSource;
                } else if (!queuesById.containsKey(selectedQueueId)) {
                    selectedQueueId = null;
                }

                // With no usable queue id, MA is asked for the player's active queue.
                if (selectedQueueId == null || selectedQueueId.isEmpty()) {
                    requestActiveQueueForSelectedPlayer();
                }
            }
            return;
        }

        // All three queue events merge into the cache, but only the selected queue redraws the
        // bar.
        if ("queue_updated".equals(eventName)
                || "queue_time_updated".equals(eventName)
                || "queue_items_updated".equals(eventName)) {
            lastQueueUpdateAt = System.currentTimeMillis();
            cacheQueue(data);
            String queueId = data.optString("queue_id", "");
            if (!queueId.isEmpty() && queueId.equals(selectedQueueId)) {
                JSONObject mergedQueue = queuesById.get(queueId);
                updatePlayerBarFromQueue(mergedQueue != null ? mergedQueue : data);
            }
            return;
        }

        // A change in which players or queues exist triggers a full reload instead of a local
        // edit.
        if ("player_added".equals(eventName)
                || "player_removed".equals(eventName)
                || "queue_added".equals(eventName)) {
            refreshPlayersAndQueues();
        }
    }

    /**
     * Requests players first, then queues, with only one chain in flight. If the queue call fails,
     * the players are still cached and a selection is still made, and the queue cache keeps its
     * old contents. If the player call fails, a status is shown and both caches stay as they were.
     */
    private void refreshPlayersAndQueues() {
        if (fullRefreshInFlight || !maClient.isAuthenticated()) return;

        fullRefreshInFlight = true;
        maClient.getPlayers(new MaClient.MaCallback() {
            @Override
            public void onResult(JSONObject result) {
                JSONArray players = extractResultArray(result, "players");
                maClient.getPlayerQueues(new MaClient.MaCallback() {
                    @Override
                    public void onResult(JSONObject queueResult) {
                        JSONArray queues = extractResultArray(queueResult, "queues");
                        mainHandler.post(() -> {
                            fullRefreshInFlight = false;
                            lastFullRefreshAt = System.currentTimeMillis();
                            cachePlayers(players);
                            cacheQueues(queues);
                            selectDefaultOrExistingPlayer();
                        });
                    }

                    @Override
                    public void onError(String message) {
                        Log.e("MusicAssistantTab", "Failed to get MA queues: " + message);
                        mainHandler.post(() -> {
                            fullRefreshInFlight = false;
                            lastFullRefreshAt = System.currentTimeMillis();
                            cachePlayers(players);
                            selectDefaultOrExistingPlayer();
                        });
                    }
                });
            }

            @Override
            public void onError(String message) {
                Log.e("MusicAssistantTab", "Failed to get MA players: " + message);
                mainHandler.post(() -> {
                    fullRefreshInFlight = false;
                    statusView.setText(I18n.tr("Player konnten nicht geladen werden"));
                    statusView.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /**
     * Accepts three reply shapes, in this order: result as an array, the named key at top level,
     * or the named key inside a result object. It never returns null. Example:
     * {"result":{"players":[...]}} is resolved by the third branch.
     */
    private JSONArray extractResultArray(JSONObject response, String key) {
        if (response == null) return new JSONArray();

        JSONArray result = response.optJSONArray("result");
        if (result != null) return result;

        JSONArray direct = response.optJSONArray(key);
        if (direct != null) return direct;

        JSONObject object = response.optJSONObject("result");
        if (object != null) {
            JSONArray nested = object.optJSONArray(key);
            if (nested != null) return nested;
        }
        return new JSONArray();
    }

    /**
     * Returns the result object when present. Otherwise the reply itself is treated as the payload
     * unless it looks like an envelope with message_id or type, which yields null. Example:
     * {"message_id":5} gives null.
     */
    private JSONObject extractResultObject(JSONObject response) {
        if (response == null) return null;

        JSONObject result = response.optJSONObject("result");
        if (result != null) return result;

        return response.has("message_id") || response.has("type") ? null : response;
    }

    /**
     * Replaces the whole player cache. maPlayers is set even when null, and after the clear,
     * duplicate ids within one array are merged together.
     */
    private void cachePlayers(JSONArray players) {
        maPlayers = players;
        playersById.clear();
        if (players == null) return;

        for (int i = 0; i < players.length(); i++) {
            cachePlayer(players.optJSONObject(i));
        }
    }

    private void cachePlayer(JSONObject player) {
        if (player == null) return;

        String playerId = player.optString("player_id", "");
        if (playerId.isEmpty()) return;

        playersById.put(playerId, mergeJson(playersById.get(playerId), player));
    }

    /**
     * Same replacement as cachePlayers, but no raw array is kept for queues.
     */
    private void cacheQueues(JSONArray queues) {
        queuesById.clear();
        if (queues == null) return;

        for (int i = 0; i < queues.length(); i++) {
            cacheQueue(queues.optJSONObject(i));
        }
    }

    private void cacheQueue(JSONObject queue) {
        if (queue == null) return;

        String queueId = queue.optString("queue_id", "");
        if (queueId.isEmpty()) return;

        queuesById.put(queueId, mergeJson(queuesById.get(queueId), queue));
    }

    /**
     * Keeps the current player if it still exists, then tries the default, then the first
     * available. If none is found, the selection is cleared and the bar is reset.
     */
    private void selectDefaultOrExistingPlayer() {
        JSONObject player = findPlayerMatch(selectedPlayerId);
        if (player == null) {
            player = findPlayerMatch(defaultPlayerId);
        }
        if (player == null) {
            player = findFirstAvailablePlayer();
        }

        if (player == null) {
            selectedPlayerId = null;
            selectedQueueId = null;
            selectedPlayerName = "Kein Player verf\u00fcgbar";
            playerNameView.setText(selectedPlayerName);
            resetPlayerBar();
            statusView.setText(I18n.tr("Keine verf\u00fcgbaren Player gefunden"));
            statusView.setVisibility(View.VISIBLE);
            return;
        }

        applySelectedPlayer(player, true);
    }

    /**
     * Tries a direct id lookup first, then scans for a match on id, display_name (falling back to
     * name) or active_source. The first match in iteration order wins.
     */
    private JSONObject findPlayerMatch(String target) {
        if (target == null || target.isEmpty()) return null;

        JSONObject direct = playersById.get(target);
        if (direct != null) return direct;

        for (JSONObject player : playersById.values()) {
            String id = player.optString("player_id", "");
            String name = player.optString("display_name", player.optString("name", ""));
            String queueId = player.optString("active_source", "");
            if (target.equals(id) || target.equals(name) || target.equals(queueId)) {
                return player;
            }
        }
        return null;
    }

    /**
     * A player without an available field counts as available. If every entry is unavailable, the
     * first non-null entry is returned.
     */
    private JSONObject findFirstAvailablePlayer() {
        if (maPlayers == null) return null;

        JSONObject fallback = null;
        for (int i = 0; i < maPlayers.length(); i++) {
            JSONObject player = maPlayers.optJSONObject(i);
            if (player == null) continue;
            if (fallback == null) fallback = player;
            if (player.optBoolean("available", true)) {
                return player;
            }
        }
        return fallback;
    }

    /**
     * A missing player_id keeps the previous id. The name falls back from display_name to name to
     * the id.
     */
    private void applySelectedPlayer(JSONObject player, boolean requestQueueFromMa) {
        if (player == null) return;

        selectedPlayerId = player.optString("player_id", selectedPlayerId);
        selectedPlayerName = player.optString("display_name", player.optString("name", selectedPlayerId));
        playerNameView.setText(selectedPlayerName);

        selectedQueueId = resolveQueueId(player);
        // When MA will be asked for the queue, player-reported progress is suppressed until a
        // queue reply clears the suppression.
        if ((selectedQueueId == null || selectedQueueId.isEmpty()) && requestQueueFromMa) {
            suppressPlayerProgressTemporarily();
        }
        updatePlayerBarFromPlayer(player);

        // A cached queue is rendered at once. Only when none is cached, and requestQueueFromMa is
        // set, is a request made.
        JSONObject queue = selectedQueueId != null ? queuesById.get(selectedQueueId) : null;
        if (queue != null) {
            updatePlayerBarFromQueue(queue);
        } else if (requestQueueFromMa) {
            requestActiveQueueForSelectedPlayer();
        }
    }

    /**
     * Example: a player {"player_id":"p1","active_source":"p1"} yields "p1" even if no queue is
     * cached. An active_source "x" that isn't cached falls back to "p1", but only when a queue
     * "p1" is cached.
     */
    private String resolveQueueId(JSONObject player) {
        if (player == null) return null;

        String activeSource = player.optString("active_source", "");
        if (!activeSource.isEmpty() && (queuesById.containsKey(activeSource) || activeSource.equals(player.optString("player_id", "")))) {
            return activeSource;
        }

        String playerId = player.optString("player_id", "");
        if (!playerId.isEmpty() && queuesById.containsKey(playerId)) {
            return playerId;
        }

        return null;
    }

    /**
     * Always asks by player id for the active queue, never for a known queue id.
     */
    private void requestActiveQueueForSelectedPlayer() {
        requestQueueStateForSelectedPlayer(true);
    }

    /**
     * Uses getQueue when a queue id is known and resolving wasn't requested, and getActiveQueue
     * otherwise. requestedId captures the player, so a reply that arrives after the selection
     * changed is dropped.
     */
    private void requestQueueStateForSelectedPlayer(boolean resolveQueueFromPlayer) {
        if (selectedPlayerId == null || selectedPlayerId.isEmpty() || !maClient.isAuthenticated() || activeQueueRefreshInFlight) return;

        activeQueueRefreshInFlight = true;
        String requestedId = selectedPlayerId;
        final String knownQueueId = resolveQueueFromPlayer || selectedQueueId == null || selectedQueueId.isEmpty()
                ? null
                : selectedQueueId;

        MaClient.MaCallback callback = new MaClient.MaCallback() {
            @Override
            public void onResult(JSONObject result) {
                JSONObject queue = extractResultObject(result);
                if (queue == null) {
                    // Replies that carry no queue object only release the flag.
                    mainHandler.post(() -> activeQueueRefreshInFlight = false);
                    return;
                }

                mainHandler.post(() -> {
                    activeQueueRefreshInFlight = false;
                    if (!requestedId.equals(selectedPlayerId)) return;
                    statusView.setVisibility(View.GONE);
                    lastQueueUpdateAt = System.currentTimeMillis();
                    cacheQueue(queue);
                    // A reply without queue_id keeps the previous selection.
                    selectedQueueId = queue.optString("queue_id", selectedQueueId);
                    clearPlayerProgressSuppression();
                    updatePlayerBarFromQueue(queue);
                });
            }

            @Override
            public void onError(String message) {
                // A failed known-queue lookup retries once through the active-queue path. That
                // retry passes true, so its own failure cannot loop back here.
                if (knownQueueId != null) {
                    // Fall back to the active queue once the in-flight flag is cleared
                    mainHandler.post(() -> {
                        activeQueueRefreshInFlight = false;
                        requestActiveQueueForSelectedPlayer();
                    });
                    return;
                }
                mainHandler.post(() -> activeQueueRefreshInFlight = false);
                Log.w("MusicAssistantTab", "Failed to resolve active queue for " + selectedPlayerId + ": " + message);
            }
        };

        if (knownQueueId != null) {
            maClient.getQueue(knownQueueId, callback);
        } else {
            maClient.getActiveQueue(selectedPlayerId, callback);
        }
    }

    /**
     * Player and queue refreshes are judged separately, and both may fire in one call. Both wait
     * while MaClient has more than one pending command.
     */
    private void refreshSelectedPlayerState(boolean forceRequest) {
        if (selectedPlayerId == null || selectedPlayerId.isEmpty() || !maClient.isAuthenticated()) return;

        long now = System.currentTimeMillis();
        // Example: a last player update 12000 ms ago exceeds the 10000 ms limit, so the refresh is
        // due. A missing queue or a forced call makes it due as well.
        boolean periodicRefreshDue =
                forceRequest
                        || lastPlayerUpdateAt == 0
                        || now - lastPlayerUpdateAt > 10000
                        || selectedQueueId == null
                        || selectedQueueId.isEmpty();

        if (periodicRefreshDue && !playerRefreshInFlight && maClient.getPendingCommandCount() <= 1) {
            playerRefreshInFlight = true;
            String requestedId = selectedPlayerId;
            maClient.getPlayers(new MaClient.MaCallback() {
                @Override
                public void onResult(JSONObject result) {
                    JSONArray players = extractResultArray(result, "players");
                    // An empty list is ignored so the cache isn't wiped by an empty reply.
                    if (players.length() == 0) {
                        mainHandler.post(() -> playerRefreshInFlight = false);
                        return;
                    }

                    mainHandler.post(() -> {
                        playerRefreshInFlight = false;
                        if (!requestedId.equals(selectedPlayerId)) return;
                        cachePlayers(players);
                        JSONObject player = findPlayerMatch(requestedId);
                        if (player == null) return;

                        statusView.setVisibility(View.GONE);
                        lastPlayerUpdateAt = System.currentTimeMillis();
                        String queueId = resolveQueueId(player);
                        // The queue is only overwritten by a non-empty resolved id. An unresolved
                        // player keeps the current queue.
                        if (queueId != null && !queueId.isEmpty()) {
                            selectedQueueId = queueId;
                        }
                        updatePlayerBarFromPlayer(player);
                    });
                }

                @Override
                public void onError(String message) {
                    mainHandler.post(() -> playerRefreshInFlight = false);
                    Log.w("MusicAssistantTab", "Failed to refresh player " + requestedId + ": " + message);
                }
            });
        }

        // Queue data goes stale after 30000 ms, three times longer than player data.
        boolean queueRefreshDue =
                forceRequest
                        || lastQueueUpdateAt == 0
                        || now - lastQueueUpdateAt > 30000
                        || selectedQueueId == null
                        || selectedQueueId.isEmpty();

        if (queueRefreshDue && maClient.getPendingCommandCount() <= 1) {
            // Resolving from the player means asking MA for the active queue. Otherwise the
            // current selectedQueueId is fetched directly.
            boolean resolveQueueFromPlayer = forceRequest || selectedQueueId == null || selectedQueueId.isEmpty();
            requestQueueStateForSelectedPlayer(resolveQueueFromPlayer);
        }
    }

    /**
     * Volume here is read as a whole number already in slider units. Whether the player's
     * elapsed_time is shown is decided by shouldApplyPlayerProgress. When it is not, only the
     * duration is passed, with a position of -1.
     */
    private void updatePlayerBarFromPlayer(JSONObject player) {
        if (player == null) return;

        boolean hasPlaybackState = updatePlaybackState(optString(player, "playback_state", "state"));

        if (!isVolumeSeeking && player.has("volume_level")) {
            int vol = player.optInt("volume_level", 0);
            if (vol != lastVolume) {
                lastVolume = vol;
                volumeSlider.setProgress(vol);
            }
        }

        JSONObject media = player.optJSONObject("current_media");
        if (media != null) {
            String title = optString(media, "title", "name", "uri");
            // The title is captured before updateTitle overwrites lastTitle, so the subtitle logic
            // can compare the old and new titles.
            String previousTitle = lastTitle;
            updateTitle(title);
            updateSubtitlePreservingBlank(optString(media, "artist", "album"), title, previousTitle);
            loadMaCover(MaClient.extractImageUrl(media));
            double position = player.optDouble("elapsed_time", -1);
            double duration = extractDurationSeconds(media, media);
            String mediaKey = buildProgressMediaKey(media, media);
            boolean trustMaPositionDuringStartup = shouldApplyPlayerProgress(position);
            if (trustMaPositionDuringStartup) {
                updatePlaybackProgress(position, duration, mediaKey, false);
            } else if (duration >= 0) {
                updatePlaybackProgress(-1, duration, mediaKey, false);
            }
        } else if (!hasPlaybackState) {
            // Without media or a state, the bar is cleared only when no cached queue is selected,
            // so queue-based info is not wiped by a bare player update.
            if (selectedQueueId == null || !queuesById.containsKey(selectedQueueId)) {
                updateTitle("");
                updateSubtitle("");
                clearCover();
                clearPlaybackProgress();
            }
        }
    }

    /**
     * The current item's media_item is preferred, and the item itself is the fallback. media_type
     * likewise falls back from the media to the item. Queue data always clears progress
     * suppression and applies its elapsed_time.
     */
    private void updatePlayerBarFromQueue(JSONObject queue) {
        if (queue == null) return;

        boolean hasPlaybackState = updatePlaybackState(optString(queue, "state", "playback_state"));

        JSONObject currentItem = queue.optJSONObject("current_item");
        if (currentItem != null) {
            JSONObject media = currentItem.optJSONObject("media_item");
            if (media == null) media = currentItem;
            String title = optString(currentItem, "name", "title");
            String previousTitle = lastTitle;
            updateTitle(title);
            updateSubtitlePreservingBlank(buildItemSubtitle(media, media.optString("media_type", currentItem.optString("media_type", ""))), title, previousTitle);
            loadMaCover(MaClient.extractImageUrl(media));
            clearPlayerProgressSuppression();
            double position = queue.optDouble("elapsed_time", -1);
            updatePlaybackProgress(position, extractDurationSeconds(currentItem, media), buildProgressMediaKey(currentItem, media), true);
        } else if (!hasPlaybackState) {
            updateTitle("");
            updateSubtitle("");
            clearCover();
            clearPlaybackProgress();
        }
    }

    /**
     * Example: " null " trims to "null", which becomes blank and then a dash. The dash is stored
     * in lastTitle, so repeated blanks don't restart the marquee.
     */
    private void updateTitle(String title) {
        // Treat null and the literal string "null" as blank; blank shows a dash
        if (title == null) {
            title = "";
        } else {
            title = title.trim();
        }
        if ("null".equalsIgnoreCase(title)) {
            title = "";
        }
        if (title.isEmpty()) {
            title = "\u2014";
        }
        if (!title.equals(lastTitle)) {
            lastTitle = title;
            playerTitle.setText(title);
            restartMarquee(playerTitle);
        }
    }

    /**
     * Unlike the title, a blank subtitle stays empty with no dash.
     */
    private void updateSubtitle(String subtitle) {
        // Treat null and the literal string "null" as blank
        if (subtitle == null) {
            subtitle = "";
        } else {
            subtitle = subtitle.trim();
        }
        if ("null".equalsIgnoreCase(subtitle)) {
            subtitle = "";
        }
        if (!subtitle.equals(lastArtist)) {
            lastArtist = subtitle;
            playerSubtitle.setText(subtitle);
            restartMarquee(playerSubtitle);
        }
    }

}
