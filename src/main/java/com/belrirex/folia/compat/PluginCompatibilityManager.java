package com.belrirex.folia.compat;

import com.belrirex.folia.BelriRexPlugin;
import com.belrirex.folia.config.ConfigManager;

import java.util.regex.Pattern;

import org.bukkit.plugin.PluginManager;

/**
 * Detects chat plug-ins that add their own text to messages (InteractiveChat, AwesomeChat) and
 * Floodgate, and strips the chat plug-ins' additions before AutoMod reads a message.
 */
public class PluginCompatibilityManager {

    // Internal tags such as <chat=...> that InteractiveChat places in a message
    private static final Pattern IC_MARKER_PATTERN = Pattern.compile("<[a-zA-Z]+=[^>]*>");
    // Keywords players type to show an item or inventory, e.g. [item], [inv], [ender]
    private static final Pattern BRACKET_KEYWORD_PATTERN = Pattern.compile(
            "(?i)\\[(item|i|hand|offhand|inv|inventory|ender|enderchest|ec|armor)\\]");
    /**
     * Matches a 1 to 16 word-character name after @ anywhere in the text, including inside words
     * such as "a@b".
     */
    private static final Pattern MENTION_PATTERN = Pattern.compile("@\\w{1,16}");
    // & or § colour and format codes, including hex forms (&#rrggbb and §x§r§r§g§g§b§b)
    private static final Pattern COLOR_CODE_PATTERN = Pattern.compile(
            "[&§]#[0-9a-fA-F]{6}|[&§][0-9a-fk-orxA-FK-ORX]");

    private final ConfigManager configManager;
    private final boolean interactiveChatDetected;
    private final boolean awesomeChatDetected;
    private final FloodgateHook floodgateHook;

    public PluginCompatibilityManager(BelriRexPlugin plugin, ConfigManager configManager) {
        this.configManager = configManager;
        PluginManager pluginManager = plugin.getServer().getPluginManager();

        // Each plug-in is looked for only when its compatibility section is enabled.
        this.interactiveChatDetected = configManager.isInteractiveChatCompatEnabled()
                && pluginManager.getPlugin("InteractiveChat") != null;
        // Detection runs once in the constructor, so a plug-in enabled later or a compat setting
        // changed afterwards is seen only by a new manager.
        if (interactiveChatDetected && configManager.shouldLogInteractiveChatDetection()) {
            plugin.getLogger().info("InteractiveChat detected - chat markers are stripped before AutoMod checks.");
        }

        this.awesomeChatDetected = configManager.isAwesomeChatCompatEnabled()
                && pluginManager.getPlugin("AwesomeChat") != null;
        if (awesomeChatDetected && configManager.shouldLogAwesomeChatDetection()) {
            plugin.getLogger().info("AwesomeChat detected - chat formatting is stripped before AutoMod checks.");
        }

        // The hook may be non-null yet unavailable when Floodgate is present but its API failed to
        // load.
        if (configManager.isFloodgateCompatEnabled() && pluginManager.getPlugin("floodgate") != null) {
            this.floodgateHook = new FloodgateHook(plugin);
            if (floodgateHook.isAvailable() && configManager.shouldLogFloodgateDetection()) {
                plugin.getLogger().info("Floodgate detected - Bedrock players are identified at pre-login.");
            }
        } else {
            this.floodgateHook = null;
        }
    }

    /**
     * True when InteractiveChat or AwesomeChat was detected; Floodgate does not change messages.
     */
    public boolean hasAnyCompatPlugin() {
        return interactiveChatDetected || awesomeChatDetected;
    }

    /**
     * Removes what the detected chat plug-ins add to a message, each step behind its own setting.
     * Returns "" when nothing but those additions was in the message.
     */
    public String sanitizeForAutoMod(String message) {
        String result = message;

        if (interactiveChatDetected) {
            if (configManager.shouldStripInteractiveChatMarkers()) {
                // Any <word=...> tag is removed, including one a player typed: "<b=x>hi" gives
                // "hi".
                result = IC_MARKER_PATTERN.matcher(result).replaceAll("");
            }
            if (configManager.shouldStripBracketKeywords()) {
                result = BRACKET_KEYWORD_PATTERN.matcher(result).replaceAll("");
            }
        }

        // Mentions are stripped once when either plug-in's setting asks for it.
        if ((interactiveChatDetected && configManager.shouldStripInteractiveChatMentions())
                || (awesomeChatDetected && configManager.shouldStripAwesomeChatMentions())) {
            result = MENTION_PATTERN.matcher(result).replaceAll("");
        }

        // For example, "&#ff00aahi §lyo" becomes "hi yo". The §x hex form is removed one §-pair at
        // a time.
        if (awesomeChatDetected && configManager.shouldStripColorCodes()) {
            result = COLOR_CODE_PATTERN.matcher(result).replaceAll("");
        }

        // Only the ends are trimmed and inner gaps are not collapsed: "a [item] b" gives "a  b".
        return result.trim();
    }

    /**
     * The Floodgate hook, or null when Floodgate is absent or its compatibility is off.
     */
    public FloodgateHook getFloodgateHook() {
        return floodgateHook;
    }
}
