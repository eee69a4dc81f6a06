/*
 * Checks the placeholder expansion through the console "papi" command, which resolves one line of
 * placeholders for Steve. After each warn, ban or alerts toggle, the line is resolved again and
 * must show the new warning count, banned flag and alerts state. The unknown placeholder is echoed
 * back unchanged.
 */
package com.belrirex.folia.papi;

import host.ConsoleHost;
import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BelriRexExpansionTest {
    @TempDir File dir;

    /** With PlaceholderAPI present the placeholders give the live warning, ban and alert state. */
    @Test
    void placeholdersFollowWarnBanAndAlertsToggle() {
        ConsoleHost host = new ConsoleHost(dir, "PlaceholderAPI");
        host.config("auto-update.enabled", false);
        String line = "papi Steve %belrirex_warnings% %belrirex_banned% %belrirex_alerts% %belrirex_other%";
        try {
            host.enable();
            host.await("PlaceholderAPI detected - BelriRex placeholders registered.");
            host.run("op Steve");
            host.run("join Steve 203.0.113.7");
            host.run(line);
            host.await("[papi Steve] 0 false true %belrirex_other%");

            host.run("/belrirex warn Steve spamming");
            // Run as Steve, the alerts command turns his alerts off, so the third value changes
            // from true to false.
            host.run("as Steve /belrirex alerts");
            host.run(line);
            host.await("[papi Steve] 1 false false %belrirex_other%");

            // The ban keeps the warning count at 1 and flips only the second value.
            host.run("/belrirex ban Steve cheating");
            host.run(line);
            host.await("[papi Steve] 1 true false %belrirex_other%");
        } finally {
            host.stop();
        }
    }
}
