package net.torravo.home.rustyhama.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import net.torravo.home.rustyhama.DashboardHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15–J18: climate, media player, calendar and mini graph cards in the running dashboard. */
@RunWith(RobolectricTestRunner.class)
public class CardWidgetsTest extends DashboardHarness {

    @Test
    public void climateStepAndModePickReachTheServerAndShow() throws Exception {
        startDashboard();
        tabHost().setCurrentTab(1);
        waitFor(() -> texts(screen()).contains("21,5 °"));
        tapIn(StatefulClimate.class, "+");
        waitFor(() -> climate().optDouble("temperature") == 22.0);
        tap("BETRIEBSART   ·   Heizen");
        tap("Kühlen");
        waitFor(() -> "cool".equals(server.state("climate.living_room").optString("state")));
        waitFor(() -> texts(screen()).contains("22,0 °") && texts(screen()).contains("BETRIEBSART   ·   Kühlen"));
    }

    @Test
    public void climateRangeStepsSendBothBoundsAndStopAtTheMaximum() throws Exception {
        startDashboard();
        tabHost().setCurrentTab(1);
        JSONObject state = server.state("climate.living_room");
        JSONObject attributes = state.getJSONObject("attributes");
        attributes.remove("temperature");
        attributes.put("target_temp_low", 19.0).put("target_temp_high", 29.5);
        server.pushState(state.put("state", "heat_cool"));
        waitFor(() -> texts(screen()).contains("29,5 °"));
        View highPlus = ((ViewGroup) viewWithText("MAX").getParent()).getChildAt(3);
        highPlus.performClick();
        waitFor(() -> climate().optDouble("target_temp_high") == 30.0 && climate().optDouble("target_temp_low") == 19.0);
        waitFor(() -> texts(screen()).contains("30,0 °"));
        int calls = server.received("entity_action").size();
        highPlus.performClick();
        waitFor(() -> server.received("entity_action").size() > calls);
        assertEquals(30.0, climate().optDouble("target_temp_high"), 0.0);
    }

    @Test
    public void mediaPlayerPlayPauseAndVolumeReachTheServerAndShow() throws Exception {
        startDashboard();
        tabHost().setCurrentTab(1);
        waitFor(() -> texts(screen()).contains("Morning Song") && texts(screen()).contains("Stand-in Band"));
        tapIn(StatefulMediaPlayer.class, "\ue037");
        waitFor(() -> "playing".equals(server.state("media_player.kitchen_speaker").optString("state")));
        waitFor(() -> texts(screen()).contains("\ue034"));

        SeekBar volume = first(screen(), StatefulMediaPlayer.class, SeekBar.class);
        assertEquals(35, volume.getProgress());
        SeekBar.OnSeekBarChangeListener listener = shadowOf(volume).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(volume);
        volume.setProgress(60);
        listener.onStopTrackingTouch(volume);
        waitFor(() -> server.state("media_player.kitchen_speaker").optJSONObject("attributes")
                .optDouble("volume_level") == 0.6);
        idle();
        assertEquals(60, volume.getProgress());
    }

    @Test
    public void calendarListsAddsEditsAndDeletesEvents() throws Exception {
        startDashboard();
        tabHost().setCurrentTab(3);
        waitFor(() -> texts(screen()).contains("Elternabend") && texts(screen()).contains("Müllabfuhr"));

        tapIn(StatefulCalendar.class, "\ue145");
        field("Titel").setText("Geburtstag");
        tap("Speichern");
        waitFor(() -> texts(screen()).contains("Geburtstag"));
        assertEquals("Termin angelegt.", ShadowToast.getTextOfLatestToast());

        tap("Geburtstag");
        field("Titel").setText("Geburtstag Oma");
        field("Ort (optional)").setText("Café");
        tap("Speichern");
        waitFor(() -> texts(screen()).contains("Geburtstag Oma · Café"));
        assertEquals(1, server.received("calendar_update").size());

        tap("Geburtstag Oma · Café");
        tap("Löschen");
        tap("Löschen");
        waitFor(() -> !texts(screen()).contains("Geburtstag Oma · Café"));
        assertEquals("Termin gelöscht.", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(screen()).contains("Elternabend"));
    }

    @Test
    public void calendarEditorRefusesAMissingTitleAndAnEndBeforeTheStart() throws Exception {
        startDashboard();
        tabHost().setCurrentTab(3);
        waitFor(() -> texts(screen()).contains("Elternabend"));
        tapIn(StatefulCalendar.class, "\ue145");
        tap("Speichern");
        assertEquals("Bitte einen Titel eingeben", ShadowToast.getTextOfLatestToast());
        field("Titel").setText("Kino");
        field("yyyy-MM-dd HH:mm", 1).setText("2020-01-01 10:00");
        tap("Speichern");
        assertEquals("Das Ende muss nach dem Beginn liegen.", ShadowToast.getTextOfLatestToast());
        field("yyyy-MM-dd HH:mm", 1).setText("morgen");
        tap("Speichern");
        assertEquals("Ungültiger Termin", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        idle();
        assertTrue(server.received("calendar_create").isEmpty());
    }

    @Test
    public void miniGraphDrawsTheServersHistory() throws Exception {
        startDashboard();
        tabHost().setCurrentTab(2);
        idle();
        MiniGraphView graph = first(screen(), StatefulMiniGraphCard.class, MiniGraphView.class);
        waitFor(() -> graph.points.size() == 2 && graph.points.get(0).size() > 12);
        ArrayList<double[]> temperature = graph.points.get(0);
        double low = Double.MAX_VALUE;
        double high = -Double.MAX_VALUE;
        for (double[] point : temperature) {
            low = Math.min(low, point[1]);
            high = Math.max(high, point[1]);
        }
        // The stand-in seeds 21.4 ± 8 % for the last 24 h.
        assertTrue(low >= 19.6 && high <= 23.2 && high - low > 1.0);
        assertEquals(21.4, temperature.get(temperature.size() - 1)[1], 0.0);
        assertFalse(graph.points.get(1).isEmpty());
        // The header shows the current value, the legend each entity's name.
        assertEquals(Arrays.asList("Klima", "21,4 °C", "● Living room temperature", "● Feuchte"),
                texts(viewOf(StatefulMiniGraphCard.class)).subList(1, 5));
    }

    private JSONObject climate() {
        return server.state("climate.living_room").optJSONObject("attributes");
    }

    private void tapIn(Class<?> card, String text) {
        ArrayList<TextView> found = new ArrayList<>();
        collect(first(screen(), card, View.class), TextView.class, found);
        for (TextView view : found) {
            if (text.contentEquals(view.getText())) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    private EditText field(String hint) {
        return field(hint, 0);
    }

    /** The index-th shown EditText with this hint. */
    private EditText field(String hint, int index) {
        ArrayList<EditText> found = new ArrayList<>();
        collect(screen(), EditText.class, found);
        for (EditText text : found) {
            if (hint.contentEquals(text.getHint()) && index-- == 0) return text;
        }
        throw new AssertionError("no field " + hint);
    }

    private static <T extends View> T first(View root, Class<?> card, Class<T> type) {
        ArrayList<View> cards = new ArrayList<>();
        collect(root, card, cards);
        ArrayList<T> found = new ArrayList<>();
        collect(cards.get(0), type, found);
        return found.get(0);
    }

    @SuppressWarnings("unchecked")
    private static <T> void collect(View view, Class<?> type, ArrayList<T> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) found.add((T) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
