/*
 * Shows one configured media source inside a card. The source can be a still image fetched through
 * HaClient, a periodically polled camera snapshot, a multipart or raw JPEG/PNG stream read on a
 * background thread, or a video played in a VideoView. The constructor reads the widget JSON once
 * into final flags. onAttachedToWindow starts the first matching mode in a fixed order, and
 * onStateUpdated restarts it only when the resolved URL or request key changes. Stream frames are
 * decoded off the main thread and handed to the main-looper Handler through pendingFrameBitmap
 * under frameDeliveryLock. stopLiveStream runs before any other mode takes over the views.
 */
package net.torravo.home.rustyhama.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.ha.HaClient;
import net.torravo.home.rustyhama.ha.UnsafeOkHttpClient;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class StatefulMediaDisplay extends LinearLayout implements StatefulWidget {

        private static final String TAG = "StatefulMediaDisplay";

        /**
         * Once the bytes buffered without a complete frame exceed 8 * 1024 * 1024 = 8,388,608, the
         * buffer is cut back to the last image start so memory stays bounded.
         */
        private static final int STREAM_MAX_BUFFER_BYTES = 8 * 1024 * 1024;
        /**
         * Values returned by getStreamMode: MJPEG means the URL is read and decoded in-process,
         * VIDEO means it is handed to the VideoView.
         */
        private static final int STREAM_MODE_MJPEG = 0;

    private static final int STREAM_MODE_VIDEO = 1;

        /**
         * Delay before streamReconnectRunnable reopens a stream after the reader thread ended with
         * shouldReconnect set.
         */
        private static final long STREAM_RECONNECT_DELAY_MS = 250L;
        /**
         * Minimum gap between two decodes: at 180 ms at most about five frames per second are
         * decoded (1000 / 180 ≈ 5.6), and frames arriving in between are skipped.
         */
        private static final long STREAM_MIN_DECODE_INTERVAL_MS = 180L;
        /**
         * Applies only after a first frame was rendered: 15 s without any complete frame makes the
         * reader break out and reconnect.
         */
        private static final long STREAM_STALL_TIMEOUT_MS = 15000L;

        /**
         * Clamp bounds for automatically computed camera request sizes; configured request_width
         * or request_height values bypass them.
         */
        private static final int CAMERA_REQUEST_MIN_WIDTH_PX = 720;

    private static final int CAMERA_REQUEST_MAX_WIDTH_PX = 1200;

    private static final int CAMERA_REQUEST_MIN_HEIGHT_PX = 580;

        private static final int CAMERA_REQUEST_MAX_HEIGHT_PX = 1400;

    /**
     * Read from "entity_id" or else "entity". A "camera." prefix turns on camera defaults: a 5 s
     * refresh, the still stream, the proxy paths and clamped request sizes.
     */
    private final String entityId;

        /**
         * Null means the title follows friendly_name from state updates; an empty string hides the
         * title view.
         */
        private final String configuredTitle;

        private final String configuredImageUrl;

        private final String configuredVideoUrl;

        /**
         * Set from live_stream, else live, else a mode of "stream" or "live"; it takes precedence
         * over every other mode when attaching.
         */
        private final boolean useLiveStream;

        /**
         * True for mode "video", a configured video URL or type "video", so a configured video_url
         * alone is enough to select video playback.
         */
        private final boolean useVideo;

        private final boolean loopVideo;

        private final boolean showTitle;

        /**
         * Seconds between refreshRunnable runs; 0 disables the periodic refresh.
         */
        private final int refreshSeconds;

        /**
         * Read timeout for streamClient in seconds, default 2.0.
         */
        private final double streamReadTimeoutSeconds;
        /**
         * Normalized positive number as a string, or empty when none of its keys is set, in which
         * case resolveStillStreamInterval falls back to attributes.
         */
        private final String stillStreamInterval;
    /**
     * 0 means the request width is computed from the layout and screen in getRequestedImageWidth.
     */
    private final int configuredRequestWidth;
    private final int configuredRequestHeight;

    private final HaClient haClient;

        /**
         * Separate client for long-lived stream reads, with its own timeouts.
         */
        private final OkHttpClient streamClient;

    private final FrameLayout mediaFrame;

        private final ImageView imageView;

        private final VideoView videoView;

        private final TextView placeholderView;

        private final TextView titleView;

        /**
         * Camera entities that are neither live nor video read the proxy stream as a sequence of
         * still frames, unless still_stream is false.
         */
        private final boolean useStillImageStream;

    /**
     * A subset of the still-stream case that replaces the stream with repeated snapshot fetches
     * every getStillSnapshotIntervalMs.
     */
    private final boolean useStillSnapshotPolling;

    /**
     * Holds the request key (path plus size hints), so onStateUpdated can detect a changed source
     * by plain string comparison.
     */
    private String currentImagePath = "";

    private String currentVideoUrl = "";

    /**
     * URL the current reader thread was started for; startLiveStream and startStillImageStream use
     * it to skip a restart for the same URL.
     */
    private String currentStreamUrl = "";

    /**
     * Null until the first state update; every resolver then falls back to configured values or
     * camera paths.
     */
    private JSONObject latestAttrs;

    /**
     * Lets a non-forced load skip while a fetch is still pending; forced loads ignore it.
     */
    private boolean imageFetchInFlight = false;

        /**
         * Volatile because the main thread writes it and the reader thread polls it in its loop
         * and in its finally block.
         */
        private volatile boolean streamRunning = false;

        /**
         * Identifies the current reader; a reader that finds itself no longer stored here knows it
         * was replaced or stopped and leaves shared state alone.
         */
        private volatile Thread streamThread;

        /**
         * Guards streamReuseBitmap, pendingFrameBitmap and frameDeliveryPosted, which the reader
         * thread and the main thread both touch.
         */
        private final Object frameDeliveryLock = new Object();

        /**
         * Bitmap that was on screen before the latest frame, offered to decodeFrame as inBitmap.
         * The decoder takes it and clears the field, so at most one decode uses it.
         */
        private Bitmap streamReuseBitmap;

        /**
         * Newest decoded frame not yet shown; a newer frame overwrites an unshown older one, so
         * the UI only ever catches up to the latest.
         */
        private Bitmap pendingFrameBitmap;

        /**
         * True while deliverLatestFrameRunnable is queued, so the reader posts at most one
         * delivery at a time however fast it decodes.
         */
        private boolean frameDeliveryPosted = false;

        /**
         * Main-looper handler that runs every UI update and timer in this class, including posts
         * made from the reader thread.
         */
        private final Handler refreshHandler = new Handler(Looper.getMainLooper());

        /**
         * Reloads the image only in plain image mode; in the other modes it merely keeps
         * rescheduling itself while the view has a window token.
         */
        private final Runnable refreshRunnable = new Runnable() {
                @Override
                public void run() {
                        if (!useVideo && !useLiveStream && !useStillImageStream && !useStillSnapshotPolling) {
                                loadCurrentImage(true);
                        }

                        if (refreshSeconds > 0 && getWindowToken() != null) {
                                refreshHandler.postDelayed(this, refreshSeconds * 1000L);
                        }
                }
        };

    /**
     * Polls with a non-forced load, so a tick is skipped while the previous snapshot fetch is
     * still pending; it stops once polling is off or the view is detached.
     */
    private final Runnable stillSnapshotPollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!useStillSnapshotPolling || getWindowToken() == null) {
                return;
            }
            loadCurrentImage(false);
            refreshHandler.postDelayed(this, getStillSnapshotIntervalMs());
        }
    };

        /**
         * Runs on the main thread: takes the pending frame under the lock, shows it, and returns
         * the previously shown bitmap for reuse.
         */
        private final Runnable deliverLatestFrameRunnable = new Runnable() {
                @Override
                public void run() {
                        Bitmap frame;
                        synchronized (frameDeliveryLock) {
                                frame = pendingFrameBitmap;
                                pendingFrameBitmap = null;
                                frameDeliveryPosted = false;
                        }

                        // A frame that arrives after stopLiveStream is dropped instead of
                        // replacing a placeholder or video.
                        if (frame == null || !streamRunning) {
                                return;
                        }

                        // The old drawable is captured before it is replaced, so its bitmap can be
                        // recycled into the next decode.
                        android.graphics.drawable.Drawable shown = imageView.getDrawable();
                        imageView.setImageBitmap(frame);
                        imageView.setVisibility(View.VISIBLE);
                        updateFullscreenImage(frame);
                        placeholderView.setVisibility(View.GONE);

                        synchronized (frameDeliveryLock) {
                                // The frame shown until now is free again for the stream thread to decode into.
                                streamReuseBitmap = shown instanceof android.graphics.drawable.BitmapDrawable
                                        ? ((android.graphics.drawable.BitmapDrawable) shown).getBitmap() : null;
                                // If a frame is waiting with no delivery queued, this re-posts
                                // itself, so no pending frame is left undelivered.
                                if (pendingFrameBitmap != null && !frameDeliveryPosted) {
                                        frameDeliveryPosted = true;
                                        refreshHandler.post(this);
                                }
                        }
                }
        };

        /**
         * Reopens the stream after a reader ended, choosing the still stream or the resolved live
         * stream; it does nothing once detached or when neither stream mode is set.
         */
        private final Runnable streamReconnectRunnable = new Runnable() {
                @Override
                public void run() {
                        if ((!useLiveStream && !useStillImageStream) || getWindowToken() == null) {
                                return;
                        }
                        if (useStillImageStream) {
                                startStillImageStream(true);
                        } else {
                                startResolvedStream(true);
                        }
                }
        };

    /**
     * Non-null only while the fullscreen dialog is open, so new frames and snapshots are mirrored
     * into it.
     */
    private ImageView fullscreenImageView;

        public StatefulMediaDisplay(Context context,
                         JSONObject widget,
                         HaClient client) {
        super(context);

        // Entity id: "entity_id" wins over "entity"; both missing give an empty id, which disables
        // every camera-specific path.
        this.entityId = widget.optString("entity_id", widget.optString("entity", ""));
                // A missing title or one equal to the entity id becomes null, so friendly_name can
                // replace it later. Example: {"entity_id":"camera.door"} yields null, while
                // "title": "" keeps the empty string and hides the title.
                String title = widget.has("title")
                                ? widget.optString("title", "")
                                : entityId;
        if (title == null || title.equals(entityId)) {
            title = null;
        }
                this.configuredTitle = title;
                // The first non-empty of image_url, url and snapshot_url wins; the same pattern
                // picks the video URL below.
                this.configuredImageUrl = firstNonEmpty(
                                widget.optString("image_url", ""),
                                widget.optString("url", ""),
                                widget.optString("snapshot_url", ""));
                this.configuredVideoUrl = firstNonEmpty(
                                widget.optString("video_url", ""),
                                widget.optString("media_url", ""),
                                widget.optString("stream_url", ""));
        String mode = widget.optString("mode", "");
                // live_stream overrides live, and live defaults to whether mode is "stream" or
                // "live" (case-insensitive).
                this.useLiveStream = widget.optBoolean("live_stream",
                            widget.optBoolean("live", "stream".equalsIgnoreCase(mode) || "live".equalsIgnoreCase(mode)));
                this.useVideo = "video".equalsIgnoreCase(mode)
                            || !configuredVideoUrl.isEmpty()
                            || "video".equalsIgnoreCase(widget.optString("type", ""));
                this.loopVideo = widget.optBoolean("loop", true);
                this.showTitle = widget.optBoolean("show_title", true);
                // Cameras default to a 5 s refresh and everything else to none; negative values
                // are clamped to 0.
                this.refreshSeconds = Math.max(0, widget.optInt("refresh_seconds", entityId.startsWith("camera.") ? 5 : 0));
        // Keys are tried in order and accept numbers or strings with a comma decimal, for example
        // "1,5" becomes 1.5; anything missing or not positive leaves 2.0.
        this.streamReadTimeoutSeconds = parsePositiveDouble(widget,
            2.0d,
            "stream_read_timeout",
            "stream_read_timeout_seconds",
            "read_timeout_seconds");
        this.stillStreamInterval = parseOptionalPositiveNumber(widget,
            "still_stream_interval",
            "stream_interval",
            "stream_interval_seconds");
        this.configuredRequestWidth = parsePositiveInt(widget,
            "request_width",
            "camera_request_width",
            "image_request_width",
            "render_width");
        this.configuredRequestHeight = parsePositiveInt(widget,
            "request_height",
            "camera_request_height",
            "image_request_height",
            "render_height");
        this.useStillImageStream = !useLiveStream
            && !useVideo
            && entityId.startsWith("camera.")
            && widget.optBoolean("still_stream", true);
        // Explicit request sizes or still_stream_mode "snapshot" or "poll" switch from reading the
        // stream to fetching single snapshots on a timer.
        this.useStillSnapshotPolling = useStillImageStream
            && (configuredRequestWidth > 0
                || configuredRequestHeight > 0
                || "snapshot".equalsIgnoreCase(widget.optString("still_stream_mode", ""))
                || "poll".equalsIgnoreCase(widget.optString("still_stream_mode", "")));
                this.haClient = client;
                // Ping frames off, 5 s connect and write timeouts, and a read timeout of at least
                // 500 ms. Example: 2.0 s gives 2000 ms, while 0.3 s gives 300 ms, which is raised
                // to 500 ms.
                OkHttpClient.Builder streamBuilder = UnsafeOkHttpClient.getClient(true)
                    .pingInterval(0L, TimeUnit.MILLISECONDS)
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(Math.max(500L, Math.round(streamReadTimeoutSeconds * 1000d)), TimeUnit.MILLISECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS);
                // HaClient gets the builder before build(), so its connection options apply to
                // stream requests too.
                if (client != null) {
                    client.applyConnectionOptions(streamBuilder);
                }
                this.streamClient = streamBuilder
                    .build();

        setOrientation(VERTICAL);
        int padding = UITheme.getPaddingPx(context) + dp(4);
        setPadding(padding, padding, padding, padding);
        setBackgroundDrawable(UITheme.createFlatDrawable(context, UITheme.primaryColor));

        mediaFrame = new FrameLayout(context);
        // The media area height comes from "height" in dp, default 220.
        mediaFrame.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(widget.optInt("height", 220))));
        mediaFrame.setBackgroundDrawable(UITheme.createFlatDrawable(context, Color.BLACK));

                imageView = new ImageView(context);
        imageView.setScaleType(parseScaleType(widget.optString("scale_type",
            "fit_center")));
                imageView.setBackgroundColor(Color.BLACK);
                // Tapping the image opens the fullscreen dialog; showFullscreenImage ignores the
                // tap in video mode or when nothing is shown.
                imageView.setOnClickListener(v -> showFullscreenImage());
        mediaFrame.addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

                // Stays hidden until prepareVideoUrl shows it.
                videoView = new VideoView(context);
                videoView.setVisibility(View.GONE);
        mediaFrame.addView(videoView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

                placeholderView = new TextView(context);
                placeholderView.setTextColor(Color.GRAY);
        placeholderView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        placeholderView.setGravity(Gravity.CENTER);
                placeholderView.setText(I18n.tr("Keine Quelle"));
        // Children added later draw on top: the placeholder covers image and video, and the title
        // added last sits above everything at the top start corner.
        mediaFrame.addView(placeholderView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

                titleView = new TextView(context);
                titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                titleView.setShadowLayer(dp(3), 0, 0, Color.BLACK);
                titleView.setPadding(dp(10), dp(8), dp(10), dp(8));
                // Visible when show_title allows it and the title was not explicitly set to an
                // empty string.
                titleView.setVisibility(showTitle && (configuredTitle == null || !configuredTitle.isEmpty()) ? View.VISIBLE : View.GONE);
                titleView.setText(UITheme.beautifyName(configuredTitle != null ? configuredTitle : entityId, entityId));
                mediaFrame.addView(titleView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.START));

        addView(mediaFrame);
    }

    /**
     * Mode order: a live stream wins over snapshot polling, the still stream, video and plain
     * image. scheduleRefresh runs afterwards in every mode, and refreshRunnable only reloads in
     * plain image mode.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (useLiveStream) {
            startResolvedStream(true);
        } else if (useStillSnapshotPolling) {
            startStillSnapshotPolling(true);
        } else if (useStillImageStream) {
            startStillImageStream(true);
        } else if (useVideo) {
            prepareVideo();
        } else {
            loadCurrentImage(true);
        }
        scheduleRefresh();
    }

        @Override
        protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        refreshHandler.removeCallbacks(refreshRunnable);
        refreshHandler.removeCallbacks(stillSnapshotPollRunnable);
        stopLiveStream();
                if (videoView != null) {
                        videoView.stopPlayback();
                }
        }

    /**
     * Stores the attributes first, because every resolver below reads latestAttrs. Each mode then
     * compares its newly resolved value with the one it is running and restarts only on a change.
     */
    @Override
    public void onStateUpdated(String state, JSONObject attributes) {
        latestAttrs = attributes;
        // The title follows friendly_name only when no title was configured.
        if (configuredTitle == null && attributes != null && showTitle) {
            titleView.setText(UITheme.beautifyName(
                    attributes.optString("friendly_name", entityId),
                    entityId));
        }

        if (useLiveStream) {
            // Size hints are added before comparing, because startLiveStream stores the hinted URL
            // in currentStreamUrl. For video-type URLs startResolvedStream skips re-preparing when
            // the same URL is already playing.
            String nextStreamUrl = addStreamSizeHints(resolveStreamUrl());
            if (!nextStreamUrl.equals(currentStreamUrl)) {
                startResolvedStream(true);
                return;
            }
        } else if (useStillSnapshotPolling) {
            // The comparison uses the request key with size hints, so a change in the measured
            // frame size also restarts polling.
            String nextImageKey = buildImageRequestKey(resolveImagePath());
            if (!nextImageKey.equals(currentImagePath)) {
                currentImagePath = nextImageKey;
                startStillSnapshotPolling(true);
                return;
            }
        } else if (useStillImageStream) {
            String nextStillUrl = resolveStillImageStreamUrl();
            if (!nextStillUrl.equals(currentStreamUrl)) {
                startStillImageStream(true);
                return;
            }
        } else if (useVideo) {
            String nextUrl = resolveVideoUrl();
            if (!nextUrl.equals(currentVideoUrl)) {
                currentVideoUrl = nextUrl;
                prepareVideo();
            }
            return;
        } else {
            // Plain image mode reloads with force only when the resolved path differs from the
            // stored key.
            String nextPath = resolveImagePath();
            if (!nextPath.equals(currentImagePath)) {
                currentImagePath = nextPath;
                loadCurrentImage(true);
            }
        }
    }

    /**
     * Any pending refresh is removed first, so repeated attaches don't stack timers. Polling mode
     * drives itself through stillSnapshotPollRunnable and gets no refresh here.
     */
    private void scheduleRefresh() {
        refreshHandler.removeCallbacks(refreshRunnable);
        if (!useStillSnapshotPolling && refreshSeconds > 0) {
            refreshHandler.postDelayed(refreshRunnable, refreshSeconds * 1000L);
        }
    }

        /**
         * Order: the configured video URL, then the camera proxy stream path, then stream_url,
         * stream_source or video_url from the attributes. Without HaClient, configured and
         * attribute values are used unchanged and the camera path is skipped.
         */
        private String resolveStreamUrl() {
        if (!configuredVideoUrl.isEmpty()) {
            return haClient != null ? haClient.resolveUrl(configuredVideoUrl, true) : configuredVideoUrl;
        }

        if (entityId.startsWith("camera.")) {
            String proxyStream = haClient != null
                ? haClient.resolveUrl("/api/camera_proxy_stream/" + entityId, true)
                : "";
            if (!proxyStream.isEmpty()) {
                return proxyStream;
            }
        }

                String streamSource = latestAttrs != null
                ? firstNonEmpty(
                    latestAttrs.optString("stream_url", ""),
                    latestAttrs.optString("stream_source", ""),
                    latestAttrs.optString("video_url", ""))
                : "";

        if (!streamSource.isEmpty()) {
            return haClient != null ? haClient.resolveUrl(streamSource, true) : streamSource;
        }
        Log.d(TAG, "resolveStreamUrl empty for entity=" + entityId);
        return "";
        }

    /**
     * Returns a path that HaClient.fetchImage resolves later. Order: the configured URL, then the
     * attribute picture keys, then the camera proxy path for camera entities, else empty.
     */
    private String resolveImagePath() {
        if (!configuredImageUrl.isEmpty()) {
            return configuredImageUrl;
        }

        if (latestAttrs != null) {
                        String path = firstNonEmpty(
                                        latestAttrs.optString("entity_picture_local", ""),
                                        latestAttrs.optString("entity_picture", ""),
                                        latestAttrs.optString("image_url", ""),
                                        latestAttrs.optString("url", ""));
            if (!path.isEmpty()) {
                return path;
            }
        }

        if (entityId.startsWith("camera.")) {
            return "/api/camera_proxy/" + entityId;
        }

        return "";
    }

        /**
         * Like resolveStreamUrl but without the camera proxy path, and with a different attribute
         * key order: stream_source, media_url, video_url.
         */
        private String resolveVideoUrl() {
        if (!configuredVideoUrl.isEmpty()) {
            return haClient != null ? haClient.resolveUrl(configuredVideoUrl, true) : configuredVideoUrl;
        }

                String videoSource = latestAttrs != null
                ? firstNonEmpty(
                    latestAttrs.optString("stream_source", ""),
                    latestAttrs.optString("media_url", ""),
                    latestAttrs.optString("video_url", ""))
                : "";
        if (!videoSource.isEmpty()) {
            return haClient != null ? haClient.resolveUrl(videoSource, true) : videoSource;
        }

        return "";
    }

    /**
     * The request key is stored before any check, so onStateUpdated compares against it even when
     * the fetch is skipped. An empty path stops any stream and shows the "no source" placeholder.
     */
    private void loadCurrentImage(boolean force) {
        String path = resolveImagePath();
        currentImagePath = buildImageRequestKey(path);
        if (path.isEmpty()) {
            stopLiveStream();
            showPlaceholder(I18n.tr("Keine Quelle"));
            return;
        }

        if (imageFetchInFlight && !force) {
            return;
        }

        // Without HaClient nothing can be fetched, so only a placeholder is shown.
        if (haClient == null) {
            showPlaceholder("Kein Bildzugriff");
            return;
        }

        imageFetchInFlight = true;
        int targetWidth = getTargetDecodeWidth();
        // The decode width is passed along so the fetched bitmap is scaled to roughly the
        // requested size.
        haClient.fetchImage(buildImageFetchPath(path), targetWidth, new HaClient.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                imageFetchInFlight = false;
                imageView.setImageBitmap(bitmap);
                updateFullscreenImage(bitmap);
                imageView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                placeholderView.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception e) {
                imageFetchInFlight = false;
                // A failed refresh keeps the last visible image instead of replacing it with the
                // error placeholder.
                if (imageView.getDrawable() != null && imageView.getVisibility() == View.VISIBLE) {
                    return;
                }
                showPlaceholder("Bild nicht verfügbar");
            }
        });
    }

        /**
         * The URL is re-resolved with size hints here. A live stream without a URL falls back to a
         * single snapshot. force only appears in the log; the running-and-same-URL check alone
         * decides whether to restart.
         */
        private void startLiveStream(boolean force) {
        String streamUrl = addStreamSizeHints(resolveStreamUrl());
        if (streamUrl.isEmpty()) {
            Log.w(TAG, "startLiveStream no url for entity=" + entityId);
            loadCurrentImage(true);
            return;
        }

        if (streamRunning && streamUrl.equals(currentStreamUrl)) {
            return;
        }

        Log.d(TAG, "startLiveStream entity=" + entityId + " url=" + streamUrl + " restart=" + force);

        // currentStreamUrl is set before stopLiveStream and streamRunning is set after it, so the
        // old reader sees itself replaced and the new reader starts with the flag on.
        currentStreamUrl = streamUrl;
        stopLiveStream();
        streamRunning = true;
        imageView.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);
        placeholderView.setText(I18n.tr("Lade Stream..."));
        placeholderView.setVisibility(View.VISIBLE);

        // The lambda captures the URL, so a later change to currentStreamUrl doesn't affect this
        // reader.
        streamThread = new Thread(() -> consumeMjpegStream(streamUrl), "");
        streamThread.start();
    }

        /**
         * Same start sequence as startLiveStream, but it shows the loading text only when nothing
         * is on screen yet, so a restart keeps the last still image visible.
         */
        private void startStillImageStream(boolean force) {
        String streamUrl = resolveStillImageStreamUrl();
        if (streamUrl.isEmpty()) {
            loadCurrentImage(true);
            return;
        }

        if (streamRunning && streamUrl.equals(currentStreamUrl)) {
            return;
        }

        Log.d(TAG, "startStillImageStream entity=" + entityId + " url=" + streamUrl + " restart=" + force);
        currentStreamUrl = streamUrl;
        stopLiveStream();
        streamRunning = true;
        imageView.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);
        if (imageView.getDrawable() == null) {
            placeholderView.setText(I18n.tr("Lade Bild..."));
            placeholderView.setVisibility(View.VISIBLE);
        } else {
            placeholderView.setVisibility(View.GONE);
        }

        streamThread = new Thread(() -> consumeMjpegStream(streamUrl), "rustyha-still-stream");
        streamThread.start();
        }

        /**
         * stopLiveStream also removes any earlier poll callback. The first snapshot is fetched
         * immediately and the timer then keeps polling.
         */
        private void startStillSnapshotPolling(boolean force) {
        String path = resolveImagePath();
        if (path.isEmpty()) {
            loadCurrentImage(true);
            return;
        }

        currentImagePath = buildImageRequestKey(path);
        stopLiveStream();
        imageView.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);
        if (imageView.getDrawable() == null) {
            placeholderView.setText(I18n.tr("Lade Bild..."));
            placeholderView.setVisibility(View.VISIBLE);
        } else {
            placeholderView.setVisibility(View.GONE);
        }

        refreshHandler.removeCallbacks(stillSnapshotPollRunnable);
        loadCurrentImage(true);
        refreshHandler.postDelayed(stillSnapshotPollRunnable, getStillSnapshotIntervalMs());
        }

        /**
         * Only camera entities with an HaClient get a still stream. Example: a resolved proxy URL
         * gains ?width=1080&height=580 from the size hints and then &interval=0.5 when no interval
         * is configured or hinted.
         */
        private String resolveStillImageStreamUrl() {
        if (!entityId.startsWith("camera.") || haClient == null) {
            return "";
        }

        String stream = haClient.resolveUrl("/api/camera_proxy_stream/" + entityId, true);
        if (stream.isEmpty()) {
            return "";
        }

        stream = addStreamSizeHints(stream);
        String interval = resolveStillStreamInterval();
        if (!interval.isEmpty() && !hasQueryParam(stream, "interval")) {
            stream = appendQueryParam(stream, "interval", interval);
        }
        return stream;
        }

        /**
         * Hints are added only to camera proxy stream URLs, and parameters already in the URL are
         * kept. Example: ".../camera_proxy_stream/camera.door" becomes
         * "...?width=1080&height=580".
         */
        private String addStreamSizeHints(String streamUrl) {
        if (streamUrl == null || streamUrl.isEmpty()) {
            return "";
        }

        if (!streamUrl.contains("/api/camera_proxy_stream/")) {
            return streamUrl;
        }

        int width = getRequestedImageWidth();
        if (width > 0 && !hasQueryParam(streamUrl, "width")) {
            streamUrl = appendQueryParam(streamUrl, "width", String.valueOf(width));
        }

        int height = getRequestedImageHeight();
        if (height > 0 && !hasQueryParam(streamUrl, "height")) {
            streamUrl = appendQueryParam(streamUrl, "height", String.valueOf(height));
        }

        return streamUrl;
    }

        /**
         * The "_" parameter carries the current millisecond time, so every fetch URL differs and
         * no cached copy is returned.
         */
        private String buildImageFetchPath(String imagePath) {
        String basePath = buildImageRequestKey(imagePath);
        if (basePath.isEmpty()) {
            return "";
        }
        return appendQueryParam(basePath, "_", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Only snapshot proxy paths get width and height parameters; other image paths are returned as
     * they are.
     */
    private String buildImageRequestKey(String imagePath) {
        if (imagePath == null || imagePath.isEmpty()) {
            return "";
        }

        if (imagePath.contains("/api/camera_proxy/") && !imagePath.contains("/api/camera_proxy_stream/")) {
            int width = getRequestedImageWidth();
            if (width > 0 && !hasQueryParam(imagePath, "width")) {
                imagePath = appendQueryParam(imagePath, "width", String.valueOf(width));
            }

            int height = getRequestedImageHeight();
            if (height > 0 && !hasQueryParam(imagePath, "height")) {
                imagePath = appendQueryParam(imagePath, "height", String.valueOf(height));
            }
        }

        return imagePath;
    }

    /**
     * A textual check on the part after the first '?'. It matches "name=" at the start or after
     * '&', the whole query equal to the name, or "&name" at the end. Example: "a?x=1&width=5"
     * contains "&width=", so it holds for width.
     */
    private boolean hasQueryParam(String url, String name) {
        if (url == null || name == null || name.isEmpty()) {
            return false;
        }
        int queryStart = url.indexOf('?');
        if (queryStart < 0 || queryStart >= url.length() - 1) {
            return false;
        }
        String query = url.substring(queryStart + 1);
        String prefix = name + "=";
        return query.equals(name)
                || query.startsWith(prefix)
                || query.contains("&" + prefix)
                || query.endsWith("&" + name);
    }

    /**
     * Name and value are appended without encoding; every value passed in this class is a number
     * string.
     */
    private String appendQueryParam(String url, String name, String value) {
        return url + (url.contains("?") ? "&" : "?") + name + "=" + value;
        }

        /**
         * Order: the configured interval, then the first positive numeric attribute among the
         * listed keys, then "0.5".
         */
        private String resolveStillStreamInterval() {
        if (!stillStreamInterval.isEmpty()) {
            return stillStreamInterval;
        }

        String hinted = parseOptionalPositiveNumber(latestAttrs,
                "frame_interval",
            "map_loop_speed",
                "loop_speed",
                "stream_interval",
                "interval");
        if (!hinted.isEmpty()) {
            return hinted;
        }

        return "0.5";
    }

    /**
     * Example: "0.5" gives 500 ms, while "0.1" gives 100 ms, which is raised to the 200 ms floor.
     * A non-positive or unparseable interval gives 500 ms.
     */
    private long getStillSnapshotIntervalMs() {
        try {
            double interval = Double.parseDouble(resolveStillStreamInterval());
            if (Double.isNaN(interval) || Double.isInfinite(interval) || interval <= 0d) {
                return 500L;
            }
            return Math.max(200L, Math.round(interval * 1000d));
        } catch (Exception ignored) {
            return 500L;
        }
    }

    /**
     * Returns the first key whose value is a positive finite number. Whole numbers lose their
     * decimals and commas become points. Example: 2.0 gives "2" and "1,5" gives "1.5". Zero,
     * negative or unparseable values, including a JSON null that becomes "null", move on to the
     * next key.
     */
    private String parseOptionalPositiveNumber(JSONObject source, String... keys) {
        if (source == null || keys == null) {
            return "";
        }

        for (String key : keys) {
            if (key == null || key.isEmpty() || !source.has(key)) {
                continue;
            }

            Object value = source.opt(key);
            if (value == null) {
                continue;
            }

            try {
                double parsed;
                if (value instanceof Number) {
                    parsed = ((Number) value).doubleValue();
                } else {
                    String text = String.valueOf(value).trim().replace(',', '.');
                    if (text.isEmpty()) {
                        continue;
                    }
                    parsed = Double.parseDouble(text);
                }

                if (parsed > 0d && !Double.isNaN(parsed) && !Double.isInfinite(parsed)) {
                    if (Math.abs(parsed - Math.rint(parsed)) < 0.0001d) {
                        return String.valueOf((long) Math.rint(parsed));
                    }
                    return String.valueOf(parsed);
                }
            } catch (Exception ignored) {
                // Ignore invalid values and try the next configured key.
            }
        }

        return "";
    }

    /**
     * Falls back when no key holds a positive number.
     */
    private double parsePositiveDouble(JSONObject source, double fallback, String... keys) {
        String hinted = parseOptionalPositiveNumber(source, keys);
        if (hinted.isEmpty()) {
            return fallback;
        }
        try {
            return Double.parseDouble(hinted);
        } catch (Exception ignored) {
            return fallback;
        }
    }

        /**
         * streamRunning goes false first, so the reader loop and any queued frame delivery stop
         * acting. Clearing streamThread makes the old reader's finally block skip its reconnect.
         * The reader only notices the interrupt at its next loop check or when a blocking read
         * ends.
         */
        private void stopLiveStream() {
        streamRunning = false;
        refreshHandler.removeCallbacks(streamReconnectRunnable);
        refreshHandler.removeCallbacks(deliverLatestFrameRunnable);
        refreshHandler.removeCallbacks(stillSnapshotPollRunnable);
        synchronized (frameDeliveryLock) {
            pendingFrameBitmap = null;
            frameDeliveryPosted = false;
        }
                if (streamThread != null) {
                        streamThread.interrupt();
                        streamThread = null;
                }
        }

        /**
         * Runs on the reader thread. It requests the URL, hands video or playlist responses to the
         * VideoView, and otherwise extracts and decodes the newest complete frame after each chunk
         * read. On exit it may schedule a reconnect.
         */
        private void consumeMjpegStream(String urlToConsume) {
        Thread thread = Thread.currentThread();
        boolean shouldReconnect = false;
        Response response = null;
        InputStream inputStream = null;
        BufferedInputStream bufferedStream = null;
        try {
            Request.Builder requestBuilder = new Request.Builder()
                    .url(urlToConsume)
                    .header("Accept", "multipart/x-mixed-replace")
                    .header("Cache-Control", "no-cache");
            // The access token is sent both as a bearer Authorization header and as a token
            // cookie.
            if (haClient != null) {
                String token = haClient.getAccessToken();
                if (token != null && !token.isEmpty()) {
                    requestBuilder.header("Authorization", "Bearer " + token);
                    requestBuilder.header("Cookie", "token=" + token);
                }
                requestBuilder.header("User-Agent", "");
            }
            response = streamClient.newCall(requestBuilder.build()).execute();
            int code = response.code();
            String contentType = response.header("Content-Type");
            Log.d(TAG, "consumeMjpegStream entity=" + entityId + " response=" + code + " contentType=" + contentType + " url=" + urlToConsume);
            // The thrown exception leads into the catch block, which decides about the reconnect
            // by whether this reader was stopped.
            if (!response.isSuccessful() || response.body() == null) {
                shouldReconnect = true;
                throw new IllegalStateException("HTTP " + code);
            }

            // A video or HLS content type hands the same URL to the VideoView on the main thread.
            // The return skips the reconnect, because shouldReconnect stays false and finally only
            // clears the running state.
            if (contentType != null) {
                String lowerCt = contentType.toLowerCase(java.util.Locale.US);
                if (lowerCt.contains("mpegurl")
                        || lowerCt.startsWith("video/")
                        || lowerCt.contains("m3u8")) {
                    Log.d(TAG, "consumeMjpegStream switching to video mode by contentType for " + entityId);
                        refreshHandler.post(() -> prepareVideoUrl(urlToConsume));
                    return;
                }
            }

            inputStream = response.body().byteStream();
            // Buffered so the first bytes can be probed and then read again.
            bufferedStream = new BufferedInputStream(inputStream, 32 * 1024);
            // mark(512) covers the 128-byte probe, so reset() rewinds and the frame parser sees
            // the stream from its first byte.
            bufferedStream.mark(512);
            byte[] probe = new byte[128];
            int probeCount = bufferedStream.read(probe);
            if (probeCount > 0) {
                // Only the standard "#EXTM3U" playlist header is looked for, which also switches
                // to video playback.
                String prefix = new String(probe, 0, probeCount).trim();
                if (prefix.startsWith("#EXTM3U")) {
                    Log.d(TAG, "consumeMjpegStream switching to video mode by probe for " + entityId);
                        refreshHandler.post(() -> prepareVideoUrl(urlToConsume));
                    return;
                }
            }
            bufferedStream.reset();

            // Bytes accumulate across reads until a complete frame is found. Only the bytes after
            // the consumed frame are kept for the next pass.
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(128 * 1024);
            byte[] chunk = new byte[16 * 1024];
            long streamStartedAt = System.currentTimeMillis();
            long lastDecodeAt = 0L;
            long lastFrameAt = streamStartedAt;
            boolean rendered = false;
            while (streamRunning && !Thread.currentThread().isInterrupted()) {
                int read = bufferedStream.read(chunk);
                if (read == -1) {
                    break;
                }
                if (read == 0) {
                    continue;
                }

                byteBuffer.write(chunk, 0, read);
                // Each read copies the whole buffer, so the cost per read grows with the amount
                // buffered; the 8 MiB cut bounds it.
                byte[] data = byteBuffer.toByteArray();
                int frameStart = -1;
                int frameEnd = -1;
                int consumedUntil = -1;

                int[] frameRange = findLatestFrameRange(data);
                if (frameRange != null) {
                    frameStart = frameRange[0];
                    frameEnd = frameRange[1];
                    consumedUntil = frameRange[2];
                }

                if (frameStart >= 0 && frameEnd > frameStart) {
                    long now = System.currentTimeMillis();
                    // lastFrameAt moves on every complete frame, even one skipped for the decode
                    // interval, so fast streams never count as stalled.
                    lastFrameAt = now;
                    // Frames arriving faster than the decode interval are dropped.
                    if (!rendered || now - lastDecodeAt >= STREAM_MIN_DECODE_INTERVAL_MS) {
                        byte[] frame = new byte[frameEnd - frameStart];
                        System.arraycopy(data, frameStart, frame, 0, frame.length);
                        Bitmap bitmap = decodeFrame(frame);
                        if (bitmap != null) {
                            boolean shouldPost;
                            synchronized (frameDeliveryLock) {
                                // A newer decode overwrites any frame not yet delivered; a
                                // delivery is posted only when none is queued.
                                pendingFrameBitmap = bitmap;
                                shouldPost = !frameDeliveryPosted;
                                if (shouldPost) {
                                    frameDeliveryPosted = true;
                                }
                            }
                            if (shouldPost) {
                                refreshHandler.post(deliverLatestFrameRunnable);
                            }
                            lastDecodeAt = now;
                            rendered = true;
                        }
                    }

                    // Everything up to consumedUntil is dropped and the rest, possibly the start
                    // of the next part, is kept.
                    byteBuffer.reset();
                    if (consumedUntil < data.length) {
                        byteBuffer.write(data, consumedUntil, data.length - consumedUntil);
                    }
                } else if (data.length > STREAM_MAX_BUFFER_BYTES) {
                    int imageStart = findLastImageStart(data);
                    byteBuffer.reset();
                    if (imageStart >= 0 && imageStart < data.length) {
                        byteBuffer.write(data, imageStart, data.length - imageStart);
                    }
                }

                // No frame within 6 s of connecting ends the loop; the check below then falls back
                // to a snapshot.
                if (!rendered && System.currentTimeMillis() - streamStartedAt > 6000L) {
                    break;
                }

                if (rendered && System.currentTimeMillis() - lastFrameAt > STREAM_STALL_TIMEOUT_MS) {
                    Log.w(TAG, "consumeMjpegStream stalled for entity=" + entityId + ", restarting stream");
                    shouldReconnect = true;
                    break;
                }
            }

            // The stream ended by itself after frames were rendered, so it is reopened.
            if (rendered && streamRunning && !Thread.currentThread().isInterrupted()) {
                shouldReconnect = true;
            }

            // Nothing decodable arrived, so a snapshot is shown and a reconnect is still
            // requested.
            if (!rendered && streamRunning) {
                Log.w(TAG, "consumeMjpegStream no frame rendered for entity=" + entityId + ", falling back to snapshot");
                refreshHandler.post(() -> loadCurrentImage(true));
                shouldReconnect = true;
            }
        } catch (Exception e) {
            // An interrupt or a different streamThread means stopLiveStream or a newer start
            // replaced this reader; only an unplanned failure reconnects and shows the fallback.
            boolean stopped = Thread.currentThread().isInterrupted() || thread != streamThread;
            shouldReconnect = !stopped;
            if (stopped) {
                Log.d(TAG, "consumeMjpegStream stopped for entity=" + entityId);
            } else {
                Log.e(TAG, "consumeMjpegStream failed for entity=" + entityId + " url=" + urlToConsume, e);
            }
            if (!stopped && streamRunning) {
                // Posted to the main thread, because the views may only be touched there.
                refreshHandler.post(() -> {
                    // Cameras fall back to a single snapshot when the stream fails.
                    if (entityId.startsWith("camera.")) {
                        loadCurrentImage(true);
                    } else {
                        showPlaceholder("Stream nicht verfügbar");
                    }
                });
            }
        } finally {
            try {
                if (bufferedStream != null) {
                    try {
                        bufferedStream.close();
                    } catch (Exception ignored) {
                    }
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ignored) {
            }
            // The response is closed even if closing the streams failed.
            if (response != null) {
                response.close();
            }
            // Only the reader that is still current and running clears the shared state and
            // schedules a reconnect, so a replaced reader cannot stop its successor.
            if (streamRunning && thread == streamThread) {
                streamRunning = false;
                streamThread = null;
                if (shouldReconnect && getWindowToken() != null) {
                    refreshHandler.removeCallbacks(streamReconnectRunnable);
                    refreshHandler.postDelayed(streamReconnectRunnable, STREAM_RECONNECT_DELAY_MS);
                }
            }
        }
        }

    /**
     * Returns the index of the first 0xFF byte followed by the given marker at or after from, or
     * -1. The scan stops one byte before the end, so the pair never runs out of bounds.
     */
    private int findJpegMarker(byte[] data, int marker, int from) {
        if (data == null) {
            return -1;
        }
        for (int i = Math.max(0, from); i < data.length - 1; i++) {
            if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == marker) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans left to right for whichever JPEG or PNG start comes first, finds its end, and
     * continues after it. It returns the last complete frame and stops at the first incomplete
     * one, which stays buffered.
     */
    private int[] findLatestImageFrame(byte[] data) {
            if (data == null) {
                return null;
            }

            int[] lastFrame = null;
            int searchFrom = 0;
            while (searchFrom < data.length) {
                int jpegStart = findJpegMarker(data, 0xD8, searchFrom);
                int pngStart = findPngStart(data, searchFrom);
                boolean pngDecode;
                int frameStart;
                if (jpegStart >= 0 && (pngStart < 0 || jpegStart < pngStart)) {
                    pngDecode = false;
                    frameStart = jpegStart;
                } else if (pngStart >= 0) {
                    pngDecode = true;
                    frameStart = pngStart;
                } else {
                    break;
                }

                // A JPEG ends at the first FF D9 after its start, and 2 is added to include those
                // bytes. A PNG ends after the IEND chunk, as computed in findPngEnd.
                int frameEnd = pngDecode
                    ? findPngEnd(data, frameStart + 8)
                    : findJpegMarker(data, 0xD9, frameStart + 2);
                if (frameEnd < 0) {
                    break;
                }

                if (!pngDecode) {
                    frameEnd += 2;
                }

                lastFrame = new int[]{frameStart, frameEnd};
                searchFrom = frameEnd;
            }

            return lastFrame;
        }

        /**
         * Result is {start, end, consumedUntil}. Multipart parts framed by Content-Length are
         * preferred, and raw JPEG/PNG markers are the fallback, with consumption ending at the
         * frame end.
         */
        private int[] findLatestFrameRange(byte[] data) {
        int[] multipartFrame = findLatestMultipartFrame(data);
        if (multipartFrame != null) {
                        return multipartFrame;
                }
                int[] rawFrame = findLatestImageFrame(data);
                if (rawFrame != null) {
            return new int[]{rawFrame[0], rawFrame[1], rawFrame[1]};
                }
                return null;
                }

                /**
                 * Each part body follows a blank line (CRLF CRLF) and is Content-Length bytes
                 * long. The header region searched runs from the previous part's end to that blank
                 * line. Example: "--b\r\nContent-Length: 3\r\n\r\nabc" gives the body start,
                 * start+3 and start+3.
                 */
                private int[] findLatestMultipartFrame(byte[] data) {
                        if (data == null) {
                return null;
            }

            int[] lastFrame = null;
            int searchFrom = 0;
            while (searchFrom < data.length) {
                int headerStart = findBytes(data, new byte[]{'\r', '\n', '\r', '\n'}, searchFrom);
                if (headerStart < 0) {
                    break;
                }

                int contentStart = headerStart + 4;
                int contentLength = parseContentLength(data, searchFrom, headerStart);
                // A header block without a usable length is skipped past its blank line, and the
                // search continues.
                if (contentLength <= 0) {
                    searchFrom = contentStart;
                    continue;
                }

                int contentEnd = contentStart + contentLength;
                // A body not yet fully buffered ends the scan; it is parsed again once more bytes
                // arrive.
                if (contentEnd > data.length) {
                    break;
                }

                lastFrame = new int[]{contentStart, contentEnd, contentEnd};
                searchFrom = contentEnd;
                }

                return lastFrame;
        }

        /**
         * ISO-8859-1 maps each byte to one char, so the header text lines up with the bytes. Only
         * the first content-length header in the range counts. Example: "Content-Length:  12345"
         * gives 12345; a missing value, no digits, or one too large for an int gives -1.
         */
        private int parseContentLength(byte[] data, int from, int to) {
            try {
                String headers = new String(data, from, Math.max(0, to - from), "ISO-8859-1").toLowerCase(java.util.Locale.US);
                int index = headers.indexOf("content-length:");
                if (index < 0) {
                    return -1;
                }
                int start = index + "content-length:".length();
                while (start < headers.length() && Character.isWhitespace(headers.charAt(start))) {
                    start++;
                }
                int end = start;
                while (end < headers.length() && Character.isDigit(headers.charAt(end))) {
                    end++;
                }
                if (end <= start) {
                    return -1;
                }
                return Integer.parseInt(headers.substring(start, end));
            } catch (Exception ignored) {
                return -1;
            }
        }

        /**
         * Finds the standard 8-byte PNG signature at or after from.
         */
        private int findPngStart(byte[] data, int from) {
        if (data == null) {
            return -1;
        }
            return findBytes(data, new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, from);
        }

        /**
         * IEND marks the chunk type; its 4 type bytes plus a 4-byte CRC follow it, so the PNG ends
         * 8 bytes after the match.
         */
        private int findPngEnd(byte[] data, int from) {
            if (data == null) {
                return -1;
            }
            int iend = findBytes(data, new byte[]{'I', 'E', 'N', 'D'}, from);
            if (iend >= 0) {
                return iend + 8;
            }
            return -1;
        }

        /**
         * Naive byte search. A pattern longer than the source makes the limit negative, so it
         * returns -1.
         */
        private int findBytes(byte[] source, byte[] pattern, int from) {
        if (source == null || pattern == null || pattern.length == 0) {
            return -1;
        }

            int limit = source.length - pattern.length;
            for (int i = Math.max(0, from); i <= limit; i++) {
                boolean match = true;
                for (int j = 0; j < pattern.length; j++) {
                    if (source[i + j] != pattern[j]) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    return i;
                }
            }

            return -1;
        }

    /**
     * Searches backwards for the last JPEG start and looks for a PNG signature only if the buffer
     * holds no JPEG start at all. findPngStart searches forward, so equality with i confirms a
     * signature exactly at i.
     */
    private int findLastImageStart(byte[] data) {
        if (data == null) {
            return -1;
        }

        for (int i = data.length - 2; i >= 0; i--) {
            if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xD8) {
                return i;
            }
        }

        for (int i = data.length - 8; i >= 0; i--) {
            if (findPngStart(data, i) == i) {
                return i;
            }
        }

        return -1;
    }

        /**
         * The first pass reads only the dimensions, then the sample size is doubled until the
         * width fits. Example: 1920 wide with target 720 gives 2 (960), then 4 (480), so a
         * quarter-width decode. Any failure returns null and the frame is skipped.
         */
        private Bitmap decodeFrame(byte[] frame) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses 2 bytes per pixel instead of 4, halving memory per frame.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inMutable = true;

                int targetWidth = getTargetDecodeWidth();
                if (targetWidth > 0) {
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(frame, 0, frame.length, options);
                    int sampleSize = 1;
                    if (options.outWidth > targetWidth) {
                        while (options.outWidth / sampleSize > targetWidth && sampleSize < 16) {
                            sampleSize *= 2;
                        }
                    }
                    options.inSampleSize = sampleSize;
                    options.inJustDecodeBounds = false;
                }

                // The reuse bitmap is taken under the lock even when it ends up unused, so it can
                // never be handed to two decodes.
                Bitmap reusable;
                synchronized (frameDeliveryLock) {
                    reusable = streamReuseBitmap;
                    streamReuseBitmap = null;
                }
                if (options.inSampleSize == 1 && reusable != null && !reusable.isRecycled()) {
                    options.inBitmap = reusable;
                }

                try {
                    return BitmapFactory.decodeByteArray(frame, 0, frame.length, options);
                } catch (IllegalArgumentException ignored) {
                    options.inBitmap = null;
                    return BitmapFactory.decodeByteArray(frame, 0, frame.length, options);
                }
            } catch (Exception e) {
                return null;
            }
    }

    /**
     * Plays whatever resolveVideoUrl currently gives, which is empty when no source is known.
     */
    private void prepareVideo() {
        prepareVideoUrl(resolveVideoUrl());
    }

    /**
     * Records the URL first, so startResolvedStream and onStateUpdated can detect a repeat. An
     * empty URL falls back to a snapshot. Any running stream is stopped before the video takes
     * over the frame.
     */
    private void prepareVideoUrl(String videoUrl) {
        currentVideoUrl = videoUrl;
        if (videoUrl.isEmpty()) {
            Log.w(TAG, "prepareVideoUrl empty for entity=" + entityId);
            loadCurrentImage(true);
            return;
        }

        try {
            Log.d(TAG, "prepareVideoUrl entity=" + entityId + " url=" + videoUrl);
            stopLiveStream();
            imageView.setVisibility(View.GONE);
            placeholderView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoURI(Uri.parse(videoUrl));
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Looping and start happen once the player is prepared; the start() call below
                    // is issued right after setting the URI as well.
                    mp.setLooping(loopVideo);
                    videoView.start();
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e(TAG, "prepareVideoUrl onError entity=" + entityId + " what=" + what + " extra=" + extra + " url=" + videoUrl);
                    showPlaceholder("Video nicht verfügbar");
                    // Returning true marks the error as handled by this listener after the
                    // placeholder is shown.
                    return true;
                }
            });
            videoView.requestFocus();
            videoView.start();
        } catch (Exception e) {
            Log.e(TAG, "prepareVideoUrl failed for entity=" + entityId + " url=" + videoUrl, e);
            showPlaceholder("Video nicht verfügbar");
        }
    }

    /**
     * Opens a full-screen black dialog that shares the current drawable; a tap anywhere dismisses
     * it. Nothing opens in video mode or before an image is shown.
     */
    private void showFullscreenImage() {
        if (useVideo) return;
        android.graphics.drawable.Drawable src = imageView.getDrawable();
        if (src == null) return;

        Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.BLACK));
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        FrameLayout root = new FrameLayout(getContext());
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(Color.BLACK);
        root.setOnClickListener(v -> dialog.dismiss());

        ImageView fullscreenImage = new ImageView(getContext());
        fullscreenImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        fullscreenImage.setBackgroundColor(Color.BLACK);
        fullscreenImage.setAdjustViewBounds(false);
        fullscreenImage.setImageDrawable(src);

        // Stored so new frames reach the dialog through updateFullscreenImage; dismissing clears
        // it again.
        fullscreenImageView = fullscreenImage;
            dialog.setOnDismissListener(d -> fullscreenImageView = null);

        root.addView(fullscreenImage, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        dialog.setContentView(root);
        dialog.show();

        // The window is configured again after show(), and only here is its layout set to fill the
        // screen.
        w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.BLACK));
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            w.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        }

    private void updateFullscreenImage(Bitmap bitmap) {
        ImageView fullscreenImage = fullscreenImageView;
        if (fullscreenImage != null && bitmap != null) {
            fullscreenImage.setImageBitmap(bitmap);
        }
    }

        /**
         * Stops playback and hides the image with INVISIBLE, so the placeholder text shows on the
         * black frame while the layout keeps its size.
         */
        private void showPlaceholder(String message) {
                try {
                        videoView.stopPlayback();
                } catch (Exception ignored) {
                }
                videoView.setVisibility(View.GONE);
                imageView.setVisibility(View.INVISIBLE);
                placeholderView.setText(message);
                placeholderView.setVisibility(View.VISIBLE);
        }

        private int getTargetDecodeWidth() {
            return getRequestedImageWidth();
        }

        /**
         * Camera example: before layout the frame width is 0, and a 1080 px screen gives 1080
         * within [720, 1200], while 2560 gives 1200. Non-camera at density 2 with a 600 × 200 px
         * frame: min(600, max(480, 400)) = 480, and then 480 lies within [320, 960].
         */
        private int getRequestedImageWidth() {
            if (configuredRequestWidth > 0) {
                return configuredRequestWidth;
            }

            int frameWidth = mediaFrame.getWidth();
            int screenWidth = getResources().getDisplayMetrics().widthPixels;

            if (entityId.startsWith("camera.")) {
                int baseWidth = Math.max(frameWidth, screenWidth);
                if (baseWidth <= 0) {
                    baseWidth = CAMERA_REQUEST_MIN_WIDTH_PX;
                }
                return clamp(baseWidth, CAMERA_REQUEST_MIN_WIDTH_PX, CAMERA_REQUEST_MAX_WIDTH_PX);
            }

            int targetWidth = frameWidth > 0 ? frameWidth : screenWidth;
            int frameHeight = mediaFrame.getHeight();
            if (frameHeight > 0) {
                targetWidth = Math.min(targetWidth, Math.max(dp(240), frameHeight * 2));
            }
            return Math.max(dp(160), Math.min(targetWidth, dp(480)));
        }

        /**
         * Non-camera entities use the frame height, which is 0 before layout and then adds no
         * height hint. Cameras scale the requested width by the frame aspect. Example: 1080 × 440
         * / 1000 gives 475, which is clamped up to 580.
         */
        private int getRequestedImageHeight() {
            if (configuredRequestHeight > 0) {
                return configuredRequestHeight;
            }

            int frameHeight = mediaFrame.getHeight();
            if (!entityId.startsWith("camera.")) {
                return Math.max(0, frameHeight);
            }

            int frameWidth = mediaFrame.getWidth();
            int requestedWidth = getRequestedImageWidth();
            int targetHeight = frameHeight;
            if (frameWidth > 0 && frameHeight > 0 && requestedWidth > 0) {
                targetHeight = Math.round((requestedWidth * (float) frameHeight) / frameWidth);
            }
            if (targetHeight <= 0) {
                targetHeight = CAMERA_REQUEST_MIN_HEIGHT_PX;
            }
            return clamp(targetHeight, CAMERA_REQUEST_MIN_HEIGHT_PX, CAMERA_REQUEST_MAX_HEIGHT_PX);
        }

        /**
         * Rounds to the nearest int but never below 1, so "0.3" still yields 1; missing or
         * non-positive values give 0, meaning no configured size.
         */
        private int parsePositiveInt(JSONObject source, String... keys) {
            String hinted = parseOptionalPositiveNumber(source, keys);
            if (hinted.isEmpty()) {
                return 0;
            }
            try {
                double parsed = Double.parseDouble(hinted);
                if (parsed <= 0d || Double.isNaN(parsed) || Double.isInfinite(parsed)) {
                    return 0;
                }
                return Math.max(1, (int) Math.round(parsed));
            } catch (Exception ignored) {
                return 0;
            }
        }

        private int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }

        /**
         * Null entries and empty strings are skipped; all empty gives "".
         */
        private String firstNonEmpty(String... values) {
            if (values == null) {
                return "";
            }
            for (String value : values) {
                if (value != null && !value.isEmpty()) {
                    return value;
                }
            }
            return "";
        }

        /**
         * The URL without size hints decides the mode. Video-type URLs go to the VideoView unless
         * the same URL is already visible. Everything else is read in-process by startLiveStream,
         * which resolves again and adds size hints.
         */
        private void startResolvedStream(boolean force) {
        String streamUrl = resolveStreamUrl();
        if (streamUrl.isEmpty()) {
            loadCurrentImage(true);
            return;
        }

        if (getStreamMode(streamUrl) == STREAM_MODE_VIDEO) {
            if (!streamUrl.equals(currentVideoUrl) || videoView.getVisibility() != View.VISIBLE) {
                prepareVideoUrl(streamUrl);
            }
            return;
        }

        startLiveStream(force);
        }

        private int getStreamMode(String streamUrl) {
        if (streamUrl == null || streamUrl.isEmpty()) {
            return STREAM_MODE_MJPEG;
        }

        String lower = streamUrl.toLowerCase(java.util.Locale.US);
        if (lower.contains(".m3u8")
            || lower.contains("format=hls")
                || lower.contains("/hls/")
                || lower.startsWith("rtsp://")
            || lower.contains(".mp4")) {
            return STREAM_MODE_VIDEO;
        }

        return STREAM_MODE_MJPEG;
    }

        /**
         * Converts dp to pixels for the current density; the cast truncates, so 4 dp at density
         * 1.5 gives 6 px and 3 dp gives 4 px.
         */
        private int dp(int value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                getResources().getDisplayMetrics());
    }

    /**
     * Names are trimmed and matched case-insensitively; null or unknown values fall back to
     * FIT_CENTER.
     */
    private ImageView.ScaleType parseScaleType(String value) {
        String v = value == null ? "" : value.trim().toLowerCase(java.util.Locale.US);
        if ("fill".equals(v) || "crop".equals(v) || "center_crop".equals(v)) return ImageView.ScaleType.CENTER_CROP;
        if ("fit_xy".equals(v) || "stretch".equals(v)) return ImageView.ScaleType.FIT_XY;
        if ("center_inside".equals(v)) return ImageView.ScaleType.CENTER_INSIDE;
        return ImageView.ScaleType.FIT_CENTER;
    }
}
