package net.torravo.home.rustyhama;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.torravo.home.rustyhama.ha.HaClient;

import org.json.JSONObject;

public final class DeviceSensorReporter implements SensorEventListener {
	private static final long DEFAULT_INTERVAL_MS = 120_000;

	private final Context context;
	private final HaClient client;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, Float> hardwareValues = new HashMap<>();
	private SensorManager sensorManager;

	private DeviceCameraBridge cameraBridge;
	private int activeTabIndex;
	private String activeTabTitle = "";

	private final Runnable reportTask = new Runnable() {
		@Override
		public void run() {
			client.reportTelemetry(collect());
			handler.postDelayed(this, DEFAULT_INTERVAL_MS);
		}
	};

	public DeviceSensorReporter(Context context, HaClient client) {
		this.context = context.getApplicationContext();
		this.client = client;
	}

	public void startReporting() {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		handler.post(reportTask);
	}

	public void stopReporting() {
		handler.removeCallbacks(reportTask);
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	public void unregisterReceivers() { stopReporting(); }

	public void applyCameraBridge(DeviceCameraBridge bridge) {
		cameraBridge = bridge;
		client.reportTelemetry(collect());
	}

	public void setActiveTab(int index, String title) {
		activeTabIndex = Math.max(0, index);
		activeTabTitle = title == null ? "" : title;
		client.reportTelemetry(collect());
	}

	private JSONObject collect() {
		JSONObject data = new JSONObject();
		try {
			Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = battery == null ? 100 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			int plugged = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			data.put("battery_level", level < 0 ? JSONObject.NULL : (level * 100 / Math.max(1, scale)));
			data.put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
			data.put("power_source", plugged == BatteryManager.BATTERY_PLUGGED_AC ? "ac" : plugged == BatteryManager.BATTERY_PLUGGED_USB ? "usb" : "battery");

			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo active = connectivity == null ? null : connectivity.getActiveNetworkInfo();
			data.put("network_type", active == null ? "offline" : active.getTypeName());
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo connection = wifi == null ? null : wifi.getConnectionInfo();
			if (connection != null) data.put("wifi_signal_dbm", connection.getRssi());
			data.put("ip_address", ipAddress());
			data.put("active_tab", activeTabTitle.isEmpty() ? activeTabIndex : activeTabTitle);
			data.put("active_tab_index", activeTabIndex);

			data.put("app_version", BuildConfig.VERSION_NAME);
			data.put("android_version", Build.VERSION.RELEASE);
			data.put("uptime_seconds", SystemClock.elapsedRealtime() / 1000L);
			StatFs storage = new StatFs(context.getFilesDir().getAbsolutePath());
			data.put("free_storage_bytes", (long) storage.getBlockSize() * storage.getAvailableBlocks());
			data.put("service", true);
			JSONObject privacy = new JSONObject();
			privacy.put("camera", SessionStore.isCameraPrivacyLocked(context));
			privacy.put("voice_assist", SessionStore.isVoicePrivacyLocked(context));
			data.put("privacy_locks", privacy);

			JSONObject sensors = new JSONObject();
			synchronized (hardwareValues) {
				for (Map.Entry<String, Float> entry : hardwareValues.entrySet()) {
					sensors.put(entry.getKey(), entry.getValue());
				}
			}
			data.put("sensors", sensors);

			if (cameraBridge != null && !SessionStore.isCameraPrivacyLocked(context)) {
				JSONObject cameras = new JSONObject();
				for (DeviceCameraBridge.CameraUrlInfo camera : cameraBridge.getPublishedCameraUrls().values()) {
					JSONObject info = new JSONObject();
					info.put("id", camera.id);
					info.put("path", camera.path);
					info.put("snapshot_url", camera.snapshotUrl);
					info.put("stream_url", camera.streamUrl);
					info.put("transport", "direct");
					cameras.put(camera.id, info);
				}
				data.put("cameras", cameras);
			}
		} catch (Exception ignored) {
		}
		return data;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event == null || event.sensor == null || event.values.length == 0) return;
		String name = sensorKey(event.sensor.getType());
		if (name == null) return;
		synchronized (hardwareValues) {
			hardwareValues.put(name, event.values[0]);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private static String sensorKey(int type) {
		switch (type) {
			case Sensor.TYPE_ACCELEROMETER: return "accelerometer";
			case Sensor.TYPE_MAGNETIC_FIELD: return "magnetic_field";
			case Sensor.TYPE_GYROSCOPE: return "gyroscope";
			case Sensor.TYPE_LIGHT: return "light";
			case Sensor.TYPE_PRESSURE: return "pressure";
			case Sensor.TYPE_PROXIMITY: return "proximity";
			case Sensor.TYPE_STEP_COUNTER: return "steps";
			case Sensor.TYPE_ROTATION_VECTOR: return "rotation";
			case Sensor.TYPE_RELATIVE_HUMIDITY: return "humidity";
			case Sensor.TYPE_AMBIENT_TEMPERATURE: return "temperature";
			default: return null;
		}
	}

	static String ipAddress() {
		try {
			for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(iface.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) return address.getHostAddress();
				}
			}
		} catch (Exception ignored) {
		}
		return "";
	}
}
