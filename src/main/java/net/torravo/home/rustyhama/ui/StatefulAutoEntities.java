/*
 * Shows one embedded card whose entity list is chosen by EntityCardSupport.select from the latest
 * state snapshot, and redoes that choice when a relevant state changes. Attaching registers this
 * view as a state observer and runs a refresh. Relevant changes are debounced on the main thread.
 * Selection runs on a shared background thread, and results are posted back to the main thread,
 * where stale or detached results are dropped. The child card is rebuilt only when the fingerprint
 * of the selected entries changes.
 */
package net.torravo.home.rustyhama.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.MainActivity;
import net.torravo.home.rustyhama.ha.HaClient;

import org.json.JSONObject;

/**
 * Dynamic `custom:auto-entities` implementation.
 *
 * Re-evaluates the entity selection on relevant state updates (debounced,
 * filtered off the main thread) and rebuilds the embedded card when the
 * selected entries change.
 */
public class StatefulAutoEntities extends FrameLayout implements MainActivity.StateObserver {
    private static final long REFRESH_DEBOUNCE_MS = 250;
    /**
     * One thread is shared by all instances, so selections run one at a time. It is a daemon
     * thread, so it does not keep the JVM alive on its own.
     */
    private static final ExecutorService FILTER_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AutoEntitiesFilter");
        thread.setDaemon(true);
        return thread;
    });

    private final JSONObject config;
    private final HaClient haClient;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refreshRunnable = this::refresh;
    /**
     * Each refresh and each detach increments this counter. A result is applied only if the
     * generation it started with is still the current one.
     */
    private final AtomicInteger refreshGeneration = new AtomicInteger();
    /**
     * Starts empty. Because applyEntries also checks getChildCount, an empty first selection,
     * whose fingerprint is also "", still builds a card.
     */
    private String fingerprint = "";
    private boolean attached;

    public StatefulAutoEntities(Context context, JSONObject config, HaClient haClient) {
        super(context);
        this.config = EntityCardSupport.copy(config);
        this.haClient = haClient;
        setClipToPadding(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (getContext() instanceof MainActivity) ((MainActivity) getContext()).addStateObserver(this);
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        // Invalidates any selection still running, in addition to the attached check.
        refreshGeneration.incrementAndGet();
        if (getContext() instanceof MainActivity) ((MainActivity) getContext()).removeStateObserver(this);
        handler.removeCallbacks(refreshRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public void onStateChanged(String entityId, JSONObject entity) {
        if (!EntityCardSupport.mayAffectSelection(config, entityId)) return;
        // Each relevant change restarts the 250 ms timer. A burst of changes less than 250 ms
        // apart therefore produces a single refresh after the last one.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, REFRESH_DEBOUNCE_MS);
    }

    private void refresh() {
        final int generation = refreshGeneration.incrementAndGet();
        final MainActivity activity = getContext() instanceof MainActivity
                ? (MainActivity) getContext()
                : null;
        FILTER_EXECUTOR.execute(() -> {
            // The snapshot is taken on the filter thread. Without a MainActivity host the
            // selection sees an empty map.
            final Map<String, JSONObject> snapshot = activity != null
                    ? activity.getLatestStatesSnapshot()
                    : Collections.emptyMap();
            final List<EntityCardSupport.Entry> selected = EntityCardSupport.select(config, snapshot);
            handler.post(() -> {
                // Drop results from outdated refreshes or after detaching.
                if (generation != refreshGeneration.get() || !attached) return;
                applyEntries(selected);
            });
        });
    }

    private void applyEntries(List<EntityCardSupport.Entry> entries) {
        String next = fingerprint(entries);
        if (next.equals(fingerprint) && getChildCount() > 0) return;
        fingerprint = next;
        removeAllViews();

        JSONObject cardConfig = config.optJSONObject("card");
        // On an empty selection the "else" card takes priority. Otherwise the view is hidden only
        // when show_empty is false, which defaults to true, and in that case the normal card is
        // shown with an empty list.
        if (entries.isEmpty() && config.optJSONObject("else") != null) {
            cardConfig = config.optJSONObject("else");
        } else if (entries.isEmpty() && !config.optBoolean("show_empty", true)) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        if (cardConfig == null) {
            TextView message = new TextView(getContext());
            message.setText(I18n.tr("auto-entities: card fehlt"));
            message.setTextColor(UITheme.textColor);
            addView(message);
            return;
        }

        JSONObject copiedCard = EntityCardSupport.copy(cardConfig);
        // The entries go under card_param, which defaults to "entities". If the put fails the
        // exception is swallowed and the card is built without the list.
        String targetKey = config.optString("card_param", "entities");
        try {
            copiedCard.put(targetKey, EntityCardSupport.toEntityArray(entries));
        } catch (Exception ignored) {
        }
        addView(WidgetFactory.createWidget(getContext(), copiedCard, haClient),
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private String fingerprint(List<EntityCardSupport.Entry> entries) {
        StringBuilder builder = new StringBuilder();
        for (EntityCardSupport.Entry entry : entries) {
            // Includes each entry's options, so a change of options alone also counts as a
            // different selection and triggers a rebuild.
            builder.append(entry.entityId).append('=').append(entry.options.toString()).append(';');
        }
        return builder.toString();
    }
}
