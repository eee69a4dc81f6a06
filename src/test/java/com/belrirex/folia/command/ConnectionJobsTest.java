/*
 * Exercises pre-login checks with an API key against a local ApiStandIn server: whitelist bypasses
 * by name, UUID and IP, the local-address bypass, the one-account-per-IP limit, alt detection, and
 * IP bans that follow a player ban. The bypass joins are run first and their whole output checked
 * at once, while later steps await each expected line. The test runs on a separate thread with a
 * 60-second timeout, so a hung step fails instead of blocking, and finally clears the URL property
 * so it does not leak into other tests.
 */
package com.belrirex.folia.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ConsoleHost;
import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import standin.ApiStandIn;

/** Pre-login with an API key and the API stand-in: bypasses, the account-per-IP limit, alts and IP bans. */
class ConnectionJobsTest {
    @TempDir File dir;

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void bypassesLimitAltsAndIpBans() throws Exception {
        ApiStandIn api = new ApiStandIn(0, "test-key", Path.of("stubs/standin/ips.txt"));
        api.start();
        String url = "http://127.0.0.1:" + api.getPort();
        System.setProperty("belrirex.api.url", url);
        ConsoleHost host = new ConsoleHost(dir);
        host.config("auto-update.enabled", false);
        host.config("api-key", "test-key");
        host.config("dashboard-api-url", url);
        host.config("account-per-ip-limit.enabled", true);
        host.config("account-per-ip-limit.max-accounts", 1);
        host.enable();
        try {
            // 203.0.113.16/28 is a VPN range in the stand-in's data
            host.run("/belrirex whitelist add player Wendy");
            host.run("/belrirex whitelist add uuid 11111111-2222-3333-4444-555555555555");
            host.run("/belrirex whitelist add ip 203.0.113.19");
            // Wendy, Uma and Ivy join from the VPN range but are covered by the player, UUID and
            // IP whitelist entries just added; Vic has none and is refused with KICK_OTHER.
            host.run("join Wendy 203.0.113.17");
            host.run("join Uma 203.0.113.18 11111111-2222-3333-4444-555555555555");
            host.run("join Ivy 203.0.113.19");
            host.run("join Vic 203.0.113.20");
            // Both loopback joins get in despite max-accounts 1, so the local-address bypass also
            // skips the account limit, and that shared address is what makes Loc2 an alt of Loc.
            host.run("join Loc 127.0.0.1");
            host.run("join Loc2 127.0.0.1");
            String out = String.join("\n", host.output());
            for (String expected : new String[] {"[joined Wendy]", "[joined Uma]", "[joined Ivy]", "[refused Vic] KICK_OTHER",
                    "Player Loc bypassed IP check (local/private IP: 127.0.0.1)", "[joined Loc2]"}) {
                assertTrue(out.contains(expected), expected + " not in\n" + out);
            }
            host.run("/belrirex alts Loc");
            host.await("[console] §eLoc2 §7(1 shared IP)");
            host.run("/belrirex alts Wendy");
            host.await("[console] §eNo alt accounts found for Wendy");

            // A ban covers the player's logged IPs; unban lifts both
            host.run("/belrirex ban Loc alt abuse");
            // Other, joining from the address Loc used, is refused as IP banned, and unbanning Loc
            // reports that one associated address was lifted with it.
            host.await("[kick Loc]");
            host.run("join Other 127.0.0.1");
            host.await("[refused Other] KICK_BANNED: §4§l[IP BANNED]");
            host.run("/belrirex unban Loc");
            host.await("Also unbanned 1 associated IP address(es).");
            host.run("join Other 127.0.0.1");
            host.await("[joined Other]");

            // BLOCK refuses a second account from an IP; quit frees its place; KICK_OLDEST makes room
            host.run("join Steve 203.0.113.7");
            // Steve holds the single place for this address, so Alex is refused with the count 1/1
            // until Steve quits.
            host.run("join Alex 203.0.113.7");
            host.await("[refused Alex] KICK_OTHER: §cToo many accounts from your IP (1/1).");
            host.run("quit Steve");
            host.run("join Alex 203.0.113.7");
            host.await("[joined Alex]");
            // The new enforcement only applies after reload; Steve's join then kicks Alex, who
            // holds the place, instead of being refused.
            host.config("account-per-ip-limit.enforcement", "KICK_OLDEST");
            host.run("/belrirex reload");
            host.run("join Steve 203.0.113.7");
            host.await("[kick Alex]");
            host.await("[joined Steve]");
        } finally {
            host.stop();
            api.stop();
            System.clearProperty("belrirex.api.url");
        }
    }
}
