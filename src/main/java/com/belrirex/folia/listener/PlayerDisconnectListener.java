package com.belrirex.folia.listener;

import com.belrirex.folia.BelriRexPlugin;

import java.net.InetSocketAddress;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Drops what is kept per online player when they leave: their account-per-IP session and their
 * AutoMod chat history.
 */
public class PlayerDisconnectListener implements Listener {

    private final BelriRexPlugin plugin;

    public PlayerDisconnectListener(BelriRexPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR runs after the other handlers. This handler only clears state and leaves the event
     * unchanged.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        // Sessions are keyed by IP and name; removing one that was never added does nothing.
        InetSocketAddress address = player.getAddress();
        // getAddress can return null, and each manager is checked for null because the plugin may
        // not have one.
        if (address != null && address.getAddress() != null && plugin.getSessionManager() != null) {
            plugin.getSessionManager().removeSession(address.getAddress().getHostAddress(), player.getName());
        }

        if (plugin.getAutoModManager() != null) {
            // History is keyed by UUID, while sessions are keyed by IP and name.
            plugin.getAutoModManager().clearPlayerHistory(player.getUniqueId());
        }
    }
}
