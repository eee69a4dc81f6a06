/*
 * Screens each chat message against a fixed chain of filters and carries out the configured
 * punishment for the first filter that trips. evaluate reads the config through the plugin on
 * every call and checks the global switch and the bypass permissions. It then runs the link,
 * advertising, spam, swear, caps, flood and unicode checks in that order and returns an
 * AutoModResult naming the alert type and the action. Only messages that pass every check are
 * written to the per-player chat history, which isSpamming reads and a once-a-minute async task
 * prunes. executeAction takes a violating result, then messages, warns, mutes or kicks the player
 * and sends an alert.
 */
package com.belrirex.folia.automod;

import com.belrirex.folia.BelriRexPlugin;
import com.belrirex.folia.alerts.AlertManager;
import com.belrirex.folia.alerts.AlertType;
import com.belrirex.folia.config.ConfigManager;
import com.belrirex.folia.util.DurationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class AutoModManager {

    /**
     * Source of the config, warn and alert managers, which are looked up on every call rather than
     * held in fields.
     */
    private final BelriRexPlugin plugin;

    // Regex patterns for link detection
    private static final Pattern URL_PATTERN = Pattern.compile(
        "(?i)(https?://\\S+|www\\.\\S+|\\S+\\.(com|net|org|io|gg|me|co|us|uk|de|fr|ru|tv|info|xyz|top|club|online|site|store|app|dev)(/\\S*)?)",
        Pattern.CASE_INSENSITIVE
    );

    private static final Pattern IP_ADDRESS_PATTERN = Pattern.compile(
        "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(:\\d{1,5})?"
    );

    /**
     * Matches the invite path on any of the three invite hosts, case-insensitively, including
     * everything up to the next whitespace.
     */
    private static final Pattern DISCORD_INVITE_PATTERN = Pattern.compile(
        "(?i)(discord\\.gg/\\S+|discord\\.com/invite/\\S+|discordapp\\.com/invite/\\S+)"
    );

    /**
     * A play., mc. or join. prefix followed by two dot-separated runs of non-space text, so
     * "play.example.net" matches and "play.example" does not.
     */
    private static final Pattern SERVER_ADDRESS_PATTERN = Pattern.compile(
        "(?i)(play\\.|mc\\.|join\\.)\\S+\\.\\S+"
    );

    // Pattern for Zalgo text (combining diacritical marks)
    private static final Pattern ZALGO_PATTERN = Pattern.compile("[\\u0300-\\u036f\\u0489]{3,}");

    // Chat history for spam detection: UUID -> List of recent messages with timestamps
    private final Map<UUID, List<ChatEntry>> chatHistory = new ConcurrentHashMap<>();

    /**
     * Cleanup is scheduled on the async scheduler, first after 60 s and then every 60 s. It runs
     * off the chat threads, which is why the history lists are synchronized.
     */
    public AutoModManager(BelriRexPlugin plugin) {
        this.plugin = plugin;

        // Clean up old chat history every minute
        Bukkit.getAsyncScheduler().runAtFixedRate(plugin,
            task -> cleanupChatHistory(),
            60, 60, TimeUnit.SECONDS
        );
    }

    /**
     * Evaluates a message against all AutoMod filters.
     * Returns the result indicating if a violation was found and what action to take.
     */
    public AutoModResult evaluate(Player player, String message) {
        // Config is fetched once here and handed to the checks, so one message is judged against a
        // single config object.
        ConfigManager config = plugin.getConfigManager();

        // Check if AutoMod is enabled
        if (!config.isAutoModEnabled()) {
            return AutoModResult.ALLOWED;
        }

        // Check if player has bypass permission
        if (player.hasPermission("belrirex.automod.bypass")) {
            return AutoModResult.ALLOWED;
        }

        // Check anti-link
        if (config.isAntiLinkEnabled() && !player.hasPermission("belrirex.automod.bypass.links")) {
            // Checks are ordered and the first hit wins, so a message with both a link and a swear
            // word is reported only as a link.
            if (containsLink(message, config.getAntiLinkWhitelistedDomains())) {
                return new AutoModResult(AlertType.AUTOMOD_LINK, config.getAntiLinkAction());
            }
        }

        // Check anti-advertising
        if (config.isAntiAdvertisingEnabled() && !player.hasPermission("belrirex.automod.bypass.advertising")) {
            if (containsAdvertising(message, config)) {
                return new AutoModResult(AlertType.AUTOMOD_ADVERTISING, config.getAntiAdvertisingAction());
            }
        }

        // Check anti-spam
        if (config.isAntiSpamEnabled() && !player.hasPermission("belrirex.automod.bypass.spam")) {
            // Only earlier messages are in the history at this point, because the current one is
            // recorded only after every check passes.
            if (isSpamming(player.getUniqueId(), message, config)) {
                return new AutoModResult(AlertType.AUTOMOD_SPAM, config.getAntiSpamAction());
            }
        }

        // Check anti-swear
        if (config.isAntiSwearEnabled() && !player.hasPermission("belrirex.automod.bypass.swear")) {
            if (containsSwearWord(message, config)) {
                return new AutoModResult(AlertType.AUTOMOD_SWEAR, config.getAntiSwearAction());
            }
        }

        // Check anti-caps
        if (config.isAntiCapsEnabled() && !player.hasPermission("belrirex.automod.bypass.caps")) {
            if (isExcessiveCaps(message, config)) {
                return new AutoModResult(AlertType.AUTOMOD_CAPS, config.getAntiCapsAction());
            }
        }

        // Check anti-flood
        if (config.isAntiFloodEnabled() && !player.hasPermission("belrirex.automod.bypass.flood")) {
            if (isFlood(message, config)) {
                return new AutoModResult(AlertType.AUTOMOD_FLOOD, config.getAntiFloodAction());
            }
        }

        // Check anti-unicode
        if (config.isAntiUnicodeEnabled() && !player.hasPermission("belrirex.automod.bypass.unicode")) {
            if (containsBadUnicode(message, config)) {
                return new AutoModResult(AlertType.AUTOMOD_UNICODE, config.getAntiUnicodeAction());
            }
        }

        // Record message for spam tracking (only if not flagged)
        recordMessage(player.getUniqueId(), message);

        // Flagged messages return early and never reach the history, so blocked messages do not
        // count toward later spam limits.
        return AutoModResult.ALLOWED;
    }

    /**
     * Executes the action determined by the AutoMod evaluation.
     */
    public void executeAction(Player player, AutoModResult result, String message) {
        AlertManager alertManager = plugin.getAlertManager();

        // Expects a result with a non-null action. ALLOWED carries a null action, and a switch on
        // null throws a NullPointerException.
        switch (result.getAction()) {
            case BLOCK:
                // Just notify player
                player.sendMessage("§c[BelriRex] §7Your message was blocked by AutoMod.");
                break;

            // The warning is stored first and the count is read afterwards, so warningCount
            // includes this warning.
            case WARN:
                // Block message and add warning
                player.sendMessage("§c[BelriRex] §7Your message was blocked by AutoMod. This has been recorded as a warning.");

                String issuer = "AutoMod";
                String reason = "AutoMod violation: " + result.getAlertType().getDisplayName();
                plugin.getWarnManager().addWarning(player.getUniqueId(), reason, issuer);

                // Check auto-action thresholds
                int warningCount = plugin.getWarnManager().getWarningCount(player.getUniqueId());
                int autoActionThreshold = plugin.getConfigManager().getWarningAutoActionThreshold();
                int kickThreshold = plugin.getConfigManager().getWarningKickThreshold();

                // The auto-action branch uses >= and is tested first, so every warning at or past
                // its threshold repeats the ban or kick. The kick branch uses == and fires only at
                // exactly the kick threshold when auto-action did not fire. Example: with
                // autoActionThreshold 3 and kickThreshold 2, warning 2 kicks with the
                // final-warning text and warning 3 bans.
                if (plugin.getConfigManager().isWarningAutoActionEnabled() &&
                    warningCount >= autoActionThreshold) {

                    String actionType = plugin.getConfigManager().getWarningAutoActionType();

                    // Any action type other than BAN, in any case, takes the kick path.
                    if (actionType.equalsIgnoreCase("BAN")) {
                        // Auto-ban the player
                        List<String> reasons = plugin.getWarnManager().getWarningsList(player.getUniqueId())
                            .stream()
                            .map(w -> (String) w.get("reason"))
                            .collect(Collectors.toList());
                        // The ban records the reasons of every stored warning for this player,
                        // including the one just added.
                        plugin.getWarnManager().banPlayer(player.getUniqueId(), reasons);

                        // Kick with ban message
                        String banMsg = "§4§l[PERMANENTLY BANNED]\n\n" +
                                      "§cYou have been banned for receiving " + autoActionThreshold + " warnings.\n\n" +
                                      "§7Appeal at: §ahttps://appeals.example";

                        // The kick runs on the player's own entity scheduler, as Folia requires
                        // for entity operations. The null retired callback means nothing else runs
                        // if the player is removed before the task executes.
                        player.getScheduler().run(plugin, task -> {
                            player.kick(Component.text(banMsg));
                        }, null);
                    } else {
                        // Kick at max warnings instead of ban
                        String kickMsg = "§c§l[KICKED - WARNING THRESHOLD]\n\n" +
                                       "§eYou have been kicked by AutoMod\n" +
                                       "§eReason: §f" + reason + "\n\n" +
                                       "§7Warnings: " + warningCount + "/" + autoActionThreshold;

                        player.getScheduler().run(plugin, task -> {
                            player.kick(Component.text(kickMsg));
                        }, null);
                    }
                } else if (plugin.getConfigManager().isWarningKickEnabled() &&
                          warningCount == kickThreshold) {

                    // Kick at configured warning count
                    String kickMsg = "§c§l[WARNING " + warningCount + "/" + autoActionThreshold + "]\n\n" +
                                   "§eYou have been warned by AutoMod\n" +
                                   "§eReason: §f" + reason + "\n\n" +
                                   "§c§lFINAL WARNING!\n" +
                                   "§7One more warning will result in a §4permanent ban§7.";

                    player.getScheduler().run(plugin, task -> {
                        player.kick(Component.text(kickMsg));
                    }, null);
                }
                break;

            case KICK:
                // Unlike WARN, no warning is stored; the alert type's display name is the only
                // reason shown.
                String kickMessage = "§c§lKicked by AutoMod\n\n" +
                    "§eReason: §f" + result.getAlertType().getDisplayName() + "\n\n" +
                    "§7Please follow the server rules.";

                player.getScheduler().run(plugin, task -> {
                    player.kick(Component.text(kickMessage));
                }, null);
                break;

            case MUTE:
                player.sendMessage("§c[BelriRex] §7You have been muted by AutoMod.");
                // A permanent mute through WarnManager with "AutoMod" as issuer and the alert type
                // in the reason.
                plugin.getWarnManager().mutePlayer(player.getUniqueId(),
                    "AutoMod: " + result.getAlertType().getDisplayName(), "AutoMod");
                break;

            case TEMPMUTE:
                // The raw duration string from config is shown to the player, while the parsed
                // milliseconds go to tempMutePlayer.
                String tmDuration = plugin.getConfigManager().getAutoModTempMuteDuration();
                long tmDurationMs = DurationUtils.parseDuration(tmDuration);
                player.sendMessage("§c[BelriRex] §7You have been temporarily muted by AutoMod for " + tmDuration + ".");
                plugin.getWarnManager().tempMutePlayer(player.getUniqueId(),
                    "AutoMod: " + result.getAlertType().getDisplayName(), "AutoMod", tmDurationMs);
                break;

            // Any other action only triggers the alert below.
            default:
                break;
        }

        // Send alert
        if (alertManager != null) {
            // The alert is sent after every action, BLOCK included, and carries the original
            // message text.
            alertManager.sendAlert(result.getAlertType(), player.getName(), "AutoMod", message);
        }
    }

    /**
     * Returns true at the first URL match that contains none of the whitelist entries. A message
     * with one whitelisted link and one other link is therefore still flagged.
     */
    private boolean containsLink(String message, List<String> whitelistedDomains) {
        Matcher matcher = URL_PATTERN.matcher(message);
        while (matcher.find()) {
            // Both sides are lowercased, so whitelist entries match regardless of case, and only
            // as substrings of the matched text.
            String matched = matcher.group().toLowerCase();
            boolean whitelisted = false;
            for (String domain : whitelistedDomains) {
                if (matched.contains(domain.toLowerCase())) {
                    whitelisted = true;
                    break;
                }
            }
            if (!whitelisted) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both the IP and server-address scans run under the same block-server-IPs switch, and Discord
     * invites are checked separately. All three share one whitelist and return on the first
     * non-whitelisted match.
     */
    private boolean containsAdvertising(String message, ConfigManager config) {
        List<String> whitelistedDomains = config.getAntiAdvertisingWhitelistedDomains();

        // Check IP addresses
        if (config.isBlockServerIPs()) {
            Matcher ipMatcher = IP_ADDRESS_PATTERN.matcher(message);
            while (ipMatcher.find()) {
                String matched = ipMatcher.group();
                boolean whitelisted = false;
                for (String domain : whitelistedDomains) {
                    if (matched.contains(domain.toLowerCase())) {
                        whitelisted = true;
                        break;
                    }
                }
                if (!whitelisted) {
                    return true;
                }
            }

            // Check server addresses (play.*, mc.*, etc.)
            Matcher serverMatcher = SERVER_ADDRESS_PATTERN.matcher(message);
            while (serverMatcher.find()) {
                String matched = serverMatcher.group().toLowerCase();
                boolean whitelisted = false;
                for (String domain : whitelistedDomains) {
                    if (matched.contains(domain.toLowerCase())) {
                        whitelisted = true;
                        break;
                    }
                }
                if (!whitelisted) {
                    return true;
                }
            }
        }

        // Check Discord invites
        if (config.isBlockDiscordInvites()) {
            // An invite is allowed only if its matched text contains a whitelist entry.
            Matcher discordMatcher = DISCORD_INVITE_PATTERN.matcher(message);
            while (discordMatcher.find()) {
                String matched = discordMatcher.group().toLowerCase();
                boolean whitelisted = false;
                for (String domain : whitelistedDomains) {
                    if (matched.contains(domain.toLowerCase())) {
                        whitelisted = true;
                        break;
                    }
                }
                if (!whitelisted) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * With no history for the player the result is false, so the first message in a fresh history
     * is never spam.
     */
    private boolean isSpamming(UUID playerUUID, String message, ConfigManager config) {
        List<ChatEntry> entries = chatHistory.get(playerUUID);
        if (entries == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        // The window is configured in seconds. Cleanup drops entries older than 60 s on each
        // minute run, so surviving entries are at most about two minutes old whatever the window
        // is.
        long windowMs = config.getAntiSpamTimeWindow() * 1000L;
        int maxMessages = config.getAntiSpamMaxMessages();
        int maxDuplicates = config.getAntiSpamMaxDuplicates();

        // Count messages within time window. Streaming a synchronized list needs its lock, since
        // the async cleanup may remove entries meanwhile.
        List<ChatEntry> recentEntries;
        synchronized (entries) {
            recentEntries = entries.stream()
                .filter(e -> now - e.timestamp <= windowMs)
                .collect(Collectors.toList());
        }

        // Check message count spam
        if (recentEntries.size() >= maxMessages) {
            // Counts only earlier recorded messages: with maxMessages 5 and five messages already
            // inside the window, the sixth is flagged.
            return true;
        }

        // Check duplicate spam
        String normalizedMessage = message.trim().toLowerCase();
        // Duplicates are compared after trim and lowercase. With maxDuplicates 2, if "Hi" and " hi
        // " are both in the window, a third "HI" gives a count of 2 and is flagged.
        long duplicateCount = recentEntries.stream()
            .filter(e -> e.message.trim().toLowerCase().equals(normalizedMessage))
            .count();

        return duplicateCount >= maxDuplicates;
    }

    private void recordMessage(UUID playerUUID, String message) {
        // Each list is wrapped as synchronized because recordMessage and the async cleanup can
        // touch the same list. The add runs inside compute, so cleanup cannot drop the list between
        // its creation and the add.
        chatHistory.compute(playerUUID, (k, list) -> {
            if (list == null) list = Collections.synchronizedList(new ArrayList<>());
            // The timestamp is wall-clock milliseconds, compared against the same clock in
            // isSpamming and the cleanup.
            list.add(new ChatEntry(message, System.currentTimeMillis()));
            return list;
        });
    }

    private void cleanupChatHistory() {
        long now = System.currentTimeMillis();
        // Age limit in milliseconds for history entries, applied separately from the spam window.
        long maxAge = 60000; // 1 minute

        // Old entries are dropped and an emptied list removed in one step per player, atomic
        // against recordMessage.
        chatHistory.keySet().forEach(uuid -> chatHistory.computeIfPresent(uuid, (k, entries) -> {
            // removeIf on a synchronized list holds the list's lock, so it does not interleave
            // with the locked stream in isSpamming.
            entries.removeIf(e -> now - e.timestamp > maxAge);
            return entries.isEmpty() ? null : entries;
        }));
    }

    /**
     * Drops all of this player's entries; the next recorded message starts a new list through
     * compute.
     */
    public void clearPlayerHistory(UUID playerUUID) {
        chatHistory.remove(playerUUID);
    }

    /**
     * Whitelisted words are removed first, so a whitelisted word that contains a blocked word
     * cannot trigger. With "class" whitelisted and "ass" blocked in substring mode, "class" is
     * removed and nothing matches.
     */
    private boolean containsSwearWord(String message, ConfigManager config) {
        String lower = message.toLowerCase();
        List<String> whitelisted = config.getAntiSwearWhitelistedWords();
        boolean wholeWordOnly = config.isAntiSwearWholeWordOnly();

        // Remove whitelisted words from message
        for (String wl : whitelisted) {
            String wlLower = wl.toLowerCase();
            // Whole-word mode replaces each whitelisted word with a space, keeping its neighbours
            // separate. Substring mode deletes it outright, which can join the surrounding text
            // into a new match.
            if (wholeWordOnly) {
                // Use word boundary regex to remove whitelisted words
                lower = lower.replaceAll("(?i)\\b" + Pattern.quote(wlLower) + "\\b", " ");
            } else {
                lower = lower.replace(wlLower, "");
            }
        }

        // Check against blocked words
        for (String word : config.getAntiSwearBlockedWords()) {
            // Null or empty entries are skipped; an empty word would otherwise match every message
            // through contains.
            if (word == null || word.isEmpty()) continue;
            String wordLower = word.toLowerCase();

            if (wholeWordOnly) {
                // Match only as whole word: "ass" matches "ass" but NOT "class"
                Pattern pattern = Pattern.compile("(?i)\\b" + Pattern.quote(wordLower) + "\\b");
                if (pattern.matcher(lower).find()) {
                    return true;
                }
            } else {
                // Match as substring: "ass" matches both "ass" and "class"
                if (lower.contains(wordLower)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isExcessiveCaps(String message, ConfigManager config) {
        // The length test counts every character, spaces and punctuation included, while the ratio
        // below counts letters only.
        if (message.length() < config.getAntiCapsMinLength()) {
            return false;
        }

        long upperCount = 0;
        long letterCount = 0;

        for (char c : message.toCharArray()) {
            if (Character.isLetter(c)) {
                letterCount++;
                if (Character.isUpperCase(c)) {
                    upperCount++;
                }
            }
        }

        if (letterCount == 0) {
            return false;
        }

        // Example: "HELLO world!" has 5 uppercase among 10 letters, giving 50 %, which is flagged
        // when the threshold is 50 or less. The letterCount guard above keeps this division from
        // dividing by zero.
        double percent = (double) upperCount / letterCount * 100;
        return percent >= config.getAntiCapsThreshold();
    }

    private boolean isFlood(String message, ConfigManager config) {
        if (message.length() < config.getAntiFloodMinLength()) {
            return false;
        }

        int maxRepeats = config.getAntiFloodMaxRepeats();
        // Tracks the length of the current run of identical characters; the comparison is per
        // char, so case matters and "aA" resets the run.
        int count = 1;

        for (int i = 1; i < message.length(); i++) {
            if (message.charAt(i) == message.charAt(i - 1)) {
                count++;
                // Example: with maxRepeats 3, "heyyyy" reaches a run of 4 on the last y and is
                // flagged. With a minimum length below 2, a one-character message never enters the
                // loop and returns false.
                if (count > maxRepeats) {
                    return true;
                }
            } else {
                count = 1;
            }
        }

        return false;
    }

    private boolean containsBadUnicode(String message, ConfigManager config) {
        // Check for Zalgo text
        if (config.isAntiUnicodeBlockZalgo()) {
            // Three or more consecutive combining marks in the listed ranges count as Zalgo text,
            // whatever the non-ASCII ratio.
            if (ZALGO_PATTERN.matcher(message).find()) {
                return true;
            }
        }

        // Check for excessive non-ASCII characters
        double maxPercent = config.getAntiUnicodeMaxPercent();
        // Guards the division below; an empty message is never flagged by the ratio test.
        if (message.isEmpty()) {
            return false;
        }

        long nonAsciiCount = 0;
        for (char c : message.toCharArray()) {
            // Counts UTF-16 chars above 127, so a character outside the Basic Multilingual Plane,
            // such as many emoji, counts twice.
            if (c > 127) {
                nonAsciiCount++;
            }
        }

        double percent = (double) nonAsciiCount / message.length() * 100;
        // Example: 4 non-ASCII chars in 10 gives 40 %, flagged only if strictly above maxPercent.
        // The caps check uses >= instead.
        return percent > maxPercent;
    }

    /**
     * Result of an AutoMod evaluation.
     */
    public static class AutoModResult {
        /**
         * Shared instance with a null type and action. isViolation looks only at alertType, and
         * executeAction must not be given this instance.
         */
        public static final AutoModResult ALLOWED = new AutoModResult(null, null);

        private final AlertType alertType;
        private final AutoModAction action;

        public AutoModResult(AlertType alertType, AutoModAction action) {
            this.alertType = alertType;
            this.action = action;
        }

        public boolean isViolation() {
            return alertType != null;
        }

        public AlertType getAlertType() {
            return alertType;
        }

        public AutoModAction getAction() {
            return action;
        }
    }

    /**
     * One recorded message with its System.currentTimeMillis time, read by the spam check and aged
     * out by the cleanup.
     */
    private static class ChatEntry {
        final String message;
        final long timestamp;

        ChatEntry(String message, long timestamp) {
            this.message = message;
            this.timestamp = timestamp;
        }
    }
}
