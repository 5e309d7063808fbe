package stubs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.Intents;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torravo.home.rustyhama.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the tablet's touch screen: starts the Home Assistant stand-in on 127.0.0.1, runs the
 * app in Robolectric from LoginActivity, with the tablet's camera, microphone and speaker, and relays
 * a person's typed lines. The app's clock runs as the tablet's does. After each step it prints the
 * texts on the screen: the topmost dialog that shows, else the current activity, and the toasts
 * shown since. Lines:
 *   tap TEXT | long TEXT | type HINT = VALUE   (TEXT #N, HINT #N: the Nth view that shows it)
 *   slide TEXT = N           drag the slider nearest the view that shows TEXT to N
 *   touch X Y                a finger down and up at that point (pixels, as in shot)
 *   press TEXT | release     put a finger down on the view that shows TEXT; lift it
 *   allow                    answer the pending permission request with Allow
 *   scan TEXT                the QR scanner reads a code that holds TEXT
 *   back | wait SECONDS | shot FILE.png
 *   ha state {json}          push an entity state from the stand-in server
 *   ha command TYPE {json}   send a command envelope to the device
 *   ha restart | ha drop     come back with a new certificate; drop the device's connection
 *   quit
 */
public final class TouchScreen {
    public static void main(String[] args) {
        // Robolectric's native graphics, which draw real pixels for `shot`, exist for x86-64 only.
        if (System.getProperty("os.arch").matches("amd64|x86_64")) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        System.exit(JUnitCore.runClasses(Session.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {DeviceTabHost.class, DeviceTabHost.Spec.class, CameraSensor.class},
            qualifiers = "w1024dp-h600dp-land")
    public static final class Session {
        private static final Pattern NTH = Pattern.compile("(.*) #(\\d+)");

        private HaStandIn server;
        /** The current activity's controller: Android's recreate() swaps the activity it holds. */
        private ActivityController<? extends Activity> controller;
        /** The scanner the app started; its camera is not built, `scan` answers in its place. */
        private Intent scanner;
        /** The window a finger is down on, where and since when; null when none is. */
        private View touched;
        private float fingerX;
        private float fingerY;
        private long fingerDown;
        /** How many of the toasts shown have been printed. */
        private int toastsPrinted;

        @Test
        public void run() throws Exception {
            server = HaStandIn.start(Integer.getInteger("ha.port", 0));
            CameraSensor.addBackCamera();
            Microphone.install();
            Speaker.install();
            controller = Robolectric.buildActivity(LoginActivity.class).setup();
            settle(1);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null && !"quit".equals(line.trim()); ) {
                try {
                    step(line.trim());
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
                settle(1);
            }
            server.shutdown();
        }

        private void step(String line) throws Exception {
            String[] parts = line.split(" ", 2);
            String rest = parts.length > 1 ? parts[1].trim() : "";
            switch (parts[0]) {
                case "tap": tap(find(rest, false)); break;
                case "long": clickable(find(rest, false)).performLongClick(); break;
                case "type": {
                    String[] field = rest.split("=", 2);
                    ((EditText) find(field[0].trim(), true)).setText(field.length > 1 ? field[1].trim() : "");
                    break;
                }
                case "slide": {
                    String[] target = rest.split("=", 2);
                    SeekBar bar = sliderNear(find(target[0].trim(), false));
                    SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
                    listener.onStartTrackingTouch(bar);
                    ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
                            ReflectionHelpers.ClassParameter.from(int.class, Integer.parseInt(target[1].trim())),
                            ReflectionHelpers.ClassParameter.from(boolean.class, true),
                            ReflectionHelpers.ClassParameter.from(boolean.class, false));
                    listener.onStopTrackingTouch(bar);
                    break;
                }
                case "touch": {
                    String[] point = rest.split("\\s+");
                    down(Float.parseFloat(point[0]), Float.parseFloat(point[1]));
                    up();
                    break;
                }
                case "press": {
                    View view = find(rest, false);
                    int[] at = new int[2];
                    view.getLocationInWindow(at);
                    down(at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
                    break;
                }
                case "release": up(); break;
                case "allow": {
                    ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
                    if (request == null) throw new IllegalStateException("no permission was asked for");
                    shadowOf(activity().getApplication()).grantPermissions(request.requestedPermissions);
                    int[] results = new int[request.requestedPermissions.length];
                    Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                    activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                    break;
                }
                case "scan": {
                    if (scanner == null) throw new IllegalStateException("no QR scanner is open");
                    shadowOf(activity()).receiveResult(scanner, Activity.RESULT_OK,
                            new Intent().putExtra(Intents.Scan.RESULT, rest));
                    scanner = null;
                    break;
                }
                case "back": {
                    Dialog dialog = topDialog();
                    if (dialog != null) dialog.onBackPressed();
                    else activity().onBackPressed();
                    break;
                }
                case "wait": settle(Double.parseDouble(rest)); break;
                case "shot": {
                    View root = screen();
                    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()),
                            Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                    root.draw(new Canvas(bitmap));
                    try (FileOutputStream out = new FileOutputStream(rest)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    System.out.println("wrote " + rest);
                    break;
                }
                case "ha": {
                    String[] command = rest.split(" ", 2);
                    if ("state".equals(command[0])) {
                        server.pushState(new JSONObject(command[1]));
                    } else if ("command".equals(command[0])) {
                        String[] typed = command[1].trim().split(" ", 2);
                        server.sendCommand(typed[0], new JSONObject(typed.length > 1 ? typed[1] : "{}"));
                    } else if ("restart".equals(command[0])) {
                        server.restartWithNewCertificate();
                    } else if ("drop".equals(command[0])) {
                        server.dropConnection();
                    }
                    break;
                }
                default: System.out.println("? tap|long|type|slide|touch|press|release|allow|scan|back|wait|shot|ha|quit");
            }
        }

        /**
         * Runs the main looper for a while, its clock moving on by the real time that passed, slice by
         * slice, lets the network threads work and follows started activities.
         */
        private void settle(double seconds) throws Exception {
            long last = System.currentTimeMillis();
            long end = last + (long) (seconds * 1000);
            do {
                long now = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
                last = now;
                Intent next = shadowOf(activity()).getNextStartedActivity();
                if (next != null && Intents.Scan.ACTION.equals(next.getAction())) {
                    scanner = next;
                } else if (next != null && next.getComponent() != null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    if (activity().isFinishing()) controller.pause().stop().destroy();
                    controller = Robolectric.buildActivity(type, next).setup();
                }
                Thread.sleep(50);
            } while (System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - last));
            List<String> texts = new ArrayList<>();
            collect(screen(), texts);
            System.out.println("--- " + activity().getClass().getSimpleName() + "\n" + String.join(" | ", texts));
            List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (; toastsPrinted < toasts.size(); toastsPrinted++) {
                System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsPrinted)), "text"));
            }
        }

        private Activity activity() {
            return controller.get();
        }

        /** The dialog shown last of those still showing, or null. */
        private static Dialog topDialog() {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (int i = dialogs.size() - 1; i >= 0; i--) {
                if (dialogs.get(i).isShowing()) return dialogs.get(i);
            }
            return null;
        }

        private View screen() {
            Dialog dialog = topDialog();
            return dialog != null ? dialog.getWindow().getDecorView() : activity().getWindow().getDecorView();
        }

        /** Taps the view, or its nearest clickable parent; in a list, the entry it is in. */
        private static void tap(View view) {
            while (!view.isClickable() && !view.isLongClickable() && view.getParent() instanceof View) {
                if (view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                    return;
                }
                view = (View) view.getParent();
            }
            view.performClick();
        }

        private static View clickable(View view) {
            while (!view.isClickable() && !view.isLongClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            return view;
        }

        /** The first slider under the view, else under its parent, and so on up. */
        private static SeekBar sliderNear(View view) {
            for (View around = view; ; around = (View) around.getParent()) {
                List<View> bars = new ArrayList<>();
                find(around, bar -> bar instanceof SeekBar, bars);
                if (!bars.isEmpty()) return (SeekBar) bars.get(0);
                if (!(around.getParent() instanceof View)) throw new IllegalArgumentException("no slider there");
            }
        }

        /** A finger down at that point of the screen shown now. */
        private void down(float x, float y) {
            touched = screen();
            fingerX = x;
            fingerY = y;
            fingerDown = SystemClock.uptimeMillis();
            finger(MotionEvent.ACTION_DOWN);
        }

        /** Lifts the finger that is down. */
        private void up() {
            if (touched == null) throw new IllegalStateException("no finger is down");
            finger(MotionEvent.ACTION_UP);
            touched = null;
        }

        private void finger(int action) {
            MotionEvent event = MotionEvent.obtain(fingerDown, SystemClock.uptimeMillis(), action, fingerX, fingerY, 0);
            touched.dispatchTouchEvent(event);
            event.recycle();
        }

        private static void collect(View view, List<String> texts) {
            if (!view.isShown()) return;
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                CharSequence hint = ((TextView) view).getHint();
                if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().replace('\n', ' '));
                else if (view instanceof EditText && hint != null) texts.add("[" + hint + "]");
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
            }
        }

        /** The view that shows the label (its text, or its hint): with `#N`, the Nth of them. */
        private View find(String label, boolean byHint) {
            Matcher nth = NTH.matcher(label);
            String wanted = nth.matches() ? nth.group(1).trim() : label;
            int index = nth.matches() ? Integer.parseInt(nth.group(2)) : 1;
            List<View> found = new ArrayList<>();
            find(screen(), view -> {
                if (!(view instanceof TextView)) return false;
                CharSequence value = byHint ? ((TextView) view).getHint() : ((TextView) view).getText();
                return value != null && value.toString().trim().equalsIgnoreCase(wanted);
            }, found);
            if (found.size() < index) throw new IllegalArgumentException("nothing shows " + label);
            return found.get(index - 1);
        }

        /** The shown views under this one that match, in screen order. */
        private static void find(View view, Predicate<View> match, List<View> found) {
            if (!view.isShown()) return;
            if (match.test(view)) found.add(view);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), match, found);
            }
        }
    }
}
