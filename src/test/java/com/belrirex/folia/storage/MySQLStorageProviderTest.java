/*
 * Tests the storage layer against a MariaDB whose address and login come from system properties,
 * with local defaults. The host helper builds a ConsoleHost with the chosen database type and a
 * table prefix unique to the test. The parameterized case repeats the same StorageProvider
 * assertions on YAML and MYSQL. The other tests drive moderation commands through the console,
 * restart a second host on the same tables, and migrate data both ways. dropTables removes every
 * table carrying this test's prefix after each test.
 */
package com.belrirex.folia.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrirex.folia.warn.WarnManager;
import host.ConsoleHost;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * MySQL storage against the MariaDB that .ci/run starts (fails when it is absent); the provider
 * cases run against YAML too, so both backends must give the same results.
 */
class MySQLStorageProviderTest {
    /**
     * Each connection setting can be overridden with a -D system property. Integer.getInteger
     * falls back to 3306 when the port property is absent or not a number.
     */
    private static final String HOST = System.getProperty("belrirex.test.mysql.host", "127.0.0.1");
    private static final int PORT = Integer.getInteger("belrirex.test.mysql.port", 3306);
    private static final String DATABASE = System.getProperty("belrirex.test.mysql.database", "belrirex_test");
    private static final String USER = System.getProperty("belrirex.test.mysql.user", "belrirex");
    private static final String PASSWORD = System.getProperty("belrirex.test.mysql.password", "belrirex");
    /**
     * One day in milliseconds, used as a purge age that keeps every record written during the
     * test.
     */
    private static final long DAY = 86_400_000L;

    @TempDir File dir;
    // A fresh table prefix per test; its tables are dropped afterwards.
    private final String prefix = "t" + Long.toString(System.nanoTime(), 36) + "_";

    /**
     * Each server folder gets its own plug-in data, but the prefix is shared within a test
     * instance. Two hosts in one test therefore read the same MySQL tables. The MySQL settings are
     * written for every database type.
     */
    private ConsoleHost host(File serverDir, String type) {
        ConsoleHost host = new ConsoleHost(serverDir);
        host.config("auto-update.enabled", false);
        host.config("database.type", type);
        host.config("database.mysql.host", HOST);
        host.config("database.mysql.port", PORT);
        host.config("database.mysql.database", DATABASE);
        host.config("database.mysql.username", USER);
        host.config("database.mysql.password", PASSWORD);
        host.config("database.mysql.table-prefix", prefix);
        host.enable();
        return host;
    }

    /**
     * Rebuilds the UUID an offline-mode server gives a name: the name-based UUID of
     * "OfflinePlayer:" plus the name in UTF-8.
     */
    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * JUnit creates a new instance for each test, so each test has its own prefix and only its own
     * tables are dropped. Other data in the shared database stays untouched.
     */
    @AfterEach
    void dropTables() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:mariadb://" + HOST + ":" + PORT + "/" + DATABASE, USER, PASSWORD);
             Statement st = conn.createStatement()) {
            List<String> tables = new ArrayList<>();
            // Table names are collected first and the ResultSet is closed before any DROP. Running
            // another statement on the same Statement would close an open ResultSet.
            try (ResultSet rs = st.executeQuery("SHOW TABLES")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            for (String table : tables) {
                if (table.startsWith(prefix)) {
                    st.executeUpdate("DROP TABLE `" + table + "`");
                }
            }
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"YAML", "MYSQL"})
    void expiryWarningIndexAndPurgeRules(String type) throws Exception {
        ConsoleHost host = host(dir, type);
        StorageProvider s = host.plugin().getWarnManager().getStorage();
        // Random UUIDs ensure no data left from earlier runs can match these players.
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        UUID c = UUID.randomUUID();

        // Warning numbers are one-based from the oldest; 0 and past the end remove nothing.
        for (String reason : List.of("first", "second", "third")) {
            s.addWarning(a, reason, "Console");
        }
        // Index 0, and index 4 past three warnings, both return false and leave the list intact.
        // Index 1 removes the oldest entry, "first".
        assertFalse(s.removeWarning(a, 0));
        assertFalse(s.removeWarning(a, 4));
        assertTrue(s.removeWarning(a, 1));
        assertEquals(List.of("second", "third"), s.getWarningsList(a).stream().map(w -> w.get("reason")).toList());
        // Both remaining warnings were added moments ago, so both count as active with the 60_000
        // argument.
        assertEquals(2, s.getActiveWarningCount(a, 60_000));

        // Expiry getters: 0 none, -1 permanent; expired temp bans and mutes (with the IP bans)
        // are still reported until the next check lifts them.
        assertEquals(0, s.getBanExpiry(a));
        assertEquals(0, s.getMuteExpiry(b));
        // The IP is logged before the permanent ban, so the ban also covers that IP, as
        // getIPBanReasons then shows.
        s.logPlayerIP(a, "203.0.113.7");
        s.banPlayer(a, List.of("grief"));
        assertEquals(-1, s.getBanExpiry(a));
        assertEquals(List.of("grief"), s.getIPBanReasons("203.0.113.7"));
        s.mutePlayer(b, "rude", "Console");
        assertEquals(-1, s.getMuteExpiry(b));
        // The 50 ms temp ban and temp mute replace the permanent ones. After the 120 ms sleep they
        // have passed but are still stored.
        s.tempBanPlayer(a, List.of("spam"), 50);
        s.tempMutePlayer(b, "caps", "Console", 50);
        Thread.sleep(120);
        // Order matters here. getBanExpiry still returns the old positive timestamp until isBanned
        // lifts the ban. Afterwards the expiry reads 0 and the IP ban is gone as well.
        assertTrue(s.getBanExpiry(a) > 0);
        assertFalse(s.isBanned(a));
        assertEquals(0, s.getBanExpiry(a));
        assertFalse(s.isIPBanned("203.0.113.7"));
        // The mute follows the same order: it is lifted only by isMuted, which also clears its
        // reason.
        assertTrue(s.getMuteExpiry(b) > 0);
        assertFalse(s.isMuted(b));
        assertEquals(0, s.getMuteExpiry(b));
        assertEquals("", s.getMuteReason(b));

        // Purges: a was seen, b has a permanent ban, c has a running temp ban and takes b's name
        // before the inactive players go.
        s.logPlayerName(a, "Alice");
        s.logPlayerName(b, "Ann");
        s.banPlayer(b, List.of("old"));
        s.logPlayerIP(c, "198.51.100.9");
        s.tempBanPlayer(c, List.of("spam"), 60_000);
        s.addAuditLog("ban", "Bob", "Console", "old");
        // A one-day age keeps everything just written. The age -1000 reaches records written
        // moments ago, removing a's two remaining warnings.
        assertEquals(0, s.purgeWarnings(DAY));
        assertEquals(2, s.purgeWarnings(-1000));
        assertEquals(0, s.purgeExpiredBans(DAY));
        // One ban record is purged, while c's running 60-second temp ban survives.
        assertEquals(1, s.purgeExpiredBans(-1000));
        assertTrue(s.isBanned(c));
        // One IP entry goes, but c's history is kept.
        assertEquals(1, s.purgeIPHistory(-1000));
        assertEquals(List.of("198.51.100.9"), s.getPlayerIPs(c));
        assertEquals(0, s.purgeAuditLog(DAY));
        assertEquals(1, s.purgeAuditLog(-1000));
        // Renaming c to Ann before the purge makes the name lookup resolve to c once a and b are
        // removed. Both lookups use lower-case names.
        s.logPlayerName(c, "Ann");
        assertEquals(2, s.purgeInactivePlayers(-1000));
        assertNull(s.getUUIDByName("alice"));
        assertEquals(c, s.getUUIDByName("ann"));
        assertEquals(List.of(c), s.getAllPlayerUUIDs());
        host.stop();
    }

    /**
     * Checks that moderation data survives a restart. The first host issues warnings, mutes, bans
     * and a trusted IP. A second host in another folder, using the same prefix, must then still
     * see Steve's ban, his one remaining warning ("caps") and the trusted IP.
     */
    @Test
    void moderationOnMySQLSurvivesRestart() {
        ConsoleHost host = host(dir, "MYSQL");
        host.run("join Steve 203.0.113.7");
        host.run("join Alex 203.0.113.8");
        // The pre-login check logs IPs only with the API on; logged here as it would.
        WarnManager warns = host.plugin().getWarnManager();
        warns.logPlayerIP(uuid("Steve"), "203.0.113.7");
        warns.logPlayerIP(uuid("Alex"), "203.0.113.7");
        host.run("/belrirex warn Steve spamming");
        host.run("/belrirex warn Steve caps");
        host.run("/belrirex removewarning Steve 1");
        host.await("Removed warning §f#1 §afrom §fSteve");
        host.run("/belrirex alts Steve");
        host.await("[console] §eAlex §7(1 shared IP)");
        host.run("/belrirex trustip add Steve 198.51.100.1");
        host.run("/belrirex mute Alex rude");
        host.run("chat Alex hello");
        host.await("[Alex] §c[BelriRex] §7You are permanently muted.");
        host.run("/belrirex unmute Alex");
        host.run("chat Alex hi");
        host.await("<Alex> hi");
        host.run("/belrirex tempmute Alex 1h caps");
        host.run("chat Alex again");
        host.await("Time remaining: §c");
        host.run("/belrirex ban Steve griefing");
        host.await("[console] §cSteve has been banned.");
        // Steve's IP was logged before his ban, so Bob joining from that IP is refused as
        // IP-banned.
        host.run("join Bob 203.0.113.7");
        host.await("[refused Bob] KICK_BANNED: §4§l[IP BANNED]");
        // Unbanning the address lifts only the IP ban. After the restart Steve himself is still
        // refused as BANNED.
        host.run("/belrirex unban 203.0.113.7");
        host.await("IP address 203.0.113.7 has been unbanned.");
        host.run("/belrirex tempban Alex 1h cheating");
        host.run("join Alex 203.0.113.8");
        host.await("This ban expires in: §e");
        // The remaining warning was just written, so purging with age 1 removes nothing.
        host.run("/belrirex purge warnings 1");
        host.await("Purged §f0§a warning(s)");
        host.stop();

        // A restarted server reads the same database.
        ConsoleHost again = host(new File(dir, "again"), "MYSQL");
        again.run("join Steve 203.0.113.7");
        again.await("[refused Steve] KICK_BANNED: §4§l[BANNED]");
        again.run("/belrirex warnings Steve");
        again.await("Total Warnings: §f1");
        again.await("Reason: §fcaps");
        again.run("/belrirex trustip list Steve");
        again.await("1. §f198.51.100.1");
        again.stop();
    }

    /**
     * Fills YAML storage with one record of each kind, migrates it to MySQL and checks it there,
     * then migrates it back into an empty YAML folder. Migrating to the current type, or to an
     * unsupported type, is refused.
     */
    @Test
    void migrateBetweenYamlAndMySQL() {
        ConsoleHost yaml = host(dir, "YAML");
        WarnManager warns = yaml.plugin().getWarnManager();
        UUID steve = uuid("Steve");
        warns.logPlayerName(steve, "Steve");
        // The IP is logged before the temp ban, so an IP ban exists and is counted among the
        // migrated records.
        warns.logPlayerIP(steve, "203.0.113.7");
        warns.addWarning(steve, "spamming", "Console");
        warns.tempBanPlayer(steve, List.of("griefing"), 3_600_000);
        warns.mutePlayer(steve, "rude", "Console");
        warns.addAuditLog("ban", "Steve", "Console", "griefing");
        yaml.run("/belrirex migrate yaml");
        yaml.await("Already using YAML storage");
        yaml.run("/belrirex migrate sqlite");
        yaml.await("[console] §cInvalid target. Use: yaml or mysql");
        yaml.run("/belrirex migrate mysql");
        // Each of the seven counts must be exactly 1, one per record written above.
        for (String count : List.of("Players migrated: §f1", "Warnings migrated: §f1", "Bans migrated: §f1",
                "Mutes migrated: §f1", "IP history entries: §f1", "IP bans migrated: §f1", "Audit entries migrated: §f1")) {
            yaml.await(count);
        }
        yaml.stop();

        // The MySQL server sees the copy and copies it back into an empty YAML folder.
        ConsoleHost mysql = host(new File(dir, "mysql"), "MYSQL");
        StorageProvider copy = mysql.plugin().getWarnManager().getStorage();
        // The one-hour ban keeps an absolute expiry that is still in the future after the copy.
        assertTrue(copy.isBanned(steve) && copy.getBanExpiry(steve) > System.currentTimeMillis());
        assertEquals("rude", copy.getMuteReason(steve));
        assertEquals(List.of("griefing"), copy.getIPBanReasons("203.0.113.7"));
        mysql.run("/belrirex migrate mysql");
        mysql.await("Already using MYSQL storage");
        mysql.run("/belrirex migrate yaml");
        mysql.await("Audit entries migrated: §f1");
        mysql.stop();
        // A YamlStorageProvider built on the stopped host's plug-in reads back the files the
        // reverse migration wrote into that folder.
        YamlStorageProvider back = new YamlStorageProvider(mysql.plugin());
        assertEquals(List.of("spamming"), back.getWarningsList(steve).stream().map(w -> w.get("reason")).toList());
        assertEquals(List.of("203.0.113.7"), back.getPlayerIPs(steve));

        // An unreachable database is reported by the command.
        ConsoleHost down = new ConsoleHost(new File(dir, "down"));
        down.config("auto-update.enabled", false);
        down.config("database.mysql.host", "127.0.0.1");
        // With nothing listening on port 1, connecting to the target fails, and the command
        // reports the failure.
        down.config("database.mysql.port", 1);
        down.enable();
        down.run("/belrirex migrate mysql");
        down.await("[console] §cFailed to connect to target storage");
        down.stop();
    }
}
