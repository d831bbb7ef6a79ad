/*
 * Cancels chat from players the plugin does not consider authenticated and tells them why with a
 * configured message. The restrictions.block-chat setting can switch this off.
 */
package dev.zentetix.crafterslogin.listeners;

import com.google.inject.Inject;

import dev.zentetix.crafterslogin.CraftersLogin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class AsyncPlayerChatListener implements Listener {

    private final CraftersLogin plugin;

    @Inject
    public AsyncPlayerChatListener(
            CraftersLogin plugin
    ) {
        this.plugin = plugin;
    }

    /**
     * LOWEST priority makes this handler run before other handlers, so they already see the
     * cancelled state.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChat(final AsyncPlayerChatEvent event) {
        // A missing key counts as true, so chat stays blocked unless the setting is explicitly
        // false.
        if (!this.plugin.getConfig().getBoolean("restrictions.block-chat", true)) return;
        if (this.plugin.isPlayerAuthenticated(event.getPlayer())) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage(this.plugin.getMessageManager().getMessage("restrictions.not-authenticated-chat"));
    }
}
