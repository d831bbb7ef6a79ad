/*
 * Restores staff mode and vanish after authentication for players whose modes were suspended at
 * join. The join listener stores the flags in the SynergyStateStore and turns the modes off. When
 * PlayerLoginSuccessEvent fires, this listener takes the stored state out and, on the next tick,
 * re-enables each mode that was on. A quit discards any stored state, so nothing carries over to a
 * later visit.
 */
package dev.zentetix.crafterslogin.listeners;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.api.events.PlayerLoginSuccessEvent;
import dev.zentetix.crafterslogin.hooks.CraftersStaffSynergyHook;
import dev.zentetix.crafterslogin.hooks.SynergyStateStore;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Intercepts successful logins to restore the state of players running Staff Mode/Vanish
 * that were temporarily suspended during the authentication process.
 */
public class SynergyRestoreListener implements Listener {

    private final CraftersLogin plugin;

    public SynergyRestoreListener(CraftersLogin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR priority runs after all other handlers of the success event. If the hook is
     * unavailable, the method returns before touching the store, and the state stays until quit.
     * getAndRemove takes the state out, so a second success event finds nothing to restore.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onLoginSuccess(PlayerLoginSuccessEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        CraftersStaffSynergyHook synergy = plugin.getSynergyHook();
        if (synergy == null || !synergy.isAvailable()) return;

        SynergyStateStore store = plugin.getSynergyStateStore();
        SynergyStateStore.StaffState state = store.getAndRemove(uuid);

        if (state != null && state.needsRestore()) {
            // Restore on the next tick
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) return;

                if (state.wasStaffMode) {
                    synergy.enableStaffMode(player);
                    plugin.getLogger().info("[Crafters Synergy] Restored Staff Mode for " + player.getName() + " post-authentication.");
                }
                if (state.wasVanished) {
                    synergy.enableVanish(player);
                    plugin.getLogger().info("[Crafters Synergy] Restored Vanish for " + player.getName() + " post-authentication.");
                }
            });
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Clean up any stored state when the player quits
        plugin.getSynergyStateStore().remove(event.getPlayer().getUniqueId());
    }
}
