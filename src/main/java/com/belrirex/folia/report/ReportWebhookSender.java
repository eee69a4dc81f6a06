package com.belrirex.folia.report;

import com.belrirex.folia.alerts.AlertWebhookSender;
import com.belrirex.folia.config.ConfigManager;
import com.belrirex.folia.webhook.WebhookEmbedBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.logging.Logger;

/**
 * Posts player reports to the reports webhook (reports.discord-webhook), mentioning the staff
 * role in mention-role-id when one is set.
 */
public class ReportWebhookSender {
    /** Orange, the colour of the AutoMod alerts. */
    private static final int REPORT_COLOR = 0xE67E22;

    private final ConfigManager config;
    private final Logger logger;

    public ReportWebhookSender(ConfigManager config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    /**
     * Does nothing unless the reports webhook is enabled and has a URL. The POST runs off the
     * caller's thread; a failure is only logged.
     */
    public void sendReport(String reporterName, String targetName, String reason) {
        if (!config.isReportWebhookEnabled()) return;
        String webhookUrl = config.getReportWebhookUrl();
        if (webhookUrl == null || webhookUrl.isEmpty()) return;

        // Without a role id the body carries no content, only the embed.
        JsonObject body = new JsonObject();
        String roleId = config.getReportMentionRoleId();
        if (roleId != null && !roleId.isEmpty()) {
            // <@&id> is Discord's role mention; it pings the role only from the message content.
            body.addProperty("content", "<@&" + roleId + ">");
        }

        JsonObject embed = new JsonObject();
        embed.addProperty("title", "New Player Report");
        // Discord takes the colour as one RGB integer; 0xE67E22 is 15105570 in decimal.
        embed.addProperty("color", REPORT_COLOR);
        JsonArray fields = new JsonArray();
        // Reporter and target are inline so they share a row; Reason takes a full row of its own.
        addField(fields, "Reporter", reporterName, true);
        addField(fields, "Reported Player", targetName, true);
        addField(fields, "Reason", reason, false);
        embed.add("fields", fields);
        JsonObject footer = new JsonObject();
        footer.addProperty("text", "BelriRex Reports");
        embed.add("footer", footer);
        // Instant.toString gives ISO-8601 in UTC, the form Discord reads as an embed timestamp.
        embed.addProperty("timestamp", Instant.now().toString());

        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        body.add("embeds", embeds);
        String json = body.toString();

        // This uses the general webhook timeout, not a setting of its own.
        AlertWebhookSender.post(webhookUrl, json, config.getWebhookTimeout(), logger, "[Reports] Report");
    }

    /** Discord refuses empty field values, so a missing value reads "Unknown". */
    private void addField(JsonArray fields, String name, String value, boolean inline) {
        String text = value == null || value.isEmpty() ? "Unknown" : value;
        JsonObject field = new JsonObject();
        field.addProperty("name", name);
        // Truncation runs after the empty check, so an over-long value is cut short, never
        // replaced by "Unknown".
        field.addProperty("value", WebhookEmbedBuilder.truncateField(text));
        field.addProperty("inline", inline);
        fields.add(field);
    }
}
