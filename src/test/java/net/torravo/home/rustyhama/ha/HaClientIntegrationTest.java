package net.torravo.home.rustyhama.ha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.torravo.home.rustyhama.SessionStore;
import net.torravo.home.rustyhama.integration.PairingClientTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HaStandIn;

/** J5 at the client level: a HaClient on the stored pairing talks to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HaClientIntegrationTest {
    private HaStandIn server;
    private HaClient client;
    private final CopyOnWriteArrayList<JSONObject> commands = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> states = new ConcurrentHashMap<>();

    @After
    public void stop() throws Exception {
        if (client != null) client.disconnect();
        server.shutdown();
    }

    @Test
    public void storedPairingConnectsGetsConfigAndStatesAndActionsComeBack() throws Exception {
        server = HaStandIn.start(0);
        Context context = RuntimeEnvironment.getApplication();
        JSONObject pairing = (JSONObject) PairingClientTest.pair(server.url(), "", false,
                server.pairingCode(), "", server.publicKeyPin())[1];
        assertTrue(SessionStore.savePairing(context, server.url(), pairing.getString("device_id"),
                pairing.getString("credential"), server.publicKeyPin(), "", false,
                pairing.getJSONObject("config"), pairing.getLong("config_revision")));

        client = new HaClient(context, SessionStore.getPrefs(context), new HaClient.HaClientListener() {
            @Override public void onAuthenticated() { }
            @Override public void onAuthFailed() { }
            @Override public void onStateChanged(String entityId, JSONObject newState) {
                states.put(entityId, newState);
            }
            @Override public void onCommand(JSONObject commandData) { commands.add(commandData); }
            @Override public void onConnectError(String message) { }
            @Override public void onCertificatePinRequired(String fingerprint, String pin) { }
        });
        client.connect();

        waitFor(() -> !commands.isEmpty() && states.containsKey("switch.coffee_machine"));
        assertEquals("configuration", commands.get(0).getString("type"));
        assertEquals(server.config().toString(), commands.get(0).getJSONObject("config").toString());
        assertEquals(server.state("weather.home").toString(), states.get("weather.home").toString());
        assertNotNull(server.await("capabilities", 5000));

        assertEquals("off", states.get("switch.coffee_machine").getString("state"));
        client.callService("switch", "toggle", "switch.coffee_machine");
        waitFor(() -> "on".equals(states.get("switch.coffee_machine").optString("state")));
        assertEquals("on", server.state("switch.coffee_machine").getString("state"));
    }

    interface Condition {
        boolean met() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
