package net.torravo.home.rustyhama;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import org.json.JSONObject;

public class DeviceCommandsReceiver {
    private static final String TAG = "DeviceCommandsReceiver";

    public static void processCommand(Context context, Window window, JSONObject command) {
        String action = command.optString("command", command.optString("type", ""));
        if ("set_brightness".equals(action)) {
            int value = command.optInt("brightness", 128);
            try {
                Settings.System.putInt(
                    context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS,
                    value
                );
                if (window != null) {
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.screenBrightness = value / 255.0f;
                    window.setAttributes(lp);
                }
                Log.d(TAG, "Brightness set to: " + value);
            } catch (Exception e) {
                Log.e(TAG, "Failed to set brightness (Permission missing or SDK limit)", e);
            }
        }
    }
}
