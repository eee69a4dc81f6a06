/*
 * Wraps the plugin's Bukkit FileConfiguration and turns config.yml keys into typed settings for
 * the rest of the plugin. loadConfig must run first: it writes the bundled file if absent, stores
 * the loaded configuration in the config field and runs migrateConfig, which adds keys introduced
 * by later config versions and saves. Most getters read that field at call time with a hard-coded
 * default for a missing key, and many pass the result through ConfigValidator, DurationUtils or
 * AutoModAction.fromString. reloadConfig swaps in a freshly read configuration without migrating,
 * so later getter calls see the new values.
 */
package com.belrirex.folia.config;

import com.belrirex.folia.BelriRexPlugin;
import com.belrirex.folia.automod.AutoModAction;
import com.belrirex.folia.util.ConfigValidator;
import com.belrirex.folia.util.DurationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    /**
     * Owning plugin; it supplies the disk load and save calls and the logger used for the messages
     * here.
     */
    private final BelriRexPlugin plugin;
    /**
     * Null until loadConfig assigns it, so any getter called earlier throws NullPointerException.
     * loadConfig and reloadConfig replace the reference, while migrateConfig sets keys on the
     * current object before saving.
     */
    private FileConfiguration config;

    public ConfigManager(BelriRexPlugin plugin) {
        this.plugin = plugin;
    }

    public void loadConfig() {
        try {
            // saveDefaultConfig runs first so the file exists on disk before getConfig reads it
            // and before migrateConfig saves back into it; migrateConfig in turn needs the field
            // already assigned.
            plugin.saveDefaultConfig();
            config = plugin.getConfig();
            migrateConfig();
        } catch (Exception e) {
            // Check if this is a SnakeYAML-related error (common on MC 1.8-1.12)
            if (e instanceof NullPointerException || (e.getCause() != null && e.getCause() instanceof NullPointerException)) {
                // A NullPointerException thrown directly, or wrapped exactly one level as the
                // cause, gets one retry; one nested deeper falls through to the severe branch
                // instead.
                plugin.getLogger().warning("Config loading encountered a SnakeYAML compatibility issue (common on MC 1.8-1.12).");
                plugin.getLogger().warning("Attempting fallback config load...");
                try {
                    // Retry with plugin.reloadConfig() as fallback
                    plugin.saveDefaultConfig();
                    // The retry forces a fresh read from disk and skips migrateConfig, so a config
                    // recovered this way keeps its old config-version and gains no new keys until
                    // a later loadConfig gets through.
                    plugin.reloadConfig();
                    config = plugin.getConfig();
                    plugin.getLogger().info("Fallback config load successful.");
                } catch (Exception fallbackError) {
                    // If the retry also fails, the field keeps its last assigned value, which is
                    // null when getConfig never returned, so later getters will throw.
                    plugin.getLogger().severe("Failed to load config even with fallback: " + fallbackError.getMessage());
                    plugin.getLogger().severe("Please update your server or check your config.yml for syntax errors.");
                }
            } else {
                // Other failures get no retry; the field likewise keeps its last assigned value.
                plugin.getLogger().severe("Failed to load config: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-reads config.yml and repoints the field; unlike loadConfig it neither writes the default
     * file nor runs migrateConfig.
     */
    public void reloadConfig() {
        try {
            plugin.reloadConfig();
            config = plugin.getConfig();
        } catch (Exception e) {
            // Handle SnakeYAML compatibility issues gracefully
            if (e instanceof NullPointerException || (e.getCause() != null && e.getCause() instanceof NullPointerException)) {
                // The field is assigned only after plugin.getConfig returns, so when the reload
                // throws it still points at the previous configuration object, matching the logged
                // message.
                plugin.getLogger().warning("Config reload encountered a SnakeYAML compatibility issue.");
                plugin.getLogger().warning("Keeping previous config values.");
            } else {
                // Other failures also leave the field on the previous object; only the logging
                // differs.
                plugin.getLogger().severe("Failed to reload config: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    // API Settings
    public String getApiKey() {
        // A missing key yields this placeholder text rather than null or empty, so code checking
        // for an unset key has to compare against that exact string.
        return config.getString("api-key", "YOUR_API_KEY_HERE");
    }

    public int getConnectTimeout() {
        // The raw value, or 15000 if missing, goes to ConfigValidator together with 15000 as the
        // value it may return instead; the read timeout follows the same pattern.
        return ConfigValidator.validateTimeout(config.getInt("api-timeout.connect", 15000), 15000);
    }

    public int getReadTimeout() {
        return ConfigValidator.validateTimeout(config.getInt("api-timeout.read", 15000), 15000);
    }
    
    // Retry Settings
    public int getRetryMaxAttempts() {
        // Single-argument validator: unlike the delay getters no fallback is passed, so the value
        // used on rejection is decided inside ConfigValidator.
        return ConfigValidator.validateRetryMaxAttempts(config.getInt("api-retry.max-attempts", 3));
    }

    public int getRetryInitialDelay() {
        // Initial and max delays are validated separately, so nothing here ties initial-delay to
        // max-delay.
        return ConfigValidator.validateRetryDelay(config.getInt("api-retry.initial-delay", 1000), 1000);
    }

    public int getRetryMaxDelay() {
        return ConfigValidator.validateRetryDelay(config.getInt("api-retry.max-delay", 5000), 5000);
    }

    public double getRetryMultiplier() {
        // getDouble also accepts a whole number in the file, e.g. multiplier: 3 reads as 3.0
        // before validation.
        return ConfigValidator.validateRetryMultiplier(config.getDouble("api-retry.multiplier", 2.0));
    }

    // Detection Settings
    public boolean isCheckEnabled() {
        // A key that is present but holds a non-boolean value, such as quoted text, also gives the
        // default.
        return config.getBoolean("enable-ip-check", true);
    }

    public boolean shouldBlockVPN() {
        return config.getBoolean("block-vpn", true);
    }

    public boolean shouldBlockProxy() {
        return config.getBoolean("block-proxy", true);
    }

    public boolean shouldBlockDatacenter() {
        return config.getBoolean("block-datacenter", false);
    }

    public boolean shouldBlockBogon() {
        return config.getBoolean("block-bogon", true);
    }

    public boolean shouldBlockTor() {
        return config.getBoolean("block-tor", true);
    }

    // Risk Level Settings
    public boolean isRiskLevelBlockingEnabled() {
        return config.getBoolean("enable-risk-level-blocking", false);
    }

    public String getBlockedRiskLevel() {
        // Callers receive whatever ConfigValidator returns for the raw string, HIGH when the key
        // is missing.
        return ConfigValidator.validateRiskLevel(config.getString("blocked-risk-level", "HIGH"));
    }

    // Geo-blocking Settings
    public boolean isGeoBlockingEnabled() {
        return config.getBoolean("geo-blocking.enabled", false);
    }

    public String getGeoBlockingMode() {
        // The mode text, blacklist when missing, is passed through ConfigValidator before it is
        // returned.
        return ConfigValidator.validateGeoMode(config.getString("geo-blocking.mode", "blacklist"));
    }

    public List<String> getGeoBlockingCountries() {
        // No default argument: a missing or non-list key gives an empty list from Bukkit rather
        // than null.
        return config.getStringList("geo-blocking.countries");
    }

    // Messages
    public String getMessage(String path) {
        // Prefixes the messages section, then turns every ampersand into the section sign, e.g.
        // path denied holding &cBlocked returns §cBlocked; a missing key gives an empty string.
        return config.getString("messages." + path, "").replace("&", "§");
    }

    // Discord Webhook Settings
    public String getWebhookUrl() {
        // Empty string when unset, the same convention as the alert and report webhook URLs.
        return config.getString("discord-webhook.url", "");
    }

    public boolean isWebhookEnabled() {
        return config.getBoolean("discord-webhook.enabled", false);
    }

    public boolean shouldWebhookOnDenied() {
        // Per-event switches with their own defaults; isWebhookEventEnabled reads the same keys
        // with a default of false, so a missing denied key is true here but false there.
        return config.getBoolean("discord-webhook.events.denied", true);
    }

    public boolean shouldWebhookOnAccepted() {
        return config.getBoolean("discord-webhook.events.accepted", false);
    }

    public boolean shouldWebhookOnWhitelisted() {
        return config.getBoolean("discord-webhook.events.whitelisted", true);
    }

    public boolean shouldWebhookOnError() {
        return config.getBoolean("discord-webhook.events.error", true);
    }

    public int getWebhookTimeout() {
        // Same validator as the API timeouts, with 10000 as both the missing-key default and the
        // fallback.
        return ConfigValidator.validateTimeout(config.getInt("discord-webhook.timeout", 10000), 10000);
    }
    
    /**
     * Check if webhook retry is enabled.
     * @return true if retry is enabled
     */
    public boolean isWebhookRetryEnabled() {
        return config.getBoolean("discord-webhook.retry.enabled", true);
    }
    
    /**
     * Get webhook retry maximum attempts.
     * @return Max retry attempts
     */
    public int getWebhookRetryMaxAttempts() {
        // Uses a webhook-specific validator rather than validateRetryMaxAttempts.
        return ConfigValidator.validateWebhookRetryMaxAttempts(config.getInt("discord-webhook.retry.max-attempts", 3));
    }
    
    /**
     * Get webhook retry initial delay in milliseconds.
     * @return Initial delay in ms
     */
    public int getWebhookRetryInitialDelay() {
        return ConfigValidator.validateRetryDelay(config.getInt("discord-webhook.retry.initial-delay", 1000), 1000);
    }
    
    /**
     * Get webhook retry maximum delay in milliseconds.
     * @return Max delay in ms
     */
    public int getWebhookRetryMaxDelay() {
        // Default and fallback are 10000, twice the API max-delay default of 5000.
        return ConfigValidator.validateRetryDelay(config.getInt("discord-webhook.retry.max-delay", 10000), 10000);
    }
    
    /**
     * Get webhook retry multiplier for exponential backoff.
     * @return Multiplier value
     */
    public double getWebhookRetryMultiplier() {
        return ConfigValidator.validateRetryMultiplier(config.getDouble("discord-webhook.retry.multiplier", 2.0));
    }
    
    /**
     * Get webhook rate limit per second.
     * @return Max webhooks per second
     */
    public int getWebhookRateLimitPerSecond() {
        // Rate and burst limits are each validated by their own ConfigValidator method and are not
        // checked against each other here.
        return ConfigValidator.validateWebhookRateLimit(config.getInt("discord-webhook.rate-limit.max-per-second", 2));
    }
    
    /**
     * Get webhook burst limit.
     * @return Max burst count
     */
    public int getWebhookRateLimitBurst() {
        return ConfigValidator.validateWebhookBurstLimit(config.getInt("discord-webhook.rate-limit.burst-limit", 5));
    }
    
    /**
     * Check if a specific webhook data field should be shown.
     * @param field Field name
     * @return true if field should be shown
     */
    public boolean shouldShowWebhookField(String field) {
        // Builds the key as show- plus the field name, e.g. field ip reads
        // discord-webhook.data-fields.show-ip; a field with no key counts as shown.
        return config.getBoolean("discord-webhook.data-fields.show-" + field, true);
    }
    
    /**
     * Get the embed title for an event type, falling back to a built-in default.
     * 
     * @param eventType Event type (denied, accepted, whitelisted, error)
     * @return Configured or default title
     */
    public String getWebhookEmbedTitle(String eventType) {
        // The default is picked with a case-insensitive match, but the config path uses eventType
        // exactly as given, so Denied gets the built-in denied title yet reads
        // embeds.Denied.title, not embeds.denied.title.
        String defaultTitle = getDefaultEmbedTitle(eventType);
        return config.getString("discord-webhook.embeds." + eventType + ".title", defaultTitle);
    }
    
    public String getWebhookEmbedEmoji(String eventType) {
        // Same pattern as the title: the default is chosen case-insensitively, the key is read
        // case-sensitively.
        String defaultEmoji = getDefaultEmbedEmoji(eventType);
        return config.getString("discord-webhook.embeds." + eventType + ".emoji", defaultEmoji);
    }
    
    public int getWebhookEmbedColor(String eventType) {
        int defaultColor = getDefaultEmbedColor(eventType);
        // A color key that is present but not a number also falls back to the per-event default,
        // since getInt only converts numeric values.
        return config.getInt("discord-webhook.embeds." + eventType + ".color", defaultColor);
    }
    
    public String getWebhookEmbedFooter(String eventType) {
        // Footer and thumbnail have no per-event defaults; both give an empty string when unset.
        return config.getString("discord-webhook.embeds." + eventType + ".footer", "");
    }
    
    public String getWebhookEmbedThumbnail(String eventType) {
        return config.getString("discord-webhook.embeds." + eventType + ".thumbnail-url", "");
    }
    
    private String getDefaultEmbedTitle(String eventType) {
        // Lower-cases before matching, so any casing of the four known types maps to its title; a
        // null eventType throws NullPointerException here, which the public embed getters pass on.
        switch (eventType.toLowerCase()) {
            case "denied": return "Connection Denied";
            case "accepted": return "Connection Accepted";
            case "whitelisted": return "Whitelisted Player Joined";
            case "error": return "API Error";
            default: return "BelriRex Event";
        }
    }
    
    private String getDefaultEmbedEmoji(String eventType) {
        switch (eventType.toLowerCase()) {
            // Unknown types get an empty string rather than a name.
            case "denied": return "x";
            case "accepted": return "white_check_mark";
            case "whitelisted": return "white_circle";
            case "error": return "warning";
            default: return "";
        }
    }
    
    private int getDefaultEmbedColor(String eventType) {
        switch (eventType.toLowerCase()) {
            // Returned as-is when the per-event color key is missing or not numeric; any type
            // outside the four cases takes the last value.
            case "denied": return 15158332;
            case "accepted": return 3066993;
            case "whitelisted": return 16776960;
            case "error": return 15105570;
            default: return 7506394;
        }
    }
    
    /**
     * Check if webhook URL should be validated on startup.
     * @return true if URL should be validated
     */
    public boolean shouldValidateWebhookUrlOnStartup() {
        return config.getBoolean("discord-webhook.advanced.validate-url-on-startup", true);
    }
    
    /**
     * Check if webhook failures should be logged.
     * @return true if failures should be logged
     */
    public boolean shouldLogWebhookFailures() {
        return config.getBoolean("discord-webhook.advanced.log-failures", true);
    }
    
    /**
     * Check if webhook retries should be logged.
     * @return true if retries should be logged
     */
    public boolean shouldLogWebhookRetries() {
        return config.getBoolean("discord-webhook.advanced.log-retries", true);
    }
    
    /**
     * Get webhook queue size limit.
     * @return Max queue size
     */
    public int getWebhookQueueSize() {
        // Passes the raw value, 100 when missing, to ConfigValidator with no separate fallback
        // argument.
        return ConfigValidator.validateWebhookQueueSize(config.getInt("discord-webhook.advanced.queue-size", 100));
    }

    // Account Per IP Limit Settings
    public boolean isAccountPerIPLimitEnabled() {
        return config.getBoolean("account-per-ip-limit.enabled", false);
    }

    public int getAccountPerIPMax() {
        // The raw count, 3 when missing, is passed to ConfigValidator before use.
        return ConfigValidator.validateMaxAccounts(config.getInt("account-per-ip-limit.max-accounts", 3));
    }

    public String getAccountPerIPEnforcement() {
        // Enforcement text defaults to BLOCK and is passed through ConfigValidator.
        return ConfigValidator.validateEnforcement(config.getString("account-per-ip-limit.enforcement", "BLOCK"));
    }

    public String getAccountLimitReachedMessage() {
        // Goes through getMessage, so the text comes from messages.account-limit-reached with
        // ampersands converted.
        return getMessage("account-limit-reached");
    }

    public String getAccountLimitKickedMessage() {
        return getMessage("account-limit-kicked");
    }

    // Server Settings
    public String getServerName() {
        return config.getString("server.name", "My Server");
    }

    public String getServerIp() {
        return config.getString("server.ip", "");
    }

    public int getServerPort() {
        // Read as-is with no range check, unlike the timeouts.
        return config.getInt("server.port", 25565);
    }

    public String getServerType() {
        return config.getString("server.type", "folia");
    }

    // Dashboard Settings
    public String getDashboardApiUrl() {
        return config.getString("dashboard-api-url", "https://dashboard-api.example");
    }

    public boolean isDashboardTrackingEnabled() {
        return config.getBoolean("dashboard-tracking", true);
    }

    // Player Tracking Settings
    public boolean isPlayerTrackingEnabled() {
        return config.getBoolean("player-tracking.enabled", true);
    }

    public boolean isBlockFlaggedPlayersEnabled() {
        return config.getBoolean("player-tracking.block-flagged-players", true);
    }

    public boolean isBlockInactivePlayersEnabled() {
        return config.getBoolean("player-tracking.block-inactive-players", false);
    }

    // Alert Settings
    public boolean isAlertsEnabled() {
        return config.getBoolean("alerts.enabled", true);
    }

    public boolean isInGameAlertsEnabled() {
        return config.getBoolean("alerts.in-game.enabled", true);
    }

    public boolean isAlertsWebhookEnabled() {
        return config.getBoolean("alerts.discord-webhook.enabled", false);
    }

    public String getAlertsWebhookUrl() {
        return config.getString("alerts.discord-webhook.url", "");
    }

    public boolean shouldAlertOn(String eventType) {
        // eventType is appended verbatim after alerts.events., and any event with no key counts as
        // enabled.
        return config.getBoolean("alerts.events." + eventType, true);
    }

    public boolean isAlertMuteEnabled() {
        // Reads the same key as shouldAlertOn("mute") with the same default, so the two always
        // agree; the unmute, tempmute and tempban getters mirror it the same way.
        return config.getBoolean("alerts.events.mute", true);
    }

    public boolean isAlertUnmuteEnabled() {
        return config.getBoolean("alerts.events.unmute", true);
    }

    public boolean isAlertTempmuteEnabled() {
        return config.getBoolean("alerts.events.tempmute", true);
    }

    public boolean isAlertTempbanEnabled() {
        return config.getBoolean("alerts.events.tempban", true);
    }

    // AutoMod Settings
    public boolean isAutoModEnabled() {
        return config.getBoolean("automod.enabled", false);
    }

    public boolean isAntiLinkEnabled() {
        return config.getBoolean("automod.anti-link.enabled", true);
    }

    public AutoModAction getAntiLinkAction() {
        // The action text, BLOCK when missing, becomes an enum value through
        // AutoModAction.fromString, which decides how unrecognised text is handled.
        return AutoModAction.fromString(config.getString("automod.anti-link.action", "BLOCK"));
    }

    public List<String> getAntiLinkWhitelistedDomains() {
        return config.getStringList("automod.anti-link.whitelisted-domains");
    }

    public boolean isAntiSpamEnabled() {
        return config.getBoolean("automod.anti-spam.enabled", true);
    }

    public AutoModAction getAntiSpamAction() {
        return AutoModAction.fromString(config.getString("automod.anti-spam.action", "BLOCK"));
    }

    public int getAntiSpamMaxMessages() {
        // Read without validation, so zero or negative counts reach callers unchanged; the same
        // holds for the time window and duplicate limit.
        return config.getInt("automod.anti-spam.max-messages", 5);
    }

    public int getAntiSpamTimeWindow() {
        return config.getInt("automod.anti-spam.time-window-seconds", 10);
    }

    public int getAntiSpamMaxDuplicates() {
        return config.getInt("automod.anti-spam.max-duplicates", 3);
    }

    public boolean isAntiAdvertisingEnabled() {
        return config.getBoolean("automod.anti-advertising.enabled", true);
    }

    public AutoModAction getAntiAdvertisingAction() {
        return AutoModAction.fromString(config.getString("automod.anti-advertising.action", "BLOCK"));
    }

    public boolean isBlockServerIPs() {
        return config.getBoolean("automod.anti-advertising.block-server-ips", true);
    }

    public boolean isBlockDiscordInvites() {
        return config.getBoolean("automod.anti-advertising.block-discord-invites", true);
    }

    public List<String> getAntiAdvertisingWhitelistedDomains() {
        return config.getStringList("automod.anti-advertising.whitelisted-domains");
    }

    public String getAutoModTempMuteDuration() {
        // Returned as raw duration text, unlike getWarningExpiryMs which parses its value through
        // DurationUtils.
        return config.getString("automod.tempmute-duration", "10m");
    }

    // Anti-Swear Settings
    public boolean isAntiSwearEnabled() {
        return config.getBoolean("automod.anti-swear.enabled", false);
    }

    public AutoModAction getAntiSwearAction() {
        return AutoModAction.fromString(config.getString("automod.anti-swear.action", "BLOCK"));
    }

    public List<String> getAntiSwearBlockedWords() {
        return config.getStringList("automod.anti-swear.blocked-words");
    }

    public List<String> getAntiSwearWhitelistedWords() {
        return config.getStringList("automod.anti-swear.whitelisted-words");
    }

    public boolean isAntiSwearWholeWordOnly() {
        return config.getBoolean("automod.anti-swear.whole-word-only", true);
    }

    // Anti-Caps Settings
    public boolean isAntiCapsEnabled() {
        return config.getBoolean("automod.anti-caps.enabled", false);
    }

    public AutoModAction getAntiCapsAction() {
        return AutoModAction.fromString(config.getString("automod.anti-caps.action", "BLOCK"));
    }

    public int getAntiCapsMinLength() {
        return config.getInt("automod.anti-caps.min-message-length", 5);
    }

    public double getAntiCapsThreshold() {
        // Read as a double with no range check; an integer such as 80 in the file reads as 80.0.
        return config.getDouble("automod.anti-caps.threshold-percent", 70.0);
    }

    // Anti-Flood Settings
    public boolean isAntiFloodEnabled() {
        return config.getBoolean("automod.anti-flood.enabled", false);
    }

    public AutoModAction getAntiFloodAction() {
        return AutoModAction.fromString(config.getString("automod.anti-flood.action", "BLOCK"));
    }

    public int getAntiFloodMaxRepeats() {
        return config.getInt("automod.anti-flood.max-repeated-chars", 5);
    }

    public int getAntiFloodMinLength() {
        return config.getInt("automod.anti-flood.min-message-length", 3);
    }

    // Anti-Unicode Settings
    public boolean isAntiUnicodeEnabled() {
        return config.getBoolean("automod.anti-unicode.enabled", false);
    }

    public AutoModAction getAntiUnicodeAction() {
        return AutoModAction.fromString(config.getString("automod.anti-unicode.action", "BLOCK"));
    }

    public boolean isAntiUnicodeBlockZalgo() {
        return config.getBoolean("automod.anti-unicode.block-zalgo", true);
    }

    public double getAntiUnicodeMaxPercent() {
        return config.getDouble("automod.anti-unicode.max-unicode-percent", 50.0);
    }

    // Warning Auto-Action Settings
    public boolean isWarningAutoActionEnabled() {
        return config.getBoolean("warnings.auto-action.enabled", true);
    }

    public String getWarningAutoActionType() {
        // Raw string, neither validated nor case-normalised here.
        return config.getString("warnings.auto-action.action", "BAN");
    }

    public int getWarningAutoActionThreshold() {
        // Threshold is read unchecked, as is the kick-on-warn threshold below.
        return config.getInt("warnings.auto-action.threshold", 3);
    }

    // Warning Kick-on-Warn Settings
    public boolean isWarningKickEnabled() {
        return config.getBoolean("warnings.kick-on-warn.enabled", true);
    }

    public int getWarningKickThreshold() {
        return config.getInt("warnings.kick-on-warn.threshold", 2);
    }

    // Warning Expiry Settings
    public long getWarningExpiryMs() {
        // The text defaults to 0 when missing, then DurationUtils.parseDuration turns it into the
        // long this method returns.
        String duration = config.getString("warnings.expiry.duration", "0");
        return DurationUtils.parseDuration(duration);
    }

    // Warning Escalation Settings
    public boolean isEscalationEnabled() {
        return config.getBoolean("warnings.escalation.enabled", false);
    }

    public List<Map<String, Object>> getEscalationTiers() {
        // A new list is built on each call, so adding to the result does not add tiers to the
        // config.
        List<Map<String, Object>> tiers = new ArrayList<>();
        // getList gives null when the key is missing or not a list, and the null check turns that
        // into an empty result.
        List<?> rawList = config.getList("warnings.escalation.tiers");
        if (rawList != null) {
            for (Object item : rawList) {
                // Entries that are not maps, such as a bare string, are skipped; a list of three
                // mappings and one string yields three tiers in file order.
                if (item instanceof Map) {
                    // The cast is unchecked: keys are assumed to be strings and nothing here
                    // checks the types of the values.
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) item;
                    tiers.add(map);
                }
            }
        }
        return tiers;
    }

    // Report Settings
    public boolean isReportsEnabled() {
        return config.getBoolean("reports.enabled", true);
    }

    public int getReportCooldownSeconds() {
        return config.getInt("reports.cooldown-seconds", 60);
    }

    public boolean isReportWebhookEnabled() {
        return config.getBoolean("reports.discord-webhook.enabled", false);
    }

    public String getReportWebhookUrl() {
        return config.getString("reports.discord-webhook.url", "");
    }

    public String getReportMentionRoleId() {
        return config.getString("reports.discord-webhook.mention-role-id", "");
    }

    public boolean isReportNotifyStaffEnabled() {
        return config.getBoolean("reports.notify-staff", true);
    }

    public List<String> getReportPredefinedReasons() {
        return config.getStringList("reports.predefined-reasons");
    }

    // MySQL Settings
    public boolean isDatabaseMySQL() {
        // Case-insensitive match against MYSQL, so mysql also counts; a missing key reads as YAML,
        // and that or any other text gives false.
        return "MYSQL".equalsIgnoreCase(config.getString("database.type", "YAML"));
    }

    public String getMySQLHost() {
        return config.getString("database.mysql.host", "localhost");
    }

    public int getMySQLPort() {
        return config.getInt("database.mysql.port", 3306);
    }

    public String getMySQLDatabase() {
        return config.getString("database.mysql.database", "belrirex");
    }

    public String getMySQLUsername() {
        return config.getString("database.mysql.username", "root");
    }

    public String getMySQLPassword() {
        return config.getString("database.mysql.password", "");
    }

    public String getMySQLTablePrefix() {
        return config.getString("database.mysql.table-prefix", "pc_");
    }

    public int getMySQLMaxPoolSize() {
        // Pool sizes and timeouts are passed through without validation.
        return config.getInt("database.mysql.pool.max-pool-size", 10);
    }

    public int getMySQLMinIdle() {
        return config.getInt("database.mysql.pool.min-idle", 2);
    }

    public long getMySQLConnectionTimeout() {
        // Timeouts are read as longs, so values beyond int range are kept.
        return config.getLong("database.mysql.pool.connection-timeout", 30000);
    }

    public long getMySQLIdleTimeout() {
        return config.getLong("database.mysql.pool.idle-timeout", 600000);
    }

    public long getMySQLMaxLifetime() {
        return config.getLong("database.mysql.pool.max-lifetime", 1800000);
    }

    // IP Masking Settings
    public boolean isIPMaskingEnabled() {
        return config.getBoolean("ip-masking.enabled", false);
    }

    public String getIPMaskFormat() {
        // Raw format name, not validated here.
        return config.getString("ip-masking.mask-format", "last-octet");
    }

    // Auto-Update Settings
    public boolean isAutoUpdateEnabled() {
        return config.getBoolean("auto-update.enabled", true);
    }

    public boolean isAutoDownloadEnabled() {
        return config.getBoolean("auto-update.auto-download", false);
    }

    public long getAutoUpdateCheckIntervalHours() {
        // Clamps to at least one hour: a configured 0 or -5 becomes 1, while 24 stays 24.
        return Math.max(1L, config.getLong("auto-update.check-interval-hours", 12));
    }

    public boolean isNotifyOpsOnJoin() {
        return config.getBoolean("auto-update.notify-ops-on-join", true);
    }

    // Webhook event granular control
    public boolean isWebhookEventEnabled(String eventType) {
        // Generic event check defaulting to false; the v3 migration writes update as true, so that
        // event is on for migrated files.
        return config.getBoolean("discord-webhook.events." + eventType, false);
    }

    public FileConfiguration getConfig() {
        // Returns the live object held in the field, so sets made through it are seen by every
        // getter here; null before loadConfig.
        return config;
    }

    // Staff IP Protection Settings
    public boolean isStaffIPProtectionEnabled() {
        return config.getBoolean("staff-ip-protection.enabled", false);
    }

    public String getStaffIPProtectionAction() {
        // Returned as raw text with no validation against known actions.
        return config.getString("staff-ip-protection.action", "kick-and-alert");
    }

    public String getStaffIPProtectedPermission() {
        return config.getString("staff-ip-protection.protected-permission", "belrirex.ip.protected");
    }

    public boolean isAutoTrustFirstIP() {
        return config.getBoolean("staff-ip-protection.auto-trust-first-ip", true);
    }

    public String getStaffIPKickMessage() {
        // Ampersands in a configured message become section signs; the default already uses
        // section signs and contains no ampersand, so the replace leaves it unchanged.
        return config.getString("staff-ip-protection.kick-message",
                "§4§l[IP MISMATCH]\n\n§cYour IP address is not recognized.\nPlease contact a server administrator to add your new IP.")
                .replace("&", "§");
    }

    public String getStaffIPAlertMessage() {
        // The {player} and {ip} placeholders are left in the text for the caller to fill in.
        return config.getString("staff-ip-protection.alert-message",
                "§e[BelriRex] §c{player} §7logged in from unrecognized IP: §f{ip}")
                .replace("&", "§");
    }

    public boolean isNeoAuthMeIntegrationEnabled() {
        return config.getBoolean("staff-ip-protection.neoauthme-integration", true);
    }

    // Compatibility Settings
    public boolean isInteractiveChatCompatEnabled() {
        return config.getBoolean("compatibility.interactivechat.enabled", true);
    }

    public boolean shouldStripInteractiveChatMarkers() {
        return config.getBoolean("compatibility.interactivechat.strip-markers", true);
    }

    public boolean shouldStripBracketKeywords() {
        return config.getBoolean("compatibility.interactivechat.strip-bracket-keywords", true);
    }

    public boolean shouldLogInteractiveChatDetection() {
        return config.getBoolean("compatibility.interactivechat.log-detection", true);
    }

    public boolean isAwesomeChatCompatEnabled() {
        return config.getBoolean("compatibility.awesomechat.enabled", true);
    }

    public boolean shouldStripColorCodes() {
        return config.getBoolean("compatibility.awesomechat.strip-color-codes", true);
    }

    public boolean shouldStripInteractiveChatMentions() {
        // Both strip-mentions keys are among those the v1 migration adds when missing.
        return config.getBoolean("compatibility.interactivechat.strip-mentions", true);
    }

    public boolean shouldStripAwesomeChatMentions() {
        return config.getBoolean("compatibility.awesomechat.strip-mentions", true);
    }

    public boolean shouldLogAwesomeChatDetection() {
        return config.getBoolean("compatibility.awesomechat.log-detection", true);
    }

    // Floodgate Compatibility Settings
    public boolean isFloodgateCompatEnabled() {
        return config.getBoolean("compatibility.floodgate.enabled", true);
    }

    public boolean shouldFloodgateBypassProxy() {
        // The compatibility.floodgate defaults here match the values the v2 migration writes, so a
        // missing key and a migrated key behave the same.
        return config.getBoolean("compatibility.floodgate.bypass-proxy-check", true);
    }

    public boolean shouldFloodgateBypassDatacenter() {
        return config.getBoolean("compatibility.floodgate.bypass-datacenter-check", true);
    }

    public boolean shouldFloodgateBypassVPN() {
        return config.getBoolean("compatibility.floodgate.bypass-vpn-check", false);
    }

    public boolean shouldFloodgateExemptAccountPerIP() {
        return config.getBoolean("compatibility.floodgate.exempt-account-per-ip", true);
    }

    public boolean shouldLogFloodgateDetection() {
        return config.getBoolean("compatibility.floodgate.log-detection", true);
    }

    /**
     * Automatically adds new config keys from newer versions without overwriting
     * existing values. Called after the config is loaded.
     *
     * Version 0 = implicit (original config, no config-version key)
     * Version 1 = strip-mentions for IC + AwesomeChat
     * Version 2 = compatibility.floodgate section
     * Version 3 = auto-update section + update webhook event
     */
    private void migrateConfig() {
        // A file with no config-version key counts as version 0, so every step below runs; a file
        // at version 1 skips only the first block and runs the v2 and v3 steps.
        int version = config.getInt("config-version", 0);
        // changed only decides whether a log line is written; the version bump and save happen
        // regardless.
        boolean changed = false;

        // --- Version 1 migration (strip-mentions) ---
        if (version < 1) {
            // Each key is set only when contains reports it absent, so values already in the file
            // are kept.
            if (!config.contains("compatibility.interactivechat.strip-mentions")) {
                config.set("compatibility.interactivechat.strip-mentions", true);
                changed = true;
            }
            if (!config.contains("compatibility.awesomechat.strip-mentions")) {
                config.set("compatibility.awesomechat.strip-mentions", true);
                changed = true;
            }
            // The version is written and the file saved even when no key was added, so this block
            // does not run again on the next load.
            config.set("config-version", 1);
            plugin.saveConfig();
            if (changed) {
                plugin.getLogger().info("[Config] Migrated config to v1 — new options added with defaults.");
                plugin.getLogger().info("[Config] See config.yml comments or the plugin wiki for details.");
            }
        }

        // --- Version 2 migration (Floodgate section) ---
        if (version < 2) {
            // Reset so the v2 log line reflects only keys added in this step.
            changed = false;
            if (!config.contains("compatibility.floodgate.enabled")) {
                config.set("compatibility.floodgate.enabled", true);
                changed = true;
            }
            if (!config.contains("compatibility.floodgate.bypass-proxy-check")) {
                config.set("compatibility.floodgate.bypass-proxy-check", true);
                changed = true;
            }
            if (!config.contains("compatibility.floodgate.bypass-datacenter-check")) {
                config.set("compatibility.floodgate.bypass-datacenter-check", true);
                changed = true;
            }
            if (!config.contains("compatibility.floodgate.bypass-vpn-check")) {
                config.set("compatibility.floodgate.bypass-vpn-check", false);
                changed = true;
            }
            if (!config.contains("compatibility.floodgate.exempt-account-per-ip")) {
                config.set("compatibility.floodgate.exempt-account-per-ip", true);
                changed = true;
            }
            if (!config.contains("compatibility.floodgate.log-detection")) {
                config.set("compatibility.floodgate.log-detection", true);
                changed = true;
            }
            config.set("config-version", 2);
            // Each step saves on its own, so a version-0 file is written three times in one load,
            // ending at config-version 3.
            plugin.saveConfig();
            if (changed) {
                plugin.getLogger().info("[Config] Migrated config to v2 — Floodgate/Bedrock compatibility options added.");
            }
        }

        // --- Version 3 migration (auto-update section + webhook event) ---
        if (version < 3) {
            changed = false;
            if (!config.contains("auto-update.enabled")) {
                config.set("auto-update.enabled", true);
                changed = true;
            }
            if (!config.contains("auto-update.auto-download")) {
                config.set("auto-update.auto-download", false);
                changed = true;
            }
            if (!config.contains("auto-update.check-interval-hours")) {
                // Written as the int 12, matching the default in getAutoUpdateCheckIntervalHours.
                config.set("auto-update.check-interval-hours", 12);
                changed = true;
            }
            if (!config.contains("auto-update.notify-ops-on-join")) {
                config.set("auto-update.notify-ops-on-join", true);
                changed = true;
            }
            if (!config.contains("discord-webhook.events.update")) {
                // Without this key isWebhookEventEnabled would report update as false.
                config.set("discord-webhook.events.update", true);
                changed = true;
            }
            // 3 is the highest version handled here; steps run in ascending order, so each one
            // sees the keys written by earlier ones.
            config.set("config-version", 3);
            plugin.saveConfig();
            if (changed) {
                plugin.getLogger().info("[Config] Migrated config to v3 — auto-update system added.");
            }
        }
    }
}
