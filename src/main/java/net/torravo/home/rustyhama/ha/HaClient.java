/*
 * Keeps one control WebSocket to a Home Assistant server alive and wraps its HTTP API, in one of
 * two modes fixed at construction: the standard API with bearer tokens, or a paired device channel
 * that authenticates with a stored device credential and a certificate pin. connect() bumps a
 * generation counter and opens a socket whose listener callbacks are ignored unless their
 * ConnectionAttempt is still the active one. Closes and failures schedule a backoff reconnect on a
 * private handler thread, which also runs the heartbeat and the authentication timeout. The
 * socket, the authentication flag, the pending ping and the generation are shared by socket
 * threads, that handler thread and the main thread, and are guarded by connectionLock; listener
 * and callback results are mostly posted to the main looper. Calendar subscriptions outlive
 * individual sockets and are sent again after each successful authentication.
 */
package net.torravo.home.rustyhama.ha;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.torravo.home.rustyhama.SessionStore;
import net.torravo.home.rustyhama.integration.DisplayCapabilities;
import net.torravo.home.rustyhama.integration.PairingClient;
import net.torravo.home.rustyhama.integration.ReconnectBackoff;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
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

/**
 * Managed connection to the Home Assistant WebSocket API.
 */
public class HaClient {
    private static final String TAG = "HaClient";

    /**
     * Liveness timing: a heartbeat goes out 15 s after the previous one is answered or sent, and
     * the connection is restarted if a reply is still missing 25 s after sending.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 15000L;
    private static final long HEARTBEAT_TIMEOUT_MS = 25000L;
    /**
     * Only armed by the legacy openWebSocket path; if auth_ok has not arrived 25 s after the
     * attempt starts, handleConnectionAuthTimeout reconnects.
     */
    private static final long CONNECTION_AUTH_TIMEOUT_MS = 25000L;
    /**
     * Upper bound for an integration request_result; after 30 s the pending callback is removed
     * and receives "request_timeout".
     */
    private static final long INTEGRATION_REQUEST_TIMEOUT_MS = 30_000L;

    /**
     * Cap on legacy commands waiting for an authenticated socket; enqueueCommand drops the oldest
     * entries to stay at this size.
     */
    private static final int MAX_QUEUED_COMMANDS = 32;
    /**
     * Outcomes of a token refresh: success, a retryable failure such as a network error, or a
     * permanent failure (no refresh token, HTTP 400 or 401) that leads to onAuthFailed.
     */
    private static final int REFRESH_RESULT_SUCCESS = 1;
    private static final int REFRESH_RESULT_TRANSIENT_FAILURE = 0;
    private static final int REFRESH_RESULT_PERMANENT_FAILURE = -1;

    /**
     * Receives connection and data events; onStateChanged and onCommand are called directly on
     * socket threads, while the authentication, certificate and error callbacks are partly posted
     * to the main looper.
     */
    public interface HaClientListener {
        void onAuthenticated();
        void onAuthFailed();
        void onStateChanged(String entityId, JSONObject newState);
        void onCommand(JSONObject commandData);
        void onConnectError(String message);
        void onCertificatePinRequired(String fingerprint, String pin);
    }

    public interface ImageCallback {
        void onImageLoaded(Bitmap bitmap);
        void onError(Exception e);
    }

    public interface JsonCallback {
        void onResult(JSONObject result);
        void onError(Exception e);
    }


    public interface DownloadCallback {
        void onDownloaded(File file);
        void onError(Exception e);
    }

    public interface HistoryCallback {
        void onHistory(JSONArray history);
        void onError(Exception e);
    }

    /**
     * Server root with any trailing slash removed in the constructor; every REST and WebSocket URL
     * is built by appending a path to it.
     */
    private final String baseUrl;
    /**
     * Client without the auth interceptor, used for token refresh, device registration and as the
     * base of the provider client.
     */
    private final OkHttpClient baseClient;
    /**
     * Client whose interceptor adds bearer credentials to requests aimed at the configured host;
     * used by the HTTP fetch helpers.
     */
    private final OkHttpClient authClient;
    /**
     * Derived from authClient with its own dispatcher and pool, so the long-lived control socket
     * and stream sockets never compete with ordinary HTTP calls.
     */
    private final OkHttpClient controlWebSocketClient;
    private final OkHttpClient streamWebSocketClient;
    private final SharedPreferences prefs;
    private final Context appContext;
    private final HaClientListener listener;
    /**
     * Dedicated looper for heartbeat, heartbeat timeout, auth timeout and delayed reconnects; quit
     * in disconnect.
     */
    private final HandlerThread connectionThread;
    private final Handler connectionHandler;
    /**
     * Guards only the single-flight token refresh state (tokenRefreshInProgress,
     * lastTokenRefreshResult) and is the monitor waiters block on.
     */
    private final Object refreshLock = new Object();
    /**
     * Guards the connection state below and the legacy command queue; it is never held across a
     * network send or a listener call.
     */
    private final Object connectionLock = new Object();

    /**
     * Shared id source for every legacy frame (pings, subscriptions, service calls, calendar
     * requests), starting at 1 so 0 and -1 can mean "no id".
     */
    private final AtomicInteger messageId = new AtomicInteger(1);
    /**
     * Serialized legacy commands not yet accepted by an authenticated socket, oldest first.
     */
    private final ArrayDeque<String> queuedCommands = new ArrayDeque<>();

    private int authRetryCount = 0;
    /**
     * Legacy message id of the push notification channel subscription, or -1 when none is active;
     * events with this id go to handlePushNotificationEvent.
     */
    private int pushNotificationChannelId = -1;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean tokenRefreshInProgress = false;
    /**
     * Result of the most recent refresh, handed to threads that waited for a refresh already in
     * flight.
     */
    private int lastTokenRefreshResult = REFRESH_RESULT_TRANSIENT_FAILURE;

    /**
     * The current control socket; null between attempts, and compared by identity to detect stale
     * sockets.
     */
    private WebSocket webSocket;
    /**
     * True between connect() and disconnect() or a certificate failure; every reconnect path
     * checks it first.
     */
    private boolean maintainConnection = false;
    private boolean authenticated = false;
    private ConnectionAttempt activeAttempt;
    /**
     * Increased by every connect() and disconnect(); callbacks and delayed reconnects carrying an
     * older value do nothing.
     */
    private int connectionGeneration = 0;
    /**
     * Consecutive closes fed into the reconnect backoff, capped at 8; cleared when an integration
     * hello arrives.
     */
    private int reconnectFailures = 0;
    /**
     * Id of the legacy ping awaiting its pong, or -1; only one ping is outstanding at a time.
     */
    private int pendingPingId = -1;
    private long pendingPingSentRealtimeMs = 0L;
    /**
     * Integration-mode counterpart of pendingPingId, since integration heartbeats carry UUIDs
     * instead of numeric ids.
     */
    private boolean integrationHeartbeatPending = false;
    private long integrationHeartbeatSentRealtimeMs = 0L;
    /**
     * Insertion-ordered window of the last 128 integration message ids, used to drop redelivered
     * messages.
     */
    private final LinkedHashSet<String> recentIntegrationMessageIds = new LinkedHashSet<>();
    /**
     * Last accepted server timestamp and the elapsedRealtime at which it was seen; the estimate
     * adds monotonic time elapsed since then, so wall-clock changes on the device do not move it.
     */
    private volatile long serverTimeAtSampleMs = 0L;
    private volatile long serverTimeSampleRealtimeMs = 0L;
    /**
     * Latest configuration pushed by the caller, read by resolveProviderBinding before falling
     * back to the cached preference.
     */
    private volatile String effectiveConfigurationJson = "";
    private final boolean integrationMode;
    private final boolean ignoreSsl;
    /**
     * Every live calendar subscription, kept across reconnects so it can be re-sent after
     * authentication.
     */
    private final CopyOnWriteArrayList<CalendarSubscription> calendarSubscriptions =
            new CopyOnWriteArrayList<>();
    /**
     * Legacy socket message id to subscription, rebuilt per connection; routes calendar "event"
     * frames and subscription errors.
     */
    private final ConcurrentHashMap<Integer, CalendarSubscription> calendarSubscriptionsBySocketId =
            new ConcurrentHashMap<>();
    /**
     * Pending legacy calendar create/update/delete callbacks keyed by the request's message id,
     * removed when the matching result arrives.
     */
    private final ConcurrentHashMap<Integer, CalendarMutationCallback> calendarMutationCallbacks =
            new ConcurrentHashMap<>();
    /**
     * Pending integration requests keyed by the UUID sent as the envelope id; a request_result
     * with that id, or the timeout, removes the entry.
     */
    private final ConcurrentHashMap<String, IntegrationResultCallback> integrationCallbacks =
            new ConcurrentHashMap<>();
    private boolean networkReceiverRegistered = false;
    private boolean networkConnected = false;

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        // Reacts only to a transition from disconnected to connected, so repeated broadcasts while
        // already online do not reconnect again.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Recomputes the state on each broadcast and stores it before deciding, so the next
            // broadcast compares against it.
            boolean nowConnected = isNetworkConnected();
            boolean restored = nowConnected && !networkConnected;
            networkConnected = nowConnected;

            if (restored) {
                synchronized (connectionLock) {
                    if (!maintainConnection) {
                        return;
                    }
                }

                Log.i(TAG, "Network connectivity restored; reconnecting HA WebSocket");
                forceReconnect();
            }
        }
    };

    /**
     * The three runnables are fixed instances so removeCallbacks can cancel exactly the pending
     * post on connectionHandler.
     */
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            runHeartbeat();
        }
    };

    private final Runnable heartbeatTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            handleHeartbeatTimeout();
        }
    };

    private final Runnable connectionAuthTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            handleConnectionAuthTimeout();
        }
    };

    /**
     * Reads the server URL and mode from preferences once; changing them later needs a new
     * instance. Starts the connection thread and the network receiver immediately.
     */
    public HaClient(Context context, SharedPreferences prefs, HaClientListener listener) {
        this.prefs = prefs;
        this.appContext = context.getApplicationContext();
        String url = prefs.getString("ha_url", "");
        if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        this.baseUrl = url;
        this.listener = listener;
        this.connectionThread = new HandlerThread("RustyHAMA-Connection");
        connectionThread.start();
        this.connectionHandler = new Handler(connectionThread.getLooper());
        // Integration mode is chosen purely by the presence of a stored device credential.
        this.integrationMode =
                !prefs.getString("rustyhama_device_credential", "").isEmpty();
        this.ignoreSsl = prefs.getBoolean("ha_ignore_ssl", false);
        OkHttpClient.Builder clientBuilder;
        // Legacy mode, API levels below 21 and the ignore-SSL setting take the builder from
        // UnsafeOkHttpClient.getClient(ignoreSsl); paired integration mode on 21 and above starts
        // from a plain OkHttp builder.
        if (!integrationMode || Build.VERSION.SDK_INT < 21 || ignoreSsl) {
            clientBuilder = UnsafeOkHttpClient.getClient(ignoreSsl);
        } else {
            clientBuilder = new OkHttpClient.Builder();
        }
        // In integration mode the stored certificate pin is applied to the builder; if applying it
        // throws, construction fails with IllegalStateException rather than running without it.
        if (integrationMode && !ignoreSsl) {
            try {
                PairingClient.applyCertificatePin(
                        clientBuilder, prefs.getString("rustyhama_certificate_pin", ""));
            } catch (Exception e) {
                throw new IllegalStateException("Unable to apply Home Assistant certificate pin", e);
            }
        }
        // OkHttp transport pings are turned off here (the helper returns 0); liveness comes from
        // the application heartbeat instead.
        clientBuilder.pingInterval(transportPingIntervalSeconds(integrationMode), TimeUnit.SECONDS);
        applyConnectionOptions(clientBuilder);
        this.baseClient = clientBuilder.build();

        OkHttpClient.Builder authClientBuilder = baseClient.newBuilder();
        // Runs on OkHttp's calling thread for every authClient request; in legacy mode it may
        // block while a token refresh completes before reading the token.
        authClientBuilder.addInterceptor(chain -> {
            if (integrationMode) return chain.proceed(chain.request());
            refreshAccessTokenIfNeeded(false);
            String token = prefs.getString("ha_token", "");
            Request request = chain.request();
            HttpUrl requestUrl = request.url();
            HttpUrl haBaseUrl = HttpUrl.parse(baseUrl);
            String haHost = haBaseUrl != null ? haBaseUrl.host() : "";
            // Credentials are added only when the request host equals the configured host and a
            // token exists, so requests to other hosts leave unchanged.
            if (!haHost.isEmpty() && requestUrl.host().equalsIgnoreCase(haHost)
                    && !token.isEmpty()) {
                Request.Builder builder = request.newBuilder();
                builder.header("Authorization", "Bearer " + token);
                builder.header("User-Agent",
                        "Home Assistant/2023.10.2 (io.github.homeassistant.android; 2023.10.2-full)");
                builder.addHeader("X-Hass-Source", "companion");
                builder.header("Cookie", "token=" + token);
                // Ingress paths additionally get the token as an access_token query parameter
                // besides the header and cookie.
                if (requestUrl.encodedPath().contains("/api/hassio_ingress/")) {
                    builder.url(requestUrl.newBuilder()
                            .addQueryParameter("access_token", token).build());
                }
                request = builder.build();
            }
            return chain.proceed(request);
        });
        this.authClient = authClientBuilder.build();
        // Control socket client: two concurrent requests and two pooled connections, no transport
        // ping. Stream client: eight of each, for several simultaneous streams.
        this.controlWebSocketClient = isolatedWebSocketClient(
                authClient, 2, controlTransportPingIntervalSeconds());
        this.streamWebSocketClient = isolatedWebSocketClient(authClient, 8, 0);

        startNetworkMonitoring();
    }

    /**
     * Derives a client with a private dispatcher and connection pool sized to requestCapacity, so
     * its sockets do not share limits with the source client. readTimeout 0 keeps quiet sockets
     * from timing out; a ping interval of 0 disables OkHttp pings.
     */
    static OkHttpClient isolatedWebSocketClient(
            OkHttpClient client, int requestCapacity, long pingIntervalSeconds) {
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(requestCapacity);
        dispatcher.setMaxRequestsPerHost(requestCapacity);
        return client.newBuilder()
                .dispatcher(dispatcher)
                .connectionPool(new ConnectionPool(requestCapacity, 2, TimeUnit.MINUTES))
                .pingInterval(pingIntervalSeconds, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Passes the builder through HaConnectionOptions.applyDnsOverride with the base URL and the
     * optional "ha_connect_host" preference, and returns the resulting builder.
     */
    public OkHttpClient.Builder applyConnectionOptions(OkHttpClient.Builder builder) {
        return HaConnectionOptions.applyDnsOverride(
                builder, baseUrl, prefs.getString("ha_connect_host", ""));
    }

    /**
     * Idempotent; records the current connectivity first so the receiver's first broadcast can
     * tell whether the network was restored. Registration errors are logged and leave monitoring
     * off.
     */
    private void startNetworkMonitoring() {
        if (networkReceiverRegistered) return;

        networkConnected = isNetworkConnected();
        try {
            appContext.registerReceiver(
                    networkReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            networkReceiverRegistered = true;
        } catch (Exception e) {
            Log.w(TAG, "Unable to register network connectivity receiver", e);
        }
    }

    /**
     * Reports false when the service is missing, no network is active or the lookup throws.
     */
    private boolean isNetworkConnected() {
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager != null
                    ? connectivityManager.getActiveNetworkInfo()
                    : null;
            return activeNetwork != null && activeNetwork.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unregister errors are swallowed; the flag is cleared either way so a later start can
     * register again.
     */
    private void stopNetworkMonitoring() {
        if (!networkReceiverRegistered) return;

        try {
            appContext.unregisterReceiver(networkReceiver);
        } catch (Exception ignored) {
        }
        networkReceiverRegistered = false;
    }

    // Connection lifecycle.

    public void connect() {
        // Resets all per-connection state under the lock and takes the old socket out, then
        // cancels it outside the lock; callbacks from that old socket fail the generation check
        // and are ignored.
        WebSocket socketToClose;
        final int generation;
        synchronized (connectionLock) {
            maintainConnection = true;
            authenticated = false;
            pushNotificationChannelId = -1;
            pendingPingId = -1;
            pendingPingSentRealtimeMs = 0L;
            integrationHeartbeatPending = false;
            integrationHeartbeatSentRealtimeMs = 0L;
            resetCalendarSocketSubscriptions();
            // The new generation value is captured so the open path can verify nothing replaced
            // this request in the meantime.
            generation = ++connectionGeneration;
            socketToClose = webSocket;
            webSocket = null;
            activeAttempt = null;
            // Pending integration request callbacks are dropped with the old connection; their
            // timeout runnables later find no entry and do nothing.
            integrationCallbacks.clear();
        }
        stopHeartbeat();
        stopConnectionAuthTimeout();
        if (socketToClose != null) socketToClose.cancel();
        if (integrationMode) {
            openIntegrationWebSocket(generation);
            return;
        }
        openWebSocket(generation);
    }

    private void openIntegrationWebSocket(int generation) {
        // The attempt is published as active before the socket exists, so heartbeat and
        // ensureConnected see a connection in progress.
        final ConnectionAttempt attempt = new ConnectionAttempt(generation);
        synchronized (connectionLock) {
            // A disconnect or a newer connect() between the caller and this point makes the
            // attempt obsolete before any socket is opened.
            if (!maintainConnection || generation != connectionGeneration) return;
            activeAttempt = attempt;
        }
        String deviceId = prefs.getString("ha_device_id", "");
        String credential = prefs.getString("rustyhama_device_credential", "");
        // The device socket authenticates at HTTP upgrade with a device id and credential header,
        // so there is no auth_required/auth_ok exchange in this mode.
        String wsUrl = baseUrl.replace("https://", "wss://") + "/api/rustyhama/v1/device/ws";
        Request request = new Request.Builder()
                .url(wsUrl)
                .header("Authorization", "RustyHAMA " + deviceId + "." + credential)
                .build();
        WebSocket newSocket = controlWebSocketClient.newWebSocket(request, new WebSocketListener() {
            // Opening the socket counts as authentication; the listener is told on the main
            // thread, capabilities are announced and the heartbeat starts.
            @Override
            public void onOpen(WebSocket openedSocket, Response response) {
                synchronized (connectionLock) {
                    // A socket that opens after connect() or disconnect() moved on is ignored
                    // here; the later identity check cancels it.
                    if (activeAttempt != attempt || generation != connectionGeneration) return;
                    attempt.socket = openedSocket;
                    webSocket = openedSocket;
                    authenticated = true;
                    integrationHeartbeatPending = false;
                    integrationHeartbeatSentRealtimeMs = 0L;
                }
                Log.d(TAG, "RustyHAMA WebSocket upgraded HTTP " + response.code());
                if (listener != null) mainHandler.post(listener::onAuthenticated);
                sendCapabilities();
                scheduleHeartbeat();
            }

            // Messages are processed without a generation check, so a late frame from a replaced
            // socket is still parsed.
            @Override
            public void onMessage(WebSocket socket, String text) {
                handleIntegrationMessage(text);
            }

            @Override
            public void onClosed(WebSocket closedSocket, int code, String reason) {
                handleSocketClosed(attempt, closedSocket, code, reason, null);
            }

            @Override
            public void onFailure(WebSocket failedSocket, Throwable throwable,
                                  Response response) {
                handleSocketClosed(attempt, failedSocket,
                        response == null ? 0 : response.code(), "failure", throwable);
            }
        });
        // newWebSocket returns before the handshake, so onOpen may already have set webSocket;
        // both assign the same socket. If the attempt lost its place meanwhile, the new socket is
        // cancelled.
        attempt.socket = newSocket;
        synchronized (connectionLock) {
            if (activeAttempt == attempt && generation == connectionGeneration) {
                webSocket = newSocket;
            } else {
                newSocket.cancel();
            }
        }
    }

    /**
     * Dispatches one integration frame. The order matters: the clock is sampled first,
     * acknowledgements and protocol errors end processing, and heartbeat_ack is handled before
     * deduplication so acks never occupy the 128-id window.
     */
    private void handleIntegrationMessage(String text) {
        try {
            JSONObject msg = new JSONObject(text);
            updateServerClock(msg.optString("timestamp", ""));
            String type = msg.optString("type");
            Log.d(TAG, "RustyHAMA receive type=" + type + " bytes=" + text.length());
            JSONObject payload = msg.optJSONObject("payload");
            if (payload == null) payload = new JSONObject();
            // Frames of type ack, command_ack or config_ack are ignored on receipt.
            if (isTerminalProtocolFrame(type)) return;
            if ("protocol_error".equals(type)) {
                Log.e(TAG, "RustyHAMA protocol error: "
                        + payload.optString("error", "unknown_error"));
                return;
            }
            if ("heartbeat_ack".equals(type)) {
                // Any heartbeat_ack clears the pending flag; unlike the legacy pong it is not
                // matched against the sent heartbeat's id.
                synchronized (connectionLock) {
                    integrationHeartbeatPending = false;
                    integrationHeartbeatSentRealtimeMs = 0L;
                }
                connectionHandler.removeCallbacks(heartbeatTimeoutRunnable);
                scheduleHeartbeat();
                return;
            }

            // A message id seen before means a redelivery: commands that are acknowledged
            // immediately get their ack again so the sender stops retrying, and nothing is
            // dispatched twice.
            boolean firstDelivery =
                    rememberIntegrationMessage(msg.optString("id", ""));
            if (!firstDelivery) {
                if (isImmediateAckCommand(type)) {
                    acknowledge(msg, "command_ack", true, null);
                }
                return;
            }
            // Replies to sendIntegrationRequest; the callback is looked up by the original request
            // id and runs on the main thread. A reply whose callback already timed out is dropped.
            if ("request_result".equals(type)) {
                IntegrationResultCallback callback =
                        integrationCallbacks.remove(msg.optString("id", ""));
                if (callback != null) {
                    if (payload.optBoolean("success", false)) {
                        JSONObject result = payload.optJSONObject("result");
                        // A successful reply without a result object still calls onResult, with an
                        // empty object.
                        final JSONObject finalResult = result != null ? result : new JSONObject();
                        mainHandler.post(() -> callback.onResult(finalResult));
                    } else {
                        String error = payload.optString("error", "request_failed");
                        mainHandler.post(() -> callback.onError(error));
                    }
                }
                return;
            }

            // hello and configuration both deliver the config as a "configuration" command
            // carrying the message id and revision, which acknowledgeConfiguration can echo back;
            // only hello clears the backoff counter and triggers calendar resubscription.
            if ("hello".equals(type) || "configuration".equals(type)) {
                if ("hello".equals(type)) reconnectFailures = 0;
                JSONObject config = payload.optJSONObject("config");
                if (config != null && listener != null) {
                    JSONObject command = new JSONObject();
                    command.put("type", "configuration");
                    command.put("config", config);
                    command.put("_message_id", msg.optString("id"));
                    command.put("_revision", msg.optLong("revision", 0));
                    listener.onCommand(command);
                }
                if ("hello".equals(type)) mainHandler.post(this::resubscribeCalendars);
            } else if ("states".equals(type)) {
                JSONArray states = payload.optJSONArray("states");
                if (states != null) {
                    for (int i = 0; i < states.length(); i++) {
                        deliverIntegrationState(states.optJSONObject(i));
                    }
                }
            } else if ("state".equals(type)) {
                deliverIntegrationState(payload.optJSONObject("state"));
            } else if ("rotate_credential".equals(type)) {
                String replacement = payload.optString("credential");
                boolean stored = !replacement.isEmpty()
                        && SessionStore.rotateCredential(appContext, replacement);
                acknowledge(msg, "command_ack", stored,
                        stored ? null : "credential_storage_failed");
            } else {
                // Every other type is passed on as a copy of its payload with type, _message_id
                // and _revision added; for assist_event the payload's own "type" is first saved as
                // _event_type because it is overwritten.
                if (listener != null) {
                    JSONObject command = new JSONObject(payload.toString());
                    if ("assist_event".equals(type)) {
                        command.put("_event_type", payload.optString("type"));
                    }
                    command.put("type", type);
                    command.put("_message_id", msg.optString("id"));
                    command.put("_revision", msg.optLong("revision", 0));
                    listener.onCommand(command);
                }
                // These three types are not acknowledged here; every other forwarded command is
                // acknowledged as successful right after the listener returns.
                if (!"assist_event".equals(type) && !"assist_announce".equals(type)
                        && !"camera_snapshot".equals(type)) {
                    acknowledge(msg, "command_ack", true, null);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Invalid RustyHAMA protocol message", e);
        }
    }

    static boolean isTerminalProtocolFrame(String type) {
        return "ack".equals(type)
                || "command_ack".equals(type)
                || "config_ack".equals(type);
    }

    /**
     * Returns true when the id was not in the window; messages without an id are always treated as
     * new. Once more than 128 ids are stored, the oldest is evicted, so a duplicate arriving after
     * 128 newer messages is processed again.
     */
    private boolean rememberIntegrationMessage(String messageId) {
        if (messageId == null || messageId.isEmpty()) return true;
        synchronized (recentIntegrationMessageIds) {
            if (!recentIntegrationMessageIds.add(messageId)) return false;
            while (recentIntegrationMessageIds.size() > 128) {
                Iterator<String> iterator = recentIntegrationMessageIds.iterator();
                iterator.next();
                iterator.remove();
            }
            return true;
        }
    }

    /**
     * True for exactly the types that the else branch of handleIntegrationMessage acknowledges
     * immediately, so duplicate handling re-acks the same set; the two lists must be kept in step.
     */
    static boolean isImmediateAckCommand(String type) {
        return !"hello".equals(type) && !"configuration".equals(type)
                && !"states".equals(type) && !"state".equals(type)
                && !"request_result".equals(type)
                && !"assist_event".equals(type)
                && !"assist_announce".equals(type)
                && !"camera_snapshot".equals(type);
    }

    /**
     * States without an entity_id, or with no listener, are skipped.
     */
    private void deliverIntegrationState(JSONObject state) {
        if (state == null || listener == null) return;
        String entityId = state.optString("entity_id");
        if (!entityId.isEmpty()) listener.onStateChanged(entityId, state);
    }

    /**
     * Replies using the incoming message's id and revision so the sender can match the ack; build
     * or send errors are swallowed.
     */
    private void acknowledge(JSONObject message, String type, boolean success,
                             String error) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("success", success);
            if (error != null) payload.put("error", error);
            sendIntegrationEnvelope(type, payload, message.optString("id"),
                    message.optLong("revision", 0));
        } catch (Exception ignored) {
        }
    }

    /**
     * Internal reply handler for sendIntegrationRequest; both methods run on the main thread.
     */
    private interface IntegrationResultCallback {
        void onResult(JSONObject result);
        void onError(String error);
    }

    /**
     * Wraps a payload in the version 1 envelope with an epoch-millisecond timestamp string.
     * Without a reply id a fresh UUID is used. Returns false when there is no authenticated socket
     * or the socket refused the frame, the latter also triggering a reconnect.
     */
    private boolean sendIntegrationEnvelope(String type, JSONObject payload, String replyId,
                                            long revision) throws JSONException {
        JSONObject envelope = new JSONObject();
        envelope.put("version", 1);
        envelope.put("id", replyId == null || replyId.isEmpty()
                ? UUID.randomUUID().toString() : replyId);
        envelope.put("type", type);
        envelope.put("timestamp", String.valueOf(System.currentTimeMillis()));
        envelope.put("revision", revision);
        envelope.put("payload", payload == null ? new JSONObject() : payload);
        String message = envelope.toString();
        boolean queuedOrSent = sendSocketMessage(message, true);
        Log.d(TAG, "RustyHAMA send type=" + type + " bytes=" + message.length()
                + " accepted=" + queuedOrSent);
        return queuedOrSent;
    }

    /**
     * The callback is registered before sending so a very fast reply can find it. A failed send
     * removes it again and reports "device_channel_offline"; otherwise a 30 s timeout is armed
     * that reports "request_timeout" if no reply removed it first.
     */
    private void sendIntegrationRequest(String type, JSONObject payload,
                                        IntegrationResultCallback callback) {
        final String messageId = UUID.randomUUID().toString();
        if (callback != null) integrationCallbacks.put(messageId, callback);
        try {
            if (!sendIntegrationEnvelope(type, payload, messageId, 0)) {
                IntegrationResultCallback failed = integrationCallbacks.remove(messageId);
                if (failed != null) {
                    mainHandler.post(() -> failed.onError("device_channel_offline"));
                }
                return;
            }
        } catch (JSONException e) {
            IntegrationResultCallback failed = integrationCallbacks.remove(messageId);
            if (failed != null) mainHandler.post(() -> failed.onError(e.getMessage()));
            return;
        }
        mainHandler.postDelayed(() -> {
            IntegrationResultCallback timedOut = integrationCallbacks.remove(messageId);
            // This runnable already runs on the main looper, so the timeout error is delivered
            // directly rather than posted.
            if (timedOut != null) timedOut.onError("request_timeout");
        }, INTEGRATION_REQUEST_TIMEOUT_MS);
    }

    /**
     * Sent right after every integration socket opens; failures to collect or send are ignored.
     */
    private void sendCapabilities() {
        try {
            sendIntegrationEnvelope("capabilities",
                    new PairingClient(appContext).collectCapabilities(), null, 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends the display description gathered from the activity; does nothing in legacy mode or
     * when offline.
     */
    public void reportDisplay(Activity activity) {
        if (!integrationMode) return;
        try {
            sendIntegrationEnvelope("display",
                    DisplayCapabilities.collect(appContext, activity), null, 0);
        } catch (JSONException ignored) {
        }
    }

    public void reportTelemetry(JSONObject telemetry) {
        if (!integrationMode || telemetry == null) return;
        try {
            sendIntegrationEnvelope("telemetry", telemetry, null, 0);
        } catch (JSONException ignored) {
        }
    }

    public boolean isIntegrationMode() {
        return integrationMode;
    }

    /**
     * Based on baseClient, so provider requests carry no automatic bearer header. A private
     * dispatcher limits them to eight concurrent requests, four per host, with at most four idle
     * connections kept for 20 s.
     */
    public OkHttpClient providerHttpClient() {
        return isolatedProviderHttpClient(baseClient);
    }

    static OkHttpClient isolatedProviderHttpClient(OkHttpClient client) {
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(8);
        dispatcher.setMaxRequestsPerHost(4);
        return client.newBuilder()
                .dispatcher(dispatcher)
                .connectionPool(new ConnectionPool(4, 20, TimeUnit.SECONDS))
                .retryOnConnectionFailure(true)
                .build();
    }

    /**
     * Builds the per-binding Immich proxy path on the server; an empty string means no proxy is
     * available, always the case in legacy mode or without a resolved binding.
     */
    public String providerProxyUrl(String requestedBindingId) {
        String bindingId = resolveProviderBinding(requestedBindingId, "immich");
        if (!integrationMode || bindingId.isEmpty()) return "";
        return baseUrl + "/api/rustyhama/v1/device/providers/" + bindingId + "/immich";
    }

    public String musicAssistantProxyUrl(String requestedBindingId) {
        String bindingId = resolveProviderBinding(
                requestedBindingId, "music_assistant");
        if (!integrationMode || bindingId.isEmpty()) return "";
        return baseUrl + "/api/rustyhama/v1/device/providers/" + bindingId
                + "/music_assistant";
    }

    /**
     * Cached as a string so resolveProviderBinding can parse the latest config on any thread
     * without sharing a mutable JSONObject.
     */
    public void setEffectiveConfiguration(JSONObject config) {
        effectiveConfigurationJson = config == null ? "" : config.toString();
    }

    /**
     * In legacy mode returns the trimmed request. Otherwise looks up "provider_bindings" in the
     * effective or cached config: an empty request selects the binding under bindingKey, and a
     * non-empty one is mapped through the table, staying unchanged when absent. Example: requested
     * "" and bindings {"immich":"b1"} give "b1"; requested "x" with no entry gives "x".
     */
    private String resolveProviderBinding(String requestedBindingId, String bindingKey) {
        String requested = requestedBindingId == null ? "" : requestedBindingId.trim();
        if (!integrationMode) return requested;
        try {
            String configured = effectiveConfigurationJson;
            if (configured.isEmpty()) {
                configured = prefs.getString("last_known_config", "");
            }
            JSONObject config = configured.isEmpty() ? null : new JSONObject(configured);
            JSONObject bindings = config == null
                    ? null : config.optJSONObject("provider_bindings");
            if (bindings == null) return requested;
            return requested.isEmpty()
                    ? bindings.optString(bindingKey, "")
                    : bindings.optString(requested, requested);
        } catch (JSONException ignored) {
            return requested;
        }
    }

    /**
     * Same device credential header value as the control socket, for callers that authenticate
     * their own requests; empty in legacy mode.
     */
    public String deviceAuthorization() {
        if (!integrationMode) return "";
        return "RustyHAMA "
                + prefs.getString("ha_device_id", "") + "."
                + prefs.getString("rustyhama_device_credential", "");
    }

    /**
     * Opens a separate per-stream socket on the stream client with device credentials; returns
     * null in legacy mode. The caller owns and closes it.
     */
    public WebSocket openDeviceStream(String streamId, WebSocketListener streamListener) {
        if (!integrationMode) return null;
        String deviceId = prefs.getString("ha_device_id", "");
        String credential = prefs.getString("rustyhama_device_credential", "");
        String wsUrl = baseUrl.replace("https://", "wss://")
                + "/api/rustyhama/v1/device/streams/" + streamId;
        Request request = new Request.Builder()
                .url(wsUrl)
                .header("Authorization", "RustyHAMA " + deviceId + "." + credential)
                .build();
        return streamWebSocketClient.newWebSocket(request, streamListener);
    }

    /**
     * Text is sent only when the pipeline starts at the tts stage, and the wake word only when
     * given. Returns whether the frame was queued on an authenticated socket.
     */
    public boolean startAssistStream(String streamId, String startStage,
                                     String endStage, String wakeWordPhrase, String text) {
        if (!integrationMode) return false;
        try {
            JSONObject payload = new JSONObject();
            payload.put("stream_id", streamId);
            payload.put("start_stage", startStage);
            payload.put("end_stage", endStage);
            if ("tts".equals(startStage)) payload.put("text", text);
            if (wakeWordPhrase != null && !wakeWordPhrase.isEmpty()) {
                payload.put("wake_word_phrase", wakeWordPhrase);
            }
            return sendIntegrationEnvelope("assist_start", payload, null, 0);
        } catch (JSONException ignored) {
            return false;
        }
    }

    public void reportTtsFinished() {
        if (!integrationMode) return;
        try {
            sendIntegrationEnvelope("tts_finished", new JSONObject(), null, 0);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Echoes the id and revision of the configuration message so the server knows which revision
     * the device applied or rejected.
     */
    public void acknowledgeConfiguration(String messageId, long revision,
                                         boolean success, String error) {
        if (!integrationMode) return;
        try {
            JSONObject payload = new JSONObject();
            payload.put("success", success);
            if (error != null) payload.put("error", error);
            sendIntegrationEnvelope("config_ack", payload, messageId, revision);
        } catch (JSONException ignored) {
        }
    }

    public void acknowledgeCommand(String messageId, boolean success, String error) {
        if (!integrationMode) return;
        try {
            JSONObject payload = new JSONObject();
            payload.put("success", success);
            if (error != null) payload.put("error", error);
            sendIntegrationEnvelope("command_ack", payload, messageId, 0);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Variant that sends a caller-built payload as the ack body; null becomes an empty object.
     */
    public void acknowledgeCommand(String messageId, JSONObject payload) {
        if (!integrationMode) return;
        try {
            sendIntegrationEnvelope("command_ack",
                    payload == null ? new JSONObject() : payload, messageId, 0);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Refreshes once the token is within five minutes of expiry; a missing expiry counts as 0, so
     * the first check always refreshes. Example: expiry at 10:30:00 makes any check from 10:25:00
     * on return true.
     */
    private boolean requiresRefresh() {
        long expiresAt = prefs.getLong("ha_token_expires_at", 0);
        return System.currentTimeMillis() + 300_000L >= expiresAt;
    }

    /**
     * Single-flight refresh: the first caller performs it outside the lock while others wait on
     * refreshLock and receive its result instead of starting their own. An interrupted waiter
     * restores the interrupt flag and reports a transient failure.
     */
    private int refreshAccessTokenIfNeeded(boolean force) {
        synchronized (refreshLock) {
            if (!force && !requiresRefresh()) return REFRESH_RESULT_SUCCESS;

            if (tokenRefreshInProgress) {
                while (tokenRefreshInProgress) {
                    try {
                        refreshLock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return REFRESH_RESULT_TRANSIENT_FAILURE;
                    }
                }
                return lastTokenRefreshResult;
            }

            tokenRefreshInProgress = true;
        }

        // The finally block clears the in-progress flag and wakes waiters even if the refresh
        // throws, so they never wait forever.
        int result = REFRESH_RESULT_TRANSIENT_FAILURE;
        try {
            result = refreshTokenSync();
        } finally {
            synchronized (refreshLock) {
                tokenRefreshInProgress = false;
                lastTokenRefreshResult = result;
                refreshLock.notifyAll();
            }
        }
        return result;
    }

    /**
     * Blocking token exchange on baseClient. Returns success only when new tokens were stored; a
     * missing refresh token or HTTP 400/401 is permanent; anything else, including a failed save
     * after HTTP 200, is transient.
     */
    private int refreshTokenSync() {
        String refreshToken = prefs.getString("ha_refresh_token", "");
        if (refreshToken.isEmpty()) return REFRESH_RESULT_PERMANENT_FAILURE;

        RequestBody body = new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken)
                .add("client_id", "https://rustyhama.home")
                .build();
        Request request = new Request.Builder()
                .url(baseUrl + "/auth/token").post(body).build();

        try {
            Response response = baseClient.newCall(request).execute();
            if (response.isSuccessful() && response.body() != null) {
                JSONObject data = new JSONObject(response.body().string());
                String accessToken = data.getString("access_token");
                // The server may omit a new refresh token, in which case the old one is kept; a
                // missing expires_in counts as 1800 s, giving an expiry 30 minutes from now.
                String newRefreshToken = data.optString("refresh_token", refreshToken);
                long expiresIn = data.optLong("expires_in", 1800);
                long expiresAt = System.currentTimeMillis() + expiresIn * 1000L;

                if (SessionStore.saveTokens(
                        appContext, accessToken, newRefreshToken, expiresAt)) {
                    return REFRESH_RESULT_SUCCESS;
                }
                Log.w(TAG, "Failed to persist refreshed tokens");
            }
            int code = response.code();
            if (response.body() != null) response.close();
            if (code == 400 || code == 401) return REFRESH_RESULT_PERMANENT_FAILURE;
        } catch (Exception e) {
            Log.e(TAG, "Failed to refresh token", e);
        }
        return REFRESH_RESULT_TRANSIENT_FAILURE;
    }

    /**
     * Runs on a new thread because the token refresh may block on network I/O before the socket is
     * opened with the fresh token.
     */
    private void openWebSocket(int generation) {
        new Thread(() -> {
            refreshAccessTokenIfNeeded(false);
            ConnectionAttempt attempt = new ConnectionAttempt(generation);

            synchronized (connectionLock) {
                if (!maintainConnection || generation != connectionGeneration) return;
                activeAttempt = attempt;
            }
            // Armed before the socket opens; cleared by auth_ok, a close, connect() or
            // disconnect().
            scheduleConnectionAuthTimeout();
            String wsUrl = baseUrl.replace("http://", "ws://")
                    .replace("https://", "wss://") + "/api/websocket";
            Request request = new Request.Builder().url(wsUrl).build();

            WebSocket newSocket = controlWebSocketClient.newWebSocket(request, new WebSocketListener() {
                // Nothing happens on open: the server first sends auth_required, which starts
                // authentication.
                @Override public void onOpen(WebSocket webSocket, Response response) {}

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    // Frames from a replaced or abandoned attempt are dropped before parsing.
                    synchronized (connectionLock) {
                        if (activeAttempt != attempt || generation != connectionGeneration
                                || !maintainConnection) {
                            return;
                        }
                    }
                    handleMessage(text);
                }

                @Override public void onClosed(WebSocket webSocket, int code, String reason) {
                    handleSocketClosed(attempt, webSocket, code, reason, null);
                }

                @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    handleSocketClosed(attempt, webSocket,
                            response != null ? response.code() : 0, "failure", t);
                }
            });
            // As in the integration path, the socket is published only if this attempt is still
            // current when newWebSocket returns; otherwise it is cancelled.
            attempt.socket = newSocket;
            synchronized (connectionLock) {
                if (maintainConnection && generation == connectionGeneration
                        && activeAttempt == attempt) {
                    webSocket = newSocket;
                } else {
                    newSocket.cancel();
                }
            }
        }).start();
    }

    /**
     * Common close and failure handling for both modes. Only the active attempt resets state; late
     * callbacks from replaced sockets return early. A certificate error on a pinned connection
     * stops reconnecting and asks the user to confirm the certificate, while other closes schedule
     * a backoff reconnect.
     */
    private void handleSocketClosed(
            ConnectionAttempt attempt, WebSocket closedSocket, int code,
            String reason, Throwable failure) {
        boolean certificateFailure = integrationMode && !ignoreSsl
                && failure != null && PairingClient.isCertificateError(failure);
        final int generation;
        boolean shouldReconnect;
        synchronized (connectionLock) {
            if (attempt.generation != connectionGeneration || activeAttempt != attempt) return;
            activeAttempt = null;
            webSocket = null;
            authenticated = false;
            pushNotificationChannelId = -1;
            pendingPingId = -1;
            pendingPingSentRealtimeMs = 0L;
            integrationHeartbeatPending = false;
            integrationHeartbeatSentRealtimeMs = 0L;
            resetCalendarSocketSubscriptions();
            if (certificateFailure) maintainConnection = false;
            shouldReconnect = maintainConnection;
            generation = attempt.generation;
        }
        stopHeartbeat();
        stopConnectionAuthTimeout();

        if (failure != null) {
            Log.e(TAG, "WebSocket Failure code=" + code + " reason=" + reason, failure);
        } else {
            Log.d(TAG, "WebSocket closed: " + code + " / " + reason);
        }

        if (certificateFailure) {
            requestCertificateConfirmation();
            return;
        }
        if (shouldReconnect) {
            // The counter saturates at 8 so the backoff delay stops growing; Math.random() is
            // passed to ReconnectBackoff.delayMillis as the jitter input.
            reconnectFailures = Math.min(reconnectFailures + 1, 8);
            long delay = ReconnectBackoff.delayMillis(reconnectFailures, Math.random());
            // The delayed reconnect rechecks that the connection is still wanted, belongs to the
            // same generation and that nothing else started an attempt meanwhile.
            connectionHandler.postDelayed(() -> {
                synchronized (connectionLock) {
                    if (!maintainConnection || generation != connectionGeneration
                            || activeAttempt != null) return;
                }
                connect();
            }, delay);
        }
    }

    /**
     * Probes the server's certificate and reports the fingerprint and pin to the listener on the
     * main thread; onPaired is not used on this path. Errors fall back to a generic message when
     * none is given.
     */
    private void requestCertificateConfirmation() {
        PairingClient.probeCertificate(baseUrl,
                prefs.getString("ha_connect_host", ""),
                new PairingClient.CallbackHandler() {
                    @Override public void onCertificateRequired(String fingerprint, String pin) {
                        if (listener != null) {
                            mainHandler.post(() -> listener.onCertificatePinRequired(fingerprint, pin));
                        }
                    }

                    @Override public void onPaired(JSONObject body) {
                    }

                    @Override public void onError(String message) {
                        if (listener != null) {
                            mainHandler.post(() -> listener.onConnectError(
                                    message == null
                                            ? "Home Assistant certificate could not be read"
                                            : message));
                        }
                    }
                });
    }

    // Incoming protocol handling.

    private void handleMessage(String message) {
        // Dispatches one frame from the standard WebSocket API: authentication handshake, pong
        // matching, events by subscription id or event type, and results by message id.
        try {
            JSONObject json = new JSONObject(message);
            String type = json.optString("type");
            int id = json.optInt("id", 0);

            // sendAuth is posted to the main thread rather than called here on the socket thread.
            if ("auth_required".equals(type)) {
                synchronized (connectionLock) { authenticated = false; }
                mainHandler.post(this::sendAuth);
            } else if ("auth_ok".equals(type)) {
                authRetryCount = 0;
                stopConnectionAuthTimeout();
                synchronized (connectionLock) {
                    authenticated = true;
                    pendingPingId = -1;
                    pendingPingSentRealtimeMs = 0L;
                }
                // Called directly on the socket thread here, unlike integration mode where it is
                // posted to the main thread.
                if (listener != null) listener.onAuthenticated();
                subscribeToEvents();
                subscribeToPushNotifications();
                fetchInitialStates();
                resubscribeCalendars();
                flushQueuedCommands();
                scheduleHeartbeat();
            } else if ("auth_invalid".equals(type)) {
                Log.w(TAG, "Auth invalid! Attempt: " + authRetryCount);
                synchronized (connectionLock) { authenticated = false; }
                // Up to three forced refreshes per run of failures, each on a new thread. Success
                // reconnects with the new token; a transient failure resets the count and
                // reconnects after 5 s; a permanent failure reports onAuthFailed. With counts 0, 1
                // and 2 a retry starts, and the fourth consecutive auth_invalid gives up.
                if (authRetryCount < 3) {
                    authRetryCount++;
                    new Thread(() -> {
                        int refreshResult = refreshAccessTokenIfNeeded(true);
                        if (refreshResult == REFRESH_RESULT_SUCCESS) {
                            synchronized (connectionLock) {
                                if (!maintainConnection) return;
                            }
                            connect();
                        } else if (refreshResult == REFRESH_RESULT_TRANSIENT_FAILURE) {
                            Log.w(TAG, "Token refresh failed transiently, keeping stored credentials and retrying later");
                            authRetryCount = 0;
                            mainHandler.postDelayed(() -> {
                                synchronized (connectionLock) {
                                    if (!maintainConnection) return;
                                }
                                connect();
                            }, 5000);
                        } else {
                            authRetryCount = 0;
                            synchronized (connectionLock) {
                                if (!maintainConnection) return;
                            }
                            if (listener != null) listener.onAuthFailed();
                        }
                    }).start();
                } else {
                    Log.e(TAG, "Auth retry limit reached. Showing login.");
                    authRetryCount = 0;
                    synchronized (connectionLock) {
                        if (!maintainConnection) return;
                    }
                    if (listener != null) listener.onAuthFailed();
                }
            } else if ("pong".equals(type)) {
                // Only the pong for the outstanding ping clears it; pongs with other ids are
                // ignored and the timeout keeps running.
                boolean matchingPong = false;
                synchronized (connectionLock) {
                    if (id == pendingPingId) {
                        matchingPong = true;
                        pendingPingId = -1;
                        pendingPingSentRealtimeMs = 0L;
                    }
                }
                if (matchingPong) {
                    connectionHandler.removeCallbacks(heartbeatTimeoutRunnable);
                    scheduleHeartbeat();
                }
            } else if ("event".equals(type)) {
                JSONObject eventWrapper = json.optJSONObject("event");
                if (eventWrapper == null) return;
                updateServerClock(eventWrapper.optString("time_fired", ""));

                // Calendar subscriptions are checked first because their events arrive under the
                // subscription's message id. A present but unreadable "events" field reports an
                // error; a wrapper without that field is ignored.
                CalendarSubscription calendarSubscription = calendarSubscriptionsBySocketId.get(id);
                if (calendarSubscription != null) {
                    final JSONArray calendarEvents = eventWrapper.optJSONArray("events");
                    if (calendarEvents != null
                            && calendarSubscription.active
                            && calendarSubscription.callback != null) {
                        mainHandler.post(() -> calendarSubscription.callback.onEvents(calendarEvents));
                    } else if (eventWrapper.has("events")
                            && calendarSubscription.active
                            && calendarSubscription.callback != null) {
                        mainHandler.post(() -> calendarSubscription.callback.onError(
                                "Kalenderdaten konnten nicht gelesen werden"));
                    }
                    return;
                }

                // Push channel events share this frame type and are separated by the channel's
                // subscription id.
                if (id == pushNotificationChannelId) {
                    handlePushNotificationEvent(eventWrapper);
                    return;
                }

                String eventType = eventWrapper.optString("event_type");
                if ("state_changed".equals(eventType)) {
                    JSONObject data = eventWrapper.optJSONObject("data");
                    if (data != null) {
                        String entityId = data.optString("entity_id");
                        JSONObject newState = data.optJSONObject("new_state");
                        // entityId is never null here because optString returns an empty string;
                        // only a missing new_state, as on entity removal, skips the call.
                        if (listener != null && entityId != null && newState != null) {
                            listener.onStateChanged(entityId, newState);
                        }
                    }
                } else if ("rusty_command".equals(eventType)) {
                    JSONObject data = eventWrapper.optJSONObject("data");
                    if (data != null && listener != null) listener.onCommand(data);
                } else if ("mobile_app_notification".equals(eventType)) {
                    JSONObject data = eventWrapper.optJSONObject("data");
                    if (data != null && listener != null) {
                        // Maps the notification to a "notification" command: the title defaults to
                        // "HA", icon and duration come from the nested data object when present,
                        // otherwise the fixed default icon and no duration.
                        JSONObject cmd = new JSONObject();
                        cmd.put("type", "notification");
                        cmd.put("title", data.optString("title", "HA"));
                        cmd.put("message", data.optString("message", ""));
                        JSONObject innerData = data.optJSONObject("data");
                        if (innerData != null) {
                            cmd.put("icon", innerData.optString("icon", "\uE88E"));
                            cmd.put("duration", innerData.optInt("duration", 0));
                        } else {
                            cmd.put("icon", "\uE88E");
                        }
                        listener.onCommand(cmd);
                    }
                }
            } else if ("result".equals(type)
                    && id > 0
                    && calendarMutationCallbacks.containsKey(id)) {
                CalendarMutationCallback callback = calendarMutationCallbacks.remove(id);
                if (callback != null) {
                    if (json.optBoolean("success", false)) {
                        mainHandler.post(callback::onSuccess);
                    } else {
                        JSONObject error = json.optJSONObject("error");
                        final String errorMessage = error != null
                                ? error.optString("message", "Kalenderänderung fehlgeschlagen")
                                : "Kalenderänderung fehlgeschlagen";
                        mainHandler.post(() -> callback.onError(errorMessage));
                    }
                }
            } else if ("result".equals(type)
                    && id > 0
                    && !json.optBoolean("success", false)) {
                CalendarSubscription subscription = calendarSubscriptionsBySocketId.get(id);
                if (subscription != null && subscription.active && subscription.callback != null) {
                    JSONObject error = json.optJSONObject("error");
                    final String errorMessage = error != null
                            ? error.optString("message", "Kalender konnte nicht geladen werden")
                            : "Kalender konnte nicht geladen werden";
                    mainHandler.post(() -> subscription.callback.onError(errorMessage));
                }
            } else if ("result".equals(type) && id > 0 && json.optBoolean("success", false)) {
                JSONArray states = json.optJSONArray("result");
                if (states != null && listener != null) {
                    for (int i = 0; i < states.length(); i++) {
                        JSONObject state = states.optJSONObject(i);
                        if (state != null) {
                            String entityId = state.optString("entity_id");
                            if (entityId != null) listener.onStateChanged(entityId, state);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing message", e);
        }
    }

    // Connection-owned heartbeat and outbound protocol traffic.

    private void scheduleHeartbeat() {
        // Removing before posting keeps at most one heartbeat queued, whichever path reschedules
        // it.
        connectionHandler.removeCallbacks(heartbeatRunnable);
        connectionHandler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL_MS);
    }

    private void stopHeartbeat() {
        connectionHandler.removeCallbacks(heartbeatRunnable);
        connectionHandler.removeCallbacks(heartbeatTimeoutRunnable);
    }

    private void scheduleConnectionAuthTimeout() {
        connectionHandler.removeCallbacks(connectionAuthTimeoutRunnable);
        connectionHandler.postDelayed(
                connectionAuthTimeoutRunnable, CONNECTION_AUTH_TIMEOUT_MS);
    }

    private void stopConnectionAuthTimeout() {
        connectionHandler.removeCallbacks(connectionAuthTimeoutRunnable);
    }

    /**
     * Runs on the connection thread; reconnects only if an attempt is still running
     * unauthenticated, so a timeout that fires right after auth_ok does nothing.
     */
    private void handleConnectionAuthTimeout() {
        synchronized (connectionLock) {
            if (!maintainConnection || activeAttempt == null || authenticated) return;
        }
        Log.w(TAG, "HA WebSocket did not authenticate within "
                + CONNECTION_AUTH_TIMEOUT_MS + " ms; reconnecting");
        connect();
    }

    /**
     * Samples are ignored when unparsable or when they trail the current estimate by more than 2
     * s, so out-of-order or delayed frames cannot pull the clock back.
     */
    private void updateServerClock(String timestamp) {
        long serverTimeMs = HaTimestamp.parseMillis(timestamp);
        if (serverTimeMs <= 0L) return;
        long now = SystemClock.elapsedRealtime();
        long previous = serverTimeAtSampleMs;
        long previousRealtime = serverTimeSampleRealtimeMs;
        if (previous > 0L && previousRealtime > 0L) {
            long expected = previous + Math.max(0L, now - previousRealtime);
            if (!isFreshServerClockSample(expected, serverTimeMs)) return;
        }
        serverTimeAtSampleMs = serverTimeMs;
        serverTimeSampleRealtimeMs = now;
    }

    public boolean hasServerClockEstimate() {
        return serverTimeAtSampleMs > 0L && serverTimeSampleRealtimeMs > 0L;
    }

    /**
     * Falls back to the device's wall clock until the first sample; afterwards adds monotonic
     * elapsed time, e.g. a sample of 1,000,000 ms taken 5,000 ms ago yields 1,005,000.
     */
    public long getEstimatedServerTimeMillis() {
        long baseTime = serverTimeAtSampleMs;
        long sampledAt = serverTimeSampleRealtimeMs;
        if (baseTime <= 0L || sampledAt <= 0L) return System.currentTimeMillis();
        long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - sampledAt);
        return baseTime + elapsed;
    }

    /**
     * Runs on the connection thread. When the connection is down and no attempt is running, it
     * triggers ensureConnected on the main thread instead of pinging.
     */
    private void runHeartbeat() {
        if (integrationMode) {
            WebSocket socketToPing;
            boolean alreadyPending;
            synchronized (connectionLock) {
                if (!maintainConnection || !authenticated || webSocket == null
                        || activeAttempt == null) {
                    if (maintainConnection && activeAttempt == null) {
                        mainHandler.post(this::ensureConnected);
                    }
                    return;
                }
                // If the previous heartbeat is still unanswered no second one is sent; the
                // heartbeat is simply rescheduled and the pending timeout decides.
                alreadyPending = integrationHeartbeatPending;
                socketToPing = webSocket;
                if (!alreadyPending) {
                    integrationHeartbeatPending = true;
                    integrationHeartbeatSentRealtimeMs = SystemClock.elapsedRealtime();
                }
            }
            if (alreadyPending) {
                scheduleHeartbeat();
                return;
            }
            try {
                // A heartbeat that cannot be queued restarts the connection at once instead of
                // waiting for the timeout.
                if (!sendIntegrationEnvelope("heartbeat", new JSONObject(), null, 0)) {
                    restartConnectionIfCurrent(
                            socketToPing, "RustyHAMA heartbeat could not be queued");
                    return;
                }
            } catch (JSONException ignored) {
            }
            // The next heartbeat is scheduled 15 s out and the timeout 25 s out; the ack clears
            // the pending flag so the timeout then returns early.
            scheduleHeartbeat();
            connectionHandler.removeCallbacks(heartbeatTimeoutRunnable);
            connectionHandler.postDelayed(
                    heartbeatTimeoutRunnable, HEARTBEAT_TIMEOUT_MS);
            return;
        }

        WebSocket socketToPing;
        int pingMessageId;
        synchronized (connectionLock) {
            if (!maintainConnection) return;
            if (!authenticated || webSocket == null || activeAttempt == null) {
                if (activeAttempt == null) mainHandler.post(this::ensureConnected);
                return;
            }
            // With a ping already outstanding, no heartbeat is rescheduled here; the matching pong
            // or the timeout continues the cycle.
            if (pendingPingId > 0) return;
            pingMessageId = messageId.getAndIncrement();
            pendingPingId = pingMessageId;
            pendingPingSentRealtimeMs = SystemClock.elapsedRealtime();
            socketToPing = webSocket;
        }

        try {
            JSONObject ping = new JSONObject();
            ping.put("id", pingMessageId);
            ping.put("type", "ping");
            if (!socketToPing.send(ping.toString())) {
                restartConnectionIfCurrent(socketToPing, "HA heartbeat could not be queued");
                return;
            }
            connectionHandler.removeCallbacks(heartbeatTimeoutRunnable);
            connectionHandler.postDelayed(heartbeatTimeoutRunnable, HEARTBEAT_TIMEOUT_MS);
        } catch (JSONException e) {
            restartConnectionIfCurrent(socketToPing, "Failed to create HA heartbeat");
        }
    }

    /**
     * The timeout may fire before the full 25 s has passed since the current ping, e.g. when it
     * was armed for an earlier one; it then re-arms for the remaining time. Example: sent 20,000
     * ms ago, so it checks again in 5,000 ms.
     */
    private void handleHeartbeatTimeout() {
        if (integrationMode) {
            WebSocket socketToRestart;
            long waitedMs;
            synchronized (connectionLock) {
                if (!maintainConnection || !integrationHeartbeatPending
                        || webSocket == null) {
                    return;
                }
                waitedMs = Math.max(0L, SystemClock.elapsedRealtime()
                        - integrationHeartbeatSentRealtimeMs);
                if (waitedMs < HEARTBEAT_TIMEOUT_MS) {
                    connectionHandler.postDelayed(
                            heartbeatTimeoutRunnable,
                            HEARTBEAT_TIMEOUT_MS - waitedMs);
                    return;
                }
                // The socket is captured under the lock so the restart only affects it if it is
                // still current.
                socketToRestart = webSocket;
            }
            restartConnectionIfCurrent(socketToRestart,
                    "RustyHAMA heartbeat timed out after " + waitedMs + " ms");
            return;
        }

        WebSocket socketToRestart;
        long waitedMs;
        synchronized (connectionLock) {
            if (!maintainConnection || pendingPingId <= 0 || webSocket == null) return;
            waitedMs = Math.max(
                    0L, SystemClock.elapsedRealtime() - pendingPingSentRealtimeMs);
            if (waitedMs < HEARTBEAT_TIMEOUT_MS) {
                connectionHandler.postDelayed(
                        heartbeatTimeoutRunnable, HEARTBEAT_TIMEOUT_MS - waitedMs);
                return;
            }
            socketToRestart = webSocket;
        }

        restartConnectionIfCurrent(socketToRestart,
                "HA heartbeat timed out after " + waitedMs + " ms");
    }

    /**
     * Sends only on the current, still-wanted socket; requireAuthentication is false only for the
     * auth frame itself. A send the socket refuses (closing, or too much buffered) restarts that
     * connection.
     */
    private boolean sendSocketMessage(String message, boolean requireAuthentication) {
        WebSocket socketToSend;
        synchronized (connectionLock) {
            if (!maintainConnection || webSocket == null || activeAttempt == null
                    || (requireAuthentication && !authenticated)) {
                return false;
            }
            socketToSend = webSocket;
        }

        boolean queued = socketToSend.send(message);
        if (!queued) {
            restartConnectionIfCurrent(
                    socketToSend, "HA WebSocket rejected an outgoing message");
        }
        return queued;
    }

    /**
     * Identity check against the current socket, so a failure seen on an already replaced socket
     * does not tear down its successor.
     */
    private void restartConnectionIfCurrent(WebSocket socketToRestart, String reason) {
        synchronized (connectionLock) {
            if (!maintainConnection || webSocket != socketToRestart) return;
        }
        Log.w(TAG, reason + "; reconnecting");
        connect();
    }

    /**
     * Example: with 32 entries queued, adding one drops the oldest, so at most 32 remain.
     */
    private void enqueueCommand(String commandJson) {
        synchronized (connectionLock) {
            while (queuedCommands.size() >= MAX_QUEUED_COMMANDS) {
                queuedCommands.removeFirst();
            }
            queuedCommands.addLast(commandJson);
        }
    }

    /**
     * The command is queued before trying to send, so a send that fails leaves it for
     * flushQueuedCommands after the next auth_ok; a successful send removes the first equal
     * string.
     */
    private void sendOrQueueCommand(String commandJson) {
        enqueueCommand(commandJson);
        if (sendSocketMessage(commandJson, true)) {
            synchronized (connectionLock) { queuedCommands.remove(commandJson); }
        } else {
            ensureConnected();
        }
    }

    /**
     * Sends oldest-first while the socket accepts frames; the lock is released between peek and
     * send, so removal checks whether the sent string is still at the head before removing by
     * value.
     */
    private void flushQueuedCommands() {
        while (true) {
            String next;
            synchronized (connectionLock) { next = queuedCommands.peekFirst(); }
            if (next == null) return;
            if (!sendSocketMessage(next, true)) {
                ensureConnected();
                return;
            }
            synchronized (connectionLock) {
                if (next.equals(queuedCommands.peekFirst())) queuedCommands.removeFirst();
                else queuedCommands.remove(next);
            }
        }
    }

    /**
     * Uses the stored access token as is; refreshing is handled by the auth_invalid retries and
     * before the socket opens.
     */
    private void sendAuth() {
        try {
            String token = prefs.getString("ha_token", "");
            JSONObject auth = new JSONObject();
            auth.put("type", "auth");
            auth.put("access_token", token);
            if (!sendSocketMessage(auth.toString(), false)) ensureConnected();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Stops at the first subscription that cannot be sent, since the socket is then being
     * restarted and auth_ok will subscribe again.
     */
    private void subscribeToEvents() {
        try {
            JSONObject stateSub = new JSONObject();
            stateSub.put("id", messageId.getAndIncrement());
            stateSub.put("type", "subscribe_events");
            stateSub.put("event_type", "state_changed");
            if (!sendSocketMessage(stateSub.toString(), true)) return;

            JSONObject cmdSub = new JSONObject();
            cmdSub.put("id", messageId.getAndIncrement());
            cmdSub.put("type", "subscribe_events");
            cmdSub.put("event_type", "rusty_command");
            if (!sendSocketMessage(cmdSub.toString(), true)) return;

            JSONObject notifSub = new JSONObject();
            notifSub.put("id", messageId.getAndIncrement());
            notifSub.put("type", "subscribe_events");
            notifSub.put("event_type", "mobile_app_notification");
            sendSocketMessage(notifSub.toString(), true);
        } catch (JSONException ignored) {
        }
    }

    /**
     * The channel id is stored before sending so events arriving under it are routed to push
     * handling; without a webhook id from device registration nothing is subscribed.
     */
    private void subscribeToPushNotifications() {
        try {
            String webhookId = prefs.getString("ha_webhook_id", "");
            if (webhookId.isEmpty()) return;

            pushNotificationChannelId = messageId.getAndIncrement();
            JSONObject sub = new JSONObject();
            sub.put("id", pushNotificationChannelId);
            sub.put("type", "mobile_app/push_notification_channel");
            sub.put("webhook_id", webhookId);
            sub.put("support_confirm", true);
            sendSocketMessage(sub.toString(), true);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to subscribe to push notification channel", e);
        }
    }

    /**
     * Registers the subscription for later resubscription and returns it as the caller's handle
     * for changing the range, refreshing or unsubscribing.
     */
    public CalendarSubscription subscribeCalendarEvents(
            String entityId, String startIso, String endIso,
            CalendarEventsCallback callback) {
        CalendarSubscription subscription = new CalendarSubscription(
                entityId, startIso, endIso, callback);
        calendarSubscriptions.add(subscription);
        mainHandler.post(() -> subscribeCalendarSocket(subscription));
        return subscription;
    }

    public void createCalendarEvent(
            String entityId, JSONObject eventData, CalendarMutationCallback callback) {
        try {
            JSONObject request = new JSONObject();
            request.put("type", "calendar/event/create");
            request.put("entity_id", entityId);
            request.put("event", eventData);
            sendCalendarMutation(request, callback);
        } catch (JSONException e) {
            if (callback != null) {
                mainHandler.post(() -> callback.onError("Ungültiger Termin"));
            }
        }
    }

    public void updateCalendarEvent(
            String entityId, String uid, String recurrenceId, JSONObject eventData,
            CalendarMutationCallback callback) {
        try {
            JSONObject request = new JSONObject();
            request.put("type", "calendar/event/update");
            request.put("entity_id", entityId);
            request.put("uid", uid);
            if (recurrenceId != null && !recurrenceId.isEmpty()) {
                request.put("recurrence_id", recurrenceId);
            }
            request.put("event", eventData);
            sendCalendarMutation(request, callback);
        } catch (JSONException e) {
            if (callback != null) {
                mainHandler.post(() -> callback.onError("Ungültiger Termin"));
            }
        }
    }

    public void deleteCalendarEvent(
            String entityId, String uid, String recurrenceId,
            CalendarMutationCallback callback) {
        try {
            JSONObject request = new JSONObject();
            request.put("type", "calendar/event/delete");
            request.put("entity_id", entityId);
            request.put("uid", uid);
            if (recurrenceId != null && !recurrenceId.isEmpty()) {
                request.put("recurrence_id", recurrenceId);
            }
            sendCalendarMutation(request, callback);
        } catch (JSONException e) {
            if (callback != null) {
                mainHandler.post(() -> callback.onError("Ungültiger Termin"));
            }
        }
    }

    /**
     * Integration mode maps the legacy request type to a device request, treating anything other
     * than create or update as delete, and strips type and id from a copy. Legacy mode assigns a
     * message id, registers the callback under it and sends or queues the request.
     */
    private void sendCalendarMutation(
            JSONObject request, CalendarMutationCallback callback)
            throws JSONException {
        if (integrationMode) {
            String type = request.optString("type", "");
            String integrationType = "calendar/event/create".equals(type)
                    ? "calendar_create"
                    : "calendar/event/update".equals(type)
                    ? "calendar_update" : "calendar_delete";
            JSONObject payload = new JSONObject(request.toString());
            payload.remove("type");
            payload.remove("id");
            sendIntegrationRequest(integrationType, payload,
                    new IntegrationResultCallback() {
                        @Override public void onResult(JSONObject result) {
                            if (callback != null) callback.onSuccess();
                        }

                        @Override public void onError(String error) {
                            if (callback != null) callback.onError(error);
                        }
                    });
            return;
        }
        int id = messageId.getAndIncrement();
        request.put("id", id);
        if (callback != null) calendarMutationCallbacks.put(id, callback);
        sendOrQueueCommand(request.toString());
    }

    /**
     * Re-sends every active subscription on a new connection, since socket ids from the previous
     * one were reset.
     */
    private void resubscribeCalendars() {
        for (CalendarSubscription subscription : calendarSubscriptions) {
            if (subscription.active) subscribeCalendarSocket(subscription);
        }
    }

    private void resubscribeCalendar(CalendarSubscription subscription) {
        unsubscribeCalendarSocket(subscription);
        subscribeCalendarSocket(subscription);
    }

    /**
     * Without an authenticated socket the subscription stays registered and a connection is
     * requested; resubscribeCalendars re-sends it after auth_ok or hello.
     */
    private void subscribeCalendarSocket(CalendarSubscription subscription) {
        if (subscription == null || !subscription.active
                || subscription.entityId == null || subscription.entityId.isEmpty()) {
            return;
        }
        synchronized (connectionLock) {
            if (!authenticated || webSocket == null) {
                ensureConnected();
                return;
            }
        }
        // The device channel has no calendar subscription: this fetches the range once through a
        // request, and a later refresh or range change fetches again.
        if (integrationMode) {
            try {
                JSONObject payload = new JSONObject();
                payload.put("entity_id", subscription.entityId);
                payload.put("start", subscription.start);
                payload.put("end", subscription.end);
                sendIntegrationRequest("calendar_events", payload,
                        new IntegrationResultCallback() {
                            @Override public void onResult(JSONObject result) {
                                if (subscription.active && subscription.callback != null) {
                                    JSONArray events = result.optJSONArray("events");
                                    subscription.callback.onEvents(
                                            events == null ? new JSONArray() : events);
                                }
                            }

                            @Override public void onError(String error) {
                                if (subscription.active && subscription.callback != null) {
                                    subscription.callback.onError(error);
                                }
                            }
                        });
            } catch (JSONException e) {
                if (subscription.callback != null) {
                    subscription.callback.onError(e.getMessage());
                }
            }
            return;
        }
        try {
            int id = messageId.getAndIncrement();
            JSONObject request = new JSONObject();
            request.put("id", id);
            request.put("type", "calendar/event/subscribe");
            request.put("entity_id", subscription.entityId);
            request.put("start", subscription.start);
            request.put("end", subscription.end);
            // The id is mapped before sending so an event that arrives right after the send finds
            // its subscription; a failed send undoes the mapping unless a newer id already
            // replaced it.
            subscription.socketSubscriptionId = id;
            calendarSubscriptionsBySocketId.put(id, subscription);
            if (!sendSocketMessage(request.toString(), true)) {
                calendarSubscriptionsBySocketId.remove(id);
                if (subscription.socketSubscriptionId == id) {
                    subscription.socketSubscriptionId = -1;
                }
            }
        } catch (JSONException e) {
            if (subscription.callback != null) {
                mainHandler.post(() -> subscription.callback.onError("Ungültige Kalenderanfrage"));
            }
        }
    }

    /**
     * Legacy only: clears the id first so concurrent events stop matching, then asks the server to
     * end the subscription. Subscriptions without an id send nothing.
     */
    private void unsubscribeCalendarSocket(CalendarSubscription subscription) {
        if (integrationMode) return;
        int subscriptionId = subscription.socketSubscriptionId;
        subscription.socketSubscriptionId = -1;
        if (subscriptionId <= 0) return;
        calendarSubscriptionsBySocketId.remove(subscriptionId);
        try {
            JSONObject request = new JSONObject();
            request.put("id", messageId.getAndIncrement());
            request.put("type", "unsubscribe_events");
            request.put("subscription", subscriptionId);
            sendSocketMessage(request.toString(), true);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Legacy subscription ids belong to one socket, so they are cleared whenever the socket is
     * reset or dropped.
     */
    private void resetCalendarSocketSubscriptions() {
        calendarSubscriptionsBySocketId.clear();
        for (CalendarSubscription subscription : calendarSubscriptions) {
            subscription.socketSubscriptionId = -1;
        }
    }

    /**
     * Confirms receipt on the push channel; requires both a webhook id and a confirm id.
     */
    private void confirmPushNotification(String confirmId) {
        try {
            String webhookId = prefs.getString("ha_webhook_id", "");
            if (webhookId.isEmpty() || confirmId == null || confirmId.isEmpty()) return;

            JSONObject msg = new JSONObject();
            msg.put("id", messageId.getAndIncrement());
            msg.put("type", "mobile_app/push_notification_confirm");
            msg.put("webhook_id", webhookId);
            msg.put("confirm_id", confirmId);
            sendSocketMessage(msg.toString(), true);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to confirm push notification", e);
        }
    }

    /**
     * Confirms first, then delivers an embedded command if one can be extracted; otherwise maps
     * the event to a notification command with fallbacks for title, message, icon and duration.
     */
    private void handlePushNotificationEvent(JSONObject eventWrapper) {
        if (eventWrapper == null || listener == null) return;
        String confirmId = eventWrapper.optString("hass_confirm_id", "");
        if (!confirmId.isEmpty()) confirmPushNotification(confirmId);

        JSONObject data = eventWrapper.optJSONObject("data");
        JSONObject commandJson = extractCommandFromPushPayload(eventWrapper, data);
        if (commandJson != null) {
            listener.onCommand(commandJson);
            return;
        }

        try {
            // Title order: event title, then data title, then "HA"; the message takes "message"
            // before "text", defaulting to empty.
            String title = firstNonEmpty(
                    eventWrapper.optString("title", ""),
                    data != null ? data.optString("title", "") : "",
                    "HA");
            String message = firstNonEmpty(
                    eventWrapper.optString("message", ""),
                    eventWrapper.optString("text", ""),
                    "");
            JSONObject cmd = new JSONObject();
            cmd.put("type", "notification");
            cmd.put("title", title);
            cmd.put("message", message);
            cmd.put("icon", data != null ? data.optString("icon", "\uE88E") : "\uE88E");
            cmd.put("duration", extractNotificationDuration(data));
            listener.onCommand(cmd);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to map push notification payload", e);
        }
    }

    /**
     * Recognizes three command forms in order: a nested rusty_command object, a data object with a
     * "command" key (its value fills a missing "type"), or data whose type is one of the known
     * command types. Returns copies so the listener can modify them.
     */
    private JSONObject extractCommandFromPushPayload(JSONObject eventWrapper, JSONObject data) {
        if (data == null) return null;

        JSONObject nested = data.optJSONObject("rusty_command");
        if (nested != null) return copyJson(nested);

        if (data.has("command")) {
            JSONObject normalized = copyJson(data);
            String command = normalized.optString("command", "");
            if (!command.isEmpty() && normalized.optString("type", "").isEmpty()) {
                try {
                    normalized.put("type", command);
                } catch (JSONException ignored) {
                }
            }
            return normalized;
        }

        String type = data.optString("type", "");
        if (isKnownCommandType(type)) return copyJson(data);
        return null;
    }

    /**
     * Case-insensitive, so "Set_Brightness" also counts as a known command.
     */
    private boolean isKnownCommandType(String type) {
        return "notification".equalsIgnoreCase(type)
                || "change_tab".equalsIgnoreCase(type)
                || "set_tab".equalsIgnoreCase(type)
                || "set_config".equalsIgnoreCase(type)
                || "reload_config".equalsIgnoreCase(type)
                || "set_brightness".equalsIgnoreCase(type)
                || "start_conversation".equalsIgnoreCase(type);
    }

    /**
     * Deep copy by serializing and reparsing; returns null if reparsing fails.
     */
    private JSONObject copyJson(JSONObject source) {
        if (source == null) return null;
        try {
            return new JSONObject(source.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Failed to copy JSON object", e);
            return null;
        }
    }

    private String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * First positive value wins in order duration_ms, duration, timeout; e.g. {"duration": 5,
     * "timeout": 9} yields 5, and no positive field yields the timeout value or 0.
     */
    private int extractNotificationDuration(JSONObject data) {
        if (data == null) return 0;

        int durationMs = data.optInt("duration_ms", 0);
        if (durationMs > 0) return durationMs;

        int duration = data.optInt("duration", 0);
        if (duration > 0) return duration;

        return data.optInt("timeout", 0);
    }

    /**
     * The reply is handled by the successful-result branch of handleMessage, which reports each
     * state through onStateChanged.
     */
    private void fetchInitialStates() {
        try {
            JSONObject msg = new JSONObject();
            msg.put("id", messageId.getAndIncrement());
            msg.put("type", "get_states");
            sendSocketMessage(msg.toString(), true);
        } catch (JSONException ignored) {
        }
    }

    public void callService(String domain, String service, String entityId) {
        callService(domain, service, entityId, null);
    }

    /**
     * Integration mode sends an entity_action with entity, service and data, without the domain,
     * and drops it when offline. Legacy mode builds a call_service frame with an optional target
     * and routes it through the bounded queue, so it can survive a reconnect.
     */
    public void callService(String domain, String service, String entityId, JSONObject dataObj) {
        try {
            if (integrationMode) {
                JSONObject payload = new JSONObject();
                payload.put("entity_id", entityId);
                payload.put("service", service);
                payload.put("data", dataObj == null ? new JSONObject() : dataObj);
                if (!sendIntegrationEnvelope("entity_action", payload, null, 0)) {
                    Log.w(TAG, "Dropping action while device channel is offline");
                }
                return;
            }
            JSONObject msg = new JSONObject();
            msg.put("id", messageId.getAndIncrement());
            msg.put("type", "call_service");
            msg.put("domain", domain);
            msg.put("service", service);
            if (dataObj != null) msg.put("service_data", dataObj);

            if (entityId != null) {
                JSONObject target = new JSONObject();
                target.put("entity_id", entityId);
                msg.put("target", target);
            }

            Log.d(TAG, "callService " + domain + "/" + service
                    + " target=" + entityId
                    + " data=" + (dataObj != null ? dataObj.toString() : "{}"));
            sendOrQueueCommand(msg.toString());
        } catch (JSONException ignored) {
        }
    }

    // HTTP helper methods.

    public String getAccessToken() { return integrationMode ? "" : prefs.getString("ha_token", ""); }

    /**
     * Opens an extra standard-API socket on the stream client after making sure the token is
     * fresh; the caller's listener must perform the auth handshake itself. Blocks while a refresh
     * runs.
     */
    public WebSocket openAuxiliaryWebSocket(WebSocketListener listener) {
        refreshAccessTokenIfNeeded(false);
        String wsUrl = baseUrl.replace("http://", "ws://")
                .replace("https://", "wss://") + "/api/websocket";
        return streamWebSocketClient.newWebSocket(new Request.Builder().url(wsUrl).build(), listener);
    }

    public String resolveUrl(String url) { return resolveUrl(url, false); }

    /**
     * Relative paths are joined to the base URL with exactly one slash, e.g. "api/x" becomes base
     * + "/api/x". With appendAccessToken a token parameter is added unless one is present, using
     * "&" when a query already exists.
     */
    public String resolveUrl(String url, boolean appendAccessToken) {
        if (url == null || url.isEmpty()) return "";
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = baseUrl + (url.startsWith("/") ? url : "/" + url);
        }
        if (appendAccessToken) {
            String token = getAccessToken();
            if (!token.isEmpty() && !url.contains("access_token=")) {
                url += (url.contains("?") ? "&" : "?") + "access_token=" + token;
            }
        }
        return url;
    }

    /**
     * True only when scheme, host and port all match the configured server; relative paths resolve
     * against the base URL and so always match.
     */
    public boolean isHomeAssistantUrl(String url) {
        HttpUrl resolved = HttpUrl.parse(resolveUrl(url));
        HttpUrl configured = HttpUrl.parse(baseUrl);
        return resolved != null && configured != null
                && resolved.host().equalsIgnoreCase(configured.host())
                && resolved.port() == configured.port()
                && resolved.scheme().equalsIgnoreCase(configured.scheme());
    }

    /**
     * Does nothing while an attempt is running; otherwise starts a fresh connection, which also
     * turns maintainConnection back on.
     */
    public void ensureConnected() {
        synchronized (connectionLock) {
            if (maintainConnection && activeAttempt != null) return;
        }
        connect();
    }

    /**
     * Streams the body into the destination, overwriting it, and posts results to the main thread.
     * Any failure, including a non-2xx status, deletes the destination file.
     */
    public void downloadAuthenticated(
            String urlOrPath, final File destination, final DownloadCallback callback) {
        if (destination == null) {
            if (callback != null) {
                mainHandler.post(() -> callback.onError(new IOException("Download target is missing")));
            }
            return;
        }

        Request request;
        try {
            // An unparsable URL makes the Request builder throw, which is reported through the
            // callback instead of escaping to the caller.
            request = new Request.Builder().url(resolveUrl(urlOrPath)).build();
        } catch (Exception e) {
            if (callback != null) mainHandler.post(() -> callback.onError(e));
            return;
        }

        authClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                destination.delete();
                if (callback != null) mainHandler.post(() -> callback.onError(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response ignored = response) {
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new IOException("HTTP " + response.code());
                    }
                    try (InputStream input = response.body().byteStream();
                         FileOutputStream output = new FileOutputStream(destination, false)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = input.read(buffer)) >= 0) {
                            // Zero-length reads are skipped; the loop ends only when read returns
                            // -1.
                            if (read > 0) output.write(buffer, 0, read);
                        }
                    }
                    if (callback != null) mainHandler.post(() -> callback.onDownloaded(destination));
                } catch (Exception e) {
                    destination.delete();
                    if (callback != null) mainHandler.post(() -> callback.onError(e));
                }
            }
        });
    }

    /**
     * Decodes on the OkHttp thread and posts the bitmap to the main thread. With a positive target
     * width the bounds are read first to pick a sample size: 4000 px wide at target 1000 gives 4,
     * 1500 px gives round(1.5) = 2, and anything up to the target gives 1.
     */
    public void fetchImage(String urlOrPath, int targetWidth, final ImageCallback callback) {
        Request request = new Request.Builder().url(resolveUrl(urlOrPath)).build();
        authClient.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                if (callback != null) mainHandler.post(() -> callback.onError(e));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    byte[] imageData = response.body().bytes();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 halves memory per pixel compared with ARGB_8888 and drops alpha.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    if (targetWidth > 0) {
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
                        int roughSampleSize = (options.outWidth > targetWidth)
                                ? Math.round((float) options.outWidth / targetWidth) : 1;
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = roughSampleSize;
                    }
                    Bitmap bitmap = BitmapFactory.decodeByteArray(
                            imageData, 0, imageData.length, options);
                    if (callback != null && bitmap != null) {
                        mainHandler.post(() -> callback.onImageLoaded(bitmap));
                    } else if (callback != null) {
                        mainHandler.post(() -> callback.onError(new IOException("Decode Null")));
                    }
                } else {
                    response.close();
                    if (callback != null) {
                        mainHandler.post(() -> callback.onError(new IOException("HTTP " + response.code())));
                    }
                }
            }
        });
    }

    /**
     * Integration mode returns the last acknowledged configuration cached in preferences and
     * errors when none exists; legacy mode fetches /api/config through authClient.
     */
    public void fetchConfiguration(final JsonCallback callback) {
        if (integrationMode) {
            try {
                String cached = prefs.getString(
                        "last_known_config", "");
                if (cached.isEmpty()) {
                    throw new IOException("No acknowledged configuration cached");
                }
                JSONObject config = new JSONObject(cached);
                if (callback != null) mainHandler.post(() -> callback.onResult(config));
            } catch (Exception e) {
                if (callback != null) mainHandler.post(() -> callback.onError(e));
            }
            return;
        }
        Request request = new Request.Builder().url(baseUrl + "/api/config").build();
        authClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) mainHandler.post(() -> callback.onError(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response ignored = response) {
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new IOException("HTTP " + response.code());
                    }
                    JSONObject config = new JSONObject(response.body().string());
                    if (callback != null) mainHandler.post(() -> callback.onResult(config));
                } catch (Exception e) {
                    if (callback != null) mainHandler.post(() -> callback.onError(e));
                }
            }
        });
    }

    /**
     * The forecast type defaults to "daily". Integration mode asks over the device channel; legacy
     * mode calls the weather.get_forecasts service with return_response and passes the whole
     * response object to the callback.
     */
    public void fetchWeatherForecast(
            String entityId, String type, final JsonCallback callback) {
        if (integrationMode) {
            try {
                JSONObject payload = new JSONObject();
                payload.put("entity_id", entityId);
                payload.put("forecast_type", type == null || type.isEmpty()
                        ? "daily" : type);
                sendIntegrationRequest("weather_forecast", payload,
                        new IntegrationResultCallback() {
                            @Override public void onResult(JSONObject result) {
                                if (callback != null) callback.onResult(result);
                            }

                            @Override public void onError(String error) {
                                if (callback != null) {
                                    callback.onError(new IOException(error));
                                }
                            }
                        });
            } catch (JSONException e) {
                if (callback != null) mainHandler.post(() -> callback.onError(e));
            }
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("entity_id", entityId);
            body.put("type", type == null || type.isEmpty() ? "daily" : type);
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    body.toString());
            Request request = new Request.Builder()
                    .url(baseUrl + "/api/services/weather/get_forecasts?return_response")
                    .post(requestBody)
                    .build();
            authClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (callback != null) mainHandler.post(() -> callback.onError(e));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try (Response ignored = response) {
                        if (!response.isSuccessful() || response.body() == null) {
                            throw new IOException("HTTP " + response.code());
                        }
                        JSONObject result = new JSONObject(response.body().string());
                        if (callback != null) mainHandler.post(() -> callback.onResult(result));
                    } catch (Exception e) {
                        if (callback != null) mainHandler.post(() -> callback.onError(e));
                    }
                }
            });
        } catch (Exception e) {
            if (callback != null) mainHandler.post(() -> callback.onError(e));
        }
    }

    /**
     * Covers the last 24 hours ending now.
     */
    public void fetchHistory(String entityId, HistoryCallback callback) {
        long now = System.currentTimeMillis();
        fetchHistory(entityId, now - 24L * 60L * 60L * 1000L, now, callback);
    }

    public void fetchHistory(
            String entityId, long startEpochMs, long endEpochMs,
            HistoryCallback callback) {
        // A non-positive end means now, and the start is moved back so the range is at least one
        // minute. Example: end 1,000,000 and start 980,000 become start 940,000.
        long safeEndEpochMs = endEpochMs > 0L ? endEpochMs : System.currentTimeMillis();
        long safeStartEpochMs = Math.min(startEpochMs, safeEndEpochMs - 60_000L);

        // Both bounds are formatted in UTC with whole-second precision, as accepted by the history
        // endpoint.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String startTimeStr = sdf.format(new Date(safeStartEpochMs));
        String endTimeStr = sdf.format(new Date(safeEndEpochMs));

        if (integrationMode) {
            try {
                JSONObject payload = new JSONObject();
                payload.put("entity_id", entityId);
                payload.put("start", startTimeStr);
                payload.put("end", endTimeStr);
                sendIntegrationRequest("history", payload,
                        new IntegrationResultCallback() {
                            @Override public void onResult(JSONObject result) {
                                if (callback == null) return;
                                JSONArray history = result.optJSONArray("history");
                                callback.onHistory(
                                        history == null ? new JSONArray() : history);
                            }

                            @Override public void onError(String error) {
                                if (callback != null) {
                                    callback.onError(new IOException(error));
                                }
                            }
                        });
            } catch (JSONException e) {
                if (callback != null) mainHandler.post(() -> callback.onError(e));
            }
            return;
        }
        // baseUrl has already lost its trailing slash in the constructor, so this trim normally
        // changes nothing.
        String rawBaseUrl = baseUrl.endsWith("/")
                ? baseUrl.substring(0, baseUrl.length() - 1)
                : baseUrl;
        HttpUrl httpUrl = HttpUrl.parse(rawBaseUrl + "/api/history/period/" + startTimeStr);
        if (httpUrl == null) {
            if (callback != null) mainHandler.post(() -> callback.onError(new IOException("Invalid Home Assistant history URL")));
            return;
        }

        // minimal_response and no_attributes are added as flags without values.
        HttpUrl finalUrl = httpUrl.newBuilder()
                .addQueryParameter("end_time", endTimeStr)
                .addQueryParameter("filter_entity_id", entityId)
                .addQueryParameter("minimal_response", null)
                .addQueryParameter("no_attributes", null)
                .build();

        Request request = new Request.Builder().url(finalUrl).build();
        authClient.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                if (callback != null) mainHandler.post(() -> callback.onError(e));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        final JSONArray jsonArray = new JSONArray(response.body().string());
                        if (callback != null) mainHandler.post(() -> callback.onHistory(jsonArray));
                    } catch (Exception e) {
                        if (callback != null) mainHandler.post(() -> callback.onError(e));
                    }
                } else {
                    response.close();
                    if (callback != null) {
                        mainHandler.post(() -> callback.onError(new IOException("HTTP " + response.code())));
                    }
                }
            }
        });
    }

    // Lifecycle.
    public void disconnect() {
        // Stops maintaining the connection and bumps the generation so every pending callback and
        // reconnect is ignored, then clears the queue and pending requests. Quitting the
        // connection thread means heartbeats and delayed reconnects posted later on this instance
        // never run.
        WebSocket socketToClose;
        synchronized (connectionLock) {
            maintainConnection = false;
            authenticated = false;
            pushNotificationChannelId = -1;
            pendingPingId = -1;
            pendingPingSentRealtimeMs = 0L;
            integrationHeartbeatPending = false;
            integrationHeartbeatSentRealtimeMs = 0L;
            resetCalendarSocketSubscriptions();
            connectionGeneration++;
            socketToClose = webSocket;
            webSocket = null;
            activeAttempt = null;
            queuedCommands.clear();
            integrationCallbacks.clear();
        }
        stopHeartbeat();
        stopConnectionAuthTimeout();
        stopNetworkMonitoring();
        connectionThread.quit();
        // The close happens after state is cleared, so its onClosed callback finds no active
        // attempt and does not reconnect.
        if (socketToClose != null) socketToClose.close(1000, "App closing");
    }

    public void forceReconnect() {
        Log.d(TAG, "Lifecycle forced reconnect");
        connect();
    }

    /**
     * Blocking registration with the mobile app endpoint; must run off the main thread. Requires a
     * device id and falls back to it as the name. On success the webhook id and registered
     * identity are stored and the push channel subscription is requested on the main thread.
     */
    public boolean registerDeviceSync() {
        String appId = "net.torravo.home.rustyhama";
        String appName = "RustyHAMA";
        String appVersion = "1.0";

        String deviceId = prefs.getString("ha_device_id", "");
        if (deviceId.isEmpty()) return false;
        String deviceName = prefs.getString("ha_display_name", "");
        if (deviceName == null || deviceName.isEmpty()) deviceName = deviceId;

        refreshAccessTokenIfNeeded(false);

        try {
            JSONObject registration = new JSONObject();
            registration.put("app_id", appId);
            registration.put("app_name", appName);
            registration.put("app_version", appVersion);
            registration.put("device_id", deviceId);
            registration.put("device_name", deviceName);
            registration.put("manufacturer", Build.MANUFACTURER);
            registration.put("model", Build.MODEL);
            registration.put("os_name", "Android");
            registration.put("os_version", Build.VERSION.RELEASE);
            registration.put("supports_encryption", false);
            registration.put("app_data", new JSONObject().put("push_websocket_channel", true));

            String token = prefs.getString("ha_token", "");
            // Uses baseClient with an explicit bearer header, so the interceptor's extra headers
            // are not added here.
            Request request = new Request.Builder()
                    .url(baseUrl + "/api/mobile_app/registrations")
                    .addHeader("Authorization", "Bearer " + token)
                    .post(RequestBody.create(
                            MediaType.parse("application/json"), registration.toString()))
                    .build();

            Response response = baseClient.newCall(request).execute();
            if (response.isSuccessful() && response.body() != null) {
                JSONObject respJson = new JSONObject(response.body().string());
                String webhookId = respJson.getString("webhook_id");
                prefs.edit()
                        .putString("ha_webhook_id", webhookId)
                        .putString("ha_registered_device_id", deviceId)
                        .putString("ha_registered_device_name", deviceName)
                        .putBoolean("ha_registered_push_websocket", true)
                        .apply();
                Log.d(TAG, "Device registered successfully");
                mainHandler.post(this::subscribeToPushNotifications);
                return true;
            }
            Log.e(TAG, "Registration failed: " + response.code());
            response.close();
        } catch (Exception e) {
            Log.e(TAG, "Registration error", e);
        }
        return false;
    }

    // Transport-level pings are disabled; liveness is tracked by the heartbeat.
    static long controlTransportPingIntervalSeconds() {
        return 0L;
    }

    // Accepts a sample unless it lags the expected server time by more than 2 s.
    static boolean isFreshServerClockSample(long expectedServerTimeMs, long sampleServerTimeMs) {
        return sampleServerTimeMs > 0L
                && (expectedServerTimeMs <= 0L || sampleServerTimeMs + 2000L >= expectedServerTimeMs);
    }

    /**
     * Always 0, which disables OkHttp transport pings on baseClient and everything derived from
     * it, in both modes.
     */
    static long transportPingIntervalSeconds(boolean integrationMode) {
        return 0L;
    }

    /**
     * Caller-held handle for one calendar range. Its fields are volatile because they are read on
     * socket threads and changed from the main thread; active stays false once unsubscribed.
     */
    public final class CalendarSubscription {
        private final String entityId;
        private volatile String start;
        private volatile String end;
        private final CalendarEventsCallback callback;
        /**
         * Legacy message id of the live socket subscription, or -1 when none exists.
         */
        private volatile int socketSubscriptionId = -1;
        private volatile boolean active = true;

        private CalendarSubscription(
                String entityId, String start, String end,
                CalendarEventsCallback callback) {
            this.entityId = entityId;
            this.start = start;
            this.end = end;
            this.callback = callback;
        }

        /**
         * Ignored when inactive, when either bound is null, or when the range is unchanged;
         * otherwise the range is stored at once and the old subscription is replaced on the main
         * thread.
         */
        public void updateRange(String start, String end) {
            if (!active || start == null || end == null
                    || (start.equals(this.start) && end.equals(this.end))) {
                return;
            }
            this.start = start;
            this.end = end;
            mainHandler.post(() -> resubscribeCalendar(this));
        }

        public void refresh() {
            if (active) mainHandler.post(() -> resubscribeCalendar(this));
        }

        /**
         * Marks the handle inactive before the socket unsubscribe is posted, so events or replies
         * arriving in between are no longer delivered to the callback.
         */
        public void unsubscribe() {
            if (!active) return;
            active = false;
            calendarSubscriptions.remove(this);
            mainHandler.post(() -> unsubscribeCalendarSocket(this));
        }
    }

    public interface CalendarEventsCallback {
        void onEvents(JSONArray events);
        void onError(String message);
    }

    public interface CalendarMutationCallback {
        void onSuccess();
        void onError(String message);
    }

    /**
     * Identity token for one connection attempt; callbacks compare it and its generation with the
     * current ones to tell whether they still own the connection.
     */
    private static final class ConnectionAttempt {
        final int generation;
        volatile WebSocket socket;

        ConnectionAttempt(int generation) {
            this.generation = generation;
        }
    }
}
