package net.torravo.home.rustyhama;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import net.torravo.home.rustyhama.ui.HistoryChartView;
import net.torravo.home.rustyhama.ui.StatefulHistoryGraph;
import net.torravo.home.rustyhama.ui.StatefulHorizonCard;
import net.torravo.home.rustyhama.ui.StatefulWeatherChart;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18–J20: the chart cards of the "Verlauf" tab, from MainActivity against the Home Assistant stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChartCardsTest extends DashboardHarness {

    private void openChartsTab() throws Exception {
        startDashboard();
        tabHost().setCurrentTab(2);
        idle();
    }

    private static int linePoints(HistoryChartView chart) {
        ShadowCanvas drawn = draw(chart);
        int paths = drawn.getPathPaintHistoryCount();
        return paths == 0 ? 0 : shadowOf(drawn.getDrawnPath(paths - 1)).getPoints().size();
    }

    private static List<String> drawnTexts(View view) {
        ShadowCanvas drawn = draw(view);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) texts.add(drawn.getDrawnTextEvent(i).text);
        return texts;
    }

    @Test
    public void historyGraphDrawsTheRecordedHistoryAndRefreshes() throws Exception {
        openChartsTab();
        StatefulHistoryGraph graph = viewOf(StatefulHistoryGraph.class);
        HistoryChartView chart = find(graph, HistoryChartView.class);
        // The stand-in recorded a value every half hour over the day.
        waitFor(() -> linePoints(chart) > 48);
        int before = linePoints(chart);
        server.pushState(server.state("sensor.living_room_temperature").put("state", "23.9"));
        waitFor(() -> texts(graph).contains("23.9 °C"));
        Thread.sleep(1000); // the history request's window ends on a whole second
        // The card refreshes every 5 minutes.
        assertTrue(advanceUntil(() -> linePoints(chart) == before + 1) >= 290);
    }

    @Test
    public void weatherChartShowsTheForecast() throws Exception {
        // The card also shows the time, to the second.
        JSONObject config = server.config();
        config.getJSONArray("tabs").getJSONObject(2).getJSONArray("widgets").getJSONObject(2)
                .put("show_time", true).put("show_time_seconds", true);
        server.sendCommand("configuration", new JSONObject().put("config", config));
        openChartsTab();
        assertNotNull(server.await("weather_forecast", 5000));
        StatefulWeatherChart weather = viewOf(StatefulWeatherChart.class);
        // The first three days fit the card.
        waitFor(() -> drawnTexts(weather).containsAll(Arrays.asList("16°", "8°", "13°", "7°", "12°", "5°")));
        // The shown time moves on while no entity changes.
        String shown = clock(weather);
        advanceUntil(() -> !clock(weather).equals(shown));
    }

    private static String clock(View card) {
        for (String text : texts(card)) if (text.matches("\\d\\d:\\d\\d:\\d\\d")) return text;
        throw new AssertionError("no time shown");
    }

    @Test
    public void horizonCardDrawsSunAndMoonForTheConfiguredPlace() throws Exception {
        openChartsTab();
        StatefulHorizonCard horizon = viewOf(StatefulHorizonCard.class);
        assertNoonAt(horizon, 13.405, "Europe/Berlin");

        ShadowCanvas drawn = draw(horizon);
        List<Float> radii = new ArrayList<>();
        for (int i = 0; i < drawn.getCirclePaintHistoryCount(); i++) radii.add(drawn.getDrawnCircle(i).radius);
        // The sun's disc (17) and the moon's (14).
        assertTrue(radii.toString(), radii.contains(17f) && radii.contains(14f));

        // A set_config that moves the place (the charts tab stays shown) moves the sun at once.
        JSONObject sydney = server.config().put("latitude", -33.87).put("longitude", 151.21)
                .put("time_zone", "Australia/Sydney").put("runtime", new JSONObject().put("active_tab", "charts"));
        server.sendCommand("set_config", new JSONObject().put("config", sydney));
        waitFor(() -> viewOf(StatefulHorizonCard.class) != horizon);
        assertNoonAt(viewOf(StatefulHorizonCard.class), 151.21, "Australia/Sydney");
    }

    private static void assertNoonAt(StatefulHorizonCard horizon, double longitude, String zone) throws Exception {
        waitFor(() -> texts(horizon).contains("Mittag"));
        List<String> shown = texts(horizon);
        String noon = shown.get(shown.indexOf("Mittag") + 1);
        // Solar noon is 12:00 UTC less 4 minutes a degree east, in the place's time, give or take
        // the equation of time (at most 17 minutes).
        long expected = 12 * 60 - Math.round(longitude * 4)
                + TimeZone.getTimeZone(zone).getOffset(System.currentTimeMillis()) / 60_000;
        long minutes = Integer.parseInt(noon.substring(0, 2)) * 60 + Integer.parseInt(noon.substring(3));
        assertTrue(noon, Math.abs(minutes - expected) <= 17);
    }
}
