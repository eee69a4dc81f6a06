/*
 * Drives the AutoMod chat filters end to end through ConsoleHost and tells which filter refused a
 * message by reading the staff alert that Mod receives. start builds a host with auto-update off
 * and AutoMod on, applies extra path/value pairs, enables it, then gives Mod the alerts permission
 * and joins Mod before Steve. filter sends one line as Steve and sorts the outcome into a filter
 * name, "passed" or the raw output. set writes one key and reloads, so later checks in the same
 * test see the change, and the host is stopped after every test.
 */
package com.belrirex.folia.automod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ConsoleHost;
import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AutoMod on chat through the console host; a staff player Mod sees which filter fired. */
class AutoModTest {
    /**
     * The captured group is the filter name printed in the alert, such as link, swear or caps, and
     * is matched against text whose colour codes run has already removed.
     */
    private static final Pattern ALERT = Pattern.compile("\\[Mod] \\[BelriRex] AutoMod blocked (\\w+) from Steve");
    @TempDir File dir;
    ConsoleHost host;

    @AfterEach
    void stop() {
        host.stop();
    }

    /**
     * settings is read as alternating path and value, so an odd count throws
     * ArrayIndexOutOfBoundsException on the last key; these go in before enable, while later
     * changes go through set, which reloads.
     */
    private void start(Object... settings) {
        host = new ConsoleHost(dir);
        host.config("auto-update.enabled", false);
        host.config("automod.enabled", true);
        for (int i = 0; i < settings.length; i += 2) {
            host.config((String) settings[i], settings[i + 1]);
        }
        host.enable();
        // Mod gets the alerts permission before joining, which is what puts the ALERT line into
        // the output that filter parses.
        host.run("perm Mod belrirex.alerts");
        host.run("join Mod 203.0.113.8");
        host.run("join Steve 203.0.113.7");
    }

    private void set(String path, Object value) {
        host.config(path, value);
        host.run("/belrirex reload");
    }

    private String run(String line) {
        // Clearing first leaves only this line's output; the regex then drops each § and the one
        // character after it.
        host.clear();
        host.run(line);
        return String.join("\n", host.output()).replaceAll("§.", "");
    }

    /** The filter that refused Steve's message, or "passed" when it reached chat. */
    private String filter(String message) {
        String out = run("chat Steve " + message);
        Matcher alert = ALERT.matcher(out);
        // An alert wins first, then Steve's message showing in chat means it passed, and otherwise
        // the whole output is returned so a failed assertEquals shows what was printed.
        return alert.find() ? alert.group(1) : out.contains("<Steve> " + message) ? "passed" : out;
    }

    @Test
    void filtersAndTheirEdges() {
        // Anti-spam is off here because this test sends many messages in a row, which could
        // otherwise trip the spam filter before the filter under test.
        start("automod.anti-spam.enabled", false,
                "automod.anti-link.whitelisted-domains", List.of("example.com", "discord.gg"),
                "automod.anti-swear.enabled", true,
                "automod.anti-swear.blocked-words", List.of("ass"),
                "automod.anti-swear.whitelisted-words", List.of("class"),
                "automod.anti-caps.enabled", true,
                "automod.anti-flood.enabled", true,
                "automod.anti-unicode.enabled", true);
        assertEquals("link", filter("see https://evil.com now"));
        assertEquals("passed", filter("rules at example.com/rules"));
        assertEquals("advertising", filter("join 198.51.100.7:25565"));
        assertEquals("advertising", filter("come to play.hub.mc"));
        // discord.gg is whitelisted, yet a bare invite to it is still expected to be reported as
        // advertising rather than passing.
        assertEquals("advertising", filter("discord.gg/abc"));
        assertEquals("swear", filter("you ass"));
        // While whole-word matching is in effect, "ass" inside "grass" is not caught, and "class"
        // is on the whitelist as well.
        assertEquals("passed", filter("classic grass"));
        assertEquals("caps", filter("HELLO THERE"));
        assertEquals("passed", filter("HELLO there"));
        // The all-capital "HI!!" must pass, so the caps check cannot fire on every fully
        // upper-case message.
        assertEquals("passed", filter("HI!!"));
        // Seven repeated o's trip the flood check while five pass, so its limit lies between those
        // two run lengths.
        assertEquals("flood", filter("nooooooo"));
        assertEquals("passed", filter("nooooo"));
        // A letter carrying three combining marks and Cyrillic text both count as unicode, while a
        // precomposed accented Latin letter passes.
        assertEquals("unicode", filter("ok a\u0301\u0302\u0303"));
        assertEquals("unicode", filter("привет"));
        assertEquals("passed", filter("héllo"));

        set("automod.anti-swear.whole-word-only", false);
        // With whole-word-only off the substring match now catches "grass", yet "first class"
        // still passes, so the whitelisted word shields the match inside it.
        assertEquals("swear", filter("grass"));
        assertEquals("passed", filter("first class"));

        // The bypass permission is granted while Steve is online, and the same link refused
        // earlier now reaches chat.
        host.run("perm Steve belrirex.automod.bypass");
        assertEquals("passed", filter("see https://evil.com now"));
    }

    /** Too many messages or duplicates in the window; quit forgets the history. */
    @Test
    void spamAndQuit() {
        // Traced: two "hi" pass, the third exceeds max-duplicates 2; "one" passes and "two" is
        // then refused because the message count in the window is over max-messages 3.
        start("automod.anti-spam.max-messages", 3, "automod.anti-spam.max-duplicates", 2);
        assertEquals("passed", filter("hi"));
        assertEquals("passed", filter("hi"));
        assertEquals("spam", filter("hi"));
        assertEquals("passed", filter("one"));
        assertEquals("spam", filter("two"));
        // Quitting and rejoining must wipe Steve's message history, so "two" passes again.
        host.run("quit Steve");
        host.run("join Steve 203.0.113.7");
        assertEquals("passed", filter("two"));
    }

    @Test
    void actions() {
        start();
        // With no extra settings the default anti-link action tells Steve the message was blocked
        // and shows staff the message text.
        String out = run("chat Steve https://evil.com");
        assertTrue(out.contains("[Steve] [BelriRex] Your message was blocked by AutoMod."), out);
        assertTrue(out.contains("[Mod] [BelriRex] AutoMod blocked link from Steve: https://evil.com"), out);

        set("automod.anti-link.action", "kick");
        run("chat Steve https://evil.com");
        // The kick is awaited rather than read from run's return value, and Steve rejoins because
        // the kick removed him.
        host.await("[kick Steve] §c§lKicked by AutoMod");
        host.run("join Steve 203.0.113.7");

        set("automod.anti-link.action", "MUTE");
        assertTrue(run("chat Steve https://evil.com").contains("[Steve] [BelriRex] You have been muted by AutoMod."));
        assertTrue(run("chat Steve hello").contains("You are permanently muted."));
        host.run("/belrirex unmute Steve");

        set("automod.anti-link.action", "TEMPMUTE");
        assertTrue(run("chat Steve https://evil.com").contains("temporarily muted by AutoMod for 10m."));
        // The mute is 10m, and a chat moments later shows 9m, the whole minutes left once a few
        // seconds have passed.
        assertTrue(run("chat Steve hello").contains("You are muted. Time remaining: 9m"));
        host.run("/belrirex unmute Steve");

        set("automod.anti-link.action", "nonsense");
        // An unknown action name still blocks the message with the plain blocked notice.
        assertTrue(run("chat Steve https://evil.com").contains("Your message was blocked by AutoMod."));

        set("automod.anti-link.action", "WARN");
        // Each WARN adds a warning: the first is only recorded, the second kicks at 2/3 and the
        // third bans permanently, so the final join is refused.
        assertTrue(run("chat Steve https://evil.com").contains("This has been recorded as a warning."));
        run("chat Steve https://evil.com");
        host.await("[kick Steve] §c§l[WARNING 2/3]");
        host.run("join Steve 203.0.113.7");
        run("chat Steve https://evil.com");
        host.await("[kick Steve] §4§l[PERMANENTLY BANNED]");
        assertTrue(run("join Steve 203.0.113.7").contains("[refused Steve] KICK_BANNED"));
    }
}
