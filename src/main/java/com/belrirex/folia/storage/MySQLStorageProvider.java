/*
 * Keeps warnings, bans, mutes, names, IP history, IP bans, trusted IPs and a capped audit log in
 * nine tables whose names come from a configured prefix, all reached through one HikariCP pool
 * opened in the constructor. The data methods build their SQL on the update, query and first
 * helpers. Each helper borrows a pooled connection for one statement and logs SQL errors instead
 * of throwing, so a failed read looks like missing data and a failed write reports zero rows.
 * Nothing is cached between calls, and writes that belong to a player call ensurePlayer first so a
 * players row exists. The pool cannot be used after close.
 */
package com.belrirex.folia.storage;

import com.belrirex.folia.BelriRexPlugin;
import com.belrirex.folia.config.ConfigManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stores player data in a MySQL or MariaDB database through a HikariCP pool. It behaves as
 * YamlStorageProvider does: lists keep insertion order, warning indexes are one-based, expiry
 * getters return -1 for permanent and 0 for none, and expired bans and mutes are lifted when
 * they are next checked.
 */
public class MySQLStorageProvider implements StorageProvider {

    /**
     * One Gson instance is shared by every call; Gson is thread-safe, so concurrent storage calls
     * may use it.
     */
    private static final Gson GSON = new Gson();
    /**
     * addAuditLog uses this as an OFFSET of limit minus one, 999, to find the id of the 1000th
     * newest row.
     */
    private static final int AUDIT_LOG_LIMIT = 1000;

    private final BelriRexPlugin plugin;
    /**
     * Set only after the pool opened and createTables succeeded, so a constructed provider always
     * holds a working pool.
     */
    private final HikariDataSource dataSource;

    // Quoted table names, built once from the configured prefix.
    private final String players;
    private final String names;
    private final String ipHistory;
    private final String warnings;
    private final String bans;
    private final String mutes;
    /**
     * IP bans are keyed by the address (UNIQUE ip), so one address holds at most one ban row
     * whatever player it came from.
     */
    private final String ipBans;
    private final String auditLog;
    private final String trustedIps;

    /** Row reader for query(). */
    private interface RowMapper<T> {
        /**
         * Called once per row while the ResultSet sits on that row; a thrown SQLException is
         * caught by query.
         */
        T map(ResultSet rs) throws SQLException;
    }

    /**
     * Opens the pool and creates the tables that are missing. Throws when the database cannot be
     * reached, so callers such as /belrirex migrate can report it.
     */
    public MySQLStorageProvider(BelriRexPlugin plugin) {
        this.plugin = plugin;
        ConfigManager config = plugin.getConfigManager();
        // Each table name is the prefix joined to a base name, so the prefix "br_" gives
        // `br_players`.
        String prefix = config.getMySQLTablePrefix();
        this.players = table(prefix, "players");
        this.names = table(prefix, "names");
        this.ipHistory = table(prefix, "ip_history");
        this.warnings = table(prefix, "warnings");
        this.bans = table(prefix, "bans");
        this.mutes = table(prefix, "mutes");
        this.ipBans = table(prefix, "ip_bans");
        this.auditLog = table(prefix, "audit_log");
        this.trustedIps = table(prefix, "trusted_ips");

        // MariaDB Connector/J talks to MySQL and MariaDB; without it the MySQL driver is used.
        String driver = "org.mariadb.jdbc.Driver";
        // The scheme must match the driver chosen, because the JDBC URL prefix selects which
        // driver accepts it.
        String scheme = "mariadb";
        try {
            // Loaded only to see whether the MariaDB driver class exists; the MySQL driver class
            // is not probed here.
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            driver = "com.mysql.cj.jdbc.Driver";
            scheme = "mysql";
        }

        HikariConfig hikari = new HikariConfig();
        hikari.setPoolName("BelriRex-MySQL");
        hikari.setDriverClassName(driver);
        hikari.setJdbcUrl("jdbc:" + scheme + "://" + config.getMySQLHost() + ":" + config.getMySQLPort()
                + "/" + config.getMySQLDatabase());
        hikari.setUsername(config.getMySQLUsername());
        hikari.setPassword(config.getMySQLPassword());
        hikari.setMaximumPoolSize(config.getMySQLMaxPoolSize());
        hikari.setMinimumIdle(config.getMySQLMinIdle());
        // HikariCP reads these timeouts and the max lifetime in milliseconds.
        hikari.setConnectionTimeout(config.getMySQLConnectionTimeout());
        hikari.setIdleTimeout(config.getMySQLIdleTimeout());
        hikari.setMaxLifetime(config.getMySQLMaxLifetime());

        // Stays null until the pool is built, so the catch knows whether there is a pool to shut
        // down.
        HikariDataSource ds = null;
        try {
            // Building the pool and creating the tables can each throw; both cases land in the
            // catch below.
            ds = new HikariDataSource(hikari);
            createTables(ds);
        } catch (Exception e) {
            if (ds != null) {
                // Closes a pool that opened but whose table setup failed, so its connections are
                // released.
                ds.close();
            }
            plugin.getLogger().severe("Could not connect to MySQL: " + e.getMessage());
            // Rethrown unchecked with the same message, so the caller sees the database error
            // text.
            throw new IllegalStateException(e.getMessage(), e);
        }
        this.dataSource = ds;
    }

    /**
     * Backticks inside the name are doubled so the whole name stays one quoted identifier; prefix
     * "a`b" and name "players" give `a``bplayers`.
     */
    private static String table(String prefix, String name) {
        return "`" + (prefix + name).replace("`", "``") + "`";
    }

    /**
     * Runs on every start; IF NOT EXISTS leaves existing tables and their rows untouched and does
     * not change their columns. The statements run in order on one connection, so a failure stops
     * at that table and the earlier ones remain.
     */
    private void createTables(HikariDataSource ds) throws SQLException {
        // The utf8mb4_bin collation compares text byte for byte, so lookups are case-sensitive;
        // names are therefore lowercased before they are stored in or looked up from name_lower.
        String opts = " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin";
        String[] ddl = {
            // One row per known player, in the order first seen; last_seen 0 means never logged.
            "CREATE TABLE IF NOT EXISTS " + players + " (id BIGINT AUTO_INCREMENT PRIMARY KEY, "
                + "uuid CHAR(36) NOT NULL UNIQUE, name VARCHAR(64) NULL, last_seen BIGINT NOT NULL DEFAULT 0)" + opts,
            // Lowercase name -> UUID, kept apart from players as the YAML name-to-uuid section is.
            "CREATE TABLE IF NOT EXISTS " + names + " (name_lower VARCHAR(64) PRIMARY KEY, "
                + "uuid CHAR(36) NOT NULL)" + opts,
            "CREATE TABLE IF NOT EXISTS " + ipHistory + " (id BIGINT AUTO_INCREMENT PRIMARY KEY, "
                + "uuid CHAR(36) NOT NULL, ip VARCHAR(64) NOT NULL, UNIQUE KEY uuid_ip (uuid, ip), KEY ip (ip))" + opts,
            "CREATE TABLE IF NOT EXISTS " + warnings + " (id BIGINT AUTO_INCREMENT PRIMARY KEY, "
                + "uuid CHAR(36) NOT NULL, created BIGINT NOT NULL, reason TEXT NULL, issuer TEXT NULL, KEY uuid (uuid))" + opts,
            // Reasons lists are stored as JSON arrays; expires is -1 for permanent.
            "CREATE TABLE IF NOT EXISTS " + bans + " (uuid CHAR(36) PRIMARY KEY, created BIGINT NOT NULL, "
                + "reasons TEXT NULL, expires BIGINT NOT NULL)" + opts,
            "CREATE TABLE IF NOT EXISTS " + mutes + " (uuid CHAR(36) PRIMARY KEY, created BIGINT NOT NULL, "
                + "reason TEXT NULL, issuer TEXT NULL, expires BIGINT NOT NULL)" + opts,
            "CREATE TABLE IF NOT EXISTS " + ipBans + " (id BIGINT AUTO_INCREMENT PRIMARY KEY, "
                + "ip VARCHAR(64) NOT NULL UNIQUE, created BIGINT NOT NULL, associated_uuid VARCHAR(64) NULL, "
                + "reasons TEXT NULL, expires BIGINT NOT NULL)" + opts,
            "CREATE TABLE IF NOT EXISTS " + auditLog + " (id BIGINT AUTO_INCREMENT PRIMARY KEY, "
                + "created BIGINT NOT NULL, action TEXT NULL, target TEXT NULL, executor TEXT NULL, reason TEXT NULL)" + opts,
            "CREATE TABLE IF NOT EXISTS " + trustedIps + " (id BIGINT AUTO_INCREMENT PRIMARY KEY, "
                + "uuid CHAR(36) NOT NULL, ip VARCHAR(64) NOT NULL, UNIQUE KEY uuid_ip (uuid, ip))" + opts
        };
        try (Connection conn = ds.getConnection(); Statement st = conn.createStatement()) {
            for (String sql : ddl) {
                st.executeUpdate(sql);
            }
        }
    }

    // --- SQL helpers: errors are logged and give an empty result, as YAML save errors are ---

    private static void bind(PreparedStatement ps, Object... params) throws SQLException {
        // JDBC parameter positions start at 1, so params[0] fills the first placeholder.
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    /**
     * Returns the affected row count, or 0 on error, so callers cannot tell a failure from a
     * statement that matched nothing. The connection goes back to the pool when the try block
     * ends.
     */
    private int update(String sql, Object... params) {
        try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("MySQL update failed: " + e.getMessage());
            return 0;
        }
    }

    /**
     * On an error the rows read so far are returned, which can be a partial list or an empty one.
     */
    private <T> List<T> query(String sql, RowMapper<T> mapper, Object... params) {
        List<T> rows = new ArrayList<>();
        try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(mapper.map(rs));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("MySQL query failed: " + e.getMessage());
        }
        return rows;
    }

    /**
     * Reads every matching row and keeps the first; null means no row or a failed query. The
     * callers look up unique keys or use COUNT, so at most one row comes back.
     */
    private <T> T first(String sql, RowMapper<T> mapper, Object... params) {
        List<T> rows = query(sql, mapper, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Makes the player known, as any write under players.<uuid> does in YAML. */
    private void ensurePlayer(UUID uuid) {
        // An existing uuid hits the unique key and the insert is skipped, so the player's id and
        // first-seen position stay as they were.
        update("INSERT IGNORE INTO " + players + " (uuid) VALUES (?)", uuid.toString());
    }

    /**
     * A null list is stored as a NULL column; ["a","b"] is stored as the JSON text ["a","b"].
     */
    private static String toJson(List<String> list) {
        return list == null ? null : GSON.toJson(list);
    }

    /**
     * Returns a new empty list for a NULL column and for JSON text that Gson reads as null, so
     * callers always get a list.
     */
    private static List<String> fromJson(String json) {
        if (json == null) {
            return new ArrayList<>();
        }
        // The anonymous TypeToken subclass keeps the List<String> type so Gson builds a list of
        // strings.
        List<String> list = GSON.fromJson(json, new TypeToken<List<String>>() { }.getType());
        return list == null ? new ArrayList<>() : list;
    }

    @Override
    public void reload() {
        // Every read goes to the database, so there is nothing cached to reload.
    }

    @Override
    public void close() {
        // Checking first lets close be called more than once.
        if (!dataSource.isClosed()) {
            dataSource.close();
        }
    }

    // --- Warnings ---

    @Override
    public void addWarning(UUID uuid, String reason, String issuer) {
        // Warned players get a players row, so they appear in getAllPlayerUUIDs and in the
        // inactive-player purge.
        ensurePlayer(uuid);
        update("INSERT INTO " + warnings + " (uuid, created, reason, issuer) VALUES (?, ?, ?, ?)",
                uuid.toString(), System.currentTimeMillis(), reason, issuer);
    }

    @Override
    public List<Map<String, Object>> getWarningsList(UUID uuid) {
        // Oldest first, in a new mutable list of maps with the keys YAML stores.
        return query("SELECT created, reason, issuer FROM " + warnings + " WHERE uuid = ? ORDER BY id", rs -> {
            // The timestamp value is a Long in epoch milliseconds.
            Map<String, Object> warning = new HashMap<>();
            warning.put("timestamp", rs.getLong("created"));
            warning.put("reason", rs.getString("reason"));
            warning.put("issuer", rs.getString("issuer"));
            return warning;
        }, uuid.toString());
    }

    @Override
    public int getWarningCount(UUID uuid) {
        // COUNT(*) always yields one row, so null here means only that the query failed.
        Integer count = first("SELECT COUNT(*) FROM " + warnings + " WHERE uuid = ?", rs -> rs.getInt(1),
                uuid.toString());
        return count == null ? 0 : count;
    }

    @Override
    public int getActiveWarningCount(UUID uuid, long expiryMs) {
        // An expiry of zero or less means warnings never lapse; otherwise the window is inclusive.
        if (expiryMs <= 0) {
            return getWarningCount(uuid);
        }
        // With a 7-day expiry of 604800000 ms at now 1000000000000, only warnings created at or
        // after 999395200000 count.
        Integer count = first("SELECT COUNT(*) FROM " + warnings + " WHERE uuid = ? AND created >= ?",
                rs -> rs.getInt(1), uuid.toString(), System.currentTimeMillis() - expiryMs);
        return count == null ? 0 : count;
    }

    @Override
    public boolean removeWarning(UUID uuid, int oneBasedIndex) {
        // One-based from the oldest warning; 0 or below, or past the end, removes nothing.
        List<Long> ids = query("SELECT id FROM " + warnings + " WHERE uuid = ? ORDER BY id", rs -> rs.getLong(1),
                uuid.toString());
        // For a player whose warning ids are 12, 15 and 20, index 2 maps to position 1 and deletes
        // id 15.
        int index = oneBasedIndex - 1;
        if (index < 0 || index >= ids.size()) {
            return false;
        }
        // True only when a row was deleted, so a warning removed by another call in between gives
        // false.
        return update("DELETE FROM " + warnings + " WHERE id = ?", ids.get(index)) > 0;
    }

    @Override
    public void clearWarnings(UUID uuid) {
        update("DELETE FROM " + warnings + " WHERE uuid = ?", uuid.toString());
    }

    // --- Bans ---

    @Override
    public boolean isBanned(UUID uuid) {
        // Only the bans row is checked; -1 fails the expires > 0 test, so a permanent ban never
        // lapses. With expires 1000 and now 1001 the ban is deleted and false is returned; the
        // player's IP bans are left in place.
        Long expires = first("SELECT expires FROM " + bans + " WHERE uuid = ?", rs -> rs.getLong(1), uuid.toString());
        if (expires == null) {
            return false;
        }
        // An expired temp ban is lifted here, when it is next checked.
        if (expires > 0 && System.currentTimeMillis() > expires) {
            unbanPlayer(uuid);
            return false;
        }
        return true;
    }

    @Override
    public void banPlayer(UUID uuid, List<String> reasons) {
        // -1 marks the ban as permanent.
        setBan(uuid, reasons, -1L);
    }

    @Override
    public void tempBanPlayer(UUID uuid, List<String> reasons, long durationMs) {
        // The player and all their IP bans share one expiry.
        setBan(uuid, reasons, System.currentTimeMillis() + durationMs);
    }

    /**
     * The upsert keeps one row per uuid, so a new ban replaces the old reasons and expiry and
     * resets created. Every IP logged so far is then banned with the same reasons and expiry; IPs
     * logged later are not covered by this call.
     */
    private void setBan(UUID uuid, List<String> reasons, long expires) {
        ensurePlayer(uuid);
        long now = System.currentTimeMillis();
        String json = toJson(reasons);
        update("INSERT INTO " + bans + " (uuid, created, reasons, expires) VALUES (?, ?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE created = ?, reasons = ?, expires = ?",
                uuid.toString(), now, json, expires, now, json, expires);
        // Ban all tracked IPs for this player
        for (String ip : getPlayerIPs(uuid)) {
            banIP(ip, uuid.toString(), reasons, expires);
        }
    }

    @Override
    public void unbanPlayer(UUID uuid) {
        update("DELETE FROM " + bans + " WHERE uuid = ?", uuid.toString());
    }

    @Override
    public void clearBanRecord(UUID uuid) {
        update("DELETE FROM " + bans + " WHERE uuid = ?", uuid.toString());
    }

    @Override
    public long getBanExpiry(UUID uuid) {
        // 0 when not banned, -1 for permanent, else the expiry in epoch milliseconds (an expired
        // temp ban is still reported until isBanned lifts it).
        Long expires = first("SELECT expires FROM " + bans + " WHERE uuid = ?", rs -> rs.getLong(1), uuid.toString());
        // A missing row reads as 0.
        return expires == null ? 0 : expires;
    }

    @Override
    public List<String> getBanReasons(UUID uuid) {
        // A missing row or NULL reasons gives an empty list through fromJson.
        String json = first("SELECT reasons FROM " + bans + " WHERE uuid = ?", rs -> rs.getString(1), uuid.toString());
        return fromJson(json);
    }

    // --- Mutes ---

    @Override
    public void mutePlayer(UUID uuid, String reason, String issuer) {
        setMute(uuid, reason, issuer, -1L);
    }

    @Override
    public void tempMutePlayer(UUID uuid, String reason, String issuer, long durationMs) {
        // A duration of 3600000 sets the expiry one hour after now.
        setMute(uuid, reason, issuer, System.currentTimeMillis() + durationMs);
    }

    /**
     * One row per uuid: a new mute overwrites reason, issuer and expiry and resets created.
     */
    private void setMute(UUID uuid, String reason, String issuer, long expires) {
        ensurePlayer(uuid);
        long now = System.currentTimeMillis();
        update("INSERT INTO " + mutes + " (uuid, created, reason, issuer, expires) VALUES (?, ?, ?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE created = ?, reason = ?, issuer = ?, expires = ?",
                uuid.toString(), now, reason, issuer, expires, now, reason, issuer, expires);
    }

    @Override
    public void unmutePlayer(UUID uuid) {
        update("DELETE FROM " + mutes + " WHERE uuid = ?", uuid.toString());
    }

    @Override
    public boolean isMuted(UUID uuid) {
        // Mirrors isBanned: -1 never lapses, and a passed expiry deletes the row and reports not
        // muted.
        Long expires = first("SELECT expires FROM " + mutes + " WHERE uuid = ?", rs -> rs.getLong(1), uuid.toString());
        if (expires == null) {
            return false;
        }
        // An expired temp mute is lifted here, when it is next checked.
        if (expires > 0 && System.currentTimeMillis() > expires) {
            unmutePlayer(uuid);
            return false;
        }
        return true;
    }

    @Override
    public String getMuteReason(UUID uuid) {
        String reason = first("SELECT reason FROM " + mutes + " WHERE uuid = ?", rs -> rs.getString(1),
                uuid.toString());
        // Empty string when there is no mute row or its reason is NULL.
        return reason == null ? "" : reason;
    }

    @Override
    public long getMuteExpiry(UUID uuid) {
        Long expires = first("SELECT expires FROM " + mutes + " WHERE uuid = ?", rs -> rs.getLong(1), uuid.toString());
        return expires == null ? 0 : expires;
    }

    // --- Players, names and IPs ---

    @Override
    public void logPlayerIP(UUID uuid, String ip) {
        // One copy of each address, in the order first seen.
        ensurePlayer(uuid);
        // The UNIQUE (uuid, ip) key makes IGNORE drop a repeat, so the first id, and with it the
        // order, is kept.
        update("INSERT IGNORE INTO " + ipHistory + " (uuid, ip) VALUES (?, ?)", uuid.toString(), ip);
    }

    @Override
    public void logPlayerName(UUID uuid, String name) {
        // This is the only write that sets last_seen, which purgeIPHistory and
        // purgeInactivePlayers compare against.
        long now = System.currentTimeMillis();
        update("INSERT INTO " + players + " (uuid, name, last_seen) VALUES (?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE name = ?, last_seen = ?", uuid.toString(), name, now, name, now);
        // Reverse lookup name -> UUID; the player who logged a name last owns it.
        update("INSERT INTO " + names + " (name_lower, uuid) VALUES (?, ?) ON DUPLICATE KEY UPDATE uuid = ?",
                name.toLowerCase(), uuid.toString(), uuid.toString());
    }

    @Override
    public List<String> getPlayerIPs(UUID uuid) {
        return query("SELECT ip FROM " + ipHistory + " WHERE uuid = ? ORDER BY id", rs -> rs.getString(1),
                uuid.toString());
    }

    @Override
    public String getPlayerName(UUID uuid) {
        // Null for an unknown player and for one created only through ensurePlayer, whose name
        // column is still NULL.
        return first("SELECT name FROM " + players + " WHERE uuid = ?", rs -> rs.getString(1), uuid.toString());
    }

    @Override
    public UUID getUUIDByName(String name) {
        // Lowercased because name_lower holds lowercase text and the binary collation compares
        // case-sensitively.
        String uuidStr = first("SELECT uuid FROM " + names + " WHERE name_lower = ?", rs -> rs.getString(1),
                name.toLowerCase());
        if (uuidStr == null) {
            return null;
        }
        try {
            // A stored string that is not a valid UUID gives null instead of an exception.
            return UUID.fromString(uuidStr);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public Map<String, List<String>> getAltsByIPs(List<String> ips) {
        Map<String, List<String>> result = new HashMap<>();
        // Returning early avoids building "IN ()", which MySQL rejects.
        if (ips.isEmpty()) {
            return result;
        }
        // Three addresses give "?, ?, ?", one placeholder per bound value.
        String marks = String.join(", ", Collections.nCopies(ips.size(), "?"));
        Map<String, Set<String>> seen = new HashMap<>();
        // Keys are UUID strings for every player seen on any of the addresses, including the
        // player the addresses came from.
        for (String[] row : query("SELECT uuid, ip FROM " + ipHistory + " WHERE ip IN (" + marks + ")",
                rs -> new String[] {rs.getString(1), rs.getString(2)}, ips.toArray())) {
            // A set per player holds each shared address once.
            seen.computeIfAbsent(row[0], k -> new HashSet<>()).add(row[1]);
        }
        // Each player's shared IPs follow the order of the queried list.
        for (Map.Entry<String, Set<String>> entry : seen.entrySet()) {
            List<String> shared = new ArrayList<>();
            for (String ip : ips) {
                if (entry.getValue().contains(ip)) {
                    shared.add(ip);
                }
            }
            result.put(entry.getKey(), shared);
        }
        return result;
    }

    // --- IP bans ---

    @Override
    public void banIP(String ip, String associatedUUID, List<String> reasons) {
        // Delegates with -1, the permanent marker.
        banIP(ip, associatedUUID, reasons, -1L); // permanent ban by default
    }

    @Override
    public void banIP(String ip, String associatedUUID, List<String> reasons, long expires) {
        // expires is stored as given, an epoch time or -1, as YamlStorageProvider stores it.
        long now = System.currentTimeMillis();
        String json = toJson(reasons);
        // The unique ip key turns a second ban on the same address into an update, so the latest
        // ban's player, reasons and expiry replace the earlier ones.
        update("INSERT INTO " + ipBans + " (ip, created, associated_uuid, reasons, expires) VALUES (?, ?, ?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE created = ?, associated_uuid = ?, reasons = ?, expires = ?",
                ip, now, associatedUUID, json, expires, now, associatedUUID, json, expires);
    }

    @Override
    public boolean isIPBanned(String ip) {
        // Expiry is handled as for player bans: -1 stays banned, and a passed expiry deletes the
        // row.
        Long expires = first("SELECT expires FROM " + ipBans + " WHERE ip = ?", rs -> rs.getLong(1), ip);
        if (expires == null) {
            return false;
        }
        if (expires > 0 && System.currentTimeMillis() > expires) {
            unbanIP(ip);
            return false;
        }
        return true;
    }

    @Override
    public List<String> getIPBanReasons(String ip) {
        return fromJson(first("SELECT reasons FROM " + ipBans + " WHERE ip = ?", rs -> rs.getString(1), ip));
    }

    @Override
    public void unbanIP(String ip) {
        update("DELETE FROM " + ipBans + " WHERE ip = ?", ip);
    }

    @Override
    public void unbanPlayerAndIPs(UUID uuid) {
        // IP bans are removed for every address in the player's history, whichever player each ban
        // row names.
        unbanPlayer(uuid);
        for (String ip : getPlayerIPs(uuid)) {
            unbanIP(ip);
        }
    }

    // --- Audit log ---

    @Override
    public void addAuditLog(String action, String target, String executor, String reason) {
        // An empty reason is stored as none, as in YAML.
        update("INSERT INTO " + auditLog + " (created, action, target, executor, reason) VALUES (?, ?, ?, ?, ?)",
                System.currentTimeMillis(), action, target, executor,
                reason != null && !reason.isEmpty() ? reason : null);
        // Keep only the newest 1000 entries
        Long oldestKept = first("SELECT id FROM " + auditLog + " ORDER BY id DESC LIMIT 1 OFFSET ?",
                rs -> rs.getLong(1), AUDIT_LOG_LIMIT - 1);
        // Null when there are fewer than 1000 rows. With ids 1 to 1005, offset 999 in descending
        // order is id 6, so ids 1 to 5 are deleted.
        if (oldestKept != null) {
            update("DELETE FROM " + auditLog + " WHERE id < ?", oldestKept);
        }
    }

    @Override
    public List<Map<String, Object>> getAuditLogs() {
        // Oldest first; the reason key is left out when the column is NULL, which is how
        // addAuditLog stores an empty reason.
        return query("SELECT created, action, target, executor, reason FROM " + auditLog + " ORDER BY id", rs -> {
            Map<String, Object> entry = new HashMap<>();
            entry.put("timestamp", rs.getLong("created"));
            entry.put("action", rs.getString("action"));
            entry.put("target", rs.getString("target"));
            entry.put("executor", rs.getString("executor"));
            String reason = rs.getString("reason");
            if (reason != null) {
                entry.put("reason", reason);
            }
            return entry;
        });
    }

    @Override
    public List<Map<String, Object>> getAuditLogsForTarget(String target) {
        // Filtered here so the match is Java's case-insensitive equality, as in YAML.
        List<Map<String, Object>> filtered = new ArrayList<>();
        for (Map<String, Object> entry : getAuditLogs()) {
            // Entries whose target is NULL never match, since equalsIgnoreCase(null) is false.
            if (target.equalsIgnoreCase((String) entry.get("target"))) {
                filtered.add(entry);
            }
        }
        return filtered;
    }

    @Override
    public List<UUID> getAllPlayerUUIDs() {
        List<UUID> uuids = new ArrayList<>();
        // Ordered by id, which is the order players were first stored.
        for (String key : query("SELECT uuid FROM " + players + " ORDER BY id", rs -> rs.getString(1))) {
            try {
                uuids.add(UUID.fromString(key));
            } catch (IllegalArgumentException e) {
                // Invalid UUID, skip
            }
        }
        return uuids;
    }

    @Override
    public List<String> getAllBannedIPs() {
        return query("SELECT ip FROM " + ipBans + " ORDER BY id", rs -> rs.getString(1));
    }

    // --- Purges: the same rules as YamlStorageProvider ---

    @Override
    public int purgeWarnings(long olderThanMs) {
        // Deletes warnings created before now minus olderThanMs and returns the number removed, or
        // 0 on error.
        return update("DELETE FROM " + warnings + " WHERE created < ?", System.currentTimeMillis() - olderThanMs);
    }

    @Override
    public int purgeExpiredBans(long olderThanMs) {
        // Temp bans that expired before the threshold and permanent bans issued before it
        long threshold = System.currentTimeMillis() - olderThanMs;
        // The expires > 0 test keeps -1 rows out of the first branch, so permanent bans are judged
        // by created and temp bans by expiry.
        return update("DELETE FROM " + bans + " WHERE (expires > 0 AND expires < ?) OR (expires = -1 AND created < ?)",
                threshold, threshold);
    }

    @Override
    public int purgeExpiredMutes(long olderThanMs) {
        long threshold = System.currentTimeMillis() - olderThanMs;
        return update("DELETE FROM " + mutes + " WHERE (expires > 0 AND expires < ?) OR (expires = -1 AND created < ?)",
                threshold, threshold);
    }

    @Override
    public int purgeIPHistory(long olderThanMs) {
        // Counts players whose history was cleared; a last_seen of 0 (never logged) is left alone.
        long threshold = System.currentTimeMillis() - olderThanMs;
        // The EXISTS clause limits the count to players who still have history rows; each player's
        // history is then deleted in its own statement.
        List<String> stale = query("SELECT p.uuid FROM " + players + " p WHERE p.last_seen > 0 AND p.last_seen < ? "
                + "AND EXISTS (SELECT 1 FROM " + ipHistory + " h WHERE h.uuid = p.uuid)", rs -> rs.getString(1), threshold);
        for (String uuid : stale) {
            update("DELETE FROM " + ipHistory + " WHERE uuid = ?", uuid);
        }
        return stale.size();
    }

    @Override
    public int purgeAuditLog(long olderThanMs) {
        return update("DELETE FROM " + auditLog + " WHERE created < ?", System.currentTimeMillis() - olderThanMs);
    }

    @Override
    public int purgeInactivePlayers(long inactiveSinceMs) {
        long now = System.currentTimeMillis();
        // last_seen < threshold also matches a last_seen of 0, so players never logged by name
        // count as inactive.
        long threshold = now - inactiveSinceMs;
        // Players with a permanent or still running ban or mute are kept.
        List<String[]> inactive = query("SELECT p.uuid, p.name FROM " + players + " p WHERE p.last_seen < ? "
                + "AND NOT EXISTS (SELECT 1 FROM " + bans + " b WHERE b.uuid = p.uuid AND (b.expires = -1 OR b.expires > ?)) "
                + "AND NOT EXISTS (SELECT 1 FROM " + mutes + " m WHERE m.uuid = p.uuid AND (m.expires = -1 OR m.expires > ?))",
                rs -> new String[] {rs.getString(1), rs.getString(2)}, threshold, now, now);
        // A ban or mute whose expiry has passed does not protect the player, since only -1 or an
        // expiry after now is excluded.
        for (String[] player : inactive) {
            if (player[1] != null) {
                // Only the reverse lookup under the player's last stored name is cleared, and only
                // while it still points at this player.
                update("DELETE FROM " + names + " WHERE name_lower = ? AND uuid = ?", player[1].toLowerCase(), player[0]);
            }
            // Removes the player's rows from these five tables; trusted IPs, IP bans and audit
            // entries are not touched.
            for (String table : new String[] {warnings, bans, mutes, ipHistory, players}) {
                update("DELETE FROM " + table + " WHERE uuid = ?", player[0]);
            }
        }
        return inactive.size();
    }

    // --- Trusted IPs (kept apart from player data, as in YAML) ---

    @Override
    public void addTrustedIP(UUID playerUUID, String ip) {
        // The UNIQUE (uuid, ip) key makes a repeat add do nothing.
        update("INSERT IGNORE INTO " + trustedIps + " (uuid, ip) VALUES (?, ?)", playerUUID.toString(), ip);
    }

    @Override
    public void removeTrustedIP(UUID playerUUID, String ip) {
        // Removes only the pair given; other trusted addresses of the player stay.
        update("DELETE FROM " + trustedIps + " WHERE uuid = ? AND ip = ?", playerUUID.toString(), ip);
    }

    @Override
    public List<String> getTrustedIPs(UUID playerUUID) {
        // Ordered by id, so addresses come back in the order they were first trusted.
        return query("SELECT ip FROM " + trustedIps + " WHERE uuid = ? ORDER BY id", rs -> rs.getString(1),
                playerUUID.toString());
    }

    @Override
    public boolean isTrustedIP(UUID playerUUID, String ip) {
        // Any matching row gives 1; null from first means no match or a failed query, both read as
        // not trusted.
        return first("SELECT 1 FROM " + trustedIps + " WHERE uuid = ? AND ip = ?", rs -> rs.getInt(1),
                playerUUID.toString(), ip) != null;
    }

    @Override
    public void clearTrustedIPs(UUID playerUUID) {
        // Deletes every trusted address of the player at once.
        update("DELETE FROM " + trustedIps + " WHERE uuid = ?", playerUUID.toString());
    }
}
