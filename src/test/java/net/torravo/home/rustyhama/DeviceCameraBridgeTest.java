package net.torravo.home.rustyhama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import stubs.CameraSensor;

// Legacy graphics: Bitmap encodes JPEG in Java, on x86 and Arm alike.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraSensor.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class DeviceCameraBridgeTest {
	private DeviceCameraBridge bridge;

	@Before
	public void setUp() {
		CameraSensor.addBackCamera();
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		bridge = new DeviceCameraBridge(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		bridge.stop();
	}

	@Test
	public void servesSnapshotAndStreamOverHttpAndStopsPublishing() throws Exception {
		bridge.start();
		assertEquals(Arrays.asList("0", "1"), new ArrayList<>(bridge.getPublishedCameraUrls().keySet()));
		DeviceCameraBridge.CameraUrlInfo front = bridge.getPublishedCameraUrls().get("1");
		assertEquals("/camera/1", front.path);
		assertTrue(front.snapshotUrl, front.snapshotUrl.startsWith("http://") && front.snapshotUrl.endsWith(front.path + "/snapshot"));
		OkHttpClient client = new OkHttpClient();

		try (Response snapshot = client.newCall(local(front.snapshotUrl).build()).execute()) {
			assertEquals(200, snapshot.code());
			assertEquals("image/jpeg", snapshot.header("Content-Type"));
			assertRedPicture(snapshot.body().bytes());
		}
		assertStreamsPictures(client, local(front.streamUrl));
		assertRedPicture(bridge.captureSnapshot("0"));

		bridge.stop();
		assertTrue(bridge.getPublishedCameraUrls().isEmpty());
		assertNull(bridge.captureSnapshot("0"));
	}

	@Test
	public void servesOverHttpsWithBasicAuthAndRefusesWrongPassword() throws Exception {
		SessionStore.getPrefs(RuntimeEnvironment.getApplication()).edit()
			.putBoolean("camera_bridge_ssl", true)
			.putString("camera_bridge_username", "panel")
			.putString("camera_bridge_password", "secret")
			.commit();
		bridge.start();
		DeviceCameraBridge.CameraUrlInfo back = bridge.getPublishedCameraUrls().get("0");
		assertTrue(back.streamUrl, back.streamUrl.startsWith("https://"));
		OkHttpClient client = trustingClient();

		try (Response refused = client.newCall(local(back.snapshotUrl)
				.header("Authorization", Credentials.basic("panel", "wrong")).build()).execute()) {
			assertEquals(401, refused.code());
			assertTrue(refused.header("WWW-Authenticate"), refused.header("WWW-Authenticate").startsWith("Basic "));
		}
		try (Response snapshot = client.newCall(local(back.snapshotUrl)
				.header("Authorization", Credentials.basic("panel", "secret")).build()).execute()) {
			assertEquals(200, snapshot.code());
			assertRedPicture(snapshot.body().bytes());
		}
		assertStreamsPictures(client, local(back.streamUrl).header("Authorization", Credentials.basic("panel", "secret")));
	}

	// Published URLs carry the device's address; the test reaches the same port and path on 127.0.0.1.
	private static Request.Builder local(String published) throws Exception {
		URL url = new URL(published);
		return new Request.Builder().url(new URL(url.getProtocol(), "127.0.0.1", url.getPort(), url.getFile()));
	}

	private static void assertStreamsPictures(OkHttpClient client, Request.Builder request) throws Exception {
		try (Response stream = client.newCall(request.build()).execute()) {
			assertEquals(200, stream.code());
			String type = stream.header("Content-Type");
			assertTrue(type, type.startsWith("multipart/x-mixed-replace; boundary="));
			String boundary = type.substring(type.indexOf('=') + 1);
			BufferedSource body = stream.body().source();
			for (int part = 0; part < 2; part++) {
				assertEquals("--" + boundary, body.readUtf8LineStrict());
				int length = -1;
				for (String line = body.readUtf8LineStrict(); !line.isEmpty(); line = body.readUtf8LineStrict()) {
					if (line.startsWith("Content-Length: ")) length = Integer.parseInt(line.substring(16));
				}
				assertRedPicture(body.readByteArray(length));
				assertEquals("", body.readUtf8LineStrict());
			}
		}
	}

	// The sensor stand-in sees a red wall through a 640x480 preview.
	private static void assertRedPicture(byte[] jpeg) throws Exception {
		BufferedImage picture = ImageIO.read(new ByteArrayInputStream(jpeg));
		assertEquals(640, picture.getWidth());
		assertEquals(480, picture.getHeight());
		int rgb = picture.getRGB(320, 240);
		assertTrue(Integer.toHexString(rgb), (rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) < 60 && (rgb & 0xff) < 60);
	}

	private static OkHttpClient trustingClient() throws Exception {
		X509TrustManager trustAll = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, new TrustManager[] {trustAll}, null);
		return new OkHttpClient.Builder().sslSocketFactory(tls.getSocketFactory(), trustAll)
			.hostnameVerifier((host, session) -> true).build();
	}
}
