package com.belrirex.folia.util;

import com.belrirex.folia.config.ConfigManager;

import org.bukkit.command.CommandSender;

public class IPMaskUtil {

    public static String mask(String rawIP, CommandSender viewer, ConfigManager config) {
        // 1. Check if masking is globally enabled in config
        if (!config.isIPMaskingEnabled()) return rawIP;

        // 2. Check if the viewer has the bypass permission
        if (viewer != null && viewer.hasPermission("belrirex.ip.full")) {
            return rawIP;
        }

        // 3. Apply masking logic based on config format
        return applyMask(rawIP, config.getIPMaskFormat());
    }

    private static String applyMask(String ip, String format) {
        // Only dotted four-part input is masked. For example, an IPv6 address or a hostname is
        // returned unchanged.
        String[] parts = ip.split("\\.");
        if (parts.length != 4) return ip; // Fallback if not IPv4

        return switch (format) {
            case "last-two-octets" -> parts[0] + "." + parts[1] + ".*.*";
            case "full-mask" -> "*.*.*.*";
            default -> parts[0] + "." + parts[1] + "." + parts[2] + ".*";
        };
    }
}
