package dev.zentetix.crafterslogin.managers;

import dev.zentetix.crafterslogin.CraftersLogin;

import org.bukkit.event.Listener;

/**
 * Registered as a listener at start-up. No handler, setting or message of its own is named by the
 * plugin yet, so it holds only the plugin reference.
 */
public class AFKManager implements Listener {

    private final CraftersLogin plugin;

    public AFKManager(CraftersLogin plugin) {
        this.plugin = plugin;
    }
}
