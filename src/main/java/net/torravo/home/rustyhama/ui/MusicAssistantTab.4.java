/*
 * Builds the Music Assistant tab: a free-text search with category filters, and a home page made
 * of several sections that each load on their own. A search runs from doSearch to executeSearch to
 * MaClient.search. Each answer is handed to the main looper and dropped if a newer search has
 * started since. Empty answers and transient errors go through two retries: a quick resend, then a
 * reconnect followed by a resend. The home page fires its section requests in parallel and guards
 * each answer with the token from beginContentChange. Both paths share the results container, the
 * status view, the search caches and the in-flight flags.
 */
package net.torravo.home.rustyhama.ui;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.ma.MaClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for MaClient connection events and acts as a StatefulWidget. All view and field changes
 * in the code below happen on the main looper.
 */
public class MusicAssistantTab extends LinearLayout implements MaClient.MaConnectionListener, StatefulWidget {

    private final MaClient maClient;

    private EditText searchInput;
    private LinearLayout resultsContainer;

    private TextView statusView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds keys such as "home", "all", "track" or "podcast". It is compared with filterButtons
     * keys and passed straight through as the search category.
     */
    private String selectedCategory;

    /**
     * Cleared whenever a new search starts or the home page reloads.
     */
    private final Map<String, JSONArray> searchCache;
    /**
     * Reset together with searchCache, so offsets never outlive the result set they belong to.
     */
    private final Map<String, Integer> searchOffsets;
    /**
     * Maps each category key to its filter label. setSelectedCategory recolours these labels.
     */
    private final Map<String, TextView> filterButtons;
    /**
     * Bumped by one for each new search. Every callback compares its captured value with this
     * field, so answers from superseded searches are dropped.
     */
    private int searchGeneration;
    /**
     * Stays true across retries and is cleared only by displayResults, by a final failure or by
     * loadStartPage. Together with the two fields below, it suppresses resubmitting the same
     * search.
     */
    private boolean searchInFlight;
    private String activeSearchQuery;
    private String activeSearchCategory;

    /**
     * Decides whether loadStartPage creates the Discover section at all.
     */
    private final boolean showDiscover;
    /**
     * Upper bound on the Discover rows actually rendered. Skipped recommendations do not count
     * toward it.
     */
    private final int discoverRowLimit;

    /**
     * Picks a secondary line for each media type. Audiobooks fall back from authors to narrators
     * to publisher, so an item with an empty authors array and narrators [{"name":"N"}] yields
     * "N". A podcast episode joins the podcast name and the progress label with " · ". Unknown
     * types and a null item yield "".
     */
    private String buildItemSubtitle(JSONObject item, String mediaType) {
        if (item == null) return "";
        if ("track".equals(mediaType) || "album".equals(mediaType)) {
            return firstName(item.optJSONArray("artists"));
        }
        if ("audiobook".equals(mediaType)) {
            String authors = firstName(item.optJSONArray("authors"));
            if (!authors.isEmpty()) return authors;
            String narrators = firstName(item.optJSONArray("narrators"));
            if (!narrators.isEmpty()) return narrators;
            return optString(item, "publisher");
        }
        if ("podcast".equals(mediaType)) {
            return optString(item, "publisher");
        }
        if ("podcast_episode".equals(mediaType)) {
            String podcast = optString(item, "podcast", "podcast_name", "album");
            String progress = buildProgressLabel(item);
            if (!podcast.isEmpty() && !progress.isEmpty()) return podcast + " · " + progress;
            if (!podcast.isEmpty()) return podcast;
            return progress;
        }
        if ("artist".equals(mediaType)) return "Künstler";
        if ("playlist".equals(mediaType)) return "Wiedergabeliste";
        if ("radio".equals(mediaType)) return "Radio";
        return "";
    }

    /**
     * A category with no button, such as "home", leaves every button grey. Null buttons are
     * skipped instead of failing.
     */
    private void setSelectedCategory(String category) {
        selectedCategory = category;
        for (Map.Entry<String, TextView> entry : filterButtons.entrySet()) {
            TextView button = entry.getValue();
            if (button == null) continue;
            boolean active = entry.getKey().equals(selectedCategory);
            button.setTextColor(active ? UITheme.accentColor : Color.GRAY);
        }
    }

    /**
     * Accepts either objects with a "name" field or plain strings. [{"name":"A"}] and ["A","B"]
     * both give "A", while an object without "name" gives "". A null or empty array also gives "".
     */
    private String firstName(JSONArray array) {
        if (array == null || array.length() == 0) return "";
        JSONObject first = array.optJSONObject(0);
        if (first != null) return first.optString("name", "");
        String value = array.optString(0, "");
        return value != null ? value : "";
    }

    /**
     * Returns the first key whose value is a JSONArray, and null, not an empty array, when none
     * is. For example, {"radio":"x","radios":[…]} yields the "radios" array, because "radio" is
     * not an array.
     */
    private JSONArray optArray(JSONObject obj, String... keys) {
        if (obj == null) return null;
        for (String key : keys) {
            JSONArray array = obj.optJSONArray(key);
            if (array != null) return array;
        }
        return null;
    }

    // ===== SEARCH =====

    private void doSearch() {
        // A blank or whitespace-only query does nothing and leaves the current results in place.
        String query = searchInput.getText().toString().trim();
        if (query.isEmpty()) return;
        // If on Home view, switch to the "all" category
        if ("home".equals(selectedCategory)) {
            setSelectedCategory("all");
        }
        // Pressing search again for the same query and category while that request is pending is
        // ignored, so it does not restart the request or its retries.
        if (searchInFlight && query.equals(activeSearchQuery) && selectedCategory.equals(activeSearchCategory)) {
            return;
        }
        // Pre-increment, so the new value differs from every value captured by earlier callbacks.
        int generation = ++searchGeneration;

        // The home-content token returned here is not kept. The search guards itself with
        // searchGeneration instead.
        beginContentChange();
        searchInFlight = true;
        activeSearchQuery = query;
        activeSearchCategory = selectedCategory;
        statusView.setText(I18n.tr("Search: ") + "\"" + query + "\"…");
        statusView.setVisibility(View.VISIBLE);
        // Old results and paging state are removed before the request goes out, so stale rows
        // never mix with the new answer.
        resultsContainer.removeAllViews();
        searchCache.clear();
        searchOffsets.clear();

        // Close keyboard and clear focus from the search input
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
        searchInput.clearFocus();
        // Immersive mode is reapplied 200 ms later instead of immediately, after the keyboard hide
        // has been requested.
        mainHandler.postDelayed(this::reapplyImmersiveMode, 200);

        // The three false flags mark the first attempt, with no retry step used yet.
        executeSearch(query, selectedCategory, generation, false, false, false);
    }

    /**
     * The boolean flags carry the retry ladder. The first step resends with the first flag set.
     * The second reconnects and resends with both set. After that the failure is shown.
     */
    private void executeSearch(String query, String category, int generation,
                                boolean reconnectAlreadyTried, boolean retryAlreadyScheduled,
                                boolean allFallbackAlreadyTried) {
        // "all" asks for 12 items per type, and a single category asks for 60.
        int limit = getSearchLimit(category);
        maClient.search(query, category, limit, new MaClient.MaCallback() {
            @Override
            public void onResult(JSONObject result) {
                // UI work and the generation check run on the main looper, whatever thread
                // delivers the callback.
                mainHandler.post(() -> {
                    if (generation != searchGeneration) return;

                    statusView.setVisibility(View.GONE);
                    JSONObject searchResult = extractResultObject(result);
                    // A missing result object counts as a failure. The first time it triggers a
                    // 250 ms resend. The second triggers a reconnect and a resend after 1200 ms.
                    // The third shows "Keine Ergebnisse" and ends the in-flight state.
                    if (searchResult == null) {
                        if (!reconnectAlreadyTried) {
                            retrySearchWithoutReconnect(query, category, generation, retryAlreadyScheduled, allFallbackAlreadyTried);
                            return;
                        }
                        if (!retryAlreadyScheduled) {
                            retrySearchAfterReconnect(query, category, generation, allFallbackAlreadyTried);
                            return;
                        }
                        searchInFlight = false;
                        statusView.setText(I18n.tr("Keine Ergebnisse"));
                        statusView.setVisibility(View.VISIBLE);
                        return;
                    }

                    // For "all" this is the very same object as searchResult, so the supplement
                    // below extends what normalisation returned.
                    JSONObject filtered = normalizeSearchResult(searchResult, category);
                    // When a broad search returns no audiobook array at all, a second
                    // audiobook-only query fills that gap before anything is drawn.
                    if ("all".equals(category) && optArray(filtered, "audiobooks", "audiobook") == null) {
                        executeAudiobookSupplementSearch(query, generation, searchResult);
                        return;
                    }

                    displayResults(filtered);
                });
            }

            @Override
            public void onError(String error) {
                // Logged on the delivering thread, before the stale check, so superseded errors
                // are logged too.
                Log.e("MusicAssistantTab", "Search error: " + error);
                mainHandler.post(() -> {
                    if (generation != searchGeneration) return;
                    // Only errors matched by isTransientSearchError are retried, following the
                    // same two steps as an empty result. Any other error is shown at once.
                    if (!reconnectAlreadyTried && isTransientSearchError(error)) {
                        retrySearchWithoutReconnect(query, category, generation, retryAlreadyScheduled, allFallbackAlreadyTried);
                        return;
                    }
                    if (!retryAlreadyScheduled && isTransientSearchError(error)) {
                        retrySearchAfterReconnect(query, category, generation, allFallbackAlreadyTried);
                        return;
                    }
                    searchInFlight = false;
                    statusView.setText(I18n.tr("Error: ") + error);
                    statusView.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /**
     * Sets the first flag to true even though no reconnect happens here, so the next failure moves
     * on to the reconnect step. The resend is skipped if another search started during the 250 ms
     * wait.
     */
    private void retrySearchWithoutReconnect(String query, String category, int generation,
                                             boolean retryAlreadyScheduled, boolean allFallbackAlreadyTried) {
        statusView.setText(I18n.tr("Suche wird erneut gesendet..."));
        statusView.setVisibility(View.VISIBLE);
        mainHandler.postDelayed(() -> {
            if (generation == searchGeneration) {
                executeSearch(query, category, generation, true, retryAlreadyScheduled, allFallbackAlreadyTried);
            }
        }, 250L);
    }

    /**
     * Always ends in displayResults(baseResult), with or without audiobooks. The supplement can
     * only add rows and never blocks the main results.
     */
    private void executeAudiobookSupplementSearch(String query, int generation, JSONObject baseResult) {
        maClient.search(query, "audiobook", 12, new MaClient.MaCallback() {
            @Override
            public void onResult(JSONObject result) {
                mainHandler.post(() -> {
                    if (generation != searchGeneration) return;
                    JSONObject audiobookResult = extractResultObject(result);
                    if (audiobookResult != null) {
                        JSONArray audiobooks = optArray(audiobookResult, "audiobooks", "audiobook");
                        // Only a non-empty list is merged. It is written into baseResult under the
                        // canonical "audiobooks" key, and that object is changed in place.
                        if (audiobooks != null && audiobooks.length() > 0) {
                            try {
                                baseResult.put("audiobooks", audiobooks);
                            } catch (Exception ignored) {}
                        }
                    }
                    displayResults(baseResult);
                });
            }

            @Override
            public void onError(String error) {
                mainHandler.post(() -> {
                    if (generation != searchGeneration) return;
                    // A failed supplement still shows the primary results.
                    displayResults(baseResult);
                });
            }
        });
    }

    /**
     * The resend is not tied to connect finishing. It simply waits 1200 ms. Both flags are true
     * from here on, so this is the last attempt.
     */
    private void retrySearchAfterReconnect(String query, String category, int generation, boolean allFallbackAlreadyTried) {
        statusView.setText(I18n.tr("Verbindung wird erneuert, suche erneut..."));
        statusView.setVisibility(View.VISIBLE);
        maClient.connect();
        mainHandler.postDelayed(() -> {
            if (generation == searchGeneration) {
                executeSearch(query, category, generation, true, true, allFallbackAlreadyTried);
            }
        }, 1200L);
    }

    /**
     * Checks for any of four phrases, ignoring case. "Request Timeout after 30s" matches,
     * "Unauthorized" does not, and null never counts as transient.
     */
    private boolean isTransientSearchError(String error) {
        if (error == null) return false;
        String lower = error.toLowerCase();
        return lower.contains("connection lost")
                || lower.contains("not connected")
                || lower.contains("failed to send")
                || lower.contains("timeout");
    }

    /**
     * True when any known result key, including the alternate singular and camel-case spellings,
     * holds a non-empty array. A null result gives false.
     */
    private boolean hasAnyResults(JSONObject result) {
        if (result == null) return false;
        return (optArray(result, "tracks") != null && optArray(result, "tracks").length() > 0)
                || (optArray(result, "albums") != null && optArray(result, "albums").length() > 0)
                || (optArray(result, "artists") != null && optArray(result, "artists").length() > 0)
                || (optArray(result, "playlists") != null && optArray(result, "playlists").length() > 0)
                || (optArray(result, "radio", "radios") != null && optArray(result, "radio", "radios").length() > 0)
                || (optArray(result, "audiobooks", "audiobook") != null && optArray(result, "audiobooks", "audiobook").length() > 0)
                || (optArray(result, "podcasts", "podcast") != null && optArray(result, "podcasts", "podcast").length() > 0)
                || (optArray(result, "podcast_episodes", "podcastEpisodes") != null
                && optArray(result, "podcast_episodes", "podcastEpisodes").length() > 0);
    }

    private int getSearchLimit(String category) {
        if ("all".equals(category)) return 12;
        return 60;
    }

    /**
     * "all" passes the server object through untouched. Any other category gets a fresh object
     * holding only that category's lists under canonical plural keys, for example radio results
     * always under "radios". An unrecognised category yields an empty object, which displays as no
     * results.
     */
    private JSONObject normalizeSearchResult(JSONObject result, String category) {
        if (result == null) return null;
        if ("all".equals(category)) return result;

        JSONObject filtered = new JSONObject();
        try {
            if ("track".equals(category)) {
                filtered.put("tracks", filterResultsByMediaType(optArray(result, "tracks"), "track"));
            }
            if ("album".equals(category)) {
                filtered.put("albums", filterResultsByMediaType(optArray(result, "albums"), "album"));
            }
            if ("artist".equals(category)) {
                filtered.put("artists", filterResultsByMediaType(optArray(result, "artists"), "artist"));
            }
            if ("playlist".equals(category)) {
                filtered.put("playlists", filterResultsByMediaType(optArray(result, "playlists"), "playlist"));
            }
            if ("radio".equals(category)) {
                filtered.put("radios", filterResultsByMediaType(optArray(result, "radio", "radios"), "radio"));
            }
            if ("audiobook".equals(category)) {
                filtered.put("audiobooks", filterResultsByMediaType(optArray(result, "audiobooks", "audiobook"), "audiobook"));
            }
            if ("podcast".equals(category)) {
                filtered.put("podcasts", filterResultsByMediaType(optArray(result, "podcasts", "podcast"), "podcast"));
                // The podcast category carries two lists, shows and episodes, so both are filtered
                // into the result.
                filtered.put("podcast_episodes", filterResultsByMediaType(
                        optArray(result, "podcast_episodes", "podcastEpisodes"), "podcast_episode"));
            }
        } catch (Exception ignored) {}
        return filtered;
    }

    /**
     * Never returns null. A null source gives an empty array. For the category album,
     * [{"media_type":"album"}, {"type":"track"}, {}] keeps the first and third items. Non-object
     * entries are always dropped.
     */
    private JSONArray filterResultsByMediaType(JSONArray source, String mediaType) {
        JSONArray filtered = new JSONArray();
        if (source == null) return filtered;
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            String itemType = optString(item, "media_type", "type");
            // Items without a media type are kept
            if (itemType.isEmpty() || mediaType.equals(itemType)
                    || ("podcast_episode".equals(mediaType) && "podcast episode".equals(itemType))) {
                filtered.put(item);
            }
        }
        return filtered;
    }


    /**
     * Clears the in-flight flag first, so even an empty display ends the pending state. The
     * sections always appear in this fixed order.
     */
    private void displayResults(JSONObject result) {
        searchInFlight = false;
        resultsContainer.removeAllViews();
        boolean hasResults = false;

        // |= rather than || makes sure every category is added, even after an earlier one has
        // already found results.
        hasResults |= addCategoryResults("Titel", "\uE405", optArray(result, "tracks"), "track");
        hasResults |= addCategoryResults("Alben", "\uE019", optArray(result, "albums"), "album");
        hasResults |= addCategoryResults("Künstler", "\uE7FD", optArray(result, "artists"), "artist");
        hasResults |= addCategoryResults("Wiedergabelisten", "\uE03D", optArray(result, "playlists"), "playlist");
        hasResults |= addCategoryResults("Hörbücher", "\uF047", optArray(result, "audiobooks", "audiobook"), "audiobook");
        hasResults |= addCategoryResults("Podcasts", "\uF048", optArray(result, "podcasts", "podcast"), "podcast");
        hasResults |= addCategoryResults("Podcast-Episoden", "\uE03D", optArray(result, "podcast_episodes", "podcastEpisodes"), "podcast_episode");
        hasResults |= addCategoryResults("Radio", "\uE03E", optArray(result, "radio", "radios"), "radio");

        // The "none found" status appears only when every category added nothing.
        if (!hasResults) {
            statusView.setText(I18n.tr("Keine Ergebnisse gefunden"));
            statusView.setVisibility(View.VISIBLE);
        }
    }

    // ===== HOME PAGE =====

    private void loadStartPage() {
        // Does nothing until the results container exists.
        if (resultsContainer == null) return;
        // Each section callback checks this token, so answers meant for a home page that has since
        // been replaced are dropped.
        int generation = beginContentChange();

        // Resetting the search state means a later search for the previous query is not swallowed
        // as a duplicate.
        searchInFlight = false;
        resultsContainer.removeAllViews();
        searchCache.clear();
        searchOffsets.clear();
        statusView.setVisibility(View.GONE);
        // Section 1: Continue (in-progress audiobooks & podcasts)
        LinearLayout continueRow = createHomeSection("Fortsetzen", "\uE037");
        // Relies on createHomeSection putting the content container at child index 1. Every
        // section below uses the same cast.
        LinearLayout continueContent = (LinearLayout) continueRow.getChildAt(1);
        // Section 2: Discover (server recommendations; optional)
        LinearLayout discoverRow = showDiscover ? createHomeSection("Entdecken", "\uE8D0") : null;
        LinearLayout discoverContent = discoverRow != null ? (LinearLayout) discoverRow.getChildAt(1) : null;
        // Section 3: New Podcast Episodes
        LinearLayout newPodcastRow = createHomeSection("Neue Podcast-Folgen", "\uF048");
        LinearLayout newPodcastContent = (LinearLayout) newPodcastRow.getChildAt(1);
        // Section 4: Favorites
        LinearLayout favoritesRow = createHomeSection("Favoriten", "\uE87D");
        LinearLayout favoritesContent = (LinearLayout) favoritesRow.getChildAt(1);
        // Section 5: Recently played
        LinearLayout recentRow = createHomeSection("Zuletzt gespielt", "\uE889");
        LinearLayout recentContent = (LinearLayout) recentRow.getChildAt(1);

        // Each section shows a placeholder until its own request answers. The requests run
        // independently and may finish in any order.
        addLoadingRow(continueContent, "Lade Fortsetzen...");
        if (discoverContent != null) addLoadingRow(discoverContent, "Lade Empfehlungen...");
        addLoadingRow(newPodcastContent, "Lade neue Podcast-Folgen...");
        addLoadingRow(favoritesContent, "Lade Favoriten...");
        addLoadingRow(recentContent, "Lade Verlauf...");

        // Load in-progress items
        maClient.getInProgressItems(10, new MaClient.MaCallback() {
            @Override
            public void onResult(JSONObject result) {
                // The items are extracted on the delivering thread, and only the rendering is
                // posted to the main looper.
                final JSONArray items = extractResultArray(result, "items");
                mainHandler.post(() -> {
                    if (!isHomeContentRequestCurrent(generation)) return;
                    // The list is drawn at once, then drawn again after audiobook details arrive,
                    // so it does not wait on the extra lookups.
                    populateMixedResultList(continueContent, items, "Keine angefangenen Podcasts oder Hörbücher");
                    enrichAudiobookStatuses(items, continueContent, generation, "Keine angefangenen Podcasts oder Hörbücher");
                });
            }
            @Override
            public void onError(String error) {
                mainHandler.post(() -> {
                    if (!isHomeContentRequestCurrent(generation)) return;
                    // A failure shows a different message from an empty answer.
                    populateMixedResultList(continueContent, new JSONArray(), "Nichts zum Fortsetzen");
                });
            }
        });

        // Load discover recommendations
        if (discoverContent != null && discoverRow != null) {
            loadDiscover(discoverRow, discoverContent, generation);
        }

        // Load new podcast episodes and favorites
        loadNewPodcastEpisodes(newPodcastContent, generation);
        loadFavoritesWithFallback(favoritesContent, 0, generation);
        // Load recently played (last 10)
        maClient.getRecentlyPlayedItems(10, null, new MaClient.MaCallback() {
            @Override
            public void onResult(JSONObject result) {
                final JSONArray items = extractResultArray(result, "items");
                mainHandler.post(() -> {
                    if (!isHomeContentRequestCurrent(generation)) return;
                    populateMixedResultList(recentContent, items, "Noch kein Verlauf verfügbar");
                    enrichAudiobookStatuses(items, recentContent, generation, "Noch kein Verlauf verfügbar");
                });
            }
            @Override
            public void onError(String error) {
                mainHandler.post(() -> {
                    if (!isHomeContentRequestCurrent(generation)) return;
                    populateMixedResultList(recentContent, new JSONArray(), "Verlauf nicht verfügbar");
                });
            }
        });
    }

    /**
     * First counts the audiobooks, so the counter is complete before any lookup can answer. Each
     * one then looks up its details with "music/audiobooks/get" and stores the answer as
     * "media_item" on the same mapping, changing items in place. An entry missing an id or
     * provider counts as finished straight away. For example, three audiobooks with one missing an
     * id: 3 becomes 2 immediately, the two lookups bring it to 0, and the list is drawn once more.
     */
    private void enrichAudiobookStatuses(JSONArray items, LinearLayout targetContent, int generation, String emptyMessage) {
        if (items == null) return;
        int audiobookCount = 0;
        for (int i = 0; i < items.length(); i++) {
            if ("audiobook".equals(resolveMediaType(items.optJSONObject(i), ""))) {
                audiobookCount++;
            }
        }
        // Lists without audiobooks keep their first rendering and trigger no extra requests.
        if (audiobookCount == 0) return;

        final AtomicInteger pending = new AtomicInteger(audiobookCount);
        for (int i = 0; i < items.length(); i++) {
            JSONObject mapping = items.optJSONObject(i);
            if (!"audiobook".equals(resolveMediaType(mapping, ""))) continue;
            String itemId = optString(mapping, "item_id", "id");
            String provider = optString(mapping, "provider_instance_id_or_domain", "provider", "provider_domain");
            if (itemId.isEmpty() || provider.isEmpty()) {
                finishAudiobookEnrichment(pending, items, targetContent, generation, emptyMessage);
                continue;
            }

            JSONObject args = new JSONObject();
            try {
                args.put("item_id", itemId);
                args.put("provider_instance_id_or_domain", provider);
                args.put("allow_update_metadata", false);
            } catch (Exception e) {
                finishAudiobookEnrichment(pending, items, targetContent, generation, emptyMessage);
                continue;
            }
            maClient.callCommand("music/audiobooks/get", args, new MaClient.MaCallback() {
                @Override
                public void onResult(JSONObject result) {
                    JSONObject mediaItem = extractResultObject(result);
                    if (mediaItem != null) {
                        try {
                            mapping.put("media_item", mediaItem);
                        } catch (Exception ignored) {}
                    }
                    finishAudiobookEnrichment(pending, items, targetContent, generation, emptyMessage);
                }

                @Override
                public void onError(String error) {
                    finishAudiobookEnrichment(pending, items, targetContent, generation, emptyMessage);
                }
            });
        }
    }

    /**
     * decrementAndGet is atomic, so exactly one caller sees zero even when lookups finish on
     * different threads. Only that caller redraws the list, once, on the main looper, and only if
     * the token is still current.
     */
    private void finishAudiobookEnrichment(AtomicInteger pending, JSONArray items,
                                           LinearLayout targetContent, int generation, String emptyMessage) {
        if (pending.decrementAndGet() != 0) return;
        mainHandler.post(() -> {
            if (!isHomeContentRequestCurrent(generation)) return;
            populateMixedResultList(targetContent, items, emptyMessage);
        });
    }

    private void loadDiscover(LinearLayout sectionView, LinearLayout targetContent, int generation) {
        maClient.getRecommendations(new MaClient.MaCallback() {
            @Override
            public void onResult(JSONObject result) {
                JSONArray rows = extractResultArray(result, "recommendations");
                // An empty "recommendations" array falls back to "folders". This assumes
                // extractResultArray never returns null.
                if (rows.length() == 0) rows = extractResultArray(result, "folders");
                final JSONArray recommendationRows = rows;
                mainHandler.post(() -> {
                    if (!isHomeContentRequestCurrent(generation)) return;
                    targetContent.removeAllViews();
                    int renderedRows = 0;
                    // Stops once discoverRowLimit rows have been rendered. Disabled, duplicate or
                    // untitled entries are skipped and do not count.
                    for (int i = 0; i < recommendationRows.length() && renderedRows < discoverRowLimit; i++) {
                        JSONObject recommendation = recommendationRows.optJSONObject(i);
                        // A recommendation without "enabled_by_default" counts as enabled.
                        if (recommendation == null || !recommendation.optBoolean("enabled_by_default", true)
                                || isDuplicateHomeRecommendation(recommendation)) {
                            continue;
                        }
                        String title = discoverRowTitle(recommendation);
                        if (title.isEmpty()) continue;

                        LinearLayout rowView = createDiscoverRow(title, optString(recommendation, "subtitle", "description"));
                        // The row's item container is expected to be its last child.
                        LinearLayout rowContent = (LinearLayout) rowView.getChildAt(rowView.getChildCount() - 1);
                        targetContent.addView(rowView);
                        // A row is counted even if it is hidden below for lacking a provider or
                        // id. Such rows can therefore keep the section visible.
                        renderedRows++;

                        JSONArray embeddedItems = recommendation.optJSONArray("items");
                        // Rows that come with their items are filled directly. Otherwise their
                        // items are fetched by provider and item id.
                        if (embeddedItems != null && embeddedItems.length() > 0) {
                            populateDiscoverRow(rowView, rowContent, embeddedItems);
                        } else {
                            String provider = optString(recommendation, "provider");
                            String itemId = optString(recommendation, "item_id", "id");
                            if (provider.isEmpty() || itemId.isEmpty()) {
                                rowView.setVisibility(View.GONE);
                            } else {
                                addLoadingRow(rowContent, "Lade " + title + "...");
                                loadDiscoverRowItems(rowView, rowContent, provider, itemId, generation);
                            }
                        }
                    }
                    // With no renderable rows, the whole Discover section is hidden instead of
                    // being left empty.
                    if (renderedRows == 0) {
                        sectionView.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onError(String error) {
                mainHandler.post(() -> {
                    // A failed recommendations request hides the section, but only if this page is
                    // still current.
                    if (isHomeContentRequestCurrent(generation)) sectionView.setVisibility(View.GONE);
                });
            }
        });
    }

    /**
     * Library rows with the ids in_progress or recently_played, compared without regard to case,
     * are skipped here. Their content matches the Continue and Recently played sections that
     * loadStartPage already fetches. For example, provider "Library" with id "Recently_Played"
     * gives true, while any other provider gives false.
     */
    private boolean isDuplicateHomeRecommendation(JSONObject recommendation) {
        if (!"library".equalsIgnoreCase(optString(recommendation, "provider"))) return false;
        String itemId = optString(recommendation, "item_id", "id");
        return "in_progress".equalsIgnoreCase(itemId) || "recently_played".equalsIgnoreCase(itemId);
    }

}
