/*
 * Tracks a per-reporter cooldown and passes each report along to in-game staff and to a webhook.
 * The cooldowns map holds the epoch-millisecond time at which each reporter's cooldown ends.
 * submitReport sets that time, logs the report, messages staff if the setting allows, then hands
 * the report to ReportWebhookSender. isOnCooldown and getRemainingCooldown only read that time,
 * but isOnCooldown also deletes an entry once it has expired.
 */
package com.belrirex.folia.report;

import com.belrirex.folia.BelriRexPlugin;
import com.belrirex.folia.config.ConfigManager;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Manages report cooldowns, staff notifications, and webhook sending.
 */
public class ReportManager {
    private final BelriRexPlugin plugin;
    private final ReportWebhookSender webhookSender;
    /**
     * Reporter UUID to the epoch-millisecond end of their cooldown; the only code that removes an
     * entry is isOnCooldown, once the entry has expired.
     */
    private final ConcurrentHashMap<UUID, Long> cooldowns;
    private final Logger logger;

    public ReportManager(BelriRexPlugin plugin) {
        this.plugin = plugin;
        this.cooldowns = new ConcurrentHashMap<>();
        this.logger = plugin.getLogger();
        this.webhookSender = new ReportWebhookSender(plugin.getConfigManager(), logger);
    }

    public boolean isOnCooldown(UUID playerUUID) {
        Long cooldownEnd = cooldowns.get(playerUUID);
        if (cooldownEnd == null) return false;
        // At or past the end time counts as off cooldown, and the entry is dropped then.
        if (System.currentTimeMillis() >= cooldownEnd) {
            cooldowns.remove(playerUUID);
            return false;
        }
        return true;
    }

    public long getRemainingCooldown(UUID playerUUID) {
        Long cooldownEnd = cooldowns.get(playerUUID);
        if (cooldownEnd == null) return 0;
        long remaining = cooldownEnd - System.currentTimeMillis();
        // Integer division rounds down to whole seconds, so 999 ms left gives 0 even though
        // isOnCooldown still returns true.
        return remaining > 0 ? remaining / 1000 : 0;
    }

    public void submitReport(String reporterName, UUID reporterUUID, String targetName, String reason) {
        ConfigManager config = plugin.getConfigManager();

        long cooldownMs = config.getReportCooldownSeconds() * 1000L;
        // submitReport never checks the cooldown, so callers must call isOnCooldown first; with a
        // 60-second setting the end is now + 60,000 ms, and the long literal keeps the product in
        // long arithmetic.
        cooldowns.put(reporterUUID, System.currentTimeMillis() + cooldownMs);

        logger.info("[Reports] " + reporterName + " reported " + targetName + " for: " + reason);

        if (config.isReportNotifyStaffEnabled()) {
            String message = "§7[§6BelriRex§7] §e" + reporterName + " §7reported §f"
                    + targetName + " §7for: §f" + reason;
            // Only online players holding belrirex.reports.staff see the in-game notice; the
            // webhook below is sent whatever the staff setting.
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("belrirex.reports.staff")) {
                    player.sendMessage(message);
                }
            }
        }

        webhookSender.sendReport(reporterName, targetName, reason);
    }
}
