package net.torravo.home.rustyhama.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HaStandIn;

/** J1, J3, J4: pairing against the Home Assistant stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PairingClientTest {
    private HaStandIn server;

    @Before
    public void startServer() throws Exception {
        server = HaStandIn.start(0);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Outcome of one pair() call: "paired", "certificate" or "error", with its values. */
    public static Object[] pair(String url, String connectHost, boolean insecure, String code,
                         String qrToken, String pin) throws InterruptedException {
        BlockingQueue<Object[]> outcome = new ArrayBlockingQueue<>(1);
        new PairingClient(RuntimeEnvironment.getApplication()).pair(url, connectHost, insecure, code,
                qrToken, pin, new JSONObject(), new PairingClient.CallbackHandler() {
                    @Override public void onPaired(JSONObject pairing) {
                        outcome.add(new Object[]{"paired", pairing});
                    }
                    @Override public void onCertificateRequired(String fingerprint, String publicKeyPin) {
                        outcome.add(new Object[]{"certificate", fingerprint, publicKeyPin});
                    }
                    @Override public void onError(String message) {
                        outcome.add(new Object[]{"error", message});
                    }
                });
        Object[] result = outcome.poll(20, TimeUnit.SECONDS);
        assertNotNull("no pairing outcome", result);
        return result;
    }

    @Test
    public void pairsByCodeOnceAndShowsTheServerRefusal() throws Exception {
        Object[] paired = pair(server.url(), "", false, server.pairingCode(), "", server.publicKeyPin());
        assertEquals("paired", paired[0]);
        JSONObject pairing = (JSONObject) paired[1];
        assertFalse(pairing.getString("device_id").isEmpty());
        assertFalse(pairing.getString("credential").isEmpty());
        assertTrue(pairing.getJSONObject("config").has("tabs"));

        Object[] reused = pair(server.url(), "", false, server.pairingCode(), "", server.publicKeyPin());
        assertEquals("error", reused[0]);
        assertTrue((String) reused[1], ((String) reused[1]).startsWith("Pairing failed (HTTP 403)"));
        assertTrue((String) reused[1], ((String) reused[1]).contains("invalid or already used"));
    }

    @Test
    public void untrustedCertificateIsOfferedThenPinned() throws Exception {
        Object[] offered = pair(server.url(), "", false, server.pairingCode(), "", "");
        assertEquals("certificate", offered[0]);
        assertEquals(server.publicKeyPin(), offered[2]);
        assertEquals(95, ((String) offered[1]).length());

        Object[] wrongPin = pair(server.url(), "", false, server.pairingCode(), "",
                "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
        assertEquals("error", wrongPin[0]);
        assertTrue((String) wrongPin[1], ((String) wrongPin[1]).contains("public key changed"));

        assertEquals("paired", pair(server.url(), "", false, server.pairingCode(), "",
                (String) offered[2])[0]);
    }

    @Test
    public void insecureModeAndConnectHostOverrideReachTheServer() throws Exception {
        assertEquals("paired", pair(server.url(), "", true, server.pairingCode(), "", "")[0]);

        String port = server.url().substring(server.url().lastIndexOf(':') + 1);
        assertEquals("paired", pair("https://ha.invalid:" + port, "127.0.0.1", true, "",
                server.qrToken(), "")[0]);
    }
}
