/*
 * Copies stored moderation data from one StorageProvider to another through the interface's own
 * read and write methods. For each known player UUID it copies the name, IP history, warnings, ban
 * and mute. It then copies every IP ban and audit log entry, counting each write in a
 * MigrationResult. Each UUID, IP ban and audit entry gets its own try block, so one failure is
 * recorded in errors and the run carries on.
 */
package com.belrirex.folia.storage;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Service to migrate data between different storage providers.
 */
public class MigrationService {

    /**
     * Migrates all data from source to target storage provider.
     * This method is synchronous.
     */
    public MigrationResult migrate(StorageProvider source, StorageProvider target) {
        MigrationResult result = new MigrationResult();

        // 1. Get all known player UUIDs
        List<UUID> uuids = source.getAllPlayerUUIDs();

        // If an exception occurs partway through a UUID, the writes already made for it stay in
        // the target and the remaining steps for that UUID are skipped.
        for (UUID uuid : uuids) {
            try {
                // 2. Migrate Names
                String name = source.getPlayerName(uuid);
                if (name != null && !name.isEmpty()) {
                    target.logPlayerName(uuid, name);
                    result.playersMigrated++;
                }

                // 3. Migrate IP History
                List<String> ips = source.getPlayerIPs(uuid);
                for (String ip : ips) {
                    target.logPlayerIP(uuid, ip);
                    result.ipHistoryMigrated++;
                }

                // 4. Migrate Warnings
                List<Map<String, Object>> warnings = source.getWarningsList(uuid);
                for (Map<String, Object> w : warnings) {
                    String reason = (String) w.get("reason");
                    // getOrDefault applies only when the key is absent, so an issuer stored as
                    // null is passed on as null; a value that is not a String throws
                    // ClassCastException and is recorded as an error.
                    String issuer = (String) w.getOrDefault("issuer", "Unknown");
                    // A warning with no reason is skipped silently and is not counted as an error.
                    if (reason != null) {
                        target.addWarning(uuid, reason, issuer);
                        result.warningsMigrated++;
                    }
                }

                // 5. Migrate Bans
                if (source.isBanned(uuid)) {
                    List<String> reasons = source.getBanReasons(uuid);
                    long expiry = source.getBanExpiry(uuid);

                    // Any expiry of 0 or below takes the permanent branch. With expiry = now +
                    // 3,600,000, the target gets a temporary ban of about 3,600,000 ms, so the end
                    // time stays roughly the same.
                    if (expiry > 0) {
                        long remaining = expiry - System.currentTimeMillis();
                        // A ban that has already expired is neither written nor counted.
                        if (remaining > 0) {
                            target.tempBanPlayer(uuid, reasons, remaining);
                            result.bansMigrated++;
                        }
                    } else {
                        target.banPlayer(uuid, reasons);
                        result.bansMigrated++;
                    }
                }

                // 6. Migrate Mutes
                if (source.isMuted(uuid)) {
                    String reason = source.getMuteReason(uuid);
                    long expiry = source.getMuteExpiry(uuid);

                    // Mutes follow the same expiry rules as bans.
                    if (expiry > 0) {
                        long remaining = expiry - System.currentTimeMillis();
                        if (remaining > 0) {
                            // The source's mute issuer is never read, so the target records
                            // "Migrated" as the issuer.
                            target.tempMutePlayer(uuid, reason, "Migrated", remaining);
                            result.mutesMigrated++;
                        }
                    } else {
                        target.mutePlayer(uuid, reason, "Migrated");
                        result.mutesMigrated++;
                    }
                }

            } catch (Exception e) {
                result.errors.add("Error migrating UUID " + uuid + ": " + e.getMessage());
            }
        }

        // 7. Migrate IP Bans
        List<String> bannedIPs = source.getAllBannedIPs();
        for (String ip : bannedIPs) {
            try {
                List<String> reasons = source.getIPBanReasons(ip);
                // No associated UUID is passed; only the reasons list is carried over, and any IP
                // ban duration is not migrated.
                target.banIP(ip, null, reasons);
                result.ipBansMigrated++;
            } catch (Exception e) {
                result.errors.add("Error migrating IP ban " + ip + ": " + e.getMessage());
            }
        }

        // 8. Migrate Audit Logs
        List<Map<String, Object>> auditLogs = source.getAuditLogs();
        for (Map<String, Object> entry : auditLogs) {
            try {
                String action = (String) entry.get("action");
                String targetStr = (String) entry.get("target");
                String executor = (String) entry.getOrDefault("executor", "Unknown");
                String reason = (String) entry.get("reason");
                // Entries without an action or target are skipped without an error, and executor
                // becomes "Unknown" only when its key is absent.
                if (action != null && targetStr != null) {
                    target.addAuditLog(action, targetStr, executor, reason);
                    result.auditsMigrated++;
                }
            } catch (Exception e) {
                result.errors.add("Error migrating audit entry: " + e.getMessage());
            }
        }

        // The result is returned even when errors is not empty, so callers must inspect errors to
        // detect partial migration.
        return result;
    }

}
