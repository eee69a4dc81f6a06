/*
 * Checks that the LuckPerms hook depends on that plug-in being present. One host lists LuckPerms
 * and another lists only PlaceholderAPI. Each runs in its own subfolder of the temporary
 * directory, so their data never mixes. The first host must log detection and expose a hook. The
 * second must never mention LuckPerms and must return a null hook.
 */
package com.belrirex.folia.luckperms;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ConsoleHost;
import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LuckPermsHookTest {
    @TempDir File dir;

    /** The hook is made, and logged, only when LuckPerms is on the server. */
    @Test
    void hookOnlyWhenLuckPermsPresent() {
        ConsoleHost with = new ConsoleHost(new File(dir, "with"), "LuckPerms");
        with.config("auto-update.enabled", false);
        with.enable();
        try {
            with.await("LuckPerms detected - LuckPerms hook enabled.");
            assertNotNull(with.plugin().getLuckPermsHook());
        } finally {
            with.stop();
        }

        // A different plug-in is listed here, so the two cases differ only in whether LuckPerms is
        // present.
        ConsoleHost without = new ConsoleHost(new File(dir, "without"), "PlaceholderAPI");
        without.config("auto-update.enabled", false);
        without.enable();
        try {
            // Waiting for the final enable line means any detection message would already be in
            // the output before the check reads it.
            without.await("BelriRex has been enabled successfully!");
            assertTrue(without.output().stream().noneMatch(l -> l.contains("LuckPerms")));
            assertNull(without.plugin().getLuckPermsHook());
        } finally {
            without.stop();
        }
    }
}
