/*
 * Drives pre-login IP checks end to end against ApiStandIn. start launches ApiStandIn on a free
 * port, points the plug-in at it through a system property and the config, then enables a
 * ConsoleHost in a temporary folder. Each test types console commands with run and blocks on
 * expected output lines with await, so steps follow the host's log rather than fixed sleeps. stop
 * runs after every test and shuts down both the host and the API.
 */
package com.belrirex.folia.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ConsoleHost;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ApiStandIn;

/** Pre-login IP checks through the console host against the API stand-in. */
class IPCheckJobTest {
    @TempDir File dir;
    private ApiStandIn api;
    private ConsoleHost host;

    /**
     * Builds a fresh API and host for each test. The system property is set before enable so the
     * plug-in reads the local URL. Port 0 lets ApiStandIn choose a free port, which getPort reads
     * back. Blocking inactive players is switched on so the Ghost join can be refused. Retries are
     * capped at 2 attempts with a 100 ms first delay, which keeps the unreachable-API case short.
     */
    private ConsoleHost start(String key) throws Exception {
        api = new ApiStandIn(0, "good-key", Path.of("stubs/standin/ips.txt"));
        api.start();
        System.setProperty("belrirex.api.url", "http://127.0.0.1:" + api.getPort());
        host = new ConsoleHost(dir);
        host.config("auto-update.enabled", false);
        host.config("api-key", key);
        host.config("dashboard-api-url", "http://127.0.0.1:" + api.getPort());
        host.config("player-tracking.block-inactive-players", true);
        host.config("api-retry.max-attempts", 2);
        host.config("api-retry.initial-delay", 100);
        host.enable();
        return host;
    }

    @AfterEach
    void stop() {
        host.stop();
        api.stop();
    }

    @Test
    void validKeyRegistersAndDecidesJoins() throws Exception {
        start("good-key");
        host.await("API key validated successfully.");
        host.await("Server registered with BelriRex API (ID: 1)");

        host.run("join Steve 203.0.113.7");
        host.await("[joined Steve]");
        // An offline-mode UUID is the name-based UUID of "OfflinePlayer:" plus the name, so the
        // test can rebuild Steve's id without asking the host.
        UUID steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
        // An allowed join stores the checked IP in the warn manager's IP history.
        assertEquals(List.of("203.0.113.7"), host.plugin().getWarnManager().getPlayerIPs(steve));

        host.run("join Vic 203.0.113.20");
        host.await("[refused Vic] KICK_OTHER: §cConnection denied: VPN detected (risk: MEDIUM)");
        host.run("join Griefer 198.51.100.40");
        host.await("[refused Griefer] KICK_OTHER: §cYour account is flagged: griefing, xray");
        host.run("join Ghost 192.0.2.5");
        host.await("[refused Ghost] KICK_OTHER: §cYour account is inactive.");

        // Dashboard reports are sent after the decision, fire and forget.
        long end = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for up to 5 seconds. Only Steve and Vic are expected to report, so the
        // Griefer and Ghost refusals must send nothing.
        while (api.reports().size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        List<String> reports = api.reports();
        assertEquals(2, reports.size(), reports.toString());
        assertTrue(reports.stream().anyMatch(r -> r.contains("\"name\":\"Steve\"") && r.contains("\"action\":\"allowed\"")));
        assertTrue(reports.stream().anyMatch(r -> r.contains("\"name\":\"Vic\"") && r.contains("\"blocked\":true")));
        // One count per IP lookup: the four joins give 4, whether each was allowed or refused.
        assertEquals(4, host.plugin().getIpLookupCounter().get(), "one count a lookup");
    }

    @Test
    void wrongKeyOrNoApiFailsOpen() throws Exception {
        // ApiStandIn rejects this key, so validation fails. Joins still go through, and the 401 is
        // only logged.
        start("wrong-key");
        host.await("INVALID API KEY!");
        host.run("join Vic 203.0.113.20");
        host.await("[joined Vic]");
        host.await("HTTP 401 (Invalid API key)");

        // With the API down, the lookup returns nothing. The join is allowed, and the failure is
        // logged with the name and IP.
        api.stop();
        host.run("join Tor 203.0.113.50");
        host.await("[joined Tor]");
        host.await("Failed to check IP for Tor (203.0.113.50): API returned no result");
    }
}
