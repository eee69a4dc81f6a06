package com.belrirex.folia.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ConsoleHost;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ApiStandIn;
import standin.DiscordReceiver;
import standin.DiscordReceiver.Post;

/** Discord webhooks through the console host, posted to the receiver stand-in. */
class WebhookJobsTest {
    @TempDir File dir;
    private ApiStandIn api;
    private DiscordReceiver discord;
    private ConsoleHost host;

    @BeforeEach
    void startApi() throws Exception {
        api = new ApiStandIn(0, "key", Path.of("stubs/standin/ips.txt"));
        api.start();
        System.setProperty("belrirex.api.url", "http://127.0.0.1:" + api.getPort());
    }

    @AfterEach
    void stopAll() {
        api.stop();
        discord.stop();
    }

    /** Starts a receiver answering its first posts with failStatus. */
    private String receiver(int failCount, int failStatus, int retryAfter) throws Exception {
        if (discord != null) discord.stop();
        discord = new DiscordReceiver(0).failFirst(failCount, failStatus, retryAfter);
        discord.start();
        return "http://127.0.0.1:" + discord.getPort() + "/api/webhooks/";
    }

    /** Starts a host with the webhook pointed at the receiver. */
    private ConsoleHost start(String name, Map<String, Object> config) {
        host = new ConsoleHost(new File(dir, name));
        host.config("auto-update.enabled", false);
        host.config("api-key", "key");
        host.config("api-retry.max-attempts", 1);
        host.config("discord-webhook.enabled", true);
        host.config("discord-webhook.url", "http://127.0.0.1:" + discord.getPort() + "/api/webhooks/1/main");
        // The startup check only accepts discord.com addresses; the receiver is on 127.0.0.1.
        host.config("discord-webhook.advanced.validate-url-on-startup", false);
        host.config("discord-webhook.retry.initial-delay", 100);
        host.config("discord-webhook.retry.max-delay", 200);
        config.forEach(host::config);
        host.enable();
        host.await("BelriRex has been enabled successfully!");
        return host;
    }

    @Test
    void connectionEmbedsFollowTogglesAndEmbedSettings() throws Exception {
        receiver(0, 0, -1);
        start("embeds", Map.of(
                "discord-webhook.events.accepted", true,
                "discord-webhook.events.whitelisted", false,
                "discord-webhook.embeds.denied.title", "Blocked",
                "discord-webhook.embeds.denied.emoji", "no_entry",
                "discord-webhook.embeds.denied.color", 255,
                "discord-webhook.embeds.denied.footer", "Server One",
                "discord-webhook.embeds.denied.thumbnail-url", "http://127.0.0.1/t.png",
                "discord-webhook.data-fields.show-city", false));
        host.run("/belrirex whitelist add ip 203.0.113.9");
        host.run("join Wendy 203.0.113.9");
        host.run("join Vic 203.0.113.20");
        host.run("join Steve 203.0.113.7");
        api.stop();
        host.run("join Erin 192.0.2.6");
        List<Post> posts = discord.await(3, 10_000);
        host.stop();

        assertEquals(3, discord.posts().size(), "whitelisted is off: " + posts);
        String denied = posts.get(0).body();
        assertTrue(denied.contains("\"title\":\":no_entry: Blocked\"") && denied.contains("\"color\":255"), denied);
        assertTrue(denied.contains("{\"text\":\"Server One\"}") && denied.contains("{\"url\":\"http://127.0.0.1/t.png\"}"), denied);
        assertTrue(denied.contains("\"value\":\"Vic\"") && denied.contains("\"value\":\"VPN\""), denied);
        String accepted = posts.get(1).body();
        assertTrue(accepted.contains(":white_check_mark: Connection Accepted") && accepted.contains("Example Residential ISP"), accepted);
        assertFalse(denied.contains("\"City\"") || accepted.contains("\"City\"") || accepted.contains("footer"), accepted);
        String error = posts.get(2).body();
        assertTrue(error.contains(":warning: API Error") && error.contains("API returned no result"), error);
    }

    @Test
    void failingReceiverIsRetriedOnlyWhenItMayBe() throws Exception {
        // 503 twice: delivered on the third post.
        receiver(2, 503, -1);
        start("503", Map.of());
        host.run("/belrirex whitelist add ip 203.0.113.9");
        host.run("join Wendy 203.0.113.9");
        List<Post> posts = discord.await(3, 10_000);
        host.await("Retry attempt 2 after status 503");
        host.stop();
        assertEquals(List.of(503, 503, 204), posts.stream().map(Post::status).toList());

        // 404: given up at once.
        receiver(1, 404, -1);
        start("404", Map.of());
        host.run("/belrirex whitelist add ip 203.0.113.9");
        host.run("join Wendy 203.0.113.9");
        host.await("Request failed with status 404");
        host.stop();
        assertEquals(1, discord.posts().size());

        // 429 with Retry-After: 1 s: the retry waits at least that long.
        receiver(1, 429, 1);
        start("429", Map.of());
        host.run("/belrirex whitelist add ip 203.0.113.9");
        host.run("join Wendy 203.0.113.9");
        posts = discord.await(2, 10_000);
        host.stop();
        assertEquals(List.of(429, 204), posts.stream().map(Post::status).toList());
        assertTrue(posts.get(1).receivedAt() - posts.get(0).receivedAt() >= 1000, posts.toString());

        // 503 throughout, one second between retries: stop ends the retries when its wait runs out.
        receiver(20, 503, -1);
        start("stop", Map.of("discord-webhook.retry.max-attempts", 10,
                "discord-webhook.retry.initial-delay", 1000, "discord-webhook.retry.max-delay", 1000));
        host.run("/belrirex whitelist add ip 203.0.113.9");
        host.run("join Wendy 203.0.113.9");
        host.stop();
        int sent = discord.posts().size();
        Thread.sleep(1500);
        assertEquals(sent, discord.posts().size(), discord.posts().toString());
    }

    @Test
    void burstIsSpacedByRateLimitAndStopDeliversTheQueue() throws Exception {
        receiver(0, 0, -1);
        start("burst", Map.of(
                "discord-webhook.rate-limit.max-per-second", 2,
                "discord-webhook.rate-limit.burst-limit", 1));
        host.run("/belrirex whitelist add ip 203.0.113.9");
        for (String name : List.of("Ann", "Ben", "Cat", "Dan")) {
            host.run("join " + name + " 203.0.113.9");
        }
        // Four posts at two a second take 1.5 s; stop must wait for them.
        host.stop();
        List<Post> posts = discord.posts();
        assertEquals(4, posts.size(), posts.toString());
        for (int i = 1; i < posts.size(); i++) {
            assertTrue(posts.get(i).receivedAt() - posts.get(i - 1).receivedAt() >= 400, posts.toString());
        }
    }

    @Test
    void moderationAlertsAndReportsReachTheirWebhooks() throws Exception {
        String base = receiver(0, 0, -1);
        start("alerts", Map.of(
                "discord-webhook.enabled", false,
                "automod.enabled", true,
                "alerts.discord-webhook.enabled", true,
                "alerts.discord-webhook.url", base + "2/alerts",
                "reports.discord-webhook.enabled", true,
                "reports.discord-webhook.url", base + "3/reports",
                "reports.discord-webhook.mention-role-id", "4242"));
        host.run("join Steve 203.0.113.7");
        host.run("join Alex 203.0.113.8");
        host.run("join Bob 203.0.113.10");
        host.run("/belrirex warn Steve spamming");
        host.run("/belrirex mute Steve spamming");
        host.run("chat Alex visit https://evil.example/free now");
        host.run("as Steve /report Alex hacking");
        host.run("/belrirex ban Bob griefing");
        List<Post> posts = discord.await(5, 10_000);
        host.stop();

        List<String> alerts = posts.stream().filter(p -> p.path().endsWith("/alerts")).map(Post::body).toList();
        for (String title : List.of("Warned", "Muted", "Link Blocked", "Banned")) {
            assertTrue(alerts.stream().anyMatch(b -> b.contains("\"title\":\"" + title + "\"")), title + " in " + alerts);
        }
        List<String> reports = posts.stream().filter(p -> p.path().endsWith("/reports")).map(Post::body).toList();
        assertEquals(1, reports.size(), posts.toString());
        assertTrue(reports.get(0).contains("\"content\":\"<@&4242>\"") && reports.get(0).contains("hacking"), reports.get(0));
    }
}
