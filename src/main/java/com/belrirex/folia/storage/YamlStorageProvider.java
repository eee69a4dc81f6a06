/*
 * Stores moderation data (warnings, bans, mutes, IP history, name lookups, IP bans, trusted IPs
 * and an audit log) in one YAML file, warnings.yml, in the plugin's data folder. The constructor
 * loads that file into a single in-memory configuration, and every method reads and writes that
 * one object. Each mutating method changes its keys and then rewrites the whole file
 * synchronously. Temporary bans and mutes store an absolute expiry in epoch milliseconds, and
 * permanent ones store -1. The check methods delete an expired record the first time they see it,
 * and the purge methods drop entries older than now minus a given age.
 */
package com.belrirex.folia.storage;

import com.belrirex.folia.BelriRexPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class YamlStorageProvider implements StorageProvider {
    
    /**
     * Supplies the data folder for the file and the logger for I/O errors.
     */
    private final BelriRexPlugin plugin;
    /**
     * Set once by loadWarnings and reused by every save and by reload.
     */
    private File warningsFile;
    /**
     * Holds the only in-memory copy of all stored data; top-level sections are players,
     * name-to-uuid, banned-ips, audit-log and trusted-ips.
     */
    private FileConfiguration warningsConfig;
    
    public YamlStorageProvider(BelriRexPlugin plugin) {
        this.plugin = plugin;
        // Loading happens in the constructor, so every other method can assume warningsConfig is
        // non-null.
        loadWarnings();
    }
    
    private void loadWarnings() {
        warningsFile = new File(plugin.getDataFolder(), "warnings.yml");
        // An I/O failure here is only logged; loading still goes ahead against the missing file.
        if (!warningsFile.exists()) {
            try {
                warningsFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create warnings.yml: " + e.getMessage());
            }
        }
        
        warningsConfig = YamlConfiguration.loadConfiguration(warningsFile);
        
        // Initialize structure if the players section is missing
        if (!warningsConfig.contains("players")) {
            // On a fresh file this creates an empty players section and saves it at once, so the
            // file on disk always has that root key after the first start.
            warningsConfig.createSection("players");
            saveWarnings();
        }
    }
    
    /**
     * Writes the whole configuration, not just changed keys, so its cost grows with the file;
     * failures are logged and never thrown to the caller.
     */
    private void saveWarnings() {
        try {
            warningsConfig.save(warningsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save warnings.yml: " + e.getMessage());
        }
    }
    
    /**
     * Re-reads the file from disk and replaces the in-memory copy. Because every mutator saves
     * straight away, no pending in-memory change is lost, and manual edits to the file take
     * effect.
     */
    @Override
    public void reload() {
        warningsConfig = YamlConfiguration.loadConfiguration(warningsFile);
    }
    
    @Override
    public void close() {
        // No resources to close
    }
    
    /**
     * Appends a warning map holding timestamp, reason and issuer to the player's list. The list is
     * read, extended and written back under players.<uuid>.warnings, so it stays oldest-first.
     */
    @Override
    public void addWarning(UUID uuid, String reason, String issuer) {
        String path = "players." + uuid.toString();
        List<Map<String, Object>> warnings = getWarningsList(uuid);
        
        Map<String, Object> warning = new HashMap<>();
        warning.put("timestamp", System.currentTimeMillis());
        warning.put("reason", reason);
        warning.put("issuer", issuer);
        
        warnings.add(warning);
        // The list from getWarningsList is a fresh copy, so appending to it changes nothing until
        // it is set back here.
        warningsConfig.set(path + ".warnings", warnings);
        saveWarnings();
    }
    
    /**
     * Returns a new list of the stored warning maps. Items that are not maps are left out, and a
     * player with no warnings yields an empty list, never null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Map<String, Object>> getWarningsList(UUID uuid) {
        String path = "players." + uuid.toString() + ".warnings";
        List<Map<String, Object>> warnings = new ArrayList<>();
        
        List<?> rawList = warningsConfig.getList(path);
        if (rawList != null) {
            for (Object item : rawList) {
                if (item instanceof Map) {
                    warnings.add((Map<String, Object>) item);
                }
            }
        }
        
        return warnings;
    }
    
    @Override
    public int getWarningCount(UUID uuid) {
        return getWarningsList(uuid).size();
    }
    
    /**
     * Counts warnings newer than expiryMs; zero or a negative value means warnings never expire,
     * so all of them count.
     */
    @Override
    public int getActiveWarningCount(UUID uuid, long expiryMs) {
        if (expiryMs <= 0) {
            return getWarningCount(uuid);
        }
        
        long now = System.currentTimeMillis();
        int count = 0;
        
        for (Map<String, Object> warning : getWarningsList(uuid)) {
            // Expects a numeric timestamp on every entry, which addWarning always writes.
            long timestamp = ((Number) warning.get("timestamp")).longValue();
            // With expiryMs 86400000 (one day), a warning made 2 days ago fails this test and is
            // not counted, while one made 3 hours ago is counted.
            if (now - timestamp <= expiryMs) {
                count++;
            }
        }
        
        return count;
    }
    
    /**
     * Takes the position as shown to users, starting at 1: index 1 removes the oldest warning. An
     * index of 0 or one past the size returns false and leaves the file untouched.
     */
    @Override
    public boolean removeWarning(UUID uuid, int oneBasedIndex) {
        List<Map<String, Object>> warnings = getWarningsList(uuid);
        int index = oneBasedIndex - 1;
        
        if (index < 0 || index >= warnings.size()) {
            return false;
        }
        
        warnings.remove(index);
        warningsConfig.set("players." + uuid.toString() + ".warnings", warnings);
        saveWarnings();
        return true;
    }
    
    @Override
    public void clearWarnings(UUID uuid) {
        String path = "players." + uuid.toString() + ".warnings";
        // Setting the path to null deletes the key, so the player's later warning list reads as
        // empty.
        warningsConfig.set(path, null);
        saveWarnings();
    }
    
    /**
     * Reports whether the player is banned now. A temporary ban whose expiry has passed is removed
     * here as a side effect, which also saves the file.
     */
    @Override
    public boolean isBanned(UUID uuid) {
        String path = "players." + uuid.toString() + ".ban";
        boolean banned = warningsConfig.getBoolean(path + ".banned", false);
        
        if (!banned) {
            return false;
        }
        
        // Check if temp ban expired
        long expires = warningsConfig.getLong(path + ".expires", -1);
        // Only a positive expiry is treated as temporary; -1 (permanent) and a missing value both
        // fall through to banned.
        if (expires > 0 && System.currentTimeMillis() > expires) {
            unbanPlayer(uuid);
            return false;
        }
        
        return true;
    }
    
    /**
     * Writes a permanent ban record, then bans every IP in the player's ip-history with the same
     * reasons, so IPs logged before the ban are covered. IPs logged after it are not added.
     */
    @Override
    public void banPlayer(UUID uuid, List<String> reasons) {
        String path = "players." + uuid.toString() + ".ban";
        
        warningsConfig.set(path + ".banned", true);
        warningsConfig.set(path + ".timestamp", System.currentTimeMillis());
        warningsConfig.set(path + ".reasons", reasons);
        warningsConfig.set(path + ".expires", -1L);
        
        // Ban all tracked IPs for this player
        List<String> playerIPs = getPlayerIPs(uuid);
        for (String ip : playerIPs) {
            // Each banIP call saves the file by itself, so a player with N logged IPs causes N+1
            // saves.
            banIP(ip, uuid.toString(), reasons);
        }
        
        saveWarnings();
    }
    
    @Override
    public void tempBanPlayer(UUID uuid, List<String> reasons, long durationMs) {
        String path = "players." + uuid.toString() + ".ban";
        long expires = System.currentTimeMillis() + durationMs;
        
        warningsConfig.set(path + ".banned", true);
        warningsConfig.set(path + ".timestamp", System.currentTimeMillis());
        warningsConfig.set(path + ".reasons", reasons);
        warningsConfig.set(path + ".expires", expires);
        
        // Ban all tracked IPs for this player
        List<String> playerIPs = getPlayerIPs(uuid);
        for (String ip : playerIPs) {
            banIP(ip, uuid.toString(), reasons, expires);
        }
        
        saveWarnings();
    }
    
    /**
     * Deletes the whole ban subtree (flag, reasons, timestamp, expiry). IP bans made with the
     * player ban are left in place; unbanPlayerAndIPs removes both.
     */
    @Override
    public void unbanPlayer(UUID uuid) {
        String path = "players." + uuid.toString() + ".ban";
        warningsConfig.set(path, null);
        saveWarnings();
    }
    
    /**
     * Performs the same deletion as unbanPlayer under a separate interface method.
     */
    @Override
    public void clearBanRecord(UUID uuid) {
        warningsConfig.set("players." + uuid.toString() + ".ban", null);
        saveWarnings();
    }
    
    /**
     * Returns 0 when not banned, -1 for a permanent ban, or the expiry in epoch milliseconds.
     * Unlike isBanned it does not clear an expired ban, so a past timestamp can come back.
     */
    @Override
    public long getBanExpiry(UUID uuid) {
        String path = "players." + uuid.toString() + ".ban";
        boolean banned = warningsConfig.getBoolean(path + ".banned", false);
        
        if (!banned) {
            return 0;
        }
        
        return warningsConfig.getLong(path + ".expires", -1);
    }
    
    /**
     * Returns the reasons list, which is empty when there is no ban.
     */
    @Override
    public List<String> getBanReasons(UUID uuid) {
        String path = "players." + uuid.toString() + ".ban.reasons";
        return warningsConfig.getStringList(path);
    }
    
    /**
     * Writes a permanent mute record that overwrites any earlier mute, temporary or not. A player
     * has at most one mute record at a time.
     */
    @Override
    public void mutePlayer(UUID uuid, String reason, String issuer) {
        String path = "players." + uuid.toString() + ".mute";
        
        warningsConfig.set(path + ".muted", true);
        warningsConfig.set(path + ".timestamp", System.currentTimeMillis());
        warningsConfig.set(path + ".reason", reason);
        warningsConfig.set(path + ".issuer", issuer);
        warningsConfig.set(path + ".expires", -1L);
        saveWarnings();
    }
    
    @Override
    public void tempMutePlayer(UUID uuid, String reason, String issuer, long durationMs) {
        String path = "players." + uuid.toString() + ".mute";
        
        warningsConfig.set(path + ".muted", true);
        warningsConfig.set(path + ".timestamp", System.currentTimeMillis());
        warningsConfig.set(path + ".reason", reason);
        warningsConfig.set(path + ".issuer", issuer);
        // Expiry is absolute: now plus durationMs, in epoch milliseconds.
        warningsConfig.set(path + ".expires", System.currentTimeMillis() + durationMs);
        saveWarnings();
    }
    
    @Override
    public void unmutePlayer(UUID uuid) {
        String path = "players." + uuid.toString() + ".mute";
        warningsConfig.set(path, null);
        saveWarnings();
    }
    
    /**
     * Mirrors isBanned: reports the current mute state and deletes a temporary mute found to be
     * expired, saving the file.
     */
    @Override
    public boolean isMuted(UUID uuid) {
        String path = "players." + uuid.toString() + ".mute";
        boolean muted = warningsConfig.getBoolean(path + ".muted", false);
        
        if (!muted) {
            return false;
        }
        
        // Check if temp mute expired
        long expires = warningsConfig.getLong(path + ".expires", -1);
        if (expires > 0 && System.currentTimeMillis() > expires) {
            unmutePlayer(uuid);
            return false;
        }
        
        return true;
    }
    
    /**
     * Returns an empty string, not null, when there is no mute or no reason stored.
     */
    @Override
    public String getMuteReason(UUID uuid) {
        String path = "players." + uuid.toString() + ".mute.reason";
        return warningsConfig.getString(path, "");
    }
    
    /**
     * Uses the same codes as getBanExpiry: 0 when not muted, -1 when permanent, otherwise epoch
     * milliseconds, with no expiry clean-up.
     */
    @Override
    public long getMuteExpiry(UUID uuid) {
        String path = "players." + uuid.toString() + ".mute";
        boolean muted = warningsConfig.getBoolean(path + ".muted", false);
        
        if (!muted) {
            return 0;
        }
        
        return warningsConfig.getLong(path + ".expires", -1);
    }
    
    /**
     * Adds the IP to the player's history only if it is new, keeping first-seen order; a repeat IP
     * causes no save.
     */
    @Override
    public void logPlayerIP(UUID uuid, String ip) {
        String path = "players." + uuid.toString() + ".ip-history";
        List<String> ipHistory = warningsConfig.getStringList(path);
        
        if (!ipHistory.contains(ip)) {
            ipHistory.add(ip);
            warningsConfig.set(path, ipHistory);
            saveWarnings();
        }
    }
    
    /**
     * Records the current name and a last-seen time that the IP-history and inactive-player purges
     * compare against. It saves on every call.
     */
    @Override
    public void logPlayerName(UUID uuid, String name) {
        // Store player name in players section
        String uuidStr = uuid.toString();
        warningsConfig.set("players." + uuidStr + ".name", name);
        warningsConfig.set("players." + uuidStr + ".last-seen", System.currentTimeMillis());
        
        // Also maintain reverse lookup for name -> UUID
        warningsConfig.set("name-to-uuid." + name.toLowerCase(), uuidStr);
        // The key is the lower-cased name, so getUUIDByName matches names regardless of case; a
        // later player logging the same name overwrites the mapping.
        saveWarnings();
    }
    
    @Override
    public List<String> getPlayerIPs(UUID uuid) {
        String path = "players." + uuid.toString() + ".ip-history";
        return warningsConfig.getStringList(path);
    }
    
    /**
     * Returns null when no name has been logged for this UUID.
     */
    @Override
    public String getPlayerName(UUID uuid) {
        String path = "players." + uuid.toString() + ".name";
        return warningsConfig.getString(path, null);
    }
    
    /**
     * Returns null both for an unknown name and for a stored value that does not parse as a UUID.
     */
    @Override
    public UUID getUUIDByName(String name) {
        String uuidStr = warningsConfig.getString("name-to-uuid." + name.toLowerCase(), null);
        if (uuidStr == null) {
            return null;
        }
        
        try {
            return UUID.fromString(uuidStr);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
    
    /**
     * Finds every stored player whose IP history contains any of the given IPs and maps their UUID
     * string to those shared IPs, in the order of the query list. The queried player is included
     * too if their own history matches.
     */
    @Override
    public Map<String, List<String>> getAltsByIPs(List<String> ips) {
        Map<String, List<String>> result = new HashMap<>();
        
        // Iterate through all players
        ConfigurationSection playersSection = warningsConfig.getConfigurationSection("players");
        // With no players section there is nothing to match, so an empty map is returned.
        if (playersSection == null) {
            return result;
        }
        
        for (String uuidStr : playersSection.getKeys(false)) {
            // Check if this player has any of the queried IPs
            String ipHistoryPath = "players." + uuidStr + ".ip-history";
            List<String> playerIPs = warningsConfig.getStringList(ipHistoryPath);
            
            List<String> sharedIPs = new ArrayList<>();
            // Example: querying [a, b] against a history of [b, c] adds only b, so that player
            // maps to [b]; a player with no shared IP is left out.
            for (String ip : ips) {
                if (playerIPs.contains(ip)) {
                    sharedIPs.add(ip);
                }
            }
            
            if (!sharedIPs.isEmpty()) {
                result.put(uuidStr, sharedIPs);
            }
        }
        
        return result;
    }
    
    /**
     * Permanent by default: the expiry -1 is what isIPBanned and the purges treat as never
     * expiring.
     */
    @Override
    public void banIP(String ip, String associatedUUID, List<String> reasons) {
        banIP(ip, associatedUUID, reasons, -1L); // permanent ban by default
    }
    
    @Override
    public void banIP(String ip, String associatedUUID, List<String> reasons, long expires) {
        String path = "banned-ips." + ip.replace(".", "_"); // Replace dots, which are path separators
        
        // Overwrites any earlier ban of this IP, including its associated UUID and expiry.
        warningsConfig.set(path + ".banned", true);
        warningsConfig.set(path + ".timestamp", System.currentTimeMillis());
        warningsConfig.set(path + ".associated-uuid", associatedUUID);
        warningsConfig.set(path + ".reasons", reasons);
        warningsConfig.set(path + ".expires", expires);
        saveWarnings();
    }
    
    /**
     * Like isBanned, a temporary IP ban past its expiry is removed when checked and reported as
     * not banned.
     */
    @Override
    public boolean isIPBanned(String ip) {
        String path = "banned-ips." + ip.replace(".", "_");
        boolean banned = warningsConfig.getBoolean(path + ".banned", false);
        
        if (!banned) {
            return false;
        }
        
        // Check if temp IP ban expired
        long expires = warningsConfig.getLong(path + ".expires", -1);
        if (expires > 0 && System.currentTimeMillis() > expires) {
            unbanIP(ip);
            return false;
        }
        
        return true;
    }
    
    /**
     * Returns an empty list when the IP has no ban record.
     */
    @Override
    public List<String> getIPBanReasons(String ip) {
        String path = "banned-ips." + ip.replace(".", "_") + ".reasons";
        return warningsConfig.getStringList(path);
    }
    
    @Override
    public void unbanIP(String ip) {
        String path = "banned-ips." + ip.replace(".", "_");
        warningsConfig.set(path, null);
        saveWarnings();
    }
    
    /**
     * Removes the player's ban, then the ban on every IP in their current IP history; IPs banned
     * for this player but since purged from the history are not reached.
     */
    @Override
    public void unbanPlayerAndIPs(UUID uuid) {
        // Unban the player
        unbanPlayer(uuid);
        
        // Unban all their IPs
        List<String> playerIPs = getPlayerIPs(uuid);
        for (String ip : playerIPs) {
            unbanIP(ip);
        }
        
        // The calls above have already saved, so this last save only rewrites the same state.
        saveWarnings();
    }
    
    /**
     * Appends an entry with timestamp, action, target and executor; the reason key is written only
     * for a non-empty reason.
     */
    @Override
    public void addAuditLog(String action, String target, String executor, String reason) {
        String path = "audit-log";
        List<Map<String, Object>> auditLogs = getAuditLogs();
        
        Map<String, Object> entry = new HashMap<>();
        entry.put("timestamp", System.currentTimeMillis());
        entry.put("action", action);
        entry.put("target", target);
        entry.put("executor", executor);
        if (reason != null && !reason.isEmpty()) {
            entry.put("reason", reason);
        }
        
        auditLogs.add(entry);
        
        // Keep only the last 1000 entries
        if (auditLogs.size() > 1000) {
            auditLogs = auditLogs.subList(auditLogs.size() - 1000, auditLogs.size());
        }
        
        warningsConfig.set(path, auditLogs);
        saveWarnings();
    }
    
    /**
     * Returns a new list of the stored audit maps, oldest first, skipping non-map items; empty
     * when no log exists.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Map<String, Object>> getAuditLogs() {
        String path = "audit-log";
        List<Map<String, Object>> auditLogs = new ArrayList<>();
        
        List<?> rawList = warningsConfig.getList(path);
        if (rawList != null) {
            for (Object item : rawList) {
                if (item instanceof Map) {
                    auditLogs.add((Map<String, Object>) item);
                }
            }
        }
        
        return auditLogs;
    }
    
    /**
     * Matches the target without regard to case; entries with no target never match, since
     * equalsIgnoreCase(null) is false.
     */
    @Override
    public List<Map<String, Object>> getAuditLogsForTarget(String target) {
        List<Map<String, Object>> allLogs = getAuditLogs();
        List<Map<String, Object>> filtered = new ArrayList<>();
        
        for (Map<String, Object> entry : allLogs) {
            if (target.equalsIgnoreCase((String) entry.get("target"))) {
                filtered.add(entry);
            }
        }
        
        return filtered;
    }
    
    /**
     * Lists the keys of the players section that parse as UUIDs; other keys are silently skipped.
     */
    @Override
    public List<UUID> getAllPlayerUUIDs() {
        List<UUID> uuids = new ArrayList<>();
        ConfigurationSection playersSection = warningsConfig.getConfigurationSection("players");
        
        if (playersSection == null) {
            return uuids;
        }
        
        for (String key : playersSection.getKeys(false)) {
            try {
                uuids.add(UUID.fromString(key));
            } catch (IllegalArgumentException e) {
                // Invalid UUID, skip
            }
        }
        
        return uuids;
    }
    
    /**
     * Gives back the IP form of every key under banned-ips, including temporary bans that have
     * expired but were never checked or purged.
     */
    @Override
    public List<String> getAllBannedIPs() {
        List<String> ips = new ArrayList<>();
        ConfigurationSection bannedIPsSection = warningsConfig.getConfigurationSection("banned-ips");
        
        if (bannedIPsSection == null) {
            return ips;
        }
        
        for (String key : bannedIPsSection.getKeys(false)) {
            // Convert back from underscore format to dot format
            ips.add(key.replace("_", "."));
        }
        
        return ips;
    }
    
    /**
     * Deletes warnings whose timestamp is earlier than now minus olderThanMs and returns how many
     * went. Warnings without a numeric timestamp are always kept.
     */
    @Override
    public int purgeWarnings(long olderThanMs) {
        // Example: olderThanMs of 30 days sets the threshold 30 days in the past, so a warning
        // from 31 days ago is removed and one from 29 days ago stays.
        long threshold = System.currentTimeMillis() - olderThanMs;
        int count = 0;
        
        ConfigurationSection playersSection = warningsConfig.getConfigurationSection("players");
        if (playersSection == null) {
            return 0;
        }
        
        for (String uuidStr : playersSection.getKeys(false)) {
            String path = "players." + uuidStr + ".warnings";
            List<?> rawList = warningsConfig.getList(path);
            
            if (rawList == null) {
                continue;
            }
            
            List<Map<String, Object>> warnings = new ArrayList<>();
            List<Map<String, Object>> kept = new ArrayList<>();
            
            for (Object item : rawList) {
                if (item instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> w = (Map<String, Object>) item;
                    warnings.add(w);
                }
            }
            
            for (Map<String, Object> w : warnings) {
                Object tsObj = w.get("timestamp");
                if (tsObj instanceof Number) {
                    long ts = ((Number) tsObj).longValue();
                    if (ts < threshold) {
                        count++;
                    } else {
                        kept.add(w);
                    }
                } else {
                    kept.add(w);
                }
            }
            
            // Writes only players whose list changed; a list emptied entirely removes the warnings
            // key rather than leaving an empty list.
            if (kept.size() != warnings.size()) {
                warningsConfig.set(path, kept.isEmpty() ? null : kept);
            }
        }
        
        if (count > 0) {
            saveWarnings();
        }
        
        return count;
    }
    
    /**
     * Removes player ban records, not banned-ips entries, counting each player once.
     */
    @Override
    public int purgeExpiredBans(long olderThanMs) {
        long threshold = System.currentTimeMillis() - olderThanMs;
        int count = 0;
        
        ConfigurationSection playersSection = warningsConfig.getConfigurationSection("players");
        if (playersSection == null) {
            return 0;
        }
        
        for (String uuidStr : playersSection.getKeys(false)) {
            String banPath = "players." + uuidStr + ".ban";
            boolean banned = warningsConfig.getBoolean(banPath + ".banned", false);
            
            if (!banned) {
                continue;
            }
            
            long expires = warningsConfig.getLong(banPath + ".expires", -1);
            long timestamp = warningsConfig.getLong(banPath + ".timestamp", 0);
            
            // Purge temp bans that expired before the threshold and permanent bans issued before it
            boolean shouldPurge = false;
            // Temporary bans go once their expiry falls before the threshold; permanent bans go
            // once issued before it. A missing timestamp reads as 0, so such a permanent ban is
            // purged whenever the threshold is positive. Expiry values other than -1 or a positive
            // time are never purged.
            if (expires > 0 && expires < threshold) {
                shouldPurge = true;
            } else if (expires == -1 && timestamp < threshold) {
                shouldPurge = true;
            }
            
            if (shouldPurge) {
                warningsConfig.set(banPath, null);
                count++;
            }
        }
        
        if (count > 0) {
            saveWarnings();
        }
        
        return count;
    }
    
    /**
     * Applies the same rules as purgeExpiredBans to mute records.
     */
    @Override
    public int purgeExpiredMutes(long olderThanMs) {
        long threshold = System.currentTimeMillis() - olderThanMs;
        int count = 0;
        
        ConfigurationSection playersSection = warningsConfig.getConfigurationSection("players");
        if (playersSection == null) {
            return 0;
        }
        
        for (String uuidStr : playersSection.getKeys(false)) {
            String mutePath = "players." + uuidStr + ".mute";
            boolean muted = warningsConfig.getBoolean(mutePath + ".muted", false);
            
            if (!muted) {
                continue;
            }
            
            long expires = warningsConfig.getLong(mutePath + ".expires", -1);
            long timestamp = warningsConfig.getLong(mutePath + ".timestamp", 0);
            
            // Purge temp mutes that expired before the threshold and permanent mutes issued before it
            boolean shouldPurge = false;
            if (expires > 0 && expires < threshold) {
                shouldPurge = true;
            } else if (expires == -1 && timestamp < threshold) {
                shouldPurge = true;
            }
            
            if (shouldPurge) {
                warningsConfig.set(mutePath, null);
                count++;
            }
        }
        
        if (count > 0) {
            saveWarnings();
        }
        
        return count;
    }
    
    /**
     * Clears the whole IP history of each player last seen before the threshold, returning the
     * number of players cleared, not the number of IPs.
     */
    @Override
    public int purgeIPHistory(long olderThanMs) {
        long threshold = System.currentTimeMillis() - olderThanMs;
        int count = 0;
        
        ConfigurationSection playersSection = warningsConfig.getConfigurationSection("players");
        if (playersSection == null) {
            return 0;
        }
        
        for (String uuidStr : playersSection.getKeys(false)) {
            String lastSeenPath = "players." + uuidStr + ".last-seen";
            long lastSeen = warningsConfig.getLong(lastSeenPath, 0);
            
            // Players with no last-seen value read as 0 and are skipped, so a history without a
            // logged name is never purged here.
            if (lastSeen > 0 && lastSeen < threshold) {
                String ipHistoryPath = "players." + uuidStr + ".ip-history";
                List<String> ips = warningsConfig.getStringList(ipHistoryPath);
                
                if (!ips.isEmpty()) {
                    // Just clear IP history for inactive players
                    warningsConfig.set(ipHistoryPath, null);
                    count++;
                }
            }
        }
        
        if (count > 0) {
            saveWarnings();
        }
        
        return count;
    }
    
    /**
     * Keeps entries without a numeric timestamp and removes the rest that are older than the
     * threshold; when nothing is removed the file is not rewritten.
     */
    @Override
    public int purgeAuditLog(long olderThanMs) {
        long threshold = System.currentTimeMillis() - olderThanMs;
        List<Map<String, Object>> allLogs = getAuditLogs();
        int count = 0;
        
        List<Map<String, Object>> kept = new ArrayList<>();
        
        for (Map<String, Object> entry : allLogs) {
            Object tsObj = entry.get("timestamp");
            if (tsObj instanceof Number) {
                long ts = ((Number) tsObj).longValue();
                if (ts < threshold) {
                    count++;
                } else {
                    kept.add(entry);
                }
            } else {
                kept.add(entry);
            }
        }
        
        if (count > 0) {
            warningsConfig.set("audit-log", kept.isEmpty() ? null : kept);
            saveWarnings();
        }
        
        return count;
    }
    
    /**
     * Trusted IPs live in their own top-level section keyed by UUID, so player purges and unbans
     * leave them alone.
     */
    @Override
    public void addTrustedIP(UUID playerUUID, String ip) {
        String path = "trusted-ips." + playerUUID.toString();
        List<String> ips = getTrustedIPs(playerUUID);
        if (!ips.contains(ip)) {
            ips.add(ip);
            warningsConfig.set(path, ips);
            saveWarnings();
        }
    }
    
    /**
     * An IP that is not in the list causes no change and no save; removing the last IP deletes the
     * player's key.
     */
    @Override
    public void removeTrustedIP(UUID playerUUID, String ip) {
        String path = "trusted-ips." + playerUUID.toString();
        List<String> ips = getTrustedIPs(playerUUID);
        if (ips.remove(ip)) {
            warningsConfig.set(path, ips.isEmpty() ? null : ips);
            saveWarnings();
        }
    }
    
    /**
     * Returns a copy, so callers may add to or remove from it without changing stored data until
     * they set it back.
     */
    @Override
    public List<String> getTrustedIPs(UUID playerUUID) {
        String path = "trusted-ips." + playerUUID.toString();
        return new ArrayList<>(warningsConfig.getStringList(path));
    }
    
    /**
     * Uses an exact string comparison, with no normalisation of the IP.
     */
    @Override
    public boolean isTrustedIP(UUID playerUUID, String ip) {
        return getTrustedIPs(playerUUID).contains(ip);
    }
    
    @Override
    public void clearTrustedIPs(UUID playerUUID) {
        warningsConfig.set("trusted-ips." + playerUUID.toString(), null);
        saveWarnings();
    }
    
    /**
     * Deletes the whole players entry (warnings, history, ban and mute) of each player last seen
     * before the threshold, unless a ban or mute still applies. A missing last-seen reads as 0, so
     * such a player is a candidate whenever the threshold is positive.
     */
    @Override
    public int purgeInactivePlayers(long inactiveSinceMs) {
        long threshold = System.currentTimeMillis() - inactiveSinceMs;
        int count = 0;
        
        ConfigurationSection playersSection = warningsConfig.getConfigurationSection("players");
        if (playersSection == null) {
            return 0;
        }
        
        List<String> toRemove = new ArrayList<>();
        
        for (String uuidStr : playersSection.getKeys(false)) {
            String lastSeenPath = "players." + uuidStr + ".last-seen";
            long lastSeen = warningsConfig.getLong(lastSeenPath, 0);
            
            if (lastSeen < threshold) {
                // Check if player has active bans or mutes
                boolean hasActiveBan = warningsConfig.getBoolean("players." + uuidStr + ".ban.banned", false);
                if (hasActiveBan) {
                    long banExpires = warningsConfig.getLong("players." + uuidStr + ".ban.expires", -1);
                    // A permanent ban, or a temporary one not yet past its expiry, protects the
                    // player; an expired temporary ban does not.
                    if (banExpires == -1 || banExpires > System.currentTimeMillis()) {
                        continue; // Skip players with active permanent bans or active temp bans
                    }
                }
                
                boolean hasActiveMute = warningsConfig.getBoolean("players." + uuidStr + ".mute.muted", false);
                if (hasActiveMute) {
                    long muteExpires = warningsConfig.getLong("players." + uuidStr + ".mute.expires", -1);
                    // Mutes follow the same rule as bans: permanent or unexpired temporary mutes
                    // keep the player.
                    if (muteExpires == -1 || muteExpires > System.currentTimeMillis()) {
                        continue; // Skip players with active permanent mutes or active temp mutes
                    }
                }
                
                // Keys are gathered first and removed in a second loop, so the section is not
                // changed while its key set is being read.
                toRemove.add(uuidStr);
            }
        }
        
        for (String uuidStr : toRemove) {
            // Remove from name-to-uuid mapping
            String playerName = warningsConfig.getString("players." + uuidStr + ".name", null);
            // The reverse lookup is cleared only under the player's last stored name, and only
            // while it still points at this player; a name since taken by another player stays.
            if (playerName != null && uuidStr.equals(warningsConfig.getString("name-to-uuid." + playerName.toLowerCase()))) {
                warningsConfig.set("name-to-uuid." + playerName.toLowerCase(), null);
            }
            
            // Remove player entry
            warningsConfig.set("players." + uuidStr, null);
            // The count is of players removed; their trusted-ips and banned-ips entries are
            // separate sections and stay.
            count++;
        }
        
        if (count > 0) {
            saveWarnings();
        }
        
        return count;
    }
}
