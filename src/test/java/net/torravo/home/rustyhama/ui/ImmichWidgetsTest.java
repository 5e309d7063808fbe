package net.torravo.home.rustyhama.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import net.torravo.home.rustyhama.StandInApp;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Legacy graphics: decoded bitmaps carry their pixels in Java, on x86 and Arm alike.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ImmichWidgetsTest extends StandInApp {

    /** J23: the slideshow shows the stand-in's photos and moves on; the photo clock shows the time over them. */
    @Test
    public void slideshowAdvancesAndClockShowsTimeOverPhotos() throws Exception {
        start(new JSONArray("[{\"title\": \"Fotos\", \"columns\": 1, \"widgets\": ["
                + "{\"type\": \"immich_slideshow\", \"provider_id\": \"immich\", \"duration\": 20,"
                + " \"order\": \"oldest\", \"shuffle\": false},"
                + "{\"type\": \"immich_clock\", \"provider_id\": \"immich\", \"time_format\": \"HH:mm\"}]}]"));
        ImmichSlideshowView slideshow = all(root(), ImmichSlideshowView.class).get(0);
        waitFor("the oldest photo", () -> showsColor(shownPhoto(slideshow), server.immich().photoColor("a1f0c2d4-0001")));
        idleFor(Duration.ofSeconds(20));
        waitFor("the next photo", () -> showsColor(shownPhoto(slideshow), server.immich().photoColor("a1f0c2d4-0002")));

        ImmichClockWidget clock = all(root(), ImmichClockWidget.class).get(0);
        ImmichSlideshowView behind = all(clock, ImmichSlideshowView.class).get(0);
        waitFor("a photo behind the clock", () -> shownPhoto(behind) != null);
        assertEquals(behind, clock.getChildAt(0));
        View timeView = (View) field(clock, "timeView");
        assertTrue(timeView.isShown());
        String shown = (String) field(timeView, "text");
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        long now = System.currentTimeMillis();
        assertTrue(shown, shown.equals(format.format(new Date(now))) || shown.equals(format.format(new Date(now - 60000))));
    }

    private static Bitmap shownPhoto(ImmichSlideshowView view) {
        try {
            int index = (Integer) field(view, "visibleImageIndex");
            if (index < 0) return null;
            Object imageView = ((Object[]) field(view, "imageViews"))[index];
            Method getBitmap = imageView.getClass().getDeclaredMethod("getBitmap");
            getBitmap.setAccessible(true);
            return (Bitmap) getBitmap.invoke(imageView);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
