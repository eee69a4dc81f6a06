/*
 * Each constant carries the config key AlertManager checks through shouldAlertOn, a display name
 * used by the default in-game format, and an integer embed color.
 */
package com.belrirex.folia.alerts;

/**
 * Enum representing different types of alerts that can be sent.
 */
public enum AlertType {
    KICK("kick", "Kicked", 0xE74C3C),
    BAN("ban", "Banned", 0x992D22),
    UNBAN("unban", "Unbanned", 0x2ECC71),
    WARN("warn", "Warned", 0xFFFF00),
    CLEAR_WARNINGS("clear-warnings", "Warnings Cleared", 0x3498DB),
    REMOVE_WARNING("remove-warning", "Warning Removed", 0x3498DB),
    /**
     * All seven AutoMod constants share one config key and one color, so they are enabled or
     * disabled together and differ only in display name.
     */
    AUTOMOD_LINK("automod", "Link Blocked", 0xE67E22),
    AUTOMOD_SPAM("automod", "Spam Blocked", 0xE67E22),
    AUTOMOD_ADVERTISING("automod", "Advertising Blocked", 0xE67E22),
    AUTOMOD_SWEAR("automod", "Swear Blocked", 0xE67E22),
    AUTOMOD_CAPS("automod", "Caps Blocked", 0xE67E22),
    AUTOMOD_FLOOD("automod", "Flood Blocked", 0xE67E22),
    AUTOMOD_UNICODE("automod", "Unicode Blocked", 0xE67E22),
    MUTE("mute", "Muted", 0x95A5A6),
    UNMUTE("unmute", "Unmuted", 0x2ECC71),
    TEMPMUTE("tempmute", "Temp Muted", 0x95A5A6),
    TEMPBAN("tempban", "Temp Banned", 0xE74C3C),
    IP_MISMATCH("ip-mismatch", "IP Mismatch", 0xFF0000);
    
    /**
     * Looked up in config to decide whether alerts of this type are sent at all.
     */
    private final String configKey;
    private final String displayName;
    private final int embedColor;
    
    AlertType(String configKey, String displayName, int embedColor) {
        this.configKey = configKey;
        this.displayName = displayName;
        this.embedColor = embedColor;
    }
    
    public String getConfigKey() {
        return configKey;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public int getEmbedColor() {
        return embedColor;
    }
}
