/*
 * A Bukkit event holding one player, whose single static handler list is returned both per
 * instance and by the static lookup that Bukkit uses when registering listeners.
 */
package dev.zentetix.crafterslogin.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a player gives a wrong password at /login.
 */
public class PlayerFailedLoginEvent extends Event {
    /**
     * Shared by every instance, so listeners registered once receive each event fired.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;

    public PlayerFailedLoginEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
