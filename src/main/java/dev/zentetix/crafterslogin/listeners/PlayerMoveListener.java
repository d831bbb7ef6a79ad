package dev.zentetix.crafterslogin.listeners;

import dev.zentetix.crafterslogin.CraftersLogin;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class PlayerMoveListener implements Listener {

    private final CraftersLogin plugin;

    public PlayerMoveListener(CraftersLogin plugin) {
        this.plugin = plugin;
    }

    /**
     * Holds unauthenticated players, and staff frozen by the staff security checks even after
     * login, in place. Turning the head is still allowed; only a change of position is cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerMove(final PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!this.plugin.getStaffSecurityManager().isFrozen(player.getUniqueId())) {
            if (this.plugin.isPlayerAuthenticated(player)) return;
            if (!this.plugin.getConfig().getBoolean("restrictions.block-move", true)) return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;
        if (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ()) return;
        event.setCancelled(true);
    }
}
