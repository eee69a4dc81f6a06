package com.belrirex.folia.listener;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ConsoleHost;
import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NeoAuthMeHookTest {
    @TempDir File dir;

    /** With the AuthMe integration the staff IP check runs at the login event, not at join. */
    @Test
    void staffCheckRunsAtLoginNotJoin() {
        // The extra name makes the host report that plug-in as installed.
        ConsoleHost host = new ConsoleHost(dir, "AuthMe");
        host.config("auto-update.enabled", false);
        host.config("staff-ip-protection.enabled", true);
        host.config("staff-ip-protection.action", "kick-and-alert");
        // Without auto-trust no IP is trusted yet, so the first IP seen already mismatches.
        host.config("staff-ip-protection.auto-trust-first-ip", false);
        try {
            host.enable();
            host.await("NeoAuthMe detected");
            host.run("perm Steve belrirex.ip.protected");
            host.run("join Steve 203.0.113.7");
            host.run("tab /report"); // a line through the region thread, after any kick queued at join
            // No kick may appear before the login event.
            assertTrue(host.output().stream().noneMatch(l -> l.startsWith("[kick Steve]")));

            host.run("login Steve");
            host.await("[kick Steve] §4§l[IP MISMATCH]");
        } finally {
            host.stop();
        }
    }
}
