package net.torravo.home.rustyhama.integration;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONObject;

/** The screen this device shows the dashboard on, reported at pairing and on every connect. */
public final class DisplayCapabilities {
    private DisplayCapabilities() {
    }

    public static JSONObject collect(Context context, Activity activity) {
        JSONObject display = new JSONObject();
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            if (activity != null && Build.VERSION.SDK_INT >= 17) {
                activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            } else {
                metrics = context.getResources().getDisplayMetrics();
            }
            display.put("width_px", metrics.widthPixels);
            display.put("height_px", metrics.heightPixels);
            display.put("density", metrics.density);
            display.put("density_dpi", metrics.densityDpi);
            display.put("orientation",
                    context.getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
        } catch (Exception ignored) {
        }
        return display;
    }
}
