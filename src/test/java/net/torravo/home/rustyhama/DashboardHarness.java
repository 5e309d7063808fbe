package net.torravo.home.rustyhama;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.torravo.home.rustyhama.integration.PairingClientTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import stubs.DeviceTabHost;
import stubs.HaStandIn;

/**
 * Runs the Home Assistant stand-in, pairs the app with it as LoginActivity does and starts the
 * dashboard (MainActivity) under Robolectric. Tests extend it and add @RunWith(RobolectricTestRunner).
 */
@Config(shadows = {DeviceTabHost.class, DeviceTabHost.Spec.class})
public abstract class DashboardHarness {
    protected HaStandIn server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = HaStandIn.start(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void stopAll() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        server.shutdown();
    }

    /** Pairs with the printed code and the stand-in's pin, then stores the pairing as LoginActivity does. */
    protected void pair() throws Exception {
        Object[] outcome = PairingClientTest.pair(server.url(), "", false, server.pairingCode(), "",
                server.publicKeyPin());
        assertEquals("paired", outcome[0]);
        JSONObject body = (JSONObject) outcome[1];
        assertTrue(SessionStore.savePairing(RuntimeEnvironment.getApplication(), server.url(),
                body.getString("device_id"), body.getString("credential"), server.publicKeyPin(), "",
                false, body.optJSONObject("config"), body.optLong("config_revision")));
    }

    /** Pairs, starts MainActivity and waits until it acknowledged the stand-in's config. */
    protected MainActivity startDashboard() throws Exception {
        pair();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> !server.received("config_ack").isEmpty() && !activity.getLatestStatesSnapshot().isEmpty());
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network threads work meanwhile); 15 s at most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /**
     * Moves the fake clock on a second at a time (network threads get real time in between) until
     * the condition holds; returns the seconds that took, 400 at most.
     */
    protected static int advanceUntil(BooleanSupplier condition) throws InterruptedException {
        for (int seconds = 0; seconds <= 400; seconds++) {
            idle();
            if (condition.getAsBoolean()) return seconds;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(30);
        }
        fail("condition not met in 400 s of fake time");
        return -1;
    }

    /** The shown view whose text is exactly this, in the showing dialog if any, else the activity. */
    protected View viewWithText(String text) {
        View found = find(screen(), text);
        if (found == null) fail("nothing shows \"" + text + "\"");
        return found;
    }

    /** Taps the shown text's nearest clickable view, as a finger would. */
    protected void tap(String text) {
        View view = viewWithText(text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Drags the slider to the progress and lets go, as a finger would. */
    protected static void slide(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
        idle();
    }

    protected TabHost tabHost() {
        return (TabHost) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected View screen() {
        return screenOf(activity);
    }

    /** The showing dialog's view if there is one, else the activity's. */
    protected static View screenOf(Activity shown) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                ? dialog.getWindow().getDecorView() : shown.getWindow().getDecorView();
    }

    /** The first shown view of that class, in the showing dialog if any, else the activity; or null. */
    protected <T extends View> T viewOf(Class<T> type) {
        return find(screen(), type);
    }

    /** Draws the view (laid out at 600x400 px if it has no size yet) and returns what was drawn. */
    protected static ShadowCanvas draw(View view) {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 600, 400);
        }
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    /** All texts shown under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    protected static <T extends View> T find(View view, Class<T> type) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first shown view under the root whose text, or hint, is exactly this; null if none. */
    protected static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(((TextView) view).getHint())))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
