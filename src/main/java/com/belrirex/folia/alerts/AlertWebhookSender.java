package com.belrirex.folia.alerts;

import com.belrirex.folia.config.ConfigManager;
import com.belrirex.folia.webhook.WebhookEmbedBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

/**
 * Posts moderation alerts to the alerts webhook (alerts.discord-webhook), separate from the
 * connection webhook. Each alert is one embed titled with the alert type's display name and
 * coloured with its embed colour.
 */
public class AlertWebhookSender {
    private final ConfigManager config;
    private final Logger logger;

    public AlertWebhookSender(ConfigManager config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    /**
     * Does nothing unless the alerts webhook is enabled and has a URL. The POST runs off the
     * caller's thread, which may be a chat or region thread; a failure is only logged.
     */
    public void sendAlert(AlertType type, String playerName, String executor, String details) {
        if (!config.isAlertsWebhookEnabled()) return;
        String webhookUrl = config.getAlertsWebhookUrl();
        // An empty URL counts as unset, so turning the webhook on without an address sends nothing
        // and logs nothing.
        if (webhookUrl == null || webhookUrl.isEmpty()) return;

        JsonObject embed = new JsonObject();
        embed.addProperty("title", type.getDisplayName());
        embed.addProperty("color", type.getEmbedColor());
        JsonArray fields = new JsonArray();
        addField(fields, "Player", playerName);
        addField(fields, "By", executor);
        addField(fields, "Details", details);
        embed.add("fields", fields);
        JsonObject footer = new JsonObject();
        footer.addProperty("text", "BelriRex Alerts");
        embed.add("footer", footer);
        // Instant.toString gives ISO-8601 in UTC, the form Discord reads as an embed timestamp. It
        // is taken when the alert is built, not when the POST runs.
        embed.addProperty("timestamp", Instant.now().toString());

        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject body = new JsonObject();
        body.add("embeds", embeds);
        String json = body.toString();

        post(webhookUrl, json, config.getWebhookTimeout(), logger, "[Alerts] Alert");
    }

    /**
     * POSTs the body off the caller's thread, which may be a chat or region thread; a failure or a
     * non-2xx status is only logged, under the given label such as "[Alerts] Alert".
     */
    public static void post(String webhookUrl, String json, int timeoutMs, Logger logger, String label) {
        // runAsync without an executor runs on the common ForkJoinPool, so slow webhooks share
        // those threads with other common-pool work.
        CompletableFuture.runAsync(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(webhookUrl).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(timeoutMs);
                conn.setReadTimeout(timeoutMs);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("User-Agent", "BelriRex-Webhook/1.3.8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(json.getBytes(StandardCharsets.UTF_8));
                }
                // getResponseCode sends the request and waits for the answer, bounded by the read
                // timeout. The response body is never read.
                int responseCode = conn.getResponseCode();
                conn.disconnect();
                if (responseCode < 200 || responseCode >= 300) {
                    logger.warning(label + " webhook returned status " + responseCode);
                }
            } catch (Exception e) {
                // Every exception ends here, including a malformed URL or a timeout. The message
                // may be null and is then logged as "null".
                logger.warning(label + " webhook failed: " + e.getMessage());
            }
        });
    }

    /** Null or empty values are left out; Discord refuses empty field values. */
    private void addField(JsonArray fields, String name, String value) {
        if (value == null || value.isEmpty()) return;
        JsonObject field = new JsonObject();
        field.addProperty("name", name);
        field.addProperty("value", WebhookEmbedBuilder.truncateField(value));
        // Player and By sit side by side, and Details takes a full-width row of its own.
        field.addProperty("inline", !name.equals("Details"));
        fields.add(field);
    }
}
