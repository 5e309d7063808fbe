package net.torravo.home.rustyhama;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The one preferences file that holds the pairing, the connection settings, the tokens and the
 * local privacy locks. HaClient, LoginActivity and SettingsTab read it through getPrefs().
 */
public final class SessionStore {
    private static final String PREFS_NAME = "rustyhama_session";

    private SessionStore() {
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean hasPairedDevice(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return !prefs.getString("ha_url", "").isEmpty()
                && !prefs.getString("ha_device_id", "").isEmpty()
                && !prefs.getString("rustyhama_device_credential", "").isEmpty();
    }

    public static boolean savePairing(Context context, String url, String deviceId, String credential,
                                      String certificatePin, String connectHost, boolean ignoreSsl,
                                      JSONObject config, long configRevision) {
        SharedPreferences.Editor editor = getPrefs(context).edit()
                .putString("ha_url", url)
                .putString("ha_device_id", deviceId)
                .putString("ha_display_name", deviceId)
                .putString("rustyhama_device_credential", credential)
                .putString("rustyhama_certificate_pin", certificatePin == null ? "" : certificatePin)
                .putString("ha_connect_host", connectHost == null ? "" : connectHost)
                .putBoolean("ha_ignore_ssl", ignoreSsl)
                .putLong("last_known_config_revision", configRevision);
        if (config != null) editor.putString("last_known_config", config.toString());
        return editor.commit();
    }

    public static boolean rotateCredential(Context context, String credential) {
        return getPrefs(context).edit()
                .putString("rustyhama_device_credential", credential)
                .commit();
    }

    public static boolean saveTokens(Context context, String accessToken, String refreshToken,
                                     long expiresAtMs) {
        return getPrefs(context).edit()
                .putString("ha_token", accessToken)
                .putString("ha_refresh_token", refreshToken)
                .putLong("ha_token_expires_at", expiresAtMs)
                .commit();
    }

    public static boolean isCameraPrivacyLocked(Context context) {
        return getPrefs(context).getBoolean("privacy_lock_camera", false);
    }

    public static boolean isVoicePrivacyLocked(Context context) {
        return getPrefs(context).getBoolean("privacy_lock_voice", false);
    }

    public static boolean savePrivacyLocks(Context context, boolean camera, boolean voice) {
        return getPrefs(context).edit()
                .putBoolean("privacy_lock_camera", camera)
                .putBoolean("privacy_lock_voice", voice)
                .commit();
    }

    public static boolean saveConnectionInfo(Context context, String url, String deviceId,
                                             String displayName, boolean ignoreSsl, String connectHost) {
        return getPrefs(context).edit()
                .putString("ha_url", url)
                .putString("ha_device_id", deviceId)
                .putString("ha_display_name", displayName)
                .putBoolean("ha_ignore_ssl", ignoreSsl)
                .putString("ha_connect_host", connectHost == null ? "" : connectHost)
                .commit();
    }

    public static boolean saveCameraBridgeSecurity(Context context, boolean ssl, String username,
                                                   String password) {
        return getPrefs(context).edit()
                .putBoolean("camera_bridge_ssl", ssl)
                .putString("camera_bridge_username", username)
                .putString("camera_bridge_password", password)
                .commit();
    }
}
