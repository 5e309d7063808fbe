package net.torravo.home.rustyhama;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.provider.Settings;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stubs.CameraSensor;

/** J24 (with J4's settings part), J25, J26 and J27 from the running dashboard against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraSensor.class)
public class DeviceJobsTest extends DashboardHarness {

    @Before
    public void addBackCamera() {
        CameraSensor.addBackCamera();
    }

    @Test
    public void privacyLocksStopCameraAndVoiceAtOnceAndSavedConnectionRestartsWithIt() throws Exception {
        startDashboard();
        waitFor(() -> texts(screen()).contains("Bereit") && telemetry().has("cameras"));
        int bridgePort = new URL(camera(telemetry()).getString("snapshot_url")).getPort();
        assertTrue(accepts(bridgePort));

        tap("\ue8b8");
        tap("Kamera hart deaktivieren");
        waitFor(() -> !accepts(bridgePort)); // the closed socket goes once its accept thread wakes
        waitFor(() -> telemetry().optJSONObject("privacy_locks").optBoolean("camera")
                && !telemetry().has("cameras"));
        tap("Voice Assist hart deaktivieren");
        waitFor(() -> telemetry().optJSONObject("privacy_locks").optBoolean("voice_assist"));
        tap("Übersicht");
        assertTrue(texts(screen()).contains("Voice-Privacy-Sperre aktiv"));

        // A host name only the connect-host override resolves, and a certificate only the
        // insecure option lets through (the stored pin is the old one's).
        String url = server.url().replace("127.0.0.1", "home-assistant.invalid");
        tap("\ue8b8");
        ((EditText) viewWithText("https://ha.example.com")).setText(url);
        ((EditText) viewWithText("optional, z. B. 192.168.1.10")).setText("127.0.0.1");
        tap("SSL-Fehler ignorieren");
        server.restartWithNewCertificate();
        tap("Verbindung speichern und vollständig neu starten");
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, restart).setup();
        activity = controller.get();

        waitFor(() -> server.received("capabilities").size() == 2);
        SharedPreferences prefs = SessionStore.getPrefs(activity);
        assertEquals(url, prefs.getString("ha_url", ""));
        assertEquals("127.0.0.1", prefs.getString("ha_connect_host", ""));
        assertTrue(prefs.getBoolean("ha_ignore_ssl", false));
        JSONObject capabilities = server.received("capabilities").get(1).getJSONObject("payload");
        assertEquals("{\"camera\":true,\"voice_assist\":true}", capabilities.getJSONObject("privacy_locks").toString());
        assertTrue(capabilities.getJSONArray("cameras").getJSONObject(0).getBoolean("locally_blocked"));
        waitFor(() -> telemetry().optJSONObject("privacy_locks").optBoolean("voice_assist"));
        assertFalse(accepts(bridgePort));
    }

    @Test
    public void telemetryAtStartEvery120SecondsAndOnTabChange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 41).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(light);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // the shadow leaves the name out
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        startDashboard();

        JSONObject first = server.await("telemetry", 5000).getJSONObject("payload");
        assertEquals(82, first.getInt("battery_level"));
        assertTrue(first.getBoolean("charging"));
        assertEquals("usb", first.getString("power_source"));
        assertEquals("WIFI", first.getString("network_type"));
        assertEquals("Übersicht", first.getString("active_tab"));
        assertFalse(first.getJSONObject("privacy_locks").getBoolean("camera"));
        assertTrue(camera(first).getString("stream_url").endsWith("/camera/0/stream"));

        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {312f}).build());
        int reports = server.received("telemetry").size();
        int took = advanceUntil(() -> server.received("telemetry").size() > reports);
        assertTrue("after " + took + " s", took >= 120 && took <= 125);
        assertEquals(312, telemetry().getJSONObject("sensors").getInt("light"));

        tap("Geräte");
        waitFor(() -> "Geräte".equals(telemetry().optString("active_tab"))
                && telemetry().optInt("active_tab_index") == 1);
    }

    @Test
    public void serverCommandsSetBrightnessNotifyAndRebuildTheDashboard() throws Exception {
        startDashboard();
        server.sendCommand("set_brightness", new JSONObject().put("brightness", 51));
        waitFor(() -> activity.getWindow().getAttributes().screenBrightness == 51 / 255f);
        assertEquals(51, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        server.sendCommand("notification", new JSONObject().put("title", "Post")
                .put("message", "Ein Paket ist da").put("duration", 5000));
        waitFor(() -> texts(screen()).contains("Ein Paket ist da"));
        assertTrue(texts(screen()).contains("Post"));
        Dialog note = ShadowDialog.getLatestDialog();
        assertEquals(5, advanceUntil(() -> !note.isShowing()));

        JSONObject local = server.config();
        local.getJSONArray("tabs").getJSONObject(0).put("title", "Start");
        server.sendCommand("set_config", new JSONObject().put("config", local));
        waitFor(() -> texts(tabHost().getTabWidget()).contains("Start"));
        server.sendCommand("reload_config", null);
        waitFor(() -> texts(tabHost().getTabWidget()).contains("Übersicht"));
    }

    @Test
    public void brightnessCommandIsReadUnderEitherNameAndNoOtherCommandSetsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceCommandsReceiver.processCommand(app, null,
                new JSONObject().put("command", "set_brightness").put("brightness", 30));
        DeviceCommandsReceiver.processCommand(app, null,
                new JSONObject().put("type", "notification").put("brightness", 200));
        assertEquals(30, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void cameraBridgeStartsWithTheDashboardAndAnswersCameraSnapshot() throws Exception {
        startDashboard();
        waitFor(() -> telemetry().has("cameras"));
        JSONObject camera = camera(telemetry());
        assertEquals("direct", camera.getString("transport"));
        URL published = new URL(camera.getString("snapshot_url"));
        try (Response snapshot = new OkHttpClient().newCall(new Request.Builder()
                .url(new URL("http", "127.0.0.1", published.getPort(), published.getFile())).build()).execute()) {
            assertEquals("image/jpeg", snapshot.header("Content-Type"));
        }

        String id = server.sendCommand("camera_snapshot", new JSONObject().put("camera_id", "0"));
        waitFor(() -> server.received("command_ack").stream().anyMatch(a -> id.equals(a.optString("id"))));
        List<JSONObject> acks = server.received("command_ack");
        acks.removeIf(a -> !id.equals(a.optString("id")));
        assertEquals(1, acks.size());
        JSONObject answer = acks.get(0).getJSONObject("payload");
        assertTrue(answer.getBoolean("success"));
        assertEquals(640, ImageIO.read(new ByteArrayInputStream(
                Base64.getDecoder().decode(answer.getString("image")))).getWidth());
    }

    /** The latest telemetry payload. */
    private JSONObject telemetry() {
        List<JSONObject> reports = server.received("telemetry");
        return reports.isEmpty() ? new JSONObject() : reports.get(reports.size() - 1).optJSONObject("payload");
    }

    private static JSONObject camera(JSONObject telemetry) {
        return telemetry.optJSONObject("cameras").optJSONObject("0");
    }

    private static boolean accepts(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
