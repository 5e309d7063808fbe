package stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for Immich, the photo server, as reached through the integration's provider proxy
 * (<ha>/api/rustyhama/v1/device/providers/<binding>/immich): it holds a few photos (small JPEGs made at
 * start), answers asset searches (POST /api/search/assets and /api/search/metadata, filtered by favourite,
 * album and visibility, ordered by date, cut to the page size) and serves each photo's thumbnail
 * (GET /api/assets/<id>/thumbnail). Every call needs an x-api-key header.
 */
public final class ImmichStandIn {

    private static final class Photo {
        final String id;
        final String takenAt;
        final boolean favorite;
        final String albumId;
        final String visibility;
        final int color;
        final byte[] jpeg;

        Photo(String id, String takenAt, boolean favorite, String albumId, String visibility, int color) {
            this.id = id;
            this.takenAt = takenAt;
            this.favorite = favorite;
            this.albumId = albumId;
            this.visibility = visibility;
            this.color = color;
            this.jpeg = MediaStandIn.image("jpg", 96, 64, color);
        }
    }

    private final List<Photo> photos = new ArrayList<>();
    private final List<String> thumbnailsServed = Collections.synchronizedList(new ArrayList<String>());

    public ImmichStandIn() {
        photos.add(new Photo("a1f0c2d4-0001", "2024-06-01T10:00:00.000Z", true, "album-summer", "timeline", 0xE53935));
        photos.add(new Photo("a1f0c2d4-0002", "2024-06-02T11:30:00.000Z", false, "album-summer", "timeline", 0x43A047));
        photos.add(new Photo("a1f0c2d4-0003", "2024-07-15T18:45:00.000Z", false, "", "timeline", 0x1E88E5));
        photos.add(new Photo("a1f0c2d4-0004", "2023-12-24T20:00:00.000Z", true, "", "archive", 0xFDD835));
    }

    /** The RGB colour the photo with this id is filled with, or -1. */
    public int photoColor(String id) {
        for (Photo photo : photos) {
            if (photo.id.equals(id)) return photo.color;
        }
        return -1;
    }

    /** The ids of the thumbnails served so far, in order. */
    public List<String> thumbnailsServed() {
        synchronized (thumbnailsServed) {
            return new ArrayList<>(thumbnailsServed);
        }
    }

    public MockResponse dispatch(RecordedRequest request, String path) {
        try {
            return handle(request, path);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    private MockResponse handle(RecordedRequest request, String path) throws Exception {
        String apiKey = request.getHeader("x-api-key");
        if (apiKey == null || apiKey.trim().isEmpty()) {
            return json(401, MediaStandIn.obj("message", "Authentication required", "statusCode", 401));
        }
        if ("POST".equals(request.getMethod())
                && ("/api/search/assets".equals(path) || "/api/search/metadata".equals(path))) {
            try {
                return json(200, search(new JSONObject(request.getBody().readUtf8())));
            } catch (Exception e) {
                return json(400, MediaStandIn.obj("message", "Invalid search body", "statusCode", 400));
            }
        }
        if ("GET".equals(request.getMethod()) && path.startsWith("/api/assets/") && path.endsWith("/thumbnail")) {
            String id = path.substring("/api/assets/".length(), path.length() - "/thumbnail".length());
            for (Photo photo : photos) {
                if (photo.id.equals(id)) {
                    thumbnailsServed.add(id);
                    return MediaStandIn.imageResponse("image/jpeg", photo.jpeg);
                }
            }
            return json(404, MediaStandIn.obj("message", "Asset not found", "statusCode", 404));
        }
        return json(404, MediaStandIn.obj("message", "Not found", "statusCode", 404));
    }

    private JSONObject search(JSONObject body) throws Exception {
        String type = body.optString("type", "");
        String visibility = body.optString("visibility", "timeline");
        JSONArray albumIds = body.optJSONArray("albumIds");
        List<Photo> matches = new ArrayList<>();
        for (Photo photo : photos) {
            if (!type.isEmpty() && !"IMAGE".equals(type)) continue;
            if (!visibility.equals(photo.visibility)) continue;
            if (body.has("isFavorite") && body.optBoolean("isFavorite") != photo.favorite) continue;
            if (albumIds != null && albumIds.length() > 0 && !contains(albumIds, photo.albumId)) continue;
            matches.add(photo);
        }
        boolean ascending = "asc".equalsIgnoreCase(body.optString("order", "desc"));
        Collections.sort(matches, (a, b) -> ascending ? a.takenAt.compareTo(b.takenAt) : b.takenAt.compareTo(a.takenAt));
        int size = Math.max(1, body.optInt("size", 250));
        int page = Math.max(1, body.optInt("page", 1));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; i < matches.size() && items.length() < size; i++) {
            Photo photo = matches.get(i);
            items.put(new JSONObject().put("id", photo.id).put("type", "IMAGE")
                    .put("fileCreatedAt", photo.takenAt).put("isFavorite", photo.favorite));
        }
        boolean more = page * size < matches.size();
        return new JSONObject().put("assets", new JSONObject()
                .put("total", matches.size()).put("count", items.length()).put("items", items)
                .put("nextPage", more ? String.valueOf(page + 1) : JSONObject.NULL));
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) return true;
        }
        return false;
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }
}
