package com.belrirex.folia.util;

import com.belrirex.folia.BelriRexPlugin;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Turns a player name typed by staff into a UUID and back, so commands also work for players who
 * are offline.
 */
public class PlayerResolver {

    /**
     * Looks the name up as an online player, then in the stored name records, then as an offline
     * player who has played before. Returns null when none of them knows the name.
     */
    public static UUID resolve(String name, BelriRexPlugin plugin) {
        // Exact-name lookup, unlike Bukkit.getPlayer(String), which also matches name prefixes.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online.getUniqueId();
        }

        // The stored name records come before Bukkit's offline data, so they also cover players
        // the server's own player data does not know.
        UUID stored = plugin.getWarnManager().getUUIDByName(name);
        if (stored != null) {
            return stored;
        }

        // getOfflinePlayer returns an object even for names that never joined, so those are
        // rejected through hasPlayedBefore.
        OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
        if (offline != null && offline.hasPlayedBefore()) {
            return offline.getUniqueId();
        }
        return null;
    }

    /**
     * Returns the stored name for the UUID, else the name of the online player, else null.
     */
    public static String getName(UUID uuid, BelriRexPlugin plugin) {
        // Unlike resolve, the stored name comes first, so output matches the name the records were
        // kept under.
        String stored = plugin.getWarnManager().getPlayerName(uuid);
        if (stored != null) {
            return stored;
        }
        Player online = Bukkit.getPlayer(uuid);
        return online != null ? online.getName() : null;
    }
}
