/*
 * A Music Assistant tab that builds its results area from nested LinearLayouts and fills it from
 * asynchronous MaClient calls. Home sections, discover rows and search categories each create a
 * header and a list container, then request items and render them as two-column grids of cards
 * built by createResultCard. Callbacks may arrive on another thread, so every UI update is posted
 * to mainHandler. Before touching views, home callbacks check a request token from
 * beginContentChange, so a late response from an older load never writes into newer content.
 * Several loaders walk a fixed list of server commands and move to the next one on error.
 */
package net.torravo.home.rustyhama.ui;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.Map;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.ma.MaClient;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MusicAssistantTab extends LinearLayout implements
        MaClient.MaConnectionListener,
        StatefulWidget {

    /**
     * Bound to the main looper, so every MaClient callback that updates views is posted through
     * it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MaClient maClient;

    // Views
    private EditText searchInput;
    private LinearLayout resultsContainer;

    // State
    private String selectedCategory;
    /**
     * Holds the last result array per search category; addCategoryResults stores each category it
     * shows here.
     */
    private final Map<String, JSONArray> searchCache;
    private final Map<String, Integer> searchOffsets;
    private boolean contentInitialized;
    /**
     * Bumped by beginContentChange; async home callbacks compare their captured token against it
     * and drop themselves when it has moved on.
     */
    private int contentGeneration;
    private JSONArray maPlayers;
    private final Map<String, JSONObject> playersById;
    /**
     * Wall-clock millis of the last full refresh; shouldPerformFullRefresh compares it against a
     * 60-second window.
     */
    private long lastFullRefreshAt;

    /**
     * Playback progress read from an item; negative position, duration and percent mean the value
     * is unknown.
     */
    private static class PlaybackStatus {
        boolean available;
        boolean completed;
        long positionSeconds = -1L;
        long durationSeconds = -1L;
        double percent = -1d;

        /** Percent rounded and clamped to 0..100. */
        int getRoundedPercent() {
            // Rounding happens before clamping, so 99.6 becomes 100 and the unknown -1 becomes 0.
            double rounded = Math.round(percent);
            return (int) Math.max(0d, Math.min(100d, rounded));
        }

        /**
         * Progress in permille for the progress bar; completed items are full,
         * unknown progress is empty.
         */
        int getProgressPermille() {
            if (completed) {
                return 1000;
            }
            // Unknown progress (the -1 default) draws an empty bar and is not rounded.
            if (percent < 0d) {
                return 0;
            }
            // Percent times ten gives permille for a bar with max 1000; for example 42.37 gives
            // round(423.7) = 424, and 120 clamps to 1000.
            double rounded = Math.round(percent * 10d);
            return (int) Math.max(0d, Math.min(1000d, rounded));
        }
    }

    /**
     * True when no player list or player map is cached, or when more than 60000 ms have passed
     * since lastFullRefreshAt; a zero timestamp therefore always counts as stale.
     */
    private boolean shouldPerformFullRefresh() {
        return maPlayers == null
            || maPlayers.length() == 0
            || playersById.isEmpty()
            || (System.currentTimeMillis() - lastFullRefreshAt) > 60000L;
    }

    /**
     * A callback is applied only if no newer content change has started, the home category is
     * still selected and the results container exists; any one mismatch makes the response stale.
     */
    private boolean isHomeContentRequestCurrent(int requestToken) {
        return requestToken == contentGeneration && "home".equals(selectedCategory) && resultsContainer != null;
    }

    /**
     * Returns the whole section, not the list; the list container is the section's second child,
     * after the header.
     */
    private LinearLayout createHomeSection(String title, String iconCodepoint) {
        LinearLayout section = new LinearLayout(getContext());
        section.setOrientation(LinearLayout.VERTICAL);
        // The section joins resultsContainer at once, so sections appear in the order this method
        // is called, and resultsContainer must be non-null.
        resultsContainer.addView(section);

        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dpToPx(4), dpToPx(12), 0, dpToPx(6));

        TextView icTv = new TextView(getContext());
        icTv.setTypeface(UITheme.getIconTypeface());
        icTv.setText(iconCodepoint);
        icTv.setTextColor(Color.WHITE);
        icTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSp(16));
        header.addView(icTv);

        TextView titTv = new TextView(getContext());
        titTv.setText(" " + title);
        titTv.setTextColor(Color.WHITE);
        titTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSp(16));
        header.addView(titTv);

        section.addView(header);

        LinearLayout listContainer = new LinearLayout(getContext());
        listContainer.setOrientation(LinearLayout.VERTICAL);
        section.addView(listContainer);

        return section;
    }

    // ========================================================================
    // Discover rows: dynamic recommendation folders loaded from MA
    // ========================================================================

    private String discoverRowTitle(JSONObject providerItem) {
        // Known recommendation folder ids get fixed German titles; any other id falls back to the
        // item's name or title.
        String id = optString(providerItem, "item_id", "id");
        if ("recently_added_tracks".equalsIgnoreCase(id)) return "Neu hinzugef\u00fcgte Titel";
        if ("recently_added_albums".equalsIgnoreCase(id)) return "Neu hinzugef\u00fcgte Alben";
        if ("recent_favorite_tracks".equalsIgnoreCase(id)) return "K\u00fcrzlich favorisierte Titel";
        if ("favorite_playlists".equalsIgnoreCase(id)) return "Favorisierte Wiedergabelisten";
        if ("favorite_radio".equalsIgnoreCase(id)) return "Favorisierte Radiosender";
        return optString(providerItem, "name", "title");
    }

    private LinearLayout createDiscoverRow(String title, String subtitle) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dpToPx(4), 0, dpToPx(8));

        TextView tv = new TextView(getContext());
        tv.setText(title);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSp(15));
        tv.setTypeface(null, android.graphics.Typeface.BOLD);
        tv.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), 0);
        row.addView(tv);

        if (subtitle != null && !subtitle.isEmpty()) {
            TextView sub = new TextView(getContext());
            sub.setText(subtitle);
            sub.setTextColor(Color.parseColor("#888888"));
            sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSp(12));
            sub.setPadding(dpToPx(8), dpToPx(1), dpToPx(8), dpToPx(2));
            sub.setMaxLines(2);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(sub);
        }

        // Container for the row's cards
        LinearLayout container = new LinearLayout(getContext());
        // The empty card container is always the last child of the row; loadDiscoverRowItems
        // receives it alongside the row and fills it later.
        container.setOrientation(LinearLayout.VERTICAL);
        row.addView(container);

        return row;
    }

    /**
     * Fetches one recommendation folder; a failed request hides the row instead of showing an
     * error.
     */
    private void loadDiscoverRowItems(LinearLayout row, LinearLayout container,
            String providerInstanceId, String folderId, int requestToken) {
        maClient.getRecommendationItems(providerInstanceId, folderId, new MaClient.MaCallback() {
            @Override
            public void onResult(JSONObject result) {
                // The array is pulled out on the callback thread, and only the view work is posted
                // to the main thread.
                JSONArray items = extractResultArray(result, "items");
                mainHandler.post(() -> {
                    // Stale responses are dropped here, so a row from an earlier home load is
                    // never filled or hidden.
                    if (!isHomeContentRequestCurrent(requestToken)) return;
                    populateDiscoverRow(row, container, items);
                });
            }

            @Override
            public void onError(String message) {
                mainHandler.post(() -> {
                    if (!isHomeContentRequestCurrent(requestToken)) return;
                    row.setVisibility(View.GONE);
                });
            }
        });
    }

    /**
     * Keeps up to 10 items whose media type is supported for cards; the row is hidden when none
     * remain, so empty folders leave no blank header.
     */
    private void populateDiscoverRow(LinearLayout row, LinearLayout container, JSONArray items) {
        JSONArray toShow = new JSONArray();
        if (items != null) {
            // The cap counts kept items, not scanned ones, so unsupported entries do not use up
            // the 10 slots.
            for (int i = 0; i < items.length() && toShow.length() < 10; i++) {
                JSONObject o = items.optJSONObject(i);
                if (o != null && isSupportedCardMediaType(resolveMediaType(o, ""))) {
                    toShow.put(o);
                }
            }
        }

        if (toShow.length() == 0) {
            row.setVisibility(View.GONE);
            return;
        }

        row.setVisibility(View.VISIBLE);
        populateMixedResultList(container, toShow, "");
    }

    /**
     * Every call invalidates all pending home callbacks by moving the generation forward; the
     * returned value is the token new requests must carry.
     */
    private int beginContentChange() {
        contentInitialized = true;
        contentGeneration++;
        return contentGeneration;
    }

    /**
     * Clears the list first, so the one grey message row replaces whatever was shown; used both as
     * a loading hint and as the empty-state text.
     */
    private void addLoadingRow(LinearLayout list, String message) {
        list.removeAllViews();
        TextView tv = new TextView(getContext());
        tv.setText(I18n.tr(message));
        tv.setTextColor(Color.parseColor("#888888"));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSp(14));
        tv.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(10));
        list.addView(tv);
    }

    /**
     * Lays out at most 10 items, two cards per horizontal row with equal weight; a null or empty
     * array shows emptyText instead.
     */
    private void populateMixedResultList(LinearLayout list, JSONArray items, String emptyText) {
        list.removeAllViews();
        if (items == null || items.length() == 0) {
            addLoadingRow(list, emptyText);
            return;
        }

        LinearLayout row = null;
        // With 7 items this gives rows at i = 0, 2, 4 and 6, the last holding a single card that
        // takes the full width.
        int max = Math.min(items.length(), 10);
        for (int i = 0; i < max; i++) {
            if (i % 2 == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                list.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            JSONObject item = items.optJSONObject(i);
            // A null entry is skipped after its row slot was set up, so that row ends up with one
            // card.
            if (item == null || row == null) continue;
            String mediaType = resolveMediaType(item, "");
            // Items with no resolvable type are treated as tracks.
            if (mediaType.isEmpty()) mediaType = "track";
            View card = createResultCard(item, mediaType);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            int margin = dpToPx(4);
            lp.setMargins(margin, margin, margin, margin);
            row.addView(card, lp);
        }
    }

    /**
     * First tries the recently-added call limited to 10 podcast episodes; any error hands over to
     * the command fallback chain starting at its first command.
     */
    private void loadNewPodcastEpisodes(LinearLayout list, int requestToken) {
        JSONArray mediaTypes = new JSONArray();
        mediaTypes.put("podcast_episode");
        maClient.getRecentlyAddedItems(10, mediaTypes, new MaClient.MaCallback() {
            @Override
            public void onResult(JSONObject result) {
                JSONArray items = extractResultArray(result, "items");
                // Responses may list results under "items" or "podcast_episodes"; the second key
                // is read only when the first is missing or empty.
                if (items == null || items.length() == 0) {
                    items = extractResultArray(result, "podcast_episodes");
                }
                JSONArray finalItems = items;
                mainHandler.post(() -> {
                    if (!isHomeContentRequestCurrent(requestToken)) return;
                    populateMixedResultList(list, finalItems, "Keine neuen Podcast-Folgen gefunden");
                });
            }

            @Override
            public void onError(String message) {
                loadNewPodcastEpisodesWithFallback(list, 0, requestToken);
            }
        });
    }

    /**
     * Tries each command in order, each with the same podcast_episode filter and limit 10, moving
     * on only when a command errors; a successful empty answer shows the empty message and stops
     * the chain.
     */
    private void loadNewPodcastEpisodesWithFallback(LinearLayout list, int commandIndex, int requestToken) {
        // The token check comes before each attempt, so a chain started for an old load stops
        // without sending further commands.
        if (!isHomeContentRequestCurrent(requestToken)) return;
        String[] commands = new String[] {
            "music/recently_added",
            "music/podcast_episodes/recent",
            "music/podcast_episodes/latest"
        };
        if (commandIndex >= commands.length) {
            // After the last command fails, the whole section is hidden when the list has a parent
            // (the section from createHomeSection), otherwise just the list.
            View section = (View) list.getParent();
            if (section != null) section.setVisibility(View.GONE);
            else list.setVisibility(View.GONE);
            return;
        }

        // Building the arguments should not throw; any JSON exception is swallowed and the command
        // goes out with whatever was added.
        JSONObject args = new JSONObject();
        try {
            JSONArray mediaTypes = new JSONArray();
            mediaTypes.put("podcast_episode");
            args.put("media_types", mediaTypes);
            args.put("limit", 10);
        } catch (Exception ignored) {}

        maClient.callCommand(commands[commandIndex], args, new MaClient.MaCallback() {
            @Override
            public void onResult(JSONObject result) {
                JSONArray items = extractResultArray(result, "items");
                if (items == null || items.length() == 0) {
                    items = extractResultArray(result, "podcast_episodes");
                }
                JSONArray finalItems = items;
                mainHandler.post(() -> {
                    if (!isHomeContentRequestCurrent(requestToken)) return;
                    populateMixedResultList(list, finalItems, "Keine neuen Podcast-Folgen gefunden");
                });
            }

            @Override
            public void onError(String message) {
                loadNewPodcastEpisodesWithFallback(list, commandIndex + 1, requestToken);
            }
        });
    }

    /**
     * Walks three favorites commands with limit 10 and reads "items" or "favorites"; when all
     * three error, it falls back to filtering radio search results.
     */
    private void loadFavoritesWithFallback(LinearLayout list, int commandIndex, int requestToken) {
        if (!isHomeContentRequestCurrent(requestToken)) return;
        String[] commands = new String[] { "music/favorites", "music/favorites/all", "music/favorites/items" };
        if (commandIndex >= commands.length) {
            loadFavoriteRadiosFromSearch(list, requestToken);
            return;
        }

        JSONObject args = new JSONObject();
        try {
            args.put("limit", 10);
        } catch (Exception ignored) {}

        maClient.callCommand(commands[commandIndex], args, new MaClient.MaCallback() {
            @Override
            public void onResult(JSONObject result) {
                JSONArray items = extractResultArray(result, "items");
                if (items == null || items.length() == 0) {
                    items = extractResultArray(result, "favorites");
                }
                JSONArray finalItems = items;
                mainHandler.post(() -> {
                    if (!isHomeContentRequestCurrent(requestToken)) return;
                    populateMixedResultList(list, finalItems, "Keine Favoriten gefunden");
                });
            }

            @Override
            public void onError(String message) {
                loadFavoritesWithFallback(list, commandIndex + 1, requestToken);
            }
        });
    }

    private void loadFavoriteRadiosFromSearch(LinearLayout list, int requestToken) {
        if (!isHomeContentRequestCurrent(requestToken)) return;
        // An empty query for up to 60 radios, filtered locally below.
        maClient.search("", "radio", 60, new MaClient.MaCallback() {
            @Override
            public void onResult(JSONObject result) {
                JSONObject searchResult = extractResultObject(result);
                JSONArray radios = optArray(searchResult, "radio", "radios");
                JSONArray favorites = new JSONArray();
                if (radios != null) {
                    for (int i = 0; i < radios.length() && favorites.length() < 10; i++) {
                        JSONObject radio = radios.optJSONObject(i);
                        // Kept only when flagged as favorite and carrying a non-blank name or
                        // title, up to 10 entries.
                        if (radio != null && radio.optBoolean("favorite", false)
                                && !optString(radio, "name", "title").trim().isEmpty()) {
                            favorites.put(radio);
                        }
                    }
                }
                JSONArray finalFavorites = favorites;
                mainHandler.post(() -> {
                    if (!isHomeContentRequestCurrent(requestToken)) return;
                    populateMixedResultList(list, finalFavorites, "Keine Favoriten gefunden");
                });
            }

            @Override
            public void onError(String message) {
                // An empty array routes through populateMixedResultList, so the unavailable text
                // shows through the same empty-state path.
                mainHandler.post(() -> {
                    if (!isHomeContentRequestCurrent(requestToken)) return;
                    populateMixedResultList(list, new JSONArray(), "Favoriten nicht verf\u00fcgbar");
                });
            }
        });
    }

    // ---- Result sections ----

    private boolean addCategoryResults(String title, String iconCodepoint, JSONArray items, String category) {
        // Empty or null categories add nothing and return false, letting the caller tell whether
        // any section was shown.
        if (items == null || items.length() == 0) return false;
        searchCache.put(category, items);
        // Records the category's items and a next offset of 12, the number of items shown per
        // category in the "all" view.
        searchOffsets.put(category, 12);

        LinearLayout section = new LinearLayout(getContext());
        section.setOrientation(LinearLayout.VERTICAL);
        resultsContainer.addView(section);

        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dpToPx(4), dpToPx(12), 0, dpToPx(6));

        TextView icTv = new TextView(getContext());
        icTv.setTypeface(UITheme.getIconTypeface());
        icTv.setText(iconCodepoint);
        icTv.setTextColor(Color.WHITE);
        icTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSp(16));
        header.addView(icTv);

        TextView titTv = new TextView(getContext());
        titTv.setText(" " + title);
        titTv.setTextColor(Color.WHITE);
        titTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSp(16));
        header.addView(titTv);

        section.addView(header);

        LinearLayout listContainer = new LinearLayout(getContext());
        listContainer.setOrientation(LinearLayout.VERTICAL);
        section.addView(listContainer);

        // In the "all" view each category shows at most 12 cards; a single selected category shows
        // every item. With 30 items, "all" renders 6 rows of 2, while the category view renders 15
        // rows.
        boolean isAll = "all".equals(selectedCategory);
        int renderCount = items.length();
        addCategoryResultsInternal(listContainer, items, category, 0, isAll ? Math.min(renderCount, 12) : renderCount);

        // The more link appears whenever "all" had at least 12 items for this category.
        if (isAll && items.length() >= 12) {
            TextView moreTv = new TextView(getContext());
            moreTv.setText(I18n.tr("MEHR..."));
            moreTv.setTextColor(Color.parseColor("#FFD700"));
            moreTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSp(13));
            moreTv.setGravity(Gravity.END);
            moreTv.setPadding(0, dpToPx(4), dpToPx(12), dpToPx(8));
            moreTv.setOnClickListener(v -> {
                String query = searchInput != null ? searchInput.getText().toString().trim() : "";
                // The link does nothing without a query; otherwise it switches to this category
                // and reruns the search.
                if (query.isEmpty()) return;
                setSelectedCategory(category);
                doSearch();
            });
            section.addView(moreTv);
        }
        return true;
    }

    /**
     * Renders items from start up to but not including end as rows of two; a new row starts when
     * (i - start) is even, so the first index always creates one before any card is added.
     */
    private void addCategoryResultsInternal(LinearLayout container, JSONArray items,
            String category, int start, int end) {
        LinearLayout row = null;
        for (int i = start; i < end; i++) {
            if ((i - start) % 2 == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                container.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;

            View card = createResultCard(item, category);
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            int m = dpToPx(4);
            cardLp.setMargins(m, m, m, m);
            row.addView(card, cardLp);
        }
    }

    /**
     * Builds one card: a cover on the left, a name and subtitle on the right, and for audiobooks a
     * status line and a progress bar.
     */
    private View createResultCard(JSONObject item, String category) {
        String actualType = resolveMediaType(item, category);
        boolean isAudiobook = "audiobook".equals(actualType);

        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        // Audiobook cards are taller to fit the extra status row and bar; the cover uses the same
        // height so it fills the card edge to edge.
        int minHeight = dpToPx(isAudiobook ? 128 : 112);
        card.setMinimumHeight(minHeight);

        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.parseColor("#1E1E1E"));
        cardBg.setCornerRadius(dpToPx(8));
        card.setBackgroundDrawable(cardBg);
        card.setPadding(0, 0, dpToPx(10), 0);

        ImageView icon = new ImageView(getContext());
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        icon.setBackgroundColor(Color.parseColor("#2A2A2A"));

        // The cover width is 112 dp for every card, and its height follows the card's minimum
        // height.
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dpToPx(112), minHeight);
        iconLp.rightMargin = dpToPx(10);
        card.addView(icon, iconLp);

        String imgUrl = MaClient.extractImageUrl(item);
        if (imgUrl != null && !imgUrl.isEmpty()) {
            final ImageView iconRef = icon;
            // The cover loads asynchronously into this view; on error it keeps its grey
            // background.
            maClient.fetchImage(imgUrl, getResultCoverRequestSizePx(), new MaClient.ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap) {
                    iconRef.setImageBitmap(bitmap);
                }

                @Override
                public void onError(Exception e) {}
            });
        }

        LinearLayout textLayout = new LinearLayout(getContext());
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setGravity(Gravity.CENTER_VERTICAL);
        textLayout.setLayoutParams(new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        textLayout.setPadding(0, dpToPx(8), 0, dpToPx(8));

        // The first non-empty of name, title, display_name and uri becomes the label and is passed
        // on to the click handlers.
        String showName = optString(item, "name", "title", "display_name", "uri");
        final String finalName = showName;

        TextView nameTv = new TextView(getContext());
        nameTv.setText(showName);
        nameTv.setTextColor(Color.WHITE);
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSp(15));
        nameTv.setMaxLines(2);
        nameTv.setEllipsize(TextUtils.TruncateAt.END);
        textLayout.addView(nameTv);

        // The subtitle view is added only when buildItemSubtitle returns text, so cards without
        // one stay vertically centred.
        String sub = buildItemSubtitle(item, actualType);
        if (!sub.isEmpty()) {
            TextView subTv = new TextView(getContext());
            subTv.setText(sub);
            subTv.setTextColor(Color.parseColor("#888888"));
            subTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSp(13));
            subTv.setMaxLines(2);
            subTv.setEllipsize(TextUtils.TruncateAt.END);
            subTv.setPadding(0, dpToPx(4), 0, 0);
            textLayout.addView(subTv);
        }

        if (isAudiobook) {
            PlaybackStatus status = extractPlaybackStatus(item);
            if (status.available) {
                boolean completed = status.completed;
                // Started means any positive position or percent; completed takes precedence over
                // started in both the icon and the colour.
                boolean started = status.positionSeconds > 0L || status.percent > 0d;
                // Icon glyphs for completed, started and not yet started
                String statusIcon = completed ? "\ue86c" : started ? "\ue037" : "\ue836";
                // Completed items use green; started and unstarted items use the theme accent.
                int statusColor = completed ? Color.parseColor("#7ED957") : UITheme.accentColor;

                LinearLayout statusRow = new LinearLayout(getContext());
                statusRow.setOrientation(LinearLayout.HORIZONTAL);
                statusRow.setGravity(Gravity.CENTER_VERTICAL);

                TextView statusIconTv = new TextView(getContext());
                statusIconTv.setTypeface(UITheme.getIconTypeface());
                statusIconTv.setText(statusIcon);
                statusIconTv.setTextColor(statusColor);
                statusIconTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSp(12));
                statusIconTv.setGravity(Gravity.CENTER);
                statusIconTv.setIncludeFontPadding(false);
                statusRow.addView(statusIconTv);

                TextView progressText = new TextView(getContext());
                progressText.setText(buildProgressLabel(item));
                progressText.setTextColor(statusColor);
                progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSp(11));
                progressText.setGravity(Gravity.CENTER_VERTICAL);
                progressText.setIncludeFontPadding(false);
                progressText.setSingleLine(true);
                progressText.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams progressTextLp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                progressTextLp.leftMargin = dpToPx(4);
                statusRow.addView(progressText, progressTextLp);

                LinearLayout.LayoutParams statusRowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                statusRowLp.topMargin = dpToPx(5);
                textLayout.addView(statusRow, statusRowLp);

                // Compact progress bar in permille for audiobook cards.
                if (completed || status.percent >= 0d) {
                    // The bar is drawn only when completion or a percent is known; an item with
                    // only a position shows the status line without a bar.
                    ProgressBar audiobookProgress = new ProgressBar(
                        getContext(), null, android.R.attr.progressBarStyleHorizontal);
                    audiobookProgress.setIndeterminate(false);
                    audiobookProgress.setMax(1000);
                    audiobookProgress.setProgress(status.getProgressPermille());
                    audiobookProgress.setProgressDrawable(createProgressDrawable());

                    LinearLayout.LayoutParams audiobookProgressLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(4));
                    audiobookProgressLp.topMargin = dpToPx(4);
                    textLayout.addView(audiobookProgress, audiobookProgressLp);
                }
            }
        }

        card.addView(textLayout);

        // Podcasts open their episode list; every other type, including audiobooks, opens the play
        // options with the resolved type.
        card.setOnClickListener(v -> {
            if ("podcast".equals(actualType)) {
                showPodcastEpisodes(item, finalName);
            } else {
                showPlayOptions(item, actualType, finalName);
            }
        });

        return card;
    }

}
