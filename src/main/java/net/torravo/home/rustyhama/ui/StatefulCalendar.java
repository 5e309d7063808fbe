package net.torravo.home.rustyhama.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.ha.HaClient;
import net.torravo.home.rustyhama.ha.HaTimestamp;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Running and upcoming events of one calendar entity, with an editor to add, edit and delete them.
 */
public class StatefulCalendar extends LinearLayout {

    private static final long DAY_MS = 24L * 60L * 60L * 1000L;
    // Events are requested from now until this far ahead.
    private static final long RANGE_MS = 30L * DAY_MS;
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";
    private static final String[] RECURRENCE_LABELS = {"Einmalig", "Täglich", "Wöchentlich", "Monatlich", "Jährlich"};
    private static final String[] RECURRENCE_RULES = {"", "FREQ=DAILY", "FREQ=WEEKLY", "FREQ=MONTHLY", "FREQ=YEARLY"};

    private final String entityId;
    private final HaClient haClient;
    private final int textColor;
    private final LinearLayout listView;
    private final TextView statusView;

    private HaClient.CalendarSubscription subscription;
    private JSONArray events = new JSONArray();

    public StatefulCalendar(Context context, JSONObject config, HaClient haClient) {
        super(context);
        this.entityId = config.optString("entity_id", config.optString("entity", ""));
        this.haClient = haClient;
        this.textColor = UITheme.textColor;

        setOrientation(VERTICAL);
        int padding = UITheme.getPaddingPx(context);
        setPadding(padding, padding, padding, padding);
        setBackgroundDrawable(UITheme.createFlatDrawable(context, UITheme.primaryColor));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView iconView = new TextView(context);
        iconView.setText(UITheme.createIconText(config.optString("icon", "\uebcc"), ""));
        iconView.setTextColor(textColor);
        iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        header.addView(iconView);

        TextView titleView = new TextView(context);
        titleView.setTextColor(textColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setPadding(dp(8), 0, dp(6), 0);
        titleView.setSingleLine(true);
        titleView.setText(entityId.isEmpty()
                ? config.optString("title", I18n.tr("Kalender"))
                : UITheme.beautifyName(config.optString("title", entityId), entityId));
        header.addView(titleView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        TextView addButton = new TextView(context);
        addButton.setText(UITheme.createIconText("\ue145", ""));
        addButton.setContentDescription(I18n.tr("Termin hinzufügen"));
        addButton.setTextColor(textColor);
        addButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addButton.setGravity(Gravity.CENTER);
        addButton.setMinWidth(dp(44));
        addButton.setMinHeight(dp(32));
        addButton.setBackgroundDrawable(UITheme.createPillDrawable(context, UITheme.bgColor, withAlpha(textColor, 0.24f)));
        addButton.setOnClickListener(v -> {
            if (haClient != null && !entityId.isEmpty()) openEditor(null);
        });
        header.addView(addButton);
        addView(header);

        TextView subtitle = new TextView(context);
        subtitle.setText(I18n.tr("Laufende und kommende Termine"));
        subtitle.setTextColor(withAlpha(textColor, 0.58f));
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        subtitle.setPadding(0, dp(4), 0, dp(4));
        addView(subtitle);

        statusView = new TextView(context);
        statusView.setTextColor(withAlpha(textColor, 0.72f));
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusView.setText(I18n.tr(entityId.isEmpty() ? "Keine HA-Kalender gefunden." : "Status wird geladen …"));
        addView(statusView);

        listView = new LinearLayout(context);
        listView.setOrientation(VERTICAL);
        addView(listView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (haClient == null || entityId.isEmpty() || subscription != null) return;
        long now = System.currentTimeMillis();
        subscription = haClient.subscribeCalendarEvents(entityId, formatIso(now), formatIso(now + RANGE_MS),
                new HaClient.CalendarEventsCallback() {
                    @Override
                    public void onEvents(JSONArray received) {
                        events = received;
                        render();
                    }

                    @Override
                    public void onError(String message) {
                        statusView.setText(I18n.tr("Error: ") + I18n.tr(message));
                        statusView.setVisibility(VISIBLE);
                    }
                });
    }

    @Override
    protected void onDetachedFromWindow() {
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
        super.onDetachedFromWindow();
    }

    private void render() {
        long now = System.currentTimeMillis();
        ArrayList<JSONObject> shown = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event != null && parseTime(event.optString("end", "")) > now) shown.add(event);
        }
        Collections.sort(shown, (a, b) -> Long.compare(parseTime(a.optString("start", "")), parseTime(b.optString("start", ""))));

        listView.removeAllViews();
        for (JSONObject event : shown) {
            listView.addView(createRow(event, now));
        }
        statusView.setText(I18n.tr("Keine laufenden oder kommenden Termine."));
        statusView.setVisibility(shown.isEmpty() ? VISIBLE : GONE);
    }

    private LinearLayout createRow(JSONObject event, long now) {
        long start = parseTime(event.optString("start", ""));
        long end = parseTime(event.optString("end", ""));
        boolean allDay = isDateOnly(event.optString("start", ""));

        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(VERTICAL);
        row.setPadding(0, dp(4), 0, dp(4));

        TextView timeView = new TextView(getContext());
        SimpleDateFormat day = new SimpleDateFormat("EEE dd.MM.", I18n.locale());
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", I18n.locale());
        String when;
        if (allDay) {
            // The end of an all-day event is the day after its last day; half days absorb DST shifts.
            Date lastDay = new Date(end - DAY_MS / 2);
            when = day.format(new Date(start))
                    + (end - start > DAY_MS + DAY_MS / 2 ? " – " + day.format(lastDay) : "")
                    + " · " + I18n.tr("Ganztägig");
        } else {
            when = day.format(new Date(start)) + " " + time.format(new Date(start)) + " – " + time.format(new Date(end));
        }
        timeView.setText(when);
        timeView.setTextColor(start <= now ? UITheme.accentColor : withAlpha(textColor, 0.72f));
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        row.addView(timeView);

        TextView summaryView = new TextView(getContext());
        String location = event.optString("location", "");
        summaryView.setText(event.optString("summary", "") + (location.isEmpty() ? "" : " · " + location));
        summaryView.setTextColor(textColor);
        summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        row.addView(summaryView);

        row.setClickable(true);
        row.setOnClickListener(v -> openEditor(event));
        return row;
    }

    private void openEditor(JSONObject event) {
        // The form is built in the dialog's theme so its fields read on the dark dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_DARK);
        Context context = builder.getContext();
        boolean editing = event != null;
        String eventStart = editing ? event.optString("start", "") : "";
        boolean allDay = editing && isDateOnly(eventStart);
        long start;
        long end;
        if (editing) {
            start = parseTime(eventStart);
            end = parseTime(event.optString("end", ""));
        } else {
            start = (System.currentTimeMillis() / 3600000L + 1) * 3600000L;
            end = start + 3600000L;
        }

        LinearLayout form = new LinearLayout(context);
        form.setOrientation(VERTICAL);
        form.setPadding(dp(16), dp(8), dp(16), dp(8));

        EditText titleField = addField(form, null, I18n.tr("Titel"), editing ? event.optString("summary", "") : "");
        EditText locationField = addField(form, null, I18n.tr("Ort (optional)"), editing ? event.optString("location", "") : "");
        EditText descriptionField = addField(form, null, I18n.tr("Beschreibung (optional)"), editing ? event.optString("description", "") : "");

        CheckBox allDayBox = new CheckBox(context);
        allDayBox.setText(I18n.tr("Ganztägig"));
        allDayBox.setChecked(allDay);
        form.addView(allDayBox);

        EditText startField = addField(form, I18n.tr("Beginn"), DATE_TIME_FORMAT,
                format(allDay ? DATE_FORMAT : DATE_TIME_FORMAT, start));
        TextView endLabel = new TextView(context);
        EditText endField = addField(form, null, DATE_TIME_FORMAT,
                format(allDay ? DATE_FORMAT : DATE_TIME_FORMAT, allDay ? end - DAY_MS / 2 : end));
        endLabel.setText(I18n.tr(allDay ? "Letzter Tag" : "Ende"));
        form.addView(endLabel, form.indexOfChild(endField));

        allDayBox.setOnCheckedChangeListener((button, checked) -> {
            long startValue = parse(checked ? DATE_TIME_FORMAT : DATE_FORMAT, startField.getText().toString());
            long endValue = parse(checked ? DATE_TIME_FORMAT : DATE_FORMAT, endField.getText().toString());
            if (startValue > 0) startField.setText(format(checked ? DATE_FORMAT : DATE_TIME_FORMAT, startValue));
            if (endValue > 0) endField.setText(format(checked ? DATE_FORMAT : DATE_TIME_FORMAT, endValue));
            endLabel.setText(I18n.tr(checked ? "Letzter Tag" : "Ende"));
        });

        String rrule = editing ? event.optString("rrule", "") : "";
        final int[] recurrence = {0};
        for (int i = 1; i < RECURRENCE_RULES.length; i++) {
            if (rrule.startsWith(RECURRENCE_RULES[i])) recurrence[0] = i;
        }
        TextView recurrenceButton = new TextView(context);
        recurrenceButton.setPadding(0, dp(10), 0, dp(10));
        recurrenceButton.setText(I18n.tr("Wiederholung") + "   ·   " + I18n.tr(RECURRENCE_LABELS[recurrence[0]]));
        recurrenceButton.setOnClickListener(v -> {
            JSONArray labels = new JSONArray();
            for (String label : RECURRENCE_LABELS) labels.put(I18n.tr(label));
            OptionListDialog.show(context, I18n.tr("Wiederholung"), "\uebcc", labels,
                    I18n.tr(RECURRENCE_LABELS[recurrence[0]]), picked -> {
                        for (int i = 0; i < RECURRENCE_LABELS.length; i++) {
                            if (I18n.tr(RECURRENCE_LABELS[i]).equals(picked)) recurrence[0] = i;
                        }
                        recurrenceButton.setText(I18n.tr("Wiederholung") + "   ·   " + picked);
                    });
        });
        form.addView(recurrenceButton);

        ScrollView scroll = new ScrollView(context);
        scroll.addView(form);
        builder.setTitle(I18n.tr(editing ? "Termin bearbeiten" : "Termin hinzufügen"))
                .setView(scroll)
                .setPositiveButton(I18n.tr("Speichern"), null)
                .setNegativeButton(I18n.tr("Abbrechen"), null);
        if (editing) builder.setNeutralButton(I18n.tr("Löschen"), null);
        AlertDialog dialog = builder.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            boolean wholeDay = allDayBox.isChecked();
            String title = titleField.getText().toString().trim();
            long startValue = parse(wholeDay ? DATE_FORMAT : DATE_TIME_FORMAT, startField.getText().toString());
            long endValue = parse(wholeDay ? DATE_FORMAT : DATE_TIME_FORMAT, endField.getText().toString());
            if (title.isEmpty()) {
                toast("Bitte einen Titel eingeben");
                return;
            }
            if (startValue <= 0 || endValue <= 0) {
                toast("Ungültiger Termin");
                return;
            }
            if (wholeDay ? endValue < startValue : endValue <= startValue) {
                toast("Das Ende muss nach dem Beginn liegen.");
                return;
            }
            JSONObject data = new JSONObject();
            try {
                data.put("summary", title);
                data.put("dtstart", wholeDay ? format(DATE_FORMAT, startValue) : formatIso(startValue));
                data.put("dtend", wholeDay ? format(DATE_FORMAT, endValue + DAY_MS + DAY_MS / 2) : formatIso(endValue));
                data.put("location", locationField.getText().toString().trim());
                data.put("description", descriptionField.getText().toString().trim());
                if (recurrence[0] > 0) data.put("rrule", RECURRENCE_RULES[recurrence[0]]);
            } catch (Exception e) {
                return;
            }
            if (editing) {
                haClient.updateCalendarEvent(entityId, event.optString("uid", ""), null, data,
                        mutationCallback("Termin gespeichert."));
            } else {
                haClient.createCalendarEvent(entityId, data, mutationCallback("Termin angelegt."));
            }
            dialog.dismiss();
        });
        if (editing) {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> confirmDelete(event, dialog));
        }
    }

    private void confirmDelete(JSONObject event, AlertDialog editor) {
        String recurrenceId = event.optString("recurrence_id", "");
        // For a repeating event: 0 deletes only this occurrence, 1 the whole event.
        final int[] scope = {0};
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_DARK)
                .setTitle(I18n.tr("Termin löschen?"))
                .setNegativeButton(I18n.tr("Abbrechen"), null)
                .setPositiveButton(I18n.tr("Löschen"), (dialog, which) -> {
                    haClient.deleteCalendarEvent(entityId, event.optString("uid", ""),
                            scope[0] == 0 ? recurrenceId : null, mutationCallback("Termin gelöscht."));
                    editor.dismiss();
                });
        if (!recurrenceId.isEmpty()) {
            builder.setSingleChoiceItems(new String[] {I18n.tr("diese Wiederholung"), I18n.tr("diesen Termin")}, 0,
                    (dialog, which) -> scope[0] = which);
        }
        builder.show();
    }

    private HaClient.CalendarMutationCallback mutationCallback(String message) {
        return new HaClient.CalendarMutationCallback() {
            @Override
            public void onSuccess() {
                toast(message);
                if (subscription != null) subscription.refresh();
            }

            @Override
            public void onError(String error) {
                Toast.makeText(getContext(), I18n.tr("Error: ") + I18n.tr(error), Toast.LENGTH_LONG).show();
            }
        };
    }

    private EditText addField(LinearLayout form, String label, String hint, String value) {
        if (label != null) {
            TextView labelView = new TextView(form.getContext());
            labelView.setText(label);
            form.addView(labelView);
        }
        EditText field = new EditText(form.getContext());
        field.setHint(hint);
        field.setSingleLine(true);
        field.setText(value);
        form.addView(field);
        return field;
    }

    private void toast(String key) {
        Toast.makeText(getContext(), I18n.tr(key), Toast.LENGTH_SHORT).show();
    }

    private static boolean isDateOnly(String value) {
        return value != null && value.length() == DATE_FORMAT.length();
    }

    // All-day events carry a bare date, which is a local day; other times are ISO timestamps.
    private static long parseTime(String value) {
        return isDateOnly(value) ? parse(DATE_FORMAT, value) : HaTimestamp.parseMillis(value);
    }

    private static long parse(String pattern, String value) {
        SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
        parser.setLenient(false);
        try {
            String text = value.trim();
            return text.length() == pattern.length() ? parser.parse(text).getTime() : -1L;
        } catch (ParseException e) {
            return -1L;
        }
    }

    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    // Local time with its UTC offset, e.g. 2024-05-01T10:00:00+02:00.
    private static String formatIso(long millis) {
        int offsetMinutes = TimeZone.getDefault().getOffset(millis) / 60000;
        int absolute = Math.abs(offsetMinutes);
        return format("yyyy-MM-dd'T'HH:mm:ss", millis)
                + String.format(Locale.US, "%s%02d:%02d", offsetMinutes < 0 ? "-" : "+", absolute / 60, absolute % 60);
    }

    private static int withAlpha(int color, float alpha) {
        return StatefulFan.withAlpha(color, alpha);
    }

    private int dp(int value) {
        return UITheme.dp(getContext(), value);
    }
}
