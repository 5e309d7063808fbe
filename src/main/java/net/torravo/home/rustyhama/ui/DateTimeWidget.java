/*
 * Shows the current time in large text above the date, using patterns and a locale from the
 * config, on a flat primary-colored background. The constructor renders once so text exists before
 * attachment. While attached, a main-thread Handler re-renders every second. Attaching starts that
 * loop and detaching stops it.
 */
package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class DateTimeWidget extends LinearLayout {

    private final TextView timeView;
    private final TextView dateView;
    private final SimpleDateFormat timeFormat;
    private final SimpleDateFormat dateFormat;
    private final String configuredIcon;

    /**
     * The main looper keeps the TextView updates on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateTime();
            // Rescheduling stops once detached. Together with removeCallbacks, this ensures that
            // reattaching never leaves two loops running.
            if (isAttached) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private boolean isAttached = false;

    public DateTimeWidget(Context context, JSONObject config) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        int padV = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.optInt("padding_vertical", 8), getResources().getDisplayMetrics());
        int padH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.optInt("padding_horizontal", 14), getResources().getDisplayMetrics());
        setPadding(padH, padV, padH, padV);

        // Flat background in the theme's primary color
        setBackgroundDrawable(UITheme.createFlatDrawable(context, UITheme.primaryColor));

        String timeFmtStr = config.optString("time_format", "HH:mm");
        String dateFmtStr = config.optString("date_format", "EEEE, dd. MMMM yyyy");
        configuredIcon = config.optString("icon", "");

        String localeStr = config.optString("locale", "");
        // A non-empty value is passed to the Locale constructor as a language code, e.g. "de". An
        // empty value uses the device default.
        Locale locale = localeStr.isEmpty() ? Locale.getDefault() : new Locale(localeStr);

        SimpleDateFormat tf;
        // An invalid pattern makes the constructor throw, and the fixed default pattern is used
        // instead. The date format works the same way.
        try { tf = new SimpleDateFormat(timeFmtStr, locale); } catch (Exception e) { tf = new SimpleDateFormat("HH:mm", locale); }
        SimpleDateFormat df;
        try { df = new SimpleDateFormat(dateFmtStr, locale); } catch (Exception e) { df = new SimpleDateFormat("EEEE, dd. MMMM yyyy", locale); }

        timeFormat = tf;
        dateFormat = df;

        timeView = new TextView(context);
        timeView.setTextColor(UITheme.textColor);
        // These sizes are in sp and follow the user's font scale.
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64);
        timeView.setGravity(Gravity.CENTER);
        timeView.setIncludeFontPadding(false);

        dateView = new TextView(context);
        dateView.setTextColor(UITheme.textColor);
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        dateView.setAlpha(0.8f);
        dateView.setGravity(Gravity.CENTER);
        dateView.setIncludeFontPadding(false);
        dateView.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()), 0, 0);

        addView(timeView);
        addView(dateView);

        updateTime();
    }

    private void updateTime() {
        Date now = new Date();
        String timeText = timeFormat.format(now);
        
        // With no "icon" set, the time is shown as plain text.
        if (!configuredIcon.isEmpty()) {
            timeView.setText(UITheme.createIconText(configuredIcon, timeText));
        } else {
            timeView.setText(timeText);
        }
        
        dateView.setText(dateFormat.format(now));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttached = true;
        // Posting runs the first refresh on the next pass of the message queue. Each run then
        // reschedules itself 1000 ms later.
        handler.post(updateRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttached = false;
        handler.removeCallbacks(updateRunnable);
    }
}
