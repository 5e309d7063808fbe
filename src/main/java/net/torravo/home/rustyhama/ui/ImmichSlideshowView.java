/*
 * Shows a full-screen photo slideshow fed by an Immich server. A background thread searches for
 * image asset ids, fetches one thumbnail per step and decodes it down to a size cap, then hands it
 * to the main thread. The main thread crossfades between two stacked PanningImageView layers.
 * Settings are resolved once in the constructor, where many accept several alternative keys and
 * are clamped to ranges. Attaching starts the cycle and detaching or stop() ends it; a generation
 * counter bumped at each of those points lets results from an outdated worker be dropped.
 */
package net.torravo.home.rustyhama.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.MainActivity;
import net.torravo.home.rustyhama.ha.HaClient;
import net.torravo.home.rustyhama.ha.UnsafeOkHttpClient;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immich slideshow: searches the configured Immich server for assets and
 * cycles through their thumbnails.
 */
public class ImmichSlideshowView extends FrameLayout {

    private static final String TAG = "ImmichSlideshow";
    /**
     * Enforced by readLimited on the raw response body before any decoding happens.
     */
    private static final int MAX_IMAGE_BYTES = 32 * 1024 * 1024;
    private static final MediaType JSON_MEDIA_TYPE =
            MediaType.parse("application/json; charset=utf-8");

    /**
     * Built once per view; its dispatcher is cancelled on detach and stop, so blocking calls in a
     * running worker are aborted.
     */
    private final OkHttpClient client;
    private final JSONObject config;
    /**
     * All view updates and the auto-advance runnable go through this main-thread handler, so
     * removeCallbacksAndMessages(null) on teardown drops both pending swaps and the next advance.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    /**
     * One layer shows the current photo while the other receives the next one; the roles swap on
     * each step through 1 - visibleImageIndex.
     */
    private final PanningImageView[] imageViews = new PanningImageView[2];
    private final TextView statusView;
    /**
     * A single shared instance, so removeCallbacks can find and drop an already queued advance.
     */
    private final Runnable nextImageRunnable = this::loadNextImage;

    /**
     * Ids from the last search, consumed in order through directAssetCursor; it is only read and
     * refilled inside the synchronized loadFromImmich.
     */
    private final List<String> directAssetIds = new ArrayList<>();

    private final int durationSeconds;
    private final int transitionMillis;
    private final int maxImageDimension;
    private final boolean kenBurns;
    private final float imageZoom;
    private final float kenBurnsScale;

    /**
     * -1 means no photo has been shown yet: showBitmap then uses layer 0 without a fade, and the
     * error path shows the status text.
     */
    private int visibleImageIndex = -1;
    private volatile boolean attached;
    /**
     * Set while a worker runs so a second one is never started; cleared on the main thread when
     * the result or error is handled, or on teardown.
     */
    private volatile boolean requestInFlight;
    /**
     * Captured by each worker and bumped on attach, detach and stop; a posted result whose
     * captured value no longer matches is discarded.
     */
    private int requestGeneration;
    private int directAssetCursor;
    /**
     * Keeps the same id from appearing twice in a row when a reshuffled pool starts with the photo
     * just shown.
     */
    private String lastDirectAssetId = "";

    public ImmichSlideshowView(Context context, JSONObject fallbackConfig) {
        super(context);
        config = resolveConfig(context, fallbackConfig);
        // First present of duration, duration_seconds or interval_seconds, default 30, never below
        // 2 seconds.
        durationSeconds = Math.max(2, config.optInt("duration",
                config.optInt("duration_seconds",
                        config.optInt("interval_seconds", 30))));
        // Capped at half the display time: a 30 s duration allows at most 15000 ms. Without
        // transition_ms, transition_seconds 0.8 becomes 800 ms.
        transitionMillis = Math.max(0, Math.min(durationSeconds * 500, config.optInt(
                "transition_ms",
                Math.round((float) (config.optDouble("transition_seconds", 0.8) * 1000.0)))));
        maxImageDimension = Math.max(256, Math.min(8192, config.optInt(
                "max_image_dimension", config.optInt("max_resolution", 1920))));
        // Falls back to kenburns, and then to whether image_effect is anything other than "none".
        kenBurns = config.optBoolean("ken_burns", config.optBoolean(
                "kenburns",
                !"none".equalsIgnoreCase(config.optString("image_effect", "none"))));
        imageZoom = (float) Math.max(1.0, Math.min(3.0,
                config.optDouble("zoom_factor", config.optDouble(
                        "image_zoom", config.optDouble("zoom", 1.0)))));
        // image_effect_amount is a percentage: 112 gives 1.12. Values below 100 become 1.0 and
        // then the clamp raises them to 1.01; 250 is capped at 2.0.
        kenBurnsScale = Math.max(1.01f, Math.min(2.0f,
                Math.max(100, config.optInt("image_effect_amount", 112)) / 100.0f));
        boolean ignoreSsl = config.optBoolean("ignore_ssl", false);
        MainActivity activity = context instanceof MainActivity ? (MainActivity) context : null;
        HaClient haClient = activity == null ? null : activity.getHaClient();
        // In MainActivity with an HaClient in integration mode, the provider's client is the base;
        // otherwise UnsafeOkHttpClient supplies it with the ignore_ssl flag. The timeouts below
        // apply in both cases.
        OkHttpClient.Builder baseBuilder = haClient != null && haClient.isIntegrationMode()
                ? haClient.providerHttpClient().newBuilder()
                : UnsafeOkHttpClient.getClient(ignoreSsl);
        client = baseBuilder
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();

        // Unparseable colour strings fall back to black through parseColor.
        setBackgroundColor(parseColor(config.optString("background_color", "#000000"), Color.BLACK));
        setClipChildren(true);
        setClipToPadding(true);

        // Cover (fill and crop) unless the fit value is contain, fit, fit_center or inside.
        boolean coverMode = parseCoverMode(config.optString("image_fit",
                config.optString("fit", config.optString("scale_type", "cover"))));
        // Both layers start invisible and full-size; the status view is added after them, so it
        // sits on top until the first photo arrives.
        for (int index = 0; index < imageViews.length; index++) {
            PanningImageView imageView = new PanningImageView(context, coverMode);
            imageView.setBackgroundColor(Color.TRANSPARENT);
            imageView.setAlpha(0f);
            imageViews[index] = imageView;
            addView(imageView, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        statusView = new TextView(context);
        statusView.setText(I18n.tr("Lade Fotos …"));
        statusView.setTextColor(Color.parseColor("#DDDDDD"));
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(dp(16), dp(16), dp(16), dp(16));
        addView(statusView, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        if (config.optBoolean("tap_to_advance", true)) {
            setClickable(true);
            // Drops the pending auto-advance and asks for the next photo at once; while a request
            // is in flight, loadNextImage ignores the tap and the running worker schedules the
            // next advance itself.
            setOnClickListener(clicked -> {
                handler.removeCallbacks(nextImageRunnable);
                loadNextImage();
            });
        }
        setContentDescription(config.optString("content_description", I18n.tr("Immich Diashow")));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The generation is bumped before loading so any worker still running from before an
        // earlier detach has its result ignored.
        attached = true;
        requestGeneration++;
        loadNextImage();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The flags are cleared first so any result the handler still runs is discarded. Then
        // network calls are cancelled, queued posts are removed and both layers' bitmaps are
        // recycled.
        attached = false;
        requestGeneration++;
        requestInFlight = false;
        client.dispatcher().cancelAll();
        handler.removeCallbacksAndMessages(null);
        clearImages();
        super.onDetachedFromWindow();
    }

    /**
     * Same teardown as detaching, but the view stays in place; attached only becomes true again in
     * onAttachedToWindow.
     */
    public void stop() {
        attached = false;
        requestGeneration++;
        requestInFlight = false;
        client.dispatcher().cancelAll();
        handler.removeCallbacksAndMessages(null);
        clearImages();
    }

    private void loadNextImage() {
        // Runs on the main thread. Network and decoding happen on a new worker thread, which posts
        // its outcome back through the handler.
        if (!attached || requestInFlight) return;
        handler.removeCallbacks(nextImageRunnable);
        requestInFlight = true;
        int generation = requestGeneration;
        new Thread(() -> {
            try {
                LoadedImage image = loadFromImmich();
                // A missing bitmap is turned into an exception so it takes the retry path.
                if (image == null || image.bitmap == null) {
                    throw new IllegalStateException("Leere Bildantwort");
                }
                handler.post(() -> {
                    // Stale result: no layer took the bitmap, so it is recycled here.
                    if (!attached || generation != requestGeneration) {
                        image.bitmap.recycle();
                        return;
                    }
                    requestInFlight = false;
                    showBitmap(image.bitmap);
                    scheduleNext(durationSeconds * 1000L);
                });
            } catch (Exception exception) {
                Log.w(TAG, "Unable to load next photo: " + exception.getMessage());
                handler.post(() -> {
                    if (!attached || generation != requestGeneration) return;
                    requestInFlight = false;
                    // The status text is shown only while nothing is on screen; after that, the
                    // last good photo stays visible during retries.
                    if (visibleImageIndex < 0) {
                        statusView.setText(errorMessage(exception));
                        statusView.setVisibility(View.VISIBLE);
                    }
                    // The retry delay is the display time bounded to 3–15 s: duration 2 gives
                    // 3000, 10 gives 10000, 30 gives 15000.
                    long retryDelay = Math.max(3_000L, durationSeconds * 1000L);
                    scheduleNext(Math.min(15_000L, retryDelay));
                });
            }
        }, "rustyhama-immich").start();
    }

    // Synchronized: a worker left from before a quick detach and reattach may still be running.
    private synchronized LoadedImage loadFromImmich() throws Exception {
        // url and api_key are accepted as fallback keys. Trailing slashes are stripped so the API
        // paths join with a single slash.
        String baseUrl = trimTrailingSlash(config.optString(
                "immich_url", config.optString("url", "")));
        String apiKey = config.optString("immich_api_key", config.optString("api_key", ""));
        if (baseUrl.isEmpty()) throw new IllegalArgumentException("immich_url fehlt");
        if (apiKey.isEmpty()) throw new IllegalArgumentException("immich_api_key fehlt");

        // Refilled when empty or fully consumed; a refresh that finds nothing leaves the pool
        // empty and the step fails.
        if (directAssetIds.isEmpty() || directAssetCursor >= directAssetIds.size()) {
            refreshDirectAssetPool(baseUrl, apiKey);
        }
        if (directAssetIds.isEmpty()) {
            throw new IllegalStateException("Keine passenden Fotos gefunden");
        }

        // If the picked id equals the last one shown and there are other ids, the next entry is
        // taken and the cursor advances twice. Example: pool [b, a, c] with b last shown uses a
        // and leaves the cursor at 2.
        String selectedId = directAssetIds.get(directAssetCursor++);
        if (directAssetIds.size() > 1 && selectedId.equals(lastDirectAssetId)) {
            selectedId = directAssetIds.get(directAssetCursor++ % directAssetIds.size());
        }
        lastDirectAssetId = selectedId;
        // The thumbnail endpoint's size parameter defaults to "preview"; HttpUrl.parse returns
        // null for a malformed base URL.
        HttpUrl parsed = HttpUrl.parse(baseUrl + "/api/assets/" + selectedId + "/thumbnail");
        if (parsed == null) {
            throw new IllegalArgumentException("Ungültige immich_url");
        }
        HttpUrl imageUrl = parsed.newBuilder()
                .setQueryParameter("size", config.optString("thumbnail_size", "preview"))
                .build();

        // applyConfiguredHeaders runs after these, so a configured header with the same name
        // replaces them.
        Request.Builder request = new Request.Builder()
                .url(imageUrl)
                .header("x-api-key", apiKey)
                .header("Accept", "image/*");
        applyConfiguredHeaders(request);
        return executeImageRequest(request.build());
    }

    private void refreshDirectAssetPool(String baseUrl, String apiKey) throws Exception {
        // LinkedHashSet removes ids found by several sources while keeping first-seen order. Each
        // enabled source is searched on its own; a failing one is logged and skipped, and the
        // refresh fails only if none succeeded and at least one threw. If every source is
        // disabled, the pool simply ends up empty.
        LinkedHashSet<String> collected = new LinkedHashSet<>();
        JSONArray sources = config.optJSONArray("sources");
        if (sources != null && sources.length() > 0) {
            Exception lastError = null;
            int usableSources = 0;
            for (int index = 0; index < sources.length(); index++) {
                JSONObject source = sources.optJSONObject(index);
                if (source == null || !source.optBoolean("enabled", true)) continue;
                try {
                    addSearchResults(collected, baseUrl, apiKey, buildSearchBody(source, true));
                    usableSources++;
                } catch (Exception exception) {
                    lastError = exception;
                    Log.w(TAG, "Immich source " + index + " failed: " + exception.getMessage());
                }
            }
            if (usableSources == 0 && lastError != null) throw lastError;
        } else {
            // Without a sources array, the top-level config is the one search.
            addSearchResults(collected, baseUrl, apiKey, buildSearchBody(config, false));
        }

        // The pool is replaced only after all searches finish; an exception above leaves the
        // previous pool and cursor intact.
        directAssetIds.clear();
        directAssetIds.addAll(collected);
        String configuredOrder = config.optString("order", "random").toLowerCase(Locale.US);
        // An explicit shuffle flag wins; otherwise only order "random" (the default) shuffles.
        // "oldest" reverses the list only when a top-level newest count exists, because such
        // searches are requested in descending order.
        boolean shuffle = config.has("shuffle")
                ? config.optBoolean("shuffle", true)
                : "random".equals(configuredOrder);
        if (shuffle) {
            Collections.shuffle(directAssetIds, random);
        } else if ("oldest".equals(configuredOrder)
                && config.optInt("newest", config.optInt("newest_count", 0)) > 0) {
            Collections.reverse(directAssetIds);
        }
        directAssetCursor = 0;
    }

    /**
     * With fromSourceList, source is one sources entry and falls back to top-level pool_size,
     * order, visibility and search; otherwise source is the config itself and those fallbacks are
     * skipped. The group from kind, group or type selects presets.
     */
    private JSONObject buildSearchBody(JSONObject source, boolean fromSourceList) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("page", 1);
        String group = fromSourceList
                ? source.optString("kind", source.optString("group", source.optString("type", "")))
                : "";
        // Explicit newest or newest_count wins. Otherwise a latest or newest group uses count
        // (default 100), and any other group gets 0.
        int newest = source.optInt("newest", source.optInt("newest_count",
                "latest".equalsIgnoreCase(group) || "newest".equalsIgnoreCase(group)
                        ? source.optInt("count", 100) : 0));
        int defaultPool = fromSourceList ? config.optInt("pool_size", newest > 0 ? newest : 250)
                : newest > 0 ? newest : 250;
        int poolSize = source.optInt("pool_size", defaultPool);
        // newest 50 with pool_size 250 gives size 50; no newest and pool_size 2000 clamps to 1000;
        // zero or negative becomes 1.
        body.put("size", Math.max(1, Math.min(1000, newest > 0 ? Math.min(poolSize, newest) : poolSize)));
        body.put("type", "IMAGE");

        String order = source.optString("order", fromSourceList
                ? config.optString("order", "random") : "random");
        // A newest limit always requests descending order, so it takes the most recent assets.
        body.put("order", newest > 0 ? "desc" : parseDirectOrder(order));
        body.put("withDeleted", false);

        // Raw search objects are merged top-level first, then source, so source keys win. Fields
        // written below overwrite raw entries with the same name.
        if (fromSourceList) copyJson(config.optJSONObject("search"), body);
        copyJson(source.optJSONObject("search"), body);

        // Any of the four favourite spellings, or the favorites flag, forces isFavorite; otherwise
        // is_favorite is passed through, including false.
        if ("favorites".equalsIgnoreCase(group)
                || "favourites".equalsIgnoreCase(group)
                || "favorite".equalsIgnoreCase(group)
                || "favourite".equalsIgnoreCase(group)) {
            body.put("isFavorite", true);
        } else if (source.optBoolean("favorites", false)) {
            body.put("isFavorite", true);
        } else if (source.has("is_favorite")) {
            body.put("isFavorite", source.optBoolean("is_favorite", false));
        }

        // Each list accepts a JSON array or a single string; empty arrays are not sent.
        putArrayIfPresent(body, "albumIds", firstArray(source, "albums", "album_ids"));
        putArrayIfPresent(body, "personIds", firstArray(source, "people", "person_ids"));
        putArrayIfPresent(body, "tagIds", firstArray(source, "tags", "tag_ids"));

        // An explicit source visibility wins, then show_archived, then the archive group, then the
        // top-level value (for sources) or timeline. An empty string leaves the field out.
        String defaultVisibility = "archive".equalsIgnoreCase(group)
                ? "archive"
                : fromSourceList ? config.optString("visibility", "timeline") : "timeline";
        String visibility = source.optString("visibility",
                source.optBoolean("show_archived", false) ? "archive" : defaultVisibility);
        if (!visibility.isEmpty()) body.put("visibility", visibility);

        // Date and place filters are copied as strings under the camelCase names from either
        // spelling.
        copyStringIfPresent(body, source, "takenAfter", "takenAfter", "taken_after");
        copyStringIfPresent(body, source, "takenBefore", "takenBefore", "taken_before");
        copyStringIfPresent(body, source, "createdAfter", "createdAfter", "created_after");
        copyStringIfPresent(body, source, "createdBefore", "createdBefore", "created_before");
        copyStringIfPresent(body, source, "city", "city");
        copyStringIfPresent(body, source, "country", "country");
        copyStringIfPresent(body, source, "state", "state");
        if (source.has("rating")) body.put("rating", source.optInt("rating"));
        if (source.optBoolean("not_in_album", false)) body.put("isNotInAlbum", true);
        return body;
    }

    private void addSearchResults(LinkedHashSet<String> target, String baseUrl, String apiKey,
                                  JSONObject body) throws Exception {
        // The metadata endpoint is tried only when the assets endpoint answers 404; other errors
        // propagate. Entries without an id are skipped.
        JSONObject response = executeImmichSearch(baseUrl + "/api/search/assets", apiKey, body);
        if (response == null) {
            response = executeImmichSearch(baseUrl + "/api/search/metadata", apiKey, body);
        }
        JSONArray items = findAssetItems(response);
        for (int index = 0; items != null && index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            String id = item == null ? "" : item.optString("id", "");
            if (!id.isEmpty()) target.add(id);
        }
    }

    /**
     * Answers 404 with null so the caller can try the other endpoint; any other non-2xx status
     * throws. A missing body becomes "" and fails JSON parsing.
     */
    private JSONObject executeImmichSearch(String url, String apiKey, JSONObject body) throws Exception {
        Request.Builder request = new Request.Builder()
                .url(url)
                .header("x-api-key", apiKey)
                .header("Accept", "application/json")
                .post(RequestBody.create(JSON_MEDIA_TYPE, body.toString()));
        applyConfiguredHeaders(request);
        try (Response response = client.newCall(request.build()).execute()) {
            if (response.code() == 404) return null;
            if (!response.isSuccessful()) {
                throw new IllegalStateException("Immich HTTP " + response.code());
            }
            String payload = response.body() == null ? "" : response.body().string();
            return new JSONObject(payload);
        }
    }

    /**
     * A missing Content-Type is accepted, but one that is present must start with image/. A failed
     * decode is reported as an unsupported format.
     */
    private LoadedImage executeImageRequest(Request request) throws Exception {
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IllegalStateException("Bild HTTP " + response.code());
            }
            if (response.body() == null) throw new IllegalStateException("Leere Bildantwort");
            String contentType = response.header("Content-Type", "");
            if (!contentType.isEmpty()
                    && !contentType.toLowerCase(Locale.US).startsWith("image/")) {
                throw new IllegalStateException("Quelle lieferte kein Bild");
            }
            byte[] bytes = readLimited(response.body().byteStream());
            Bitmap bitmap = decodeSampled(bytes);
            if (bitmap == null) throw new IllegalStateException("Bildformat nicht unterstützt");
            return new LoadedImage(bitmap);
        }
    }

    /**
     * First pass reads only the dimensions. The sample size doubles while the next halving would
     * still keep the largest side at or above the limit. Example: 6000 px with limit 1920 stops at
     * 2 (6000/4 = 1500 < 1920), decoding about 3000 px for the exact scale below.
     */
    private Bitmap decodeSampled(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        int sampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2)
                >= maxImageDimension) {
            sampleSize *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = Math.max(1, sampleSize);
        // RGB_565 uses half the memory of ARGB_8888 and drops transparency.
        decode.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
        if (decoded == null) return null;
        int largestSide = Math.max(decoded.getWidth(), decoded.getHeight());
        if (largestSide <= maxImageDimension) return decoded;
        // Example: 3000x2000 with limit 1920 gives scale 0.64 and 1920x1280. createScaledBitmap
        // can return the same instance, so the source is recycled only when a new one was made.
        float scale = maxImageDimension / (float) largestSide;
        Bitmap scaled = Bitmap.createScaledBitmap(decoded,
                Math.max(1, Math.round(decoded.getWidth() * scale)),
                Math.max(1, Math.round(decoded.getHeight() * scale)),
                true);
        if (scaled != decoded) recycleSafely(decoded);
        return scaled;
    }

    /**
     * Reads 16 KiB chunks and checks the running total before writing, so oversized bodies fail as
     * soon as they pass 32 MiB.
     */
    private byte[] readLimited(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int total = 0;
        int count;
        while ((count = input.read(buffer)) >= 0) {
            total += count;
            if (total > MAX_IMAGE_BYTES) {
                throw new IllegalStateException("Bild ist größer als 32 MB");
            }
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    private void showBitmap(Bitmap bitmap) {
        // On the first photo, layer 0 is used; after that, whichever layer is hidden. Its old
        // bitmap is captured here and recycled once the layer holds the new one.
        int incoming = visibleImageIndex < 0 ? 0 : 1 - visibleImageIndex;
        PanningImageView incomingView = imageViews[incoming];
        PanningImageView outgoingView = visibleImageIndex < 0
                ? null : imageViews[visibleImageIndex];
        Bitmap previousBitmap = incomingView.getBitmap();
        incomingView.animate().cancel();
        incomingView.cancelMotion();
        incomingView.setBitmap(bitmap);
        // The first photo, or a zero transition, appears at full opacity at once; otherwise it
        // fades in from 0.
        incomingView.setAlpha(outgoingView == null || transitionMillis == 0 ? 1f : 0f);
        // Resets zoom and pan so each photo starts centred at the configured zoom.
        incomingView.setStaticZoom(imageZoom);
        // Raising the incoming layer puts it above the outgoing one during the fade; the status
        // view is raised too but hidden.
        incomingView.bringToFront();
        statusView.bringToFront();
        statusView.setVisibility(View.GONE);

        if (outgoingView != null) {
            outgoingView.animate().cancel();
            if (transitionMillis > 0) {
                incomingView.animate().alpha(1f)
                        .setDuration(transitionMillis).start();
                outgoingView.animate().alpha(0f)
                        .setDuration(transitionMillis).start();
            } else {
                outgoingView.setAlpha(0f);
            }
            // The outgoing bitmap is released 80 ms after the fade ends, but only if that layer
            // has not become visible again through a faster swap.
            Bitmap outgoingBitmap = outgoingView.getBitmap();
            PanningImageView staleView = outgoingView;
            handler.postDelayed(() -> {
                if (staleView != imageViews[visibleImageIndex]) {
                    staleView.clearBitmap();
                    recycleSafely(outgoingBitmap);
                }
            }, transitionMillis + 80L);
        }
        // recycleSafely skips null or already recycled bitmaps, so one freed earlier by the
        // delayed cleanup is not recycled twice.
        recycleSafely(previousBitmap);
        visibleImageIndex = incoming;

        if (kenBurns) startKenBurns(incomingView);
    }

    private void startKenBurns(PanningImageView imageView) {
        float start = imageZoom;
        // Example: zoom 1.0 and scale 1.12 end at 1.12; zoom 3.0 and scale 2.0 are capped at 4.0.
        // The motion lasts the display time, at least 1.2 s.
        float end = Math.min(4.0f, start * kenBurnsScale);
        long duration = Math.max(1_200L, durationSeconds * 1000L);
        imageView.startMotion(start, end, duration, random);
    }

    private void scheduleNext(long delayMillis) {
        // Removing first keeps at most one advance queued; nothing is queued once detached.
        handler.removeCallbacks(nextImageRunnable);
        if (attached) handler.postDelayed(nextImageRunnable, delayMillis);
    }

    /**
     * Each layer's animations stop before its bitmap is detached and recycled, so no frame draws a
     * freed bitmap.
     */
    private void clearImages() {
        for (PanningImageView imageView : imageViews) {
            imageView.animate().cancel();
            imageView.cancelMotion();
            Bitmap bitmap = imageView.getBitmap();
            imageView.clearBitmap();
            recycleSafely(bitmap);
        }
        visibleImageIndex = -1;
    }

    private void applyConfiguredHeaders(Request.Builder request) {
        // rustyhama_authorization becomes the Authorization header. Then each non-empty headers
        // entry is applied and can replace it or any earlier header.
        String forwardedAuthorization = config.optString("rustyhama_authorization", "");
        if (!forwardedAuthorization.isEmpty()) {
            request.header("Authorization", forwardedAuthorization);
        }
        JSONObject headers = config.optJSONObject("headers");
        if (headers == null) return;
        Iterator<String> keys = headers.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = headers.optString(key, "");
            if (!key.isEmpty() && !value.isEmpty()) request.header(key, value);
        }
    }

    /**
     * Defers to MainActivity when hosted there; otherwise an empty object stands in for a null
     * fallback so every opt call has a config.
     */
    private static JSONObject resolveConfig(Context context, JSONObject fallback) {
        if (context instanceof MainActivity) {
            return ((MainActivity) context).resolveImmichConfig(fallback);
        }
        return fallback != null ? fallback : new JSONObject();
    }

    /**
     * For each key in turn, an array is taken as is, and a non-empty string is wrapped: albums "x"
     * becomes ["x"].
     */
    private static JSONArray firstArray(JSONObject source, String... keys) {
        for (String key : keys) {
            JSONArray array = source.optJSONArray(key);
            if (array != null) return array;
            String single = source.optString(key, "");
            if (!single.isEmpty()) {
                JSONArray wrapped = new JSONArray();
                wrapped.put(single);
                return wrapped;
            }
        }
        return null;
    }

    private static void putArrayIfPresent(JSONObject target, String key, JSONArray value)
            throws JSONException {
        if (value != null && value.length() > 0) target.put(key, value);
    }

    /**
     * Target keys with the same name are overwritten; a null source does nothing.
     */
    private static void copyJson(JSONObject source, JSONObject target)
            throws JSONException {
        if (source == null) return;
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            target.put(key, source.opt(key));
        }
    }

    /**
     * Uses the first non-empty value among the source keys.
     */
    private static void copyStringIfPresent(JSONObject target, JSONObject source,
                                            String immichKey, String... sourceKeys)
            throws JSONException {
        String value = "";
        for (String key : sourceKeys) {
            value = source.optString(key, "");
            if (!value.isEmpty()) break;
        }
        if (!value.isEmpty()) target.put(immichKey, value);
    }

    /**
     * Items may sit at the top level or nested under assets.items.
     */
    private static JSONArray findAssetItems(JSONObject response) {
        if (response == null) return null;
        JSONArray direct = response.optJSONArray("items");
        if (direct != null) return direct;
        JSONObject assets = response.optJSONObject("assets");
        return assets == null ? null : assets.optJSONArray("items");
    }

    /**
     * Only "oldest" maps to ascending; every other value, including random, is descending.
     */
    private static String parseDirectOrder(String value) {
        return "oldest".equalsIgnoreCase(value) ? "asc" : "desc";
    }

    private static boolean parseCoverMode(String value) {
        String mode = value == null ? "" : value.trim().toLowerCase(Locale.US);
        return !"contain".equals(mode)
                && !"fit".equals(mode)
                && !"fit_center".equals(mode)
                && !"inside".equals(mode);
    }

    private static int parseColor(String value, int fallback) {
        try {
            return Color.parseColor(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static String errorMessage(Exception exception) {
        String message = exception != null ? exception.getMessage() : "";
        if (message == null || message.isEmpty()) return "Fotos nicht verfügbar";
        return "Fotos nicht verfügbar\n" + message;
    }

    /**
     * Trims whitespace and every trailing slash: "base//" becomes "base".
     */
    private static String trimTrailingSlash(String value) {
        if (value == null) return "";
        String result = value.trim();
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }

    private static void recycleSafely(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value, getResources().getDisplayMetrics());
    }

    /**
     * Carries the decoded bitmap from the worker into the main-thread callback.
     */
    private static class LoadedImage {
        final Bitmap bitmap;

        LoadedImage(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    /** Small Ken Burns renderer. */
    private static class PanningImageView extends View {
        /**
         * Bitmap filtering smooths the scaled drawing at each zoom step.
         */
        private final Paint bitmapPaint = new Paint(
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        private final Matrix bitmapMatrix = new Matrix();
        private final boolean cover;

        /**
         * The bitmap is owned and recycled by the outer view. progress runs from 0 to 1 and drives
         * zoom and pan; pan values lie in -1..1, in units of half the overflow.
         */
        private Bitmap bitmap;
        private ValueAnimator motionAnimator;
        private float zoom = 1.0f;
        private float startZoom = 1.0f;
        private float endZoom = 1.0f;
        private float startPanX;
        private float startPanY;
        private float endPanX;
        private float endPanY;
        private float progress;

        PanningImageView(Context context, boolean cover) {
            super(context);
            this.cover = cover;
        }

        /**
         * Resets progress but not zoom or pan; the caller follows with setStaticZoom.
         */
        void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            this.progress = 0f;
            invalidate();
        }

        Bitmap getBitmap() {
            return bitmap;
        }

        void clearBitmap() {
            bitmap = null;
            invalidate();
        }

        void setStaticZoom(float zoom) {
            cancelMotion();
            this.zoom = zoom;
            startZoom = endZoom = zoom;
            startPanX = startPanY = endPanX = endPanY = 0f;
            progress = 0f;
            invalidate();
        }

        /**
         * Posted so it runs after layout, when the size is known; it is skipped without a bitmap
         * or size. Pan happens only on axes where the image at the end zoom overflows by more than
         * half a pixel, from one edge to the opposite in a random direction. Zoom goes in or out
         * at random between start and end.
         */
        void startMotion(float start, float end, long durationMillis, Random random) {
            cancelMotion();
            post(() -> {
                if (bitmap == null || getWidth() <= 0 || getHeight() <= 0) return;
                float[] overflow = overflowAtZoom(end);
                boolean horizontal = overflow[0] > 0.5f;
                boolean vertical = overflow[1] > 0.5f;
                boolean xForward = random.nextBoolean();
                boolean yForward = random.nextBoolean();
                float xDirection = xForward ? -1f : 1f;
                float yDirection = yForward ? -1f : 1f;
                startPanX = horizontal ? xDirection : 0f;
                endPanX = horizontal ? -xDirection : 0f;
                startPanY = vertical ? yDirection : 0f;
                endPanY = vertical ? -yDirection : 0f;

                boolean zoomIn = random.nextBoolean();
                startZoom = zoomIn ? start : end;
                endZoom = zoomIn ? end : start;
                zoom = startZoom;
                progress = 0f;
                motionAnimator = ValueAnimator.ofFloat(0f, 1f);
                motionAnimator.setInterpolator(new LinearInterpolator());
                motionAnimator.setDuration(durationMillis);
                motionAnimator.addUpdateListener(animation -> {
                    progress = (float) animation.getAnimatedValue();
                    zoom = lerp(startZoom, endZoom, progress);
                    invalidate();
                });
                motionAnimator.start();
            });
        }

        void cancelMotion() {
            if (motionAnimator != null) {
                motionAnimator.cancel();
                motionAnimator = null;
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            cancelMotion();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (bitmap == null || bitmap.isRecycled() || getWidth() <= 0 || getHeight() <= 0) {
                return;
            }
            // Cover takes the larger ratio to fill and crop; contain takes the smaller to
            // letterbox. Example: a 1920x1080 view with a 1920x1280 bitmap in cover gives scale
            // 1.0 and a vertical overflow of 200.
            float fitScale = cover
                    ? Math.max(getWidth() / (float) bitmap.getWidth(),
                    getHeight() / (float) bitmap.getHeight())
                    : Math.min(getWidth() / (float) bitmap.getWidth(),
                    getHeight() / (float) bitmap.getHeight());
            float totalScale = fitScale * zoom;
            float drawnWidth = bitmap.getWidth() * totalScale;
            float drawnHeight = bitmap.getHeight() * totalScale;
            float maxOverflowX = Math.max(0f, drawnWidth - getWidth());
            float maxOverflowY = Math.max(0f, drawnHeight - getHeight());
            float panX = lerp(startPanX, endPanX, progress);
            float panY = lerp(startPanY, endPanY, progress);
            // Continuing the example: top = -100 + panY * 100, so panY -1 aligns the bottom edge
            // (-200) and +1 aligns the top (0). Overflow is recomputed at the current zoom, so the
            // pan range grows while zooming in.
            float left = (getWidth() - drawnWidth) / 2f + panX * maxOverflowX / 2f;
            float top = (getHeight() - drawnHeight) / 2f + panY * maxOverflowY / 2f;

            bitmapMatrix.reset();
            bitmapMatrix.setScale(totalScale, totalScale);
            bitmapMatrix.postTranslate(left, top);
            canvas.drawBitmap(bitmap, bitmapMatrix, bitmapPaint);
        }

        /**
         * Same fit math as onDraw, at a given zoom, used to decide which axes can pan.
         */
        private float[] overflowAtZoom(float value) {
            if (bitmap == null) return new float[]{0f, 0f};
            float fitScale = cover
                    ? Math.max(getWidth() / (float) bitmap.getWidth(),
                    getHeight() / (float) bitmap.getHeight())
                    : Math.min(getWidth() / (float) bitmap.getWidth(),
                    getHeight() / (float) bitmap.getHeight());
            float drawnWidth = bitmap.getWidth() * fitScale * value;
            float drawnHeight = bitmap.getHeight() * fitScale * value;
            return new float[]{
                    Math.max(0f, drawnWidth - getWidth()),
                    Math.max(0f, drawnHeight - getHeight())
            };
        }

        private static float lerp(float start, float end, float value) {
            return start + (end - start) * value;
        }
    }
}
