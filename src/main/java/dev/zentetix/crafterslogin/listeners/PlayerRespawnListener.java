/*
 * Replaces the respawn location with the configured RESPAWN spawn whenever one is set, so players
 * who die come back there. With none set, the event is left as it was.
 */
package dev.zentetix.crafterslogin.listeners;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.models.SpawnType;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Listener que maneja respawn de jugadores.
 * Teletransporta directamente al spawn tras morir.
 */
public class PlayerRespawnListener implements Listener {
    
    private final CraftersLogin plugin;
    
    public PlayerRespawnListener(CraftersLogin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * HIGHEST priority lets this location override ones chosen by lower-priority respawn handlers.
     * The null check keeps the event's own location if getSpawn returns nothing.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        if (plugin.getSpawnManager().hasSpawn(SpawnType.RESPAWN)) {
            Location spawnLoc = plugin.getSpawnManager().getSpawn(SpawnType.RESPAWN);
            if (spawnLoc != null) {
                event.setRespawnLocation(spawnLoc);
            }
        }
    }
}
