/*
 * Checks a protected staff member's IP against the trusted IPs stored for their UUID.
 * handleIPCheck is called from this join handler and from NeoAuthMeHook after login, and both
 * apply the same enable and permission gates first. A first IP can be trusted automatically; an
 * untrusted IP triggers the configured action: kick and alert, IP ban with kick and alert, or
 * alert only.
 */
package com.belrirex.folia.listener;

import com.belrirex.folia.BelriRexPlugin;
import com.belrirex.folia.alerts.AlertType;
import com.belrirex.folia.config.ConfigManager;
import com.belrirex.folia.storage.StorageProvider;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class StaffIPProtectionListener implements Listener {

    private final BelriRexPlugin plugin;

    public StaffIPProtectionListener(BelriRexPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST priority runs this check before other join handlers.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        ConfigManager config = plugin.getConfigManager();

        if (!config.isStaffIPProtectionEnabled()) return;
        if (!player.hasPermission(config.getStaffIPProtectedPermission())) return;

        InetSocketAddress socketAddress = player.getAddress();
        if (socketAddress == null) return;

        String ip = socketAddress.getAddress().getHostAddress();
        handleIPCheck(player, player.getUniqueId(), player.getName(), ip);
    }

    /**
     * player may be null, in which case only the storage, ban and alert steps run. The uuid and
     * name are passed separately so they do not depend on it.
     */
    public void handleIPCheck(Player player, UUID uuid, String playerName, String ip) {
        ConfigManager config = plugin.getConfigManager();
        StorageProvider storage = plugin.getWarnManager().getStorage();

        List<String> trusted = storage.getTrustedIPs(uuid);
        // With no trusted IPs and auto-trust on, the current IP becomes trusted and nothing else
        // happens. With auto-trust off, an empty list falls through to the isTrustedIP check.
        if (trusted.isEmpty() && config.isAutoTrustFirstIP()) {
            storage.addTrustedIP(uuid, ip);
            return;
        }

        if (storage.isTrustedIP(uuid, ip)) return;

        // The action is lowercased, so "Kick-And-Alert" matches the first case, and unknown values
        // behave as alert-only.
        String action = config.getStaffIPProtectionAction().toLowerCase();
        switch (action) {
            case "kick-and-alert":
                String kickMsg = config.getStaffIPKickMessage()
                        .replace("{player}", playerName)
                        .replace("{ip}", ip);
                if (player != null) {
                    // The kick runs through the player's entity scheduler on the thread that owns
                    // the player. isOnline covers a player who left before the task ran, and the
                    // null retired callback means nothing runs if the player is removed first.
                    player.getScheduler().run(plugin, t -> {
                        if (player.isOnline()) {
                            player.kickPlayer(kickMsg);
                        }
                    }, null);
                }
                plugin.getAlertManager().sendAlert(AlertType.IP_MISMATCH, playerName, "System", ip);
                break;
            case "auto-ban":
                // The ban stores the IP with the staff member's UUID as text and a single reason,
                // then kicks with the same configured kick message.
                plugin.getWarnManager().banIP(ip, uuid.toString(), Arrays.asList("Staff IP Protection: unrecognized IP"));
                String banKickMsg = config.getStaffIPKickMessage()
                        .replace("{player}", playerName)
                        .replace("{ip}", ip);
                if (player != null) {
                    player.getScheduler().run(plugin, t -> {
                        if (player.isOnline()) {
                            player.kickPlayer(banKickMsg);
                        }
                    }, null);
                }
                plugin.getAlertManager().sendAlert(AlertType.IP_MISMATCH, playerName, "System", ip);
                break;
            case "alert-only":
            default:
                plugin.getAlertManager().sendAlert(AlertType.IP_MISMATCH, playerName, "System", ip);
                break;
        }
    }
}
