/*
 * Keeps a three-part allow list in whitelist.yml under the plugin's data folder, holding
 * lowercased player names, UUID strings and literal IP strings in an in-memory YAML configuration.
 * The constructor loads the file, adds any missing list keys and writes the file back. Each add or
 * remove reads the current list, edits it, stores it under the same key and saves at once.
 * isWhitelisted passes when any one of the three lists matches. reloadWhitelist replaces the
 * in-memory copy from disk without re-adding missing keys.
 */
package com.belrirex.folia.whitelist;

import com.belrirex.folia.BelriRexPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class WhitelistManager {
    private final BelriRexPlugin plugin;
    private File whitelistFile;
    private FileConfiguration whitelistConfig;

    public WhitelistManager(BelriRexPlugin plugin) {
        this.plugin = plugin;
        loadWhitelist();
    }

    /**
     * A failure to create the file is only logged, and the method still goes on to load and save.
     */
    private void loadWhitelist() {
        whitelistFile = new File(plugin.getDataFolder(), "whitelist.yml");
        if (!whitelistFile.exists()) {
            try {
                whitelistFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create whitelist.yml: " + e.getMessage());
            }
        }
        whitelistConfig = YamlConfiguration.loadConfiguration(whitelistFile);
        
        // Initialize any missing whitelist lists
        if (!whitelistConfig.contains("whitelisted-players")) {
            // Only missing keys get empty lists, so existing entries are kept and the saved file
            // holds all three sections.
            whitelistConfig.set("whitelisted-players", new ArrayList<String>());
        }
        if (!whitelistConfig.contains("whitelisted-uuids")) {
            whitelistConfig.set("whitelisted-uuids", new ArrayList<String>());
        }
        if (!whitelistConfig.contains("whitelisted-ips")) {
            whitelistConfig.set("whitelisted-ips", new ArrayList<String>());
        }
        
        // Saves even when every key already existed, so the file is rewritten on every load.
        saveWhitelist();
    }

    /**
     * An IOException is logged rather than thrown, so callers such as addPlayer cannot tell
     * whether a change reached disk, though the in-memory config still holds it.
     */
    public void saveWhitelist() {
        try {
            whitelistConfig.save(whitelistFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save whitelist.yml: " + e.getMessage());
        }
    }

    public void reloadWhitelist() {
        whitelistConfig = YamlConfiguration.loadConfiguration(whitelistFile);
    }

    public boolean isWhitelisted(String playerName, UUID uuid, String ipAddress) {
        List<String> whitelistedPlayers = whitelistConfig.getStringList("whitelisted-players");
        List<String> whitelistedUUIDs = whitelistConfig.getStringList("whitelisted-uuids");
        List<String> whitelistedIPs = whitelistConfig.getStringList("whitelisted-ips");

        return whitelistedPlayers.contains(playerName.toLowerCase()) ||
               whitelistedUUIDs.contains(uuid.toString()) ||
               whitelistedIPs.contains(ipAddress);
    }

    public void addPlayer(String playerName) {
        List<String> whitelistedPlayers = whitelistConfig.getStringList("whitelisted-players");
        // A duplicate add changes nothing and skips the save.
        if (!whitelistedPlayers.contains(playerName.toLowerCase())) {
            whitelistedPlayers.add(playerName.toLowerCase());
            whitelistConfig.set("whitelisted-players", whitelistedPlayers);
            saveWhitelist();
        }
    }

    public void removePlayer(String playerName) {
        List<String> whitelistedPlayers = whitelistConfig.getStringList("whitelisted-players");
        // Removing an absent entry leaves the list unchanged but still rewrites the file.
        whitelistedPlayers.remove(playerName.toLowerCase());
        whitelistConfig.set("whitelisted-players", whitelistedPlayers);
        saveWhitelist();
    }

    public void addUUID(UUID uuid) {
        List<String> whitelistedUUIDs = whitelistConfig.getStringList("whitelisted-uuids");
        if (!whitelistedUUIDs.contains(uuid.toString())) {
            whitelistedUUIDs.add(uuid.toString());
            whitelistConfig.set("whitelisted-uuids", whitelistedUUIDs);
            saveWhitelist();
        }
    }

    public void removeUUID(UUID uuid) {
        List<String> whitelistedUUIDs = whitelistConfig.getStringList("whitelisted-uuids");
        whitelistedUUIDs.remove(uuid.toString());
        whitelistConfig.set("whitelisted-uuids", whitelistedUUIDs);
        saveWhitelist();
    }

    /**
     * IPs are stored exactly as given, with no lowercasing or normalization, so lookups must use
     * the same text.
     */
    public void addIP(String ipAddress) {
        List<String> whitelistedIPs = whitelistConfig.getStringList("whitelisted-ips");
        if (!whitelistedIPs.contains(ipAddress)) {
            whitelistedIPs.add(ipAddress);
            whitelistConfig.set("whitelisted-ips", whitelistedIPs);
            saveWhitelist();
        }
    }

    public void removeIP(String ipAddress) {
        List<String> whitelistedIPs = whitelistConfig.getStringList("whitelisted-ips");
        whitelistedIPs.remove(ipAddress);
        whitelistConfig.set("whitelisted-ips", whitelistedIPs);
        saveWhitelist();
    }

    /**
     * Names come back in the lowercase form that addPlayer stored.
     */
    public List<String> getWhitelistedPlayers() {
        return whitelistConfig.getStringList("whitelisted-players");
    }

    public List<String> getWhitelistedUUIDs() {
        return whitelistConfig.getStringList("whitelisted-uuids");
    }

    public List<String> getWhitelistedIPs() {
        return whitelistConfig.getStringList("whitelisted-ips");
    }
}
