/* Stand-in for AuthMe's login event (the real plug-in is served by no registry here): fired when a player has logged in; only getHandlerList and getPlayer are called (by reflection, from NeoAuthMeHook). */
package fr.xephi.authme.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class LoginEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;

    public LoginEvent(Player player) {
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
