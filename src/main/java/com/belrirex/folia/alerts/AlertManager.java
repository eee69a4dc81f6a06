/*
 * Delivers moderation and AutoMod alerts. sendAlert checks the global switch and the per-type
 * setting in ConfigManager. It then formats a colored chat line for online players who hold the
 * alerts permission and have not opted out, and passes the same event to AlertWebhookSender.
 * Per-player opt-outs live in an in-memory concurrent set flipped by toggleAlerts.
 */
package com.belrirex.folia.alerts;

import com.belrirex.folia.BelriRexPlugin;
import com.belrirex.folia.config.ConfigManager;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class AlertManager {
    private final BelriRexPlugin plugin;
    private final AlertWebhookSender webhookSender;
    /**
     * Holds players who turned alerts off; absence means enabled, so every player receives alerts
     * by default. The concurrent backing map lets toggles and broadcasts reach it from different
     * threads.
     */
    private final Set<UUID> alertsDisabled = Collections.newSetFromMap(new ConcurrentHashMap<>());
    
    public AlertManager(BelriRexPlugin plugin) {
        this.plugin = plugin;
        this.webhookSender = new AlertWebhookSender(plugin.getConfigManager(), plugin.getLogger());
    }
    
    public void sendAlert(AlertType type, String playerName, String executor, String details) {
        ConfigManager config = plugin.getConfigManager();
        
        if (!config.isAlertsEnabled()) return;
        
        // Checks the type's config key, so all seven AutoMod types share the single "automod"
        // setting.
        if (!config.shouldAlertOn(type.getConfigKey())) return;
        
        if (config.isInGameAlertsEnabled()) {
            String message = formatInGameAlert(type, playerName, executor, details);
            
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("belrirex.alerts") && !alertsDisabled.contains(player.getUniqueId())) {
                    player.sendMessage(message);
                }
            }
        }
        
        // The webhook is sent whether or not in-game alerts are enabled; only the two earlier
        // checks stop it.
        webhookSender.sendAlert(type, playerName, executor, details);
    }
    
    /**
     * Flips the opt-out and returns the new state: true means alerts are now on.
     */
    public boolean toggleAlerts(UUID uuid) {
        if (alertsDisabled.contains(uuid)) {
            alertsDisabled.remove(uuid);
            return true;
        } else {
            alertsDisabled.add(uuid);
            return false;
        }
    }
    
    public boolean hasAlertsEnabled(UUID uuid) {
        return !alertsDisabled.contains(uuid);
    }
    
    /**
     * Builds the chat line with legacy § color codes. Null details are left out; clear-warnings,
     * AutoMod spam and flood, and unmute never show details, and AutoMod lines show no executor.
     * Every current constant has its own case, so default serves only a constant without one.
     */
    private String formatInGameAlert(AlertType type, String playerName, String executor, String details) {
        String prefix = "§7[§6BelriRex§7] ";
        
        switch (type) {
            case KICK:
                return prefix + "§e" + executor + " §7kicked §f" + playerName + (details != null ? " §7- §f" + details : "");
            case BAN:
                return prefix + "§e" + executor + " §7banned §f" + playerName + (details != null ? " §7- §f" + details : "");
            case UNBAN:
                return prefix + "§e" + executor + " §7unbanned §f" + playerName + (details != null ? " §7- §f" + details : "");
            case WARN:
                return prefix + "§e" + executor + " §7warned §f" + playerName + (details != null ? " §7- §f" + details : "");
            case CLEAR_WARNINGS:
                return prefix + "§e" + executor + " §7cleared warnings for §f" + playerName;
            case REMOVE_WARNING:
                return prefix + "§e" + executor + " §7removed a warning from §f" + playerName + (details != null ? " §7- §f" + details : "");
            case AUTOMOD_LINK:
                return prefix + "§cAutoMod §7blocked link from §f" + playerName + (details != null ? "§7: §f" + truncate(details, 50) : "");
            case AUTOMOD_SPAM:
                return prefix + "§cAutoMod §7blocked spam from §f" + playerName;
            case AUTOMOD_ADVERTISING:
                return prefix + "§cAutoMod §7blocked advertising from §f" + playerName + (details != null ? "§7: §f" + truncate(details, 50) : "");
            case AUTOMOD_SWEAR:
                return prefix + "§cAutoMod §7blocked swear from §f" + playerName + (details != null ? "§7: §f" + truncate(details, 50) : "");
            case AUTOMOD_CAPS:
                return prefix + "§cAutoMod §7blocked caps from §f" + playerName + (details != null ? "§7: §f" + truncate(details, 50) : "");
            case AUTOMOD_FLOOD:
                return prefix + "§cAutoMod §7blocked flood from §f" + playerName;
            case AUTOMOD_UNICODE:
                return prefix + "§cAutoMod §7blocked unicode from §f" + playerName + (details != null ? "§7: §f" + truncate(details, 50) : "");
            case MUTE:
                return prefix + "§e" + executor + " §7muted §f" + playerName + (details != null ? " §7- §f" + details : "");
            case UNMUTE:
                return prefix + "§e" + executor + " §7unmuted §f" + playerName;
            case TEMPMUTE:
                return prefix + "§e" + executor + " §7temp-muted §f" + playerName + (details != null ? " §7- §f" + details : "");
            case TEMPBAN:
                return prefix + "§e" + executor + " §7temp-banned §f" + playerName + (details != null ? " §7- §f" + details : "");
            case IP_MISMATCH:
                // Unlike the other cases, missing details still produce text, "unknown".
                return prefix + "§c[IP MISMATCH] §f" + playerName + " §7logged in from unrecognized IP: §f" + (details != null ? details : "unknown");
            default:
                return prefix + "§7" + type.getDisplayName() + " - " + playerName;
        }
    }
    
    /**
     * Keeps the result within maxLength including the ellipsis: a 60-character text with maxLength
     * 50 becomes its first 47 characters plus "...", 50 in total, while text of 50 or fewer
     * characters is returned unchanged.
     */
    private String truncate(String text, int maxLength) {
        if (text.length() <= maxLength) return text;
        return text.substring(0, maxLength - 3) + "...";
    }
}
