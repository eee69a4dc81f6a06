/*
 * Gives the plugin one entry point for warnings, bans, mutes, IP history, IP bans, trusted IPs and
 * audit logs, and forwards each call unchanged to a single StorageProvider. The constructor picks
 * that provider once from the configuration's database setting: the MySQL-backed one when the flag
 * is set, the YAML-backed one otherwise. Callers do not see which backend is active unless they
 * fetch it with getStorage. Only getPlayerData does work of its own, combining several lookups
 * into one map.
 */
package com.belrirex.folia.warn;

import com.belrirex.folia.BelriRexPlugin;
import com.belrirex.folia.storage.MySQLStorageProvider;
import com.belrirex.folia.storage.StorageProvider;
import com.belrirex.folia.storage.YamlStorageProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WarnManager {
    /**
     * Final and set only in the constructor, so the backend stays fixed for the life of this
     * manager, across reloads too.
     */
    private final StorageProvider storage;
    
    public WarnManager(BelriRexPlugin plugin) {
        // The database setting is read only here, so changing it later has no effect on an
        // existing manager; a new WarnManager is needed.
        if (plugin.getConfigManager().isDatabaseMySQL()) {
            this.storage = new MySQLStorageProvider(plugin);
        } else {
            this.storage = new YamlStorageProvider(plugin);
        }
    }
    
    /**
     * Returns the same provider instance on every call, so code that uses it directly acts on the
     * same backend as this manager.
     */
    public StorageProvider getStorage() {
        return storage;
    }
    
    /**
     * Reloads through the current provider only; the MySQL or YAML choice is not made again.
     */
    public void reloadWarnings() {
        storage.reload();
    }
    
    /**
     * Closes the provider without replacing or reopening it, so later calls on this manager reach
     * a closed provider.
     */
    public void shutdown() {
        storage.close();
    }
    
    // --- Warnings ---
    
    public void addWarning(UUID uuid, String reason, String issuer) {
        storage.addWarning(uuid, reason, issuer);
    }
    
    public List<Map<String, Object>> getWarningsList(UUID uuid) {
        return storage.getWarningsList(uuid);
    }
    
    public int getWarningCount(UUID uuid) {
        return storage.getWarningCount(uuid);
    }
    
    public int getActiveWarningCount(UUID uuid, long expiryMs) {
        return storage.getActiveWarningCount(uuid, expiryMs);
    }
    
    /**
     * The index is passed through as given, with no range check here; how out-of-range values are
     * handled and what the boolean means both come from the provider.
     */
    public boolean removeWarning(UUID uuid, int oneBasedIndex) {
        return storage.removeWarning(uuid, oneBasedIndex);
    }
    
    public void clearWarnings(UUID uuid) {
        storage.clearWarnings(uuid);
    }
    
    // --- Bans ---
    
    public void banPlayer(UUID uuid, List<String> reasons) {
        storage.banPlayer(uuid, reasons);
    }
    
    public void tempBanPlayer(UUID uuid, List<String> reasons, long durationMs) {
        storage.tempBanPlayer(uuid, reasons, durationMs);
    }
    
    public void unbanPlayer(UUID uuid) {
        storage.unbanPlayer(uuid);
    }
    
    public void clearBanRecord(UUID uuid) {
        storage.clearBanRecord(uuid);
    }
    
    public boolean isBanned(UUID uuid) {
        return storage.isBanned(uuid);
    }
    
    public long getBanExpiry(UUID uuid) {
        return storage.getBanExpiry(uuid);
    }
    
    public List<String> getBanReasons(UUID uuid) {
        return storage.getBanReasons(uuid);
    }
    
    // --- Mutes ---
    
    public void mutePlayer(UUID uuid, String reason, String issuer) {
        storage.mutePlayer(uuid, reason, issuer);
    }
    
    public void tempMutePlayer(UUID uuid, String reason, String issuer, long durationMs) {
        storage.tempMutePlayer(uuid, reason, issuer, durationMs);
    }
    
    public void unmutePlayer(UUID uuid) {
        storage.unmutePlayer(uuid);
    }
    
    public boolean isMuted(UUID uuid) {
        return storage.isMuted(uuid);
    }
    
    public String getMuteReason(UUID uuid) {
        return storage.getMuteReason(uuid);
    }
    
    public long getMuteExpiry(UUID uuid) {
        return storage.getMuteExpiry(uuid);
    }
    
    // --- IP Tracking & Management ---
    
    public void logPlayerIP(UUID uuid, String ip) {
        storage.logPlayerIP(uuid, ip);
    }
    
    public void logPlayerName(UUID uuid, String name) {
        storage.logPlayerName(uuid, name);
    }
    
    public List<String> getPlayerIPs(UUID uuid) {
        return storage.getPlayerIPs(uuid);
    }

    public String getPlayerName(UUID uuid) {
        return storage.getPlayerName(uuid);
    }

    public UUID getUUIDByName(String name) {
        return storage.getUUIDByName(name);
    }

    public Map<String, List<String>> getAltsByIPs(List<String> ips) {
        return storage.getAltsByIPs(ips);
    }
    
    /**
     * This overload passes no expiry, so any default expiry is left to the provider; the overload
     * below passes one explicitly.
     */
    public void banIP(String ip, String associatedUUID, List<String> reasons) {
        storage.banIP(ip, associatedUUID, reasons);
    }

    public void banIP(String ip, String associatedUUID, List<String> reasons, long expires) {
        storage.banIP(ip, associatedUUID, reasons, expires);
    }
    
    public boolean isIPBanned(String ip) {
        return storage.isIPBanned(ip);
    }
    
    public List<String> getIPBanReasons(String ip) {
        return storage.getIPBanReasons(ip);
    }
    
    public void unbanIP(String ip) {
        storage.unbanIP(ip);
    }
    
    public void unbanPlayerAndIPs(UUID uuid) {
        storage.unbanPlayerAndIPs(uuid);
    }
    
    // --- Trusted IPs ---
    
    public void addTrustedIP(UUID uuid, String ip) {
        storage.addTrustedIP(uuid, ip);
    }
    
    public void removeTrustedIP(UUID uuid, String ip) {
        storage.removeTrustedIP(uuid, ip);
    }
    
    public List<String> getTrustedIPs(UUID uuid) {
        return storage.getTrustedIPs(uuid);
    }
    
    public boolean isTrustedIP(UUID uuid, String ip) {
        return storage.isTrustedIP(uuid, ip);
    }
    
    public void clearTrustedIPs(UUID uuid) {
        storage.clearTrustedIPs(uuid);
    }
    
    // --- Audit Logs ---
    
    public void addAuditLog(String action, String target, String executor, String reason) {
        storage.addAuditLog(action, target, executor, reason);
    }
    
    public List<Map<String, Object>> getAuditLogs() {
        return storage.getAuditLogs();
    }
    
    public List<Map<String, Object>> getAuditLogsForTarget(String target) {
        return storage.getAuditLogsForTarget(target);
    }
    
    // --- Player Data ---
    
    public Map<String, Object> getPlayerData(UUID uuid) {
        // Builds a fresh HashMap on each call from four separate storage reads, so the result is
        // not one atomic snapshot. The keys are "warnings", "warningCount", "banned" and
        // "banReasons", and the count and flag are stored as boxed Integer and Boolean. Mutes, IPs
        // and trusted IPs are not included.
        Map<String, Object> data = new HashMap<>();
        // The list here and the count on the next line come from separate provider calls.
        data.put("warnings", getWarningsList(uuid));
        data.put("warningCount", getWarningCount(uuid));
        data.put("banned", isBanned(uuid));
        data.put("banReasons", getBanReasons(uuid));
        return data;
    }
}
