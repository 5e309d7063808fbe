package net.torravo.home.rustyhama.ha;

import java.net.InetAddress;
import java.util.Arrays;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Connect-host override: the URL's host stays for the Host header, TLS SNI and the certificate
 * name, but the socket goes to the configured IP or host name.
 */
public final class HaConnectionOptions {
    private HaConnectionOptions() {
    }

    public static OkHttpClient.Builder applyDnsOverride(
            OkHttpClient.Builder builder, String baseUrl, String connectHost) {
        final String target = connectHost == null ? "" : connectHost.trim();
        HttpUrl url = baseUrl == null ? null : HttpUrl.parse(baseUrl.trim());
        if (target.isEmpty() || url == null) return builder;
        final String urlHost = url.host();
        return builder.dns(hostname -> hostname.equalsIgnoreCase(urlHost)
                ? Arrays.asList(InetAddress.getAllByName(target))
                : Dns.SYSTEM.lookup(hostname));
    }

    /** Reduces user input such as "https://192.168.1.10:8123/" to the bare host; the port always comes from the URL. */
    public static String normalizeConnectHost(String value) {
        if (value == null) return "";
        String host = value.trim();
        int scheme = host.indexOf("://");
        if (scheme >= 0) host = host.substring(scheme + 3);
        int slash = host.indexOf('/');
        if (slash >= 0) host = host.substring(0, slash);
        if (host.startsWith("[")) {
            int close = host.indexOf(']');
            return close > 0 ? host.substring(1, close) : host.substring(1);
        }
        int colon = host.indexOf(':');
        if (colon >= 0 && colon == host.lastIndexOf(':')) host = host.substring(0, colon);
        return host;
    }
}
