/*
 * Runs the API-backed /belrirex subcommands (check, stats, version, health, kick) through
 * ConsoleHost against a local ApiStandIn server whose address reaches the plugin through the
 * belrirex.api.url system property, set before the host is built. IP masking is on, so Mod's
 * lookup shows the last octet as an asterisk while the console sees the full address. The last
 * step stops the server to see the unreachable status, and finally stops both host and server
 * again.
 */
package com.belrirex.folia.command;

import host.ConsoleHost;
import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ApiStandIn;

/** /belrirex check, stats, version, health and kick through the console host against the API stand-in. */
class ApiCommandsJobTest {
    @TempDir File dir;

    @Test
    void apiCommands() throws Exception {
        // Port 0 lets the server pick a free port, read back with getPort; the key matches the
        // api-key given to the plugin below.
        ApiStandIn api = new ApiStandIn(0, "good-key", Path.of("stubs/standin/ips.txt"));
        api.start();
        System.setProperty("belrirex.api.url", "http://127.0.0.1:" + api.getPort());
        ConsoleHost host = new ConsoleHost(dir);
        host.config("auto-update.enabled", false);
        host.config("api-key", "good-key");
        host.config("dashboard-tracking", false);
        host.config("ip-masking.enabled", true);
        // A single attempt means a failed call is not retried, which keeps the unreachable health
        // check quick.
        host.config("api-retry.max-attempts", 1);
        host.enable();
        try {
            host.run("join Steve 203.0.113.7");
            host.run("join Mod 192.0.2.3");
            host.run("perm Mod belrirex.admin");
            host.run("as Mod /belrirex check 203.0.113.20");
            host.await("[Mod] §eIP Address: §f203.0.113.*");
            host.await("[Mod] §eVPN: §fYes");
            host.run("/belrirex check Steve");
            host.await("[console] §eIP Address: §f203.0.113.7");
            host.await("[console] §eCountry: §fUnited States");

            host.run("/belrirex stats");
            host.await("[console] §eTotal Requests: §f");
            host.run("/belrirex version");
            host.await("[console] §eAPI Version: §f3.0-standin");
            host.run("/belrirex health");
            host.await("[console] §eAPI Key: §aValid");

            host.run("perm Mod belrirex.alerts");
            // Mod gets alerts only now, so the staff notice about the kick reaches Mod while the
            // earlier checks did not depend on it.
            host.run("/belrirex kick Steve spamming");
            host.await("[kick Steve] §c§lKicked by Administrator\n\n§eReason: §fspamming\n\n§7IP Analysis:\n§eRisk Level: §fLOW");
            host.await("[console] §a§lKicked §fSteve");
            // The alert prefix and its text are awaited separately, so they need not arrive in one
            // output line.
            host.await("[Mod] ");
            host.await("§eConsole §7kicked §fSteve §7- §fspamming");

            api.stop();
            host.run("/belrirex health");
            host.await("[console] §eAPI Status: §cUnreachable");
        } finally {
            host.stop();
            api.stop();
        }
    }
}
