/*
 * Bukkit event that carries a player and whether the login counted as premium. It is fired with
 * premium false when a login is forced through the API. One static HandlerList is returned by both
 * the instance and the static getter, as Bukkit's event dispatch expects.
 */
package dev.zentetix.crafterslogin.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerLoginSuccessEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final boolean isPremiumAuth;

    public PlayerLoginSuccessEvent(Player player, boolean isPremiumAuth) {
        this.player = player;
        this.isPremiumAuth = isPremiumAuth;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isPremiumAuth() {
        return isPremiumAuth;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
