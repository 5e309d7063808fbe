package net.torravo.home.rustyhama;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J6 and J7 from the running dashboard against the Home Assistant stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest extends DashboardHarness {

    @Test
    public void unreachableServerOffersRetryAndChangedCertificateIsConfirmedAndPinned() throws Exception {
        startDashboard();
        int port = new URL(server.url()).getPort();
        server.shutdown();
        try (ServerSocket gone = endHandshakes(port)) {
            advanceUntil(() -> texts(screen()).contains("Erneut versuchen"));
        }
        server.restartWithNewCertificate();
        tap("Erneut versuchen");
        waitFor(() -> texts(screen()).contains("Neuen Schlüssel bestätigen"));
        assertTrue(texts(screen()).stream().anyMatch(text -> text.contains(server.publicKeyPin())));
        tap("Neuen Schlüssel bestätigen");
        assertEquals(server.publicKeyPin(),
                SessionStore.getPrefs(activity).getString("rustyhama_certificate_pin", ""));
        activity = controller.get();
        waitFor(() -> server.received("capabilities").size() == 2);
    }

    @Test
    public void droppedConnectionComesBackAfterBackoffWithTheRotatedCredential() throws Exception {
        startDashboard();
        String id = server.sendCommand("rotate_credential", new JSONObject().put("credential", "c0ffee42"));
        waitFor(() -> server.received("command_ack").stream().anyMatch(ack -> id.equals(ack.optString("id"))
                && ack.optJSONObject("payload").optBoolean("success")));
        assertEquals("c0ffee42",
                SessionStore.getPrefs(activity).getString("rustyhama_device_credential", ""));
        server.dropConnection();
        int took = advanceUntil(() -> server.received("capabilities").size() == 2);
        assertTrue("after " + took + " s", took >= 3 && took < 15);
    }

    /**
     * Takes connections on the port but ends each TLS handshake, as a host whose Home Assistant
     * is gone: neither the control channel nor the certificate probe gets through.
     */
    private static ServerSocket endHandshakes(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("127.0.0.1", port));
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept(); InputStream in = client.getInputStream()) {
                    client.shutdownOutput();
                    while (in.read() >= 0) {
                        // until the client gives up
                    }
                } catch (IOException ignored) {
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return socket;
    }
}
