package net.torravo.home.rustyhama.ha;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HaConnectionOptionsTest {

    @Test
    public void normalizeConnectHostKeepsOnlyTheHost() {
        assertEquals("", HaConnectionOptions.normalizeConnectHost(null));
        assertEquals("", HaConnectionOptions.normalizeConnectHost("   "));
        assertEquals("192.168.1.10", HaConnectionOptions.normalizeConnectHost(" 192.168.1.10 "));
        assertEquals("192.168.1.10", HaConnectionOptions.normalizeConnectHost("https://192.168.1.10:8123/lovelace"));
        assertEquals("ha.lan", HaConnectionOptions.normalizeConnectHost("ha.lan:8123"));
        assertEquals("fd00::10", HaConnectionOptions.normalizeConnectHost("[fd00::10]:8123"));
        assertEquals("fd00::10", HaConnectionOptions.normalizeConnectHost("fd00::10"));
    }

    @Test
    public void dnsOverrideReachesLocalServerWhileUrlHostStays() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("ha.invalid").build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate).build();
        MockWebServer server = new MockWebServer();
        server.useHttps(serverCertificates.sslSocketFactory(), false);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.enqueue(new MockResponse().setBody("ok"));
        server.start();
        try {
            String baseUrl = "https://ha.invalid:" + server.getPort();
            OkHttpClient client = HaConnectionOptions.applyDnsOverride(
                    UnsafeOkHttpClient.getClient(true), baseUrl, "127.0.0.1").build();
            try (Response response = client.newCall(
                    new Request.Builder().url(baseUrl + "/api/").build()).execute()) {
                assertEquals("ok", response.body().string());
            }
            assertEquals("ha.invalid:" + server.getPort(), server.takeRequest().getHeader("Host"));
        } finally {
            server.shutdown();
        }
    }
}
