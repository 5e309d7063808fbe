/*
 * Drives a Music Assistant player bar on Android: cover image, title, subtitle, play/pause glyph,
 * position and duration text, and a progress bar. Playback progress is kept as a last known
 * position and duration in seconds, stamped with elapsedRealtime, and projected forward while
 * playing, so a one-second ticker can redraw without new server data. Progress from queue and
 * player sources is reconciled: recent queue data wins for 60 s, small backward jumps during
 * playback are smoothed away, and a new media key resets the comparison. The rest are JSON helpers
 * that pick ids, providers, media types and resume status out of loosely shaped items.
 */
package net.torravo.home.rustyhama.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.ma.MaClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicAssistantTab extends LinearLayout implements MaClient.MaConnectionListener, StatefulWidget {
    /**
     * Every delayed runnable is posted on this main-looper handler, so removeCallbacks here
     * cancels the ticker and the post-command refresh.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MaClient maClient;
    private ImageView playerCover;
    private TextView playerTitle, playerSubtitle;
    private TextView playPauseBtn;
    private TextView positionView;
    private TextView durationView;
    private ProgressBar progressBar;

    /**
     * Path of the cover shown or being fetched; an equal incoming path skips the fetch, and empty
     * means no cover.
     */
    private String lastPicPath = "";
    /**
     * Single in-flight guard: while true, new cover paths are dropped rather than queued, and
     * clearCover does nothing.
     */
    private boolean isFetchingCover = false;
    private String lastTitle, lastArtist;
    private boolean lastIsPlaying = false;
    private int lastVolume;

    /**
     * Position and duration in whole seconds, with the elapsedRealtime millisecond mark at which
     * the position was valid; projection adds the time passed since that mark.
     */
    private long lastPositionSeconds = 0L;
    private long lastDurationSeconds = 0L;
    private long lastPositionRealtimeMs = 0L;
    private String selectedPlayerId;
    private String selectedQueueId;
    private final Map<String, JSONObject> queuesById;
    /**
     * Realtime deadline before which player-sourced progress is rejected; 0 disables the window.
     */
    private long suppressPlayerProgressUntilMs = 0L;
    /**
     * Values last written to the text views, so setText only runs when the shown value changes.
     */
    private long lastRenderedProgressPosition;
    private long lastRenderedProgressDuration;
    /**
     * Realtime mark of the last trusted queue update that carried a position; 0 means none,
     * otherwise player updates are held back for 60 s after it.
     */
    private long lastQueueProgressRealtimeMs;
    /**
     * Key of the media the progress belongs to; empty counts as matching any incoming key.
     */
    private String lastProgressMediaKey;
    private final Runnable progressTickerRunnable;
    private final Runnable postCommandRefreshRunnable;

    /**
     * Trims the artist and treats the literal text "null" as blank. A blank artist for the same
     * non-empty media key keeps the current subtitle. The current key is trimmed but the previous
     * key is compared as given.
     */
    private void updateSubtitlePreservingBlank(String artist, String currentKey, String previousKey) {
        String cleanArtist = artist == null ? "" : artist.trim();
        if ("null".equalsIgnoreCase(cleanArtist)) cleanArtist = "";
        String cleanCurrentKey = currentKey == null ? "" : currentKey.trim();
        // Keep the previous subtitle when the same media reports a blank artist.
        if (cleanArtist.isEmpty() && !lastArtist.isEmpty() && !cleanCurrentKey.isEmpty()
                && cleanCurrentKey.equals(previousKey)) {
            return;
        }
        updateSubtitle(cleanArtist);
    }

    /**
     * lastPicPath is set before the fetch starts, so a repeat request during the fetch is skipped.
     * After an error the cover is blanked but the path is kept, so the same path is not retried
     * until it changes or the bar is reset.
     */
    private void loadMaCover(String picPath) {
        if (picPath == null || picPath.isEmpty()) {
            clearCover();
            return;
        }
        if (picPath.equals(lastPicPath) || isFetchingCover) return;
        lastPicPath = picPath;
        isFetchingCover = true;
        maClient.fetchImage(picPath, getPlayerCoverRequestSizePx(), new MaClient.ImageCallback() {
            @Override public void onImageLoaded(Bitmap bitmap) {
                isFetchingCover = false;
                playerCover.setImageBitmap(bitmap);
            }
            @Override public void onError(Exception e) {
                isFetchingCover = false;
                playerCover.setImageBitmap(null);
            }
        });
    }

    /**
     * While a fetch is pending, the pending callback will set the cover anyway, so clearing is
     * skipped and lastPicPath stays.
     */
    private void clearCover() {
        if (isFetchingCover) return;
        lastPicPath = "";
        playerCover.setImageBitmap(null);
    }

    /**
     * Clears every cached field so the next player update counts as a change and redraws title,
     * cover, glyph and progress.
     */
    private void resetPlayerBar() {
        lastTitle = "";
        lastArtist = "";
        lastPicPath = "";
        lastIsPlaying = false;
        lastVolume = -1;

        playerTitle.setText(I18n.tr("—"));
        playerSubtitle.setText(I18n.tr(""));
        restartMarquee(playerTitle);
        restartMarquee(playerSubtitle);
        playerCover.setImageBitmap(null);
        // Same glyph updatePlaybackState shows for the not-playing state, matching lastIsPlaying =
        // false.
        playPauseBtn.setText(UITheme.createIconText("\ue037", ""));
        clearPlaybackProgress();
    }

    private void stopPlayerSync() {
        mainHandler.removeCallbacks(postCommandRefreshRunnable);
        mainHandler.removeCallbacks(progressTickerRunnable);
    }

    /**
     * Debounces: several commands within 900 ms collapse into one refresh, 900 ms after the last
     * command.
     */
    private void schedulePostCommandRefresh() {
        mainHandler.removeCallbacks(postCommandRefreshRunnable);
        mainHandler.postDelayed(postCommandRefreshRunnable, 900L);
    }

    private boolean updatePlaybackState(String state) {
        // Buffering counts as playing, so the position keeps projecting and the playing glyph
        // stays while data loads.
        boolean isPlaying = "playing".equalsIgnoreCase(state) || "buffering".equalsIgnoreCase(state);
        if (isPlaying != lastIsPlaying) {
            lastIsPlaying = isPlaying;
            playPauseBtn.setText(isPlaying ? UITheme.createIconText("\ue034", "") : UITheme.createIconText("\ue037", ""));
        }
        if (!isPlaying) {
            // Moving the mark to now when stopped means that after a resume, elapsed time is
            // counted from this moment rather than from an older sample.
            lastPositionRealtimeMs = SystemClock.elapsedRealtime();
        }
        renderPlaybackProgress();
        return isPlaying;
    }

    private int getPlayerCoverRequestSizePx() {
        // Four times the 64 dp display size, at least 256 px. The result and queue sizes below
        // follow the same pattern: 3x 108 dp with a 320 px floor, and 2x 42 dp with a 96 px floor.
        return Math.max(dpToPx(64) * 4, 256);
    }

    private int getResultCoverRequestSizePx() {
        return Math.max(getResultCoverDisplaySizePx() * 3, 320);
    }

    private int getResultCoverDisplaySizePx() {
        return dpToPx(108);
    }

    private int getQueueCoverRequestSizePx() {
        return Math.max(dpToPx(42) * 2, 96);
    }

    private void updatePlaybackProgress(double position, double duration) {
        // No media key and not queue-trusted, so within 60 s of queue progress the position here
        // is dropped and only the duration can apply.
        updatePlaybackProgress(position, duration, "", false);
    }

    private void updatePlaybackProgress(double position, double duration, String mediaKey, boolean queueSourceTrusted) {
        long newPosition = normalizeSeconds(position);
        long newDuration = normalizeSeconds(duration);
        // -1 from normalizeSeconds marks a missing or invalid value; an update with neither value
        // changes nothing.
        if (newPosition < 0L && newDuration < 0L) return;

        long nowRealtime = SystemClock.elapsedRealtime();
        String incomingKey = mediaKey == null ? "" : mediaKey;
        // Empty keys on either side count as the same media. A new non-empty key replaces the
        // stored one and marks different media, which disables both the queue fallback and the
        // backward-jump smoothing, so a new track's position is taken as is.
        boolean sameMedia = incomingKey.isEmpty() || lastProgressMediaKey.isEmpty()
                || incomingKey.equals(lastProgressMediaKey);
        if (!incomingKey.isEmpty() && !incomingKey.equals(lastProgressMediaKey)) {
            lastProgressMediaKey = incomingKey;
            sameMedia = false;
        }

        // Projection is taken before any state is overwritten, so it reflects the previous sample.
        long projectedPosition = getProjectedPlaybackPosition(nowRealtime);
        // An untrusted, player-sourced update for the same media within 60 s of queue progress
        // keeps the projected queue position.
        boolean trustQueueFallback = !queueSourceTrusted && lastQueueProgressRealtimeMs > 0L
                && nowRealtime - lastQueueProgressRealtimeMs < 60000L && sameMedia;
        if (trustQueueFallback) {
            newPosition = -1L;
        } else if (newPosition >= 0L) {
            // Only suppress unrealistic backward jumps while playback is running.
            boolean suspiciousBackwardJump = lastIsPlaying && lastPositionRealtimeMs > 0L && sameMedia
                    && projectedPosition - newPosition > 1L && projectedPosition > 5L;
            // Example while playing: projected 120 and incoming 118 gives a gap of 2, so 120 is
            // kept. Incoming 119 is accepted, and any incoming value is accepted while the
            // projection is 5 or less.
            if (suspiciousBackwardJump) newPosition = projectedPosition;
        }

        // Missing values fall back to the projected position and the previous duration.
        long effectivePosition = newPosition >= 0L ? newPosition : projectedPosition;
        long effectiveDuration = newDuration >= 0L ? newDuration : lastDurationSeconds;
        lastPositionSeconds = Math.max(effectivePosition, 0L);
        lastDurationSeconds = Math.max(effectiveDuration, 0L);
        lastPositionRealtimeMs = nowRealtime;
        // Only trusted queue updates with a real position open the 60 s window that
        // shouldApplyPlayerProgress and the fallback above check.
        if (queueSourceTrusted && position >= 0) lastQueueProgressRealtimeMs = nowRealtime;

        renderPlaybackProgress();
        // Rearms the ticker so the next redraw comes one second after this update.
        restartProgressTicker();
    }

    /**
     * Adds whole elapsed seconds only while playing and after a sample exists; integer division
     * means 1999 ms adds 1. Example: position 100 recorded 2500 ms ago gives 102, or 101 if the
     * duration is 101.
     */
    private long getProjectedPlaybackPosition(long nowRealtime) {
        long projected = lastPositionSeconds;
        if (lastIsPlaying && lastPositionRealtimeMs > 0L) {
            long elapsedSeconds = Math.max(0L, (nowRealtime - lastPositionRealtimeMs) / 1000L);
            projected += elapsedSeconds;
        }
        if (lastDurationSeconds > 0L && projected > lastDurationSeconds) projected = lastDurationSeconds;
        return Math.max(projected, 0L);
    }

    private void clearPlaybackProgress() {
        lastPositionSeconds = 0L;
        lastDurationSeconds = 0L;
        lastPositionRealtimeMs = 0L;
        lastQueueProgressRealtimeMs = 0L;
        // A zero mark and empty key make the next update count as fresh media with no projection.
        lastProgressMediaKey = "";
        renderPlaybackProgress();
        mainHandler.removeCallbacks(progressTickerRunnable);
    }

    private void suppressPlayerProgressTemporarily() {
        // For the next 5 s, shouldApplyPlayerProgress returns false.
        suppressPlayerProgressUntilMs = SystemClock.elapsedRealtime() + 5000L;
    }

    private void clearPlayerProgressSuppression() {
        suppressPlayerProgressUntilMs = 0L;
    }

    /**
     * Player positions are rejected when negative, when the selected queue is known in queuesById,
     * within 60 s of queue progress, or inside the suppression window.
     */
    private boolean shouldApplyPlayerProgress(double position) {
        if (position < 0) return false;
        if (selectedQueueId != null && !selectedQueueId.isEmpty() && queuesById.containsKey(selectedQueueId)) return false;
        if (lastQueueProgressRealtimeMs > 0L
                && SystemClock.elapsedRealtime() - lastQueueProgressRealtimeMs < 60000L) return false;
        return SystemClock.elapsedRealtime() >= suppressPlayerProgressUntilMs;
    }

    private void renderPlaybackProgress() {
        // Returns quietly until the views exist.
        if (positionView == null || durationView == null || progressBar == null) return;

        long displayPosition = getProjectedPlaybackPosition(SystemClock.elapsedRealtime());
        if (displayPosition != lastRenderedProgressPosition) {
            positionView.setText(formatDuration(displayPosition));
            lastRenderedProgressPosition = displayPosition;
        }
        if (lastDurationSeconds != lastRenderedProgressDuration) {
            durationView.setText(formatDuration(lastDurationSeconds));
            lastRenderedProgressDuration = lastDurationSeconds;
        }

        if (lastDurationSeconds > 0L) {
            // Scales position to 0..1000. Example: 90 s of 240 s gives 90000 / 240 = 375; a
            // projection past the duration is capped at 1000.
            progressBar.setProgress((int) Math.min(1000L, displayPosition * 1000L / Math.max(1L, lastDurationSeconds)));
        } else {
            progressBar.setProgress(0);
        }
    }

    private void restartProgressTicker() {
        mainHandler.removeCallbacks(progressTickerRunnable);
        // Reposts only when something can advance, a known duration or playback, and only while
        // attached to a window, so a detached view stops the loop.
        if ((lastDurationSeconds > 0L || lastIsPlaying) && getWindowToken() != null) {
            mainHandler.postDelayed(progressTickerRunnable, 1000L);
        }
    }

    private void scheduleFocusedPlayerRefresh(long delayMs) {
        // A new lambda on each call; the selected player is checked when it runs, not when it is
        // scheduled, and a negative delay runs at once.
        mainHandler.postDelayed(() -> {
            if (selectedPlayerId != null && !selectedPlayerId.isEmpty()) {
                refreshSelectedPlayerState(true);
            }
        }, Math.max(0L, delayMs));
    }

    private long extractDurationSeconds(JSONObject playerObj, JSONObject mediaItem) {
        // A positive player duration wins; 0 or missing falls through to the media item, and -1
        // means neither has one.
        long duration = extractDurationSeconds(playerObj);
        if (duration > 0L) return duration;
        return extractDurationSeconds(mediaItem);
    }

    private String buildProgressMediaKey(JSONObject playerObj, JSONObject mediaItem) {
        // The first non-blank field on the player, else on the media item. An empty result is
        // treated as matching any media by updatePlaybackProgress.
        String playerMediaKey = optString(playerObj, "queue_item_id", "item_id", "media_item_id", "uri", "name", "title");
        if (!playerMediaKey.isEmpty()) return playerMediaKey;
        return optString(mediaItem, "queue_item_id", "item_id", "media_item_id", "uri", "name", "title");
    }

    private long extractDurationSeconds(JSONObject item) {
        if (item == null) return -1L;
        // "duration" is read before "duration_seconds", and 0 counts as a valid value here.
        long duration = normalizeSeconds(item.optDouble("duration", -1.0));
        if (duration >= 0) return duration;
        duration = normalizeSeconds(item.optDouble("duration_seconds", -1.0));
        if (duration >= 0) return duration;
        return -1L;
    }

    private long normalizeSeconds(double value) {
        if (Double.isNaN(value) || value < 0) return -1L;
        // Values above one million are taken as milliseconds, e.g. 1800000 becomes 1800 s; the
        // result is rounded half up, so 12.5 gives 13.
        if (value > 1000000D) value = value / 1000D;
        return Math.round(value);
    }

    private String formatDuration(long seconds) {
        // Example: 3725 gives "1:02:05", 65 gives "1:05", and zero or negative gives "0:00".
        // Locale.US keeps ASCII digits.
        if (seconds <= 0) return "0:00";
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    private JSONObject mergeJson(JSONObject primary, JSONObject secondary) {
        if (primary == null) return secondary;
        if (secondary == null) return primary;
        try {
            // Copies primary through a string round trip so the caller's object is left unchanged;
            // keys from secondary then overwrite matching keys. If either side is null, the other
            // is returned itself, and on any exception secondary alone is returned.
            JSONObject merged = new JSONObject(primary.toString());
            Iterator<String> keys = secondary.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                merged.put(key, secondary.opt(key));
            }
            return merged;
        } catch (Exception e) {
            return secondary;
        }
    }

    private String optString(JSONObject object, String... keys) {
        if (object == null) return "";
        for (String key : keys) {
            String value = object.optString(key, "");
            // The value is returned untrimmed even though blankness is tested after trimming.
            if (value != null && !value.trim().isEmpty()) return value;
        }
        return "";
    }

    private Object optScalar(JSONObject object, String... keys) {
        if (object == null) return null;
        for (String key : keys) {
            Object value = object.opt(key);
            // Numbers are returned as is and strings trimmed; booleans, objects and arrays are
            // skipped in favour of the next key.
            if (value instanceof Number) return value;
            if (value instanceof String) {
                String string = ((String) value).trim();
                if (!string.isEmpty()) return string;
            }
        }
        return null;
    }

    private String optScalarString(JSONObject object, String... keys) {
        Object value = optScalar(object, keys);
        return value == null ? "" : String.valueOf(value);
    }

    private String extractProvider(JSONObject object) {
        // Direct fields are tried first, then only the first provider_mappings entry, with its own
        // key order; empty if neither yields a value.
        String provider = optString(object, "provider_instance_id_or_domain", "provider_instance_or_domain",
                "provider_instance", "provider", "provider_domain", "provider_id");
        if (!provider.isEmpty()) return provider;
        JSONArray mappings = object != null ? object.optJSONArray("provider_mappings") : null;
        if (mappings != null && mappings.length() > 0) {
            JSONObject mapping = mappings.optJSONObject(0);
            return optString(mapping, "provider_instance", "provider_domain", "provider_id",
                    "provider_instance_id_or_domain", "provider_instance_or_domain");
        }
        return provider;
    }

    private String joinParts(List<String> parts, String separator) {
        if (parts == null || parts.isEmpty()) return "";
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            // Blank parts are skipped and the rest trimmed, e.g. ["A", " ", " B "] with " · "
            // gives "A · B".
            if (part == null || part.trim().isEmpty()) continue;
            if (builder.length() > 0) builder.append(separator);
            builder.append(part.trim());
        }
        return builder.toString();
    }

    private void addQueueDeleteCandidate(List<Object> candidates, Set<String> seen, Object value) {
        if (value == null) return;
        String token = String.valueOf(value).trim();
        // Deduplicated by string form, so 5 and "5" count as one and the first wins; numbers keep
        // their Number type, everything else becomes the trimmed string.
        if (token.isEmpty() || !seen.add(token)) return;
        if (value instanceof Number) {
            candidates.add(value);
            return;
        }
        candidates.add(token);
    }

    private List<Object> collectQueueDeleteCandidates(JSONObject queueItemObj, int index) {
        List<Object> candidates = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Order is the queue item's id, then the nested media item's id, then the index. Example:
        // queue_item_id "abc", media item_id 42 and index 3 give ["abc", 42, 3]; a negative index
        // is left out.
        addQueueDeleteCandidate(candidates, seen, optScalar(queueItemObj, "queue_item_id", "id", "item_id"));
        JSONObject mediaItem = queueItemObj != null ? queueItemObj.optJSONObject("media_item") : null;
        addQueueDeleteCandidate(candidates, seen, optScalar(mediaItem, "queue_item_id", "id", "item_id"));
        if (index >= 0) addQueueDeleteCandidate(candidates, seen, Integer.valueOf(index));
        return candidates;
    }

    private String resolveMediaType(JSONObject item, String fallbackType) {
        if (item == null) return normalizeMediaType(fallbackType);
        JSONObject mediaItem = item.optJSONObject("media_item");
        String nestedRawType = optString(mediaItem, "media_type", "type");
        String nestedMediaType = normalizeMediaType(nestedRawType);
        // Precedence is a supported nested type, then a supported own type. Next comes the
        // audiobook hint from author or narrator arrays or the uri, then the fallback; otherwise
        // the unsupported normalized own type.
        if (isSupportedCardMediaType(nestedMediaType)) return nestedMediaType;

        String rawType = optString(item, "media_type", "type");
        String mediaType = normalizeMediaType(rawType);
        if (!isSupportedCardMediaType(mediaType)) {
            JSONObject typedItem = mediaItem != null ? mediaItem : item;
            String uri = optString(typedItem, "uri").toLowerCase(Locale.ROOT);
            if (typedItem.optJSONArray("authors") != null || typedItem.optJSONArray("narrators") != null
                    || uri.contains("audiobook")) {
                return "audiobook";
            }
            if (!normalizeMediaType(fallbackType).isEmpty()) {
                return normalizeMediaType(fallbackType);
            }
        }
        return mediaType;
    }

    private String normalizeMediaType(String rawType) {
        if (rawType == null) return "";
        // Example: "Podcast-Episodes" becomes "podcast_episodes" and then "podcast_episode";
        // unlisted plurals are returned unchanged.
        String normalized = rawType.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        if ("audiobooks".equals(normalized)) return "audiobook";
        if ("podcasts".equals(normalized)) return "podcast";
        if ("podcast_episodes".equals(normalized)) return "podcast_episode";
        if ("tracks".equals(normalized)) return "track";
        if ("albums".equals(normalized)) return "album";
        if ("artists".equals(normalized)) return "artist";
        if ("playlists".equals(normalized)) return "playlist";
        return normalized;
    }

    private boolean isSupportedCardMediaType(String mediaType) {
        return "track".equals(mediaType)
                || "album".equals(mediaType)
                || "artist".equals(mediaType)
                || "playlist".equals(mediaType)
                || "radio".equals(mediaType)
                || "audiobook".equals(mediaType)
                || "podcast".equals(mediaType)
                || "podcast_episode".equals(mediaType);
    }

    private String buildProgressLabel(JSONObject item) {
        // Precedence is unavailable, completed, position with duration, percent, position only,
        // then not started. Example: 600 of 2400 s gives "25 % · 10:00 / 40:00".
        PlaybackStatus status = extractPlaybackStatus(item);
        if (!status.available) return "";
        if (status.completed) return "Abgeschlossen";
        if (status.positionSeconds > 0 && status.durationSeconds > 0) {
            return status.getRoundedPercent() + " % · " + formatDuration(status.positionSeconds)
                    + " / " + formatDuration(status.durationSeconds);
        }
        if (status.percent > 0) {
            return status.getRoundedPercent() + " % gehört";
        }
        if (status.positionSeconds > 0) {
            return "Bei " + formatDuration(status.positionSeconds);
        }
        return "Noch nicht begonnen";
    }

    private PlaybackStatus extractPlaybackStatus(JSONObject item) {
        PlaybackStatus status = new PlaybackStatus();
        if (item == null) return status;

        JSONObject mediaItem = item.optJSONObject("media_item");
        if (mediaItem != null && mediaItem != item) {
            // The nested item is read first, so the item's own fields overwrite its durations,
            // positions and percent.
            collectPlaybackStatus(mediaItem, status);
        }
        collectPlaybackStatus(item, status);
        if (status.completed) {
            status.percent = 100;
            return status;
        }
        // A known duration recomputes the percent from the position, overriding any reported
        // percent.
        if (status.durationSeconds > 0 && status.positionSeconds >= 0) {
            status.percent = Math.max(0, Math.min(100, status.positionSeconds * 100d / status.durationSeconds));
        }
        return status;
    }

    private void collectPlaybackStatus(JSONObject object, PlaybackStatus status) {
        if (object == null) return;
        collectDirectPlaybackStatus(object, status);
        // Sub-objects are read after the object's own fields and in this order, so the last one
        // carrying a value wins.
        collectDirectPlaybackStatus(object.optJSONObject("resume_point"), status);
        collectDirectPlaybackStatus(object.optJSONObject("resume"), status);
        collectDirectPlaybackStatus(object.optJSONObject("playback_progress"), status);
        collectDirectPlaybackStatus(object.optJSONObject("playback_state"), status);
        collectDirectPlaybackStatus(object.optJSONObject("progress"), status);
    }

    private void collectDirectPlaybackStatus(JSONObject object, PlaybackStatus status) {
        if (object == null) return;

        String[] completedKeys = {"fully_played", "is_played", "played", "completed", "is_completed", "finished", "is_finished"};
        for (String key : completedKeys) {
            // Any present key marks the status available; completed is OR-ed, so once true it is
            // never cleared.
            if (object.has(key) && !object.isNull(key)) {
                status.available = true;
                status.completed = status.completed || object.optBoolean(key, false);
            }
        }

        // Millisecond keys take precedence over second keys; a duration alone does not make the
        // status available.
        double durationMs = firstNumber(object, "duration_ms", "duration_milliseconds", "total_duration_ms");
        if (durationMs >= 0) {
            status.durationSeconds = Math.round(durationMs / 1000D);
        } else {
            double duration = firstNumber(object, "duration", "duration_seconds");
            if (duration >= 0) status.durationSeconds = normalizeSeconds(duration);
        }

        double positionMs = firstNumber(object, "resume_position_ms", "position_ms", "elapsed_time_ms", "playback_position_ms");
        if (positionMs >= 0) {
            status.available = true;
            status.positionSeconds = Math.round(positionMs / 1000D);
        } else {
            double position = firstNumber(object, "resume_position", "position", "elapsed_time", "elapsed_seconds",
                    "playback_position", "playback_position_seconds", "resume_position_seconds", "seconds_played", "last_position");
            if (position >= 0) {
                status.available = true;
                // A value far above the duration is treated as milliseconds.
                if (status.durationSeconds > 0 && position > status.durationSeconds * 5D
                        && position / 1000D <= status.durationSeconds * 1.1D) {
                    // Example: duration 3600 and position 1800000 exceed 18000 while 1800 stays
                    // within 3960, so the position becomes 1800 s.
                    position = position / 1000D;
                }
                status.positionSeconds = normalizeSeconds(position);
            }
        }

        String[] percentKeys = {"progress_percentage", "progress_percent", "progress_pct", "percent_complete", "percentage", "completion_percentage", "progress"};
        // A "progress" sub-object is ignored here because firstNumber only accepts numbers and
        // strings. Values in (0, 1] are fractions, so 0.42 becomes 42 and exactly 1 becomes 100;
        // anything else is clamped to 0..100.
        double percent = firstNumber(object, percentKeys);
        if (percent >= 0) {
            status.available = true;
            status.percent = Math.max(0, Math.min(100, percent > 0 && percent <= 1 ? percent * 100D : percent));
        }
    }

    /**
     * Unparseable strings fall through to the next key. -1 means none, so a stored negative number
     * looks absent to callers testing for >= 0.
     */
    private double firstNumber(JSONObject object, String... keys) {
        if (object == null) return -1;
        for (String key : keys) {
            if (object.has(key) && !object.isNull(key)) {
                Object raw = object.opt(key);
                if (raw instanceof Number) return ((Number) raw).doubleValue();
                if (raw instanceof String) {
                    try { return Double.parseDouble(((String) raw).trim()); } catch (Exception ignored) {}
                }
            }
        }
        return -1;
    }

    /**
     * -1 in each numeric field means unknown; available is set only by a completion flag, a
     * position or a percent.
     */
    private static class PlaybackStatus {
        boolean available = false;
        boolean completed = false;
        long positionSeconds = -1L;
        long durationSeconds = -1L;
        double percent = -1D;

        int getRoundedPercent() {
            // An unknown percent of -1 clamps to 0.
            return (int) Math.max(0, Math.min(100, Math.round(percent)));
        }

        int getProgressPermille() {
            if (completed) return 1000;
            if (percent < 0) return 0;
            // Example: 42.37 percent gives 424 permille; completion always gives 1000.
            return (int) Math.max(0, Math.min(1000, Math.round(percent * 10D)));
        }
    }
}
