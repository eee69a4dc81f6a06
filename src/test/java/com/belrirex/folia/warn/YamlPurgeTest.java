/*
 * Writes warnings.yml by hand into the host's data folder before enable, so the YAML backend loads
 * records with chosen ages: 40 days old or current. The purge command then runs with 30. Its
 * printed counts are checked with colour codes removed, and later lookups and joins show which
 * players and bans remain.
 */
package com.belrirex.folia.warn;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ConsoleHost;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YamlPurgeTest {
    @TempDir File dir;

    /**
     * purge all 30 on a warnings.yml holding old and new records: only what is past the cutoff goes,
     * records without a timestamp stay, and players with a live ban or mute are never purged.
     */
    @Test
    void purgeDropsOnlyWhatIsPastTheCutoff() throws Exception {
        long now = System.currentTimeMillis();
        // Forty days back lies past the 30-day cutoff. Expiries set to old + 1000 are long past,
        // which makes those bans and mutes expired.
        long old = now - 40L * 86_400_000L;
        // Fixed UUIDs let the file and the later join commands refer to the same players.
        String gone = "00000000-0000-4000-8000-000000000001";
        String fresh = "00000000-0000-4000-8000-000000000002";
        String lost = "00000000-0000-4000-8000-000000000003";
        String banned = "00000000-0000-4000-8000-000000000004";
        ConsoleHost host = new ConsoleHost(dir);
        host.config("auto-update.enabled", false);
        Files.writeString(new File(host.dataFolder(), "warnings.yml").toPath(), String.join("\n",
                "players:",
                "  " + gone + ":",
                "    name: Gone",
                "    last-seen: " + old,
                "    ip-history: [192.0.2.1]",
                "    warnings:",
                "    - {timestamp: " + old + ", reason: a, issuer: X}",
                "    - {timestamp: " + now + ", reason: b, issuer: X}",
                "    - {reason: undated, issuer: X}",
                "    ban: {banned: true, timestamp: " + old + ", expires: " + (old + 1000) + ", reasons: [x]}",
                "    mute: {muted: true, timestamp: " + old + ", expires: " + (old + 1000) + ", reason: m}",
                "  " + fresh + ":",
                "    name: Fresh",
                "    last-seen: " + now,
                "    ip-history: [192.0.2.2]",
                "    ban: {banned: true, timestamp: " + old + ", expires: " + (now + 86_400_000L) + ", reasons: [live]}",
                "    mute: {muted: true, timestamp: " + now + ", expires: -1, reason: m}",
                "  " + lost + ":",
                "    name: Lost",
                "    last-seen: " + old,
                "  " + banned + ":",
                "    ban: {banned: true, timestamp: " + now + ", expires: -1, reasons: [forever]}",
                "name-to-uuid: {gone: " + gone + ", fresh: " + fresh + ", lost: " + lost + "}",
                "audit-log:",
                "- {timestamp: " + old + ", action: a}",
                "- {timestamp: " + now + ", action: b}",
                ""));
        host.enable();
        try {
            host.run("/belrirex purge all 30");
            // Removes each § with the character after it. A newline is appended so every count is
            // matched with a trailing newline, which stops "Warnings: 1" from matching a count
            // like 12.
            String out = String.join("\n", host.output()).replaceAll("§.", "") + "\n";
            // Expected counts: one warning (Gone's old one, while the undated one stays), Gone's
            // expired ban, mute and IP history, one old audit entry, and two inactive players,
            // Gone and Lost. Fresh keeps its live ban and permanent mute, and the banned player
            // keeps its permanent ban.
            for (String count : new String[] {"Warnings: 1", "Expired bans: 1", "Expired mutes: 1",
                    "IP history: 1", "Audit log: 1", "Inactive players: 2"}) {
                assertTrue(out.contains(count + "\n"), count + " not in\n" + out);
            }
            // Clearing the output makes the next checks see only the lines these commands print.
            host.clear();
            host.run("/belrirex warnings Gone");
            // The UUID argument makes each join use that record. Fresh's live ban and the other
            // player's permanent ban still refuse them, listing their reasons.
            host.run("join Fresh 192.0.2.2 " + fresh);
            host.run("join Other 192.0.2.3 " + banned);
            out = String.join("\n", host.output()).replaceAll("§.", "");
            // Gone was purged as inactive, so its name no longer resolves.
            assertTrue(out.contains("Player not found: Gone"), out);
            assertTrue(out.contains("1. live") && out.contains("1. forever"), out);
        } finally {
            host.stop();
        }
    }
}
