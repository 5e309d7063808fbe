/*
 * Builds the Music Assistant tab's group-management dialog, works out a player's Home Assistant
 * media_player entity and queue target, and sends playback commands through MaClient with retry
 * paths between the queue and player endpoints. It also supplies view helpers for icon buttons,
 * single-line titles, a progress drawable and dialogs that keep the system bars hidden. Everything
 * shares the selection state held in fields: selectedPlayerId and selectedQueueId pick the command
 * targets, maPlayers and playersById describe the players, and lastIsPlaying decides which way a
 * failed toggle is retried. Each successful command or grouping change ends by scheduling a
 * refresh, so the dialog and the controls depend on that refresh to show the new state.
 */
package net.torravo.home.rustyhama.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Map;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.ha.HaClient;
import net.torravo.home.rustyhama.ma.MaClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicAssistantTab extends LinearLayout implements MaClient.MaConnectionListener, StatefulWidget {

    /**
     * Picks the title style: marquee scrolling in configureSingleLineText when true, end ellipsis
     * otherwise; restartMarquee does nothing when it is false.
     */
    private final boolean scrollTitles;
    private final MaClient maClient;

    /**
     * Player list walked by showGroupPopup; when it is null or empty the popup shows a toast and
     * does not open.
     */
    private JSONArray maPlayers;
    /**
     * Target of direct player commands and the player others are grouped to; when it is null or
     * empty, commands and the group popup stop with a toast.
     */
    private String selectedPlayerId;
    /**
     * Preferred over the player id by getSelectedQueueTarget, and the queue retried when a direct
     * player command fails.
     */
    private String selectedQueueId;
    /**
     * Lookup by player_id, used to read the selected player's sync and group-member fields.
     */
    private final Map<String, JSONObject> playersById;
    /**
     * Category id mapped to its header button; each createHeaderFilterButton call stores its
     * button here, and a second button for the same id replaces the first entry.
     */
    private final Map<String, TextView> filterButtons;

    /**
     * Label shown with the selected player in the group dialog; this default stays until another
     * value is assigned.
     */
    private String selectedPlayerName = "Player wählen";

    /**
     * Decides the retry when a queue play_pause fails: true retries with "pause", false with
     * "play".
     */
    private boolean lastIsPlaying;

    /**
     * Compared with each filter button's category id to colour it, so it must be non-null before
     * createHeaderFilterButton runs.
     */
    private String selectedCategory;

    private final HaClient haClient;

    /**
     * When true, refreshMaAuthToken copies the Home Assistant access token into maClient.
     */
    private final boolean useHaTokenForMa;

    private EditText searchInput;

    /**
     * Needs a selected player and a non-empty player list. Every other player that is available,
     * or already grouped to the selection, becomes a row whose tap either groups it or ungroups
     * it.
     */
    private void showGroupPopup() {
        if (selectedPlayerId == null || selectedPlayerId.isEmpty()) {
            Toast.makeText(getContext(), I18n.tr("Bitte zuerst einen Player wählen"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (maPlayers == null || maPlayers.length() == 0) {
            Toast.makeText(getContext(), I18n.tr("Keine Player verfügbar"), Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog window fills the screen, so the container's tap-to-dismiss covers the whole
        // area around the card.
        Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        android.view.Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#BB000000")));
            window.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                    android.view.WindowManager.LayoutParams.MATCH_PARENT);
        }

        android.widget.FrameLayout container = new android.widget.FrameLayout(getContext());
        container.setOnClickListener(v -> dialog.dismiss());

        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        // This empty listener consumes taps on the card so they do not reach the container and
        // close the dialog.
        card.setOnClickListener(v -> {
        });

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#E61A1A1A"));
        bg.setCornerRadius(dpToPx(16));
        card.setBackgroundDrawable(bg);
        card.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(14));

        TextView title = new TextView(getContext());
        title.setText(UITheme.createIconText("\ue32e", " Gruppe verwalten"));
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setPadding(0, 0, 0, dpToPx(12));
        card.addView(title);

        JSONObject selectedPlayer = playersById.get(selectedPlayerId);
        TextView selectedInfo = new TextView(getContext());
        selectedInfo.setText(UITheme.createIconText("\ue32a", " " + selectedPlayerName));
        selectedInfo.setTextColor(UITheme.accentColor);
        selectedInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        selectedInfo.setPadding(0, 0, 0, dpToPx(10));
        card.addView(selectedInfo);

        // A non-empty synced_to or active_group value that differs from the player's own id means
        // the selected player follows another player. Only in that case is the option to detach it
        // offered.
        String syncedTo = selectedPlayer != null
                ? optString(selectedPlayer, "synced_to", "active_group")
                : "";
        if (!syncedTo.isEmpty() && !selectedPlayerId.equals(syncedTo)) {
            TextView groupStatus = new TextView(getContext());
            groupStatus.setText(I18n.tr("Dieser Player ist aktuell Teil einer anderen Gruppe."));
            groupStatus.setTextColor(Color.parseColor("#FFCC80"));
            groupStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            groupStatus.setPadding(0, 0, 0, dpToPx(10));
            card.addView(groupStatus);

            TextView ungroupSelected = new TextView(getContext());
            ungroupSelected.setText(I18n.tr("DIESEN PLAYER TRENNEN"));
            ungroupSelected.setTextColor(Color.parseColor("#FF8A65"));
            ungroupSelected.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            ungroupSelected.setPadding(0, 0, 0, dpToPx(12));
            // Ungroups the selected player itself. On success the dialog closes and the data is
            // refreshed; on error the dialog stays open and only a toast appears.
            ungroupSelected.setOnClickListener(v -> maClient.ungroupPlayer(selectedPlayerId, new MaClient.MaCallback() {
                @Override
                public void onResult(JSONObject result) {
                    Toast.makeText(getContext(), I18n.tr("Player aus Gruppe entfernt"), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    refreshPlayersAndQueues();
                    schedulePostCommandRefresh();
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(getContext(), I18n.tr("Ungroup failed: ") + error, Toast.LENGTH_SHORT).show();
                }
            }));
            card.addView(ungroupSelected);
        }

        android.widget.ScrollView scroll = new android.widget.ScrollView(getContext());
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);

        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(320));
        card.addView(scroll, scrollLp);

        // Counts the rows actually added, so the empty-state text appears only when every player
        // was skipped.
        int rows = 0;

        for (int i = 0; i < maPlayers.length(); i++) {
            JSONObject player = maPlayers.optJSONObject(i);
            if (player == null) continue;

            String playerId = player.optString("player_id", "");
            // Entries without an id are skipped, and so is the selected player, since it cannot be
            // grouped with itself.
            if (playerId.isEmpty() || playerId.equals(selectedPlayerId)) {
                continue;
            }

            boolean isGrouped = isPlayerGroupedToSelected(player);
            // A missing "available" key counts as available.
            boolean available = player.optBoolean("available", true);

            // Offline players are hidden unless they are already grouped, so a grouped player can
            // still be removed. For example, available=false with synced_to equal to the selected
            // id gives a row labelled "(offline)" with the remove action.
            if (!available && !isGrouped) {
                continue;
            }

            rows++;

            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));

            GradientDrawable rowBg = new GradientDrawable();
            rowBg.setCornerRadius(dpToPx(10));
            // Grouped rows get a tinted background and an accent outline; other rows stay plain.
            rowBg.setColor(Color.parseColor(isGrouped ? "#1A2196F3" : "#222222"));
            if (isGrouped) {
                rowBg.setStroke(dpToPx(1), UITheme.accentColor);
            }
            row.setBackgroundDrawable(rowBg);

            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            rowLp.bottomMargin = dpToPx(6);
            row.setLayoutParams(rowLp);

            TextView stateIcon = new TextView(getContext());
            stateIcon.setTypeface(UITheme.getIconTypeface());
            stateIcon.setText(isGrouped ? "\ue32a" : "\ue32b");
            stateIcon.setTextColor(isGrouped ? UITheme.accentColor : Color.parseColor("#777777"));
            stateIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            stateIcon.setPadding(0, 0, dpToPx(10), 0);
            row.addView(stateIcon);

            TextView name = new TextView(getContext());
            // The label falls back from display_name to name to the raw player id.
            String displayName = player.optString("display_name", player.optString("name", playerId));
            if (!available) {
                displayName = displayName + " (offline)";
            }
            name.setText(displayName);
            name.setTextColor(Color.WHITE);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            name.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(name);

            TextView action = new TextView(getContext());
            action.setTypeface(UITheme.getIconTypeface());
            action.setText(isGrouped ? "\ue15b" : "\ue145");
            action.setTextColor(Color.parseColor(isGrouped ? "#FF6E6E" : "#7ED957"));
            action.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            row.addView(action);

            // isGrouped is captured when the row is built, so a tap acts on the state at that
            // moment. Success closes the dialog, so the next opening rebuilds the rows from
            // refreshed data.
            row.setOnClickListener(v -> {
                MaClient.MaCallback cb = new MaClient.MaCallback() {
                    @Override
                    public void onResult(JSONObject result) {
                        Toast.makeText(getContext(),
                                I18n.tr(isGrouped ? "Player removed" : "Player grouped"),
                                Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        refreshPlayersAndQueues();
                        schedulePostCommandRefresh();
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(getContext(), I18n.tr("Grouping failed: ") + error, Toast.LENGTH_SHORT).show();
                    }
                };
                if (isGrouped) {
                    maClient.ungroupPlayer(playerId, cb);
                } else {
                    // The candidate is grouped to the selected player, which is passed as the
                    // second argument.
                    maClient.groupPlayer(playerId, selectedPlayerId, cb);
                }
            });

            list.addView(row);
        }

        if (rows == 0) {
            TextView empty = new TextView(getContext());
            empty.setText(I18n.tr("Keine weiteren kompatiblen Player gefunden"));
            empty.setTextColor(Color.parseColor("#888888"));
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dpToPx(18), 0, dpToPx(18));
            list.addView(empty);
        }

        android.widget.FrameLayout.LayoutParams cardLp = new android.widget.FrameLayout.LayoutParams(
                dpToPx(350), android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
        // The card is 350dp wide and centred in the full-screen container.
        cardLp.gravity = Gravity.CENTER;
        container.addView(card, cardLp);

        dialog.setContentView(container);
        // Shown through showImmersiveDialog so the system bars stay hidden while the dialog is
        // open.
        showImmersiveDialog(dialog);
    }

    /**
     * Returns true when the candidate's synced_to or active_group equals the selected id, or when
     * the selected player lists the candidate among its group members. Example: selected "A" with
     * group_childs ["B"] makes candidate "B" grouped even if B has no synced_to.
     */
    private boolean isPlayerGroupedToSelected(JSONObject candidate) {
        if (candidate == null || selectedPlayerId == null || selectedPlayerId.isEmpty()) {
            return false;
        }
        String candidateId = candidate.optString("player_id", "");
        if (candidateId.isEmpty()) {
            return false;
        }
        if (selectedPlayerId.equals(optString(candidate, "synced_to", "active_group"))) {
            return true;
        }

        JSONObject selected = playersById.get(selectedPlayerId);
        if (selected == null) {
            return false;
        }

        // The member list is searched at the top level of the selected player first, then inside
        // its "state" object.
        return containsString(optArray(selected, "group_childs", "group_child_ids", "group_members"), candidateId)
                || containsString(optArray(selected.optJSONObject("state"), "group_childs", "group_child_ids", "group_members"), candidateId);
    }

    /**
     * Matches plain string elements, or object elements whose player_id, item_id or id equals the
     * value. For example, ["x", {"player_id":"B"}] contains "B". A null array or an empty value
     * gives false.
     */
    private boolean containsString(JSONArray array, String value) {
        if (array == null || value == null || value.isEmpty()) {
            return false;
        }
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
            JSONObject obj = array.optJSONObject(i);
            if (obj != null && value.equals(optString(obj, "player_id", "item_id", "id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries sources in order: a match from the Home Assistant state scan, a player_id that already
     * starts with "media_player.", entity keys in extra_data, then extra_data.player_data, then
     * state. Last comes active_source or provider_player_id, which need not be a media_player
     * entity. A null player gives "".
     */
    private String getHaEntityIdForPlayer(JSONObject player) {
        if (player == null) {
            return "";
        }

        // First, try to resolve the actual HA entity that reflects the Music Assistant player
        String resolved = findBestHaEntityId(player);
        if (!resolved.isEmpty()) {
            return resolved;
        }

        String playerId = player != null ? player.optString("player_id", "") : "";
        // For example, player_id "media_player.kitchen" is returned unchanged.
        if (playerId.startsWith("media_player.")) {
            return playerId;
        }

        JSONObject extraData = player != null ? player.optJSONObject("extra_data") : null;
        String extraEntityId = optString(extraData,
                "entity_id",
                "ha_entity_id",
                "home_assistant_entity_id");
        if (!extraEntityId.isEmpty()) {
            return extraEntityId;
        }

        JSONObject playerData = extraData != null ? extraData.optJSONObject("player_data") : null;
        String nestedPlayerDataEntityId = optString(playerData,
                "entity_id",
                "ha_entity_id",
                "home_assistant_entity_id");
        if (!nestedPlayerDataEntityId.isEmpty()) {
            return nestedPlayerDataEntityId;
        }

        JSONObject state = player != null ? player.optJSONObject("state") : null;
        String stateEntityId = optString(state,
                "entity_id",
                "ha_entity_id",
                "home_assistant_entity_id");
        if (!stateEntityId.isEmpty()) {
            return stateEntityId;
        }

        // Fallback: active_source or provider id
        String fallback = optString(player, "active_source", "provider_player_id");
        // Logs that none of the entity-id sources matched before returning the last fallback.
        Log.d("MusicAssistantTab", "getHaEntityIdForPlayer fallback player=" + player.optString("player_id", "") + " resolved=" + fallback);
        return fallback;
    }

    /**
     * Try to find the best HA media_player.* entity that corresponds to this Music Assistant player.
     * For each entity:
     * 1) match by `player_id` attribute
     * 2) match by friendly_name equality (case-insensitive); a `media_player.ma_*` entity is returned at once,
     *    otherwise the first other name match is kept as candidate
     * If nothing matches, return the provided HA entity id.
     */
    private String findBestHaEntityId(JSONObject player) {
        // The player's own entity id. One with the media_player.ma_ prefix is accepted without
        // scanning the states.
        String providerId = optString(player, "entity_id", "ha_entity_id", "home_assistant_entity_id");
        if (providerId.startsWith("media_player.ma_")) {
            // already explicitly an MA entity
            return providerId;
        }

        // The states snapshot is only reachable through MainActivity; in any other context the
        // provided id, possibly empty, is returned without a scan.
        if (!(getContext() instanceof net.torravo.home.rustyhama.MainActivity)) {
            return providerId;
        }
        net.torravo.home.rustyhama.MainActivity act = (net.torravo.home.rustyhama.MainActivity) getContext();
        Map<String, JSONObject> states = act.getLatestStatesSnapshot();

        String maPlayerId = optString(player, "player_id");
        String displayName = optString(player, "display_name", "name");

        String bestAnyEntity = "";

        // The first qualifying entity in the map's iteration order returns, so with several
        // matching names the order of the snapshot decides the result.
        for (Map.Entry<String, JSONObject> e : states.entrySet()) {
            String eid = e.getKey();
            if (eid == null || !eid.startsWith("media_player.")) continue;
            JSONObject st = e.getValue();
            JSONObject attrs = st != null ? st.optJSONObject("attributes") : null;
            if (attrs == null) continue;

            String mappedPlayerId = optString(attrs, "player_id", "mass_player_id", "music_assistant_player_id");
            // An empty MA player id never matches here, so such players can only be matched by
            // friendly name.
            if (!maPlayerId.isEmpty() && maPlayerId.equals(mappedPlayerId)) {
                Log.d("MusicAssistantTab", "findBestHaEntityId matched by player_id " + maPlayerId + " -> " + eid);
                return eid;
            }

            String fn = optString(attrs, "friendly_name");
            // The comparison ignores case, so "Kitchen" matches "kitchen".
            if (!displayName.isEmpty() && displayName.equalsIgnoreCase(fn)) {
                if (eid.startsWith("media_player.ma_")) {
                    Log.d("MusicAssistantTab", "findBestHaEntityId matched MA by name " + displayName + " -> " + eid);
                    return eid;
                } else if (bestAnyEntity.isEmpty()) {
                    // Only the first non-MA name match is kept; later ones are ignored.
                    bestAnyEntity = eid;
                }
            }
        }

        if (!bestAnyEntity.isEmpty()) {
            Log.d("MusicAssistantTab", "findBestHaEntityId matched generic by name " + displayName + " -> " + bestAnyEntity);
            return bestAnyEntity;
        }

        // nothing found => fallback to provided HA entity
        return providerId;
    }

    /**
     * Returns the queue id when set, otherwise the player id, and null when neither is set.
     */
    private String getSelectedQueueTarget() {
        if (selectedQueueId != null && !selectedQueueId.isEmpty()) {
            return selectedQueueId;
        }
        if (selectedPlayerId != null && !selectedPlayerId.isEmpty()) {
            return selectedPlayerId;
        }
        return null;
    }

    /**
     * Checks active_queue_id, queue_id and player_id on the player, then the nested active_queue
     * object, then extra_data.player_data; returns "" when none has a value or the player is null.
     */
    private String getQueueTargetForPlayer(JSONObject player) {
        if (player == null) {
            return "";
        }
        String queueTarget = optString(player, "active_queue_id", "queue_id", "player_id");
        if (!queueTarget.isEmpty()) {
            return queueTarget;
        }

        queueTarget = optString(player.optJSONObject("active_queue"), "queue_id", "active_queue_id");
        if (!queueTarget.isEmpty()) {
            return queueTarget;
        }

        JSONObject extraData = player.optJSONObject("extra_data");
        queueTarget = optString(extraData != null ? extraData.optJSONObject("player_data") : null,
                "active_queue_id",
                "queue_id");
        return queueTarget;
    }

    private void sendPlayerControlCommand(final String command, final boolean allowToggleFallback) {
        if (selectedPlayerId == null || selectedPlayerId.isEmpty()) {
            Toast.makeText(getContext(), I18n.tr("Bitte zuerst einen Player wählen"), Toast.LENGTH_SHORT).show();
            return;
        }

        // fallbackAlreadyTried is false, so a failed direct command may still be retried on the
        // selected queue.
        sendDirectPlayerControlCommand(command, allowToggleFallback, false);
    }

    /**
     * Runs a queue command with up to two recovery steps. Example: play_pause with both flags set
     * and lastIsPlaying true fails, so "pause" is sent to the queue with toggling off. If that
     * also fails, "pause" goes directly to the player, marked as already tried so it does not
     * return to the queue.
     */
    private void sendQueueControlCommand(final String queueId,
                                         final String command,
                                         final boolean allowToggleFallback,
                                         final boolean allowPlayerFallback) {
        // Called before every attempt, including each retry in the chain.
        suppressPlayerProgressTemporarily();
        maClient.queueCommand(queueId, command, new MaClient.MaCallback() {
            @Override
            public void onResult(JSONObject result) {
                schedulePostCommandRefresh();
            }

            @Override
            public void onError(String error) {
                if (allowToggleFallback && "play_pause".equals(command)) {
                    String fallbackCommand = lastIsPlaying ? "pause" : "play";
                    // The recursive call clears allowToggleFallback, so the toggle retry happens
                    // only once.
                    sendQueueControlCommand(queueId, fallbackCommand, false, allowPlayerFallback);
                    return;
                }

                if (allowPlayerFallback) {
                    // Passing true stops a failing player command from handing control back to the
                    // queue, which would otherwise loop between the two.
                    sendDirectPlayerControlCommand(command, allowToggleFallback, true);
                    return;
                }

                Toast.makeText(getContext(), I18n.tr("Control failed: ") + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sendDirectPlayerControlCommand(final String command,
                                                final boolean allowToggleFallback,
                                                final boolean fallbackAlreadyTried) {
        // Always targets selectedPlayerId; sendPlayerControlCommand checks that it is set before
        // calling.
        suppressPlayerProgressTemporarily();
        maClient.playerCommand(selectedPlayerId, command, new MaClient.MaCallback() {
            @Override
            public void onResult(JSONObject result) {
                schedulePostCommandRefresh();
            }

            @Override
            public void onError(String error) {
                if (!fallbackAlreadyTried && selectedQueueId != null && !selectedQueueId.isEmpty()) {
                    // The queue retry gets allowPlayerFallback=false, so a queue failure cannot
                    // come back to the player.
                    sendQueueControlCommand(selectedQueueId, command, allowToggleFallback, false);
                    return;
                }

                // After the last failed attempt, two focused refreshes are scheduled with delays
                // of 250 and 1200, then the error is shown.
                scheduleFocusedPlayerRefresh(250);
                scheduleFocusedPlayerRefresh(1200);
                Toast.makeText(getContext(), I18n.tr("Control failed: ") + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // UI Helper für kleine Aktions-Buttons
    private TextView createMiniActionBtn(String icon) {
        TextView btn = new TextView(getContext());
        btn.setTypeface(UITheme.getIconTypeface());
        btn.setText(icon);
        btn.setTextColor(UITheme.accentColor);
        // The base size of 26 is scaled by UITheme.uiScale; for example, a scale of 1.5 gives 39
        // sp.
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(26));
        btn.setGravity(Gravity.CENTER);
        btn.setMinWidth(dpToPx(58));
        btn.setMinHeight(dpToPx(52));
        btn.setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10));
        btn.setAlpha(0.9f);
        return btn;
    }

    private TextView createHeaderFilterButton(Context ctx, String icon, String categoryId) {
        TextView btn = new TextView(ctx);
        btn.setTypeface(UITheme.getIconTypeface());
        btn.setText(icon);
        // Only the colour at creation time is set here, from whether this category is the selected
        // one.
        btn.setTextColor(selectedCategory.equals(categoryId) ? UITheme.accentColor : Color.GRAY);
        // mainSp adds 18% on top of the scale: at uiScale 1 the size is 22 × 1.18 ≈ 25.96 sp.
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSp(22));
        btn.setGravity(Gravity.CENTER);
        btn.setMinWidth(dpToPx(42));
        btn.setMinHeight(dpToPx(42));
        btn.setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6));
        btn.setAlpha(0.9f);
        filterButtons.put(categoryId, btn);
        btn.setOnClickListener(v -> {
            setSelectedCategory(categoryId);
            // "home" always loads the start page. Other categories rerun the search only when the
            // trimmed query is non-empty; otherwise only the selection changes.
            if ("home".equals(categoryId)) {
                loadStartPage();
            } else if (!searchInput.getText().toString().trim().isEmpty()) {
                doSearch();
            }
        });
        return btn;
    }

    private TextView createControlBtn(String icon) {
        TextView btn = new TextView(getContext());
        // The icon goes through UITheme.createIconText with an empty label, unlike the other
        // buttons, which set the icon typeface directly.
        btn.setText(UITheme.createIconText(icon, ""));
        btn.setTextColor(UITheme.textColor);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(28));
        btn.setGravity(Gravity.CENTER);
        btn.setMinWidth(dpToPx(58));
        btn.setMinHeight(dpToPx(54));
        btn.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
        return btn;
    }

    /**
     * A marquee only runs while the view is selected, so selection is set now and again on a
     * posted message after the view is attached; a repeat limit of -1 scrolls without end.
     */
    private void configureSingleLineText(TextView textView) {
        textView.setSingleLine(true);
        if (scrollTitles) {
            textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            textView.setMarqueeRepeatLimit(-1);
            textView.setHorizontallyScrolling(true);
            textView.setSelected(true);
            textView.post(() -> textView.setSelected(true));
        } else {
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    private void restartMarquee(TextView textView) {
        if (!scrollTitles || textView == null) {
            return;
        }
        // Clearing selection and setting it again 80 later starts the marquee again from the
        // beginning, for example after the text changes.
        textView.setSelected(false);
        textView.postDelayed(() -> textView.setSelected(true), 80);
    }

    private void refreshMaAuthToken() {
        if (useHaTokenForMa && haClient != null) {
            // Copies the Home Assistant access token on every call, so the MA client uses the
            // current token.
            maClient.setAuthToken(haClient.getAccessToken());
        }
    }

    /**
     * Layer 0 is the track and layer 1 is the clipped accent bar. The background and progress ids
     * let a ProgressBar find each layer, and the ClipDrawable shows the bar from the left in
     * proportion to its level.
     */
    private Drawable createProgressDrawable() {
        GradientDrawable track = new GradientDrawable();
        track.setColor(Color.parseColor("#333333"));
        track.setCornerRadius(dpToPx(3));

        GradientDrawable progress = new GradientDrawable();
        progress.setColor(UITheme.accentColor);
        progress.setCornerRadius(dpToPx(3));

        ClipDrawable clip = new ClipDrawable(progress, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{track, clip});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        return layers;
    }

    private int getImmersiveUiFlags() {
        // On KitKat and newer one more flag bit is added to the shared set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | 4096;
        }

        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
    }

    private void reapplyImmersiveMode() {
        // Only an Activity context has a window whose decor view can take the flags; otherwise
        // nothing is changed.
        if (!(getContext() instanceof android.app.Activity)) {
            return;
        }
        android.app.Activity activity = (android.app.Activity) getContext();
        activity.getWindow().getDecorView().setSystemUiVisibility(getImmersiveUiFlags());
    }

    /**
     * The window is made non-focusable before showing and focusable again after the flags are
     * applied, so the dialog appears while its decor view gets the immersive flags. Immersive mode
     * is applied to the activity again now and on dismiss; this replaces any dismiss listener set
     * earlier.
     */
    private void showImmersiveDialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        android.view.Window window = dialog.getWindow();
        if (window != null) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        dialog.show();
        if (window != null) {
            window.getDecorView().setSystemUiVisibility(getImmersiveUiFlags());
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        reapplyImmersiveMode();
        dialog.setOnDismissListener(d -> reapplyImmersiveMode());
    }

    private int dpToPx(int dp) {
        // The result is truncated toward zero; at a density of 2.625, 3 dp gives 7.875, which
        // becomes 7 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private int getProgressTimeMinWidth(TextView timeView) {
        // Measures "00:00:00" in the view's own paint, rounds up and adds 4 dp, so a time of up to
        // that length fits in the same width.
        float width = timeView.getPaint().measureText("00:00:00");
        return (int) Math.ceil(width) + dpToPx(4);
    }

    private float sp(float base) {
        return base * UITheme.uiScale;
    }

    private float mainSp(float base) {
        return sp(base) * 1.18f;
    }

    /**
     * -1 in position, duration or percent means the value is unknown.
     */
    private static class PlaybackStatus {
        boolean available;
        boolean completed;
        long positionSeconds = -1;
        long durationSeconds = -1;
        double percent = -1;

        int getRoundedPercent() {
            // Clamps to 0..100, so unknown (-1) becomes 0 and 99.6 rounds to 100.
            return (int) Math.max(0, Math.min(100, Math.round(percent)));
        }

        int getProgressPermille() {
            // Completed playback always fills the bar. Otherwise the percent × 10 is clamped to
            // 0..1000; for example, 42.37 becomes round(423.7) = 424.
            if (completed) return 1000;
            if (percent < 0) return 0;
            return (int) Math.max(0, Math.min(1000, Math.round(percent * 10)));
        }
    }
}
