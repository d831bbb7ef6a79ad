package dev.zentetix.crafterslogin.updater;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.zentetix.crafterslogin.CraftersLogin;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * On-join update checker — queries the Modrinth API v2 every N minutes in the
 * background and notifies OPs / players with {@code crafterslogin.admin} as soon
 * as they join when a newer version is available on Modrinth.
 */
public class UpdateChecker implements Listener {

    // Modrinth project ID
    private static final String MODRINTH_PROJECT_ID  = "1ttKrKwS";

    // Modrinth API v2 endpoint listing the project's versions
    private static final String MODRINTH_API_URL =
            "https://api.modrinth.com/v2/project/" + MODRINTH_PROJECT_ID + "/version";

    // Plugin page on Modrinth
    private static final String MODRINTH_PROJECT_URL =
            "https://modrinth.com/project/" + MODRINTH_PROJECT_ID;

    private final CraftersLogin plugin;

    /** Cached latest version string fetched from Modrinth (set after first successful check). */
    private final AtomicReference<String> latestVersion = new AtomicReference<>(null);

    /** Cached download/project URL (Modrinth project page). */
    private final AtomicReference<String> latestVersionUrl = new AtomicReference<>(MODRINTH_PROJECT_URL);

    public UpdateChecker(CraftersLogin plugin) {
        this.plugin = plugin;
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    /**
     * Starts the repeating async check and registers the join-notification listener.
     */
    public void start() {
        // When disabled, neither the timer nor the join listener is registered, so
        // getLatestVersion() stays null for the whole run.
        if (!plugin.getConfig().getBoolean("updates.enable", true)) {
            return;
        }

        long intervalMinutes = plugin.getConfig().getLong("updates.check-interval", 60L);
        // Converts minutes to ticks at 20 ticks per second. The default of 60 gives 20 * 60 * 60 =
        // 72000 ticks. The configured value is used without any bounds check.
        long intervalTicks = 20L * 60L * intervalMinutes;

        // First check after 3 seconds, then repeat on the configured interval
        Bukkit.getScheduler().runTaskTimerAsynchronously(
                plugin,
                this::checkForUpdate,
                60L,
                intervalTicks
        );

        // Register event listener to notify admins on join
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    // -------------------------------------------------------------------------
    // Update check
    // -------------------------------------------------------------------------

    /**
     * Queries the Modrinth API and compares against the current plugin version.
     * Runs on an async thread — safe to call from anywhere.
     */
    public void checkForUpdate() {
        try {
            // Filter specifically for Minecraft 1.21.5 and valid server loaders
            URL url = new URL(MODRINTH_API_URL + "?game_versions=[%221.21.5%22]&featured=true&loaders=[%22paper%22,%22spigot%22,%22bukkit%22]");
            // The bracketed query values are JSON arrays, with %22 as the URL-encoded double
            // quote. Both requests set 6-second connect and read timeouts.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent",
                    "CraftersLogin/" + plugin.getDescription().getVersion() + " (Modrinth Update Checker)");
            conn.setRequestProperty("Accept", "application/json");

            String fetchedVersion = null;
            String fetchedUrl = null;

            // Any status other than 200, or an empty array, leaves fetchedVersion null, which
            // triggers the unfiltered request below.
            if (conn.getResponseCode() == 200) {
                try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                    JsonArray versions = JsonParser.parseReader(reader).getAsJsonArray();
                    if (versions.size() > 0) {
                        // The first array element is treated as the latest release, so this relies
                        // on the order the API returns.
                        JsonObject latest = versions.get(0).getAsJsonObject();
                        fetchedVersion = latest.get("version_number").getAsString();
                        String versionId = latest.get("id").getAsString();
                        fetchedUrl = MODRINTH_PROJECT_URL + "/version/" + versionId;
                    }
                }
            }

            // Without the game-version and loader filters, this may pick a release for another
            // Minecraft version or loader.
            if (fetchedVersion == null) {
                // Fall back to unfiltered version check
                URL fallbackUrl = new URL(MODRINTH_API_URL);
                HttpURLConnection fallback = (HttpURLConnection) fallbackUrl.openConnection();
                fallback.setConnectTimeout(6000);
                fallback.setReadTimeout(6000);
                fallback.setRequestMethod("GET");
                fallback.setRequestProperty("User-Agent", "CraftersLogin/" + plugin.getDescription().getVersion());
                fallback.setRequestProperty("Accept", "application/json");

                if (fallback.getResponseCode() == 200) {
                    try (InputStreamReader reader = new InputStreamReader(fallback.getInputStream(), StandardCharsets.UTF_8)) {
                        JsonArray versions = JsonParser.parseReader(reader).getAsJsonArray();
                        if (versions.size() > 0) {
                            JsonObject latest = versions.get(0).getAsJsonObject();
                            fetchedVersion = latest.get("version_number").getAsString();
                            String versionId = latest.get("id").getAsString();
                            fetchedUrl = MODRINTH_PROJECT_URL + "/version/" + versionId;
                        }
                    }
                }
            }

            if (fetchedVersion != null) {
                String current = plugin.getDescription().getVersion();
                // Notifies only when the remote version is strictly newer. A local build ahead of
                // the published one stays quiet.
                if (!fetchedVersion.equalsIgnoreCase(current) && isNewer(fetchedVersion, current)) {
                    // This is only ever set, never cleared. Once an update is found, it is
                    // announced on every admin join until restart, even if later checks find none.
                    latestVersion.set(fetchedVersion);
                    if (fetchedUrl != null) latestVersionUrl.set(fetchedUrl);

                    plugin.getLogger().info(
                            "[UpdateChecker] New version available: " + fetchedVersion
                                    + " (current: " + current + ") → " + latestVersionUrl.get());

                    // Player messaging moves to the main thread through runTask. These locals give
                    // the lambda fixed values.
                    String finalVersion = fetchedVersion;
                    String finalUrl = latestVersionUrl.get();
                    Bukkit.getScheduler().runTask(plugin,
                            () -> notifyAdmins(finalVersion, finalUrl));
                } else {
                    plugin.getLogger().fine("[UpdateChecker] Plugin is up to date (" + current + ").");
                }
            }

        } catch (Exception e) {
            // This covers network errors as well as malformed JSON or missing fields. The cached
            // version and URL keep their previous values.
            plugin.getLogger().warning("[UpdateChecker] Could not contact Modrinth: " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Event listener
    // -------------------------------------------------------------------------

    /**
     * Fires when any player joins. If the joining player is an admin and an update
     * is known, send them a clickable notification with a 2-second delay so it
     * doesn't get swallowed by the join message.
     */
    @EventHandler
    public void onAdminJoin(PlayerJoinEvent event) {
        // The version is captured at join time, but the URL is read again when the delayed task
        // runs.
        String latest = latestVersion.get();
        if (latest == null) return; // No update found yet

        Player player = event.getPlayer();
        if (!isNotifyTarget(player)) return;

        // Short delay so the join message doesn't interleave
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player can leave during the 40-tick (about 2 second) delay.
            if (player.isOnline()) {
                sendUpdateNotification(player, latest, latestVersionUrl.get());
            }
        }, 40L);
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    /**
     * Notifies all currently-online admins immediately (used after a fresh check).
     *
     * @param version the new version string
     * @param url     the download/release URL
     */
    private void notifyAdmins(String version, String url) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (isNotifyTarget(player)) {
                sendUpdateNotification(player, version, url);
            }
        }
    }

    /**
     * Returns true if this player should be notified — must have OP or
     * {@code crafterslogin.admin} and the {@code notify-staff} config toggle
     * must be enabled.
     */
    private boolean isNotifyTarget(Player player) {
        // Read on every call, so a config reload changes who is notified without a restart.
        boolean notifyStaff = plugin.getConfig().getBoolean("updates.notify-staff", true);
        return notifyStaff && (player.isOp() || player.hasPermission("crafterslogin.admin"));
    }

    /**
     * Sends the actual in-chat notification with a clickable link.
     * Uses Spigot's ComponentBuilder so the link is clickable.
     *
     * @param player  the recipient
     * @param version the new version string
     * @param url     the release URL
     */
    private void sendUpdateNotification(Player player, String version, String url) {
        String current = plugin.getDescription().getVersion();

        player.sendMessage(plugin.getMessageManager().colorize("&8&m                                        "));
        player.sendMessage(plugin.getMessageManager().colorize("  &b&lCraftersLogin &7— &eUpdate Available!"));
        player.sendMessage(plugin.getMessageManager().colorize("  &7Current: &c" + current + "  &7→  &aLatest: &2" + version));

        // Clickable download link
        TextComponent link = new TextComponent(
                plugin.getMessageManager().colorize("  &a&l[ Click here to download v" + version + " ]")
        );
        link.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
        link.setHoverEvent(new HoverEvent(
                HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(
                        plugin.getMessageManager().colorize("&7Click to open Modrinth\n&b" + url)
                ).create()
        ));

        player.spigot().sendMessage(link);

        player.sendMessage(plugin.getMessageManager().colorize("&8&m                                        "));
    }

    /**
     * Simple semantic version comparison — returns true if {@code remote} is newer
     * than {@code current}.
     *
     * @param remote  e.g. "1.1.0"
     * @param current e.g. "1.0.9"
     * @return true if remote > current
     */
    private boolean isNewer(String remote, String current) {
        // On any parse failure, the result falls back to plain inequality, so any differing
        // version string counts as newer.
        try {
            // Drops a pre-release or build suffix, then everything but digits and dots, so
            // "v1.2.0" and "1.2.0-rc1" both become "1.2.0". Parts compare as integers, so "1.10"
            // beats "1.9". Missing parts count as 0, so "1.2" equals "1.2.0".
            String[] r = remote.replaceAll("[-+].*", "").replaceAll("[^0-9.]", "").split("\\.");
            String[] c = current.replaceAll("[-+].*", "").replaceAll("[^0-9.]", "").split("\\.");
            int len = Math.max(r.length, c.length);
            for (int i = 0; i < len; i++) {
                // An empty part (from "1..2", a leading dot, or a version with no digits) or a
                // part too large for int throws NumberFormatException.
                int rv = i < r.length ? Integer.parseInt(r[i]) : 0;
                int cv = i < c.length ? Integer.parseInt(c[i]) : 0;
                if (rv > cv) return true;
                if (rv < cv) return false;
            }
            // All numeric parts are equal
            return false;
        } catch (NumberFormatException ignored) {}
        // Fall back to string inequality if parse fails
        return !remote.equalsIgnoreCase(current);
    }

    /** Returns the last known latest version, or null if not yet checked. */
    public String getLatestVersion() {
        return latestVersion.get();
    }
}
