package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.ha.HaClient;

import org.json.JSONObject;

public class StatefulMediaPlayer extends LinearLayout implements StatefulWidget {

    private final String entityId;
    private final String configuredTitle;
    private final HaClient haClient;
    private final int imageSizePx;
    private final int textColor;

    private final ImageView coverView;
    private final MarqueeTextView titleView;
    private final MarqueeTextView artistView;
    private final TextView previousButton;
    private final TextView playPauseButton;
    private final TextView nextButton;
    private final SeekBar volumeSlider;

    private String name;
    private String pictureUrl = "";
    private boolean isAvailable;
    private boolean isTracking;
    private int pendingVolume = -1;
    private long pendingVolumeUntil;

    // Locally applied values are kept until the server confirms them or this time has passed.
    private static final long PENDING_VALUE_TIMEOUT_MS = 2500L;

    public StatefulMediaPlayer(Context context, JSONObject config, HaClient haClient) {
        super(context);

        this.entityId = config.optString("entity_id", config.optString("entity", ""));
        String configuredName = config.optString("title", entityId);
        this.configuredTitle = configuredName == null || configuredName.isEmpty() || configuredName.equals(entityId)
                ? null
                : configuredName;
        this.name = UITheme.beautifyName(configuredTitle != null ? configuredName : entityId, entityId);
        this.haClient = haClient;
        this.imageSizePx = dp(config.optInt("image_size", 116));
        this.textColor = UITheme.textColor;
        int activeColor = UITheme.accentColor;

        setOrientation(VERTICAL);
        int padding = UITheme.getPaddingPx(context);
        setPadding(padding, padding, padding, padding);
        setBackgroundDrawable(UITheme.createFlatDrawable(context, UITheme.primaryColor));

        LinearLayout top = new LinearLayout(context);
        top.setOrientation(HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);

        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverView.setBackgroundDrawable(UITheme.createFlatDrawable(context, UITheme.bgColor));
        top.addView(coverView, new LayoutParams(imageSizePx, imageSizePx));

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        column.setPadding(padding, 0, 0, 0);

        titleView = createMarquee(16);
        titleView.setText(name);
        column.addView(titleView);

        artistView = createMarquee(13);
        artistView.setTextColor(withAlpha(textColor, 0.72f));
        artistView.setText(I18n.tr("Status wird geladen …"));
        column.addView(artistView);
        top.addView(column, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        addView(top);

        LinearLayout controls = new LinearLayout(context);
        controls.setOrientation(HORIZONTAL);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setPadding(0, dp(4), 0, 0);
        previousButton = createControl("\ue045");
        playPauseButton = createControl("\ue037");
        nextButton = createControl("\ue044");
        controls.addView(previousButton);
        controls.addView(playPauseButton);
        controls.addView(nextButton);

        TextView volumeIcon = new TextView(context);
        volumeIcon.setText(UITheme.createIconText("\ue050", ""));
        volumeIcon.setTextColor(textColor);
        volumeIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        volumeIcon.setPadding(dp(8), 0, 0, 0);
        controls.addView(volumeIcon);

        volumeSlider = new SeekBar(context);
        volumeSlider.setMax(100);
        volumeSlider.setPadding(dp(8), 0, dp(8), 0);
        volumeSlider.getProgressDrawable().setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        if (volumeSlider.getThumb() != null) {
            volumeSlider.getThumb().setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isTracking = false;
                sendVolume(seekBar.getProgress());
            }
        });
        controls.addView(volumeSlider, new LayoutParams(0, dp(32), 1.0f));
        addView(controls);

        previousButton.setOnClickListener(v -> sendService("media_previous_track", null));
        playPauseButton.setOnClickListener(v -> sendService("media_play_pause", null));
        nextButton.setOnClickListener(v -> sendService("media_next_track", null));

        setAlpha(0.45f);
    }

    @Override
    public void onStateUpdated(String state, JSONObject attributes) {
        isAvailable = state != null &&
                !"unavailable".equalsIgnoreCase(state) &&
                !"unknown".equalsIgnoreCase(state);
        if (attributes == null) attributes = new JSONObject();

        if (configuredTitle == null) {
            name = UITheme.beautifyName(attributes.optString("friendly_name", entityId), entityId);
        }
        String title = attributes.optString("media_title", "");
        String artist = attributes.optString("media_artist", "");
        setMarqueeText(titleView, title.isEmpty() ? name : title);
        setMarqueeText(artistView, !isAvailable ? I18n.tr("Nicht verfügbar")
                : "off".equalsIgnoreCase(state) ? I18n.tr("Aus")
                : !artist.isEmpty() ? artist
                : title.isEmpty() ? "" : name);

        boolean playing = "playing".equalsIgnoreCase(state);
        playPauseButton.setText(UITheme.createIconText(playing ? "\ue034" : "\ue037", ""));

        if (attributes.has("volume_level")) {
            int volume = (int) Math.round(attributes.optDouble("volume_level", 0) * 100);
            if (pendingVolume < 0 || volume == pendingVolume || SystemClock.elapsedRealtime() >= pendingVolumeUntil) {
                pendingVolume = -1;
                if (!isTracking) volumeSlider.setProgress(volume);
            }
        }
        volumeSlider.setEnabled(isAvailable && attributes.has("volume_level"));

        String picture = attributes.optString("entity_picture", "");
        if (!picture.equals(pictureUrl)) {
            pictureUrl = picture;
            coverView.setImageBitmap(null);
            if (!picture.isEmpty() && haClient != null) {
                haClient.fetchImage(picture, imageSizePx, new HaClient.ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap) {
                        if (picture.equals(pictureUrl)) coverView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onError(Exception e) {
                        // The card keeps the empty cover; the next picture change tries again.
                    }
                });
            }
        }

        previousButton.setEnabled(isAvailable);
        playPauseButton.setEnabled(isAvailable);
        nextButton.setEnabled(isAvailable);
        setAlpha(isAvailable ? 1.0f : 0.45f);
    }

    private void sendVolume(int volume) {
        pendingVolume = volume;
        pendingVolumeUntil = SystemClock.elapsedRealtime() + PENDING_VALUE_TIMEOUT_MS;
        JSONObject data = new JSONObject();
        try {
            data.put("volume_level", volume / 100.0);
        } catch (Exception e) {
            return;
        }
        sendService("volume_set", data);
    }

    private void sendService(String service, JSONObject data) {
        if (haClient != null && isAvailable) {
            haClient.callService("media_player", service, entityId, data);
        }
    }

    private void setMarqueeText(MarqueeTextView view, String text) {
        if (text.contentEquals(view.getText())) return;
        view.setText(text);
        view.setSelected(false);
        view.setSelected(true);
    }

    private MarqueeTextView createMarquee(int sizeSp) {
        MarqueeTextView view = new MarqueeTextView(getContext());
        view.setTextColor(textColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        view.setMarqueeRepeatLimit(-1);
        view.setSelected(true);
        return view;
    }

    private TextView createControl(String icon) {
        TextView button = new TextView(getContext());
        button.setText(UITheme.createIconText(icon, ""));
        button.setTextColor(textColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(dp(48));
        button.setMinHeight(dp(40));
        button.setClickable(true);
        return button;
    }

    private static int withAlpha(int color, float alpha) {
        return StatefulFan.withAlpha(color, alpha);
    }

    private int dp(int value) {
        return UITheme.dp(getContext(), value);
    }
}
