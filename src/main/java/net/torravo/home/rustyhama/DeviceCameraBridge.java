package net.torravo.home.rustyhama;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

// Serves the device cameras to Home Assistant, which pulls from the device: GET /camera/<id>/snapshot gives
// one JPEG, GET /camera/<id>/stream an MJPEG stream (multipart/x-mixed-replace). A camera is opened only
// while someone reads from it.
public final class DeviceCameraBridge {
	private static final int PORT = 8765;
	private static final String BOUNDARY = "rustyhamaframe";
	private static final long FRAME_TIMEOUT_MS = 5000;
	private static final Charset ASCII = Charset.forName("US-ASCII");

	static final class CameraUrlInfo {
		final String id;
		final String path;
		final String snapshotUrl;
		final String streamUrl;

		CameraUrlInfo(String id, String path, String snapshotUrl, String streamUrl) {
			this.id = id;
			this.path = path;
			this.snapshotUrl = snapshotUrl;
			this.streamUrl = streamUrl;
		}
	}

	private final Context context;
	private final Set<Socket> clients = new HashSet<>();
	private ServerSocket server;
	private volatile String authorization;
	private volatile Map<String, CameraUrlInfo> published = Collections.emptyMap();
	private volatile Map<String, CameraSource> sources = Collections.emptyMap();

	public DeviceCameraBridge(Context context) {
		this.context = context.getApplicationContext();
	}

	public synchronized void start() throws Exception {
		if (server != null) return;
		SharedPreferences prefs = SessionStore.getPrefs(context);
		boolean ssl = prefs.getBoolean("camera_bridge_ssl", false);
		String username = prefs.getString("camera_bridge_username", "");
		String password = prefs.getString("camera_bridge_password", "");
		authorization = username.isEmpty() ? null
			: "Basic " + Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
		ServerSocket socket = ssl ? DeviceCameraTls.createServerSocketFactory().createServerSocket() : new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(PORT));
		server = socket;
		String base = (ssl ? "https://" : "http://") + DeviceSensorReporter.ipAddress() + ":" + PORT;
		Map<String, CameraUrlInfo> urls = new LinkedHashMap<>();
		Map<String, CameraSource> cameras = new LinkedHashMap<>();
		for (int index = 0; index < Camera.getNumberOfCameras(); index++) {
			String id = String.valueOf(index);
			String path = "/camera/" + id;
			urls.put(id, new CameraUrlInfo(id, path, base + path + "/snapshot", base + path + "/stream"));
			cameras.put(id, new CameraSource(index));
		}
		sources = cameras;
		published = Collections.unmodifiableMap(urls);
		new Thread(() -> accept(socket), "camera-bridge").start();
	}

	public void stop() {
		ServerSocket socket;
		Map<String, CameraSource> cameras;
		synchronized (this) {
			socket = server;
			server = null;
			cameras = sources;
			sources = Collections.emptyMap();
			published = Collections.emptyMap();
		}
		close(socket);
		synchronized (clients) {
			for (Socket client : clients) close(client);
		}
		for (CameraSource camera : cameras.values()) camera.close();
	}

	Map<String, CameraUrlInfo> getPublishedCameraUrls() {
		return published;
	}

	// One JPEG from a served camera, for the camera_snapshot command; null if none comes. It blocks until the
	// camera delivers a frame, which Camera does on a Looper (the main one here): call it from a worker thread.
	public byte[] captureSnapshot(String cameraId) {
		CameraSource camera = sources.get(cameraId);
		if (camera == null || !camera.acquire()) return null;
		try {
			byte[] frame = camera.awaitFrame(null);
			return frame == null ? null : camera.toJpeg(frame);
		} catch (InterruptedException e) {
			return null;
		} finally {
			camera.release();
		}
	}

	private void accept(ServerSocket socket) {
		while (!socket.isClosed()) {
			try {
				Socket client = socket.accept();
				new Thread(() -> serve(client), "camera-bridge-client").start();
			} catch (Exception ignored) {
			}
		}
	}

	private void serve(Socket client) {
		synchronized (clients) {
			clients.add(client);
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), ASCII));
			String request = reader.readLine();
			String given = "";
			for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
				if (line.regionMatches(true, 0, "Authorization:", 0, 14)) given = line.substring(14).trim();
			}
			OutputStream out = client.getOutputStream();
			String expected = authorization;
			if (expected != null && !expected.equals(given)) {
				writeHead(out, "401 Unauthorized", "WWW-Authenticate: Basic realm=\"RustyHAMA Camera\"\r\nContent-Length: 0\r\n");
				return;
			}
			String[] parts = request == null ? new String[0] : request.split(" ");
			String[] segments = (parts.length > 1 ? parts[1].split("\\?")[0] : "").split("/");
			String action = segments.length == 4 && "camera".equals(segments[1]) ? segments[3] : "";
			CameraSource camera = sources.get(segments.length == 4 ? segments[2] : "");
			if (camera == null || !("snapshot".equals(action) || "stream".equals(action))) {
				writeHead(out, "404 Not Found", "Content-Length: 0\r\n");
				return;
			}
			boolean acquired = camera.acquire();
			try {
				byte[] frame = acquired ? camera.awaitFrame(null) : null;
				if (frame == null) {
					writeHead(out, "503 Service Unavailable", "Content-Length: 0\r\n");
				} else if ("snapshot".equals(action)) {
					byte[] jpeg = camera.toJpeg(frame);
					writeHead(out, "200 OK", "Content-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n");
					out.write(jpeg);
				} else {
					writeHead(out, "200 OK", "Content-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY + "\r\n");
					while (frame != null) {
						byte[] jpeg = camera.toJpeg(frame);
						out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
							+ "\r\n\r\n").getBytes(ASCII));
						out.write(jpeg);
						out.write("\r\n".getBytes(ASCII));
						out.flush();
						frame = camera.awaitFrame(frame);
					}
				}
			} finally {
				if (acquired) camera.release();
			}
			out.flush();
		} catch (Exception ignored) {
		} finally {
			synchronized (clients) {
				clients.remove(client);
			}
			close(client);
		}
	}

	private static void writeHead(OutputStream out, String status, String headers) throws Exception {
		out.write(("HTTP/1.0 " + status + "\r\nCache-Control: no-cache\r\nConnection: close\r\n" + headers + "\r\n").getBytes(ASCII));
	}

	private static void close(Closeable closeable) {
		try {
			if (closeable != null) closeable.close();
		} catch (Exception ignored) {
		}
	}

	// One camera: opened by the first reader, released by the last one or by stop().
	private static final class CameraSource implements Camera.PreviewCallback {
		private final int index;
		private Camera camera;
		private int users;
		private boolean closed;
		private int width;
		private int height;
		private byte[] latest;

		CameraSource(int index) {
			this.index = index;
		}

		synchronized boolean acquire() {
			if (closed) return false;
			if (camera == null) {
				try {
					camera = Camera.open(index);
					Camera.Size size = camera.getParameters().getPreviewSize();
					width = size.width;
					height = size.height;
					latest = null;
					camera.setPreviewTexture(new SurfaceTexture(0));
					camera.setPreviewCallback(this);
					camera.startPreview();
				} catch (Exception e) {
					releaseCamera();
					return false;
				}
			}
			users++;
			return true;
		}

		synchronized void release() {
			if (users > 0 && --users == 0) releaseCamera();
		}

		synchronized void close() {
			closed = true;
			users = 0;
			releaseCamera();
		}

		private void releaseCamera() {
			if (camera != null) {
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				camera = null;
			}
			notifyAll();
		}

		@Override
		public synchronized void onPreviewFrame(byte[] data, Camera source) {
			latest = data;
			notifyAll();
		}

		// The first NV21 frame that is not `previous`, or null when the camera is released or none comes in time.
		synchronized byte[] awaitFrame(byte[] previous) throws InterruptedException {
			long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
			while (camera != null && (latest == null || latest == previous)) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) return null;
				wait(left);
			}
			return camera == null ? null : latest;
		}

		byte[] toJpeg(byte[] nv21) {
			int[] argb = new int[width * height];
			for (int row = 0; row < height; row++) {
				int chroma = width * height + (row >> 1) * width;
				for (int col = 0; col < width; col++) {
					int y = Math.max(0, (nv21[row * width + col] & 0xff) - 16) * 1192;
					int v = (nv21[chroma + (col & ~1)] & 0xff) - 128;
					int u = (nv21[chroma + (col & ~1) + 1] & 0xff) - 128;
					int r = clamp((y + 1634 * v) >> 10);
					int g = clamp((y - 833 * v - 400 * u) >> 10);
					int b = clamp((y + 2066 * u) >> 10);
					argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
			bitmap.recycle();
			return jpeg.toByteArray();
		}

		private static int clamp(int value) {
			return value < 0 ? 0 : value > 255 ? 255 : value;
		}
	}
}
