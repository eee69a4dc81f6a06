/*
 * Checks how the plugin adapts when ConsoleHost is built with other plugins' names: with
 * InteractiveChat and AwesomeChat their chat markup must be removed before AutoMod judges a
 * message, and with floodgate Bedrock players skip the proxy check and the per-IP account limit.
 * run clears the output, runs one line and returns it with colour codes dropped. The Bedrock test
 * uses a local ApiStandIn server whose URL goes through a system property cleared in finally.
 */
package com.belrirex.folia.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ConsoleHost;
import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ApiStandIn;

class CompatibilityTest {
    @TempDir File dir;

    private static String run(ConsoleHost host, String line) {
        host.clear();
        host.run(line);
        return String.join("\n", host.output()).replaceAll("§.", "");
    }

    /** With InteractiveChat and AwesomeChat present, their additions never trip AutoMod. */
    @Test
    void chatPluginAdditionsAreStrippedBeforeAutoMod() {
        ConsoleHost host = new ConsoleHost(dir, "InteractiveChat", "AwesomeChat");
        host.config("auto-update.enabled", false);
        host.config("automod.enabled", true);
        host.config("automod.anti-caps.enabled", true);
        host.config("automod.anti-flood.enabled", true);
        // max-duplicates 2 is set so that the three identical [item] lines below would hit the
        // duplicate limit, yet each must still reach chat.
        host.config("automod.anti-spam.max-duplicates", 2);
        host.enable();
        try {
            String log = String.join("\n", host.output());
            assertTrue(log.contains("InteractiveChat detected") && log.contains("AwesomeChat detected"), log);
            host.run("join Steve 203.0.113.7");
            // Each of these carries something that would trip caps or flood on its own, such as a
            // long run of one letter or a capitalised mention, and all of it must be treated as
            // chat-plugin markup.
            for (String passes : new String[] {"hello <chat=aaaaaaaaaa>", "[INVENTORY] ok", "@BOBBYTHEGREAT fine",
                    "&L&L&L&L&L&L&L&L&L&L sure", "[item]", "[item]", "[item]"}) {
                assertTrue(run(host, "chat Steve " + passes).contains("<Steve> " + passes), passes);
            }
            // Plain all-caps text is still blocked, so the checks themselves stay active.
            assertTrue(run(host, "chat Steve HELLO THERE").contains("blocked by AutoMod"));
            host.config("compatibility.interactivechat.strip-bracket-keywords", false);
            host.run("/belrirex reload");
            // With bracket keyword stripping off, [INVENTORY] counts as ordinary text and the
            // message is blocked.
            assertTrue(run(host, "chat Steve [INVENTORY] ok").contains("blocked by AutoMod"));
        } finally {
            host.stop();
        }
    }

    /** Floodgate present: Bedrock UUIDs (upper 64 bits zero) get the proxy bypass and the account-limit exemption. */
    @Test
    void bedrockPlayers() throws Exception {
        ApiStandIn api = new ApiStandIn(0, "test-key", Path.of("stubs/standin/ips.txt"));
        api.start();
        String url = "http://127.0.0.1:" + api.getPort();
        System.setProperty("belrirex.api.url", url);
        ConsoleHost host = new ConsoleHost(dir, "floodgate");
        host.config("auto-update.enabled", false);
        host.config("api-key", "test-key");
        host.config("dashboard-api-url", url);
        host.config("account-per-ip-limit.enabled", true);
        host.config("account-per-ip-limit.max-accounts", 1);
        host.enable();
        try {
            assertTrue(run(host, "join Bedrock 203.0.113.33 00000000-0000-0000-0009-01f64f65c7c3").contains("[joined Bedrock]"));
            // A Java account from the neighbouring address is refused, while the Bedrock UUID got
            // in only because of the proxy bypass, as the refusal after reload shows.
            assertTrue(run(host, "join Java 203.0.113.34").contains("[refused Java] KICK_OTHER"));
            host.run("quit Bedrock");
            host.config("compatibility.floodgate.bypass-proxy-check", false);
            host.run("/belrirex reload");
            assertTrue(run(host, "join Bedrock 203.0.113.33 00000000-0000-0000-0009-01f64f65c7c3").contains("[refused Bedrock] KICK_OTHER"));

            host.run("join Steve 203.0.113.7");
            assertTrue(run(host, "join Alex 203.0.113.7").contains("[refused Alex] KICK_OTHER"));
            // Pocket has a Bedrock UUID and joins even though Steve holds the single place for
            // this address.
            assertTrue(run(host, "join Pocket 203.0.113.7 00000000-0000-0000-0009-01f64f65c7c4").contains("[joined Pocket]"));
            // The exempt Bedrock player holds no place: with Steve gone, Alex fits.
            host.run("quit Steve");
            assertTrue(run(host, "join Alex 203.0.113.7").contains("[joined Alex]"));
        } finally {
            host.stop();
            api.stop();
            System.clearProperty("belrirex.api.url");
        }
    }
}
