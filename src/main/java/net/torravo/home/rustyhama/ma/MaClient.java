/*
 * Keeps one WebSocket session to a media server, sends JSON commands over it or over the HTTP /api
 * endpoint, and fetches images through a separate HTTP client with an in-memory LRU cache.
 * connect() opens the socket, and handleMessage() then drives authentication, matches replies to
 * callbacks by message_id and forwards events to the listener. Commands issued before
 * authentication wait in commandQueue until markAuthenticated() flushes them. Each tracked socket
 * command holds an entry under the same id in pendingCallbacks, pendingTimeouts and
 * pendingStartedRealtimeMs, and the reply handler, the per-command timeout and handleDisconnect
 * clear those entries together. Reconnects use exponential backoff with jitter, a watchdog catches
 * stalled replies, and all command results and listener calls are posted to the main looper.
 */
package net.torravo.home.rustyhama.ma;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.torravo.home.rustyhama.ha.UnsafeOkHttpClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * WebSocket client for Music Assistant Server.
 */
public class MaClient {
    private static final String TAG = "MaClient";
    /**
     * Default reply deadline for socket commands. shouldReconnectAfterTimeout also uses it as the
     * silence threshold: once a command has timed out, a socket silent this long is replaced.
     */
    private static final long COMMAND_TIMEOUT_MS = 15000;
    /**
     * Longer deadline passed by search, recommendations and the player and queue lookups, which
     * can return large payloads.
     */
    private static final long SEARCH_COMMAND_TIMEOUT_MS = 25000;
    private static final long QUEUE_COMMAND_TIMEOUT_MS = 25000;
    /**
     * Upper bound for the search limit argument. A limit of zero or less also resolves to this
     * value, so a search always carries a limit.
     */
    private static final int MAX_SEARCH_LIMIT = 60;
    /**
     * Cap on the page size in getQueueItems, applied after the lower bound of 1.
     */
    private static final int MAX_QUEUE_ITEMS_LIMIT = 30;
    /**
     * Base unit of the reconnect backoff, and also the floor of the delay after jitter is applied.
     */
    private static final long RECONNECT_DELAY_MS = 1200;
    /**
     * Minimum stall, meaning the smaller of the oldest pending command's age and the socket
     * silence, at which the watchdog forces a reconnect.
     */
    private static final long WATCHDOG_PENDING_STALL_MS = 12_000;
    /**
     * Silence after which a new command, sent while nothing else is pending, first triggers a
     * reconnect and waits in the queue.
     */
    private static final long STALE_BEFORE_SEND_MS = 12_000;
    /**
     * Period of watchdogRunnable. It is also the delay before its first run, which
     * markAuthenticated schedules.
     */
    private static final long WATCHDOG_INTERVAL_MS = 5000;

    /**
     * Looked up on every resolveAuthToken call. A non-empty value from it takes precedence over
     * the static token.
     */
    public interface AuthTokenProvider {
        String getAuthToken();
    }

    /**
     * Outcome of one command. The client posts both methods to the main looper, except that
     * argument-building errors in the public methods and in sendHttpCommand are reported
     * synchronously on the calling thread.
     */
    public interface MaCallback {
        void onResult(JSONObject result);
        void onError(String details);
    }

    /**
     * Socket lifecycle notifications, each posted to the main looper. onAuthenticated comes only
     * after the server accepts the token. onEvent receives every parsed frame whose type is
     * "event".
     */
    public interface MaConnectionListener {
        void onConnected();
        void onDisconnected();
        void onAuthenticated();
        void onEvent(JSONObject event);
    }

    /**
     * Client for the socket. OkHttp ping frames are turned off, so liveness is judged by the
     * traffic timestamp, the command timeouts and the watchdog instead.
     */
    private final OkHttpClient httpClient;
    /**
     * Client for /api commands. Its dispatcher runs at most three calls, two per host, and its
     * pool keeps no idle connections between calls.
     */
    private final OkHttpClient apiHttpClient;
    /**
     * http or https origin with no trailing slash and no /ws suffix. It is the base for /api and
     * for image proxy URLs.
     */
    private final String baseUrl;
    /**
     * ws or wss URL that always ends in /ws, unless the input was empty.
     */
    private final String webSocketUrl;
    /**
     * One counter shared by socket and HTTP commands, starting at 1. Ids are sent as strings and
     * parsed back to int when a reply arrives.
     */
    private final AtomicInteger messageId = new AtomicInteger(1);
    /**
     * Current socket. Every listener callback compares its socket with this field, so events from
     * a replaced or cancelled socket are ignored.
     */
    private WebSocket webSocket;
    /**
     * True from onOpen until handleDisconnect or disconnect() runs.
     */
    private boolean connected = false;
    /**
     * Set by markAuthenticated and reset whenever a socket opens, closes or fails.
     */
    private boolean authenticated = false;
    /**
     * Set when the auth command goes out, so a repeated server info frame does not send it again.
     * It is cleared on open, on disconnect and on connection loss.
     */
    private boolean authSent = false;
    /**
     * Keeps connect() from opening a second socket while a handshake is in flight. It clears on
     * open, on loss and on disconnect().
     */
    private boolean isConnecting = false;
    /**
     * Set by disconnect() to stop reconnect scheduling, HTTP retries and the watchdog. connect()
     * clears it again.
     */
    private boolean disconnectRequested = false;
    /**
     * Drives the backoff exponent. It is capped at 8 and reset by a successful authentication or
     * by disconnect().
     */
    private int reconnectFailures = 0;
    /**
     * A single shared instance, so removeCallbacks can cancel an already scheduled reconnect.
     */
    private final Runnable reconnectRunnable = this::connect;
    
    private MaConnectionListener connectionListener;
    /**
     * Callbacks of sent socket commands, keyed by numeric message id. Its size is what
     * getPendingCommandCount reports and what the watchdog and the pre-send staleness check
     * consult.
     */
    private final ConcurrentHashMap<Integer, MaCallback> pendingCallbacks = new ConcurrentHashMap<>();
    /**
     * Timeout runnables posted for each tracked command. They are kept so a reply or a disconnect
     * can cancel them on mainHandler.
     */
    private final ConcurrentHashMap<Integer, Runnable> pendingTimeouts = new ConcurrentHashMap<>();
    /**
     * Send time of each tracked command on the elapsedRealtime clock. The watchdog reads it to
     * find the oldest pending age.
     */
    private final ConcurrentHashMap<Integer, Long> pendingStartedRealtimeMs = new ConcurrentHashMap<>();
    /**
     * Commands waiting for an open, authenticated socket. Every access takes the list's own lock.
     */
    private final List<PendingCommand> commandQueue = new ArrayList<>();
    /**
     * Posts all callbacks, listener calls, timeouts, reconnects and watchdog runs onto the main
     * looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Number of command timeouts since the last received frame or socket open. A second timeout in
     * a row forces a reconnect.
     */
    private final AtomicInteger consecutiveCommandTimeouts = new AtomicInteger(0);
    /**
     * Budget counted in bitmap bytes, 12 MiB in total. A 512x512 ARGB_8888 bitmap weighs 512*512*4
     * = 1 MiB, so about twelve of them fit before the least recently used one is evicted.
     */
    private final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // A null bitmap counts as zero bytes, so it never pushes other entries out.
            return value != null ? value.getByteCount() : 0;
        }
    };
    /**
     * Image client built in the constructor with its own dispatcher and longer timeouts than the
     * /api client.
     */
    private final OkHttpClient imageHttpClient;
    /**
     * Waiters for each cache key while a download runs. Concurrent requests for the same key share
     * one HTTP call. deliverImageSuccess or deliverImageError removes the entry.
     */
    private final ConcurrentHashMap<String, List<ImageCallback>> pendingImageCallbacks = new ConcurrentHashMap<>();
    /**
     * Sizes requested from the image proxy, in ascending order. normalizeImageProxySize rounds a
     * requested width up to the next entry.
     */
    private static final int[] IMAGE_PROXY_SIZES = new int[] {80, 160, 256, 512, 1024};
    /**
     * Monotonic time of the last socket open or received frame. Zero means no traffic yet, which
     * every silence check treats as Long.MAX_VALUE.
     */
    private long lastTrafficRealtimeMs = 0L;
    /**
     * Checks for stalls every WATCHDOG_INTERVAL_MS. It reschedules itself while a socket exists or
     * is connecting, and stops once there is none or disconnect() was called.
     */
    private final Runnable watchdogRunnable = new Runnable() {
        @Override
        public void run() {
            if (disconnectRequested) return;
            try {
                runWatchdog();
            } finally {
                // Rescheduling inside finally keeps the loop alive even if runWatchdog throws.
                if (!disconnectRequested && (connected || isConnecting || webSocket != null)) {
                    mainHandler.postDelayed(this, WATCHDOG_INTERVAL_MS);
                }
            }
        }
    };

    /**
     * Optional dynamic token source, consulted before authToken.
     */
    private AuthTokenProvider authTokenProvider;
    /**
     * Fallback token, used when there is no provider or the provider yields null, empty or throws.
     */
    private String authToken;
    private static String normalizeUrl(String url) {
        if (url == null) return "";
        String trimmed = url.trim();
        if (trimmed.endsWith("/")) return trimmed.substring(0, trimmed.length() - 1);
        return trimmed;
    }

    private static String buildHttpBaseUrl(String ws) {
        if (ws == null || ws.isEmpty()) return "";
        // An explicit /ws endpoint is the socket, not the base of /api and /imageproxy.
        if (ws.endsWith("/ws")) ws = ws.substring(0, ws.length() - 3);
        if (ws.startsWith("http://") || ws.startsWith("https://")) return ws;
        if (ws.startsWith("ws://")) return "http://" + ws.substring(5);
        if (ws.startsWith("wss://")) return "https://" + ws.substring(6);
        return "http://" + ws;
    }

    private static String buildWebSocketUrl(String baseUrl) {
        if (baseUrl == null || baseUrl.isEmpty()) {
            return "";
        }

        String base = baseUrl;
        if (base.startsWith("http://")) {
            base = "ws://" + base.substring("http://".length());
        } else if (base.startsWith("https://")) {
            base = "wss://" + base.substring("https://".length());
        } else if (!base.startsWith("ws://") && !base.startsWith("wss://")) {
            base = "ws://" + base;
        }

        return ensureWsEndpoint(base);
    }

    private static String ensureWsEndpoint(String url) {
        // Accept both root-host MA URLs and already explicit /ws endpoints.
        if (url.endsWith("/ws")) {
            return url;
        }
        return url + "/ws";
    }


    /**
     * Passes no shared client, so all three clients start from UnsafeOkHttpClient.getClient with
     * the given flag.
     */
    public MaClient(String baseUrl, boolean allowInsecureSsl) {
        this(baseUrl, allowInsecureSsl, null);
    }

    /**
     * Derives both URLs from the same normalized input, then builds three clients from
     * clientBuilder: one for the socket, one for /api commands and one for images, each with its
     * own limits and timeouts.
     */
    public MaClient(String baseUrl, boolean allowInsecureSsl, OkHttpClient sharedHttpClient) {
        String normalizedBase = normalizeUrl(baseUrl);
        this.baseUrl = buildHttpBaseUrl(normalizedBase);
        this.webSocketUrl = buildWebSocketUrl(normalizedBase);

        this.httpClient = clientBuilder(allowInsecureSsl, sharedHttpClient)
                // Disable built-in WS ping.
                .pingInterval(0, TimeUnit.MILLISECONDS)
                .build();
        // A dispatcher of its own, so /api concurrency limits do not affect socket or image
        // traffic.
        Dispatcher apiDispatcher = new Dispatcher();
        // Limit the number of parallel API requests.
        apiDispatcher.setMaxRequests(3);
        apiDispatcher.setMaxRequestsPerHost(2);
        // With a zero-idle pool and the Connection: close header set in sendHttpCommand, no /api
        // connection is reused. retryOnConnectionFailure lets OkHttp retry on top of the single
        // manual retry in sendHttpRequest.
        this.apiHttpClient = clientBuilder(allowInsecureSsl, sharedHttpClient)
                .dispatcher(apiDispatcher)
                .connectionPool(new ConnectionPool(0, 1, TimeUnit.MILLISECONDS))
                .pingInterval(0, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS)
                .build();

        // Dedicated image client with its own concurrency limits.
        Dispatcher imageDispatcher = new Dispatcher();
        // Eight concurrent image downloads, four per host. Because they use a separate dispatcher,
        // they do not occupy the three /api slots.
        imageDispatcher.setMaxRequests(8);
        imageDispatcher.setMaxRequestsPerHost(4);
        this.imageHttpClient = clientBuilder(allowInsecureSsl, sharedHttpClient)
            .dispatcher(imageDispatcher)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();
    }

    /**
     * With a shared client, its settings are copied through newBuilder. Otherwise the builder
     * comes from UnsafeOkHttpClient.getClient with the allowInsecureSsl flag.
     */
    private static OkHttpClient.Builder clientBuilder(boolean allowInsecureSsl, OkHttpClient sharedHttpClient) {
        if (sharedHttpClient != null) {
            return sharedHttpClient.newBuilder();
        }
        return UnsafeOkHttpClient.getClient(allowInsecureSsl);
    }

    public void setAuthToken(String token) {
        this.authToken = token;
    }

    public void setAuthTokenProvider(AuthTokenProvider provider) {
        this.authTokenProvider = provider;
    }

    public void setConnectionListener(MaConnectionListener listener) {
        this.connectionListener = listener;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Returns true whenever a non-empty token resolves, whatever the socket state, so it reflects
     * available credentials rather than a completed handshake.
     */
    public boolean isAuthenticated() {
        return authenticated || hasResolvedAuthToken();
    }

    /**
     * Counts only tracked socket commands awaiting a reply. Queued commands, HTTP calls and
     * commands without a callback are not included.
     */
    public int getPendingCommandCount() {
        return pendingCallbacks.size();
    }

    private boolean hasResolvedAuthToken() {
        String token = resolveAuthToken();
        return token != null && !token.isEmpty();
    }

    /**
     * Does nothing while a socket is open or a connect is already in flight. Otherwise it cancels
     * any leftover socket, adds an Authorization header if a token resolves, and opens a new
     * socket. The new socket's listener acts only while it is still the current webSocket.
     */
    public void connect() {
        if ((connected && webSocket != null) || isConnecting) return;
        disconnectRequested = false;
        isConnecting = true;
        // Drops a scheduled reconnect, so a manual connect and the backoff timer do not both open
        // sockets.
        mainHandler.removeCallbacks(reconnectRunnable);
        WebSocket stale = webSocket;
        if (stale != null) {
            // cancel() ends the old socket at once. Its later close or failure callback sees a
            // different current socket and is ignored.
            try { stale.cancel(); } catch (Exception ignored) {}
            webSocket = null;
        }
        // Auth state starts over for each socket. The server's auth_required or server info frame
        // then leads to sendAuth.
        authenticated = false;

        String targetUrl = webSocketUrl;
        Log.d(TAG, "Connecting to MA: " + targetUrl);

        Request.Builder builder = new Request.Builder().url(targetUrl);
        String token = resolveAuthToken();
        if (token != null && !token.isEmpty()) {
            builder.addHeader("Authorization", authorizationValue(token));
        }

        Request request = builder.build();
        // The returned socket becomes current right away. OkHttp reports its events on background
        // threads, and each handler below first checks the socket's identity.
        webSocket = httpClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                // A socket replaced by a later connect() is cancelled when it opens instead of
                // being adopted.
                if (ws != webSocket) {
                    ws.cancel();
                    return;
                }
                isConnecting = false;
                connected = true;
                authenticated = false;
                authSent = false;
                // A fresh socket starts with a clean timeout streak, so earlier timeouts do not
                // count toward the two-in-a-row rule.
                consecutiveCommandTimeouts.set(0);
                // Counts the open as traffic, so the watchdog and the pre-send check measure
                // silence from this moment.
                lastTrafficRealtimeMs = SystemClock.elapsedRealtime();
                Log.d(TAG, "Connected to MA, waiting for Server Info/Auth");
                mainHandler.post(() -> { if (connectionListener != null) connectionListener.onConnected(); });
            }
            @Override
            public void onMessage(WebSocket ws, String text) {
                if (ws != webSocket) return;
                handleMessage(text);
            }
            @SuppressWarnings("resource")
            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                if (ws != webSocket) {
                    Log.d(TAG, "Ignoring close from stale WebSocket [" + code + "]");
                    return;
                }
                Log.d(TAG, "WebSocket closed [" + code + "]: " + reason);
                // The normal closure code 1000 does not reconnect. Any other code reconnects
                // unless disconnect() was called.
                handleDisconnect("closed: " + reason, code != 1000 && !disconnectRequested);
            }
            @SuppressWarnings("resource")
            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                if (ws != webSocket) {
                    Log.d(TAG, "Ignoring failure from stale WebSocket: " + (t != null ? t.getMessage() : "unknown"));
                    return;
                }
                String msg = t != null ? t.getMessage() : "unknown failure";
                Log.e(TAG, "WebSocket failure: " + msg);
                // Transport failures always reconnect unless disconnect() was called.
                handleDisconnect(msg, !disconnectRequested);
            }
        });
    }

    @SuppressWarnings("resource")
    public void disconnect() {
        disconnectRequested = true;
        mainHandler.removeCallbacks(reconnectRunnable);
        mainHandler.removeCallbacks(watchdogRunnable);
        WebSocket ws = webSocket;
        if (ws != null) {
            ws.close(1000, "Closed");
            // Clearing webSocket before onClosed arrives makes that close event look stale, so it
            // is ignored and schedules no reconnect.
            webSocket = null;
        }
        isConnecting = false;
        connected = false;
        authenticated = false;
        authSent = false;
        reconnectFailures = 0;
        consecutiveCommandTimeouts.set(0);
        lastTrafficRealtimeMs = 0L;
        pendingCallbacks.clear();
        clearPendingTimeouts();
        synchronized (commandQueue) {
            commandQueue.clear();
        }
    }

    /**
     * Resets socket state, reports the reason to every pending callback, notifies the listener
     * only if the connection had been usable, and optionally schedules a backoff reconnect. Queued
     * commands stay queued and go out after the next authentication.
     */
    private void handleDisconnect(String reason, boolean shouldReconnect) {
        // Computed before the reset. A failure during the first handshake still counts as usable,
        // because webSocket was set by connect().
        boolean wasUsable = connected || authenticated || webSocket != null;
        isConnecting = false;
        connected = false;
        authenticated = false;
        authSent = false;
        consecutiveCommandTimeouts.set(0);
        // Nulling the socket here makes any further callbacks from it stale, so one loss leads to
        // one handleDisconnect.
        webSocket = null;

        String details = reason == null || reason.isEmpty() ? "Connection lost" : "Connection lost: " + reason;
        // Pending commands fail immediately instead of waiting for their timeouts. Their timers
        // are cancelled inside failPendingCallbacks.
        failPendingCallbacks(details);

        if (wasUsable) {
            mainHandler.post(() -> {
                if (connectionListener != null) connectionListener.onDisconnected();
            });
        }

        if (shouldReconnect) {
            // Failures 1 to 6 give bases of 1.2, 2.4, 4.8, 9.6, 19.2 and 38.4 seconds. Later
            // failures stay at 2^5, so the 60 s cap never binds, because 38.4 s is the largest
            // base.
            reconnectFailures = Math.min(reconnectFailures + 1, 8);
            long base = RECONNECT_DELAY_MS * (1L << Math.min(5, reconnectFailures - 1));
            long capped = Math.min(60_000L, base);
            // A jitter factor between 0.8 and 1.2. A 38.4 s base therefore yields between about
            // 30.7 s and 46.1 s.
            double jitter = 0.8 + (Math.random() * 0.4);
            // The floor applies only to the first failure: 1.2 s times 0.8 would be 0.96 s, but it
            // is raised to 1.2 s, so the first retry lands between 1.2 s and 1.44 s.
            long delay = Math.max(RECONNECT_DELAY_MS, Math.round(capped * jitter));
            // Replaces any reconnect already scheduled, so repeated losses keep a single pending
            // timer.
            mainHandler.removeCallbacks(reconnectRunnable);
            mainHandler.postDelayed(reconnectRunnable, delay);
        }
    }

    /**
     * Copies and then clears the map before posting errors, and clearPendingTimeouts cancels the
     * matching timers. A reply that arrives later for these ids finds no callback.
     */
    private void failPendingCallbacks(String details) {
        List<MaCallback> pending = new ArrayList<>(pendingCallbacks.values());
        pendingCallbacks.clear();
        clearPendingTimeouts();
        for (MaCallback callback : pending) {
            if (callback == null) continue;
            mainHandler.post(() -> callback.onError(details));
        }
    }

    /**
     * Empties the queue under its lock and posts the error to each queued callback. Queued
     * commands without a callback are dropped silently.
     */
    private void failQueuedCommands(String details) {
        List<PendingCommand> queued;
        synchronized (commandQueue) {
            queued = new ArrayList<>(commandQueue);
            commandQueue.clear();
        }
        for (PendingCommand cmd : queued) {
            if (cmd.callback == null) continue;
            mainHandler.post(() -> cmd.callback.onError(details));
        }
    }

    /**
     * Cancels every posted timeout and clears both id-keyed maps. Callers clear pendingCallbacks
     * themselves.
     */
    private void clearPendingTimeouts() {
        for (Runnable timeout : pendingTimeouts.values()) {
            mainHandler.removeCallbacks(timeout);
        }
        pendingTimeouts.clear();
        pendingStartedRealtimeMs.clear();
    }

    /**
     * Captures the socket first, because handleDisconnect nulls webSocket. Cancelling it
     * afterwards makes its own close or failure callback look stale, so only the reconnect
     * scheduled here takes effect. Does nothing after disconnect().
     */
    private void forceReconnect(String reason) {
        if (disconnectRequested) {
            return;
        }
        WebSocket stale = webSocket;
        handleDisconnect(reason, true);
        if (stale != null) {
            stale.cancel();
        }
    }

    private void notifyAuthenticated() {
        mainHandler.post(() -> {
            if (connectionListener != null) connectionListener.onAuthenticated();
        });
    }

    /**
     * Runs once per socket. Several frames can signal success: auth_ok, an authenticated
     * auth_handshake result, or an already-connected detail. Only the first resets backoff, starts
     * the watchdog, flushes queued commands and notifies the listener.
     */
    private void markAuthenticated() {
        if (authenticated) {
            return;
        }
        authenticated = true;
        reconnectFailures = 0;
        // Removing before posting keeps a single watchdog chain, even across reconnects.
        mainHandler.removeCallbacks(watchdogRunnable);
        mainHandler.postDelayed(watchdogRunnable, WATCHDOG_INTERVAL_MS);
        // Runs after authenticated is set, so the flushed commands pass the auth check in
        // sendCommand instead of being queued again.
        flushQueue();
        notifyAuthenticated();
    }

    /**
     * Acts only on an authenticated, open socket with pending commands. The stall is the smaller
     * of the oldest pending age and the socket silence. A command pending 20 s while a frame
     * arrived 3 s ago gives 3 s, which is below 12 s, so no reconnect happens.
     */
    private void runWatchdog() {
        if (!authenticated || !connected || webSocket == null) {
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        if (pendingCallbacks.isEmpty()) {
            return;
        }
        // Without a traffic timestamp, silence counts as infinite, so the oldest pending age
        // decides on its own.
        long silenceMs = lastTrafficRealtimeMs > 0 ? Math.max(0, nowMs - lastTrafficRealtimeMs) : Long.MAX_VALUE;
        long oldestPendingMs = 0L;
        for (Long startedAt : pendingStartedRealtimeMs.values()) {
            if (startedAt != null && startedAt > 0L) {
                // Entries that are missing or not positive are skipped. With no valid start times,
                // oldestPendingMs stays 0 and no reconnect happens.
                oldestPendingMs = Math.max(oldestPendingMs, Math.max(0, nowMs - startedAt));
            }
        }
        // A command counts as stalled only while the socket has been silent as long, so slow
        // searches on a live socket run to their own timeout.
        if (!shouldReconnectForStalledCommand(pendingCallbacks.size(), Math.min(oldestPendingMs, silenceMs))) {
            return;
        }
        Log.w(TAG, "Watchdog reconnecting stalled MA socket; oldestPendingAgeMs="
                + oldestPendingMs + " silenceMs=" + silenceMs + " pending=" + pendingCallbacks.size());
        forceReconnect("Watchdog detected stalled Music Assistant connection");
    }

    private boolean isAlreadyConnectedMessage(String details) {
        // Case-insensitive substring match, so any details text containing "already connected"
        // counts, whatever else it says.
        return details != null && details.toLowerCase(Locale.US).contains("already connected");
    }

    private boolean isServerDisconnectedMessage(String details) {
        // Case-insensitive substring match, used together with error code 999 to decide on a
        // forced reconnect.
        return details != null && details.toLowerCase(Locale.US).contains("server disconnected");
    }

    /**
     * Called from a command's timeout. Returns false after disconnect() and true when the socket
     * is already gone. Otherwise it returns true only when silence reached 15 s or this is the
     * second timeout with no frame in between.
     */
    private boolean shouldReconnectAfterTimeout(int timeoutStreak) {
        if (disconnectRequested) {
            return false;
        }
        if (!connected || webSocket == null) {
            return true;
        }
        long nowMs = SystemClock.elapsedRealtime();
        long stalenessMs = lastTrafficRealtimeMs > 0 ? Math.max(0, nowMs - lastTrafficRealtimeMs) : Long.MAX_VALUE;
        // Reconnect once the socket has been silent for too long or timeouts repeat.
        return stalenessMs >= COMMAND_TIMEOUT_MS || timeoutStreak >= 2;
    }

    /**
     * Handles each incoming text frame: it refreshes traffic state, handles the auth message
     * types, treats a server info frame as the cue to authenticate, then routes replies by
     * message_id and events by type. One frame can pass several of these stages.
     */
    private void handleMessage(String text) {
        if (text == null) return;
        // Any received frame shows the socket is alive, so it ends a timeout streak and restarts
        // the silence clock, even if it later fails to parse.
        consecutiveCommandTimeouts.set(0);
        lastTrafficRealtimeMs = SystemClock.elapsedRealtime();
        
        int len = text.length();
        if (len > 5000) Log.d(TAG, "Incoming WS message size: " + len + " chars");

        try {
            // Safety guard for REALLY massive strings without any indicators
            if (len > 100000 && !text.contains("\"message_id\"") && !text.contains("\"type\"")) {
                Log.w(TAG, "Skipping massive message without ID/Type marker");
                return;
            }
            
            // A frame that is not a JSON object is logged and dropped. A command waiting on it
            // runs into its own timeout.
            JSONObject obj = new JSONObject(text);
            if (obj.has("type")) {
                String type = obj.getString("type");
                if ("auth_required".equals(type)) {
                    Log.d(TAG, "MA auth_required received");
                    // Auth frames return here, so they never reach reply routing or event
                    // forwarding.
                    sendAuth();
                    return;
                }
                if ("auth_ok".equals(type)) {
                    Log.d(TAG, "MA Auth OK received");
                    markAuthenticated();
                    return;
                }
                if ("auth_invalid".equals(type)) {
                    Log.e(TAG, "MA Auth Invalid: " + text);
                    // An invalid token fails only the queued commands. The socket stays open and
                    // authenticated stays false, so later socket commands queue again.
                    failQueuedCommands("Authentication failed");
                    return;
                }
            }

            // Issue the auth command once server info arrives
            if (!authenticated && !authSent && obj.has("server_id")) {
                Log.d(TAG, "Server Info received, triggering official auth...");
                // Processing continues after this, because a server info frame can also carry
                // other fields handled below.
                sendAuth();
                // Note: We don't flush queue yet, wait for success response
            }

            // error_code and details are read from any frame, not only replies. An
            // already-connected detail anywhere marks the session authenticated. Error 999 with a
            // server-disconnected detail forces a reconnect and ends processing.
            int errorCode = obj.optInt("error_code", -1);
            String details = obj.optString("details", "");
            if (isAlreadyConnectedMessage(details)) {
                Log.d(TAG, "MA Event/Msg: Already connected, ensuring authenticated state");
                markAuthenticated();
            } else if (errorCode == 999 && isServerDisconnectedMessage(details)) {
                Log.w(TAG, "MA reported disconnected transport");
                forceReconnect(details);
                return;
            }

            if (obj.has("message_id")) {
                String rawMsgId = obj.getString("message_id");
                // The auth reply uses a string id. Unless success returned early, it falls through
                // to reply routing, where the id fails to parse.
                if ("auth_handshake".equals(rawMsgId)) {
                    JSONObject res = obj.optJSONObject("result");
                    if (res != null && res.optBoolean("authenticated", false)) {
                        Log.d(TAG, "MA Auth Official Success");
                        markAuthenticated();
                        return;
                    }
                    if (obj.has("error_code")) {
                        String msg = obj.optString("details", "");
                        if (isAlreadyConnectedMessage(msg)) {
                            Log.d(TAG, "MA Auth: Already connected, assuming authenticated");
                            markAuthenticated();
                            return;
                        }
                        // A failed handshake fails the queued commands with the server's details,
                        // and the socket stays open.
                        failQueuedCommands(msg);
                    }
                }
                int msgId = -1;
                // A non-numeric id becomes -1. Ids are issued from 1 upwards, so -1 finds no
                // timer, start time or callback.
                try { msgId = Integer.parseInt(rawMsgId); } catch (Exception e) {}
                
                // The timer and start time are removed before the callback, so a late timeout
                // cannot fire for a command that was answered.
                Runnable timeout = pendingTimeouts.remove(msgId);
                if (timeout != null) mainHandler.removeCallbacks(timeout);
                pendingStartedRealtimeMs.remove(msgId);
                
                // remove() claims the callback. If a timeout already claimed it, the reply is
                // dropped here and still forwarded below if it is an event.
                MaCallback callback = pendingCallbacks.remove(msgId);
                if (callback != null) {
                    if (obj.has("error_code")) {
                        int err = obj.optInt("error_code");
                        String msg = obj.optString("details", String.valueOf(err));
                        if (isAlreadyConnectedMessage(msg)) {
                            Log.d(TAG, "Suppressing already-connected error for msg [" + msgId + "]: " + msg);
                            // An already-connected error is delivered as a success carrying the
                            // raw frame. The return also skips event forwarding for this frame.
                            mainHandler.post(() -> callback.onResult(obj));
                            return;
                        } else {
                            if (err == 999 && isServerDisconnectedMessage(msg)) {
                                // The reconnect fails all other pending commands. This callback
                                // was already removed, so it receives only the error posted next.
                                forceReconnect(msg);
                            }
                            mainHandler.post(() -> callback.onError(msg));
                        }
                    } else {
                        // Successful replies pass the whole frame, and callers read the payload
                        // from its result field. sendHttpRequest wraps HTTP results in the same
                        // shape.
                        mainHandler.post(() -> callback.onResult(obj));
                    }
                }
            }
            // Events are forwarded even when they also carry a message_id that was handled above.
            if ("event".equals(obj.optString("type"))) {
                mainHandler.post(() -> { if (connectionListener != null) connectionListener.onEvent(obj); });
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON parse error", e);
        }
    }

    /**
     * Sends the auth command with the fixed id auth_handshake and the token in args. Without a
     * token, the queued commands fail and authSent stays false, so a later server info frame tries
     * again.
     */
    private void sendAuth() {
        String token = resolveAuthToken();
        if (token == null || token.isEmpty()) {
            Log.e(TAG, "MA Auth failed: No token provided");
            failQueuedCommands("No token provided");
            return;
        }
        // Setting authSent only after these checks means a skipped send can still be retried.
        if (webSocket == null) return;
        authSent = true;
        try {
            Log.d(TAG, "Sending official MA Auth command (ID: auth_handshake)");
            JSONObject msg = new JSONObject();
            msg.put("message_id", "auth_handshake");
            msg.put("command", "auth");
            JSONObject args = new JSONObject();
            args.put("token", token);
            msg.put("args", args);
            webSocket.send(msg.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Auth JSON failure", e);
        }
    }

    /**
     * Moves the queue out under its lock and sends outside it. Commands that still cannot go out
     * are queued again by sendCommand into the now empty list.
     */
    private void flushQueue() {
        List<PendingCommand> toSend;
        synchronized (commandQueue) {
            toSend = new ArrayList<>(commandQueue);
            commandQueue.clear();
        }
        for (PendingCommand cmd : toSend) {
            // Resent commands use COMMAND_TIMEOUT_MS, since PendingCommand does not store the
            // caller's timeout.
            sendCommand(cmd.command, cmd.args, cmd.callback);
        }
    }

    private void enqueueCommand(String command, JSONObject args, MaCallback callback) {
        synchronized (commandQueue) {
            PendingCommand pending = new PendingCommand();
            pending.command = command;
            pending.args = args;
            pending.callback = callback;
            commandQueue.add(pending);
        }
    }

    /**
     * True only when authenticated, open, with nothing pending and silence of at least 12 s. While
     * commands are pending, stalls are left to the watchdog and the timeouts.
     */
    private boolean shouldReconnectBeforeSend() {
        if (disconnectRequested || !authenticated || !connected || webSocket == null) {
            return false;
        }
        if (!pendingCallbacks.isEmpty()) {
            return false;
        }
        long nowMs = SystemClock.elapsedRealtime();
        long silenceMs = lastTrafficRealtimeMs > 0 ? Math.max(0, nowMs - lastTrafficRealtimeMs) : Long.MAX_VALUE;
        return silenceMs >= STALE_BEFORE_SEND_MS;
    }

    private void sendCommand(String command, JSONObject args, MaCallback callback) {
        sendCommand(command, args, callback, COMMAND_TIMEOUT_MS);
    }

    /**
     * Chooses among these paths: HTTP /api when the token qualifies; queue and connect when there
     * is no open socket; queue while not authenticated; queue and reconnect when the socket looks
     * stale; otherwise send directly. The auth command skips the HTTP, authentication and
     * staleness branches.
     */
    private void sendCommand(String command, JSONObject args, MaCallback callback, long timeoutMs) {
        if (!"auth".equals(command) && shouldUseHttpApiForCommands()) {
            sendHttpCommand(command, args, callback);
            return;
        }
        if (webSocket == null || !connected) {
            enqueueCommand(command, args, callback);
            // connect() is a no-op if a handshake is already running. The command then goes out
            // when that handshake authenticates.
            connect();
            return;
        }
        if (!authenticated && !"auth".equals(command)) {
            enqueueCommand(command, args, callback);
            return;
        }
        if (!"auth".equals(command) && shouldReconnectBeforeSend()) {
            Log.w(TAG, "Socket looks stale before send; reconnecting transparently before command " + command);
            enqueueCommand(command, args, callback);
            forceReconnect("Refreshing stale Music Assistant connection before send");
            return;
        }
        try {
            // The id is taken only when the command is actually sent, so queued commands get new
            // ids when they are flushed.
            int msgId = messageId.getAndIncrement();
            JSONObject msg = new JSONObject();
            msg.put("message_id", String.valueOf(msgId));
            msg.put("command", command);
            if (args != null) {
                msg.put("args", args);
            } else {
                msg.put("args", new JSONObject());
            }

            Log.d(TAG, "Sending command [" + msgId + "]: " + command);
            // Only commands with a callback are tracked. Commands without one are sent and never
            // time out or count as pending.
            if (callback != null) {
                pendingCallbacks.put(msgId, callback);
                pendingStartedRealtimeMs.put(msgId, SystemClock.elapsedRealtime());
                // remove() makes the timeout and the reply compete for the callback, and whichever
                // removes it first delivers the single outcome.
                Runnable timeout = () -> {
                    MaCallback pendingCallback = pendingCallbacks.remove(msgId);
                    pendingTimeouts.remove(msgId);
                    pendingStartedRealtimeMs.remove(msgId);
                    if (pendingCallback != null) {
                        int timeoutStreak = consecutiveCommandTimeouts.incrementAndGet();
                        if (shouldReconnectAfterTimeout(timeoutStreak)) {
                            // Reconnecting fails the other pending commands too. This callback was
                            // already removed, so it gets only the timeout error below.
                            forceReconnect("Timeout waiting for Music Assistant response");
                        } else {
                            Log.w(TAG, "Command timeout without immediate reconnect; keeping WebSocket open");
                        }
                        mainHandler.post(() -> pendingCallback.onError("Timeout waiting for Music Assistant response"));
                    }
                };
                pendingTimeouts.put(msgId, timeout);
                // Deadlines shorter than one second are raised to one second. For example, a
                // requested 200 ms becomes 1000 ms.
                mainHandler.postDelayed(timeout, Math.max(1000L, timeoutMs));
            }
            boolean sent = webSocket.send(msg.toString());
            // send() returns false when OkHttp will not accept the message, for example after the
            // socket began closing. Tracking is undone and the error is posted at once.
            if (!sent) {
                pendingCallbacks.remove(msgId);
                Runnable timeout = pendingTimeouts.remove(msgId);
                pendingStartedRealtimeMs.remove(msgId);
                if (timeout != null) {
                    mainHandler.removeCallbacks(timeout);
                }
                if (callback != null) {
                    mainHandler.post(() -> callback.onError("Failed to send command over WebSocket"));
                }
            }
        } catch (JSONException e) {
            // Any JSON error comes from building the envelope. The command is neither queued nor
            // sent.
            if (callback != null) mainHandler.post(() -> callback.onError(e.getMessage()));
        }
    }

    /**
     * Commands are sent through the HTTP /api endpoint instead of the WebSocket when a
     * non-RustyHAMA token is available.
     */
    private boolean shouldUseHttpApiForCommands() {
        String token = resolveAuthToken();
        return shouldUseHttpApiForCommands(baseUrl, token);
    }

    static boolean shouldUseHttpApiForCommands(String base, String token) {
        if (base == null || base.isEmpty()) return false;
        if (token == null || token.isEmpty()) return false;

        // Tokens with the RustyHAMA prefix stay on the WebSocket.
        return !token.startsWith("RustyHAMA ");
    }

    /**
     * Builds the same envelope as a socket command and POSTs it to baseUrl plus /api. No queueing,
     * auth wait or timeout tracking applies, and the reply is matched to its HTTP call rather than
     * by id.
     */
    private void sendHttpCommand(String command, JSONObject args, MaCallback callback) {
        try {
            int msgId = messageId.getAndIncrement();
            JSONObject msg = new JSONObject();
            msg.put("message_id", String.valueOf(msgId));
            msg.put("command", command);
            msg.put("args", args == null ? new JSONObject() : args);

            String endpoint = baseUrl + "/api";
            String token = resolveAuthToken();
            Request request = new Request.Builder()
                    .url(endpoint)
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("Authorization", authorizationValue(token))
                    .header("Connection", "close")
                    .header("Cache-Control", "no-cache")
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), msg.toString()))
                    .build();

            // The first attempt allows exactly one retry on transport failure.
            sendHttpRequest(msgId, command, request, callback, true);
        } catch (Exception e) {
            if (callback != null) {
                // Request-building errors, such as an invalid URL, reach the callback
                // synchronously on the calling thread.
                callback.onError(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            }
        }
    }

    /**
     * Runs the call on apiHttpClient. A transport failure is retried once with the same Request
     * unless disconnect() was called. HTTP error statuses and error_code bodies are not retried.
     */
    private void sendHttpRequest(int msgId, String command, Request request, MaCallback callback, boolean allowRetry) {
        Log.d(TAG, "Sending HTTP command [" + msgId + "]: " + command + (allowRetry ? "" : " retry"));
        apiHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (allowRetry && !disconnectRequested) {
                    Log.w(TAG, "HTTP command [" + msgId + "] failed once, retrying: " + describeThrowable(e));
                    sendHttpRequest(msgId, command, request, callback, false);
                    return;
                }
                if (callback != null) {
                    mainHandler.post(() -> callback.onError(describeThrowable(e)));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = "";
                try {
                    body = response.body() != null ? response.body().string() : "";
                    // A non-2xx status reports "HTTP <code>: <body>". For example, a 401 with body
                    // "unauthorized" gives "HTTP 401: unauthorized".
                    if (!response.isSuccessful()) {
                        if (callback != null) {
                            String error = "HTTP " + response.code() + ": " + body;
                            mainHandler.post(() -> callback.onError(error));
                        }
                        return;
                    }

                    // The body can be any JSON value, such as an array for list commands. An empty
                    // body yields JSONObject.NULL as the result.
                    Object parsed = body != null && !body.isEmpty()
                            ? new JSONTokener(body).nextValue()
                            : JSONObject.NULL;
                    if (parsed instanceof JSONObject && ((JSONObject) parsed).has("error_code")) {
                        JSONObject error = (JSONObject) parsed;
                        // Uses details when present. Otherwise it falls back to the numeric error
                        // code as text.
                        String details = error.optString("details", String.valueOf(error.optInt("error_code")));
                        if (callback != null) {
                            mainHandler.post(() -> callback.onError(details));
                        }
                        return;
                    }

                    if (callback != null) {
                        // Wrapping the parsed value under result gives HTTP replies the same shape
                        // as socket replies, so callers read both alike.
                        JSONObject wrapped = new JSONObject();
                        wrapped.put("message_id", String.valueOf(msgId));
                        wrapped.put("result", parsed);
                        mainHandler.post(() -> callback.onResult(wrapped));
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        // Parse failures include up to 300 characters of the body to help
                        // diagnosis.
                        String error = describeThrowable(e) + " body=" + abbreviate(body, 300);
                        mainHandler.post(() -> callback.onError(error));
                    }
                } finally {
                    // Closes the response on every path, including the early returns above.
                    response.close();
                }
            }
        });
    }

    /**
     * Prefers the message and falls back to the exception's simple class name. A null throwable
     * gives "unknown".
     */
    private String describeThrowable(Throwable throwable) {
        if (throwable == null) return "unknown";
        String message = throwable.getMessage();
        if (message != null && !message.isEmpty()) return message;
        return throwable.getClass().getSimpleName();
    }

    /**
     * Keeps the first max characters and appends "...". For example, a 500-character body with max
     * 300 becomes 303 characters.
     */
    private String abbreviate(String value, int max) {
        if (value == null) return "";
        if (value.length() <= max) return value;
        return value.substring(0, Math.max(0, max)) + "...";
    }

    /**
     * Tokens with the custom prefix are sent unchanged. Others get a Bearer prefix, so "abc"
     * becomes "Bearer abc".
     */
    static String authorizationValue(String token) {
        if (token != null && token.startsWith("RustyHAMA ")) {
            return token;
        }
        return "Bearer " + token;
    }

    /**
     * A provider that throws, or that returns null or empty, falls back to authToken, which may
     * itself be null.
     */
    private String resolveAuthToken() {
        if (authTokenProvider != null) {
            try {
                String dynamicToken = authTokenProvider.getAuthToken();
                if (dynamicToken != null && !dynamicToken.isEmpty()) {
                    return dynamicToken;
                }
            } catch (Exception ignored) {
                // Fall back to static token if provider lookup fails.
            }
        }
        return authToken;
    }

    /**
     * Media types: null or "all" requests the full set of eight, "podcast" expands to podcasts and
     * podcast episodes, and any other value is sent alone. Limit: 100 becomes 60, 0 or -5 becomes
     * 60, and 25 stays 25.
     */
    public void search(String query, String type, int limit, MaCallback callback) {
        try {
            JSONObject args = new JSONObject();
            args.put("search_query", query);
            JSONArray mediaTypes = new JSONArray();
            if (type != null && !"all".equals(type)) {
                if ("podcast".equals(type)) {
                    mediaTypes.put("podcast").put("podcast_episode");
                } else {
                    mediaTypes.put(type);
                }
            } else {
                mediaTypes.put("track").put("album").put("artist").put("playlist").put("radio").put("audiobook").put("podcast").put("podcast_episode");
            }
            args.put("media_types", mediaTypes);
            // Always include limit to avoid large responses on aggregated search.
            int effectiveLimit = (limit > 0) ? Math.min(limit, MAX_SEARCH_LIMIT) : MAX_SEARCH_LIMIT;
            if (effectiveLimit > 0) {
                args.put("limit", effectiveLimit);
            }
            sendCommand("music/search", args, callback, SEARCH_COMMAND_TIMEOUT_MS);
        } catch (JSONException e) {
            if (callback != null) callback.onError(e.getMessage());
        }
    }

    /**
     * Searches all media types with a limit of 25.
     */
    public void search(String query, MaCallback callback) {
        search(query, "all", 25, callback);
    }

    /**
     * Passes the command and args through unchanged with the default 15 s timeout, following the
     * same routing as every other command.
     */
    public void callCommand(String command, JSONObject args, MaCallback callback) {
        sendCommand(command, args, callback);
    }

    /**
     * Same as above with a caller-chosen deadline, raised to at least one second.
     */
    public void callCommand(String command, JSONObject args, MaCallback callback, long timeoutMs) {
        sendCommand(command, args, callback, timeoutMs);
    }

    /**
     * Clamps the limit to 1 through 50. For example, 0 becomes 1 and 80 becomes 50.
     */
    public void getInProgressItems(int limit, MaCallback callback) {
        try {
            JSONObject args = new JSONObject();
            args.put("limit", Math.max(1, Math.min(limit, 50)));
            sendCommand("music/in_progress_items", args, callback);
        } catch (JSONException e) {
            if (callback != null) callback.onError(e.getMessage());
        }
    }

    /**
     * Same clamp as above. media_types is sent only when the array is non-empty.
     */
    public void getRecentlyPlayedItems(int limit, JSONArray mediaTypes, MaCallback callback) {
        try {
            JSONObject args = new JSONObject();
            args.put("limit", Math.max(1, Math.min(limit, 50)));
            if (mediaTypes != null && mediaTypes.length() > 0) {
                args.put("media_types", mediaTypes);
            }
            sendCommand("music/recently_played_items", args, callback);
        } catch (JSONException e) {
            if (callback != null) callback.onError(e.getMessage());
        }
    }

    /**
     * Sends no args, so sendCommand substitutes an empty object.
     */
    public void getRecommendations(MaCallback callback) {
        sendCommand("music/recommendations", null, callback, SEARCH_COMMAND_TIMEOUT_MS);
    }

    public void getRecommendationItems(String provider, String itemId, MaCallback callback) {
        try {
            JSONObject args = new JSONObject();
            args.put("provider", provider);
            args.put("item_id", itemId);
            sendCommand("music/recommendations/items", args, callback, SEARCH_COMMAND_TIMEOUT_MS);
        } catch (JSONException e) {
            if (callback != null) callback.onError(e.getMessage());
        }
    }

    /**
     * Same clamping and optional media_types as getRecentlyPlayedItems.
     */
    public void getRecentlyAddedItems(int limit, JSONArray mediaTypes, MaCallback callback) {
        try {
            JSONObject args = new JSONObject();
            args.put("limit", Math.max(1, Math.min(limit, 50)));
            if (mediaTypes != null && mediaTypes.length() > 0) {
                args.put("media_types", mediaTypes);
            }
            sendCommand("music/recently_added_items", args, callback);
        } catch (JSONException e) {
            if (callback != null) callback.onError(e.getMessage());
        }
    }

    /**
     * Fetches all players with the longer timeout.
     */
    public void getPlayers(MaCallback callback) { sendCommand("players/all", null, callback, SEARCH_COMMAND_TIMEOUT_MS); }

    public void getPlayer(String playerId, MaCallback callback) {
        try {
            JSONObject args = new JSONObject();
            args.put("player_id", playerId);
            sendCommand("players/get", args, callback, SEARCH_COMMAND_TIMEOUT_MS);
        } catch (JSONException e) { if (callback != null) callback.onError(e.getMessage()); }
    }

    /**
     * Fetches all queues with the longer timeout.
     */
    public void getPlayerQueues(MaCallback callback) { sendCommand("player_queues/all", null, callback, SEARCH_COMMAND_TIMEOUT_MS); }

    public void getQueue(String queueId, MaCallback callback) {
        try {
            JSONObject args = new JSONObject();
            args.put("queue_id", queueId);
            sendCommand("player_queues/get", args, callback, SEARCH_COMMAND_TIMEOUT_MS);
        } catch (JSONException e) { if (callback != null) callback.onError(e.getMessage()); }
    }

    public void getActiveQueue(String playerId, MaCallback callback) {
        try {
            JSONObject args = new JSONObject();
            args.put("player_id", playerId);
            sendCommand("player_queues/get_active_queue", args, callback, SEARCH_COMMAND_TIMEOUT_MS);
        } catch (JSONException e) {
            if (callback != null) callback.onError(e.getMessage());
        }
    }

    /**
     * Sends the item's uri when it has a non-empty one. Otherwise it sends the whole item object,
     * or a JSON null entry when item is null.
     */
    public void playMedia(String queueId, JSONObject item, String option, MaCallback callback) {
        try {
            JSONObject args = new JSONObject();
            args.put("queue_id", queueId);
            JSONArray mediaArray = new JSONArray();
            String uri = item != null ? item.optString("uri", "") : "";
            if (uri != null && !uri.isEmpty()) {
                mediaArray.put(uri);
            } else {
                mediaArray.put(item);
            }
            args.put("media", mediaArray);
            args.put("option", option);
            sendCommand("player_queues/play_media", args, callback);
        } catch (JSONException e) { if (callback != null) callback.onError(e.getMessage()); }
    }

    /**
     * Negative offsets become 0 and the limit is clamped to 1 through 30. For example, offset -3
     * and limit 100 become 0 and 30.
     */
    public void getQueueItems(String queueId, int offset, int limit, MaCallback callback) {
        try {
            JSONObject args = new JSONObject();
            args.put("queue_id", queueId);
            args.put("offset", Math.max(offset, 0));
            args.put("limit", Math.max(1, Math.min(limit, MAX_QUEUE_ITEMS_LIMIT)));
            sendCommand("player_queues/items", args, callback);
        } catch (JSONException e) {
            if (callback != null) callback.onError(e.getMessage());
        }
    }

    public void clearQueue(String queueId, MaCallback callback) {
        try {
            JSONObject args = new JSONObject();
            args.put("queue_id", queueId);
            sendCommand("player_queues/clear", args, callback);
        } catch (JSONException e) { if (callback != null) callback.onError(e.getMessage()); }
    }

    /**
     * The id or index goes out as given, whether string or number. A null value is rejected
     * synchronously on the calling thread without contacting the server.
     */
    public void deleteQueueItem(String queueId, Object itemIdOrIndex, MaCallback callback) {
        try {
            if (itemIdOrIndex == null) {
                if (callback != null) callback.onError("Queue item id missing");
                return;
            }
            JSONObject args = new JSONObject();
            args.put("queue_id", queueId);
            args.put("item_id_or_index", itemIdOrIndex);
            sendCommand("player_queues/delete_item", args, callback);
        } catch (JSONException e) { if (callback != null) callback.onError(e.getMessage()); }
    }

    /**
     * The command name is appended to the path unchanged. For example, "next" becomes
     * player_queues/next.
     */
    public void queueCommand(String queueId, String command, MaCallback callback) {
        try {
            JSONObject args = new JSONObject();
            args.put("queue_id", queueId);
            sendCommand("player_queues/" + command, args, callback);
        } catch (JSONException e) { if (callback != null) callback.onError(e.getMessage()); }
    }

    /**
     * Sends players/cmd/<command> with only player_id, and allows the fallback name.
     */
    public void playerCommand(String playerId, String command, MaCallback callback) {
        playerCommand(playerId, command, null, callback, true);
    }

    /**
     * Sends target_player as an extra argument to the group command.
     */
    public void groupPlayer(String playerId, String targetPlayerId, MaCallback callback) {
        try {
            JSONObject args = new JSONObject();
            args.put("target_player", targetPlayerId);
            playerCommand(playerId, "group", args, callback, true);
        } catch (JSONException e) { if (callback != null) callback.onError(e.getMessage()); }
    }

    public void ungroupPlayer(String playerId, MaCallback callback) {
        playerCommand(playerId, "ungroup", null, callback, true);
    }

    /**
     * Merges extraArgs into args, overwriting player_id if extraArgs has one, and sends
     * players/cmd/<command>. If the error details contain "unknown" in any letter case, it resends
     * once as players/cmd_<command> with the caller's callback, so the second outcome goes
     * straight to the caller.
     */
    private void playerCommand(final String playerId, final String command, JSONObject extraArgs, final MaCallback callback, final boolean allowFallback) {
        try {
            JSONObject args = new JSONObject();
            args.put("player_id", playerId);
            if (extraArgs != null) {
                Iterator<String> keys = extraArgs.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    args.put(key, extraArgs.get(key));
                }
            }

            sendCommand("players/cmd/" + command, args, new MaCallback() {
                @Override
                public void onResult(JSONObject result) {
                    // The wrapper runs on the main thread, because sendCommand posts its outcomes
                    // there, and it calls the caller directly.
                    if (callback != null) callback.onResult(result);
                }

                @Override
                public void onError(String details) {
                    if (allowFallback && details != null && details.toLowerCase().contains("unknown")) {
                        // The resend goes through sendCommand again. It takes a new id and timeout
                        // and, when the token qualifies, travels over HTTP.
                        sendCommand("players/cmd_" + command, args, callback);
                    } else if (callback != null) {
                        callback.onError(details);
                    }
                }
            });
        } catch (JSONException e) {
            if (callback != null) callback.onError(e.getMessage());
        }
    }

    /**
     * Uses the same "unknown" fallback as playerCommand, retrying as players/cmd_volume_set. The
     * volume is sent as given, without clamping.
     */
    public void setVolume(String playerId, int volume, MaCallback callback) {
        try {
            JSONObject args = new JSONObject();
            args.put("player_id", playerId);
            args.put("volume_level", volume);
            sendCommand("players/cmd/volume_set", args, new MaCallback() {
                @Override
                public void onResult(JSONObject result) {
                    if (callback != null) callback.onResult(result);
                }

                @Override
                public void onError(String details) {
                    if (details != null && details.toLowerCase().contains("unknown")) {
                        sendCommand("players/cmd_volume_set", args, callback);
                    } else if (callback != null) {
                        callback.onError(details);
                    }
                }
            });
        } catch (JSONException e) { if (callback != null) callback.onError(e.getMessage()); }
    }

    /**
     * Both methods are posted to the main looper, except the missing-URL error, which fetchImage
     * reports synchronously.
     */
    public interface ImageCallback { void onImageLoaded(Bitmap bitmap); void onError(Exception e); }

    /**
     * Adds the Authorization header only when scheme, host and port match baseUrl, so the token is
     * not sent to other origins.
     */
    private Request buildImageRequest(String imageUrl) {
        Request.Builder builder = new Request.Builder().url(imageUrl);
        String token = resolveAuthToken();
        if (token != null && !token.isEmpty() && isSameOriginAsBase(imageUrl)) {
            builder.addHeader("Authorization", authorizationValue(token));
        }
        return builder.build();
    }

    private boolean isSameOriginAsBase(String url) {
        HttpUrl target = HttpUrl.parse(url);
        HttpUrl base = HttpUrl.parse(baseUrl);
        if (target == null || base == null) {
            return false;
        }
        return target.scheme().equals(base.scheme())
                && target.host().equalsIgnoreCase(base.host())
                && target.port() == base.port();
    }

    /**
     * Rounds up to the next allowed size. For example, 100 gives 160, 160 stays 160, 2000 gives
     * 1024, and 0 or less gives 0.
     */
    private int normalizeImageProxySize(int requestedSize) {
        if (requestedSize <= 0) {
            return 0;
        }
        for (int allowed : IMAGE_PROXY_SIZES) {
            if (requestedSize <= allowed) {
                return allowed;
            }
        }
        return IMAGE_PROXY_SIZES[IMAGE_PROXY_SIZES.length - 1];
    }

    /**
     * True for absolute or relative URLs whose path starts with /imageproxy/ followed by at least
     * one character. "/imageproxy?path=x" and a bare "/imageproxy/" do not qualify.
     */
    private boolean isCanonicalImageProxyUrl(String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            return false;
        }
        String path = imageUrl;
        if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
            HttpUrl parsed = HttpUrl.parse(imageUrl);
            // An absolute URL that fails to parse gives an empty path, so it is not treated as
            // canonical.
            path = parsed != null ? parsed.encodedPath() : "";
        } else {
            int queryIndex = imageUrl.indexOf('?');
            if (queryIndex >= 0) {
                path = imageUrl.substring(0, queryIndex);
            }
        }
        return path.startsWith("/imageproxy/") && path.length() > "/imageproxy/".length();
    }

    /**
     * Turns a relative path into an absolute one, rehomes it through normalizeAbsoluteImageUrl,
     * and replaces any size parameter. For example, "/imageproxy/abc?size=80" with size 256
     * becomes baseUrl plus "/imageproxy/abc?size=256". A size of 0 only removes the parameter.
     */
    private String buildCanonicalImageProxyUrl(String imageUrl, int requestedSize) {
        String absoluteUrl = imageUrl.startsWith("http://") || imageUrl.startsWith("https://")
                ? imageUrl
                : baseUrl + (imageUrl.startsWith("/") ? imageUrl : "/" + imageUrl);
        String resolvedUrl = normalizeAbsoluteImageUrl(baseUrl, absoluteUrl);
        HttpUrl parsed = HttpUrl.parse(resolvedUrl);
        if (parsed == null) {
            return resolvedUrl;
        }
        HttpUrl.Builder builder = parsed.newBuilder();
        builder.removeAllQueryParameters("size");
        if (requestedSize > 0) {
            builder.addQueryParameter("size", String.valueOf(requestedSize));
        }
        return builder.build().toString();
    }

    static String normalizeAbsoluteImageUrl(String baseUrl, String imageUrl) {
        if (imageUrl == null || !(imageUrl.startsWith("http://") || imageUrl.startsWith("https://"))) {
            return imageUrl;
        }
        HttpUrl parsed = HttpUrl.parse(imageUrl);
        HttpUrl base = HttpUrl.parse(baseUrl);
        if (parsed == null || base == null) {
            return imageUrl;
        }
        String normalizedBase = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        if (imageUrl.startsWith(normalizedBase + "/")) {
            return imageUrl;
        }
        String path = parsed.encodedPath();
        if (path != null && path.startsWith("/imageproxy")) {
            StringBuilder sb = new StringBuilder();
            sb.append(normalizedBase).append(path);
            if (parsed.encodedQuery() != null && !parsed.encodedQuery().isEmpty()) {
                sb.append('?').append(parsed.encodedQuery());
            }
            return sb.toString();
        }
        if (baseUrl.contains("/api/rustyhama/")) {
            return normalizedBase + "/imageproxy?path=" + URLEncoder.encode(imageUrl);
        }
        return imageUrl;
    }

    /**
     * Resolves imageUrl to an absolute URL, serves it from the cache when possible, and otherwise
     * joins or starts one download per cache key. The key combines the resolved URL with the raw
     * targetWidthPx, so widths 100 and 150 share proxy size 160 but are cached separately, because
     * each is scaled to its own width.
     */
    public void fetchImage(String imageUrl, int targetWidthPx, ImageCallback callback) {
        // This error is reported synchronously on the calling thread, unlike every other outcome.
        if (imageUrl == null || imageUrl.isEmpty()) { if (callback != null) callback.onError(new IOException("No image URL")); return; }
        final int requestedSize = normalizeImageProxySize(targetWidthPx);

        String fullUrl;
        final String keySuffix = "#" + targetWidthPx;
        // Canonical proxy URLs keep their path and get only the normalized size parameter.
        if (isCanonicalImageProxyUrl(imageUrl)) {
            fullUrl = buildCanonicalImageProxyUrl(imageUrl, requestedSize);
        } else if (imageUrl.contains("&provider=") && !imageUrl.contains("/imageproxy?")) {
            // Split a path with a provider suffix into imageproxy path and provider parameters
            String path = imageUrl;
            String provider = "";
            // Splits at the first "&provider=". For example, "/cover.jpg&provider=x" gives path
            // "/cover.jpg" and provider "x", and both are URL-encoded into the proxy query.
            String[] parts = imageUrl.split("&provider=", 2);
            if (parts.length == 2) {
                path = parts[0];
                provider = parts[1];
            }
            fullUrl = baseUrl + "/imageproxy?size=" + requestedSize + "&path=" + URLEncoder.encode(path);
            if (!provider.isEmpty()) {
                fullUrl = fullUrl + "&provider=" + URLEncoder.encode(provider);
            }
        } else if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
            // Absolute URLs are rehomed only when normalizeAbsoluteImageUrl applies, and no size
            // parameter is added.
            fullUrl = normalizeAbsoluteImageUrl(baseUrl, imageUrl);
        } else if (imageUrl.contains("?path=") || imageUrl.startsWith("/")) {
            // Relative path or already formatted proxy URL (preserve any relative query/path, including /imageproxy?...)
            fullUrl = baseUrl + (imageUrl.startsWith("/") ? imageUrl : "/" + imageUrl);
        } else if (imageUrl.contains("&provider=")) {
            // Relative path with a provider suffix: encode both parts for the image proxy
            String[] parts = imageUrl.split("&provider=");
            // This branch is reached only when the text also contains "/imageproxy?" without
            // "?path=" or a leading slash, since other provider-suffixed paths take the earlier
            // branch.
            String path = parts[0];
            String provider = parts[1];
            fullUrl = baseUrl + "/imageproxy?size=" + requestedSize + "&path=" + URLEncoder.encode(path);
            if (!provider.isEmpty()) {
                fullUrl = fullUrl + "&provider=" + URLEncoder.encode(provider);
            }
        } else {
            // Plain relative path: route it through the image proxy
            fullUrl = baseUrl + "/imageproxy?size=" + requestedSize + "&path=" + URLEncoder.encode(imageUrl);
        }

        // The key includes the raw requested width, matching the width the bitmap is scaled to
        // below.
        final String cacheKey = fullUrl + keySuffix;
        Bitmap cached = imageCache.get(cacheKey);
        // A cache hit is posted like every other outcome, so callers always receive results on the
        // main thread.
        if (cached != null) { if (callback != null) mainHandler.post(() -> callback.onImageLoaded(cached)); return; }

        // Only callers with a callback register as waiters. A null callback still starts its own
        // download, and the result only fills the cache.
        if (callback != null) {
            // putIfAbsent returns the existing list when a download for this key is already
            // running, so the caller joins it and returns. A null return means this call created
            // the list and starts the download.
            List<ImageCallback> callbacks = pendingImageCallbacks.putIfAbsent(cacheKey, new ArrayList<>());
            if (callbacks != null) {
                synchronized (callbacks) {
                    callbacks.add(callback);
                }
                return;
            }
            // Reads back the list created above, so this caller is its first waiter.
            List<ImageCallback> inflight = pendingImageCallbacks.get(cacheKey);
            if (inflight != null) {
                synchronized (inflight) {
                    inflight.add(callback);
                }
            }
        }

        Request request = buildImageRequest(fullUrl);
        final String requestUrl = fullUrl;

        imageHttpClient.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                Log.w(TAG, "Image request failed: " + requestUrl + " - " + e.getMessage());
                deliverImageError(cacheKey, e);
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the response whether decoding succeeds, fails or
                // throws.
                try (Response r = response) {
                    if (r.isSuccessful() && r.body() != null) {
                        try {
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            Bitmap bitmap = BitmapFactory.decodeStream(r.body().byteStream(), null, opts);
                            // Downscale bitmaps larger than targetWidthPx for memory efficiency
                            if (bitmap != null && targetWidthPx > 0 && bitmap.getWidth() > targetWidthPx) {
                                int newH = Math.max(1, Math.round((float) (bitmap.getHeight() * targetWidthPx) / bitmap.getWidth()));
                                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidthPx, newH, true);
                                // createScaledBitmap may return the same object when no scaling is
                                // needed, so the source is recycled only when a new bitmap was
                                // made.
                                if (scaled != bitmap) bitmap.recycle();
                                bitmap = scaled;
                            }
                            if (bitmap != null) {
                                deliverImageSuccess(cacheKey, bitmap);
                            } else {
                                deliverImageError(cacheKey, new IOException("Decode null"));
                            }
                        } catch (OutOfMemoryError oom) {
                            Log.e(TAG, "OOM in fetchImage");
                            System.gc();
                            imageCache.evictAll();
                            deliverImageError(cacheKey, new IOException("OOM"));
                        } catch (Exception e) {
                            Log.e(TAG, "Error in fetchImage", e);
                            deliverImageError(cacheKey, e);
                        }
                    } else {
                        Log.w(TAG, "Image request returned HTTP " + r.code() + " for " + requestUrl);
                        deliverImageError(cacheKey, new IOException("HTTP " + r.code()));
                    }
                }
            }
        });
    }

    /**
     * Caches before removing the waiters, so a fetch that checks the cache from this point on gets
     * the bitmap without starting another download.
     */
    private void deliverImageSuccess(String cacheKey, Bitmap bitmap) {
        if (bitmap != null) {
            imageCache.put(cacheKey, bitmap);
        }
        List<ImageCallback> callbacks = pendingImageCallbacks.remove(cacheKey);
        if (callbacks == null || callbacks.isEmpty()) {
            return;
        }
        // Locks the list that fetchImage appends to, so a waiter added during delivery does not
        // break the iteration.
        synchronized (callbacks) {
            for (ImageCallback cb : callbacks) {
                if (cb != null) mainHandler.post(() -> cb.onImageLoaded(bitmap));
            }
        }
    }

    /**
     * Errors are not cached, so the next fetchImage for the same key starts a new download.
     */
    private void deliverImageError(String cacheKey, Exception error) {
        List<ImageCallback> callbacks = pendingImageCallbacks.remove(cacheKey);
        if (callbacks == null || callbacks.isEmpty()) {
            return;
        }
        synchronized (callbacks) {
            for (ImageCallback cb : callbacks) {
                if (cb != null) mainHandler.post(() -> cb.onError(error));
            }
        }
    }

    /**
     * Search order: top-level string fields, then the top-level image value, then metadata's
     * string fields, image and images, then top-level images, and finally recursion into
     * media_item. The first non-blank hit wins, and null means nothing was found.
     */
    public static String extractImageUrl(JSONObject item) {
        if (item == null) return null;
        String imageUrl = firstNonEmptyString(item,
                "image_url",
                "imageUrl",
                "thumbnail",
                "thumbnail_url",
                "thumb",
                "logo",
                "logo_url",
                "icon",
                "icon_url",
                "artwork",
                "artwork_url",
                "cover",
                "cover_url",
                "album_art",
                "entity_picture",
                "entity_picture_local"
        );
        if (imageUrl != null) return imageUrl;
        imageUrl = extractImageObjectUrl(item.opt("image"));
        if (imageUrl != null) return imageUrl;
        JSONObject metadata = item.optJSONObject("metadata");
        if (metadata != null) {
            imageUrl = firstNonEmptyString(metadata,
                    "image_url",
                    "imageUrl",
                    "thumbnail",
                    "thumbnail_url",
                    "thumb",
                    "logo",
                    "logo_url",
                    "icon",
                    "icon_url",
                    "artwork",
                    "artwork_url",
                    "cover",
                    "cover_url",
                    "album_art");
            if (imageUrl != null) return imageUrl;
            imageUrl = extractImageObjectUrl(metadata.opt("image"));
            if (imageUrl != null) return imageUrl;
            imageUrl = extractImagesArrayUrl(metadata.optJSONArray("images"));
            if (imageUrl != null) return imageUrl;
        }
        imageUrl = extractImagesArrayUrl(item.optJSONArray("images"));
        if (imageUrl != null) return imageUrl;

        JSONObject mediaItem = item.optJSONObject("media_item");
        // The identity check only guards against an object nesting itself directly, one level
        // deep.
        if (mediaItem != null && mediaItem != item) {
            return extractImageUrl(mediaItem);
        }
        return null;
    }

    /**
     * Checks keys in the given order. Values are trimmed, so whitespace-only counts as empty.
     * optString also returns non-string values, such as numbers, as text.
     */
    private static String firstNonEmptyString(JSONObject item, String... keys) {
        if (item == null) return null;
        for (String key : keys) {
            String value = item.optString(key, "");
            if (value == null) continue;
            value = value.trim();
            if (!value.isEmpty()) return value;
        }
        return null;
    }

    /**
     * An object yields a proxy reference or a path with its provider appended. A plain string is
     * returned trimmed. Other values, and blank strings, give null.
     */
    private static String extractImageObjectUrl(Object imageValue) {
        if (imageValue instanceof JSONObject) {
            JSONObject imageObj = (JSONObject) imageValue;
            String path = firstNonEmptyString(imageObj, "path", "url", "uri", "image_url", "logo");
            String proxyId = firstNonEmptyString(imageObj, "proxy_id", "proxyId");
            String provider = firstNonEmptyString(imageObj, "provider", "provider_instance", "provider_domain", "provider_id");
            return preferredImageReference(path, provider, proxyId);
        }
        if (imageValue instanceof String) {
            String value = ((String) imageValue).trim();
            if (!value.isEmpty()) return value;
        }
        return null;
    }

    /**
     * A proxy id wins over a path. For example, proxyId "abc" gives "/imageproxy/abc". Otherwise
     * path "/img.jpg" with provider "p" gives "/img.jpg&provider=p", which fetchImage later splits
     * back into path and provider.
     */
    static String preferredImageReference(String path, String provider, String proxyId) {
        if (proxyId != null && !proxyId.isEmpty()) {
            return "/imageproxy/" + proxyId;
        }
        if (path == null || path.isEmpty()) {
            return null;
        }
        return appendProvider(path, provider);
    }

    /**
     * Prefers the first object whose type, or image_type when type is missing, contains thumb,
     * logo or cover and resolves to a reference. Otherwise it resolves the first object entry.
     * Non-object entries are skipped.
     */
    private static String extractImagesArrayUrl(JSONArray images) {
        if (images == null || images.length() == 0) return null;
        JSONObject fallback = null;
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.optJSONObject(i);
            if (image == null) continue;
            if (fallback == null) fallback = image;
            String type = image.optString("type", image.optString("image_type", "")).toLowerCase(Locale.US);
            if (type.contains("thumb") || type.contains("logo") || type.contains("cover")) {
                String resolved = extractImageObjectUrl(image);
                if (resolved != null) return resolved;
            }
        }
        return fallback != null ? extractImageObjectUrl(fallback) : null;
    }

    /**
     * Appends the provider unencoded, and only when the url has no provider= parameter already.
     * Blank urls give null.
     */
    private static String appendProvider(String url, String provider) {
        if (url == null || url.isEmpty()) return null;
        if (provider != null && !provider.isEmpty() && !url.contains("provider=")) return url + "&provider=" + provider;
        return url;
    }
    /**
     * A queued command without its timeout, so flushQueue resends it with COMMAND_TIMEOUT_MS.
     */
    private static class PendingCommand { String command; JSONObject args; MaCallback callback; }

    /**
     * Package-visible for direct checks. For example, 2 pending with 12000 ms gives true, 11999 ms
     * gives false, and 0 pending gives false at any age.
     */
    static boolean shouldReconnectForStalledCommand(int pendingCount, long oldestPendingMs) {
        return pendingCount > 0 && oldestPendingMs >= WATCHDOG_PENDING_STALL_MS;
    }

    private void sendShotgunAuth() {
    }
}
