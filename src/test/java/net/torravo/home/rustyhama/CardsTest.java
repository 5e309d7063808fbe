package net.torravo.home.rustyhama;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.torravo.home.rustyhama.ui.ColorWheelView;
import net.torravo.home.rustyhama.ui.DateTimeWidget;
import net.torravo.home.rustyhama.ui.HistoryChartView;
import net.torravo.home.rustyhama.ui.LightDetailsPopup;
import net.torravo.home.rustyhama.ui.StatefulAutoEntities;
import net.torravo.home.rustyhama.ui.StatefulCover;
import net.torravo.home.rustyhama.ui.StatefulFan;
import net.torravo.home.rustyhama.ui.StatefulTabbedCard;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard's cards (J9, J11–J14, J21, J23 clock) from MainActivity against the Home Assistant stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest extends DashboardHarness {
    private static final int RED = 0xffef5350;

    /** Pushes the entity's held state with a new state string, as a change in Home Assistant would. */
    private void push(String entityId, String value) throws Exception {
        server.pushState(server.state(entityId).put("state", value));
    }

    private JSONObject attributes(String entityId) {
        return server.state(entityId).optJSONObject("attributes");
    }

    @Test
    public void labelAndBadgeShowTheirValueInRangeColourAndTapOpensTheHistory() throws Exception {
        startDashboard();
        waitFor(() -> texts(screen()).contains("412 W") && texts(screen()).contains("21.4 °C"));
        push("sensor.house_power", "1234.56");
        push("sensor.living_room_temperature", "25.04");
        waitFor(() -> texts(screen()).contains("1235 W") && texts(screen()).contains("25.0 °C"));
        assertEquals(RED, ((TextView) viewWithText("1235 W")).getCurrentTextColor());
        assertEquals(RED, ((TextView) viewWithText("25.0 °C")).getCurrentTextColor());

        tap("Verbrauch");
        waitFor(() -> viewOf(HistoryChartView.class) != null);
        ShadowCanvas drawn = draw(viewOf(HistoryChartView.class));
        // One line point per value the stand-in recorded over the day, every half hour.
        assertTrue(shadowOf(drawn.getDrawnPath(drawn.getPathPaintHistoryCount() - 1)).getPoints().size() > 48);
    }

    @Test
    public void lightDetailsSendBrightnessColourTemperatureAndEffectAndShowThemBack() throws Exception {
        startDashboard();
        View card = viewWithText("Licht");
        while (!card.isLongClickable()) card = (View) card.getParent();
        card.performLongClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LightDetailsPopup);

        slide(viewOf(SeekBar.class), 40);
        letTimePass();
        waitFor(() -> attributes("light.living_room").optInt("brightness") == 102);
        waitFor(() -> texts(screen()).contains("40%"));

        View brightnessTab = (View) viewWithText("\ue518").getParent();
        ViewGroup tabs = (ViewGroup) brightnessTab.getParent();
        tabs.getChildAt(tabs.indexOfChild(brightnessTab) + 1).performClick();
        letTimePass();
        ColorWheelView wheel = viewOf(ColorWheelView.class);
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                wheel.getWidth() - 1, wheel.getHeight() / 2f, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                wheel.getWidth() - 1, wheel.getHeight() / 2f, 0));
        letTimePass();
        // The stand-in's new state has reached the app.
        waitFor(() -> "[255,0,0]".equals(String.valueOf(
                activity.getLatestState("light.living_room").optJSONObject("attributes").opt("rgb_color"))));
        idle();
        brightnessTab.performClick();
        tabs.getChildAt(tabs.indexOfChild(brightnessTab) + 1).performClick();
        ShadowCanvas thumb = draw(viewOf(ColorWheelView.class));
        assertEquals(0xffff0000, thumb.getDrawnCircle(0).paint.getColor());

        tabs.getChildAt(tabs.indexOfChild(brightnessTab) + 2).performClick();
        slide(viewOf(SeekBar.class), 50);
        letTimePass();
        waitFor(() -> attributes("light.living_room").optInt("color_temp_kelvin") == 4350);
        waitFor(() -> texts(screen()).contains("4350 K"));

        View effects = viewWithText("\ue3e7  Animationen / Modi");
        effects.performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).clickFirstItemContainingText("candle");
        waitFor(() -> "candle".equals(
                activity.getLatestState("light.living_room").optJSONObject("attributes").optString("effect")));
        idle();
        effects.performClick();
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
    }

    private static void letTimePass() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
    }

    @Test
    public void coverOpensStopsClosesAndTakesAPosition() throws Exception {
        startDashboard();
        StatefulCover cover = viewOf(StatefulCover.class);
        SeekBar slider = find(cover, SeekBar.class);
        slide(slider, 30);
        waitFor(() -> attributes("cover.living_room_blinds").optInt("current_position") == 30);
        tap("\ue5cf");
        waitFor(() -> "closed".equals(server.state("cover.living_room_blinds").optString("state")));
        waitFor(() -> slider.getProgress() == 0);
        tap("\ue5ce");
        waitFor(() -> "open".equals(server.state("cover.living_room_blinds").optString("state")));
        waitFor(() -> slider.getProgress() == 100);
        tap("\ue047");
        waitFor(() -> server.received("entity_action").stream().anyMatch(action ->
                "stop_cover".equals(action.optJSONObject("payload").optString("service"))));
    }

    @Test
    public void selectOptionPickedFromTheList() throws Exception {
        startDashboard();
        tabHost().setCurrentTab(1);
        idle();
        tap("Hausmodus");
        tap("Nacht");
        waitFor(() -> "Nacht".equals(server.state("input_select.house_mode").optString("state")));
        waitFor(() -> texts(screen()).contains("Nacht"));
    }

    @Test
    public void fanPowerSpeedPresetOscillationAndDirection() throws Exception {
        startDashboard();
        tabHost().setCurrentTab(1);
        idle();
        StatefulFan fan = viewOf(StatefulFan.class);
        slide(find(fan, SeekBar.class), 70);
        waitFor(() -> attributes("fan.bedroom").optInt("percentage") == 75);
        waitFor(() -> texts(fan).contains("75 %"));
        tap("PRESET   ·   Auswählen");
        tap("turbo");
        waitFor(() -> "turbo".equals(attributes("fan.bedroom").optString("preset_mode")));
        tap("OSZILLATION   ·   Aus");
        waitFor(() -> attributes("fan.bedroom").optBoolean("oscillating"));
        tap("\ue5c8");
        waitFor(() -> "reverse".equals(attributes("fan.bedroom").optString("direction")));
        tap("AUS");
        waitFor(() -> "off".equals(server.state("fan.bedroom").optString("state")));
        waitFor(() -> texts(fan).containsAll(Arrays.asList(
                "AN", "PRESET   ·   turbo", "OSZILLATION   ·   An", "\ue5c4")));
    }

    @Test
    public void clockShowsTimeAndDateInItsFormats() throws Exception {
        startDashboard();
        DateTimeWidget clock = viewOf(DateTimeWidget.class);
        Date before = new Date();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Date after = new Date();
        assertTrue(texts(clock).equals(clockTexts(before)) || texts(clock).equals(clockTexts(after)));
    }

    /** Time and date as the configured formats show them. */
    private static List<String> clockTexts(Date at) {
        return Arrays.asList(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(at),
                new SimpleDateFormat("EEEE, d. MMMM", Locale.getDefault()).format(at));
    }

    @Test
    public void conditionalCardAutoEntitiesFlexTableTabbedCardAndGrid() throws Exception {
        // The auto-entities card also asks for sensors changed within the last day.
        JSONObject config = server.config();
        config.getJSONArray("tabs").getJSONObject(3).getJSONArray("widgets").getJSONObject(1).getJSONObject("filter")
                .getJSONArray("include").getJSONObject(0).put("last_changed", "< 1d ago");
        server.sendCommand("configuration", new JSONObject().put("config", config));
        startDashboard();
        assertFalse(texts(screen()).contains("Haustür offen"));
        push("binary_sensor.front_door", "on");
        waitFor(() -> texts(screen()).contains("Haustür offen"));
        push("binary_sensor.front_door", "off");
        waitFor(() -> !texts(screen()).contains("Haustür offen"));

        tabHost().setCurrentTab(3);
        idle();
        StatefulAutoEntities auto = viewOf(StatefulAutoEntities.class);
        waitFor(() -> names(auto).equals(Arrays.asList(
                "Hausverbrauch", "Wohnzimmer Luftfeuchtigkeit", "Wohnzimmer Temperatur")));
        server.pushState(new JSONObject().put("entity_id", "sensor.outdoor_temperature").put("state", "3.5")
                .put("attributes", new JSONObject().put("friendly_name", "Außentemperatur")
                        .put("unit_of_measurement", "°C")));
        waitFor(() -> activity.getLatestState("sensor.outdoor_temperature") != null);
        letTimePass();
        waitFor(() -> names(auto).equals(Arrays.asList("Außentemperatur",
                "Hausverbrauch", "Wohnzimmer Luftfeuchtigkeit", "Wohnzimmer Temperatur")));
        tap("Wert");
        assertEquals(Arrays.asList("Außentemperatur", "Wohnzimmer Temperatur",
                "Wohnzimmer Luftfeuchtigkeit", "Hausverbrauch"), names(auto));
        tap("Wert ▲");
        assertEquals(Arrays.asList("Hausverbrauch", "Wohnzimmer Luftfeuchtigkeit",
                "Wohnzimmer Temperatur", "Außentemperatur"), names(auto));
        assertEquals(Arrays.asList("Energie", "Name", "Leistung", "Hausverbrauch", "412 W"),
                texts((View) viewWithText("Energie").getParent()));

        StatefulTabbedCard tabbed = viewOf(StatefulTabbedCard.class);
        waitFor(() -> texts(tabbed).contains("46 %"));
        tap("Tür");
        assertTrue(texts(tabbed).contains("off") && !texts(tabbed).contains("46 %"));

        int[] inside = new int[2], outside = new int[2];
        viewWithText("Innen").getLocationOnScreen(inside);
        viewWithText("Außen").getLocationOnScreen(outside);
        assertTrue(inside[1] == outside[1] && inside[0] < outside[0]);
        // The tab's grid keeps its cells, margins included, within its own width.
        GridLayout grid = viewOf(GridLayout.class);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            assertTrue(cell.getRight() + ((GridLayout.LayoutParams) cell.getLayoutParams()).rightMargin
                    <= grid.getWidth() - grid.getPaddingRight());
        }
    }

    /** The names in the "Alle Sensoren" table's rows, below its title and header. */
    private static List<String> names(View table) {
        List<String> shown = texts(table);
        List<String> names = new ArrayList<>();
        for (int i = 3; i < shown.size(); i += 2) names.add(shown.get(i));
        return names;
    }
}
