package com.belrirex.folia.papi;

import com.belrirex.folia.BelriRexPlugin;

import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI expansion for BelriRex: %belrirex_warnings%, %belrirex_banned% and
 * %belrirex_alerts%. Only registered when PlaceholderAPI is present.
 */
public class BelriRexExpansion extends PlaceholderExpansion {

    private final BelriRexPlugin plugin;

    public BelriRexExpansion(BelriRexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        // This is the prefix before the first underscore, so changing it renames every
        // placeholder, such as %belrirex_warnings%.
        return "belrirex";
    }

    @Override
    public String getAuthor() {
        return "Plugin Team";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Kept registered across PlaceholderAPI reloads, since BelriRex itself registers it only once
     * in onEnable.
     */
    @Override
    public boolean persist() {
        return true;
    }

    /**
     * Values are read from storage on each request. Returns "" without a player and null for an
     * unknown placeholder, so PlaceholderAPI leaves that one as written.
     */
    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (player == null) return "";

        // Matching ignores case, so %belrirex_Warnings% gives the same value as
        // %belrirex_warnings%.
        switch (params.toLowerCase()) {
            case "warnings": {
                Map<String, Object> data = plugin.getWarnManager().getPlayerData(player.getUniqueId());
                // String.valueOf turns a missing key into the text "null", not an empty string.
                return String.valueOf(data.get("warningCount"));
            }
            case "banned": {
                Map<String, Object> data = plugin.getWarnManager().getPlayerData(player.getUniqueId());
                return String.valueOf(data.get("banned"));
            }
            case "alerts":
                return String.valueOf(plugin.getAlertManager().hasAlertsEnabled(player.getUniqueId()));
            default:
                return null;
        }
    }
}
