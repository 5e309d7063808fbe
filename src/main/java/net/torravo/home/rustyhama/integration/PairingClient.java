/*
 * Pairs this device with a Home Assistant server by POSTing a JSON description of the device
 * (model, versions, the capabilities built by collectCapabilities, and the caller's display
 * object) to the pairing endpoint of an HTTPS URL, with results delivered through CallbackHandler.
 * clientForPin picks the OkHttp builder, applies the DNS override and, unless self-signed
 * certificates are allowed, a public-key pin. When the TLS handshake fails with self-signed off
 * and no pin, probeCertificate captures the server's leaf certificate and reports its fingerprint
 * and pin through onCertificateRequired, so the caller can confirm it and call pair again with
 * that pin.
 */
package net.torravo.home.rustyhama.integration;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.torravo.home.rustyhama.BuildConfig;
import net.torravo.home.rustyhama.SessionStore;
import net.torravo.home.rustyhama.ha.HaConnectionOptions;
import net.torravo.home.rustyhama.ha.UnsafeOkHttpClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PairingClient {
    /**
     * Network outcomes arrive on OkHttp's callback threads; onCertificateRequired is reached only
     * through probeCertificate.
     */
    public interface CallbackHandler {
        void onPaired(JSONObject pairing);
        void onCertificateRequired(String sha256Fingerprint, String publicKeyPin);
        void onError(String message);
    }

    /**
     * Application context, used for the privacy-lock lookups and the sensor service; it outlives
     * any Activity passed to the constructor.
     */
    private final Context context;

    public PairingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void pair(String haUrl, String preferredConnectHost, boolean allowSelfSigned,
                     String pairingCode, String qrToken, String trustedPin,
                     JSONObject display, CallbackHandler callback) {
        String normalized = normalizeHttps(haUrl);
        if (normalized == null) {
            callback.onError("Only HTTPS Home Assistant URLs are allowed");
            return;
        }
        try {
            JSONObject capabilities = collectCapabilities();
            JSONObject body = new JSONObject();
            // Code and QR token are each sent only when non-empty, so a request may carry both,
            // one or neither.
            if (pairingCode != null && !pairingCode.isEmpty()) {
                body.put("code", pairingCode);
            }
            if (qrToken != null && !qrToken.isEmpty()) {
                body.put("qr_token", qrToken);
            }
            body.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            body.put("app_version", BuildConfig.VERSION_NAME);
            body.put("android_version", Build.VERSION.RELEASE);
            body.put("capabilities", capabilities);
            // With org.json, putting a null display removes the key, so a null display is simply
            // left out of the body.
            body.put("display", display);

            // Building the client can throw while setting up the pinned SSL context; that lands in
            // the outer catch as onError.
            OkHttpClient client = clientForPin(normalized, preferredConnectHost, trustedPin, allowSelfSigned);
            Request request = new Request.Builder()
                    .url(normalized + "/api/rustyhama/v1/pair")
                    .post(RequestBody.create(
                            MediaType.parse("application/json"), body.toString()))
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    // Without a pin, a TLS failure means the server's certificate must be confirmed first.
                    if (!allowSelfSigned && !isPublicKeyPin(trustedPin)
                            && isCertificateError(e)) {
                        probeCertificate(normalized, preferredConnectHost, callback);
                    } else {
                        // With a valid pin set, a mismatched key also ends here, carrying the
                        // "public key changed" failure raised by the pinning trust manager.
                        callback.onError(e.getMessage());
                    }
                }
                @Override public void onResponse(Call call, Response response)
                        throws IOException {
                    // The body can be read only once, so it is read before the status check; a
                    // null body counts as empty and the raw text goes into the HTTP error message.
                    String responseBody = response.body() == null ? ""
                            : response.body().string();
                    if (!response.isSuccessful()) {
                        callback.onError("Pairing failed (HTTP " + response.code()
                                + "): " + responseBody);
                        return;
                    }
                    try {
                        // An empty or non-JSON success body makes the JSONObject constructor
                        // throw, which is reported as an invalid response.
                        callback.onPaired(new JSONObject(responseBody));
                    } catch (Exception parseError) {
                        callback.onError("Invalid pairing response");
                    }
                }
            });
        } catch (Exception e) {
            // Catches synchronous failures from building the JSON body or the client, before any
            // request is sent.
            callback.onError(e.getMessage());
        }
    }

    /**
     * Keys are added in order and any exception is swallowed, so a failure part-way returns the
     * keys filled so far rather than failing pairing.
     */
    public JSONObject collectCapabilities() {
        JSONObject capabilities = new JSONObject();
        try {
            capabilities.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            capabilities.put("android_api", Build.VERSION.SDK_INT);
            // Read once so every camera's locally_blocked flag and privacy_locks.camera always
            // agree.
            boolean cameraBlocked = SessionStore.isCameraPrivacyLocked(context);
            capabilities.put("cameras", availableCameras(cameraBlocked));
            capabilities.put("sensors", availableSensors());
            JSONObject privacy = new JSONObject();
            privacy.put("camera", cameraBlocked);
            privacy.put("voice_assist", SessionStore.isVoicePrivacyLocked(context));
            capabilities.put("privacy_locks", privacy);
            capabilities.put("protocol_version", 1);
        } catch (Exception ignored) {
        }
        return capabilities;
    }

    private OkHttpClient clientForPin(String trustedUrl, String preferredConnectHost,
                                      String pin, boolean allowSelfSigned) throws Exception {
        // Uses the UnsafeOkHttpClient builder below API 21 or whenever self-signed certificates
        // are allowed; otherwise a plain OkHttp builder.
        OkHttpClient.Builder builder = shouldUseLegacyTlsStack(Build.VERSION.SDK_INT, allowSelfSigned)
                ? UnsafeOkHttpClient.getClient(allowSelfSigned)
                : new OkHttpClient.Builder();
        HaConnectionOptions.applyDnsOverride(builder, trustedUrl, preferredConnectHost);
        // With self-signed allowed the pin is ignored; otherwise a non-pin string leaves the
        // builder's default trust in place.
        if (!allowSelfSigned) applyCertificatePin(builder, pin);
        return builder.build();
    }

    /**
     * For a valid pin, swaps in a socket factory whose trust manager accepts a chain only when its
     * first certificate's public-key pin matches; returns the same builder so calls can chain.
     */
    public static OkHttpClient.Builder applyCertificatePin(
            OkHttpClient.Builder builder, String pin) throws Exception {
        if (!isPublicKeyPin(pin)) return builder;
        X509TrustManager trustManager = publicKeyPinTrust(pin);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        return builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                .hostnameVerifier((hostname, session) -> true);
    }

    /**
     * Sends a HEAD request to the server root just to complete a handshake; any HTTP response,
     * whatever its status, counts as success once a certificate was captured.
     */
    public static void probeCertificate(String trustedUrl, String preferredConnectHost,
                                        CallbackHandler callback) {
        try {
            // Accepts any certificate only to capture the one the server presents.
            final java.security.cert.X509Certificate[] certificate = new java.security.cert.X509Certificate[1];
            X509TrustManager capture = new X509TrustManager() {
                @Override public void checkClientTrusted(java.security.cert.X509Certificate[] chain,
                                                         String authType) {}
                @Override public void checkServerTrusted(java.security.cert.X509Certificate[] chain,
                                                         String authType) {
                    if (chain != null && chain.length > 0) certificate[0] = chain[0];
                }
                @Override public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return new java.security.cert.X509Certificate[0];
                }
            };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{capture}, new SecureRandom());
            OkHttpClient.Builder builder = UnsafeOkHttpClient.getClient(true);
            builder.sslSocketFactory(sslContext.getSocketFactory(), capture)
                    .hostnameVerifier((hostname, session) -> true)
                    .pingInterval(0, TimeUnit.SECONDS);
            HaConnectionOptions.applyDnsOverride(builder, trustedUrl, preferredConnectHost);
            OkHttpClient client = builder.build();
            client.newCall(new Request.Builder().url(trustedUrl + "/").head().build())
                    .enqueue(new Callback() {
                        @Override public void onFailure(Call call, IOException e) {
                            callback.onError(e.getMessage());
                        }
                        @Override public void onResponse(Call call, Response response) {
                            // Only the handshake matters, so the response is closed at once and
                            // its status never checked.
                            response.close();
                            if (certificate[0] == null) {
                                callback.onError("Certificate could not be read");
                                return;
                            }
                            callback.onCertificateRequired(
                                    fingerprint(certificate[0]),
                                    publicKeyPin(certificate[0]));
                        }
                    });
        } catch (Exception error) {
            callback.onError(error.getMessage());
        }
    }

    /**
     * The expected pin is trimmed once here; the comparison is exact and case-sensitive, as Base64
     * text is.
     */
    private static X509TrustManager publicKeyPinTrust(String expectedPin) {
        String normalizedExpected = normalizePublicKeyPin(expectedPin);
        return new X509TrustManager() {
            @Override public void checkClientTrusted(java.security.cert.X509Certificate[] chain,
                                                     String authType) {}
            @Override public void checkServerTrusted(java.security.cert.X509Certificate[] chain,
                                                     String authType)
                    throws java.security.cert.CertificateException {
                // An empty chain or a leaf with a different key fails the handshake, which pair
                // then reports through onError rather than probing again.
                if (chain == null || chain.length == 0
                        || !publicKeyPin(chain[0]).equals(normalizedExpected)) {
                    throw new java.security.cert.CertificateException(
                            "Home Assistant public key changed");
                }
            }
            @Override public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new java.security.cert.X509Certificate[0];
            }
        };
    }

    /**
     * SHA-256 over the whole DER-encoded certificate, printed as uppercase hex pairs joined by
     * colons: 32 bytes give 95 characters.
     */
    public static String fingerprint(java.security.cert.X509Certificate certificate) {
        try {
            byte[] hash = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(certificate.getEncoded());
            StringBuilder builder = new StringBuilder();
            for (byte value : hash) {
                if (builder.length() > 0) builder.append(':');
                // Masking with 0xff keeps a negative byte such as -1 printing as "FF" instead of a
                // sign-extended value.
                builder.append(String.format(Locale.US, "%02X", value & 0xff));
            }
            return builder.toString();
        } catch (Exception error) { return ""; }
    }

    /**
     * Hashes the encoded public key rather than the certificate, so the pin stays the same across
     * certificates that reuse a key; the Base64 hash is 44 characters.
     */
    public static String publicKeyPin(java.security.cert.X509Certificate certificate) {
        try {
            byte[] hash = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(certificate.getPublicKey().getEncoded());
            // Any failure returns an empty string, which isPublicKeyPin rejects.
            return "sha256/" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception error) { return ""; }
    }

    public static boolean isPublicKeyPin(String value) {
        // Rejects the bare prefix and short values but does not check the Base64; the value is not
        // trimmed, so a pin with a leading space is not treated as a pin.
        return value != null && value.startsWith("sha256/") && value.length() > 20;
    }

    private static String normalizePublicKeyPin(String value) {
        if (value == null) return "";
        return value.trim();
    }

    public static boolean isCertificateError(Throwable error) {
        // Walks the cause chain so a handshake exception wrapped inside another IOException still
        // counts.
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof javax.net.ssl.SSLHandshakeException
                    || current instanceof javax.net.ssl.SSLPeerUnverifiedException) {
                return true;
            }
        }
        return false;
    }

    private static String normalizeHttps(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        while (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
        // The scheme check ignores case, but the trimmed value is returned with its original case.
        if (!trimmed.toLowerCase(Locale.US).startsWith("https://")) return null;
        return trimmed;
    }

    /**
     * Uses the legacy Camera API; each id is the camera's index as a string, any facing other than
     * front is reported as back, and an exception stops the listing with the cameras found so far.
     */
    private static JSONArray availableCameras(boolean locallyBlocked) {
        JSONArray cameras = new JSONArray();
        try {
            int count = Camera.getNumberOfCameras();
            for (int index = 0; index < count; index++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(index, info);
                JSONObject camera = new JSONObject();
                camera.put("id", String.valueOf(index));
                camera.put("facing", info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                        ? "front" : "back");
                camera.put("enabled", true);
                camera.put("locally_blocked", locallyBlocked);
                cameras.put(camera);
            }
        } catch (Exception ignored) {
        }
        return cameras;
    }

    private JSONArray availableSensors() {
        JSONArray result = new JSONArray();
        try {
            SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (manager == null) return result;
            // Only the first sensor of each mapped type is listed, in getSensorList order;
            // duplicates and unmapped types are skipped.
            java.util.Set<String> reported = new java.util.HashSet<>();
            for (Sensor sensor : manager.getSensorList(Sensor.TYPE_ALL)) {
                String type = sensorType(sensor.getType());
                if (type == null || !reported.add(type)) continue;
                JSONObject item = new JSONObject();
                item.put("type", type);
                item.put("name", sensor.getName());
                result.put(item);
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Returns null for any type not listed, which makes availableSensors skip it.
     */
    private static String sensorType(int type) {
        switch (type) {
            case Sensor.TYPE_ACCELEROMETER: return "accelerometer";
            case Sensor.TYPE_MAGNETIC_FIELD: return "magnetic_field";
            case Sensor.TYPE_GYROSCOPE: return "gyroscope";
            case Sensor.TYPE_LIGHT: return "light";
            case Sensor.TYPE_PRESSURE: return "pressure";
            case Sensor.TYPE_PROXIMITY: return "proximity";
            case Sensor.TYPE_ROTATION_VECTOR: return "rotation";
            case Sensor.TYPE_RELATIVE_HUMIDITY: return "humidity";
            case Sensor.TYPE_AMBIENT_TEMPERATURE: return "temperature";
            case Sensor.TYPE_STEP_COUNTER: return "steps";
            default: return null;
        }
    }

    /**
     * True below LOLLIPOP (API 21) or whenever self-signed certificates are allowed; taking sdkInt
     * as a parameter lets any level be checked.
     */
    static boolean shouldUseLegacyTlsStack(int sdkInt, boolean allowSelfSigned) {
        return sdkInt < Build.VERSION_CODES.LOLLIPOP || allowSelfSigned;
    }
}
