package stubs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.torravo.home.rustyhama.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the tablet's touch screen: starts the Home Assistant stand-in on 127.0.0.1, runs the
 * app in Robolectric from LoginActivity and relays a person's typed lines. After each step it prints
 * the texts on the screen. Lines:
 *   tap TEXT | long TEXT | type HINT = VALUE | back | wait SECONDS | shot FILE.png
 *   ha state {json}          push an entity state from the stand-in server
 *   ha command TYPE {json}   send a command envelope to the device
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
    @Config(shadows = {DeviceTabHost.class, DeviceTabHost.Spec.class}, qualifiers = "w1024dp-h600dp-land")
    public static final class Session {
        private HaStandIn server;
        private Activity activity;

        @Test
        public void run() throws Exception {
            server = HaStandIn.start(Integer.getInteger("ha.port", 0));
            activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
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
                case "tap": find(rest, false).performClick(); break;
                case "long": find(rest, false).performLongClick(); break;
                case "type": {
                    String[] field = rest.split("=", 2);
                    ((EditText) find(field[0].trim(), true)).setText(field.length > 1 ? field[1].trim() : "");
                    break;
                }
                case "back": activity.onBackPressed(); break;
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
                    }
                    break;
                }
                default: System.out.println("? tap|long|type|back|wait|shot|ha|quit");
            }
        }

        /** Runs the main looper for a while, lets the network threads work and follows started activities. */
        private void settle(double seconds) throws Exception {
            long end = System.currentTimeMillis() + (long) (seconds * 1000);
            do {
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    activity = Robolectric.buildActivity(type, next).setup().get();
                }
                Thread.sleep(50);
            } while (System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            List<String> texts = new ArrayList<>();
            collect(screen(), texts);
            System.out.println("--- " + activity.getClass().getSimpleName() + "\n" + String.join(" | ", texts));
        }

        private View screen() {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing()
                    ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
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

        private View find(String label, boolean byHint) {
            View found = find(screen(), label, byHint);
            if (found == null) throw new IllegalArgumentException("nothing shows " + label);
            if (byHint) return found;
            while (!found.isClickable() && !found.isLongClickable() && found.getParent() instanceof View) {
                found = (View) found.getParent();
            }
            return found;
        }

        private static View find(View view, String label, boolean byHint) {
            if (!view.isShown()) return null;
            if (view instanceof TextView) {
                CharSequence value = byHint ? ((TextView) view).getHint() : ((TextView) view).getText();
                if (value != null && value.toString().trim().equalsIgnoreCase(label)) return view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View found = find(group.getChildAt(i), label, byHint);
                    if (found != null) return found;
                }
            }
            return null;
        }
    }
}
