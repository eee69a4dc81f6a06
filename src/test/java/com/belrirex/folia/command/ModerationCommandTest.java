/*
 * Covers the moderation subcommands of /belrirex end to end on the default YAML storage: warning
 * thresholds, escalation tiers and expiry, removing and clearing records, bans, mutes, admin
 * commands and staff IP protection. start builds a fresh ConsoleHost in the temp directory with
 * auto-update off plus optional path/value settings before enable. run clears the output, runs one
 * line and returns the colour-stripped text; text reads whatever has been printed since the last
 * clear, and await polls it for lines that appear later. Settings changed after enable take effect
 * only after host.config followed by /belrirex reload.
 */
package com.belrirex.folia.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ConsoleHost;
import java.io.File;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The moderation jobs of /belrirex on the default YAML storage, through the console host. */
class ModerationCommandTest {
    @TempDir File dir;
    ConsoleHost host;

    @AfterEach
    void stop() {
        host.stop();
    }

    private void start(Object... settings) {
        host = new ConsoleHost(dir);
        host.config("auto-update.enabled", false);
        for (int i = 0; i < settings.length; i += 2) {
            host.config((String) settings[i], settings[i + 1]);
        }
        host.enable();
    }

    /** Runs one line and returns what it printed, colour codes dropped. */
    private String run(String line) {
        host.clear();
        host.run(line);
        return text();
    }

    private String text() {
        return String.join("\n", host.output()).replaceAll("§.", "");
    }

    private void await(String fragment) throws InterruptedException {
        // 500 tries of 20 ms give about 10 seconds before the assertion fails and prints the whole
        // text; await never clears, so the fragment may come from any output since the last run.
        for (int i = 0; i < 500 && !text().contains(fragment); i++) {
            Thread.sleep(20);
        }
        assertTrue(text().contains(fragment), fragment + " not in:\n" + text());
    }

    /** Below the thresholds a message, at kick-on-warn a kick, at the auto-action a ban, then a kick. */
    @Test
    void warnThresholds() throws Exception {
        start();
        host.run("join Steve 203.0.113.7");
        // With default settings the first warning reports 1/3, the second kicks as a final warning
        // and the third bans permanently.
        assertTrue(run("/belrirex warn Steve spam").contains("[Steve] Warning: 1/3"));
        run("/belrirex warn Steve spam twice");
        await("[kick Steve] [FINAL WARNING - KICKED]");
        host.run("join Steve 203.0.113.7");
        run("/belrirex warn Steve spam thrice");
        await("[kick Steve] [PERMANENTLY BANNED]");
        String refused = run("join Steve 203.0.113.7");
        // The refusal lists the player's warning reasons by number, so the third reason must
        // appear as item 3.
        assertTrue(refused.contains("[refused Steve] KICK_BANNED") && refused.contains("3. spam thrice"), refused);

        host.config("warnings.auto-action.action", "KICK");
        run("/belrirex reload");
        // Unbanning does not remove warnings: Steve still has three, so the next warning is over
        // the threshold and now triggers the KICK action.
        run("/belrirex unban Steve");
        host.run("join Steve 203.0.113.7");
        assertTrue(run("/belrirex warn Steve again").contains("automatic kick"));
        await("[kick Steve] [KICKED - WARNING THRESHOLD REACHED]");
        // A KICK auto-action leaves no ban behind, so Steve can rejoin at once.
        assertTrue(run("join Steve 203.0.113.7").contains("[joined Steve]"));
    }

    /** The last tier whose count is met acts, and the auto-action is skipped. */
    @Test
    void escalationTiers() throws Exception {
        start("warnings.escalation.enabled", true, "warnings.escalation.tiers", List.of(
                Map.of("count", 1, "action", "WARN"),
                Map.of("count", 2, "action", "TEMPMUTE", "duration", "10m"),
                Map.of("count", 3, "action", "KICK"),
                Map.of("count", 4, "action", "TEMPBAN", "duration", "1h"),
                Map.of("count", 5, "action", "BAN")));
        host.run("join Steve 203.0.113.7");
        assertTrue(run("/belrirex warn Steve a").contains("[Steve] [WARNING 1]"));
        // The second warning meets the TEMPMUTE tier, and a chat right after shows 9m left of the
        // 10m mute.
        assertTrue(run("/belrirex warn Steve b").contains("Steve has been temp-muted for 10m"));
        assertTrue(run("chat Steve hello").contains("You are muted. Time remaining: 9m"));
        run("/belrirex warn Steve c");
        await("[kick Steve] [KICKED]");
        host.run("join Steve 203.0.113.7");
        run("/belrirex warn Steve d");
        // The fourth warning meets the TEMPBAN tier and kicks Steve with a one-hour ban, so the
        // fifth warning is given while he is offline.
        await("Banned for 1h after 4 warnings");
        assertTrue(run("/belrirex warn Steve e").contains("Steve has been BANNED (escalation: 5 warnings)"));
        // The fifth warning meets the BAN tier, so the ban on this join is reported as permanent.
        assertTrue(run("join Steve 203.0.113.7").contains("This ban is permanent."));
    }

    /** With warnings.expiry.duration set, only warnings inside the window count. */
    @Test
    void warningsListWithExpiry() throws Exception {
        start("warnings.expiry.duration", "1s");
        host.run("join Steve 203.0.113.7");
        run("/belrirex warn Steve old");
        // Sleeping past the one-second window lets the first warning lapse, so the next one counts
        // as 1/3.
        Thread.sleep(1100);
        assertTrue(run("/belrirex warn Steve new").contains("Warning count: 1/3"));
        String list = run("/belrirex warnings Steve");
        assertTrue(list.contains("Total Warnings: 2 (Active: 1)"), list);
        // (?s) lets .* cross lines; the first entry must be marked [EXPIRED] and the second must
        // end its date line with nothing after it.
        assertTrue(list.matches("(?s).*#1 - [-0-9: ]+ \\[EXPIRED].*#2 - [-0-9: ]+\n.*"), list);
    }

    /** removewarning and remove take the number shown by warnings; clear and clearwarnings empty the list. */
    @Test
    void removeAndClear() {
        start();
        // Steve joins and quits once, so he is known when the later commands name him while he is
        // offline.
        host.run("join Steve 203.0.113.7");
        host.run("quit Steve");
        run("/belrirex warn Steve first");
        run("/belrirex warn Steve second");
        // Removing #1 leaves only "second", now numbered #1, so the first remove warning deletes
        // it and the repeat finds nothing.
        run("/belrirex removewarning Steve 1");
        String list = run("/belrirex warnings Steve");
        assertTrue(list.contains("Total Warnings: 1") && list.contains("Reason: second"), list);
        assertTrue(run("/belrirex remove warning Steve 1").contains("Removed warning #1 from Steve"));
        assertTrue(run("/belrirex remove warning Steve 1").contains("Warning #1 not found for Steve"));
        run("/belrirex warn Steve third");
        assertTrue(run("/belrirex clearwarnings Steve").contains("Cleared 1 warning(s) for Steve."));
        run("/belrirex warn Steve fourth");
        assertTrue(run("/belrirex clear warning Steve").contains("Cleared all warnings for Steve"));
        assertTrue(run("/belrirex warnings Steve").contains("No warnings found."));
        // clear ban and remove ban both lift the ban, so after the second one Steve can join.
        run("/belrirex ban Steve x");
        assertTrue(run("/belrirex clear ban Steve").contains("Cleared ban record for Steve"));
        run("/belrirex ban Steve y");
        run("/belrirex remove ban Steve");
        assertTrue(run("join Steve 203.0.113.7").contains("[joined Steve]"));
    }

    /** ban, tempban (bad duration refused, expiry lets the player in) and unban. */
    @Test
    void banTempbanUnban() throws Exception {
        start();
        host.run("join Steve 203.0.113.7");
        run("/belrirex ban Steve griefing");
        await("[kick Steve] [BANNED]");
        String refused = run("join Steve 203.0.113.7");
        assertTrue(refused.contains("KICK_BANNED") && refused.contains("1. griefing") && refused.contains("permanent"), refused);
        assertTrue(run("/belrirex unban Steve sorry").contains("Steve has been unbanned."));
        host.run("join Steve 203.0.113.7");
        // "soon" is not a duration, so nothing is applied and Steve stays online for the valid
        // tempban that follows.
        assertTrue(run("/belrirex tempban Steve soon lag").contains("Invalid duration"));
        run("/belrirex tempban Steve 1s lag");
        await("[kick Steve] [TEMPORARILY BANNED]");
        assertTrue(run("join Steve 203.0.113.7").contains("This ban expires in: "));
        // Sleeping past one second lets the tempban lapse, and the join then succeeds without an
        // unban.
        Thread.sleep(1100);
        assertTrue(run("join Steve 203.0.113.7").contains("[joined Steve]"));
        // Unbanning an address that was never banned gives a not-banned message.
        assertTrue(run("/belrirex unban 192.0.2.9").contains("IP address 192.0.2.9 is not banned."));
    }

    /** mute, tempmute (expiry lets chat through) and unmute. */
    @Test
    void muteTempmuteUnmute() throws Exception {
        start();
        host.run("join Steve 203.0.113.7");
        assertTrue(run("/belrirex mute Steve rude").contains("[Steve] [BelriRex] You have been permanently muted."));
        assertTrue(run("chat Steve hi").contains("[Steve] [BelriRex] You are permanently muted."));
        assertTrue(run("/belrirex unmute Steve").contains("Steve has been unmuted."));
        assertTrue(run("chat Steve hi").contains("<Steve> hi"));
        // A zero duration is refused like an unreadable one.
        assertTrue(run("/belrirex tempmute Steve 0 rude").contains("Invalid duration"));
        run("/belrirex tempmute Steve 1s rude");
        assertTrue(run("chat Steve hi").contains("You are muted. Time remaining: "));
        Thread.sleep(1100);
        assertTrue(run("chat Steve hi").contains("<Steve> hi"));
        // Once the one-second mute has lapsed it is gone, so unmute reports that Steve is not
        // muted.
        assertTrue(run("/belrirex unmute Steve").contains("Steve is not muted."));
    }

    /** Permission refusal, help, tab, reload, whitelist, trustip, alerts and unknown names. */
    @Test
    void adminCommands() {
        start();
        host.run("perm Mod belrirex.admin");
        host.run("perm Mod belrirex.alerts");
        host.run("join Mod 203.0.113.8");
        host.run("join Steve 203.0.113.7");
        // A player without the admin permission is refused even the reload subcommand.
        assertTrue(run("as Steve /belrirex reload").contains("[Steve] You don't have permission to use this command."));
        // The /pc output must be exactly 29 lines, so any added or removed line breaks this count.
        assertEquals(29, run("/pc").split("\n").length);
        assertTrue(run("tab /belrirex ").startsWith("[tab] reload, whitelist, list, check, kick, warn,"));
        assertTrue(run("tab /belrirex purge ").contains("[tab] warnings, bans, mutes, iplogs, auditlog, inactive, all"));
        // Steve lacks the permission and gets an empty completion list.
        assertEquals("[tab] ", run("tab as Steve /belrirex "));
        assertTrue(run("/belrirex reload").contains("BelriRex configuration reloaded!"));

        run("/belrirex whitelist add player Bob");
        run("/belrirex whitelist add uuid 11111111-2222-3333-4444-555555555555");
        run("/belrirex whitelist add ip 192.0.2.1");
        run("/belrirex whitelist remove ip 192.0.2.1");
        String list = run("/belrirex list");
        // Player names are stored in lower case, and the IP added then removed leaves the IP list
        // empty.
        assertTrue(list.contains("- bob") && list.contains("- 11111111-2222-3333-4444-555555555555"), list);
        assertTrue(list.contains("Whitelisted IPs (0)"), list);

        run("/belrirex trustip add Steve 192.0.2.5");
        run("/belrirex trustip add Steve 192.0.2.6");
        run("/belrirex trustip remove Steve 192.0.2.5");
        assertTrue(run("/belrirex trustip list Steve").contains("1. 192.0.2.6"));
        run("/belrirex trustip clear Steve");
        assertTrue(run("/belrirex trustip list Steve").contains("Steve has no trusted IPs."));

        // alerts toggles per player: the first call turns Mod's alerts off, so the warning notice
        // is missing, and the second turns them back on.
        assertTrue(run("as Mod /belrirex alerts").contains("[Mod] Staff alerts have been disabled."));
        assertFalse(run("/belrirex warn Steve one").contains("[Mod]"));
        run("as Mod /belrirex alerts");
        assertTrue(run("/belrirex warn Steve two").contains("[Mod] [BelriRex] Console warned Steve - two"));

        assertTrue(run("/belrirex warn Nobody x").contains("Player not found: Nobody"));
        // Zero days is rejected before anything is purged.
        assertTrue(run("/belrirex purge all 0").contains("Invalid days value: 0"));
    }

    /** Staff IP protection on join: first IP trusted, then kick-and-alert, auto-ban, alert-only. */
    @Test
    void staffIpProtection() throws Exception {
        // With the NeoAuthMe integration off, Alex's first join trusts his address, and a later
        // join from another address alerts staff and kicks him.
        start("staff-ip-protection.enabled", true, "staff-ip-protection.neoauthme-integration", false);
        host.run("perm Mod belrirex.alerts");
        host.run("join Mod 203.0.113.8");
        host.run("perm Alex belrirex.ip.protected");
        host.run("join Alex 203.0.113.7");
        host.run("quit Alex");
        assertTrue(run("/belrirex trustip list Alex").contains("1. 203.0.113.7"));

        assertTrue(run("join Alex 198.51.100.4").contains("[Mod] [BelriRex] [IP MISMATCH] Alex logged in from unrecognized IP: 198.51.100.4"));
        await("[kick Alex]");

        host.config("staff-ip-protection.action", "auto-ban");
        run("/belrirex reload");
        // With auto-ban Alex is kicked and his new address banned, so the next join from it is
        // refused as IP banned until that address is unbanned.
        run("join Alex 198.51.100.5");
        await("[kick Alex]");
        assertTrue(run("join Alex 198.51.100.5").contains("[refused Alex] KICK_BANNED: [IP BANNED]"));
        assertTrue(run("/belrirex unban 198.51.100.5").contains("IP address 198.51.100.5 has been unbanned."));

        host.config("staff-ip-protection.action", "alert-only");
        run("/belrirex reload");
        assertTrue(run("join Alex 198.51.100.5").contains("[IP MISMATCH] Alex"));
        host.run("/belrirex list");
        // host.run does not clear, so this checks all output since the alert-only join and finds
        // no kick.
        assertFalse(text().contains("[kick Alex]"));
    }
}
