/*
 * Cancels every interaction by a player who is not authenticated, at LOWEST priority so later
 * handlers see it already cancelled. The check is skipped once the player is authenticated or when
 * restrictions.block-interact is false.
 */
package dev.zentetix.crafterslogin.listeners;

import dev.zentetix.crafterslogin.CraftersLogin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;

public class PlayerInteractListener implements Listener {

    private final CraftersLogin plugin;

    public PlayerInteractListener(CraftersLogin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerInteract(final PlayerInteractEvent event) {
        // Authenticated players, or a config set to false, let the interaction through.
        if (this.plugin.isPlayerAuthenticated(event.getPlayer())) return;
        // A missing key counts as true, so interaction is blocked unless the config turns it off.
        if (!this.plugin.getConfig().getBoolean("restrictions.block-interact", true)) return;
        event.setCancelled(true);
    }
}
