/*
 * Decides whether a connecting IP is allowed by combining an optional VPN lookup and an optional
 * country lookup, each an HTTP call to an external JSON service. checkIP looks in a per-IP cache
 * first, runs whichever lookups are enabled to fill an IPData record, and caches it. It then hands
 * the record to evaluateData, which turns it into an IPCheckResult. The enable flags, API key and
 * blocked-country list are read from config once in the constructor, while the geo URL and kick
 * messages are reread on every use. Lookups block the calling thread while they wait on the
 * network.
 */
package dev.zentetix.crafterslogin.services;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.zentetix.crafterslogin.CraftersLogin;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class IPSecurityService {

    private final CraftersLogin plugin;
    /**
     * Maps an IP string to its last lookup and is concurrent so checks from different threads can
     * share it; entries are removed only when found expired.
     */
    private final ConcurrentHashMap<String, IPData> ipCache = new ConcurrentHashMap<>();

    private final boolean vpnEnabled;
    private final boolean geoEnabled;
    private final List<String> blockedCountries;
    private final String vpnApiKey;

    public IPSecurityService(CraftersLogin plugin) {
        this.plugin = plugin;
        this.vpnEnabled = plugin.getConfig().getBoolean("security.anti-vpn.enabled", false);
        this.vpnApiKey = plugin.getConfig().getString("security.anti-vpn.api-key", "");

        this.geoEnabled = plugin.getConfig().getBoolean("security.geo-ip.enabled", false);
        // Bukkit returns an empty list when the key is absent, so geo blocking then blocks
        // nothing.
        this.blockedCountries = plugin.getConfig().getStringList("security.geo-ip.blocked-countries");
    }

    /**
     * Returns the country code from the configured service, or null on a non-200 response, a
     * missing field or any exception. The %ip% placeholder is replaced as plain text, so a
     * template without it queries the same URL for every IP. countryCode wins over country_code
     * when both are present.
     */
    public String getCountryCode(String ip) {
        String apiUrl = plugin.getConfig().getString("staff-security.geoip.api-url", "http://ip-api.com/json/%ip%");
        apiUrl = apiUrl.replace("%ip%", ip);
        try {
            URL url = new URL(apiUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Connect and read are each bounded separately by 1500 ms.
            conn.setConnectTimeout(1500);
            conn.setReadTimeout(1500);
            if (conn.getResponseCode() == 200) {
                try (InputStreamReader reader = new InputStreamReader(conn.getInputStream())) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("countryCode")) return json.get("countryCode").getAsString();
                    if (json.has("country_code")) return json.get("country_code").getAsString();
                }
            }
        } catch (Exception e) {
            // silently ignore
        }
        return null;
    }

    public boolean isVpnEnabled() { return vpnEnabled; }
    public boolean isGeoEnabled() { return geoEnabled; }

    public IPCheckResult checkIP(String ip) {
        IPData cached = ipCache.get(ip);
        if (cached != null) {
            // Cache valid for 6 hours
            if (System.currentTimeMillis() - cached.timestamp < 21600000) {
                return evaluateData(cached);
            }
            ipCache.remove(ip);
        }

        IPData data = new IPData();
        data.ip = ip;
        data.timestamp = System.currentTimeMillis();

        // Only enabled lookups run; a disabled one leaves its IPData default, isVpn false or
        // countryCode null.
        if (vpnEnabled) {
            checkProxyCheck(data);
        }
        if (geoEnabled) {
            checkIpApi(data);
        }

        // The entry is cached whatever the lookups produced, so the defaults left by a failed
        // lookup are reused until six hours pass.
        ipCache.put(ip, data);
        return evaluateData(data);
    }

    /**
     * VPN is checked first, so an IP that is both a VPN and from a blocked country is reported as
     * VPN_BLOCKED. A null country code matches no block entry and passes the geo check.
     */
    private IPCheckResult evaluateData(IPData data) {
        if (vpnEnabled && data.isVpn) {
            return new IPCheckResult(false, "VPN_BLOCKED",
                plugin.getConfig().getString("security.anti-vpn.kick-message", "&cVPNs and Proxies are not allowed on this server."));
        }
        if (geoEnabled && data.countryCode != null) {
            for (String blocked : blockedCountries) {
                // Case-insensitive, so a configured "cn" blocks a reported "CN".
                if (blocked.equalsIgnoreCase(data.countryCode)) {
                    return new IPCheckResult(false, "GEO_BLOCKED",
                        plugin.getConfig().getString("security.geo-ip.kick-message", "&cConnections from your country are currently restricted."));
                }
            }
        }
        // Allowed results carry an empty kick message.
        return new IPCheckResult(true, "ALLOWED", "");
    }

    private void checkProxyCheck(IPData data) {
        try {
            String apiUrl = "http://proxycheck.io/v2/" + data.ip + "?vpn=1&asn=1";
            // The key parameter is appended only when one is configured; otherwise the request
            // goes out without it.
            if (!vpnApiKey.isEmpty()) {
                apiUrl += "&key=" + vpnApiKey;
            }
            URL url = new URL(apiUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(1500);
            conn.setReadTimeout(1500);

            if (conn.getResponseCode() == 200) {
                try (InputStreamReader reader = new InputStreamReader(conn.getInputStream())) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    // The result object sits under the queried IP as its key. isVpn is set only
                    // when its proxy field equals yes, ignoring case; any other answer or any
                    // error leaves it false.
                    if (json.has(data.ip)) {
                        JsonObject ipObj = json.getAsJsonObject(data.ip);
                        if (ipObj.has("proxy") && ipObj.get("proxy").getAsString().equalsIgnoreCase("yes")) {
                            data.isVpn = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Ignore errors
        }
    }

    private void checkIpApi(IPData data) {
        // Goes through the public lookup, so the geo check uses the staff-security URL template
        // read from config.
        data.countryCode = getCountryCode(data.ip);
    }

    /**
     * reason is ALLOWED, VPN_BLOCKED or GEO_BLOCKED as produced by evaluateData; kickMessage is
     * the configured text as read, with any & codes untranslated.
     */
    public static class IPCheckResult {
        public final boolean allowed;
        public final String reason;
        public final String kickMessage;

        public IPCheckResult(boolean allowed, String reason, String kickMessage) {
            this.allowed = allowed;
            this.reason = reason;
            this.kickMessage = kickMessage;
        }
    }

    /**
     * Mutable record filled in by checkIP; timestamp marks when the lookup began and drives the
     * cache expiry.
     */
    private static class IPData {
        String ip;
        boolean isVpn = false;
        String countryCode = null;
        long timestamp;
    }
}
