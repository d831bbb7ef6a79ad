/*
 * Cancels item drops by players who are not authenticated, unless restrictions.block-drop is set
 * to false. The setting defaults to true.
 */
package dev.zentetix.crafterslogin.listeners;

import dev.zentetix.crafterslogin.CraftersLogin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerDropItemEvent;

public class PlayerDropListener implements Listener  {

    private final CraftersLogin plugin;

    public PlayerDropListener(CraftersLogin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerDropItem(final PlayerDropItemEvent event) {
        // Authenticated players return before the config lookup. Swapping the two checks would not
        // change the outcome.
        if (this.plugin.isPlayerAuthenticated(event.getPlayer())) return;
        if (!this.plugin.getConfig().getBoolean("restrictions.block-drop", true)) return;
        event.setCancelled(true);
    }

}
