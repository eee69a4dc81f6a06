/*
 * Filters player chat: a muted player's message is cancelled and the player is told how long the
 * mute lasts, and every other message goes through the auto-mod. Companion plugins can have the
 * text sanitised first. The warn manager and the auto-mod manager are fetched from the plugin on
 * each message, so when either is absent the message is let through.
 */
package com.belrirex.folia.listener;

import com.belrirex.folia.BelriRexPlugin;
import com.belrirex.folia.automod.AutoModManager;
import com.belrirex.folia.compat.PluginCompatibilityManager;
import com.belrirex.folia.util.DurationUtils;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatListener implements Listener {

    private final BelriRexPlugin plugin;
    private final PluginCompatibilityManager compatibilityManager;

    public ChatListener(BelriRexPlugin plugin, PluginCompatibilityManager compatibilityManager) {
        this.plugin = plugin;
        this.compatibilityManager = compatibilityManager;
    }

    /**
     * ignoreCancelled means chat that another handler already cancelled never reaches the mute or
     * auto-mod logic.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        // Check if muted FIRST
        try {
            // The mute check runs before the auto-mod so a muted player's text never triggers
            // auto-mod actions. An exception here is only logged, and the message then goes on to
            // filtering.
            if (plugin.getWarnManager() != null && plugin.getWarnManager().isMuted(player.getUniqueId())) {
                event.setCancelled(true);
                long expiry = plugin.getWarnManager().getMuteExpiry(player.getUniqueId());
                // An expiry above zero marks a timed mute; zero or less means permanent.
                if (expiry > 0) {
                    long now = System.currentTimeMillis();
                    long remaining = expiry - now;
                    String timeLeft = DurationUtils.formatDuration(remaining);
                    player.sendMessage("§c[BelriRex] §7You are muted. Time remaining: §c" + timeLeft);
                } else {
                    player.sendMessage("§c[BelriRex] §7You are permanently muted.");
                }
                return;
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error checking mute status for " + player.getName() + ": " + e.getMessage());
        }

        // AutoMod filtering
        AutoModManager autoModManager = plugin.getAutoModManager();
        if (autoModManager == null) {
            return;
        }

        String message = event.getMessage();

        // If compatibility plugins are detected,
        // run the message through compatibility sanitization first
        if (compatibilityManager.hasAnyCompatPlugin()) {
            // The sanitised text is what evaluate checks and what executeAction receives. If
            // sanitising leaves nothing, the message is allowed unfiltered.
            message = compatibilityManager.sanitizeForAutoMod(message);
            if (message.isEmpty()) {
                return;
            }
        }

        AutoModManager.AutoModResult result = autoModManager.evaluate(player, message);
        if (result.isViolation()) {
            event.setCancelled(true);
            autoModManager.executeAction(player, result, message);
        }
    }
}
