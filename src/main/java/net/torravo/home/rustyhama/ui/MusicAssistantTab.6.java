/*
 * Provides the Music Assistant tab's modal screens: a podcast episode browser, a play-or-enqueue
 * menu, a player picker and a queue popup, all driven through one MaClient. Episode loading runs
 * as a chain. It first uses episodes already embedded in the podcast object, then tries three
 * episode commands in a fixed order, then fetches the full item by its uri, and only after all of
 * these shows an error. The screens share the selected player id, the selected queue id and the
 * player list. Every client callback that changes views is posted to a main-looper handler. Each
 * dialog's views are passed through the load methods as arguments rather than stored in fields, so
 * each open dialog updates only its own views.
 */
package net.torravo.home.rustyhama.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.ma.MaClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides the dialogs, the tab keeps the selection state that decides which player or queue every
 * play, clear and queue command is sent to.
 */
public class MusicAssistantTab extends LinearLayout implements MaClient.MaConnectionListener, StatefulWidget {

    /**
     * Single client used for every command in this tab; play, clear and queue calls all go through
     * it.
     */
    private final MaClient maClient;

    /**
     * Backs the player picker; when null or empty the picker only shows a toast.
     */
    private JSONArray maPlayers;
    /**
     * Must be non-empty before the play options menu opens; also the key used to ask for the
     * active queue.
     */
    private String selectedPlayerId;
    /**
     * Preferred target for play commands; overwritten when an active-queue lookup returns a
     * non-empty queue_id.
     */
    private String selectedQueueId;
    /**
     * Keyed by player_id; the picker reads the chosen player from here, not from maPlayers.
     */
    private final Map<String, JSONObject> playersById;

    /**
     * Client results are posted here so view and selection changes happen on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Builds a full-screen dialog with a centred panel, then starts loading. The loading text is
     * visible and the list hidden until a populate call or the error handler swaps them.
     */
    private void showPodcastEpisodes(JSONObject podcast, String podcastName) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#BB000000")));
            // Both dimensions are -1 (MATCH_PARENT), so the root fills the screen and a tap
            // anywhere outside the panel reaches the dismiss listener.
            dialog.getWindow().setLayout(-1, -1);
        }

        FrameLayout root = new FrameLayout(getContext());
        root.setOnClickListener(v -> dialog.dismiss());

        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(VERTICAL);
        // Swallow clicks so tapping the panel does not dismiss the dialog
        panel.setOnClickListener(v -> {});

        GradientDrawable panelBackground = new GradientDrawable();
        panelBackground.setColor(Color.parseColor("#E61A1A1A"));
        panelBackground.setCornerRadius(dpToPx(16));
        panel.setBackgroundDrawable(panelBackground);
        panel.setPadding(dpToPx(18), dpToPx(18), dpToPx(18), dpToPx(14));

        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView title = new TextView(getContext());
        title.setText(UITheme.createIconText("\uf048", " " + podcastName));
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(18));
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(title);

        TextView allButton = new TextView(getContext());
        allButton.setText(I18n.tr("ALLE"));
        allButton.setTextColor(UITheme.accentColor);
        allButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(12));
        allButton.setGravity(Gravity.CENTER);
        allButton.setMinWidth(dpToPx(58));
        allButton.setMinHeight(dpToPx(44));
        // The all button offers the whole podcast for playback, using media type "podcast" rather
        // than a single episode.
        allButton.setOnClickListener(v -> showPlayOptions(podcast, "podcast", podcastName));
        header.addView(allButton);
        panel.addView(header);

        TextView loadingText = new TextView(getContext());
        loadingText.setText(I18n.tr("Lade Episoden..."));
        loadingText.setTextColor(Color.parseColor("#888888"));
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(13));
        loadingText.setGravity(Gravity.CENTER);
        loadingText.setPadding(0, dpToPx(18), 0, dpToPx(18));
        panel.addView(loadingText);

        // Hidden at first; populatePodcastEpisodeList makes it visible and hides the loading text.
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setVisibility(GONE);

        LinearLayout episodeContainer = new LinearLayout(getContext());
        episodeContainer.setOrientation(VERTICAL);
        scrollView.addView(episodeContainer);
        // Fixed 390 dp height, so a long episode list scrolls inside the panel instead of growing
        // the dialog.
        panel.addView(scrollView, new LinearLayout.LayoutParams(-1, dpToPx(390)));

        // 370 dp wide, with height -2 (WRAP_CONTENT), centred in the full-screen root.
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(dpToPx(370), -2);
        panelParams.gravity = Gravity.CENTER;
        root.addView(panel, panelParams);

        dialog.setContentView(root);
        // The dialog is shown before loading starts, so the loading text is on screen while
        // requests are pending.
        showImmersiveDialog(dialog);
        loadPodcastEpisodes(podcast, loadingText, scrollView, episodeContainer);
    }

    /**
     * Uses embedded episodes without a request when any exist. For example, a podcast object
     * carrying 12 episodes gives offset 0 and page size 12, so all 12 rows are drawn at once.
     */
    private void loadPodcastEpisodes(JSONObject podcast, TextView loadingText, ScrollView scrollView, LinearLayout episodeContainer) {
        JSONArray embeddedEpisodes = firstEpisodeArray(podcast);
        if (embeddedEpisodes != null && embeddedEpisodes.length() > 0) {
            populatePodcastEpisodeList(podcast, loadingText, scrollView, episodeContainer, embeddedEpisodes, 0, embeddedEpisodes.length(), false, null);
            return;
        }
        // Starts the command chain at the first command, offset 0 and limit 5, with the uri-detail
        // fallback enabled for when every command fails.
        loadPodcastEpisodesByCommand(podcast, loadingText, scrollView, episodeContainer, 0, 0, 5, true);
    }

    /**
     * Last resort after every episode command has failed: loads the full item by its uri and reads
     * episodes from that. With no podcast or no uri, it shows the error straight away.
     */
    private void loadPodcastDetailsFallback(JSONObject podcast, TextView loadingText, ScrollView scrollView, LinearLayout episodeContainer) {
        String uri = podcast != null ? podcast.optString("uri", "") : "";
        if (uri.isEmpty()) {
            showPodcastEpisodeLoadError(loadingText, scrollView);
            return;
        }

        JSONObject args = new JSONObject();
        try {
            // A string value under a fixed key is not expected to throw; the catch only satisfies
            // JSONException's checked signature.
            args.put("uri", uri);
        } catch (Exception ignored) {}

        maClient.callCommand("music/item_by_uri", args, new MaClient.MaCallback() {
            @Override
            public void onResult(JSONObject result) {
                JSONObject detailedPodcast = extractResultObject(result);
                // The detailed object may hold its episodes at top level or under "result";
                // firstEpisodeArray checks both.
                JSONArray episodes = firstEpisodeArray(detailedPodcast);
                if (episodes == null || episodes.length() == 0) {
                    // The error handler posts to the main thread itself, so it can be called
                    // directly from the callback.
                    showPodcastEpisodeLoadError(loadingText, scrollView);
                    return;
                }
                mainHandler.post(() -> populatePodcastEpisodeList(podcast, loadingText, scrollView, episodeContainer, episodes, 0, episodes.length(), false, null));
            }

            @Override
            public void onError(String error) {
                showPodcastEpisodeLoadError(loadingText, scrollView);
            }
        });
    }

    // Tries each known episode command in turn, falling back to the item details if all fail
    private void loadPodcastEpisodesByCommand(JSONObject podcast, TextView loadingText, ScrollView scrollView, LinearLayout episodeContainer, int commandIndex, int offset, int limit, boolean tryDetailFallback) {
        // Commands are tried in this order. Only onError moves to the next one. A successful reply
        // ends the chain even when it holds no episodes, and that reply is rendered as the empty
        // message.
        String[] commands = {"music/podcasts/episodes", "music/podcasts/podcast_episodes", "music/podcast_episodes"};
        // Past the last command: the detail fallback runs if enabled, otherwise the error text is
        // shown. For example, three errors on the first load lead to music/item_by_uri, while
        // three errors from the load-more path show the error.
        if (commandIndex >= commands.length) {
            if (tryDetailFallback) {
                loadPodcastDetailsFallback(podcast, loadingText, scrollView, episodeContainer);
            } else {
                showPodcastEpisodeLoadError(loadingText, scrollView);
            }
            return;
        }

        // The same argument object is sent to every command in the chain, since offset and limit
        // do not change between attempts.
        JSONObject args = buildPodcastEpisodeArgs(podcast, offset, limit);
        maClient.callCommand(commands[commandIndex], args, new MaClient.MaCallback() {
            @Override
            public void onResult(JSONObject result) {
                // Episodes are read under "items" first and, when that is missing or empty, under
                // "episodes".
                JSONArray episodes = extractResultArray(result, "items");
                if (episodes == null || episodes.length() == 0) {
                    episodes = extractResultArray(result, "episodes");
                }
                final JSONArray finalEpisodes = episodes;
                // A null array gives page size 0; populatePodcastEpisodeList then shows the
                // no-episodes message.
                mainHandler.post(() -> populatePodcastEpisodeList(podcast, loadingText, scrollView, episodeContainer, finalEpisodes, 0, finalEpisodes != null ? finalEpisodes.length() : 0, false, null));
            }

            @Override
            public void onError(String error) {
                // Recurses with the next index; with three commands the chain is at most three
                // requests deep before the fallback or the error.
                loadPodcastEpisodesByCommand(podcast, loadingText, scrollView, episodeContainer, commandIndex + 1, offset, limit, tryDetailFallback);
            }
        });
    }

    /**
     * Appends a loading row, then reruns the command chain with offset 0, limit 50 and no detail
     * fallback. The populate call clears the container, which removes that loading row again.
     */
    private void loadMorePodcastEpisodes(JSONObject podcast, TextView loadingText, ScrollView scrollView, LinearLayout episodeContainer, int offset) {
        TextView loadingMore = new TextView(getContext());
        loadingMore.setText(I18n.tr("Lade weitere Episoden..."));
        loadingMore.setTextColor(Color.parseColor("#888888"));
        loadingMore.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(13));
        loadingMore.setGravity(Gravity.CENTER);
        loadingMore.setPadding(0, dpToPx(12), 0, dpToPx(12));
        episodeContainer.addView(loadingMore);

        loadPodcastEpisodesByCommand(podcast, loadingText, scrollView, episodeContainer, 0, 0, 50, false);
    }

    /**
     * Clamps paging values, so offset -3 and limit 0 become offset 0 and limit 1. The provider is
     * written under both key spellings so that whichever name a command reads is filled.
     */
    private JSONObject buildPodcastEpisodeArgs(JSONObject podcast, int offset, int limit) {
        JSONObject args = new JSONObject();
        try {
            String itemId = optString(podcast, "item_id", "id");
            String provider = extractProvider(podcast);
            // An empty id or provider is left out of the arguments rather than sent as an empty
            // string.
            if (!itemId.isEmpty()) args.put("item_id", itemId);
            if (!provider.isEmpty()) {
                args.put("provider_instance_id_or_domain", provider);
                args.put("provider_instance_or_domain", provider);
            }
            args.put("limit", Math.max(1, limit));
            args.put("offset", Math.max(0, offset));
            args.put("in_library_only", false);
        } catch (Exception ignored) {}
        return args;
    }

    /**
     * Checks four key names in order at top level, then the same names inside a nested "result"
     * object. The object may be null, and a missing "result" passes null on to optArray.
     */
    private JSONArray firstEpisodeArray(JSONObject object) {
        JSONArray array = optArray(object, "episodes", "podcast_episodes", "podcastEpisodes", "items");
        if (array != null) return array;
        JSONObject result = object != null ? object.optJSONObject("result") : null;
        return optArray(result, "episodes", "podcast_episodes", "podcastEpisodes", "items");
    }

    /**
     * Posts to the main thread, so it is safe to call from any client callback. It reuses the
     * loading text as the error message and hides the list.
     */
    private void showPodcastEpisodeLoadError(TextView loadingText, ScrollView scrollView) {
        mainHandler.post(() -> {
            loadingText.setText(I18n.tr("Episoden konnten nicht geladen werden"));
            loadingText.setVisibility(VISIBLE);
            scrollView.setVisibility(GONE);
        });
    }

    /**
     * Always clears the container first, so each call replaces the list instead of appending to
     * it. It touches views directly and must run on the UI thread; the network callers post to it.
     */
    private void populatePodcastEpisodeList(JSONObject podcast, TextView loadingText, ScrollView scrollView, LinearLayout episodeContainer, JSONArray episodes, int offset, int pageSize, boolean hasMore, Runnable loadMore) {
        episodeContainer.removeAllViews();
        loadingText.setVisibility(GONE);
        scrollView.setVisibility(VISIBLE);

        if (episodes == null || episodes.length() == 0) {
            TextView empty = new TextView(getContext());
            empty.setText(I18n.tr("Keine Episoden gefunden"));
            empty.setTextColor(Color.parseColor("#888888"));
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(13));
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dpToPx(18), 0, dpToPx(18));
            episodeContainer.addView(empty);
            return;
        }

        int start = Math.max(0, offset);
        // Draws the window from start to start plus page size, capped at the array length. For
        // example, 12 episodes with offset 10 and page size 5 gives end min(12, 15) = 12, so rows
        // 10 and 11 are drawn.
        int end = Math.min(episodes.length(), start + Math.max(1, pageSize));
        for (int i = start; i < end; i++) {
            JSONObject episode = episodes.optJSONObject(i);
            // Entries that are not JSON objects are skipped without a row.
            if (episode != null) episodeContainer.addView(createPodcastEpisodeRow(podcast, episode));
        }

        // The button appears only when more pages are flagged and a loader is supplied.
        if (hasMore && loadMore != null) {
            TextView loadMoreButton = new TextView(getContext());
            loadMoreButton.setText(I18n.tr("WEITERE EPISODEN LADEN"));
            loadMoreButton.setTextColor(UITheme.accentColor);
            loadMoreButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(12));
            loadMoreButton.setGravity(Gravity.CENTER);
            loadMoreButton.setMinHeight(dpToPx(46));
            loadMoreButton.setPadding(0, dpToPx(8), 0, dpToPx(8));
            loadMoreButton.setOnClickListener(v -> loadMore.run());
            episodeContainer.addView(loadMoreButton);
        }
    }

    /**
     * Builds one tappable row: an icon, a two-line title and a one-line subtitle. Played episodes
     * get an accent border and a different icon.
     */
    private View createPodcastEpisodeRow(JSONObject podcast, JSONObject episode) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dpToPx(10), dpToPx(9), dpToPx(10), dpToPx(9));

        GradientDrawable rowBg = new GradientDrawable();
        rowBg.setCornerRadius(dpToPx(10));
        rowBg.setColor(Color.parseColor("#222222"));
        // An episode counts as played if any of fully_played, is_played or played is true; missing
        // keys count as false.
        if (episode.optBoolean("fully_played", false) || episode.optBoolean("is_played", false) || episode.optBoolean("played", false)) {
            rowBg.setStroke(dpToPx(1), UITheme.accentColor);
        }
        row.setBackgroundDrawable(rowBg);

        LayoutParams rowParams = new LayoutParams(-1, -2);
        rowParams.bottomMargin = dpToPx(7);
        row.setLayoutParams(rowParams);

        TextView icon = new TextView(getContext());
        icon.setTypeface(UITheme.getIconTypeface());
        // The icon follows the same three-flag played test as the border.
        icon.setText(episode.optBoolean("fully_played", false) || episode.optBoolean("is_played", false) || episode.optBoolean("played", false) ? "\ue86c" : "\ue037");
        icon.setTextColor(UITheme.accentColor);
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(21));
        icon.setGravity(Gravity.CENTER);
        icon.setMinWidth(dpToPx(38));
        row.addView(icon);

        LinearLayout textCol = new LinearLayout(getContext());
        textCol.setOrientation(VERTICAL);
        textCol.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        TextView name = new TextView(getContext());
        // The title falls back from name to title to uri.
        name.setText(optString(episode, "name", "title", "uri"));
        name.setTextColor(Color.WHITE);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(14));
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        textCol.addView(name);

        String metaText = buildEpisodeSubtitle(podcast, episode);
        TextView meta = new TextView(getContext());
        meta.setText(metaText);
        meta.setTextColor(Color.parseColor("#999999"));
        meta.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(11));
        meta.setSingleLine(true);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        textCol.addView(meta);
        row.addView(textCol);

        // Tapping the row offers this single episode for playback with media type
        // "podcast_episode".
        row.setOnClickListener(v -> showPlayOptions(episode, "podcast_episode", optString(episode, "name", "title", "uri")));
        return row;
    }

    /**
     * Joins the non-empty parts with " · " in this order: progress, duration, release date,
     * podcast name.
     */
    private String buildEpisodeSubtitle(JSONObject podcast, JSONObject episode) {
        ArrayList<String> bits = new ArrayList<>();
        String progress = buildProgressLabel(episode);
        if (!progress.isEmpty()) bits.add(progress);

        long duration = extractDurationSeconds(episode);
        String durationText = formatDuration(duration);
        // A formatted duration of "0:00" is left out, so a zero or missing duration adds no part.
        if (!"0:00".equals(durationText)) bits.add(durationText);

        String date = optString(episode, "release_date", "date", "publish_date");
        // Only dates of at least ten characters are kept, cut to their first ten, so a longer
        // timestamp keeps just its leading date part.
        if (!date.isEmpty() && date.length() >= 10) bits.add(date.substring(0, 10));

        String podcastName = optString(podcast, "name", "title");
        if (!podcastName.isEmpty()) bits.add(podcastName);

        return joinParts(bits, " · ");
    }

    /**
     * Needs a selected player. Sends to the known queue id when there is one, otherwise to the
     * player id.
     */
    private void showPlayOptions(final JSONObject item, final String mediaType, final String name) {
        if (selectedPlayerId == null || selectedPlayerId.isEmpty()) {
            Toast.makeText(getContext(), I18n.tr("Bitte zuerst einen Player wählen"), Toast.LENGTH_SHORT).show();
            return;
        }

        // Prefer the known queue id, otherwise address the player directly
        final String targetId = (selectedQueueId != null && !selectedQueueId.isEmpty())
            ? selectedQueueId : selectedPlayerId;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(name);

        builder.setItems(new String[]{I18n.tr("Jetzt abspielen"), I18n.tr("Zur Warteschlange hinzufügen")}, (d, which) -> {
            // List position 0 maps to "replace" and position 1 to "add"; the success toast uses
            // the same index.
            String option = (which == 0) ? "replace" : "add";
            maClient.playMedia(targetId, item, option, new MaClient.MaCallback() {
                @Override
                public void onResult(JSONObject result) {
                    String msg = I18n.tr((which == 0) ? "Wird abgespielt" : "Zur Warteschlange hinzugefügt");
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                    // After a successful play command, a refresh is scheduled so the displayed
                    // state catches up.
                    schedulePostCommandRefresh();
                }
                @Override
                public void onError(String error) {
                    Toast.makeText(getContext(), I18n.tr("Error: ") + error, Toast.LENGTH_SHORT).show();
                }
            });
        });

        showImmersiveDialog(builder.create());
    }

    /**
     * Fills names and ids as parallel arrays indexed like maPlayers, so the position the user
     * picks maps straight back to an id.
     */
    private void showPlayerSelector() {
        if (maPlayers == null || maPlayers.length() == 0) {
            Toast.makeText(getContext(), I18n.tr("Keine Player verfügbar"), Toast.LENGTH_SHORT).show();
            return;
        }

        final String[] names = new String[maPlayers.length()];
        final String[] ids = new String[maPlayers.length()];
        // Stays -1 when the current player is not in the list, so no entry is preselected.
        int currentIndex = -1;

        for (int i = 0; i < maPlayers.length(); i++) {
            JSONObject player = maPlayers.optJSONObject(i);
            if (player != null) {
                ids[i] = player.optString("player_id", "");
                // The label falls back from display_name to name to the player id.
                String name = player.optString("display_name", player.optString("name", ids[i]));
                // A missing available flag defaults to true, so only an explicit false adds the
                // offline mark.
                if (!player.optBoolean("available", true)) {
                    name += " (offline)";
                }
                names[i] = name;

                if (ids[i].equals(selectedPlayerId)) {
                    currentIndex = i;
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(I18n.tr("Player wählen"));
        builder.setSingleChoiceItems(names, currentIndex, (dialog, which) -> {
            // If the picked id is not in playersById, the selection is ignored, but the dialog is
            // still dismissed.
            JSONObject selectedPlayer = playersById.get(ids[which]);
            if (selectedPlayer != null) {
                // Order matters: progress is suppressed and the bar reset before the new player is
                // applied, and a focused refresh follows 500 ms later.
                suppressPlayerProgressTemporarily();
                resetPlayerBar();
                applySelectedPlayer(selectedPlayer, true);
                scheduleFocusedPlayerRefresh(500);
            }
            dialog.dismiss();
        });
        showImmersiveDialog(builder.create());
    }

    /**
     * Opens a queue dialog built the same way as the episode dialog. It bails out with a toast
     * when there is no queue target.
     */
    private void showQueuePopup() {
        String targetId = getSelectedQueueTarget();
        if (targetId == null || targetId.isEmpty()) {
            Toast.makeText(getContext(), I18n.tr("Keine Warteschlange verfügbar"), Toast.LENGTH_SHORT).show();
            return;
        }

        // Holder so the resolved queue id can be updated from callbacks
        final String[] queueTargetRef = {targetId};

        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#BB000000")));
            dialog.getWindow().setLayout(-1, -1);
        }

        FrameLayout root = new FrameLayout(getContext());
        root.setOnClickListener(v -> dialog.dismiss());

        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(VERTICAL);
        panel.setOnClickListener(v -> {});

        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(Color.parseColor("#E61A1A1A"));
        panelBg.setCornerRadius(dpToPx(16));
        panel.setBackgroundDrawable(panelBg);
        panel.setPadding(dpToPx(18), dpToPx(18), dpToPx(18), dpToPx(14));

        LinearLayout headerRow = new LinearLayout(getContext());
        headerRow.setOrientation(HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView title = new TextView(getContext());
        title.setText(UITheme.createIconText("\ue03d", " " + I18n.tr("Warteschlange")));
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        headerRow.addView(title);

        TextView clearBtn = new TextView(getContext());
        clearBtn.setText(I18n.tr("LEEREN"));
        clearBtn.setTextColor(Color.parseColor("#FF8A65"));
        clearBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        clearBtn.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));
        headerRow.addView(clearBtn);
        panel.addView(headerRow);

        TextView loadingQueueText = new TextView(getContext());
        loadingQueueText.setText(I18n.tr("Lade Warteschlange…"));
        loadingQueueText.setTextColor(Color.parseColor("#888888"));
        loadingQueueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        loadingQueueText.setGravity(Gravity.CENTER);
        loadingQueueText.setPadding(0, dpToPx(18), 0, dpToPx(18));
        panel.addView(loadingQueueText);

        ScrollView sv = new ScrollView(getContext());
        sv.setVisibility(GONE);
        LinearLayout queueContainer = new LinearLayout(getContext());
        queueContainer.setOrientation(VERTICAL);
        sv.addView(queueContainer);
        // Fixed 360 dp height, so long queues scroll inside the 350 dp panel.
        panel.addView(sv, new LinearLayout.LayoutParams(-1, dpToPx(360)));

        // Clears using the current id in the holder. On success it reloads the popup and schedules
        // a refresh; on error it only shows a toast.
        clearBtn.setOnClickListener(v -> maClient.clearQueue(queueTargetRef[0], new MaClient.MaCallback() {
            @Override
            public void onResult(JSONObject result) {
                Toast.makeText(getContext(), I18n.tr("Warteschlange geleert"), Toast.LENGTH_SHORT).show();
                loadQueuePopupContent(queueTargetRef[0], loadingQueueText, sv, queueContainer);
                schedulePostCommandRefresh();
            }
            @Override
            public void onError(String error) {
                Toast.makeText(getContext(), I18n.tr("Clear failed: ") + error, Toast.LENGTH_SHORT).show();
            }
        }));

        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(dpToPx(350), -2);
        panelParams.gravity = Gravity.CENTER;
        root.addView(panel, panelParams);

        dialog.setContentView(root);
        showImmersiveDialog(dialog);

        // The resolve step runs after the dialog is shown, so the loading text stays visible until
        // the queue content arrives.
        resolveQueueTargetAndLoad(queueTargetRef, loadingQueueText, sv, queueContainer);
    }

    /**
     * Skips the lookup when no player is selected or the client is not authenticated. Otherwise it
     * asks for the player's active queue first. Content is always loaded in the end, with the
     * original target on error or when no queue_id comes back.
     */
    private void resolveQueueTargetAndLoad(String[] queueTargetRef, TextView loadingText, ScrollView sv, LinearLayout container) {
        if (selectedPlayerId == null || selectedPlayerId.isEmpty() || !maClient.isAuthenticated()) {
            loadQueuePopupContent(queueTargetRef[0], loadingText, sv, container);
            return;
        }

        loadingText.setText(I18n.tr("Lade Warteschlange…"));
        maClient.getActiveQueue(selectedPlayerId, new MaClient.MaCallback() {
            @Override
            public void onResult(JSONObject result) {
                JSONObject queue = extractResultObject(result);
                // The cache and selection updates run on the main thread, so selectedQueueId is
                // only written from the UI thread here.
                mainHandler.post(() -> {
                    if (queue != null) {
                        cacheQueue(queue);
                        String cachedQueueId = queue.optString("queue_id", "");
                        // An empty queue_id leaves both the selection and the holder unchanged.
                        if (!cachedQueueId.isEmpty()) {
                            selectedQueueId = cachedQueueId;
                            queueTargetRef[0] = cachedQueueId;
                        }
                    }
                    loadQueuePopupContent(queueTargetRef[0], loadingText, sv, container);
                });
            }

            @Override
            public void onError(String error) {
                mainHandler.post(() -> loadQueuePopupContent(queueTargetRef[0], loadingText, sv, container));
            }
        });
    }

}
