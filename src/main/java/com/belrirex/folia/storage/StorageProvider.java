package com.belrirex.folia.storage;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An interface for all storage operations for player data.
 */
public interface StorageProvider {

    void addWarning(UUID uuid, String reason, String issuer);

    // Returns all warnings as a list of maps with keys such as "reason" and "issuer".
    List<Map<String, Object>> getWarningsList(UUID uuid);

    int getWarningCount(UUID uuid);

    /**
     * Counts warnings within the last windowMillis milliseconds.
     */
    int getActiveWarningCount(UUID uuid, long windowMillis);

    /**
     * oneBasedIndex counts from the oldest warning: 1 is the first in getWarningsList order.
     */
    boolean removeWarning(UUID uuid, int oneBasedIndex);

    void clearWarnings(UUID uuid);

    /** Sets a ban for a player. */
    void banPlayer(UUID uuid, List<String> reasons);

    /** Sets a temporary ban for a player with a specified duration in milliseconds. */
    void tempBanPlayer(UUID uuid, List<String> reasons, long durationMillis);

    /**
     * Compare with clearBanRecord, which clears the stored ban record.
     */
    void unbanPlayer(UUID uuid);

    /** Clears a player's ban record. */
    void clearBanRecord(UUID uuid);

    /**
     * MigrationService checks this before reading the ban expiry and reasons.
     */
    boolean isBanned(UUID uuid);

    /** Gets the ban expiration time in milliseconds. Returns -1 for a permanent ban, 0 if not banned. */
    long getBanExpiry(UUID uuid);

    List<String> getBanReasons(UUID uuid);

    /** Sets a permanent mute for a player. */
    void mutePlayer(UUID uuid, String reason, String issuer);

    /** Sets a temporary mute for a player with a specified duration in milliseconds. */
    void tempMutePlayer(UUID uuid, String reason, String issuer, long durationMillis);

    void unmutePlayer(UUID uuid);

    /**
     * MigrationService checks this before reading the mute reason and expiry.
     */
    boolean isMuted(UUID uuid);

    String getMuteReason(UUID uuid);

    /** Gets the mute expiration time in milliseconds. Returns -1 for a permanent mute, 0 if not muted. */
    long getMuteExpiry(UUID uuid);

    void logPlayerIP(UUID uuid, String ip);

    void logPlayerName(UUID uuid, String name);

    List<String> getPlayerIPs(UUID uuid);

    String getPlayerName(UUID uuid);

    /**
     * Lookup by last known name.
     */
    UUID getUUIDByName(String name);

    /**
     * Maps each given IP to the accounts seen on it.
     */
    Map<String, List<String>> getAltsByIPs(List<String> ips);

    /**
     * associatedUUID is the player the IP ban came from; migration passes null.
     */
    void banIP(String ip, String associatedUUID, List<String> reasons);

    /**
     * expires is the epoch-millisecond time the ban ends, -1 for permanent; tempBanPlayer passes
     * the player's own expiry.
     */
    void banIP(String ip, String associatedUUID, List<String> reasons, long expires);

    boolean isIPBanned(String ip);

    List<String> getIPBanReasons(String ip);

    void unbanIP(String ip);

    /** Removes the player's ban and the bans on their IPs. */
    void unbanPlayerAndIPs(UUID uuid);

    void addAuditLog(String action, String target, String executor, String reason);

    // Returns all audit logs as a list of maps with keys such as "action", "target", "executor", and "reason".
    List<Map<String, Object>> getAuditLogs();

    // Returns audit log entries for a specific target.
    List<Map<String, Object>> getAuditLogsForTarget(String target);

    // Returns all UUIDs known to have joined the server.
    List<UUID> getAllPlayerUUIDs();

    // Returns all currently banned IPs.
    List<String> getAllBannedIPs();

    // Returns the number of warnings deleted.
    int purgeWarnings(long cutoffMillis);

    // Returns the number of bans deleted.
    int purgeExpiredBans(long cutoffMillis);

    // Returns the number of mutes deleted.
    int purgeExpiredMutes(long cutoffMillis);

    // Returns the number of IP history entries deleted.
    int purgeIPHistory(long cutoffMillis);

    // Returns the number of audit log entries deleted.
    int purgeAuditLog(long cutoffMillis);

    // Returns the number of inactive players purged.
    int purgeInactivePlayers(long cutoffMillis);

    /**
     * Trusted IPs are stored per player.
     */
    void addTrustedIP(UUID uuid, String ip);

    void removeTrustedIP(UUID uuid, String ip);

    List<String> getTrustedIPs(UUID uuid);

    boolean isTrustedIP(UUID uuid, String ip);

    void clearTrustedIPs(UUID uuid);

    /**
     * Called to reload stored data.
     */
    void reload();

    /**
     * Called when the provider is no longer used.
     */
    void close();
}
