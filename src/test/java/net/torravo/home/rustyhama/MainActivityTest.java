package net.torravo.home.rustyhama;

import android.widget.TabHost;
import android.widget.TextView;

import net.torravo.home.rustyhama.ui.UITheme;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J5, J8 and J10 from the dashboard's start against the Home Assistant stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends DashboardHarness {

    @Test
    public void startShowsTabsAndStatesAndAcknowledgesTheConfig() throws Exception {
        startDashboard();
        TabHost tabs = tabHost();
        assertEquals(server.config().getJSONArray("tabs").length() + 1, tabs.getTabWidget().getTabCount());
        assertTrue(server.received("config_ack").get(0).getJSONObject("payload").getBoolean("success"));
        assertNotNull(server.await("capabilities", 5000));
        assertNotNull(server.await("display", 5000));
        assertNotNull(server.await("telemetry", 5000));
        waitFor(() -> texts(screen()).contains("412 W"));
    }

    @Test
    public void changeTabCommandSwitchesTheTab() throws Exception {
        startDashboard();
        server.sendCommand("change_tab", new JSONObject().put("tab", "charts"));
        TabHost tabs = tabHost();
        waitFor(() -> tabs.getCurrentTab() == 2);
        waitFor(() -> server.received("telemetry").stream().anyMatch(t ->
                "Verlauf".equals(t.optJSONObject("payload").optString("active_tab"))));
    }

    @Test
    public void tappingASwitchTogglesItAtTheServerAndOnTheCard() throws Exception {
        startDashboard();
        tap("Kaffee");
        waitFor(() -> "on".equals(server.state("switch.coffee_machine").optString("state")));
        TextView title = (TextView) viewWithText("Kaffee");
        waitFor(() -> title.getCurrentTextColor() == UITheme.accentTextColor);
    }
}
