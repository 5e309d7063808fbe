package net.torravo.home.rustyhama.ui;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Map;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.ha.HaClient;
import net.torravo.home.rustyhama.ma.MaClient;

import org.json.JSONArray;
import org.json.JSONObject;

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

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final boolean scrollTitles;
    private final boolean showDiscover;
    private final int discoverRowLimit;
    private final boolean useHaTokenForMa;
    private final MaClient maClient;
    private final HaClient haClient;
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

    private String selectedPlayerId;
    private String selectedQueueId;
    private String selectedPlayerName = "Player wählen";
    private JSONArray maPlayers;

    private String lastPicPath = "";
    private boolean isFetchingCover = false;
    private String lastTitle = "";
    private String lastArtist = "";
    private boolean lastIsPlaying = false;
    private int lastVolume = -1;
    private boolean isVolumeSeeking = false;
    private TextView playPauseBtn;
    private TextView durationView;
    private TextView positionView;

    private String selectedCategory = "home";
    private final Map<String, JSONArray> searchCache = new HashMap<>();
    private final Map<String, Integer> searchOffsets = new HashMap<>();
    private final Map<String, TextView> filterButtons = new HashMap<>();
    private final Map<String, JSONObject> playersById = new HashMap<>();
    private final Map<String, JSONObject> queuesById = new HashMap<>();
    private int searchGeneration = 0;
    private boolean searchInFlight = false;
    private String activeSearchQuery = "";
    private String activeSearchCategory = "all";
    private boolean fullRefreshInFlight = false;
    private boolean playerRefreshInFlight = false;
    private boolean activeQueueRefreshInFlight = false;
    private boolean contentInitialized = false;
    private int contentGeneration = 0;
    private long lastFullRefreshAt = 0L;
    private long lastPlayerUpdateAt = 0L;
    private long lastQueueUpdateAt = 0L;
    private long lastPositionSeconds = 0L;
    private long lastDurationSeconds = 0L;
    private long lastPositionRealtimeMs = 0L;
    private long suppressPlayerProgressUntilMs = 0L;
    private long lastRenderedProgressPosition = Long.MIN_VALUE;
    private long lastRenderedProgressDuration = Long.MIN_VALUE;
    private long lastQueueProgressRealtimeMs = 0L;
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
        TextView homeBtn = createHeaderFilterButton(context, "", "home");
        LinearLayout.LayoutParams homeLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        homeLp.rightMargin = dpToPx(8);
        headerLayout.addView(homeBtn, homeLp);

        // Search Input (wächst)
        GradientDrawable searchCardBg = new GradientDrawable();
        searchCardBg.setColor(Color.parseColor(""));
        searchCardBg.setCornerRadius(dpToPx(12));

        LinearLayout searchRow = new LinearLayout(context);
        searchRow.setOrientation(HORIZONTAL);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setBackgroundDrawable(searchCardBg);
        searchRow.setPadding(dpToPx(14), dpToPx(8), dpToPx(8), dpToPx(8));

        TextView searchIcon = new TextView(context);
        searchIcon.setTypeface(UITheme.getIconTypeface());
        searchIcon.setText(I18n.tr(""));
        searchIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        searchIcon.setTextColor(Color.parseColor(""));
        searchIcon.setPadding(0, 0, dpToPx(8), 0);
        searchRow.addView(searchIcon);

        searchInput = new EditText(context);
        searchInput.setHint(I18n.tr("Suche in Music Assistant..."));
        searchInput.setHintTextColor(Color.parseColor(""));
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
        searchBtn.setText(I18n.tr(""));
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
        String[] typeLabels  = {"", "", "", "", "", "", "", "", ""};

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
        statusView.setTextColor(Color.parseColor(""));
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
        controlsCardBg.setColor(Color.parseColor(""));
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
        selectedPlayerIcon.setText(I18n.tr(""));
        selectedPlayerIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSp(18));
        selectedPlayerIcon.setTextColor(UITheme.accentColor);
        selectedPlayerIcon.setGravity(Gravity.CENTER);
        selectedPlayerIcon.setMinWidth(dpToPx(34));
        selectedPlayerIcon.setOnClickListener(v -> showPlayerSelector());

        selectedPlayerRow.addView(selectedPlayerIcon);
        selectedPlayerRow.addView(playerNameView);

        TextView volumeLabel = new TextView(context);
        volumeLabel.setTypeface(UITheme.getIconTypeface());
        volumeLabel.setText(I18n.tr(""));
        volumeLabel.setTextColor(Color.parseColor(""));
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

        TextView queueBtn = createMiniActionBtn("");
        queueBtn.setOnClickListener(v -> showQueuePopup());
        TextView groupBtn = createMiniActionBtn("");
        groupBtn.setOnClickListener(v -> showGroupPopup());
        TextView transferBtn = createMiniActionBtn("");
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
        playerCover.setBackgroundColor(Color.parseColor(""));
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
        playerTitle.setText(I18n.tr(""));
        info.addView(playerTitle, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        playerSubtitle = new MarqueeTextView(context);
        playerSubtitle.setTextColor(Color.parseColor(""));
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
        positionView.setTextColor(Color.parseColor(""));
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
        durationView.setTextColor(Color.parseColor(""));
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

        TextView prevBtn = createControlBtn("");
        prevBtn.setOnClickListener(v -> sendPlayerControlCommand("previous", false));
        mainPlayerRow.addView(prevBtn);

        playPauseBtn = createControlBtn("");
        playPauseBtn.setOnClickListener(v -> sendPlayerControlCommand("play_pause", true));
        mainPlayerRow.addView(playPauseBtn);

        TextView nextBtn = createControlBtn("");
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
}
