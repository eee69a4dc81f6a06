package com.belrirex.folia.webhook;

import com.belrirex.folia.api.IPCheckResult;

/**
 * One queued webhook event. Each constructor fills the fields its event type uses and leaves the
 * rest null, false or zero; the embed builder reads them per type.
 */
public class WebhookPayload {

    /**
     * The four connection events have their own config toggles and embed settings; the
     * moderation events and REPORT are gated only by the global webhook switch.
     */
    public enum EventType {
        /**
         * Each constant's lower-case name is its config key, so renaming a constant moves its
         * config section.
         */
        DENIED, ACCEPTED, WHITELISTED, ERROR, BAN, UNBAN, MUTE, KICK, WARN, REPORT;

        /** Lower-case key used under discord-webhook.embeds.<key>, e.g. "denied". */
        public String getKey() {
            // For example, WHITELISTED gives "whitelisted".
            return name().toLowerCase();
        }
    }

    private final EventType type;
    private final String playerName;
    private final String uuid;
    private final String ipAddress;
    private final IPCheckResult result;
    private final String error;
    private final String reason;
    private final String issuer;
    private final boolean temporary;
    private final long expiresAt;
    private final int warningCount;
    private final String targetName;
    /**
     * Set when the payload is built. The embed then shows when the event happened, even if the
     * queue or rate limiting delays delivery.
     */
    private final long timestamp = System.currentTimeMillis();

    /**
     * All public constructors end here. Fields a type does not use stay null, false or 0.
     */
    private WebhookPayload(EventType type, String playerName, String uuid, String ipAddress, IPCheckResult result,
                           String error, String reason, String issuer, boolean temporary, long expiresAt,
                           int warningCount, String targetName) {
        this.type = type;
        this.playerName = playerName;
        this.uuid = uuid;
        this.ipAddress = ipAddress;
        this.result = result;
        this.error = error;
        this.reason = reason;
        this.issuer = issuer;
        this.temporary = temporary;
        this.expiresAt = expiresAt;
        this.warningCount = warningCount;
        this.targetName = targetName;
    }

    /** Denied and accepted connections, with the API's IP check result. */
    public WebhookPayload(EventType type, String playerName, String uuid, String ipAddress, IPCheckResult result) {
        // The IP check result is stored. Error, moderation and report fields stay empty.
        this(type, playerName, uuid, ipAddress, result, null, null, null, false, 0, 0, null);
    }

    /** Whitelisted players that bypassed the IP check. */
    public WebhookPayload(EventType type, String playerName, String uuid, String ipAddress) {
        this(type, playerName, uuid, ipAddress, null, null, null, null, false, 0, 0, null);
    }

    /** API errors during the IP check. */
    public WebhookPayload(EventType type, String playerName, String uuid, String ipAddress, String error) {
        // Same parameter types as the report constructor minus its boolean, which is why that one
        // takes the extra flag.
        this(type, playerName, uuid, ipAddress, null, error, null, null, false, 0, 0, null);
    }

    /** Ban, unban and kick events. expiresAt is epoch milliseconds, used only when temporary. */
    public WebhookPayload(EventType type, String playerName, String uuid, String reason, String issuer,
                          boolean temporary, long expiresAt) {
        // Warning count is 0 because bans, unbans and kicks carry none.
        this(type, playerName, uuid, reason, issuer, temporary, expiresAt, 0);
    }

    /** Moderation events with every field, as mutes use it. */
    public WebhookPayload(EventType type, String playerName, String uuid, String reason, String issuer,
                          boolean temporary, long expiresAt, int warningCount) {
        // The connection fields (IP, result, error) and the report target stay null.
        this(type, playerName, uuid, null, null, null, reason, issuer, temporary, expiresAt, warningCount, null);
    }

    /** Warnings, with the player's warning count after this one. */
    public WebhookPayload(EventType type, String playerName, String uuid, String reason, String issuer, int warningCount) {
        // Warnings are never temporary. The expires field is only built for BAN and MUTE anyway.
        this(type, playerName, uuid, reason, issuer, false, 0, warningCount);
    }

    /**
     * Player reports: playerName is the reporter and targetName the reported player. The flag
     * only tells this constructor apart from the error one.
     */
    public WebhookPayload(EventType type, String reporterName, String reportedName, String reason, boolean report) {
        // The uuid stays null. REPORT embeds add no UUID field, so nothing shows "Unknown" for it.
        // The flag's value is not stored.
        this(type, reporterName, null, null, null, null, reason, null, false, 0, 0, reportedName);
    }

    public EventType getType() { return type; }
    public String getPlayerName() { return playerName; }
    public String getUuid() { return uuid; }
    public String getIpAddress() { return ipAddress; }
    public IPCheckResult getResult() { return result; }
    public String getError() { return error; }
    public String getReason() { return reason; }
    public String getIssuer() { return issuer; }
    public boolean isTemporary() { return temporary; }
    public long getExpiresAt() { return expiresAt; }
    public int getWarningCount() { return warningCount; }
    public String getTargetName() { return targetName; }
    public long getTimestamp() { return timestamp; }
}
