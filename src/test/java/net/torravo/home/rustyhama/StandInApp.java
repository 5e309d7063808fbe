package net.torravo.home.rustyhama;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The dashboard harness with what the media, Immich and Music Assistant jobs need: a dashboard of the
 * test's own tabs, a looper clock that moves on while waiting, and views found under a given root.
 */
public abstract class StandInApp extends DashboardHarness {
    /** Makes the stand-in hand out these tabs, pairs, starts MainActivity and waits for its first tab. */
    protected MainActivity start(JSONArray tabs) throws Exception {
        JSONObject config = server.config();
        config.put("tabs", tabs);
        server.sendCommand("configuration", new JSONObject().put("config", config));
        return startDashboard();
    }

    /** Runs the main looper (its clock 50 ms a step) while network threads work, until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                fail("Interrupted waiting for " + what);
            }
        }
    }

    protected void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    protected View root() {
        return activity.getWindow().getDecorView();
    }

    /** Every view of that type under the root, depth first. */
    protected static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }

    /** The first shown TextView (not a text field) whose text is exactly this, or null. */
    protected static TextView text(View root, String text) {
        for (TextView view : all(root, TextView.class)) {
            if (view.isShown() && !(view instanceof EditText) && text.contentEquals(view.getText())) return view;
        }
        return null;
    }

    /** A private field of a view, for what a person sees but the view does not expose. */
    protected static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the nearest tappable view holding this text (a card, a row, a button). */
    protected void tap(View root, String text) {
        TextView label = text(root, text);
        if (label == null) fail("Nothing shows \"" + text + "\"");
        View view = label;
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idleFor(Duration.ofMillis(50));
    }

    /** True when the bitmap's centre has this RGB colour, give or take JPEG's rounding. */
    protected static boolean showsColor(Bitmap bitmap, int rgb) {
        if (bitmap == null || bitmap.isRecycled()) return false;
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Math.abs(((pixel >> 16) & 0xFF) - ((rgb >> 16) & 0xFF)) < 24
                && Math.abs(((pixel >> 8) & 0xFF) - ((rgb >> 8) & 0xFF)) < 24
                && Math.abs((pixel & 0xFF) - (rgb & 0xFF)) < 24;
    }
}
