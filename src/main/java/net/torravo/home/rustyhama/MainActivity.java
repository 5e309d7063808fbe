package net.torravo.home.rustyhama;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.torravo.home.rustyhama.ha.HaClient;
import net.torravo.home.rustyhama.ui.ActiveTabResolver;
import net.torravo.home.rustyhama.ui.DashboardBuilder;
import net.torravo.home.rustyhama.ui.LightDetailsPopup;
import net.torravo.home.rustyhama.ui.StatefulWidget;
import net.torravo.home.rustyhama.ui.UITheme;
import net.torravo.home.rustyhama.ui.VoiceAssistantButton;
import net.torravo.home.rustyhama.voice.HaVoiceAssistant;

import org.json.JSONObject;

/**
 * The dashboard: owns the HaClient, builds the server's configuration into a TabHost, keeps the
 * latest entity states and hands them to the registered widgets and observers, and runs the
 * device parts (telemetry, camera bridge, voice assistant) and the server's commands.
 */
public class MainActivity extends Activity implements HaClient.HaClientListener {
    private static final String TAG = "MainActivity";
    private static final int PERMISSION_REQUEST = 1;

    public interface StateObserver {
        void onStateChanged(String entityId, JSONObject state);
    }

    public interface VoiceAssistantStateObserver {
        void onVoiceAssistantStateChanged(String title, boolean listening, boolean error);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ConcurrentHashMap<String, JSONObject> latestStates = new ConcurrentHashMap<>();
    private final Map<String, List<WeakReference<View>>> widgets = new HashMap<>();
    private final List<StateObserver> stateObservers = new CopyOnWriteArrayList<>();
    private final List<VoiceAssistantStateObserver> voiceObservers = new CopyOnWriteArrayList<>();

    private SharedPreferences prefs;
    private TabHost tabHost;
    private HaClient haClient;
    private DeviceSensorReporter sensorReporter;
    private DeviceCameraBridge cameraBridge;
    private HaVoiceAssistant voiceAssistant;
    private LightDetailsPopup lightDetails;
    private JSONObject config;
    private String builtConfig = "";
    private String voiceTitle = "";
    private boolean voiceListening;
    private boolean voiceError;
    private boolean isResumedActivity;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = SessionStore.getPrefs(this);
        UITheme.initTypefaces(this);
        tabHost = createTabHost();
        setContentView(tabHost);
        haClient = new HaClient(this, prefs, this);
        sensorReporter = new DeviceSensorReporter(this, haClient);
        String stored = prefs.getString("last_known_config", "");
        if (!stored.isEmpty()) {
            try {
                applyConfiguration(new JSONObject(stored), null, 0);
            } catch (Exception e) {
                Log.e(TAG, "Stored configuration unusable", e);
            }
        }
        updateCameraBridge();
        requestDevicePermissions();
        haClient.connect();
        enableFullscreen();
    }

    private TabHost createTabHost() {
        TabHost host = new TabHost(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        TabWidget tabs = new TabWidget(this);
        tabs.setId(android.R.id.tabs);
        column.addView(tabs, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        FrameLayout content = new FrameLayout(this);
        content.setId(android.R.id.tabcontent);
        column.addView(content, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        host.addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        host.setup();
        return host;
    }

    private void requestDevicePermissions() {
        if (Build.VERSION.SDK_INT < 23) return;
        List<String> missing = new ArrayList<>();
        for (String permission : new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}) {
            if (!isPermitted(permission)) missing.add(permission);
        }
        if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST);
    }

    private boolean isPermitted(String permission) {
        return Build.VERSION.SDK_INT < 23
                || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        updateCameraBridge();
        updateVoiceAssistant();
    }

    // Configuration.

    private void applyConfiguration(JSONObject newConfig, String messageId, long revision) {
        try {
            if (newConfig == null) throw new IllegalArgumentException("configuration missing");
            String text = newConfig.toString();
            if (!text.equals(builtConfig)) {
                haClient.setEffectiveConfiguration(newConfig);
                I18n.configure(newConfig);
                UITheme.initTypefaces(this);
                synchronized (widgets) {
                    widgets.clear();
                }
                prefs.edit().putString("last_known_config", text).commit();
                DashboardBuilder.buildDashboard(this, newConfig, tabHost, haClient);
                int tab = ActiveTabResolver.resolve(newConfig);
                if (tab >= 0 && tab < tabHost.getTabWidget().getTabCount()) tabHost.setCurrentTab(tab);
                config = newConfig;
                builtConfig = text;
                updateVoiceAssistant();
            }
            if (messageId != null) haClient.acknowledgeConfiguration(messageId, revision, true, null);
        } catch (Exception e) {
            Log.e(TAG, "Configuration failed", e);
            if (messageId != null) {
                haClient.acknowledgeConfiguration(messageId, revision, false, String.valueOf(e.getMessage()));
            }
        }
    }

    // HaClient.HaClientListener; everything but onCertificatePinRequired and onConnectError may
    // arrive on a network thread.

    @Override
    public void onAuthenticated() {
        runOnUiThread(() -> {
            haClient.reportDisplay(this);
            sensorReporter.stopReporting();
            sensorReporter.startReporting();
        });
    }

    @Override
    public void onAuthFailed() {
        runOnUiThread(() -> {
            SessionStore.saveTokens(this, "", "", 0);
            Toast.makeText(this, I18n.tr("Session abgelaufen. Server, Geräte-ID und Anzeige-Name bleiben gespeichert."),
                    Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
    }

    @Override
    public void onStateChanged(String entityId, JSONObject newState) {
        if (entityId == null || newState == null) return;
        latestStates.put(entityId, newState);
        mainHandler.post(() -> dispatchState(entityId, newState));
    }

    @Override
    public void onCommand(JSONObject command) {
        if (command == null) return;
        runOnUiThread(() -> handleCommand(command));
    }

    @Override
    public void onConnectError(String message) {
        new AlertDialog.Builder(this)
                .setTitle(I18n.tr("Verbindung"))
                .setMessage(I18n.tr("Connection error: ") + message)
                .setNegativeButton(I18n.tr("Abbrechen"), null)
                .setPositiveButton(I18n.tr("Erneut versuchen"), (dialog, which) -> haClient.connect())
                .show();
    }

    @Override
    public void onCertificatePinRequired(String fingerprint, String pin) {
        new AlertDialog.Builder(this)
                .setTitle(I18n.tr("Home-Assistant-Schlüssel geändert"))
                .setMessage(I18n.tr("Die TLS-Verbindung wurde angehalten. Prüfe den neuen Zertifikats-Fingerprint, bevor der neue öffentliche Schlüssel gespeichert wird.")
                        + "\n\nSHA-256:\n" + fingerprint + "\n\n" + pin)
                .setNegativeButton(I18n.tr("Abbrechen"), null)
                .setPositiveButton(I18n.tr("Neuen Schlüssel bestätigen"), (dialog, which) -> {
                    prefs.edit().putString("rustyhama_certificate_pin", pin).commit();
                    // The pin is read only when a HaClient is made: start over with a new one.
                    recreate();
                })
                .show();
    }

    private void handleCommand(JSONObject command) {
        String type = command.optString("type", command.optString("command", ""));
        String messageId = command.optString("_message_id", "");
        switch (type) {
            case "configuration":
                applyConfiguration(command.optJSONObject("config"), messageId, command.optLong("_revision", 0));
                break;
            case "set_config":
                applyConfiguration(command.optJSONObject("config"), null, 0);
                break;
            case "reload_config":
                haClient.forceReconnect();
                break;
            case "notification":
                showNotification(command);
                break;
            case "change_tab":
            case "set_tab":
                selectTab(command.opt("tab"));
                break;
            case "set_brightness":
                DeviceCommandsReceiver.processCommand(this, getWindow(), command);
                break;
            case "start_conversation":
                if (voiceAssistant != null) {
                    voiceAssistant.startConversation(command.optString("start_message", ""),
                            command.optString("conversation_id", ""));
                }
                break;
            case "assist_event":
                if (voiceAssistant != null) voiceAssistant.handleSatelliteEvent(command);
                break;
            case "assist_announce":
                if (voiceAssistant != null) {
                    voiceAssistant.playAnnouncement(command.optString("media_id", ""), messageId);
                } else {
                    haClient.acknowledgeCommand(messageId, false, "voice_assistant_unavailable");
                }
                break;
            case "camera_snapshot":
                sendCameraSnapshot(command.optString("camera_id", "0"), messageId);
                break;
            default:
                Log.d(TAG, "Unhandled command " + type);
        }
    }

    private void showNotification(JSONObject command) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(command.optString("title", ""))
                .setMessage(command.optString("message", ""))
                .setPositiveButton(I18n.tr("Schließen"), null)
                .show();
        int duration = command.optInt("duration", 0);
        mainHandler.postDelayed(() -> {
            if (dialog.isShowing()) dialog.dismiss();
        }, duration > 0 ? duration : 10_000);
    }

    private void selectTab(Object tab) {
        if (config == null || tab == null) return;
        try {
            JSONObject runtime = new JSONObject().put("active_tab", tab);
            int index = ActiveTabResolver.resolve(new JSONObject()
                    .put("runtime", runtime).put("tabs", config.optJSONArray("tabs")));
            if (index >= 0 && index < tabHost.getTabWidget().getTabCount()) tabHost.setCurrentTab(index);
        } catch (Exception e) {
            Log.w(TAG, "Tab change failed", e);
        }
    }

    private void sendCameraSnapshot(String cameraId, String messageId) {
        DeviceCameraBridge bridge = cameraBridge;
        new Thread(() -> {
            byte[] jpeg = bridge != null ? bridge.captureSnapshot(cameraId) : null;
            try {
                JSONObject payload = new JSONObject().put("success", jpeg != null);
                if (jpeg != null) {
                    payload.put("camera_id", cameraId);
                    payload.put("content_type", "image/jpeg");
                    payload.put("image", Base64.encodeToString(jpeg, Base64.NO_WRAP));
                } else {
                    payload.put("error", "camera_unavailable");
                }
                haClient.acknowledgeCommand(messageId, payload);
            } catch (Exception e) {
                haClient.acknowledgeCommand(messageId, false, String.valueOf(e.getMessage()));
            }
        }, "rustyhama-snapshot").start();
    }

    // State cache and widget registry.

    private void dispatchState(String entityId, JSONObject state) {
        List<View> views = new ArrayList<>();
        synchronized (widgets) {
            List<WeakReference<View>> refs = widgets.get(entityId);
            if (refs != null) {
                for (Iterator<WeakReference<View>> it = refs.iterator(); it.hasNext(); ) {
                    View view = it.next().get();
                    if (view == null) it.remove();
                    else views.add(view);
                }
            }
        }
        for (View view : views) deliverState(view, state);
        for (StateObserver observer : stateObservers) observer.onStateChanged(entityId, state);
        if (lightDetails != null && lightDetails.isShowing() && entityId.equals(lightDetails.getEntityId())) {
            lightDetails.updateState(state.optString("state"), state.optJSONObject("attributes"));
        }
    }

    private void deliverState(View view, JSONObject state) {
        UITheme.runWithComponentTheme(view, () -> {
            if (view instanceof StatefulWidget) {
                JSONObject attributes = state.optJSONObject("attributes");
                ((StatefulWidget) view).onStateUpdated(state.optString("state"),
                        attributes != null ? attributes : new JSONObject());
            } else if (view instanceof TextView) {
                ((TextView) view).setText(state.optString("state"));
            }
        });
    }

    public void registerWidget(String entityId, View view) {
        if (entityId == null || entityId.isEmpty() || view == null) return;
        synchronized (widgets) {
            List<WeakReference<View>> refs = widgets.get(entityId);
            if (refs == null) {
                refs = new ArrayList<>();
                widgets.put(entityId, refs);
            }
            for (Iterator<WeakReference<View>> it = refs.iterator(); it.hasNext(); ) {
                View known = it.next().get();
                if (known == null) it.remove();
                else if (known == view) return;
            }
            refs.add(new WeakReference<>(view));
        }
        JSONObject cached = latestStates.get(entityId);
        if (cached != null) deliverState(view, cached);
    }

    public void unregisterWidget(String entityId, View view) {
        synchronized (widgets) {
            List<WeakReference<View>> refs = widgets.get(entityId);
            if (refs == null) return;
            for (Iterator<WeakReference<View>> it = refs.iterator(); it.hasNext(); ) {
                View known = it.next().get();
                if (known == null || known == view) it.remove();
            }
        }
    }

    public JSONObject getLatestState(String entityId) {
        return entityId == null ? null : latestStates.get(entityId);
    }

    public Map<String, JSONObject> getLatestStatesSnapshot() {
        return new HashMap<>(latestStates);
    }

    public void addStateObserver(StateObserver observer) {
        if (observer != null && !stateObservers.contains(observer)) stateObservers.add(observer);
    }

    public void removeStateObserver(StateObserver observer) {
        stateObservers.remove(observer);
    }

    public void showLightDetails(String entityId, String state, JSONObject attributes) {
        if (lightDetails != null && lightDetails.isShowing()) lightDetails.dismiss();
        lightDetails = new LightDetailsPopup(this, haClient, entityId, state, attributes);
        lightDetails.show();
    }

    public void reportActiveTab(int index, String title) {
        sensorReporter.setActiveTab(index, title);
    }

    public HaClient getHaClient() {
        return haClient;
    }

    public JSONObject resolveImmichConfig(JSONObject fallback) {
        JSONObject resolved;
        try {
            resolved = new JSONObject(fallback != null ? fallback.toString() : "{}");
            if (haClient != null && haClient.isIntegrationMode()) {
                String proxy = haClient.providerProxyUrl(resolved.optString("provider_id",
                        resolved.optString("connection_id", "")));
                String authorization = haClient.deviceAuthorization();
                if (!proxy.isEmpty()) resolved.put("immich_url", proxy);
                resolved.put("rustyhama_authorization", authorization);
                // The integration holds the Immich key; the proxy is reached with the device's own.
                if (resolved.optString("immich_api_key", resolved.optString("api_key", "")).isEmpty()) {
                    resolved.put("immich_api_key", authorization);
                }
            }
        } catch (Exception e) {
            resolved = fallback != null ? fallback : new JSONObject();
        }
        return resolved;
    }

    // Device parts: privacy locks, camera bridge, voice assistant.

    public void onPrivacyLocksChanged() {
        updateVoiceAssistant();
        updateCameraBridge();
    }

    private void updateCameraBridge() {
        boolean locked = SessionStore.isCameraPrivacyLocked(this);
        boolean wanted = !locked && isPermitted(Manifest.permission.CAMERA);
        if (!locked && !wanted) {
            Toast.makeText(this, I18n.tr("Kamera-Berechtigung fehlt. Stream bleibt deaktiviert, URL-Sensoren bleiben verfügbar."),
                    Toast.LENGTH_LONG).show();
        }
        if (wanted && cameraBridge == null) {
            try {
                DeviceCameraBridge bridge = new DeviceCameraBridge(this);
                bridge.start();
                cameraBridge = bridge;
            } catch (Exception e) {
                Log.e(TAG, "Camera bridge could not start", e);
                return;
            }
        } else if (!wanted && cameraBridge != null) {
            cameraBridge.stop();
            cameraBridge = null;
        }
        // Reports the locks and the published cameras at once.
        sensorReporter.applyCameraBridge(cameraBridge);
    }

    private void updateVoiceAssistant() {
        JSONObject voiceConfig = config != null ? config.optJSONObject("voice_assistant") : null;
        if (voiceAssistant != null) {
            voiceAssistant.destroy();
            voiceAssistant = null;
        }
        if (voiceConfig == null) {
            notifyVoiceState(I18n.tr("Voice Assistant deaktiviert"), false, false);
        } else if (SessionStore.isVoicePrivacyLocked(this)) {
            notifyVoiceState(I18n.tr("Voice-Privacy-Sperre aktiv"), false, false);
        } else if (!isPermitted(Manifest.permission.RECORD_AUDIO)) {
            notifyVoiceState(I18n.tr("Mikrofon-Berechtigung fehlt. Voice Assistant bleibt deaktiviert."), false, true);
        } else {
            voiceAssistant = new HaVoiceAssistant(this, haClient, voiceConfig, new HaVoiceAssistant.Listener() {
                @Override public void onVoiceState(String status, boolean listening) {
                    notifyVoiceState(status, listening, false);
                }

                @Override public void onVoiceError(String message) {
                    notifyVoiceState(message, false, true);
                }
            });
            notifyVoiceState(I18n.tr(voiceAssistant.isWakeWordEnabled() ? "Wakeword bereit" : "Bereit"), false, false);
            if (isResumedActivity) voiceAssistant.onResume();
        }
    }

    private void notifyVoiceState(String title, boolean listening, boolean error) {
        voiceTitle = title;
        voiceListening = listening;
        voiceError = error;
        for (VoiceAssistantStateObserver observer : voiceObservers) {
            observer.onVoiceAssistantStateChanged(title, listening, error);
        }
    }

    public void bindVoiceAssistantPushToTalk(VoiceAssistantButton button) {
        button.setOnTouchListener((view, event) -> {
            if (voiceAssistant == null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Toast.makeText(this, I18n.tr("Voice Assistant: ") + voiceTitle, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                voiceAssistant.startPushToTalk();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                voiceAssistant.stopPushToTalk();
            }
            return true;
        });
    }

    public void addVoiceAssistantStateObserver(VoiceAssistantStateObserver observer) {
        if (observer == null || voiceObservers.contains(observer)) return;
        voiceObservers.add(observer);
        if (!voiceTitle.isEmpty()) observer.onVoiceAssistantStateChanged(voiceTitle, voiceListening, voiceError);
    }

    public void removeVoiceAssistantStateObserver(VoiceAssistantStateObserver observer) {
        voiceObservers.remove(observer);
    }

    // Lifecycle.

    @Override
    protected void onResume() {
        super.onResume();
        isResumedActivity = true;
        if (voiceAssistant != null) voiceAssistant.onResume();
    }

    @Override
    protected void onPause() {
        isResumedActivity = false;
        if (voiceAssistant != null) voiceAssistant.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (lightDetails != null && lightDetails.isShowing()) lightDetails.dismiss();
        if (voiceAssistant != null) voiceAssistant.destroy();
        if (cameraBridge != null) cameraBridge.stop();
        sensorReporter.stopReporting();
        haClient.disconnect();
        super.onDestroy();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) mainHandler.postDelayed(this::enableFullscreen, 80L);
    }

    // Hides system bars; immersive sticky mode is only available from API 19.
    private void enableFullscreen() {
        int flags = Build.VERSION.SDK_INT >= 19 ? 0x1706 : 0x0706;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }
}
