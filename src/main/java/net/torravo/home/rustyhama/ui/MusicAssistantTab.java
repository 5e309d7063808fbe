package net.torravo.home.rustyhama.ui;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.ha.HaClient;
import net.torravo.home.rustyhama.ma.MaClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for MaClient connection events and acts as a StatefulWidget. All view and field changes
 * in the code below happen on the main looper.
 *
 * Besides the dialogs, the tab keeps the selection state that decides which player or queue every
 * play, clear and queue command is sent to.
 */
@SuppressWarnings("deprecation")
public class MusicAssistantTab extends LinearLayout implements MaClient.MaConnectionListener, StatefulWidget {
    private static final String TAG = "MusicAssistantTab";
    private static final int SEARCH_PAGE_SIZE = 12;
    private static final int SEARCH_FETCH_LIMIT_ALL = 12;
    private static final int SEARCH_FETCH_LIMIT_FILTERED = 60;
    private static final int HOME_ITEMS_FETCH_LIMIT = 10;
    private static final int QUEUE_ITEMS_FETCH_LIMIT = 30;
    private static final int NEW_PODCAST_EPISODES_LIMIT = 10;
    private static final int PODCAST_INITIAL_EPISODE_LIMIT = 5;
    private static final int PODCAST_EPISODE_FETCH_LIMIT = 50;
    private static final long FULL_REFRESH_INTERVAL_MS = 60_000L;
    private static final long PLAYER_DETAILS_REFRESH_INTERVAL_MS = 10_000L;
    private static final long QUEUE_REFRESH_INTERVAL_MS = 30_000L;
    private static final long PLAYER_PROGRESS_SUPPRESSION_MS = 5_000L;
    private static final long POST_COMMAND_REFRESH_DELAY_MS = 900L;
    private static final float MAIN_TEXT_SCALE = 1.18f;

    /**
     * Every MaClient callback in this class posts through this handler, so the in-flight flags,
     * caches and views are only changed on the main looper.
     *
     * Every delayed runnable is posted on this main-looper handler, so removeCallbacks here
     * cancels the ticker and the post-command refresh.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Picks the title style: marquee scrolling in configureSingleLineText when true, end ellipsis
     * otherwise; restartMarquee does nothing when it is false.
     */
    private final boolean scrollTitles;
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
     * When true, refreshMaAuthToken copies the Home Assistant access token into maClient.
     */
    private final boolean useHaTokenForMa;
    /**
     * Single client used for every command in this tab; play, clear and queue calls all go through
     * it.
     */
    private final MaClient maClient;
    private final HaClient haClient;
    /**
     * Second choice in selectDefaultOrExistingPlayer. It can match a player's id, display name or
     * active source.
     */
    private final String defaultPlayerId;

    private LinearLayout resultsContainer;
    private EditText searchInput;
    private TextView statusView;
    private TextView playerTitle;
    private TextView playerSubtitle;
    private TextView playerNameView;
    private ImageView playerCover;
    private ProgressBar progressBar;
    private SeekBar volumeSlider;

    /**
     * Must be non-empty before the play options menu opens; also the key used to ask for the
     * active queue.
     *
     * Acts as the transfer source and is left out of the target list; finishQueueTransfer replaces
     * it with the target player's id.
     *
     * Target of direct player commands and the player others are grouped to; when it is null or
     * empty, commands and the group popup stop with a toast.
     */
    private String selectedPlayerId;
    /**
     * Preferred target for play commands; overwritten when an active-queue lookup returns a
     * non-empty queue_id.
     *
     * Cleared to null after a transfer; populateQueueList uses it as the fallback key into
     * queuesById.
     *
     * Preferred over the player id by getSelectedQueueTarget, and the queue retried when a direct
     * player command fails.
     */
    private String selectedQueueId;
    /**
     * Label shown with the selected player in the group dialog; this default stays until another
     * value is assigned.
     */
    private String selectedPlayerName = "Player wählen";
    /**
     * Raw array from the last full refresh, kept in server order so findFirstAvailablePlayer picks
     * players by that order rather than by map order.
     *
     * Backs the player picker; when null or empty the picker only shows a toast.
     *
     * Player objects; each is read for "player_id", "available", "display_name" and "name".
     *
     * Player list walked by showGroupPopup; when it is null or empty the popup shows a toast and
     * does not open.
     */
    private JSONArray maPlayers;

    /**
     * Path of the cover shown or being fetched; an equal incoming path skips the fetch, and empty
     * means no cover.
     */
    private String lastPicPath = "";
    /**
     * Single in-flight guard: while true, new cover paths are dropped rather than queued, and
     * clearCover does nothing. The image callback resets it on success and on error.
     */
    private boolean isFetchingCover = false;
    private String lastTitle = "";
    private String lastArtist = "";
    /**
     * Decides the retry when a queue play_pause fails: true retries with "pause", false with
     * "play".
     */
    private boolean lastIsPlaying = false;
    /**
     * Slider units from 0 to 100. It is compared with each new value so setProgress only runs when
     * the volume really changes.
     */
    private int lastVolume = -1;
    /**
     * While true, incoming volume levels leave the slider alone so they don't fight the user's
     * drag.
     */
    private boolean isVolumeSeeking = false;
    private TextView playPauseBtn;
    private TextView durationView;
    private TextView positionView;

    /**
     * Holds keys such as "home", "all", "track" or "podcast". It is compared with filterButtons
     * keys and passed straight through as the search category.
     *
     * Compared with each filter button's category id to colour it, so it must be non-null before
     * createHeaderFilterButton runs.
     */
    private String selectedCategory = "home";
    /**
     * Cleared whenever a new search starts or the home page reloads.
     *
     * Holds the last result array per search category; addCategoryResults stores each category it
     * shows here.
     */
    private final Map<String, JSONArray> searchCache = new HashMap<>();
    /**
     * Reset together with searchCache, so offsets never outlive the result set they belong to.
     */
    private final Map<String, Integer> searchOffsets = new HashMap<>();
    /**
     * Category id mapped to its header button; each createHeaderFilterButton call stores its
     * button here, and a second button for the same id replaces the first entry.
     * setSelectedCategory recolours these buttons.
     */
    private final Map<String, TextView> filterButtons = new HashMap<>();
    /**
     * Each value is the result of mergeJson with the previously cached object, so partial event
     * payloads build up a fuller player record.
     *
     * Keyed by player_id; the picker reads the chosen player from here, not from maPlayers, and
     * the group dialog reads the selected player's sync and group-member fields.
     */
    private final Map<String, JSONObject> playersById = new HashMap<>();
    /**
     * Queue state objects keyed by queue id; populateQueueList reads their "current_item" to
     * decide which row to highlight.
     */
    private final Map<String, JSONObject> queuesById = new HashMap<>();
    /**
     * Bumped by one for each new search. Every callback compares its captured value with this
     * field, so answers from superseded searches are dropped.
     */
    private int searchGeneration = 0;
    /**
     * Stays true across retries and is cleared only by displayResults, by a final failure or by
     * loadStartPage. Together with the two fields below, it suppresses resubmitting the same
     * search.
     */
    private boolean searchInFlight = false;
    private String activeSearchQuery = "";
    private String activeSearchCategory = "all";
    private boolean fullRefreshInFlight = false;
    private boolean playerRefreshInFlight = false;
    private boolean activeQueueRefreshInFlight = false;
    private boolean contentInitialized = false;
    /**
     * Bumped by beginContentChange; async home callbacks compare their captured token against it
     * and drop themselves when it has moved on.
     */
    private int contentGeneration = 0;
    /**
     * Wall-clock millis of the last full refresh; shouldPerformFullRefresh compares it against a
     * 60-second window.
     */
    private long lastFullRefreshAt = 0L;
    /**
     * Timestamps are in milliseconds. Zero means nothing has arrived yet, and
     * refreshSelectedPlayerState then treats a refresh as due.
     */
    private long lastPlayerUpdateAt = 0L;
    private long lastQueueUpdateAt = 0L;
    /**
     * Position and duration in whole seconds, with the elapsedRealtime millisecond mark at which
     * the position was valid; projection adds the time passed since that mark.
     */
    private long lastPositionSeconds = 0L;
    private long lastDurationSeconds = 0L;
    private long lastPositionRealtimeMs = 0L;
    /**
     * Realtime deadline before which player-sourced progress is rejected; 0 disables the window.
     */
    private long suppressPlayerProgressUntilMs = 0L;
    /**
     * Values last written to the text views, so setText only runs when the shown value changes.
     */
    private long lastRenderedProgressPosition = Long.MIN_VALUE;
    private long lastRenderedProgressDuration = Long.MIN_VALUE;
    /**
     * Realtime mark of the last trusted queue update that carried a position; 0 means none,
     * otherwise player updates are held back for 60 s after it.
     */
    private long lastQueueProgressRealtimeMs = 0L;
    /**
     * Key of the media the progress belongs to; empty counts as matching any incoming key.
     */
    private String lastProgressMediaKey = "";

    private final Runnable progressTickerRunnable = new Runnable() {
        @Override
        public void run() {
            renderPlaybackProgress();

            if ((lastDurationSeconds > 0 || lastIsPlaying) && getWindowToken() != null) {
                mainHandler.postDelayed(this, 1_000);
            }
        }
    };

    private final Runnable postCommandRefreshRunnable = () -> refreshSelectedPlayerState(true);

    public String getSelectedPlayerId() { return selectedPlayerId; }

    public MusicAssistantTab(Context context, JSONObject config, HaClient haClient) {
        super(context);
        this.haClient = haClient;

        String maUrl = config.optString("ma_url", "");
        String maConnectionId = config.optString("provider_id",
                config.optString("connection_id", ""));
        if (haClient != null && haClient.isIntegrationMode() && !maConnectionId.isEmpty()) {
            maUrl = haClient.musicAssistantProxyUrl(maConnectionId);
        }

        defaultPlayerId = config.optString("default_player", "");
        scrollTitles = config.optBoolean("scroll_titles", config.optBoolean("marquee_titles", true));
        showDiscover = config.optBoolean("show_discover", true);
        discoverRowLimit = Math.max(1, Math.min(8, config.optInt("discover_rows", 4)));
        maClient = new MaClient(maUrl, false,
                haClient != null && haClient.isIntegrationMode() ? haClient.providerHttpClient() : null);

        String maToken = haClient != null && haClient.isIntegrationMode()
                ? haClient.deviceAuthorization()
                : config.optString("token", "");
        useHaTokenForMa = maToken.isEmpty() && haClient != null;
        if (!maToken.isEmpty()) {
            maClient.setAuthToken(maToken);
        } else if (haClient != null) {
            maClient.setAuthTokenProvider(haClient::getAccessToken);
        }
        maClient.setConnectionListener(this);

        selectedPlayerId = defaultPlayerId;

        setOrientation(VERTICAL);
        setBackgroundDrawable(UITheme.createContentDrawable(context));
        setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));

        buildUI(context);
    }

    private void buildUI(Context context) {
        // ─── Header: Search Input + Category Filters ──────────
        LinearLayout headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(HORIZONTAL);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        headerLayout.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(6));

        // Home Filter (immer links)
        TextView homeBtn = createHeaderFilterButton(context, "\ue88a", "home");
        LinearLayout.LayoutParams homeLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        homeLp.rightMargin = dpToPx(8);
        headerLayout.addView(homeBtn, homeLp);

        // Search Input (wächst)
        GradientDrawable searchCardBg = new GradientDrawable();
        searchCardBg.setColor(Color.parseColor("#2A2A2A"));
        searchCardBg.setCornerRadius(dpToPx(12));

        LinearLayout searchRow = new LinearLayout(context);
        searchRow.setOrientation(HORIZONTAL);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setBackgroundDrawable(searchCardBg);
        searchRow.setPadding(dpToPx(14), dpToPx(8), dpToPx(8), dpToPx(8));

        TextView searchIcon = new TextView(context);
        searchIcon.setTypeface(UITheme.getIconTypeface());
        searchIcon.setText(I18n.tr("\ue8b6"));
        searchIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        searchIcon.setTextColor(Color.parseColor("#888888"));
        searchIcon.setPadding(0, 0, dpToPx(8), 0);
        searchRow.addView(searchIcon);

        searchInput = new EditText(context);
        searchInput.setHint(I18n.tr("Suche in Music Assistant..."));
        searchInput.setHintTextColor(Color.parseColor("#888888"));
        searchInput.setTextColor(Color.WHITE);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSp(17));
        searchInput.setBackgroundColor(Color.TRANSPARENT);
        searchInput.setSingleLine(true);
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        searchInput.setOnEditorActionListener((tv, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                doSearch();
                return true;
            }
            return false;
        });
        searchRow.addView(searchInput);

        TextView searchBtn = new TextView(context);
        searchBtn.setTypeface(UITheme.getIconTypeface());
        searchBtn.setText(I18n.tr("\ue5c8"));
        searchBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSp(24));
        searchBtn.setTextColor(UITheme.accentColor);
        searchBtn.setPadding(dpToPx(10), dpToPx(4), dpToPx(6), dpToPx(4));
        searchBtn.setOnClickListener(v -> doSearch());
        searchRow.addView(searchBtn);

        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        searchLp.rightMargin = dpToPx(8);
        headerLayout.addView(searchRow, searchLp);

        // Type Filters (scrollbar)
        HorizontalScrollView filterScroll = new HorizontalScrollView(context);
        filterScroll.setHorizontalScrollBarEnabled(false);
        filterScroll.setOverScrollMode(OVER_SCROLL_NEVER);
        filterScroll.setFillViewport(false);

        LinearLayout filterRow = new LinearLayout(context);
        filterRow.setOrientation(HORIZONTAL);
        filterRow.setGravity(Gravity.CENTER_VERTICAL);
        filterRow.setPadding(0, 0, 0, 0);

        String[] typeKeys    = {"home", "all", "track", "album", "artist", "playlist", "audiobook", "podcast", "radio"};
        String[] typeLabels  = {"\ue88a", "\ue030", "\uE405", "\uE019", "\uE7FD", "\uE03D", "\uF047", "\uF048", "\uE03E"};

        for (int i = 0; i < typeKeys.length; i++) {
            String key = typeKeys[i];
            TextView btn = createHeaderFilterButton(context, typeLabels[i], key);
            if (!"home".equals(key)) {
                filterRow.addView(btn);
            }
        }

        filterScroll.addView(filterRow, new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        headerLayout.addView(filterScroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        addView(headerLayout);

        // ─── Status ──────────────────────────────────────────
        statusView = new TextView(context);
        statusView.setTextColor(Color.parseColor("#888888"));
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSp(14));
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(dpToPx(16), dpToPx(20), dpToPx(16), dpToPx(8));
        statusView.setText(I18n.tr("Verbinde mit Music Assistant..."));
        addView(statusView);

        // ─── Results (scrollable) ─────────────────────────────
        ScrollView resultsScroll = new ScrollView(context);
        resultsScroll.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1));
        resultsContainer = new LinearLayout(context);
        resultsContainer.setOrientation(VERTICAL);
        resultsContainer.setPadding(dpToPx(8), 0, dpToPx(8), dpToPx(8));
        resultsScroll.addView(resultsContainer);
        addView(resultsScroll);

        // ─── Player Controls (unten) ─────
        LinearLayout controlsCard = new LinearLayout(context);
        controlsCard.setOrientation(VERTICAL);
        GradientDrawable controlsCardBg = new GradientDrawable();
        controlsCardBg.setColor(Color.parseColor("#1E1E1E"));
        float card = dpToPx(12);
        controlsCardBg.setCornerRadii(new float[]{card, card, card, card, card, card, card, card});
        controlsCard.setBackgroundDrawable(controlsCardBg);
        controlsCard.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));

        LinearLayout topRow = new LinearLayout(context);
        topRow.setOrientation(HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        topRow.setPadding(0, 0, 0, dpToPx(8));

        LinearLayout selectedPlayerRow = new LinearLayout(context);
        selectedPlayerRow.setOrientation(HORIZONTAL);
        selectedPlayerRow.setGravity(Gravity.CENTER_VERTICAL);
        selectedPlayerRow.setOnClickListener(v -> showPlayerSelector());

        playerNameView = new TextView(context);
        playerNameView.setText(selectedPlayerName);
        playerNameView.setTextColor(UITheme.accentColor);
        playerNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSp(18));
        playerNameView.setMinHeight(dpToPx(50));
        playerNameView.setGravity(Gravity.CENTER_VERTICAL);
        playerNameView.setSingleLine(true);
        playerNameView.setEllipsize(TextUtils.TruncateAt.END);
        playerNameView.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        playerNameView.setOnClickListener(v -> showPlayerSelector());

        TextView selectedPlayerIcon = new TextView(context);
        selectedPlayerIcon.setTypeface(UITheme.getIconTypeface());
        selectedPlayerIcon.setText(I18n.tr("\ue32d"));
        selectedPlayerIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSp(18));
        selectedPlayerIcon.setTextColor(UITheme.accentColor);
        selectedPlayerIcon.setGravity(Gravity.CENTER);
        selectedPlayerIcon.setMinWidth(dpToPx(34));
        selectedPlayerIcon.setOnClickListener(v -> showPlayerSelector());

        selectedPlayerRow.addView(selectedPlayerIcon);
        selectedPlayerRow.addView(playerNameView);

        TextView volumeLabel = new TextView(context);
        volumeLabel.setTypeface(UITheme.getIconTypeface());
        volumeLabel.setText(I18n.tr("\ue050"));
        volumeLabel.setTextColor(Color.parseColor("#888888"));
        volumeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSp(16));
        volumeLabel.setGravity(Gravity.CENTER);
        volumeLabel.setIncludeFontPadding(false);
        volumeLabel.setPadding(dpToPx(8), 0, dpToPx(4), 0);

        volumeSlider = new SeekBar(context);
        volumeSlider.setMax(100);
        volumeSlider.setPadding(0, 0, 0, 0);
        volumeSlider.getProgressDrawable().mutate().setColorFilter(
                UITheme.accentColor, PorterDuff.Mode.SRC_IN);
        volumeSlider.getThumb().mutate().setColorFilter(
                UITheme.accentColor, PorterDuff.Mode.SRC_IN);
        volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private final Runnable volRunnable = () -> {
                if (maClient != null && selectedPlayerId != null) {
                    maClient.setVolume(selectedPlayerId, volumeSlider.getProgress(), null);
                }
            };
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && maClient != null && selectedPlayerId != null) {
                    lastVolume = progress;
                    mainHandler.removeCallbacks(volRunnable);
                    mainHandler.postDelayed(volRunnable, 300);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { isVolumeSeeking = true; }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                isVolumeSeeking = false;
                mainHandler.removeCallbacks(volRunnable);
                volRunnable.run();
            }
        });

        TextView queueBtn = createMiniActionBtn("\ue03d");
        queueBtn.setOnClickListener(v -> showQueuePopup());
        TextView groupBtn = createMiniActionBtn("\ue32e");
        groupBtn.setOnClickListener(v -> showGroupPopup());
        TextView transferBtn = createMiniActionBtn("\ue80d");
        transferBtn.setOnClickListener(v -> showTransferPopup());
        LinearLayout.LayoutParams qLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        qLp.leftMargin = dpToPx(8); qLp.rightMargin = dpToPx(10); 
        LinearLayout.LayoutParams gLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
        gLp.rightMargin = dpToPx(8);
        LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
        tLp.rightMargin = dpToPx(10);

        topRow.addView(selectedPlayerRow, new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        topRow.addView(volumeLabel, new LinearLayout.LayoutParams(dpToPx(34), LinearLayout.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams volumeSliderLp = new LinearLayout.LayoutParams(
                dpToPx(150), LinearLayout.LayoutParams.WRAP_CONTENT);
        volumeSliderLp.rightMargin = dpToPx(8);
        topRow.addView(volumeSlider, volumeSliderLp);

        topRow.addView(queueBtn, qLp);
        topRow.addView(groupBtn, gLp);
        topRow.addView(transferBtn, tLp);
        controlsCard.addView(topRow);

        LinearLayout mainPlayerRow = new LinearLayout(context);
        mainPlayerRow.setOrientation(HORIZONTAL);
        mainPlayerRow.setGravity(Gravity.CENTER_VERTICAL);

        playerCover = new ImageView(context);
        playerCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        playerCover.setBackgroundColor(Color.parseColor("#2A2A2A"));
        int cs = dpToPx(64);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(cs, cs);
        clp.rightMargin = dpToPx(8);
        mainPlayerRow.addView(playerCover, clp);

        LinearLayout info = new LinearLayout(context);
        info.setOrientation(VERTICAL);
        info.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        playerTitle = new MarqueeTextView(context);
        playerTitle.setTextColor(Color.WHITE);
        playerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSp(17));
        configureSingleLineText(playerTitle);
        playerTitle.setText(I18n.tr("—"));
        info.addView(playerTitle, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        playerSubtitle = new MarqueeTextView(context);
        playerSubtitle.setTextColor(Color.parseColor("#888888"));
        playerSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSp(15));
        configureSingleLineText(playerSubtitle);
        info.addView(playerSubtitle, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mainPlayerRow.addView(info);

        LinearLayout progressArea = new LinearLayout(context);
        progressArea.setOrientation(HORIZONTAL);
        progressArea.setGravity(Gravity.CENTER_VERTICAL);
        progressArea.setPadding(dpToPx(8), 0, dpToPx(8), 0);

        positionView = new TextView(context);
        positionView.setTextColor(Color.parseColor("#888888"));
        positionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSp(13));
        positionView.setText(I18n.tr("0:00"));
        positionView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        positionView.setIncludeFontPadding(false);
        positionView.setSingleLine(true);
        positionView.setTypeface(Typeface.MONOSPACE);
        int timeLabelMinWidth = getProgressTimeMinWidth(positionView);
        positionView.setMinWidth(timeLabelMinWidth);
        progressArea.addView(positionView,
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(false);
        progressBar.setMax(1000);
        progressBar.setProgress(0);
        progressBar.setProgressDrawable(createProgressDrawable());
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
            0, dpToPx(5), 1);
        plp.leftMargin = dpToPx(6);
        plp.rightMargin = dpToPx(6);
        progressArea.addView(progressBar, plp);

        durationView = new TextView(context);
        durationView.setTextColor(Color.parseColor("#888888"));
        durationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSp(13));
        durationView.setText(I18n.tr("0:00"));
        durationView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        durationView.setIncludeFontPadding(false);
        durationView.setSingleLine(true);
        durationView.setTypeface(Typeface.MONOSPACE);
        durationView.setMinWidth(timeLabelMinWidth);
        progressArea.addView(durationView,
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams faLp = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        faLp.leftMargin = dpToPx(14);
        faLp.rightMargin = dpToPx(14);
        mainPlayerRow.addView(progressArea, faLp);

        TextView prevBtn = createControlBtn("\ue045");
        prevBtn.setOnClickListener(v -> sendPlayerControlCommand("previous", false));
        mainPlayerRow.addView(prevBtn);

        playPauseBtn = createControlBtn("\ue037");
        playPauseBtn.setOnClickListener(v -> sendPlayerControlCommand("play_pause", true));
        mainPlayerRow.addView(playPauseBtn);

        TextView nextBtn = createControlBtn("\ue044");
        nextBtn.setOnClickListener(v -> sendPlayerControlCommand("next", false));
        mainPlayerRow.addView(nextBtn);
        controlsCard.addView(mainPlayerRow);
        addView(controlsCard);
    }

    // ─── Verbindung ─────────────────────────────────────────
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshMaAuthToken();
        maClient.connect();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopPlayerSync();
        maClient.disconnect();
    }

    @Override
    public void onConnected() {
        mainHandler.post(() -> {
            if (getWindowToken() == null) return;
            if (shouldShowConnectionStatus()) {
                statusView.setText(I18n.tr("Verbunden mit MA, warte auf Auth..."));
                statusView.setVisibility(VISIBLE);
            }
        });
    }

    @Override
    public void onAuthenticated() {
        mainHandler.post(() -> {
            if (getWindowToken() != null && !contentInitialized) {
                statusView.setText(I18n.tr("Verbunden. Suche eingeben…"));
                statusView.setVisibility(GONE);
            } else if (!searchInFlight && hasRenderedContent()) {
                statusView.setVisibility(GONE);
            }
            if (shouldPerformFullRefresh()) {
                refreshPlayersAndQueues();
            } else {
                refreshSelectedPlayerState(true);
            }

            if (!contentInitialized && "home".equals(selectedCategory) && resultsContainer != null && resultsContainer.getChildCount() == 0) {
                loadStartPage();
            }
        });
    }

    /*
     * Keeps a player bar in step with a Music Assistant player. It takes MaClient connection callbacks
     * and events, and state updates shaped like Home Assistant attributes, and shows title, artist,
     * cover, volume and progress. Players and queues are cached by id, and each partial update is
     * merged into the cached copy. A player is chosen by falling back from the current selection, to
     * the default, to the first available one. Every MaClient reply is posted to the main looper
     * before it touches flags or views. In-flight flags stop two requests of the same kind from
     * overlapping, and a requestedId check drops replies for a player that is no longer selected.
     */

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
                        Log.e(TAG, "Failed to get MA queues: " + message);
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
                Log.e(TAG, "Failed to get MA players: " + message);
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
                Log.w(TAG, "Failed to resolve active queue for " + selectedPlayerId + ": " + message);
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
                        || now - lastPlayerUpdateAt > PLAYER_DETAILS_REFRESH_INTERVAL_MS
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
                    Log.w(TAG, "Failed to refresh player " + requestedId + ": " + message);
                }
            });
        }

        // Queue data goes stale after 30000 ms, three times longer than player data.
        boolean queueRefreshDue =
                forceRequest
                        || lastQueueUpdateAt == 0
                        || now - lastQueueUpdateAt > QUEUE_REFRESH_INTERVAL_MS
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

    /*
     * Drives a Music Assistant player bar on Android: cover image, title, subtitle, play/pause glyph,
     * position and duration text, and a progress bar. Playback progress is kept as a last known
     * position and duration in seconds, stamped with elapsedRealtime, and projected forward while
     * playing, so a one-second ticker can redraw without new server data. Progress from queue and
     * player sources is reconciled: recent queue data wins for 60 s, small backward jumps during
     * playback are smoothed away, and a new media key resets the comparison. The rest are JSON helpers
     * that pick ids, providers, media types and resume status out of loosely shaped items.
     */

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
        mainHandler.postDelayed(postCommandRefreshRunnable, POST_COMMAND_REFRESH_DELAY_MS);
    }

    private boolean updatePlaybackState(String state) {
        // Buffering counts as playing, so the position keeps projecting and the playing glyph
        // stays while data loads.
        boolean isPlaying = "playing".equalsIgnoreCase(state) || "buffering".equalsIgnoreCase(state);
        boolean resumed = isPlaying && !lastIsPlaying;
        if (isPlaying != lastIsPlaying) {
            lastIsPlaying = isPlaying;
            playPauseBtn.setText(isPlaying ? UITheme.createIconText("\ue034", "") : UITheme.createIconText("\ue037", ""));
        }
        if (!isPlaying || resumed) {
            // Moving the mark to now when stopped and again on resume means that elapsed time is
            // counted from the resume rather than from an older sample.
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
                    && projectedPosition - newPosition > 1L && projectedPosition - newPosition <= 5L
                    && projectedPosition > 5L;
            // Example while playing: projected 120 and incoming 118 gives a gap of 2, so 120 is
            // kept. Incoming 119 is accepted, and so is a seek back such as incoming 100; any
            // incoming value is accepted while the projection is 5 or less.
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
        suppressPlayerProgressUntilMs = SystemClock.elapsedRealtime() + PLAYER_PROGRESS_SUPPRESSION_MS;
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

    private long extractDurationSeconds(JSONObject currentItem, JSONObject mediaItem) {
        // A positive duration on the current item wins; 0 or missing falls through to the media
        // item, and -1 means neither has one.
        long duration = extractDurationSeconds(currentItem);
        if (duration > 0L) return duration;
        return extractDurationSeconds(mediaItem);
    }

    private String buildProgressMediaKey(JSONObject currentItem, JSONObject mediaItem) {
        // The first non-blank field on the current item, else on the media item. An empty result
        // is treated as matching any media by updatePlaybackProgress.
        String itemMediaKey = optString(currentItem, "queue_item_id", "item_id", "media_item_id", "uri", "name", "title");
        if (!itemMediaKey.isEmpty()) return itemMediaKey;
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

    /*
     * Builds the Music Assistant tab: a free-text search with category filters, and a home page made
     * of several sections that each load on their own. A search runs from doSearch to executeSearch to
     * MaClient.search. Each answer is handed to the main looper and dropped if a newer search has
     * started since. Empty answers and transient errors go through two retries: a quick resend, then a
     * reconnect followed by a resend. The home page fires its section requests in parallel and guards
     * each answer with the token from beginContentChange. Both paths share the results container, the
     * status view, the search caches and the in-flight flags.
     */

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
                                boolean resendAlreadyTried, boolean reconnectAlreadyTried,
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
                        if (!resendAlreadyTried) {
                            retrySearchWithoutReconnect(query, category, generation, reconnectAlreadyTried, allFallbackAlreadyTried);
                            return;
                        }
                        if (!reconnectAlreadyTried) {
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
                Log.e(TAG, "Search error: " + error);
                mainHandler.post(() -> {
                    if (generation != searchGeneration) return;
                    // Only errors matched by isTransientSearchError are retried, following the
                    // same two steps as an empty result. Any other error is shown at once.
                    if (!resendAlreadyTried && isTransientSearchError(error)) {
                        retrySearchWithoutReconnect(query, category, generation, reconnectAlreadyTried, allFallbackAlreadyTried);
                        return;
                    }
                    if (!reconnectAlreadyTried && isTransientSearchError(error)) {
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
     * Sets the first flag to true, so the next failure moves on to the reconnect step. The resend
     * is skipped if another search started during the 250 ms wait.
     */
    private void retrySearchWithoutReconnect(String query, String category, int generation,
                                             boolean reconnectAlreadyTried, boolean allFallbackAlreadyTried) {
        statusView.setText(I18n.tr("Suche wird erneut gesendet..."));
        statusView.setVisibility(View.VISIBLE);
        mainHandler.postDelayed(() -> {
            if (generation == searchGeneration) {
                executeSearch(query, category, generation, true, reconnectAlreadyTried, allFallbackAlreadyTried);
            }
        }, 250L);
    }

    /**
     * Always ends in displayResults(baseResult), with or without audiobooks. The supplement can
     * only add rows and never blocks the main results.
     */
    private void executeAudiobookSupplementSearch(String query, int generation, JSONObject baseResult) {
        maClient.search(query, "audiobook", SEARCH_FETCH_LIMIT_ALL, new MaClient.MaCallback() {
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
        if ("all".equals(category)) return SEARCH_FETCH_LIMIT_ALL;
        return SEARCH_FETCH_LIMIT_FILTERED;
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
        // as a duplicate, and a pending search's late answer no longer matches.
        searchInFlight = false;
        searchGeneration++;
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
        maClient.getInProgressItems(HOME_ITEMS_FETCH_LIMIT, new MaClient.MaCallback() {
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
        maClient.getRecentlyPlayedItems(HOME_ITEMS_FETCH_LIMIT, null, new MaClient.MaCallback() {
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
                        // A row hidden below for lacking a provider or id is uncounted again.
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
                                renderedRows--;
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

    /*
     * A Music Assistant tab that builds its results area from nested LinearLayouts and fills it from
     * asynchronous MaClient calls. Home sections, discover rows and search categories each create a
     * header and a list container, then request items and render them as two-column grids of cards
     * built by createResultCard. Callbacks may arrive on another thread, so every UI update is posted
     * to mainHandler. Before touching views, home callbacks check a request token from
     * beginContentChange, so a late response from an older load never writes into newer content.
     * Several loaders walk a fixed list of server commands and move to the next one on error.
     */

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
            || (System.currentTimeMillis() - lastFullRefreshAt) > FULL_REFRESH_INTERVAL_MS;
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
        tv.setTypeface(null, Typeface.BOLD);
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
        maClient.getRecentlyAddedItems(NEW_PODCAST_EPISODES_LIMIT, mediaTypes, new MaClient.MaCallback() {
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
            args.put("limit", NEW_PODCAST_EPISODES_LIMIT);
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
            args.put("limit", HOME_ITEMS_FETCH_LIMIT);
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
        maClient.search("", "radio", SEARCH_FETCH_LIMIT_FILTERED, new MaClient.MaCallback() {
            @Override
            public void onResult(JSONObject result) {
                JSONObject searchResult = extractResultObject(result);
                JSONArray radios = optArray(searchResult, "radio", "radios");
                JSONArray favorites = new JSONArray();
                if (radios != null) {
                    for (int i = 0; i < radios.length() && favorites.length() < HOME_ITEMS_FETCH_LIMIT; i++) {
                        JSONObject radio = radios.optJSONObject(i);
                        // Kept only when flagged as favorite and carrying a non-blank name or
                        // title, up to 10 entries.
                        if (radio != null && radio.optBoolean("favorite", false)
                                && !optString(radio, "name", "title").trim().isEmpty()) {
                            favorites.put(radio);
                        }
                    }
                }
                mainHandler.post(() -> {
                    if (!isHomeContentRequestCurrent(requestToken)) return;
                    populateMixedResultList(list, favorites, "Keine Favoriten gefunden");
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
        searchOffsets.put(category, SEARCH_PAGE_SIZE);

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
        addCategoryResultsInternal(listContainer, items, category, 0, isAll ? Math.min(renderCount, SEARCH_PAGE_SIZE) : renderCount);

        // The more link appears whenever "all" had at least 12 items for this category.
        if (isAll && items.length() >= SEARCH_PAGE_SIZE) {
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
            // The cover loads asynchronously into this view; on error it keeps its grey
            // background.
            maClient.fetchImage(imgUrl, getResultCoverRequestSizePx(), new MaClient.ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap) {
                    icon.setImageBitmap(bitmap);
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
                showPodcastEpisodes(item, showName);
            } else {
                showPlayOptions(item, actualType, showName);
            }
        });

        return card;
    }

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

    /**
     * Builds a full-screen dialog with a centred panel, then starts loading. The loading text is
     * visible and the list hidden until a populate call or the error handler swaps them.
     */
    private void showPodcastEpisodes(JSONObject podcast, String podcastName) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#BB000000")));
            // Both dimensions are MATCH_PARENT, so the root fills the screen and a tap
            // anywhere outside the panel reaches the dismiss listener.
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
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
        panel.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(390)));

        // 370 dp wide, with height WRAP_CONTENT, centred in the full-screen root.
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(dpToPx(370), LayoutParams.WRAP_CONTENT);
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
        loadPodcastEpisodesByCommand(podcast, loadingText, scrollView, episodeContainer, 0, 0, PODCAST_INITIAL_EPISODE_LIMIT, true);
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
                boolean hasMore = limit < PODCAST_EPISODE_FETCH_LIMIT && finalEpisodes != null && finalEpisodes.length() >= limit;
                mainHandler.post(() -> populatePodcastEpisodeList(podcast, loadingText, scrollView, episodeContainer, finalEpisodes, 0, finalEpisodes != null ? finalEpisodes.length() : 0, hasMore,
                        () -> loadMorePodcastEpisodes(podcast, loadingText, scrollView, episodeContainer, finalEpisodes.length())));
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

        loadPodcastEpisodesByCommand(podcast, loadingText, scrollView, episodeContainer, 0, 0, PODCAST_EPISODE_FETCH_LIMIT, false);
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

        LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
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
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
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
        panel.addView(sv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(360)));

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

        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(dpToPx(350), LayoutParams.WRAP_CONTENT);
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
			// MATCH_PARENT both ways, so the dimmed backdrop covers the whole screen.
			window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}

		FrameLayout root = new FrameLayout(getContext());
		// Tapping the backdrop outside the panel closes the dialog.
		root.setOnClickListener(v -> dialog.dismiss());

		LinearLayout panel = new LinearLayout(getContext());
		panel.setOrientation(VERTICAL);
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
		title.setTextColor(Color.WHITE);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(18f));
		title.setPadding(0, 0, 0, dpToPx(12));
		panel.addView(title);

		TextView subtitle = new TextView(getContext());
		subtitle.setText(I18n.tr("Source: ") + selectedPlayerName);
		subtitle.setTextColor(Color.parseColor("#AAAAAA"));
		subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(13f));
		subtitle.setPadding(0, 0, 0, dpToPx(10));
		panel.addView(subtitle);

		ScrollView scrollView = new ScrollView(getContext());
		LinearLayout list = new LinearLayout(getContext());
		list.setOrientation(VERTICAL);
		scrollView.addView(list);
		// The list area is fixed at 320dp high, whatever the number of players; longer lists
		// scroll.
		LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(320));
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
			row.setOrientation(HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
			GradientDrawable rowBg = new GradientDrawable();
			rowBg.setCornerRadius(dpToPx(10));
			rowBg.setColor(Color.parseColor("#222222"));
			row.setBackgroundDrawable(rowBg);
			LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			rowLp.bottomMargin = dpToPx(7);
			row.setLayoutParams(rowLp);

			TextView icon = new TextView(getContext());
			icon.setTypeface(UITheme.getIconTypeface());
			icon.setText(I18n.tr("\ue80d"));
			icon.setTextColor(UITheme.accentColor);
			icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(21f));
			icon.setPadding(0, 0, dpToPx(10), 0);
			row.addView(icon);

			TextView name = new TextView(getContext());
			// Label falls back from "display_name" to "name" to the raw id.
			name.setText(player.optString("display_name", player.optString("name", pid)));
			name.setTextColor(Color.WHITE);
			name.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(15f));
			name.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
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
			empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(13f));
			empty.setGravity(Gravity.CENTER);
			empty.setPadding(0, dpToPx(18), 0, dpToPx(18));
			list.addView(empty);
		}

		// Panel is 350dp wide, wraps its height and is centred.
		FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(dpToPx(350), LayoutParams.WRAP_CONTENT);
		panelLp.gravity = Gravity.CENTER;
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
		Log.d(TAG, "transferQueueToPlayerViaMa command=" + commands[commandIndex] + " args=" + args);
		maClient.callCommand(commands[commandIndex], args, new MaClient.MaCallback() {
			@Override
			public void onResult(JSONObject result) {
				mainHandler.post(() -> {
					Log.d(TAG, "transferQueueToPlayerViaMa success command=" + commands[commandIndex] + " result=" + result);
					// true marks a confirmed transfer, which gets the "transferred" toast and the
					// short 150ms delay.
					finishQueueTransfer(targetPlayer, true);
				});
			}

			@Override
			public void onError(String error) {
				Log.w(TAG, "transferQueueToPlayerViaMa error command=" + commands[commandIndex] + " error=" + error);
				// Some errors may arrive although the transfer went through; treat them as success
				if ("player_queues/transfer".equals(commands[commandIndex]) && isOptimisticallySuccessfulTransferError(error)) {
					mainHandler.post(() -> {
						Log.w(TAG, "transferQueueToPlayerViaMa treating ambiguous error as optimistic success");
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
		// The loading text shows and the list hides until the result arrives.
		loadingText.setVisibility(VISIBLE);
		queueScroll.setVisibility(GONE);
		queueList.removeAllViews();
		// Requests queue items for queueTarget with range arguments 0 and 30, so at most this one
		// page is shown.
		maClient.getQueueItems(queueTarget, 0, QUEUE_ITEMS_FETCH_LIMIT, new MaClient.MaCallback() {
			@Override
			public void onResult(JSONObject result) {
				// The array is extracted on the callback's thread, and only view changes are
				// posted to the main thread.
				final JSONArray items = extractResultArray(result, "items");
				mainHandler.post(() -> {
					loadingText.setVisibility(GONE);
					queueScroll.setVisibility(VISIBLE);
					populateQueueList(queueTarget, loadingText, queueScroll, queueList, items);
				});
			}

			@Override
			public void onError(String error) {
				// On failure the list stays hidden and the loading label turns into the error
				// message.
				mainHandler.post(() -> {
					loadingText.setVisibility(VISIBLE);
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
			empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
			empty.setGravity(Gravity.CENTER);
			empty.setPadding(0, dpToPx(18), 0, dpToPx(18));
			queueList.addView(empty);

			return;
		}

		// Looks up the playing item by queueTarget first, then by selectedQueueId. It tries
		// "queue_item_id", "id" and "item_id" in turn; if none is found the id stays empty and no
		// row is marked current.
		JSONObject queue = queuesById.get(queueTarget);
		if (queue == null && selectedQueueId != null) {
			queue = queuesById.get(selectedQueueId);
		}
		String currentQueueItemId = "";
		if (queue != null) {
			currentQueueItemId = optScalarString(queue.optJSONObject("current_item"), "queue_item_id", "id",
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
			row.setOrientation(HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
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
			LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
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
				// The thumbnail loads asynchronously; on error the grey placeholder background
				// stays.
				maClient.fetchImage(thumbUrl, getQueueCoverRequestSizePx(), new MaClient.ImageCallback() {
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
			textCol.setOrientation(VERTICAL);
			textCol.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
			TextView titleView = new TextView(getContext());
			// Title comes from the queue entry's "name" or "title", then from the media item's
			// "name", "title" or "uri".
			titleView.setText(optString(queueItem, "name", "title"));
			if (titleView.getText() == null || titleView.getText().length() == 0) {
				titleView.setText(optString(mediaItem, "name", "title", "uri"));
			}
			titleView.setTextColor(Color.WHITE);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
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
			infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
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
				deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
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
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#BB000000")));
            window.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                    android.view.WindowManager.LayoutParams.MATCH_PARENT);
        }

        FrameLayout container = new FrameLayout(getContext());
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

        ScrollView scroll = new ScrollView(getContext());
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

        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                dpToPx(350), FrameLayout.LayoutParams.WRAP_CONTENT);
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
        Log.d(TAG, "getHaEntityIdForPlayer fallback player=" + player.optString("player_id", "") + " resolved=" + fallback);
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
        String providedEntityId = optString(player, "entity_id", "ha_entity_id", "home_assistant_entity_id");
        if (providedEntityId.startsWith("media_player.ma_")) {
            // already explicitly an MA entity
            return providedEntityId;
        }

        // The states snapshot is only reachable through MainActivity; in any other context the
        // provided id, possibly empty, is returned without a scan.
        if (!(getContext() instanceof net.torravo.home.rustyhama.MainActivity)) {
            return providedEntityId;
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
                Log.d(TAG, "findBestHaEntityId matched by player_id " + maPlayerId + " -> " + eid);
                return eid;
            }

            String fn = optString(attrs, "friendly_name");
            // The comparison ignores case, so "Kitchen" matches "kitchen".
            if (!displayName.isEmpty() && displayName.equalsIgnoreCase(fn)) {
                if (eid.startsWith("media_player.ma_")) {
                    Log.d(TAG, "findBestHaEntityId matched MA by name " + displayName + " -> " + eid);
                    return eid;
                } else if (bestAnyEntity.isEmpty()) {
                    // Only the first non-MA name match is kept; later ones are ignored.
                    bestAnyEntity = eid;
                }
            }
        }

        if (!bestAnyEntity.isEmpty()) {
            Log.d(TAG, "findBestHaEntityId matched generic by name " + displayName + " -> " + bestAnyEntity);
            return bestAnyEntity;
        }

        // nothing found => fallback to provided HA entity
        return providedEntityId;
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
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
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
        Window window = dialog.getWindow();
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
        return sp(base) * MAIN_TEXT_SCALE;
    }
}
