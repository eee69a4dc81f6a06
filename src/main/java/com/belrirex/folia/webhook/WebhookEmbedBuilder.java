/*
 * Turns one WebhookPayload into the JSON body Discord expects from a webhook. buildPayload reads
 * the title, emoji, colour, footer and thumbnail from config under the event type's key, adds a
 * one-line description from describe, then picks one of three field groups by event type. Every
 * field passes through addField, which checks its show-<field> toggle, fills empty values with
 * "Unknown" and cuts them to Discord's length limit. No state is kept between calls beyond the
 * config reference.
 */
package com.belrirex.folia.webhook;

import com.belrirex.folia.api.IPCheckResult;
import com.belrirex.folia.config.ConfigManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the Discord webhook body for a payload: one embed with the configured title, emoji,
 * colour, footer and thumbnail of its event type, and the data fields that are switched on under
 * discord-webhook.data-fields (show-<field>, all on by default).
 */
public class WebhookEmbedBuilder {
    /** Discord rejects field values longer than this. */
    private static final int MAX_FIELD_LENGTH = 1024;

    private final ConfigManager config;

    public WebhookEmbedBuilder(ConfigManager config) {
        this.config = config;
    }

    /**
     * Returns {"embeds":[embed]}. Config is read on every call, so a reload applies to the next
     * payload.
     */
    public JsonObject buildPayload(WebhookPayload payload) {
        // The lower-case type name, such as "ban" or "denied", keys every config lookup below.
        String key = payload.getType().getKey();

        JsonObject embed = new JsonObject();
        String emoji = config.getWebhookEmbedEmoji(key);
        String title = config.getWebhookEmbedTitle(key);
        if (emoji != null && !emoji.isEmpty()) {
            // A bare name such as "x" is a Discord shortcode and gets its colons; anything else
            // (a Unicode emoji, ":x:") is used as given.
            title = (emoji.matches("\\w+") ? ":" + emoji + ":" : emoji) + " " + title;
        }
        embed.addProperty("title", title);
        embed.addProperty("color", config.getWebhookEmbedColor(key));

        // describe returns null for the four connection events and for UNBAN-less cases it does
        // not know, so those embeds carry no description property at all.
        String description = describe(payload);
        if (description != null) {
            embed.addProperty("description", description);
        }

        JsonArray fields = new JsonArray();
        // The default branch covers BAN, UNBAN, MUTE, KICK and WARN; adding an event type to the
        // enum without a branch here gives it the moderation fields.
        switch (payload.getType()) {
            case DENIED, ACCEPTED, WHITELISTED, ERROR -> addConnectionFields(fields, payload);
            case REPORT -> {
                addField(fields, "reporter", "Reporter", payload.getPlayerName(), true);
                addField(fields, "reported", "Reported Player", payload.getTargetName(), true);
                addField(fields, "reason", "Reason", payload.getReason(), false);
            }
            default -> addModerationFields(fields, payload);
        }
        embed.add("fields", fields);

        // An empty footer or thumbnail is left out entirely instead of being sent as an empty
        // object.
        String footer = config.getWebhookEmbedFooter(key);
        if (footer != null && !footer.isEmpty()) {
            JsonObject footerObject = new JsonObject();
            footerObject.addProperty("text", footer);
            embed.add("footer", footerObject);
        }

        String thumbnail = config.getWebhookEmbedThumbnail(key);
        if (thumbnail != null && !thumbnail.isEmpty()) {
            JsonObject thumbnailObject = new JsonObject();
            thumbnailObject.addProperty("url", thumbnail);
            embed.add("thumbnail", thumbnailObject);
        }

        // The timestamp shares the show-<field> toggles with the data fields and uses the
        // payload's creation time, so a queued payload shows when the event happened, not when it
        // was sent.
        if (config.shouldShowWebhookField("timestamp")) {
            embed.addProperty("timestamp", Instant.ofEpochMilli(payload.getTimestamp()).toString());
        }

        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject body = new JsonObject();
        body.add("embeds", embeds);
        return body;
    }

    /**
     * Player, UUID and IP fields always go through addField; WHITELISTED and ERROR payloads have
     * no check result, so for them the geo and flag fields are left out rather than shown as
     * "Unknown".
     */
    private void addConnectionFields(JsonArray fields, WebhookPayload payload) {
        addField(fields, "player-name", "Player", payload.getPlayerName(), true);
        addField(fields, "uuid", "UUID", payload.getUuid(), true);
        addField(fields, "ip-address", "IP Address", payload.getIpAddress(), true);

        IPCheckResult result = payload.getResult();
        if (result != null) {
            String country = result.getCountry();
            // With the code "DE" the country "Germany" becomes "Germany (DE)"; without a code the
            // name is used alone.
            if (result.getCountryCode() != null && !result.getCountryCode().isEmpty()) {
                country = country + " (" + result.getCountryCode() + ")";
            }
            addField(fields, "country", "Country", country, true);
            addField(fields, "city", "City", result.getCity(), true);
            addField(fields, "company", "Company", result.getCompany(), true);
            addField(fields, "risk-level", "Risk Level", result.getRiskLevel(), true);

            // Flags keep this fixed order, so a VPN that is also a datacenter reads "VPN,
            // Datacenter"; none set gives "None".
            List<String> flags = new ArrayList<>();
            if (result.isVPN()) flags.add("VPN");
            if (result.isProxy()) flags.add("Proxy");
            if (result.isTor()) flags.add("Tor");
            if (result.isDatacenter()) flags.add("Datacenter");
            if (result.isBogon()) flags.add("Bogon");
            if (result.isMobile()) flags.add("Mobile");
            addField(fields, "flags", "Flags", flags.isEmpty() ? "None" : String.join(", ", flags), true);
        }

        // Only payloads built with the error constructor carry an error, so this field appears
        // only for them.
        if (payload.getError() != null) {
            addField(fields, "error", "Error", payload.getError(), false);
        }
    }

    private void addModerationFields(JsonArray fields, WebhookPayload payload) {
        addField(fields, "player-name", "Player", payload.getPlayerName(), true);
        addField(fields, "uuid", "UUID", payload.getUuid(), true);
        addField(fields, "issuer", "Issued By", payload.getIssuer(), true);
        addField(fields, "reason", "Reason", payload.getReason(), false);

        WebhookPayload.EventType type = payload.getType();
        // Only BAN and MUTE get an Expires field. A temporary payload with expiresAt 90000 becomes
        // "<t:90:f>"; one that is not temporary, or has expiresAt 0, reads "Permanent".
        if (type == WebhookPayload.EventType.BAN || type == WebhookPayload.EventType.MUTE) {
            // Discord renders <t:seconds:f> as a date in the reader's own time zone.
            String expires = payload.isTemporary() && payload.getExpiresAt() > 0
                    ? "<t:" + payload.getExpiresAt() / 1000 + ":f>"
                    : "Permanent";
            addField(fields, "expires", "Expires", expires, true);
        }
        // The count is written as text, so a count of 0 shows "0" rather than "Unknown".
        if (type == WebhookPayload.EventType.WARN) {
            addField(fields, "warnings", "Warnings", String.valueOf(payload.getWarningCount()), true);
        }
    }

    /** One line saying what happened, for the events whose title does not. */
    private String describe(WebhookPayload payload) {
        String verb = switch (payload.getType()) {
            case BAN -> payload.isTemporary() ? "temporarily banned" : "banned";
            case UNBAN -> "unbanned";
            case MUTE -> payload.isTemporary() ? "temporarily muted" : "muted";
            case KICK -> "kicked";
            case WARN -> "warned";
            default -> null;
        };
        if (verb != null) {
            // With issuer "Mod" this gives "**PlayerA** was temporarily banned by **Mod**"; a null
            // issuer drops the "by" part.
            return "**" + payload.getPlayerName() + "** was " + verb
                    + (payload.getIssuer() != null ? " by **" + payload.getIssuer() + "**" : "");
        }
        if (payload.getType() == WebhookPayload.EventType.REPORT) {
            return "**" + payload.getPlayerName() + "** reported **" + payload.getTargetName() + "**";
        }
        return null;
    }

    /** Cuts a field value to Discord's limit, ending it with "..." when it is cut. */
    public static String truncateField(String text) {
        // A 1500-character value keeps its first 1021 characters plus "...", exactly 1024 in all;
        // null must not reach this method, which addField ensures.
        return text.length() > MAX_FIELD_LENGTH ? text.substring(0, MAX_FIELD_LENGTH - 3) + "..." : text;
    }

    /** Adds the field unless show-<field> is off; an empty value is shown as "Unknown". */
    private void addField(JsonArray fields, String field, String name, String value, boolean inline) {
        // The toggle is checked first, so a hidden field is skipped whatever its value.
        if (!config.shouldShowWebhookField(field)) {
            return;
        }
        String text = value == null || value.isEmpty() ? "Unknown" : value;
        JsonObject object = new JsonObject();
        object.addProperty("name", name);
        object.addProperty("value", truncateField(text));
        // Inline fields may sit side by side in Discord; reason and error pass false to take a
        // full row.
        object.addProperty("inline", inline);
        fields.add(object);
    }
}
