package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.net.ServerSocketFactory;

import okhttp3.CertificatePinner;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;

import static stubs.HaHouse.obj;

/**
 * Stands in for a Home Assistant server running the RustyHAMA companion integration, over HTTPS
 * on 127.0.0.1 with a self-signed certificate made at start: the pairing endpoint
 * (POST /api/rustyhama/v1/pair), the certificate probe (HEAD /) and the device control WebSocket
 * (/api/rustyhama/v1/device/ws). It hands out the dashboard config of dashboard.json and serves
 * the entities of states.json (held in HaHouse). Tests and a console drive it as the server:
 * push states, send commands, read what the device sent.
 */
public final class HaStandIn {
    static final String PAIR_PATH = "/api/rustyhama/v1/pair";
    static final String DEVICE_WS_PATH = "/api/rustyhama/v1/device/ws";
    static final String PROVIDERS_PATH = "/api/rustyhama/v1/device/providers/";

    private MockWebServer server = new MockWebServer();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private HeldCertificate certificate = newCertificate();
    private final String pairingCode = String.format(Locale.US, "%08d", random.nextInt(100_000_000));
    private final String qrToken = hex(16);
    private boolean codeUsed;
    private boolean qrTokenUsed;
    private final Map<String, String> credentials = new ConcurrentHashMap<>();
    private final Map<String, String[]> pendingRotations = new ConcurrentHashMap<>();
    private final HaHouse house = new HaHouse(new JSONArray(resource("states.json")));
    private JSONObject config = new JSONObject(resource("dashboard.json"));
    private long configRevision = 1;
    private volatile WebSocket device;
    private volatile String connectedDeviceId = "";
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    private final Map<String, Integer> awaited = new HashMap<>();
    private final MusicAssistantStandIn musicAssistant = new MusicAssistantStandIn();
    private final ImmichStandIn immich = new ImmichStandIn();
    private final MediaStandIn media = new MediaStandIn();
    private final AssistStandIn assist = new AssistStandIn((type, payload) -> send(type, payload, 0, null));

    private HaStandIn() throws Exception {
    }

    /** Starts on 127.0.0.1 (port 0 = any free port) and prints what a device needs to pair. */
    public static HaStandIn start(int port) throws Exception {
        HaStandIn standIn = new HaStandIn();
        standIn.listen(port);
        System.out.println("Home Assistant stand-in: " + standIn.url());
        System.out.println("  public key pin: " + standIn.publicKeyPin());
        System.out.println("  pairing code:   " + standIn.pairingCode());
        System.out.println("  QR payload:     " + standIn.qrPayload());
        return standIn;
    }

    private void listen(int port) throws IOException {
        server.setServerSocketFactory(new TrackingServerSocketFactory());
        server.useHttps(new HandshakeCertificates.Builder()
                .heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setProtocolNegotiationEnabled(false);
        server.setDispatcher(new HaDispatcher());
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    private static HeldCertificate newCertificate() {
        return new HeldCertificate.Builder()
                .commonName("Home Assistant stand-in")
                .addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName("localhost")
                .build();
    }

    /**
     * Goes down and comes back on the same port with a new certificate (key pair), as after a
     * certificate renewal; pairings, config and states are kept. Also starts it again after
     * shutdown().
     */
    public void restartWithNewCertificate() throws IOException {
        int port = server.getPort();
        shutdown();
        certificate = newCertificate();
        server = new MockWebServer();
        listen(port);
        System.out.println("[ha] restarted with public key pin " + publicKeyPin());
    }

    public String url() {
        return "https://127.0.0.1:" + server.getPort();
    }

    public String publicKeyPin() {
        return CertificatePinner.pin(certificate.certificate());
    }

    public String pairingCode() {
        return pairingCode;
    }

    public String qrToken() {
        return qrToken;
    }

    public String qrPayload() {
        return obj("url", url(), "qr_token", qrToken, "public_key_pin", publicKeyPin())
                .toString().replace("\\/", "/");
    }

    public synchronized JSONObject config() {
        return HaHouse.copy(config);
    }

    /** Music Assistant behind the provider proxy (binding provider_bindings.music_assistant). */
    public MusicAssistantStandIn musicAssistant() {
        return musicAssistant;
    }

    /** Immich behind the provider proxy (binding provider_bindings.immich). */
    public ImmichStandIn immich() {
        return immich;
    }

    /** Pictures under /local/ and the cameras. */
    public MediaStandIn media() {
        return media;
    }

    /** The Assist pipeline: device audio streams, its runs, text-to-speech files. */
    public AssistStandIn assist() {
        return assist;
    }

    public void shutdown() throws IOException {
        dropConnection();
        server.shutdown();
    }

    /** Stores the state (fresh timestamps, recorded for history) and pushes it to the device. */
    public void pushState(JSONObject state) {
        send("state", obj("state", house.store(state)), 0, null);
    }

    public JSONObject state(String entityId) {
        return house.get(entityId);
    }

    /**
     * Sends a command envelope with a fresh id; returns the id, or null when no device is
     * connected. A `configuration` replaces the held config (next revision); a
     * `rotate_credential` (a credential is made if the payload has none) takes effect when the
     * device acknowledges it.
     */
    public String sendCommand(String type, JSONObject payload) {
        String id = UUID.randomUUID().toString();
        JSONObject body = payload == null ? new JSONObject() : HaHouse.copy(payload);
        long revision = 0;
        if (type.equals("configuration") && body.optJSONObject("config") != null) {
            synchronized (this) {
                config = HaHouse.copy(body.optJSONObject("config"));
                revision = ++configRevision;
            }
        }
        if (type.equals("rotate_credential")) {
            if (body.optString("credential").isEmpty()) HaHouse.put(body, "credential", hex(24));
            pendingRotations.put(id, new String[]{connectedDeviceId, body.optString("credential")});
        }
        return send(type, body, revision, id) ? id : null;
    }

    /** Envelopes of that type received from the device (and the `pair` request bodies). */
    public synchronized List<JSONObject> received(String type) {
        List<JSONObject> list = received.get(type);
        return list == null ? new ArrayList<JSONObject>() : new ArrayList<>(list);
    }

    /** Waits for the first envelope of that type not returned by an earlier await; null on timeout. */
    public synchronized JSONObject await(String type, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            List<JSONObject> list = received.get(type);
            int next = awaited.containsKey(type) ? awaited.get(type) : 0;
            if (list != null && list.size() > next) {
                awaited.put(type, next + 1);
                return list.get(next);
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            try {
                wait(left);
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    /** Cuts every open connection, as a network drop would; the app then reconnects. */
    public void dropConnection() {
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        sockets.clear();
    }

    private synchronized void record(String type, JSONObject envelope) {
        List<JSONObject> list = received.get(type);
        if (list == null) received.put(type, list = new ArrayList<>());
        list.add(envelope);
        notifyAll();
    }

    private boolean send(String type, JSONObject payload, long revision, String id) {
        WebSocket socket = device;
        if (socket == null) {
            System.out.println("[ha] no device connected, not sent: " + type);
            return false;
        }
        return socket.send(obj("version", 1, "id", id == null ? UUID.randomUUID().toString() : id,
                "type", type, "timestamp", HaHouse.iso(System.currentTimeMillis()),
                "revision", revision, "payload", payload).toString());
    }

    private MockResponse pair(RecordedRequest request) {
        JSONObject body;
        try {
            body = new JSONObject(request.getBody().readUtf8());
        } catch (Exception e) {
            return json(400, obj("error", "invalid_request", "message", "Body is not JSON"));
        }
        String code = body.optString("code"), token = body.optString("qr_token");
        synchronized (this) {
            if (!codeUsed && code.equals(pairingCode)) {
                codeUsed = true;
            } else if (!qrTokenUsed && token.equals(qrToken)) {
                qrTokenUsed = true;
            } else {
                return json(403, obj("error", "invalid_code",
                        "message", "Pairing code is invalid or already used"));
            }
        }
        String deviceId = "rustyhama_" + hex(6);
        String credential = hex(24);
        credentials.put(deviceId, credential);
        record("pair", obj("type", "pair", "payload", body));
        System.out.println("[ha] paired " + deviceId + " (" + body.optString("model") + ")");
        synchronized (this) {
            return json(200, obj("device_id", deviceId, "credential", credential,
                    "config", config, "config_revision", configRevision));
        }
    }

    private String authorizedDevice(String header) {
        if (header == null || !header.startsWith("RustyHAMA ") || !header.contains(".")) return null;
        String[] parts = header.substring("RustyHAMA ".length()).split("\\.", 2);
        return parts[1].equals(credentials.get(parts[0])) ? parts[0] : null;
    }

    private void handle(WebSocket socket, String text) {
        JSONObject envelope;
        try {
            envelope = new JSONObject(text);
        } catch (Exception e) {
            System.out.println("[ha] unreadable frame: " + text);
            return;
        }
        String type = envelope.optString("type");
        JSONObject payload = envelope.optJSONObject("payload");
        if (payload == null) payload = new JSONObject();
        if (!type.equals("heartbeat")) System.out.println("[ha] <- " + type + " " + payload);
        switch (type) {
            case "heartbeat":
                send("heartbeat_ack", new JSONObject(), 0, null);
                break;
            case "entity_action": {
                JSONObject state = house.apply(payload.optString("entity_id"),
                        payload.optString("service"), payload.optJSONObject("data"));
                if (state != null) send("state", obj("state", state), 0, null);
                break;
            }
            case "command_ack": {
                String[] rotation = pendingRotations.remove(envelope.optString("id"));
                if (rotation != null && payload.optBoolean("success")) {
                    credentials.put(rotation[0], rotation[1]);
                }
                break;
            }
            case "assist_start":
                assist.start(payload);
                break;
            case "history": case "weather_forecast": case "calendar_events":
            case "calendar_create": case "calendar_update": case "calendar_delete": {
                JSONObject reply;
                try {
                    reply = obj("success", true, "result", house.request(type, payload));
                } catch (IllegalArgumentException e) {
                    reply = obj("success", false, "error", e.getMessage());
                }
                send("request_result", reply, 0, envelope.optString("id"));
                break;
            }
            default:
                break;
        }
        record(type, envelope);
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder text = new StringBuilder();
        for (byte value : data) text.append(String.format(Locale.US, "%02x", value & 0xff));
        return text.toString();
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = HaStandIn.class.getResourceAsStream("/stubs/" + name)) {
            if (in == null) throw new IOException("missing resource /stubs/" + name);
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private final class HaDispatcher extends Dispatcher {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            String path = request.getRequestUrl().encodedPath();
            if (request.getMethod().equals("HEAD") && path.equals("/")) {
                return new MockResponse().setResponseCode(200);
            }
            if (request.getMethod().equals("POST") && path.equals(PAIR_PATH)) {
                return pair(request);
            }
            if (path.equals(DEVICE_WS_PATH)) {
                String deviceId = authorizedDevice(request.getHeader("Authorization"));
                if (deviceId == null) {
                    return json(401, obj("error", "unauthorized", "message", "Unknown device or credential"));
                }
                return new MockResponse().withWebSocketUpgrade(new DeviceChannel(deviceId));
            }
            if (path.startsWith(AssistStandIn.STREAMS_PATH)) {
                if (authorizedDevice(request.getHeader("Authorization")) == null) {
                    return json(401, obj("error", "unauthorized", "message", "Unknown device or credential"));
                }
                return new MockResponse().withWebSocketUpgrade(
                        assist.stream(path.substring(AssistStandIn.STREAMS_PATH.length())));
            }
            if (path.startsWith(AssistStandIn.TTS_PATH)) {
                return assist.dispatch(request, path);
            }
            if (path.startsWith(PROVIDERS_PATH)) {
                return provider(request, path.substring(PROVIDERS_PATH.length()));
            }
            if (path.startsWith("/api/camera_proxy") || path.startsWith("/local/")) {
                // A camera whose entity is unavailable serves no image, as Home Assistant's camera proxy does.
                JSONObject camera = house.get(path.substring(path.lastIndexOf('/') + 1));
                if (camera != null && "unavailable".equals(camera.optString("state"))) {
                    return json(503, obj("error", "unavailable", "message", "Camera is unavailable"));
                }
                return media.dispatch(request, path);
            }
            return json(404, obj("error", "not_found", "message", "No such endpoint: " + path));
        }

        /** <binding>/music_assistant/… or <binding>/immich/…, for a paired device and a bound provider. */
        private MockResponse provider(RecordedRequest request, String rest) {
            if (authorizedDevice(request.getHeader("Authorization")) == null) {
                return json(401, obj("error", "unauthorized", "message", "Unknown device or credential"));
            }
            int slash = rest.indexOf('/');
            String binding = slash < 0 ? rest : rest.substring(0, slash);
            String sub = slash < 0 ? "" : rest.substring(slash);
            JSONObject bindings = config().optJSONObject("provider_bindings");
            if (bindings != null && sub.startsWith("/music_assistant")
                    && binding.equals(bindings.optString("music_assistant"))) {
                return musicAssistant.dispatch(request, sub.substring("/music_assistant".length()));
            }
            if (bindings != null && sub.startsWith("/immich") && binding.equals(bindings.optString("immich"))) {
                return immich.dispatch(request, sub.substring("/immich".length()));
            }
            return json(404, obj("error", "not_found", "message", "No provider binding " + binding));
        }
    }

    private final class DeviceChannel extends WebSocketListener {
        private final String deviceId;

        DeviceChannel(String deviceId) {
            this.deviceId = deviceId;
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            device = socket;
            connectedDeviceId = deviceId;
            System.out.println("[ha] device connected: " + deviceId);
            long revision;
            JSONObject hello;
            synchronized (HaStandIn.this) {
                revision = configRevision;
                hello = obj("config", HaHouse.copy(config));
            }
            send("hello", hello, revision, null);
            send("states", obj("states", house.all()), 0, null);
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            handle(socket, text);
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            gone(socket);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable error, Response response) {
            gone(socket);
        }

        private void gone(WebSocket socket) {
            if (device != socket) return;
            device = null;
            System.out.println("[ha] device disconnected: " + deviceId);
        }
    }

    /** Keeps the accepted sockets so that dropConnection can cut them. */
    private final class TrackingServerSocketFactory extends ServerSocketFactory {
        @Override
        public ServerSocket createServerSocket() throws IOException {
            return new ServerSocket() {
                // Always, so that restartWithNewCertificate can listen again on the same port.
                @Override
                public void setReuseAddress(boolean on) throws SocketException {
                    super.setReuseAddress(true);
                }

                @Override
                public Socket accept() throws IOException {
                    Socket socket = super.accept();
                    sockets.add(socket);
                    return socket;
                }
            };
        }

        @Override
        public ServerSocket createServerSocket(int port) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public ServerSocket createServerSocket(int port, int backlog) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public ServerSocket createServerSocket(int port, int backlog, InetAddress address)
                throws IOException {
            throw new UnsupportedOperationException();
        }
    }

    /** Runs on its own: port from the first argument or -Dha.port (0 = any free port). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("ha.port", 0);
        HaStandIn standIn = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                standIn.shutdown();
            } catch (IOException ignored) {
            }
        }));
        new CountDownLatch(1).await();
    }
}
