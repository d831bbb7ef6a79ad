/*
 * Blocks inventory use by players who are not authenticated, unless restrictions.block-inventory
 * is false. Opening an inventory is also allowed for players who are in a captcha. Clicks are
 * cancelled for every unauthenticated player, including those in a captcha.
 */
package dev.zentetix.crafterslogin.listeners;

import dev.zentetix.crafterslogin.CraftersLogin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;

public class InventoryListener implements Listener {

    private final CraftersLogin plugin;

    public InventoryListener(CraftersLogin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!this.plugin.getConfig().getBoolean("restrictions.block-inventory", true)) return;
        // The pattern match skips inventory viewers that are not players, so their events pass
        // untouched.
        if (event.getPlayer() instanceof final Player player) {
            // The captcha exemption lets players in a captcha open inventories even though they
            // are not yet authenticated.
            if (this.plugin.isPlayerAuthenticated(player) || this.plugin.getCaptchaManager().isInCaptcha(player.getUniqueId())) return;
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!this.plugin.getConfig().getBoolean("restrictions.block-inventory", true)) return;
        if (event.getWhoClicked() instanceof final Player player) {
            // No captcha exemption here, so unauthenticated players in a captcha still have their
            // clicks cancelled.
            if (this.plugin.isPlayerAuthenticated(player)) return;
            event.setCancelled(true);
        }
    }
}
