package net.torravo.home.rustyhama.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import java.time.Duration;
import java.util.List;

import net.torravo.home.rustyhama.StandInApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;


// Legacy graphics: decoded bitmaps carry their pixels in Java, on x86 and Arm alike.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MediaCardsTest extends StandInApp {

    /**
     * J22: a picture, a camera's MJPEG frames once the camera is back, HLS streams in the video view (configured,
     * and an entity's stream address), full screen on a tap.
     */
    @Test
    public void pictureCameraAndVideoCards() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        JSONObject door = server.state("camera.front_door");
        server.pushState(new JSONObject(door.toString()).put("state", "unavailable"));
        server.pushState(new JSONObject().put("entity_id", "sensor.hallway_stream").put("state", "on")
                .put("attributes", new JSONObject().put("stream_url", "/local/hallway.m3u8")));
        start(new JSONArray("[{\"title\": \"Kameras\", \"columns\": 1, \"widgets\": ["
                + "{\"type\": \"picture\", \"image_url\": \"/local/garden.jpg\", \"title\": \"Garten\"},"
                + "{\"type\": \"camera\", \"entity_id\": \"camera.front_door\", \"title\": \"Haustür\"},"
                + "{\"type\": \"video\", \"live_stream\": true, \"stream_url\": \"/local/hallway.m3u8\"},"
                + "{\"type\": \"video\", \"live_stream\": true, \"entity_id\": \"sensor.hallway_stream\"}]}]"));
        List<StatefulMediaDisplay> cards = all(root(), StatefulMediaDisplay.class);
        assertEquals(4, cards.size());

        ImageView picture = all(cards.get(0), ImageView.class).get(0);
        int garden = server.media().pictureColor("garden.jpg");
        waitFor("the picture", () -> picture.getDrawable() instanceof BitmapDrawable
                && showsColor(((BitmapDrawable) picture.getDrawable()).getBitmap(), garden));

        ImageView camera = all(cards.get(1), ImageView.class).get(0);
        waitFor("the unavailable camera's placeholder", () -> text(cards.get(1), "Bild nicht verfügbar") != null);
        server.pushState(door);
        waitFor("a camera frame", () -> camera.getDrawable() instanceof BitmapDrawable);
        Bitmap frame = ((BitmapDrawable) camera.getDrawable()).getBitmap();
        int first = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
        waitFor("a later camera frame", () -> {
            Bitmap now = ((BitmapDrawable) camera.getDrawable()).getBitmap();
            return now.getPixel(now.getWidth() / 2, now.getHeight() / 2) != first;
        });
        assertTrue(server.media().framesServed("camera.front_door") > 1);

        VideoView video = all(cards.get(2), VideoView.class).get(0);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(server.url() + "/local/hallway.m3u8", shadowOf(video).getVideoURIString());
        VideoView entityVideo = all(cards.get(3), VideoView.class).get(0);
        waitFor("the entity's stream", () -> entityVideo.getVisibility() == View.VISIBLE);
        assertEquals(server.url() + "/local/hallway.m3u8", shadowOf(entityVideo).getVideoURIString());

        picture.performClick();
        idleFor(Duration.ofMillis(100));
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        ImageView big = all(full.getWindow().getDecorView(), ImageView.class).get(0);
        assertTrue(showsColor(((BitmapDrawable) big.getDrawable()).getBitmap(), garden));
    }
}
