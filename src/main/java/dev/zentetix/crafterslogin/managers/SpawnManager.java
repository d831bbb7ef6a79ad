package dev.zentetix.crafterslogin.managers;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.api.events.PlayerLoginSuccessEvent;
import dev.zentetix.crafterslogin.models.SpawnType;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The four spawn points, kept in spawns.yml so they survive a restart, and the isolation of
 * players who have not logged in: hidden from everyone and everyone from them, with their
 * inventory taken away until they log in.
 */
@Singleton
public class SpawnManager implements Listener {

    private final CraftersLogin plugin;
    private final File spawnsFile;
    private final YamlConfiguration spawns;
    private final Set<UUID> isolated = ConcurrentHashMap.newKeySet();
    private final Map<UUID, ItemStack[]> savedInventories = new ConcurrentHashMap<>();

    @Inject
    public SpawnManager(CraftersLogin plugin) {
        this.plugin = plugin;
        this.spawnsFile = new File(plugin.getDataFolder(), "spawns.yml");
        this.spawns = YamlConfiguration.loadConfiguration(spawnsFile);

        // Quitting while isolated, or the plugin stopping, hands the inventory and position back.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public boolean hasSpawn(SpawnType type) {
        return getSpawn(type) != null;
    }

    /**
     * @return The spawn, or null when it is not set or its world is not loaded
     */
    public Location getSpawn(SpawnType type) {
        String path = type.name();
        String worldName = spawns.getString(path + ".world");
        if (worldName == null) {
            return null;
        }
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return null;
        }
        return new Location(world,
                spawns.getDouble(path + ".x"),
                spawns.getDouble(path + ".y"),
                spawns.getDouble(path + ".z"),
                (float) spawns.getDouble(path + ".yaw"),
                (float) spawns.getDouble(path + ".pitch"));
    }

    public void setSpawn(SpawnType type, Location location) {
        String path = type.name();
        spawns.set(path + ".world", location.getWorld().getName());
        spawns.set(path + ".x", location.getX());
        spawns.set(path + ".y", location.getY());
        spawns.set(path + ".z", location.getZ());
        spawns.set(path + ".yaw", (double) location.getYaw());
        spawns.set(path + ".pitch", (double) location.getPitch());
        save();
    }

    public void unsetSpawn(SpawnType type) {
        spawns.set(type.name(), null);
        save();
    }

    /**
     * Does nothing when the spawn is not set.
     */
    public void teleportToSpawn(Player player, SpawnType type) {
        Location spawn = getSpawn(type);
        if (spawn != null) {
            player.teleport(spawn);
        }
    }

    /**
     * Hides the player from everyone online and everyone from him, and takes his inventory away.
     * Calling it again only refreshes the hiding; the inventory saved first is kept.
     */
    public void isolatePlayer(Player player) {
        UUID uuid = player.getUniqueId();
        if (isolated.add(uuid)) {
            savedInventories.put(uuid, player.getInventory().getContents());
            player.getInventory().clear();
        }
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.getUniqueId().equals(uuid)) continue;
            other.hidePlayer(plugin, player);
            player.hidePlayer(plugin, other);
        }
    }

    public boolean isIsolated(Player player) {
        return isolated.contains(player.getUniqueId());
    }

    /**
     * Gives back the saved inventory and shows the player to everyone not isolated, and them to
     * him. Players still isolated stay hidden both ways.
     */
    public void restoreInventoryAndVisibility(Player player) {
        UUID uuid = player.getUniqueId();
        isolated.remove(uuid);
        ItemStack[] contents = savedInventories.remove(uuid);
        if (contents != null) {
            player.getInventory().setContents(contents);
        }
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.getUniqueId().equals(uuid) || isolated.contains(other.getUniqueId())) continue;
            other.showPlayer(plugin, player);
            player.showPlayer(plugin, other);
        }
    }

    /**
     * Restores inventory and visibility, then moves the player back to where he joined.
     */
    public void restorePlayer(Player player) {
        restoreInventoryAndVisibility(player);
        Location original = plugin.getAndRemovePlayerOriginalLocation(player.getUniqueId());
        if (original != null) {
            player.teleport(original);
        }
    }

    /**
     * Auto-logins (premium, Bedrock, IP, session, network session) and forced logins end the
     * isolation here; the password logins have already restored the player.
     */
    @EventHandler
    public void onLoginSuccess(PlayerLoginSuccessEvent event) {
        if (isIsolated(event.getPlayer())) {
            restoreInventoryAndVisibility(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (isIsolated(player)) {
            restorePlayer(player);
        }
    }

    /**
     * On shutdown the server saves players after the plugins stop, so isolated players get their
     * inventory and position back first.
     */
    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        if (event.getPlugin() != plugin) return;
        for (UUID uuid : isolated) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                restorePlayer(player);
            }
        }
    }

    private void save() {
        try {
            spawns.save(spawnsFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save spawns.yml: " + e.getMessage());
        }
    }
}
