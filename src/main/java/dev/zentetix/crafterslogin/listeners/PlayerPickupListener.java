/*
 * Stops players who are not authenticated from picking up items, unless restrictions.block-pickup
 * is false. It runs at LOWEST priority, so the cancel is set before other handlers run.
 */
package dev.zentetix.crafterslogin.listeners;

import dev.zentetix.crafterslogin.CraftersLogin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;

public class PlayerPickupListener implements Listener {

    private final CraftersLogin plugin;

    public PlayerPickupListener(CraftersLogin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerPickupItem(final EntityPickupItemEvent event) {
        // Mobs picking items up are not affected.
        if (!(event.getEntity() instanceof Player)) return;
        if (this.plugin.isPlayerAuthenticated((Player) event.getEntity())) return;
        // A missing key defaults to true, so pickup stays blocked unless the config explicitly
        // disables it.
        if (!this.plugin.getConfig().getBoolean("restrictions.block-pickup", true)) return;
        event.setCancelled(true);
    }
}
