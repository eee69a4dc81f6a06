/*
 * Exercises the auto-updater against ModrinthStandIn, which serves files from a temporary folder.
 * start writes a 40,000-byte jar of seeded random bytes and a two-line changelog named after the
 * version. It then points the plug-in at that server through a system property, applies config
 * pairs and enables the host. Tests wait on log and chat lines for finding, announcing, staging
 * and checking the update, and compare the staged file byte for byte with the served one. tearDown
 * stops what was started and clears the property, so later tests do not inherit the URL.
 */
package com.belrirex.folia.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ConsoleHost;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.DiscordReceiver;
import standin.ModrinthStandIn;

class AutoUpdaterTest {
    @TempDir File dir;
    private ModrinthStandIn modrinth;
    private ConsoleHost host;
    private File servedJar;
    private File staged;

    /** Serves BelriRex-&lt;version&gt;.jar (random bytes) with a two-line changelog, then enables the plug-in. */
    private void start(String version, Object... config) throws IOException {
        File jars = new File(dir, "modrinth");
        jars.mkdirs();
        byte[] bytes = new byte[40_000];
        // A fixed seed of 7 gives the same bytes on every run. The test only compares the content
        // and never interprets it.
        new Random(7).nextBytes(bytes);
        servedJar = new File(jars, "BelriRex-" + version + ".jar");
        Files.write(servedJar.toPath(), bytes);
        Files.writeString(new File(jars, "BelriRex-" + version + ".md").toPath(), "Fixed the ban expiry\nAdded a report webhook\n");
        modrinth = new ModrinthStandIn(jars, 0);
        modrinth.start();
        System.setProperty("belrirex.modrinth.url", modrinth.baseUrl());
        host = new ConsoleHost(new File(dir, "server"));
        // config is read as key-then-value pairs, so an odd count fails on config[i + 1].
        for (int i = 0; i < config.length; i += 2) {
            host.config((String) config[i], config[i + 1]);
        }
        // The staged jar is named after the running version 1.3.8, not the downloaded one.
        staged = new File(dir, "server/plugins/update/BelriRex-1.3.8.jar");
        host.enable();
    }

    @AfterEach
    void tearDown() {
        // Null checks cover a start that failed before the host or server was created.
        if (host != null) host.stop();
        if (modrinth != null) modrinth.stop();
        System.clearProperty("belrirex.modrinth.url");
    }

    /** Newer version: found on enable, webhook, status, check, apply, op notices, second apply. */
    @Test
    void applyStagesVerifiedJar() throws Exception {
        DiscordReceiver discord = new DiscordReceiver(0);
        discord.start();
        try {
            start("1.4.0", "discord-webhook.enabled", true,
                "discord-webhook.url", "http://127.0.0.1:" + discord.getPort() + "/api/webhooks/1/main");
            host.await("[AutoUpdater] Update available: v1.4.0 (running v1.3.8)");
            // Waits up to 5 seconds for a webhook post that names the latest version.
            assertTrue(discord.await(1, 5000).stream().anyMatch(p -> p.body().contains("**Latest:** v1.4.0")));

            host.run("op Alex");
            // An op who joins after an update was found receives a chat notice.
            host.run("join Alex 203.0.113.8");
            host.await("[Alex] §6§l[BelriRex] §eUpdate available: v1.4.0");

            host.run("/belrirex update");
            host.await("[console] §eCurrent Version: §f1.3.8");
            host.await("[console] §eLatest Version: §f1.4.0");
            // The status output includes the served changelog, here its second line.
            host.await("[console] §7Added a report webhook");
            host.run("/belrirex update check");
            host.await("[console] §aUpdate found: §fv1.4.0");

            host.run("/belrirex update apply");
            // The download is checked against SHA-1 before staging, and the online op Alex is told
            // it was staged.
            host.await("[AutoUpdater] SHA-1 verified.");
            host.await("[Alex] §a§l[BelriRex] §ev1.4.0 downloaded and staged");
            assertArrayEquals(Files.readAllBytes(servedJar.toPath()), Files.readAllBytes(staged.toPath()));
            host.run("/belrirex update");
            host.await("[console] §aStatus: §2Update staged");
            // Once a jar is staged, a second apply is refused.
            host.run("/belrirex update apply");
            host.await("[console] §aUpdate is already staged.");
        } finally {
            discord.stop();
        }
    }

    /** With auto-download on, the first check stages the jar by itself. */
    @Test
    void autoDownloadStages() throws Exception {
        start("1.4.0", "auto-update.auto-download", true);
        host.await("[AutoUpdater] v1.4.0 staged in update/BelriRex-1.3.8.jar");
        assertArrayEquals(Files.readAllBytes(servedJar.toPath()), Files.readAllBytes(staged.toPath()));
    }

    /** A jar rewritten after it was listed (same size, other bytes) fails the SHA-1 check. */
    @Test
    void sha1MismatchIsDiscarded() throws Exception {
        start("1.4.0");
        host.await("[AutoUpdater] Update available: v1.4.0");
        byte[] bytes = Files.readAllBytes(servedJar.toPath());
        // Flipping one bit keeps the size at 40,000 but changes the SHA-1 reported earlier. Apply
        // must therefore discard the download and leave nothing staged.
        bytes[100] ^= 1;
        Files.write(servedJar.toPath(), bytes);

        host.run("/belrirex update apply");
        host.await("[AutoUpdater] SHA-1 mismatch — expected ");
        host.await("Discarding.");
        assertFalse(staged.exists());
        assertFalse(host.plugin().getAutoUpdater().isUpdateStaged());
    }

    /** Same version served: up to date; Modrinth unreachable: the check fails in the log. */
    @Test
    void sameVersionThenUnreachable() throws Exception {
        start("1.3.8");
        host.run("/belrirex update check");
        host.await("[console] §aYou are running the latest version.");
        // With the server stopped, the on-demand check fails and logs the error.
        modrinth.stop();
        host.run("/belrirex update check");
        host.await("[AutoUpdater] Check failed: ");
    }

    /** auto-update.enabled false schedules nothing, but a check on demand still works. */
    @Test
    void disabledChecksOnlyOnDemand() throws Exception {
        start("1.4.0", "auto-update.enabled", false);
        host.await("[AutoUpdater] Auto-update is disabled in config.");
        // Sleeps 3 seconds so any scheduled check would have logged by then, then asserts none
        // did.
        Thread.sleep(3000);
        assertTrue(host.output().stream().noneMatch(l -> l.contains("Update available")));
        host.run("/belrirex update check");
        host.await("[console] §aUpdate found: §fv1.4.0");
    }

    @Test
    void compareVersionsOrdersNumerically() {
        // Components compare as numbers, so 10 beats 9. Missing components count as 0, which makes
        // "1.2" equal "1.2.0".
        assertTrue(AutoUpdater.compareVersions("1.10", "1.9") > 0);
        assertTrue(AutoUpdater.compareVersions("1.3.8", "1.4.0") < 0);
        assertTrue(AutoUpdater.compareVersions("2.0", "1.99.99") > 0);
        assertEquals(0, AutoUpdater.compareVersions("1.2", "1.2.0"));
        // A suffixed component counts as 0, so a pre-release sorts below the release before it.
        assertTrue(AutoUpdater.compareVersions("1.3-beta", "1.2") < 0);
    }
}
