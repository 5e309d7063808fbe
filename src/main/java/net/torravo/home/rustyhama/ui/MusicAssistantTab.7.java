/*
 * Builds two pop-ups for a Music Assistant tab: one that hands the selected player's queue to
 * another player, and one that lists the current queue with per-item delete buttons. The transfer
 * path runs showTransferPopup → transferQueueToPlayer → transferQueueToPlayerViaMa →
 * finishQueueTransfer, which switches the selected player and schedules refreshes. The queue path
 * runs loadQueuePopupContent → populateQueueList → deleteQueueItemWithFallback, which reloads the
 * list after a successful delete. MaClient callbacks are posted to the main-thread handler before
 * views are touched. The methods share selectedPlayerId, selectedPlayerName, selectedQueueId,
 * maPlayers and queuesById.
 */
package net.torravo.home.rustyhama.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.ma.MaClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicAssistantTab extends LinearLayout implements MaClient.MaConnectionListener, StatefulWidget {
	private final MaClient maClient;
	/**
	 * Bound to the main looper, so work posted here may touch views safely from MaClient
	 * callbacks.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Queue state objects keyed by queue id; populateQueueList reads their "current_item" to
	 * decide which row to highlight.
	 */
	private final Map<String, JSONObject> queuesById;

	/**
	 * Acts as the transfer source and is left out of the target list; finishQueueTransfer replaces
	 * it with the target player's id.
	 */
	private String selectedPlayerId;
	private String selectedPlayerName = "Player wählen";
	/**
	 * Player objects; each is read for "player_id", "available", "display_name" and "name".
	 */
	private JSONArray maPlayers;

	private TextView playerNameView;

	/**
	 * Cleared to null after a transfer; populateQueueList uses it as the fallback key into
	 * queuesById.
	 */
	private String selectedQueueId;

	private void showTransferPopup() {
		// Both guards show a toast and return before any dialog is built, so the dialog always has
		// a source player and a non-empty player list.
		if (selectedPlayerId == null || selectedPlayerId.isEmpty()) {
			Toast.makeText(getContext(), I18n.tr("Bitte zuerst einen Player wählen"), Toast.LENGTH_SHORT).show();
			return;
		}

		if (maPlayers == null || maPlayers.length() == 0) {
			Toast.makeText(getContext(), I18n.tr("Keine Player verfügbar"), Toast.LENGTH_SHORT).show();
			return;
		}

		Dialog dialog = new Dialog(getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#BB000000")));
			// -1 is MATCH_PARENT, so the dimmed backdrop covers the whole screen.
			window.setLayout(-1, -1);
		}

		FrameLayout root = new FrameLayout(getContext());
		// Tapping the backdrop outside the panel closes the dialog.
		root.setOnClickListener(v -> dialog.dismiss());

		LinearLayout panel = new LinearLayout(getContext());
		panel.setOrientation(1);
		// The empty listener consumes taps on the panel so they do not reach root and close the
		// dialog.
		panel.setOnClickListener(v -> {
		});
		GradientDrawable panelBg = new GradientDrawable();
		panelBg.setColor(Color.parseColor("#E61A1A1A"));
		panelBg.setCornerRadius(dpToPx(16));
		panel.setBackgroundDrawable(panelBg);
		panel.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(14));

		TextView title = new TextView(getContext());
		title.setText(UITheme.createIconText("\ue80d", " " + I18n.tr("Warteschlange übergeben")));
		title.setTextColor(-1);
		title.setTextSize(2, sp(18f));
		title.setPadding(0, 0, 0, dpToPx(12));
		panel.addView(title);

		TextView subtitle = new TextView(getContext());
		subtitle.setText(I18n.tr("Source: ") + selectedPlayerName);
		subtitle.setTextColor(Color.parseColor("#AAAAAA"));
		subtitle.setTextSize(2, sp(13f));
		subtitle.setPadding(0, 0, 0, dpToPx(10));
		panel.addView(subtitle);

		ScrollView scrollView = new ScrollView(getContext());
		LinearLayout list = new LinearLayout(getContext());
		list.setOrientation(1);
		scrollView.addView(list);
		// The list area is fixed at 320dp high, whatever the number of players; longer lists
		// scroll.
		LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(-1, dpToPx(320));
		panel.addView(scrollView, scrollLp);

		boolean hasTarget = false;
		for (int i = 0; i < maPlayers.length(); i++) {
			JSONObject player = maPlayers.optJSONObject(i);
			if (player == null) {
				continue;
			}
			String pid = player.optString("player_id", "");
			// Skips players with no id, the source player itself, and players whose "available" is
			// false; a player without an "available" key counts as available.
			if (pid.isEmpty() || pid.equals(selectedPlayerId) || !player.optBoolean("available", true)) {
				continue;
			}

			hasTarget = true;
			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(0);
			row.setGravity(16);
			row.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
			GradientDrawable rowBg = new GradientDrawable();
			rowBg.setCornerRadius(dpToPx(10));
			rowBg.setColor(Color.parseColor("#222222"));
			row.setBackgroundDrawable(rowBg);
			LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
			rowLp.bottomMargin = dpToPx(7);
			row.setLayoutParams(rowLp);

			TextView icon = new TextView(getContext());
			icon.setTypeface(UITheme.getIconTypeface());
			icon.setText(I18n.tr("\ue80d"));
			icon.setTextColor(UITheme.accentColor);
			icon.setTextSize(2, sp(21f));
			icon.setPadding(0, 0, dpToPx(10), 0);
			row.addView(icon);

			TextView name = new TextView(getContext());
			// Label falls back from "display_name" to "name" to the raw id.
			name.setText(player.optString("display_name", player.optString("name", pid)));
			name.setTextColor(-1);
			name.setTextSize(2, sp(15f));
			name.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
			row.addView(name);

			// Each row captures its own player object; the dialog closes before the transfer
			// starts.
			row.setOnClickListener(v -> {
				dialog.dismiss();
				transferQueueToPlayer(player);
			});
			list.addView(row);
		}

		// Shown when every entry was filtered out, for example when the only available player is
		// the source.
		if (!hasTarget) {
			TextView empty = new TextView(getContext());
			empty.setText(I18n.tr("Kein anderer verfügbarer Player gefunden"));
			empty.setTextColor(Color.parseColor("#888888"));
			empty.setTextSize(2, sp(13f));
			empty.setGravity(17);
			empty.setPadding(0, dpToPx(18), 0, dpToPx(18));
			list.addView(empty);
		}

		// Panel is 350dp wide, wraps its height and is centred (gravity 17 is CENTER).
		FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(dpToPx(350), -2);
		panelLp.gravity = 17;
		root.addView(panel, panelLp);
		dialog.setContentView(root);
		showImmersiveDialog(dialog);
	}

	private void transferQueueToPlayer(JSONObject targetPlayer) {
		String targetPlayerId = targetPlayer != null ? targetPlayer.optString("player_id", "") : "";
		// A missing or empty target id ends the flow silently; otherwise the command chain starts
		// at index 0.
		if (targetPlayerId.isEmpty()) {
			return;
		}
		transferQueueToPlayerViaMa(targetPlayer, 0);
	}

	/**
	 * Walks the commands array by index: a non-optimistic error retries with commandIndex + 1, and
	 * an index past the end shows the "unavailable" toast. With one command, a plain error goes to
	 * index 1 and ends there.
	 */
	private void transferQueueToPlayerViaMa(JSONObject targetPlayer, int commandIndex) {
		String[] commands = new String[] { "player_queues/transfer" };

		if (commandIndex >= commands.length) {
			Toast.makeText(getContext(), I18n.tr("Übergabe nicht verfügbar"), Toast.LENGTH_SHORT).show();
			return;
		}

		// Moves from the queue of the current selection to the target player's queue; auto_play
		// asks the target to start playing.
		String sourceQueueId = getSelectedQueueTarget();
		String targetPlayerId = targetPlayer.optString("player_id", "");
		String targetQueueId = getQueueTargetForPlayer(targetPlayer);
		JSONObject args = new JSONObject();
		try {
			args.put("source_queue_id", sourceQueueId);
			args.put("target_queue_id", targetQueueId);
			args.put("auto_play", true);
		} catch (Exception ignored) {
		}
		Log.d("MusicAssistantTab", "transferQueueToPlayerViaMa command=" + commands[commandIndex] + " args=" + args);
		maClient.callCommand(commands[commandIndex], args, new MaClient.MaCallback() {
			@Override
			public void onResult(JSONObject result) {
				mainHandler.post(() -> {
					Log.d("MusicAssistantTab", "transferQueueToPlayerViaMa success command=" + commands[commandIndex] + " result=" + result);
					// true marks a confirmed transfer, which gets the "transferred" toast and the
					// short 150ms delay.
					finishQueueTransfer(targetPlayer, true);
				});
			}

			@Override
			public void onError(String error) {
				Log.w("MusicAssistantTab", "transferQueueToPlayerViaMa error command=" + commands[commandIndex] + " error=" + error);
				// Some errors may arrive although the transfer went through; treat them as success
				if ("player_queues/transfer".equals(commands[commandIndex]) && isOptimisticallySuccessfulTransferError(error)) {
					mainHandler.post(() -> {
						Log.w("MusicAssistantTab", "transferQueueToPlayerViaMa treating ambiguous error as optimistic success");
						// false gives the "being transferred" toast and a 1200ms delay before the
						// view switches to the target.
						finishQueueTransfer(targetPlayer, false);
					});
					return;
				}
				transferQueueToPlayerViaMa(targetPlayer, commandIndex + 1);
			}
		}, 25000L);
	}

	/**
	 * Shows a toast, then after a delay makes the target the selected player. The delay is 150ms
	 * when confirmed, 1200ms when optimistic. It refreshes once at once and again at 700, 1800 and
	 * 3200ms after that delay.
	 */
	private void finishQueueTransfer(JSONObject targetPlayer, boolean toastSuccess) {
		String targetPlayerId = targetPlayer != null ? targetPlayer.optString("player_id", "") : "";
		String targetName = targetPlayer != null ? targetPlayer.optString("display_name", targetPlayer.optString("name", targetPlayerId)) : "";
		Toast.makeText(getContext(), I18n.tr(toastSuccess ? "Warteschlange übergeben" : "Warteschlange wird übergeben"), Toast.LENGTH_SHORT).show();
		mainHandler.postDelayed(() -> {
			// With no target id the selection stays on the source, but the refreshes below still
			// run.
			if (!targetPlayerId.isEmpty()) {
				selectedPlayerId = targetPlayerId;
				// An empty name falls back to the id, so the header never goes blank.
				selectedPlayerName = targetName.isEmpty() ? targetPlayerId : targetName;
				playerNameView.setText(selectedPlayerName);
				// Drops the old queue id so that it no longer refers to the source player's queue.
				selectedQueueId = null;
				suppressPlayerProgressTemporarily();
			}
			refreshSelectedPlayerState(true);
			scheduleFocusedPlayerRefresh(700L);
			scheduleFocusedPlayerRefresh(1800L);
			scheduleFocusedPlayerRefresh(3200L);

		}, toastSuccess ? 150L : 1200L);
	}

	private boolean isOptimisticallySuccessfulTransferError(String error) {
		if (error == null) {
			return false;
		}
		// Locale.US keeps lowercasing independent of the device language. For example, "Connection
		// Lost while waiting" becomes "connection lost while waiting" and matches. A null error is
		// never treated as success.
		String lower = error.toLowerCase(Locale.US);
		return lower.contains("internal server error")
				|| lower.contains("timeout waiting for music assistant response")
				|| lower.contains("connection lost");
	}

	private void loadQueuePopupContent(final String queueTarget, final TextView loadingText,
			final ScrollView queueScroll, final LinearLayout queueList) {
		// Visibility 0 is VISIBLE and 8 is GONE: the loading text shows and the list hides until
		// the result arrives.
		loadingText.setVisibility(0);
		queueScroll.setVisibility(8);
		queueList.removeAllViews();
		// Requests queue items for queueTarget with range arguments 0 and 30, so at most this one
		// page is shown.
		maClient.getQueueItems(queueTarget, 0, 30, new MaClient.MaCallback() {
			@Override
			public void onResult(JSONObject result) {
				// The array is extracted on the callback's thread, and only view changes are
				// posted to the main thread.
				final JSONArray items = extractResultArray(result, "items");
				mainHandler.post(() -> {
					loadingText.setVisibility(8);
					queueScroll.setVisibility(0);
					populateQueueList(queueTarget, loadingText, queueScroll, queueList, items);
				});
			}

			@Override
			public void onError(String error) {
				// On failure the list stays hidden and the loading label turns into the error
				// message.
				mainHandler.post(() -> {
					loadingText.setVisibility(0);
					loadingText.setText(I18n.tr("Warteschlange konnte nicht geladen werden"));
					Toast.makeText(getContext(), I18n.tr("Queue error: ") + error, Toast.LENGTH_SHORT).show();
				});
			}
		});
	}

	private void populateQueueList(final String queueTarget, final TextView loadingText,
			final ScrollView queueScroll, final LinearLayout queueList, JSONArray items) {
		// Cleared again because a reload after a delete may run while rows are already present.
		queueList.removeAllViews();
		if (items == null || items.length() == 0) {
			TextView empty = new TextView(getContext());
			empty.setText(I18n.tr("Warteschlange ist leer"));
			empty.setTextColor(Color.parseColor("#888888"));
			empty.setTextSize(2, 13f);
			empty.setGravity(17);
			empty.setPadding(0, dpToPx(18), 0, dpToPx(18));
			queueList.addView(empty);

			return;
		}

		// Looks up the playing item by queueTarget first, then by selectedQueueId. It tries
		// "queue_item_id", "id" and "item_id" in turn; if none is found the id stays empty and no
		// row is marked current.
		JSONObject playerObj = queuesById.get(queueTarget);
		if (playerObj == null && selectedQueueId != null) {
			playerObj = queuesById.get(selectedQueueId);
		}
		String currentQueueItemId = "";
		if (playerObj != null) {
			currentQueueItemId = optScalarString(playerObj.optJSONObject("current_item"), "queue_item_id", "id",
					"item_id");
		}

		for (int i = 0; i < items.length(); i++) {
			JSONObject queueItem = items.optJSONObject(i);
			if (queueItem == null) {
				continue;
			}
			// Some queue entries nest their media under "media_item" and others are flat, so the
			// entry itself is the fallback.
			JSONObject mediaItem = queueItem.optJSONObject("media_item");
			if (mediaItem == null) {
				mediaItem = queueItem;
			}
			String queueItemId = optScalarString(queueItem, "queue_item_id", "id", "item_id");
			// The row index i is passed along with the item; an empty list means the row gets no
			// delete button.
			final List<Object> deleteCandidates = collectQueueDeleteCandidates(queueItem, i);
			// The non-empty check stops two items with missing ids from matching as current.
			boolean isCurrent = !currentQueueItemId.isEmpty() && currentQueueItemId.equals(queueItemId);
			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(0);
			row.setGravity(16);
			row.setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8));
			GradientDrawable rowBg = new GradientDrawable();
			rowBg.setCornerRadius(dpToPx(10));
			// The current row gets a translucent tint and an accent-coloured 1dp border; the other
			// rows stay flat grey.
			rowBg.setColor(Color.parseColor(isCurrent ? "#1A2196F3" : "#222222"));
			if (isCurrent) {
				rowBg.setStroke(dpToPx(1), UITheme.accentColor);
			}
			row.setBackgroundDrawable(rowBg);
			LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
			rowLp.bottomMargin = dpToPx(6);
			row.setLayoutParams(rowLp);

			final ImageView thumb = new ImageView(getContext());
			thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			thumb.setBackgroundColor(Color.parseColor("#2A2A2A"));
			LinearLayout.LayoutParams thumbLp = new LinearLayout.LayoutParams(dpToPx(42), dpToPx(42));
			thumbLp.rightMargin = dpToPx(10);
			row.addView(thumb, thumbLp);
			String thumbUrl = MaClient.extractImageUrl(mediaItem);
			if (thumbUrl != null && !thumbUrl.isEmpty()) {
				int thumbRequestSize = getQueueCoverRequestSizePx();
				// The thumbnail loads asynchronously; on error the grey placeholder background
				// stays.
				maClient.fetchImage(thumbUrl, thumbRequestSize, new MaClient.ImageCallback() {
					@Override
					public void onImageLoaded(Bitmap bitmap) {
						thumb.setImageBitmap(bitmap);
					}

					@Override
					public void onError(Exception e) {
					}
				});
			}

			LinearLayout textCol = new LinearLayout(getContext());
			textCol.setOrientation(1);
			textCol.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
			TextView titleView = new TextView(getContext());
			// Title comes from the queue entry's "name" or "title", then from the media item's
			// "name", "title" or "uri".
			titleView.setText(optString(queueItem, "name", "title"));
			if (titleView.getText() == null || titleView.getText().length() == 0) {
				titleView.setText(optString(mediaItem, "name", "title", "uri"));
			}
			titleView.setTextColor(-1);
			titleView.setTextSize(2, 13f);
			titleView.setSingleLine(true);
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			textCol.addView(titleView);
			// Media type comes from the media item, then from the queue entry, then defaults to
			// empty.
			String queueMediaType = optString(mediaItem, "media_type", queueItem.optString("media_type", ""));
			String infoText = buildItemSubtitle(mediaItem, queueMediaType);
			// "Aktuell" is used only when the subtitle is empty and the row is the current one.
			if (infoText.isEmpty() && isCurrent) {
				infoText = I18n.tr("Aktuell");
			}
			TextView infoView = new TextView(getContext());
			infoView.setText(infoText);
			infoView.setTextColor(isCurrent ? UITheme.accentColor : Color.parseColor("#999999"));
			infoView.setTextSize(2, 10f);
			infoView.setSingleLine(true);
			infoView.setEllipsize(TextUtils.TruncateAt.END);
			textCol.addView(infoView);
			row.addView(textCol);

			// The playing item never gets a delete button, and neither does an item with no id
			// candidates.
			if (!isCurrent && !deleteCandidates.isEmpty()) {
				TextView deleteButton = new TextView(getContext());
				deleteButton.setTypeface(UITheme.getIconTypeface());
				deleteButton.setText(I18n.tr("\ue15b"));
				deleteButton.setTextColor(Color.parseColor("#FF6E6E"));
				deleteButton.setTextSize(2, 20f);
				deleteButton.setPadding(dpToPx(8), dpToPx(4), dpToPx(4), dpToPx(4));
				deleteButton.setOnClickListener(v -> deleteQueueItemWithFallback(queueTarget, deleteCandidates, 0,
						loadingText, queueScroll, queueList));
				row.addView(deleteButton);
			}

			queueList.addView(row);
		}
	}

	// Tries each candidate id in turn until one deletion succeeds
	private void deleteQueueItemWithFallback(String queueTarget, List<Object> deleteCandidates, int candidateIndex,
			TextView loadingText, ScrollView queueScroll, LinearLayout queueList) {
		// Ends the chain when there are no candidates or all have been tried, showing the generic
		// failure toast.
		if (deleteCandidates == null || deleteCandidates.isEmpty() || candidateIndex >= deleteCandidates.size()) {
			Toast.makeText(getContext(), I18n.tr("Entfernen fehlgeschlagen"), Toast.LENGTH_SHORT).show();
			return;
		}

		Object itemId = deleteCandidates.get(candidateIndex);
		maClient.deleteQueueItem(queueTarget, itemId, new MaClient.MaCallback() {
			@Override
			public void onResult(JSONObject result) {
				Toast.makeText(getContext(), I18n.tr("Eintrag entfernt"), Toast.LENGTH_SHORT).show();
				// On success the whole popup list reloads from the server rather than removing
				// just this row.
				loadQueuePopupContent(queueTarget, loadingText, queueScroll, queueList);
				schedulePostCommandRefresh();
			}

			@Override
			public void onError(String error) {
				// Each error moves to the next candidate. Only the last candidate's error reaches
				// the user, for example the third of three.
				if (candidateIndex + 1 < deleteCandidates.size()) {
					deleteQueueItemWithFallback(queueTarget, deleteCandidates, candidateIndex + 1, loadingText,
							queueScroll, queueList);
				} else {
					Toast.makeText(getContext(), I18n.tr("Removal failed: ") + error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
