/*
 * Tests /report as a player, with the Discord webhook pointed at a local DiscordReceiver on a free
 * port and three predefined reasons; Alex is made op, and it is Alex who receives the in-game
 * report notice. It covers submission, the cooldown, refusals for self-reports and the console,
 * completion of names and reasons, and the disabled state after reload. Host and receiver are
 * stopped in finally.
 */
package com.belrirex.folia.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ConsoleHost;
import java.io.File;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.DiscordReceiver;

class ReportCommandTest {
    @TempDir File dir;

    /** /report as a player, its refusals and its tab completion. */
    @Test
    void reportJob() throws Exception {
        DiscordReceiver discord = new DiscordReceiver(0);
        discord.start();
        ConsoleHost host = new ConsoleHost(dir);
        host.config("auto-update.enabled", false);
        host.config("reports.discord-webhook.enabled", true);
        host.config("reports.discord-webhook.url", "http://127.0.0.1:" + discord.getPort() + "/api/webhooks/1/reports");
        host.config("reports.predefined-reasons", List.of("Hacking", "Griefing", "Spam"));
        try {
            host.enable();
            host.run("join Steve 203.0.113.7");
            host.run("op Alex");
            host.run("join Alex 203.0.113.8");

            host.run("as Steve /report Alex griefing the spawn");
            host.await("[Steve] §aYour report has been submitted. Thank you!");
            host.await("[Alex] §7[§6BelriRex§7] §eSteve §7reported §fAlex §7for: §fgriefing the spawn");
            // The webhook post is delivered outside the chat output, so the receiver is waited on
            // and at least one body must contain the reason text.
            assertTrue(discord.await(1, 5000).stream().anyMatch(p -> p.body().contains("griefing the spawn")));

            host.run("as Steve /report Alex again");
            // A second report right after the first is refused with a wait in the fifties of
            // seconds, and the regex allows for time that has already passed.
            assertTrue(host.await("[Steve] §cYou must wait ").matches(".*wait 5\\d seconds before.*"));
            // The lower-case "alex" is still seen as Alex himself, so the name comparison ignores
            // case.
            host.run("as Alex /report alex me");
            host.await("[Alex] §cYou cannot report yourself.");
            host.run("/report Alex x");
            host.await("[console] §cOnly players can use this command.");

            host.run("tab as Steve /report a");
            host.await("[tab] Alex");
            host.run("tab as Steve /report Alex g");
            // The lower-case "g" completes to Griefing from the predefined reasons.
            host.await("[tab] Griefing");

            host.config("reports.enabled", false);
            host.run("/belrirex reload");
            host.run("as Alex /report Steve x");
            host.await("[Alex] §cReports are currently disabled.");
        } finally {
            host.stop();
            discord.stop();
        }
    }
}
