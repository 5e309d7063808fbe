package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the pictures, cameras and videos Home Assistant serves to picture, camera and video cards:
 * files under /local/ (JPEG pictures and HLS playlists), camera snapshots at /api/camera_proxy/<entity>
 * and MJPEG streams at /api/camera_proxy_stream/<entity> (multipart/x-mixed-replace, a bounded run of
 * frames per request, one every `interval` seconds). Each camera counts its frames, and each frame has
 * its own colour, so a viewer can tell frames apart. Also makes the small images the other stand-ins serve.
 */
public final class MediaStandIn {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    private static final String BOUNDARY = "frame";
    private static final int FRAMES_PER_STREAM = 6;

    /** Pictures under /local/, by file name, as the colour they are filled with. */
    private final Map<String, Integer> localPictures = new HashMap<>();
    /** HLS playlists under /local/, by name (without .m3u8), as their segment count. */
    private final Map<String, Integer> localPlaylists = new HashMap<>();
    /** Cameras by entity id, as the number of frames served so far. */
    private final Map<String, Integer> cameraFrames = new HashMap<>();

    public MediaStandIn() {
        localPictures.put("garden.jpg", 0x2E7D32);
        localPictures.put("house.jpg", 0x1565C0);
        localPlaylists.put("hallway", 3);
        cameraFrames.put("camera.front_door", 0);
        cameraFrames.put("camera.garage", 0);
    }

    /** The RGB colour of a /local/ picture, or -1 if there is none of that name. */
    public int pictureColor(String file) {
        Integer color = localPictures.get(file);
        return color == null ? -1 : color;
    }

    /** The RGB colour of frame number n of any camera. */
    public static int frameColor(int n) {
        return Color.HSBtoRGB((n % 12) / 12f, 0.8f, 0.9f) & 0xFFFFFF;
    }

    public synchronized int framesServed(String entityId) {
        Integer count = cameraFrames.get(entityId);
        return count == null ? 0 : count;
    }

    public MockResponse dispatch(RecordedRequest request, String path) {
        HttpUrl url = request.getRequestUrl();
        if (!"GET".equals(request.getMethod())) return new MockResponse().setResponseCode(405);
        if (path.startsWith("/local/")) return local(path.substring("/local/".length()));
        if (path.startsWith("/api/camera_proxy_stream/")) {
            return stream(path.substring("/api/camera_proxy_stream/".length()), url);
        }
        if (path.startsWith("/api/camera_proxy/")) {
            return snapshot(path.substring("/api/camera_proxy/".length()), url);
        }
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse local(String file) {
        Integer color = localPictures.get(file);
        if (color != null) {
            return imageResponse("image/jpeg", image("jpg", 64, 48, color));
        }
        if (file.endsWith(".m3u8") && localPlaylists.containsKey(file.substring(0, file.length() - 5))) {
            String name = file.substring(0, file.length() - 5);
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
                    + "#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < localPlaylists.get(name); i++) {
                playlist.append("#EXTINF:2.0,\n").append(name).append(i).append(".ts\n");
            }
            playlist.append("#EXT-X-ENDLIST\n");
            return new MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl")
                    .setBody(playlist.toString());
        }
        return new MockResponse().setResponseCode(404);
    }

    private synchronized MockResponse snapshot(String entityId, HttpUrl url) {
        Integer served = cameraFrames.get(entityId);
        if (served == null) return new MockResponse().setResponseCode(404);
        int width = Math.max(16, Math.min(1920, intParam(url, "width", 320)));
        int height = Math.max(16, Math.min(1080, intParam(url, "height", 240)));
        cameraFrames.put(entityId, served + 1);
        return imageResponse("image/jpeg", image("jpg", width / 8, height / 8, frameColor(served)));
    }

    /** A bounded MJPEG stream: FRAMES_PER_STREAM frames, paced one per interval, then the end. */
    private synchronized MockResponse stream(String entityId, HttpUrl url) {
        Integer served = cameraFrames.get(entityId);
        if (served == null) return new MockResponse().setResponseCode(404);
        double interval = 0.5;
        try {
            interval = Math.max(0.05, Double.parseDouble(param(url, "interval", "0.5")));
        } catch (NumberFormatException ignored) {
        }
        Buffer body = new Buffer();
        long largestPart = 0;
        for (int i = 0; i < FRAMES_PER_STREAM; i++) {
            byte[] jpeg = image("jpg", 40, 30, frameColor(served + i));
            long before = body.size();
            body.writeUtf8("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
                    + "\r\n\r\n");
            body.write(jpeg);
            body.writeUtf8("\r\n");
            largestPart = Math.max(largestPart, body.size() - before);
        }
        body.writeUtf8("--" + BOUNDARY + "--\r\n");
        cameraFrames.put(entityId, served + FRAMES_PER_STREAM);
        return new MockResponse()
                .setHeader("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY)
                .setBody(body)
                .throttleBody(largestPart, Math.round(interval * 1000), TimeUnit.MILLISECONDS);
    }

    static MockResponse imageResponse(String contentType, byte[] bytes) {
        return new MockResponse().setHeader("Content-Type", contentType).setBody(new Buffer().write(bytes));
    }

    /** A w x h picture filled with one RGB colour, encoded as "jpg" or "png". */
    static byte[] image(String format, int w, int h, int rgb) {
        try {
            BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(rgb));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A JSON object from key, value pairs; a null value leaves its key out. */
    static JSONObject obj(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                if (keysAndValues[i + 1] != null) object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    static String param(HttpUrl url, String name, String fallback) {
        String value = url.queryParameter(name);
        return value == null ? fallback : value;
    }

    static int intParam(HttpUrl url, String name, int fallback) {
        try {
            return Integer.parseInt(param(url, name, String.valueOf(fallback)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
