package com.belrirex.folia.automod;

import java.util.Locale;

/**
 * What AutoMod does with a message that breaks a filter.
 */
public enum AutoModAction {
    BLOCK,
    WARN,
    KICK,
    MUTE,
    TEMPMUTE;

    /**
     * Maps a config string to an action, ignoring case. A null or unknown value gives BLOCK, the
     * config's own default.
     */
    public static AutoModAction fromString(String value) {
        if (value == null) {
            return BLOCK;
        }
        try {
            // Trimmed and upper-cased with Locale.ROOT, so " kick " maps to KICK under any server
            // locale; a Turkish locale would otherwise turn the i into a dotted capital I.
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return BLOCK;
        }
    }
}
