/*
 * Handles the plugin's admin command. onCommand checks the admin permission, lowercases the first
 * argument and, after a minimum-argument check, hands off to one private handler per subcommand;
 * onTabComplete offers fixed suggestion lists for the same subcommands. Handlers read and write
 * moderation data through the plugin's warn manager and its storage provider, whitelist entries
 * through the whitelist manager and settings through the config manager, and they resolve typed
 * names to UUIDs with PlayerResolver. Many changing actions write an audit entry, send a staff
 * alert when an alert manager exists, or both. Network work such as IP checks, statistics and
 * health returns futures whose callbacks report back to the sender, and every kick of an online
 * player goes through that player's own Folia scheduler.
 */
package com.belrirex.folia.command;

import com.belrirex.folia.BelriRexPlugin;
import com.belrirex.folia.alerts.AlertType;
import com.belrirex.folia.report.ReportManager;
import com.belrirex.folia.storage.MigrationResult;
import com.belrirex.folia.storage.MigrationService;
import com.belrirex.folia.storage.MySQLStorageProvider;
import com.belrirex.folia.storage.StorageProvider;
import com.belrirex.folia.storage.YamlStorageProvider;
import com.belrirex.folia.update.AutoUpdater;
import com.belrirex.folia.util.DateUtils;
import com.belrirex.folia.util.DurationUtils;
import com.belrirex.folia.util.IPMaskUtil;
import com.belrirex.folia.util.PlayerResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * BelriRex command handler with full Folia support
 */
public class BelriRexCommand implements CommandExecutor, TabCompleter {

    /**
     * Supplies every manager this class uses: config, whitelist, warn, alert, report, API client
     * and updater. It is set once in the constructor and read by all the handlers.
     */
    private final BelriRexPlugin plugin;

    public BelriRexCommand(BelriRexPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true on every path, so the server never prints the usage text from plugin.yml. The
     * admin permission gates every subcommand, including report and alerts, which add checks of
     * their own. Subcommand matching is case-insensitive because args[0] is lowercased, while
     * later arguments reach the handlers exactly as typed.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission check
        if (!sender.hasPermission("belrirex.admin")) {
            // Non-admins get this one denial for every subcommand, and the method still returns
            // true so no usage text follows.
            sender.sendMessage("§cYou don't have permission to use this command.");
            return true;
        }

        // Show help if no args
        if (args.length == 0) {
            // An empty argument array can't be indexed below, so it is caught first and answered
            // with the help list instead of an error.
            sendHelp(sender);
            return true;
        }

        // Only the subcommand word is lowercased here. Each handler decides for itself whether to
        // lowercase its own arguments.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "reload":
                // The three reloads run one after another on the command's thread, and the
                // confirmation is sent only after all of them have returned.
                plugin.getConfigManager().reloadConfig();
                plugin.getWhitelistManager().reloadWhitelist();
                plugin.getWarnManager().reloadWarnings();
                sender.sendMessage("§aBelriRex configuration reloaded!");
                break;

            case "whitelist":
                // Four arguments are required: subcommand, action, type and value. Anything after
                // the value becomes the optional reason inside handleWhitelist.
                if (args.length < 4) {
                    sender.sendMessage("§cUsage: /belrirex whitelist <add|remove> <player|uuid|ip> <value> [reason]");
                    return true;
                }
                handleWhitelist(sender, args);
                break;

            case "list":
                handleList(sender);
                break;

            case "check":
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /belrirex check <player|ip> [reason]");
                    return true;
                }
                // Words after the target are joined with single spaces. For example, args [check,
                // Alex, alt, farm] give the reason "alt farm". With no extra words the reason is
                // null, not an empty string.
                String checkReason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : null;
                handleCheck(sender, args[1], checkReason);
                break;

            case "stats":
                handleStats(sender);
                break;

            case "version":
                handleVersion(sender);
                break;

            case "health":
                handleHealth(sender);
                break;

            case "kick":
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /belrirex kick <player> [reason]");
                    return true;
                }
                // Same joining rule as check. A null reason later makes the kick screen and the
                // sender summary leave out their Reason line.
                String kickReason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : null;
                handleKick(sender, args[1], kickReason);
                break;

            case "warn":
                // Warn needs a target and at least one reason word, so three arguments. handleWarn
                // joins args[2] onward.
                if (args.length < 3) {
                    sender.sendMessage("§cUsage: /belrirex warn <player> <reason>");
                    return true;
                }
                handleWarn(sender, args);
                break;

            case "warnings":
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /belrirex warnings <player>");
                    return true;
                }
                handleWarnings(sender, args[1]);
                break;

            case "ban":
                if (args.length < 3) {
                    sender.sendMessage("§cUsage: /belrirex ban <player> <reason>");
                    return true;
                }
                handleBan(sender, args);
                break;

            case "unban":
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /belrirex unban <player> [reason]");
                    return true;
                }
                // The reason is optional for unban. A null or empty reason is left out of the
                // confirmation but is still passed to the audit log.
                String unbanReason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : null;
                handleUnban(sender, args[1], unbanReason);
                break;

            case "tempban":
                // Tempban reads its arguments at fixed positions: target at 1, duration token at
                // 2, reason words from 3 on. So at least four arguments are needed.
                if (args.length < 4) {
                    sender.sendMessage("§cUsage: /belrirex tempban <player> <duration> <reason>");
                    return true;
                }
                handleTempBan(sender, args);
                break;

            case "mute":
                if (args.length < 3) {
                    sender.sendMessage("§cUsage: /belrirex mute <player> <reason>");
                    return true;
                }
                handleMute(sender, args);
                break;

            case "tempmute":
                // Same layout as tempban: target, duration token, then the reason words from index
                // 3.
                if (args.length < 4) {
                    sender.sendMessage("§cUsage: /belrirex tempmute <player> <duration> <reason>");
                    return true;
                }
                handleTempMute(sender, args);
                break;

            case "unmute":
                // Unmute takes no reason. Any extra words after the player name are ignored.
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /belrirex unmute <player>");
                    return true;
                }
                handleUnmute(sender, args[1]);
                break;

            case "clearwarnings":
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /belrirex clearwarnings <player>");
                    return true;
                }
                handleClearWarnings(sender, args[1]);
                break;

            case "removewarning":
                // The warning number is passed on as text. handleRemoveWarning parses it and
                // rejects non-numbers itself.
                if (args.length < 3) {
                    sender.sendMessage("§cUsage: /belrirex removewarning <player> <#>");
                    return true;
                }
                handleRemoveWarning(sender, args[1], args[2]);
                break;

            case "alerts":
                handleAlertsToggle(sender);
                break;

            case "report":
                // Reporting still needs the admin permission checked at the top, because every
                // subcommand passes through this method first.
                if (args.length < 3) {
                    sender.sendMessage("§cUsage: /belrirex report <player> <reason>");
                    return true;
                }
                handleReport(sender, args);
                break;

            case "alts":
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /belrirex alts <player>");
                    return true;
                }
                handleAlts(sender, args[1]);
                break;

            case "clear":
                // clear and remove both take the type at index 1 and the player at index 2. remove
                // also accepts an optional warning number at index 3.
                if (args.length < 3) {
                    sender.sendMessage("§cUsage: /belrirex clear <warning|ban> <player>");
                    return true;
                }
                handleClear(sender, args);
                break;

            case "remove":
                if (args.length < 3) {
                    sender.sendMessage("§cUsage: /belrirex remove <warning|ban> <player> [#]");
                    return true;
                }
                handleRemove(sender, args);
                break;

            case "migrate":
                // Only the target backend name is needed. handleMigrate compares it with the
                // configured backend and refuses a migration to the same type.
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /belrirex migrate <yaml|mysql>");
                    return true;
                }
                handleMigrate(sender, args[1]);
                break;

            case "purge":
                if (args.length < 3) {
                    // The days value is parsed inside handlePurge, which rejects zero, negative
                    // numbers and non-numbers alike.
                    sender.sendMessage("§cUsage: /belrirex purge <warnings|bans|mutes|iplogs|auditlog|inactive|all> <days>");
                    return true;
                }
                handlePurge(sender, args);
                break;

            case "update":
                // update and trustip check their own arguments, so they are dispatched with any
                // number of them. update with nothing after it shows the status view.
                handleUpdate(sender, args);
                break;

            case "trustip":
                handleTrustIP(sender, args);
                break;

            default:
                // An unknown subcommand shows the full help list instead of an error message.
                sendHelp(sender);
                break;
        }

        // Reached after every handled subcommand. Failures have already been reported to the
        // sender by the handlers, so true is returned regardless.
        return true;
    }

    /**
     * Reads the action from args[1], the type from args[2] and the value from args[3]. Action and
     * type are lowercased and the value is kept as typed. Each successful add or remove writes an
     * audit entry with the executor and the optional reason.
     */
    private void handleWhitelist(CommandSender sender, String[] args) {
        String action = args[1].toLowerCase();
        String type = args[2].toLowerCase();

        if (args.length < 4) {
            sender.sendMessage("§cPlease specify a value.");
            return;
        }

        String value = args[3];
        String reason = args.length > 4 ? String.join(" ", Arrays.copyOfRange(args, 4, args.length)) : null;
        // The executor is the sender's name for players and "Console" for any other sender type,
        // including command blocks. The same rule recurs in most handlers below.
        String executor = sender instanceof Player ? sender.getName() : "Console";

        switch (action) {
            case "add":
                switch (type) {
                    case "player":
                        plugin.getWhitelistManager().addPlayer(value);
                        plugin.getWarnManager().addAuditLog("whitelist-add", value + " (player)", executor, reason);
                        sender.sendMessage("§aAdded player §f" + value + " §ato whitelist.");
                        break;

                    case "uuid":
                        try {
                            // UUID.fromString throws IllegalArgumentException for malformed text
                            // before addUUID runs. A bad value therefore changes nothing and
                            // writes no audit entry.
                            UUID uuid = UUID.fromString(value);
                            plugin.getWhitelistManager().addUUID(uuid);
                            plugin.getWarnManager().addAuditLog("whitelist-add", value + " (uuid)", executor, reason);
                            sender.sendMessage("§aAdded UUID §f" + value + " §ato whitelist.");
                        } catch (IllegalArgumentException e) {
                            sender.sendMessage("§cInvalid UUID format.");
                        }
                        break;

                    case "ip":
                        // No format check is done on IP values here. Whatever text is in the value
                        // position goes straight to addIP and into the audit log.
                        plugin.getWhitelistManager().addIP(value);
                        plugin.getWarnManager().addAuditLog("whitelist-add", value + " (ip)", executor, reason);
                        sender.sendMessage("§aAdded IP §f" + value + " §ato whitelist.");
                        break;

                    default:
                        sender.sendMessage("§cInvalid type. Use: player, uuid, or ip");
                        break;
                }
                break;

            case "remove":
                switch (type) {
                    case "player":
                        // The confirmation does not depend on whether the entry existed, because
                        // the results of the remove methods are not read.
                        plugin.getWhitelistManager().removePlayer(value);
                        plugin.getWarnManager().addAuditLog("whitelist-remove", value + " (player)", executor, reason);
                        sender.sendMessage("§aRemoved player §f" + value + " §afrom whitelist.");
                        break;

                    case "uuid":
                        try {
                            UUID uuid = UUID.fromString(value);
                            plugin.getWhitelistManager().removeUUID(uuid);
                            plugin.getWarnManager().addAuditLog("whitelist-remove", value + " (uuid)", executor, reason);
                            sender.sendMessage("§aRemoved UUID §f" + value + " §afrom whitelist.");
                        } catch (IllegalArgumentException e) {
                            sender.sendMessage("§cInvalid UUID format.");
                        }
                        break;

                    case "ip":
                        plugin.getWhitelistManager().removeIP(value);
                        plugin.getWarnManager().addAuditLog("whitelist-remove", value + " (ip)", executor, reason);
                        sender.sendMessage("§aRemoved IP §f" + value + " §afrom whitelist.");
                        break;

                    default:
                        sender.sendMessage("§cInvalid type. Use: player, uuid, or ip");
                        break;
                }
                break;

            // An unrecognised action skips the type switch entirely, so no change and no audit
            // entry happen.
            default:
                sender.sendMessage("§cInvalid action. Use: add or remove");
                break;
        }
    }

    /**
     * Prints three sections in a fixed order: players, UUIDs, then IPs. Each has a header with its
     * count and shows "None" when its list is empty.
     */
    private void handleList(CommandSender sender) {
        sender.sendMessage("§6§l=== BelriRex Whitelist ===");

        List<String> players = plugin.getWhitelistManager().getWhitelistedPlayers();
        sender.sendMessage("§eWhitelisted Players §7(" + players.size() + ")§e:");
        if (players.isEmpty()) {
            sender.sendMessage("  §7None");
        } else {
            for (String player : players) {
                sender.sendMessage("  §f- " + player);
            }
        }

        List<String> uuids = plugin.getWhitelistManager().getWhitelistedUUIDs();
        sender.sendMessage("§eWhitelisted UUIDs §7(" + uuids.size() + ")§e:");
        if (uuids.isEmpty()) {
            sender.sendMessage("  §7None");
        } else {
            for (String uuid : uuids) {
                sender.sendMessage("  §f- " + uuid);
            }
        }

        List<String> ips = plugin.getWhitelistManager().getWhitelistedIPs();
        sender.sendMessage("§eWhitelisted IPs §7(" + ips.size() + ")§e:");
        if (ips.isEmpty()) {
            sender.sendMessage("  §7None");
        } else {
            for (String ip : ips) {
                sender.sendMessage("  §f- " + ip);
            }
        }
    }

    /**
     * Accepts either an online player's name or a raw address. A name matched by Bukkit.getPlayer
     * is replaced with that player's connection address; any other text is sent to the API
     * unchanged. The audit entry is written before the lookup, so it exists even if the API call
     * fails.
     */
    private void handleCheck(CommandSender sender, String target, String reason) {
        Player player = Bukkit.getPlayer(target);
        String ipToCheck;
        String targetName;

        if (player != null) {
            ipToCheck = player.getAddress().getAddress().getHostAddress();
            targetName = player.getName();
            sender.sendMessage("§eChecking IP for player §f" + player.getName() + "§e...");
        } else {
            // When no online player matches, the typed text is used both as the address to check
            // and as the audit target, with no format check.
            ipToCheck = target;
            targetName = target;
            sender.sendMessage("§eChecking IP §f" + target + "§e...");
        }

        // Log to audit trail
        String executor = sender instanceof Player ? sender.getName() : "Console";
        // The audit target is the player's name when one was matched, otherwise the raw text, so
        // audit entries never contain a resolved IP.
        plugin.getWarnManager().addAuditLog("check", targetName, executor, reason);

        // Check IP with BelriRex API
        plugin.getAPI().checkIP(ipToCheck)
                .thenAccept(result -> {
                    // checkIP returns a future, so this method returns at once and this callback
                    // runs later, possibly on another thread. A null result is treated as an API
                    // failure; exceptions are handled in the exceptionally block below.
                    if (result == null) {
                        sender.sendMessage("§cFailed to check IP. API error.");
                        return;
                    }

                    // The address shown goes through IPMaskUtil together with the sender and the
                    // config, so what a viewer sees can differ from the raw address that was
                    // checked.
                    String displayIP = IPMaskUtil.mask(result.getIpAddress(), sender, plugin.getConfigManager());

                    sender.sendMessage("§6§l=== IP Check Results ===");
                    sender.sendMessage("§eIP Address: §f" + displayIP);
                    sender.sendMessage("§eRisk Level: §f" + result.getRiskLevel());
                    sender.sendMessage("§eCountry: §f" + result.getCountry());
                    sender.sendMessage("§eCity: §f" + result.getCity());
                    sender.sendMessage("§eCompany: §f" + result.getCompany());
                    // Each flag prints as Yes or No. Tor is not in this report, although the kick
                    // path reads isTor() from the same result type.
                    sender.sendMessage("§eVPN: §f" + (result.isVPN() ? "Yes" : "No"));
                    sender.sendMessage("§eProxy: §f" + (result.isProxy() ? "Yes" : "No"));
                    sender.sendMessage("§eDatacenter: §f" + (result.isDatacenter() ? "Yes" : "No"));
                    sender.sendMessage("§eBogon: §f" + (result.isBogon() ? "Yes" : "No"));
                    sender.sendMessage("§eMobile: §f" + (result.isMobile() ? "Yes" : "No"));
                })
                .exceptionally(ex -> {
                    // exceptionally catches failures of both the lookup and the thenAccept body.
                    // Returning null completes the chain normally after the sender and the log are
                    // told.
                    sender.sendMessage("§cFailed to check IP: " + ex.getMessage());
                    plugin.getLogger().warning("Error during IP check: " + ex.getMessage());
                    return null;
                });
    }

    /**
     * Fetches a map of string values from the API. Only the sections whose keys are present are
     * printed: plan every time, rate limit when it is non-empty, and the today and all-time blocks
     * when their total-request keys exist.
     */
    private void handleStats(CommandSender sender) {
        sender.sendMessage("§eLoading API statistics...");

        plugin.getAPI().getStatistics()
                .thenAccept(stats -> {
                    if (stats == null) {
                        sender.sendMessage("§cFailed to fetch API statistics.");
                        return;
                    }

                    sender.sendMessage("§6§l=== API Statistics (Global) ===");
                    sender.sendMessage("§ePlan: §f" + stats.get("plan"));
                    // The rate limit line is skipped both when the key is missing and when its
                    // value is an empty string.
                    if (stats.get("rate_limit") != null && !stats.get("rate_limit").isEmpty()) {
                        sender.sendMessage("§eRate Limit: §f" + stats.get("rate_limit") + " req/min");
                    }

                    // Only today_total_requests is tested. If today_cached_hits is missing, string
                    // concatenation prints it as "null".
                    if (stats.containsKey("today_total_requests")) {
                        sender.sendMessage("");
                        sender.sendMessage("§6§l=== Today's Usage ===");
                        sender.sendMessage("§eTotal Requests: §f" + stats.get("today_total_requests"));
                        sender.sendMessage("§eCached Hits: §f" + stats.get("today_cached_hits"));
                    }

                    if (stats.containsKey("total_requests")) {
                        sender.sendMessage("");
                        sender.sendMessage("§6§l=== All-Time Usage ===");
                        sender.sendMessage("§eTotal Requests: §f" + stats.get("total_requests"));
                        sender.sendMessage("§eTotal Cached Hits: §f" + stats.get("total_cached_hits"));
                    }

                    sender.sendMessage("");
                    sender.sendMessage("§7For personalized stats, visit:");
                    sender.sendMessage("§b§nhttps://ipshield.example");
                    sender.sendMessage("§7Go to Dashboard > API Keys");
                })
                .exceptionally(ex -> {
                    sender.sendMessage("§cFailed to fetch statistics: " + ex.getMessage());
                    plugin.getLogger().warning("Error during stats fetch: " + ex.getMessage());
                    return null;
                });
    }

    /**
     * Local version lines are sent right away. The API version comes later from the same
     * statistics call that stats uses, and shows Unavailable when the api_version key is absent or
     * the call fails.
     */
    private void handleVersion(CommandSender sender) {
        sender.sendMessage("§6§l=== BelriRex Version Info ===");
        sender.sendMessage("§ePlugin Version: §f" + plugin.getDescription().getVersion());
        sender.sendMessage("§ePlatform: §fFolia");
        sender.sendMessage("§eServer Version: §f" + Bukkit.getVersion());
        sender.sendMessage("§eMinecraft Version: §f" + Bukkit.getBukkitVersion());
        sender.sendMessage("§eLoading API version...");

        // The statistics map is used only for its api_version entry here; every other key is
        // ignored.
        plugin.getAPI().getStatistics().thenAccept(stats -> {
            if (stats != null && stats.containsKey("api_version")) {
                sender.sendMessage("§eAPI Version: §f" + stats.get("api_version"));
            } else {
                sender.sendMessage("§eAPI Version: §cUnavailable");
            }
        }).exceptionally(ex -> {
            sender.sendMessage("§eAPI Version: §cUnavailable (error)");
            plugin.getLogger().warning("Error fetching API version: " + ex.getMessage());
            return null;
        });
    }

    private void handleHealth(CommandSender sender) {
        sender.sendMessage("§eChecking API health...");

        // The result's reachable flag separates an unreachable API from an unexpected exception.
        // The exception case is handled in exceptionally, which reports to the sender but writes
        // nothing to the log.
        plugin.getAPI().checkHealth().thenAccept(result -> {
            if (result == null) {
                sender.sendMessage("§cFailed to check API health.");
                return;
            }

            sender.sendMessage("§6§l=== BelriRex API Health ===");

            if (result.isReachable()) {
                sender.sendMessage("§eAPI Status: §aReachable");
                sender.sendMessage("§eResponse Time: §f" + result.getResponseTimeMs() + "ms");
                sender.sendMessage("§eAPI Version: §f" + result.getApiVersion());

                // Key validity is shown only when the API answered. For an invalid key, the HTTP
                // status code is shown to explain it.
                if (result.isApiKeyValid()) {
                    sender.sendMessage("§eAPI Key: §aValid");
                } else {
                    sender.sendMessage("§eAPI Key: §cInvalid §7(HTTP " + result.getHttpStatusCode() + ")");
                }
            } else {
                sender.sendMessage("§eAPI Status: §cUnreachable");
                sender.sendMessage("§cError: §f" + result.getErrorMessage());
            }
        }).exceptionally(ex -> {
            sender.sendMessage("§cUnexpected error: " + ex.getMessage());
            return null;
        });
    }

    /**
     * Needs the target online. The kick happens on all three outcomes of the IP check: null
     * result, normal result and exception, so an API outage does not stop it. Only the
     * normal-result path prints the IP analysis to the sender and sends the staff alert.
     */
    private void handleKick(CommandSender sender, String playerName, String reason) {
        // Bukkit.getPlayer(String) searches online players only, so an offline target is rejected
        // here before any audit entry or API call.
        Player player = Bukkit.getPlayer(playerName);

        if (player == null) {
            sender.sendMessage("§cPlayer not found or not online.");
            return;
        }

        // The address is read now, while the player is surely online, so the asynchronous check
        // still has it if the player leaves before the result arrives.
        String ipAddress = player.getAddress().getAddress().getHostAddress();
        String executor = sender instanceof Player ? sender.getName() : "Console";

        // Log to audit trail
        plugin.getWarnManager().addAuditLog("kick", player.getName(), executor, reason);

        // Sent before the kick, which really happens in one of the three callbacks below once the
        // IP check settles.
        sender.sendMessage("§eKicking §f" + player.getName() + " §eand checking their IP...");

        plugin.getAPI().checkIP(ipAddress)
                .thenAccept(result -> {
                    if (result == null) {
                        // API error, kick anyway with generic message
                        StringBuilder kickMsg = new StringBuilder();
                        // Fallback kick screen with no IP analysis. The Reason line is appended
                        // only for a non-empty reason.
                        kickMsg.append("§c§lKicked by Administrator\n");
                        kickMsg.append("§7Your connection was manually terminated.");
                        if (reason != null && !reason.isEmpty()) {
                            kickMsg.append("\n\n§eReason: §f").append(reason);
                        }

                        // Folia requires player actions on the region thread that owns the entity,
                        // and this callback may run elsewhere, so the kick goes through the
                        // player's entity scheduler. The null retired callback means nothing runs
                        // if the player has already been removed.
                        player.getScheduler().run(plugin, t -> player.kick(Component.text(kickMsg.toString())), null);
                        sender.sendMessage("§aKicked §f" + player.getName() + " §7(API check failed)");
                        return;
                    }

                    String displayIP = IPMaskUtil.mask(result.getIpAddress(), sender, plugin.getConfigManager());

                    StringBuilder kickMessage = new StringBuilder();
                    // Layout: header, an optional Reason block, then risk and country lines. Each
                    // detection flag that is set adds one line; for example, a VPN on a datacenter
                    // address adds two ✘ lines.
                    kickMessage.append("§c§lKicked by Administrator\n\n");

                    if (reason != null && !reason.isEmpty()) {
                        kickMessage.append("§eReason: §f").append(reason).append("\n\n");
                    }

                    kickMessage.append("§7IP Analysis:\n");
                    kickMessage.append("§eRisk Level: §f").append(result.getRiskLevel()).append("\n");
                    kickMessage.append("§eCountry: §f").append(result.getCountry()).append("\n");

                    if (result.isVPN())
                        kickMessage.append("§c✘ VPN Detected\n");
                    if (result.isProxy())
                        kickMessage.append("§c✘ Proxy Detected\n");
                    if (result.isTor())
                        kickMessage.append("§c✘ Tor Detected\n");
                    // Datacenter appears only on the kicked player's screen. The sender summary
                    // below lists VPN, proxy and Tor but not datacenter.
                    if (result.isDatacenter())
                        kickMessage.append("§c✘ Datacenter IP\n");

                    player.getScheduler().run(plugin, t -> player.kick(Component.text(kickMessage.toString())), null);
                    sender.sendMessage("§a§lKicked §f" + player.getName());
                    if (reason != null && !reason.isEmpty()) {
                        sender.sendMessage("§7Reason: §f" + reason);
                    }
                    // Uses the masked address computed for this sender, not the raw address that
                    // was checked.
                    sender.sendMessage("§7IP: §f" + displayIP);
                    sender.sendMessage("§7Risk: §f" + result.getRiskLevel());
                    sender.sendMessage("§7Country: §f" + result.getCountry());
                    sender.sendMessage("§7VPN: §f" + (result.isVPN() ? "§cYes" : "§aNo"));
                    sender.sendMessage("§7Proxy: §f" + (result.isProxy() ? "§cYes" : "§aNo"));
                    sender.sendMessage("§7Tor: §f" + (result.isTor() ? "§cYes" : "§aNo"));

                    // Send alert to staff
                    if (plugin.getAlertManager() != null) {
                        // Only the normal-result path reaches this alert. Kicks after a null
                        // result or an exception send no staff alert.
                        plugin.getAlertManager().sendAlert(
                                AlertType.KICK,
                                player.getName(), executor, reason);
                    }
                })
                .exceptionally(ex -> {
                    // Exception during API check, kick anyway
                    StringBuilder kickMsg = new StringBuilder();
                    kickMsg.append("§c§lKicked by Administrator\n");
                    kickMsg.append("§7Your connection was manually terminated.");
                    if (reason != null && !reason.isEmpty()) {
                        kickMsg.append("\n\n§eReason: §f").append(reason);
                    }

                    // Same fallback screen as the null-result branch, scheduled the same way. Only
                    // the sender's note differs, marking an error instead of a failed check.
                    player.getScheduler().run(plugin, t -> player.kick(Component.text(kickMsg.toString())), null);
                    sender.sendMessage("§aKicked §f" + player.getName() + " §7(Error checking IP)");
                    return null;
                });
    }

    /**
     * Records a warning, counts the active ones, and then takes at most one follow-up, in priority
     * order. First is an escalation tier, when escalation is on and a tier matches. Next is the
     * automatic action at or above the auto-action threshold, then a kick at exactly the kick
     * threshold, and last a plain warning message. The warning is stored before counting, so the
     * count includes it.
     */
    private void handleWarn(CommandSender sender, String[] args) {
        String playerName = args[1];
        // Reason words from index 2 on, joined with spaces. onCommand guarantees at least one.
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        // PlayerResolver.resolve can return a UUID for players who are offline. Null means the
        // name could not be resolved, and then nothing is stored.
        UUID targetUUID = PlayerResolver.resolve(playerName, plugin);
        String targetName = playerName; // fallback display name

        if (targetUUID == null) {
            sender.sendMessage("§cPlayer not found: " + playerName);
            return;
        }

        // Resolve display name from storage
        String resolvedName = PlayerResolver.getName(targetUUID, plugin);
        // When storage knows a name for the UUID, it replaces the typed one in every message and
        // alert, so the display uses the known name and case.
        if (resolvedName != null) {
            targetName = resolvedName;
        }

        String issuer = sender instanceof Player ? sender.getName() : "Console";
        // Storing happens before the active count is read, so a player's first warning yields a
        // count of 1.
        plugin.getWarnManager().addWarning(targetUUID, reason, issuer);

        // The expiry window goes to getActiveWarningCount, so every threshold below is compared
        // against unexpired warnings, not the full history.
        long expiryMs = plugin.getConfigManager().getWarningExpiryMs();
        int warningCount = plugin.getWarnManager().getActiveWarningCount(targetUUID, expiryMs);

        int autoActionThreshold = plugin.getConfigManager().getWarningAutoActionThreshold();
        int kickThreshold = plugin.getConfigManager().getWarningKickThreshold();

        sender.sendMessage("§aWarned §f" + targetName + " §afor: §f" + reason);
        // The denominator shown is the auto-action threshold, even when an escalation tier decides
        // the outcome.
        sender.sendMessage("§7Warning count: §f" + warningCount + "/" + autoActionThreshold);

        // Send alert to staff
        if (plugin.getAlertManager() != null) {
            // The alert goes out before any follow-up is chosen, so staff see the warning even
            // when a ban or kick follows.
            plugin.getAlertManager().sendAlert(AlertType.WARN, targetName, issuer, reason);
        }

        // Bukkit.getPlayer(UUID) is null for an offline target. Stored punishments still apply,
        // but messages and kicks only reach an online player.
        Player target = Bukkit.getPlayer(targetUUID);

        // Check graduated escalation first
        if (plugin.getConfigManager().isEscalationEnabled()) {
            List<Map<String, Object>> tiers = plugin.getConfigManager().getEscalationTiers();
            Map<String, Object> matchedTier = null;
            // Each tier is a map with a numeric count, an action string and an optional duration
            // string. The loop keeps the last tier, in list order, whose count is at or below
            // warningCount. For example, tiers [3 KICK, 5 TEMPBAN, 8 BAN] with 6 warnings select
            // TEMPBAN; in ascending order that is the highest tier reached.
            for (Map<String, Object> tier : tiers) {
                // The count goes through Number so that configured values read as Integer or Long
                // both convert.
                int count = ((Number) tier.get("count")).intValue();
                if (warningCount >= count) {
                    matchedTier = tier;
                }
            }

            // Without a matching tier, such as a first warning when the lowest tier count is 3,
            // this block is skipped and control falls through to the threshold checks.
            if (matchedTier != null) {
                String tierAction = (String) matchedTier.get("action");
                // Duration is read only when the key exists. TEMPBAN and TEMPMUTE below need it;
                // BAN, KICK and WARN ignore it.
                String tierDuration = matchedTier.containsKey("duration") ? (String) matchedTier.get("duration") : null;

                if ("BAN".equalsIgnoreCase(tierAction)) {
                    // Permanent ban
                    List<String> reasons = plugin.getWarnManager().getWarningsList(targetUUID).stream()
                            .map(w -> (String) w.get("reason"))
                            .collect(Collectors.toList());
                    // A permanent ban stores every warning reason from the full list as its
                    // reasons, expired warnings included.
                    plugin.getWarnManager().banPlayer(targetUUID, reasons);

                    if (target != null) {
                        String banMsg = "§4§l[BANNED]\n\n§cBanned after " + warningCount + " warnings.\n§7This ban is permanent.";
                        // Scheduled on the target's entity scheduler because, under Folia, player
                        // actions must run on the region thread that owns the player.
                        target.getScheduler().run(plugin, t -> target.kick(Component.text(banMsg)), null);
                    }
                    sender.sendMessage("§c§l" + targetName + " has been BANNED (escalation: " + warningCount + " warnings)");
                } else if ("TEMPBAN".equalsIgnoreCase(tierAction) && tierDuration != null) {
                    // Temporary ban
                    long duration = DurationUtils.parseDuration(tierDuration);
                    List<String> reasons = plugin.getWarnManager().getWarningsList(targetUUID).stream()
                            .map(w -> (String) w.get("reason"))
                            .collect(Collectors.toList());
                    // The tier's duration text is parsed to milliseconds before storing. The same
                    // value is formatted back for the player and sender messages.
                    plugin.getWarnManager().tempBanPlayer(targetUUID, reasons, duration);
                    String formatted = DurationUtils.formatDuration(duration);

                    if (target != null) {
                        String tempBanMsg = "§4§l[TEMPORARILY BANNED]\n\n§cBanned for " + formatted + " after " + warningCount + " warnings.";
                        target.getScheduler().run(plugin, t -> target.kick(Component.text(tempBanMsg)), null);
                    }
                    sender.sendMessage("§c" + targetName + " has been temp-banned for " + formatted + " (escalation: " + warningCount + " warnings)");
                } else if ("TEMPMUTE".equalsIgnoreCase(tierAction) && tierDuration != null) {
                    // Temporary mute
                    long duration = DurationUtils.parseDuration(tierDuration);
                    String formatted = DurationUtils.formatDuration(duration);
                    // The mute reason is built from the warning count, not from the typed reason,
                    // and the issuer is recorded as the one who muted.
                    plugin.getWarnManager().tempMutePlayer(targetUUID, "Escalation: " + warningCount + " warnings", issuer, duration);

                    if (target != null) {
                        target.sendMessage("§c[BelriRex] §7You have been muted for §c" + formatted + " §7due to warnings.");
                    }
                    sender.sendMessage("§e" + targetName + " has been temp-muted for " + formatted + " (escalation: " + warningCount + " warnings)");
                } else if ("KICK".equalsIgnoreCase(tierAction)) {
                    // Kick
                    if (target != null) {
                        // The KICK tier stores nothing. It only disconnects an online target, so
                        // an offline target gets no effect beyond the warning itself.
                        String kickMsg = "§c§l[KICKED]\n\n§eKicked after " + warningCount + " warnings.\n§eReason: §f" + reason;
                        target.getScheduler().run(plugin, t -> target.kick(Component.text(kickMsg)), null);
                    }
                    sender.sendMessage("§e" + targetName + " has been kicked (escalation: " + warningCount + " warnings)");
                } else if ("WARN".equalsIgnoreCase(tierAction)) {
                    // Just warn
                    if (target != null) {
                        // The WARN tier only messages an online target with the count. The sender
                        // gets no extra line beyond the earlier confirmation.
                        target.sendMessage("§c§l[WARNING " + warningCount + "]");
                        target.sendMessage("§eYou have been warned by " + issuer);
                        target.sendMessage("§eReason: §f" + reason);
                    }
                }
                // Any matched tier ends the method here, so the threshold checks below run only
                // when escalation is off or no tier's count has been reached. An action matching
                // none of the branches, or a timed action without a duration, therefore does
                // nothing more.
                return;
            }
        }

        // Check if automatic action is enabled for final warning threshold
        if (plugin.getConfigManager().isWarningAutoActionEnabled() && warningCount >= autoActionThreshold) {
            // Final warning reached - take automatic action
            String actionType = plugin.getConfigManager().getWarningAutoActionType();

            // Entered when auto-action is enabled and warningCount is at least the threshold.
            // Because the test is >=, every warning at or past the threshold repeats the action:
            // with threshold 5, the 5th, 6th and later warnings all act. Any type other than BAN,
            // case-insensitive, falls to the kick branch.
            if (actionType.equalsIgnoreCase("BAN")) {
                // Add to ban list
                List<Map<String, Object>> warnings = plugin.getWarnManager().getWarningsList(targetUUID);
                // The full warning list, expired entries included, supplies both the stored ban
                // reasons and the numbered list on the kick screen.
                List<String> reasons = warnings.stream()
                        .map(w -> (String) w.get("reason"))
                        .collect(Collectors.toList());

                plugin.getWarnManager().banPlayer(targetUUID, reasons);

                // Kick with ban message
                StringBuilder banMessage = new StringBuilder();
                banMessage.append("§4§l[PERMANENTLY BANNED]\n\n");
                // The kick text cites the configured threshold, not the live count. A 6th warning
                // with threshold 5 still reads "receiving 5 warnings".
                banMessage.append("§cYou have been banned for receiving ").append(autoActionThreshold).append(" warnings.\n\n");
                banMessage.append("§e§lYour warnings:\n");

                // Warnings are numbered from 1 in list order, matching the numbers shown by the
                // warnings subcommand.
                for (int i = 0; i < warnings.size(); i++) {
                    Map<String, Object> warning = warnings.get(i);
                    banMessage.append("§7").append(i + 1).append(". §f").append(warning.get("reason")).append("\n");
                }

                banMessage.append("\n§7This ban is permanent and cannot be appealed automatically.");

                if (target != null) {
                    target.getScheduler().run(plugin, t -> target.kick(Component.text(banMessage.toString())), null);
                }

                sender.sendMessage("§c§l" + targetName + " has been BANNED (warning " + warningCount + "/" + autoActionThreshold + " - automatic ban)");

            } else {
                // Default to KICK
                StringBuilder kickMessage = new StringBuilder();
                // The kick branch stores nothing. It disconnects an online target and tells the
                // sender the count against the threshold.
                kickMessage.append("§c§l[KICKED - WARNING THRESHOLD REACHED]\n\n");
                kickMessage.append("§eYou have been kicked by ").append(issuer).append("\n");
                kickMessage.append("§eReason: §f").append(reason).append("\n\n");
                kickMessage.append("§7Warnings: ").append(warningCount).append("/").append(autoActionThreshold);

                if (target != null) {
                    target.getScheduler().run(plugin, t -> target.kick(Component.text(kickMessage.toString())), null);
                }

                sender.sendMessage("§e" + targetName + " has been kicked (warning " + warningCount + "/" + autoActionThreshold + " - automatic kick)");
            }

        } else if (plugin.getConfigManager().isWarningKickEnabled() && warningCount == kickThreshold) {
            // Kick warning at configured threshold
            StringBuilder kickMessage = new StringBuilder();
            // Reached only when no auto-action ran and warningCount equals the kick threshold.
            // Because the test is ==, it fires once, at exactly that count.
            kickMessage.append("§c§l[FINAL WARNING - KICKED]\n\n");
            kickMessage.append("§eYou have been kicked by ").append(issuer).append("\n");
            kickMessage.append("§eReason: §f").append(reason).append("\n\n");
            // With kick threshold 4 and auto-action threshold 5, the 4th warning gives 5 − 4 = 1
            // more chance. A kick threshold at or above the auto-action threshold never reaches
            // this branch, because the auto-action check runs first.
            kickMessage.append("§c§lYou have ").append(autoActionThreshold - warningCount).append(" more chance(s)!\n");
            kickMessage.append("§cMore warnings and you will be §4§lPERMANENTLY BANNED§c!\n\n");
            kickMessage.append("§7Warnings: ").append(warningCount).append("/").append(autoActionThreshold);

            if (target != null) {
                target.getScheduler().run(plugin, t -> target.kick(Component.text(kickMessage.toString())), null);
            }

            sender.sendMessage("§e" + targetName + " has been kicked (warning " + warningCount + "/" + autoActionThreshold + ")");

        } else {
            // Not at kick threshold, just send warning message if player is online
            if (target != null) {
                // Plain warning path. An offline target only gets the stored warning and the staff
                // alert, with no message.
                target.sendMessage("§c§l[WARNING]");
                target.sendMessage("§eYou have been warned by " + issuer);
                target.sendMessage("§eReason: §f" + reason);
                target.sendMessage("§cPlease behave or further action will be taken.");
                target.sendMessage("§7Warning: " + warningCount + "/" + autoActionThreshold);
            }
        }
    }

    /**
     * Read-only view of a player's warnings. It resolves the name the same way as warn, then
     * prints the totals, the ban flag and every stored warning with its date, issuer and an
     * expired tag.
     */
    private void handleWarnings(CommandSender sender, String playerName) {
        UUID targetUUID = PlayerResolver.resolve(playerName, plugin);

        if (targetUUID == null) {
            sender.sendMessage("§cPlayer not found: " + playerName);
            return;
        }

        String resolvedName = PlayerResolver.getName(targetUUID, plugin);
        if (resolvedName != null) {
            playerName = resolvedName;
        }

        List<Map<String, Object>> warnings = plugin.getWarnManager().getWarningsList(targetUUID);
        boolean isBanned = plugin.getWarnManager().isBanned(targetUUID);
        long expiryMs = plugin.getConfigManager().getWarningExpiryMs();
        int activeCount = plugin.getWarnManager().getActiveWarningCount(targetUUID, expiryMs);

        sender.sendMessage("§6§l=== Warnings for " + playerName + " ===");
        // The Active count appears only when expiryMs is positive. With zero or a negative value,
        // only the total is shown.
        sender.sendMessage("§eTotal Warnings: §f" + warnings.size()
                + (expiryMs > 0 ? " §7(Active: §f" + activeCount + "§7)" : ""));
        sender.sendMessage("§eBanned: §f" + (isBanned ? "§cYes" : "§aNo"));

        if (warnings.isEmpty()) {
            sender.sendMessage("§7No warnings found.");
        } else {
            sender.sendMessage("");
            for (int i = 0; i < warnings.size(); i++) {
                Map<String, Object> warning = warnings.get(i);
                // The timestamp is epoch milliseconds, as the age check below shows. It is read
                // through Number so int or long storage values both convert.
                long timestamp = ((Number) warning.get("timestamp")).longValue();
                String reason = (String) warning.get("reason");
                String issuer = (String) warning.get("issuer");

                // Format date
                String date = DateUtils.formatForDisplay(timestamp);

                // Check if expired
                boolean isExpired = expiryMs > 0 && (System.currentTimeMillis() - timestamp) > expiryMs;
                // A warning is tagged expired when its age exceeds expiryMs. With a 30-day expiry
                // of 2,592,000,000 ms, a warning 31 days old shows [EXPIRED] but stays in the list
                // and keeps its number.
                String expiredTag = isExpired ? " §8[EXPIRED]" : "";

                // Numbers start at 1 and count expired entries, which is the same numbering
                // removewarning and remove warning expect.
                sender.sendMessage("§e#" + (i + 1) + " §7- §f" + date + expiredTag);
                sender.sendMessage("  §7Reason: §f" + reason);
                sender.sendMessage("  §7Warned by: §f" + issuer);
            }
        }
    }

    /**
     * Permanently bans a resolved player with the typed reason. An online target is kicked through
     * its entity scheduler, then the sender is told and staff are alerted. This path writes no
     * audit entry.
     */
    private void handleBan(CommandSender sender, String[] args) {
        String playerName = args[1];
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        UUID targetUUID = PlayerResolver.resolve(playerName, plugin);
        String targetName = playerName; // Default fallback

        if (targetUUID == null) {
            sender.sendMessage("§cPlayer not found: " + playerName);
            return;
        }

        // Resolve display name from warning storage
        String resolvedName = PlayerResolver.getName(targetUUID, plugin);
        if (resolvedName != null) {
            targetName = resolvedName;
        }

        // Create ban list
        List<String> reasons = new ArrayList<>();
        reasons.add(reason);

        // banPlayer takes a list of reasons. Here it holds just the typed reason, while the warn
        // escalation passes every warning reason.
        plugin.getWarnManager().banPlayer(targetUUID, reasons);

        // Only an online target is kicked. An offline one gets the stored ban and nothing else
        // here.
        Player target = Bukkit.getPlayer(targetUUID);
        if (target != null) {
            StringBuilder banMessage = new StringBuilder();
            banMessage.append("§4§l[BANNED]\n\n");
            banMessage.append("§cYou have been banned by an administrator.\n");
            banMessage.append("§eReason: §f").append(reason).append("\n\n");
            banMessage.append("§7This ban is permanent.");

            target.getScheduler().run(plugin, t -> target.kick(Component.text(banMessage.toString())), null);
        }

        sender.sendMessage("§c" + targetName + " has been banned.");
        sender.sendMessage("§7Reason: §f" + reason);

        String banExecutor = sender instanceof Player ? sender.getName() : "Console";
        if (plugin.getAlertManager() != null) {
            plugin.getAlertManager().sendAlert(
                    AlertType.BAN, targetName, banExecutor, reason);
        }
    }

    private void handleUnban(CommandSender sender, String playerName, String reason) {
        String executor = sender instanceof Player ? sender.getName() : "Console";

        // Check if it's an IP address
        if (playerName.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
            // It's an IP address - use IP ban system
            if (!plugin.getWarnManager().isIPBanned(playerName)) {
                // An address that isn't in the IP ban store is reported, and nothing is logged or
                // changed.
                sender.sendMessage("§cIP address " + playerName + " is not banned.");
                return;
            }

            // This path removes only the IP ban. Player bans linked to that address are not looked
            // up.
            plugin.getWarnManager().unbanIP(playerName);

            // Log to audit trail
            plugin.getWarnManager().addAuditLog("unban-ip", playerName, executor, reason);

            sender.sendMessage("§aIP address " + playerName + " has been unbanned.");
            if (reason != null && !reason.isEmpty()) {
                sender.sendMessage("§7Reason: §f" + reason);
            }
            return;
        }

        // It's a player name - use player ban system
        UUID targetUUID;
        // An online player is resolved directly. Otherwise getOfflinePlayer looks up the name, and
        // the hasPlayedBefore check rejects names that never joined this server.
        Player target = Bukkit.getPlayer(playerName);
        if (target != null) {
            targetUUID = target.getUniqueId();
        } else {
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerName);
            if (!offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline()) {
                sender.sendMessage("§cPlayer '" + playerName + "' has never joined this server.");
                return;
            }
            targetUUID = offlinePlayer.getUniqueId();
        }

        // Whether the player is banned decides whether anything happens. A player who isn't banned
        // gets no audit entry, no unban and no alert.
        if (!plugin.getWarnManager().isBanned(targetUUID)) {
            sender.sendMessage("§c" + playerName + " is not banned.");
            return;
        }

        // Log to audit trail with reason
        plugin.getWarnManager().addAuditLog("unban", playerName, executor, reason);

        // Get count of IPs for feedback
        int ipCount = plugin.getWarnManager().getPlayerIPs(targetUUID).size();

        // Unban player and all associated IPs
        plugin.getWarnManager().unbanPlayerAndIPs(targetUUID);

        // The audit entry is written and the IP count read before unbanPlayerAndIPs runs, so the
        // count reflects the IPs linked when the command ran. For example, 3 stored IPs produce
        // the "Also unbanned 3" line below.
        sender.sendMessage("§a" + playerName + " has been unbanned.");
        if (reason != null && !reason.isEmpty()) {
            sender.sendMessage("§7Reason: §f" + reason);
        }
        if (ipCount > 0) {
            sender.sendMessage("§7Also unbanned " + ipCount + " associated IP address(es).");
        }
        // Unbanning leaves the warnings in place. If warnings are still at or above a threshold,
        // the next warn can take the auto action again straight away.
        sender.sendMessage(
                "§7Note: Their warnings have not been cleared. Use §e/belrirex clearwarnings " + playerName + " §7to clear warnings.");

        // Send alert to staff
        if (plugin.getAlertManager() != null) {
            plugin.getAlertManager().sendAlert(AlertType.UNBAN, playerName, executor, reason);
        }
    }

    /**
     * Clears every stored warning for a resolved player. The count is read first so it can be
     * reported, and it also decides whether anything is done at all.
     */
    private void handleClearWarnings(CommandSender sender, String playerName) {
        String executor = sender instanceof Player ? sender.getName() : "Console";

        // UUID resolution (no online player requirement)
        UUID playerUUID = PlayerResolver.resolve(playerName, plugin);

        if (playerUUID == null) {
            sender.sendMessage("§cPlayer '" + playerName + "' not found.");
            return;
        }

        // Resolve display name
        String resolvedName = PlayerResolver.getName(playerUUID, plugin);
        if (resolvedName != null) {
            playerName = resolvedName;
        }

        // Get warning count before clearing
        int warningCount = plugin.getWarnManager().getWarningCount(playerUUID);

        // A count of zero ends the command without clearing, logging or alerting.
        if (warningCount == 0) {
            sender.sendMessage("§e" + playerName + " has no warnings to clear.");
            return;
        }

        // Clear all warnings
        plugin.getWarnManager().clearWarnings(playerUUID);

        // Log to audit trail
        plugin.getWarnManager().addAuditLog("clear-warnings", playerName, executor, "Cleared " + warningCount + " warning(s)");

        // The count in this message, the audit entry and the alert is the one read before
        // clearing.
        sender.sendMessage("§aCleared §f" + warningCount + " §awarning(s) for §f" + playerName + "§a.");

        // Send alert to staff
        if (plugin.getAlertManager() != null) {
            plugin.getAlertManager().sendAlert(AlertType.CLEAR_WARNINGS, playerName, executor,
                    "Cleared " + warningCount + " warning(s)");
        }
    }

    /**
     * Removes one warning by its 1-based number as listed by the warnings subcommand. The number
     * is checked against the full list before removal, and the removed entry's reason and date are
     * reported.
     */
    private void handleRemoveWarning(CommandSender sender, String playerName, String indexStr) {
        String executor = sender instanceof Player ? sender.getName() : "Console";

        // UUID resolution (no online player requirement)
        UUID playerUUID = PlayerResolver.resolve(playerName, plugin);

        if (playerUUID == null) {
            sender.sendMessage("§cPlayer '" + playerName + "' not found.");
            return;
        }

        // Resolve display name
        String resolvedName = PlayerResolver.getName(playerUUID, plugin);
        if (resolvedName != null) {
            playerName = resolvedName;
        }

        int index;
        try {
            // Any non-integer text, including an empty string, is rejected here before storage is
            // touched.
            index = Integer.parseInt(indexStr);
        } catch (NumberFormatException e) {
            sender.sendMessage("§cInvalid warning number. Must be a number.");
            return;
        }

        // Get warnings to validate index
        List<Map<String, Object>> warnings = plugin.getWarnManager().getWarningsList(playerUUID);

        // The range is checked against the full warning list, expired entries included, matching
        // the numbering shown by /belrirex warnings.
        if (index < 1 || index > warnings.size()) {
            // A number out of range is reported together with the list size, so the sender can see
            // the valid span of 1 to that size.
            sender.sendMessage("§cInvalid warning number. " + playerName + " has " + warnings.size() + " warning(s).");
            return;
        }

        // Get warning details before removal for logging
        Map<String, Object> warning = warnings.get(index - 1); // 1-indexed to 0-indexed
        // Reason and date are read before removal so the confirmation can still show them
        // afterwards.
        String reason = (String) warning.get("reason");
        long timestamp = ((Number) warning.get("timestamp")).longValue();
        String date = DateUtils.formatForDisplay(timestamp);

        // Remove the warning (removeWarning takes the same one-based number)
        plugin.getWarnManager().removeWarning(playerUUID, index);

        // Log to audit trail
        plugin.getWarnManager().addAuditLog("remove-warning", playerName, executor, "Removed warning #" + index + ": " + reason);

        sender.sendMessage("§aRemoved warning §f#" + index + " §afrom §f" + playerName + "§a:");
        sender.sendMessage("§7  Reason: §f" + reason);
        sender.sendMessage("§7  Date: §f" + date);
        // The remaining count comes from the list fetched before removal, minus one, and does not
        // re-read storage.
        sender.sendMessage("§7Remaining warnings: §f" + (warnings.size() - 1));

        // Send alert to staff
        if (plugin.getAlertManager() != null) {
            plugin.getAlertManager().sendAlert(AlertType.REMOVE_WARNING, playerName, executor,
                    "Removed warning #" + index + ": " + reason);
        }
    }

    /**
     * Lets a player file a report against a named target. It checks, in order: reports enabled,
     * player sender, argument count, cooldown and self-report. The report manager receives the
     * reporter's name and UUID with the typed target and reason.
     */
    private void handleReport(CommandSender sender, String[] args) {
        // Check if reports are enabled
        if (!plugin.getConfigManager().isReportsEnabled()) {
            sender.sendMessage("§cReports are currently disabled.");
            return;
        }

        // Only players can report
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command.");
            return;
        }

        // Check arguments
        if (args.length < 3) {
            sender.sendMessage("§cUsage: /belrirex report <player> <reason>");
            return;
        }

        Player player = (Player) sender;

        // Check cooldown
        ReportManager reportManager = plugin.getReportManager();
        // The cooldown is checked before the self-report test, so a player still on cooldown gets
        // the wait message even when reporting themselves.
        if (reportManager.isOnCooldown(player.getUniqueId())) {
            long remaining = reportManager.getRemainingCooldown(player.getUniqueId());
            sender.sendMessage("§cYou must wait " + remaining + " seconds before submitting another report.");
            return;
        }

        // Check if reporting self
        if (args[1].equalsIgnoreCase(player.getName())) {
            // Self-reports are caught by comparing the typed name with the reporter's name,
            // ignoring case. The target is not otherwise resolved or checked for existence.
            sender.sendMessage("§cYou cannot report yourself.");
            return;
        }

        // Get reason (everything after player name)
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        // Submit report
        reportManager.submitReport(
                player.getName(),
                player.getUniqueId(),
                args[1],
                reason
        );
        // The target is passed as typed text. Whether that name exists is left to the report
        // manager.
        sender.sendMessage("§aYour report has been submitted. Thank you!");
    }

    /**
     * Toggles the alert subscription of the calling player. Console senders are refused, and the
     * belrirex.alerts permission is needed on top of the admin permission checked in onCommand.
     */
    private void handleAlertsToggle(CommandSender sender) {
        // Only players can toggle alerts
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cThis command can only be used by players.");
            return;
        }

        // Check permission
        if (!sender.hasPermission("belrirex.alerts")) {
            sender.sendMessage("§cYou don't have permission to use this command.");
            return;
        }

        Player player = (Player) sender;

        // Toggle alerts
        boolean enabled = plugin.getAlertManager().toggleAlerts(player.getUniqueId());

        // toggleAlerts returns the new state, where true means alerts are now switched on for this
        // player.
        if (enabled) {
            sender.sendMessage("§aStaff alerts have been §fenabled§a.");
        } else {
            sender.sendMessage("§cStaff alerts have been §fdisabled§c.");
        }
    }

    /**
     * Temporarily bans a resolved player for a parsed duration. It stores a single-reason temp
     * ban, kicks an online target through its entity scheduler, and reports the formatted duration
     * to the sender and to staff.
     */
    private void handleTempBan(CommandSender sender, String[] args) {
        String playerName = args[1];
        String durationStr = args[2];
        String reason = String.join(" ", Arrays.copyOfRange(args, 3, args.length));

        // Parse duration
        long durationMs = DurationUtils.parseDuration(durationStr);
        // A parsed result of zero or less is treated as an unreadable duration token. This runs
        // before the player lookup, so a bad duration is reported even for an unknown name.
        if (durationMs <= 0) {
            sender.sendMessage("§cInvalid duration. Use formats like 1h, 6h, 1d, 7d, 30d");
            return;
        }

        UUID targetUUID = PlayerResolver.resolve(playerName, plugin);
        String targetName = playerName;

        if (targetUUID == null) {
            sender.sendMessage("§cPlayer not found: " + playerName);
            return;
        }

        String resolvedName = PlayerResolver.getName(targetUUID, plugin);
        if (resolvedName != null) {
            targetName = resolvedName;
        }

        String executor = sender instanceof Player ? sender.getName() : "Console";

        // Create temp ban
        List<String> reasons = new ArrayList<>();
        reasons.add(reason);
        // The duration goes to storage in milliseconds, and the formatted text is used only for
        // display.
        plugin.getWarnManager().tempBanPlayer(targetUUID, reasons, durationMs);

        String formattedDuration = DurationUtils.formatDuration(durationMs);

        Player target = Bukkit.getPlayer(targetUUID);
        if (target != null) {
            StringBuilder banMessage = new StringBuilder();
            banMessage.append("§4§l[TEMPORARILY BANNED]\n\n");
            banMessage.append("§cYou have been temporarily banned.\n");
            banMessage.append("§eReason: §f").append(reason).append("\n");
            banMessage.append("§eDuration: §f").append(formattedDuration).append("\n\n");
            banMessage.append("§7You may rejoin after the ban expires.");

            // Kicking runs on the target's entity scheduler, because under Folia the player must
            // be acted on from its owning region thread.
            target.getScheduler().run(plugin, t -> target.kick(Component.text(banMessage.toString())), null);
        }

        sender.sendMessage("§c" + targetName + " has been temporarily banned for " + formattedDuration + ".");
        sender.sendMessage("§7Reason: §f" + reason);

        // The alert reason carries the duration in parentheses, e.g. "griefing (Duration: 1 day)",
        // using whatever text formatDuration produced.
        if (plugin.getAlertManager() != null) {
            plugin.getAlertManager().sendAlert(
                    AlertType.TEMPBAN, targetName, executor,
                    reason + " (Duration: " + formattedDuration + ")");
        }
    }

    /**
     * Permanently mutes a resolved player. It stores the mute with its reason and executor, tells
     * an online target, confirms to the sender and alerts staff.
     */
    private void handleMute(CommandSender sender, String[] args) {
        String playerName = args[1];
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        UUID targetUUID = PlayerResolver.resolve(playerName, plugin);
        String targetName = playerName;

        if (targetUUID == null) {
            sender.sendMessage("§cPlayer not found: " + playerName);
            return;
        }

        String resolvedName = PlayerResolver.getName(targetUUID, plugin);
        if (resolvedName != null) {
            targetName = resolvedName;
        }

        String executor = sender instanceof Player ? sender.getName() : "Console";

        // No duration is passed to mutePlayer, and the messages here call the result permanent.
        // Timed mutes go through tempMutePlayer instead.
        plugin.getWarnManager().mutePlayer(targetUUID, reason, executor);

        // Notify player
        Player target = Bukkit.getPlayer(targetUUID);
        if (target != null) {
            target.sendMessage("§c[BelriRex] §7You have been permanently muted. Reason: §c" + reason);
        }

        sender.sendMessage("§a" + targetName + " has been permanently muted.");
        sender.sendMessage("§7Reason: §f" + reason);

        if (plugin.getAlertManager() != null) {
            plugin.getAlertManager().sendAlert(
                    AlertType.MUTE, targetName, executor, reason);
        }
    }

    /**
     * Same flow as tempban, but it stores a timed mute through tempMutePlayer and only messages an
     * online target instead of kicking.
     */
    private void handleTempMute(CommandSender sender, String[] args) {
        String playerName = args[1];
        String durationStr = args[2];
        String reason = String.join(" ", Arrays.copyOfRange(args, 3, args.length));

        long durationMs = DurationUtils.parseDuration(durationStr);
        if (durationMs <= 0) {
            sender.sendMessage("§cInvalid duration. Use formats like 10m, 1h, 6h, 1d");
            return;
        }

        UUID targetUUID = PlayerResolver.resolve(playerName, plugin);
        String targetName = playerName;

        if (targetUUID == null) {
            sender.sendMessage("§cPlayer not found: " + playerName);
            return;
        }

        String resolvedName = PlayerResolver.getName(targetUUID, plugin);
        if (resolvedName != null) {
            targetName = resolvedName;
        }

        String executor = sender instanceof Player ? sender.getName() : "Console";
        String formattedDuration = DurationUtils.formatDuration(durationMs);

        // The reason and executor are stored with the duration in milliseconds. Unlike the
        // escalation mute, the typed reason is kept as it is.
        plugin.getWarnManager().tempMutePlayer(targetUUID, reason, executor, durationMs);

        // Notify player
        Player target = Bukkit.getPlayer(targetUUID);
        if (target != null) {
            target.sendMessage("§c[BelriRex] §7You have been muted for §c" + formattedDuration + "§7. Reason: §c" + reason);
        }

        sender.sendMessage("§a" + targetName + " has been muted for " + formattedDuration + ".");
        sender.sendMessage("§7Reason: §f" + reason);

        if (plugin.getAlertManager() != null) {
            plugin.getAlertManager().sendAlert(
                    AlertType.TEMPMUTE, targetName, executor,
                    reason + " (Duration: " + formattedDuration + ")");
        }
    }

    /**
     * Lifts a mute after resolving the player. It messages an online target and sends an UNMUTE
     * alert with no reason; no audit entry is written.
     */
    private void handleUnmute(CommandSender sender, String playerName) {
        UUID targetUUID = PlayerResolver.resolve(playerName, plugin);
        String targetName = playerName;

        if (targetUUID == null) {
            sender.sendMessage("§cPlayer not found: " + playerName);
            return;
        }

        String resolvedName = PlayerResolver.getName(targetUUID, plugin);
        if (resolvedName != null) {
            targetName = resolvedName;
        }

        String executor = sender instanceof Player ? sender.getName() : "Console";

        // Whether the player is muted decides whether anything happens. A player who isn't muted
        // gets no unmute call, message or alert.
        if (!plugin.getWarnManager().isMuted(targetUUID)) {
            sender.sendMessage("§c" + targetName + " is not muted.");
            return;
        }

        plugin.getWarnManager().unmutePlayer(targetUUID);

        Player target = Bukkit.getPlayer(targetUUID);
        if (target != null) {
            target.sendMessage("§a[BelriRex] §7You have been unmuted.");
        }

        sender.sendMessage("§a" + targetName + " has been unmuted.");

        if (plugin.getAlertManager() != null) {
            plugin.getAlertManager().sendAlert(
                    AlertType.UNMUTE, targetName, executor, null);
        }
    }

    /**
     * Lists other accounts that share recorded IPs with a player. The player's IP history feeds
     * getAltsByIPs, the player's own entry is dropped, and each remaining account prints with its
     * count of shared IPs.
     */
    private void handleAlts(CommandSender sender, String playerName) {
        UUID uuid = PlayerResolver.resolve(playerName, plugin);
        if (uuid == null) {
            sender.sendMessage("§cPlayer not found: " + playerName);
            return;
        }

        // Alts are found only through recorded IP history, so a player with no recorded IPs is
        // reported before any lookup.
        List<String> ips = plugin.getWarnManager().getPlayerIPs(uuid);
        if (ips.isEmpty()) {
            sender.sendMessage("§eNo IP history found for " + playerName);
            return;
        }

        // The map is keyed by UUID string, and each value is the list of matching IPs. Removing
        // the player's own UUID string leaves only other accounts.
        Map<String, List<String>> alts = plugin.getWarnManager().getAltsByIPs(ips);
        alts.remove(uuid.toString());
        if (alts.isEmpty()) {
            sender.sendMessage("§eNo alt accounts found for " + playerName);
            return;
        }

        sender.sendMessage("§6§l=== Alt Accounts for " + playerName + " ===");
        for (Map.Entry<String, List<String>> entry : alts.entrySet()) {
            String altUuidStr = entry.getKey();
            // Resolve name
            try {
                UUID altUuid = UUID.fromString(altUuidStr);
                String altName = PlayerResolver.getName(altUuid, plugin);
                if (altName == null) altName = altUuidStr;

                int sharedCount = entry.getValue().size();
                // The count is the size of that account's list, with an "s" added above one; for
                // example, 2 gives "(2 shared IPs)".
                sender.sendMessage("§e" + altName + " §7(" + sharedCount + " shared IP" + (sharedCount > 1 ? "s" : "") + ")");
            } catch (Exception e) {
                // A key that isn't a valid UUID makes UUID.fromString throw, and the raw key is
                // printed in grey instead.
                sender.sendMessage("§7" + altUuidStr);
            }
        }
    }

    /**
     * Clears either all warnings or the ban record of a resolved player. Both branches write an
     * audit entry with a null reason and alert staff when an alert manager exists.
     */
    private void handleClear(CommandSender sender, String[] args) {
        String type = args[1].toLowerCase();
        String playerName = args[2];
        String executor = sender instanceof Player ? sender.getName() : "Console";

        UUID uuid = PlayerResolver.resolve(playerName, plugin);
        if (uuid == null) {
            sender.sendMessage("§cPlayer not found: " + playerName);
            return;
        }

        String resolvedName = PlayerResolver.getName(uuid, plugin);
        if (resolvedName == null) resolvedName = playerName;

        switch (type) {
            // "warning" and "warnings" are accepted as the same type. The type was lowercased
            // above, so case doesn't matter.
            case "warning":
            case "warnings":
                // Runs even when no warnings exist, and does not count them first, unlike
                // clearwarnings, which reports the number cleared.
                plugin.getWarnManager().clearWarnings(uuid);
                plugin.getWarnManager().addAuditLog("clear-warnings", resolvedName, executor, null);
                if (plugin.getAlertManager() != null) {
                    plugin.getAlertManager().sendAlert(AlertType.CLEAR_WARNINGS, resolvedName, executor, null);
                }
                sender.sendMessage("§aCleared all warnings for §f" + resolvedName);
                break;

            case "ban":
                // The ban record is cleared through clearBanRecord rather than the unban path, and
                // staff are alerted with the UNBAN alert type.
                plugin.getWarnManager().clearBanRecord(uuid);
                plugin.getWarnManager().addAuditLog("clear-ban", resolvedName, executor, null);
                if (plugin.getAlertManager() != null) {
                    plugin.getAlertManager().sendAlert(AlertType.UNBAN, resolvedName, executor, null);
                }
                sender.sendMessage("§aCleared ban record for §f" + resolvedName);
                break;

            default:
                sender.sendMessage("§cInvalid type. Use: warning or ban");
                break;
        }
    }

    /**
     * Same targets as clear, plus an optional warning number. With a number it removes one warning
     * by its 1-based position; without one it clears them all. No branch here sends a staff alert.
     */
    private void handleRemove(CommandSender sender, String[] args) {
        String type = args[1].toLowerCase();
        String playerName = args[2];
        String executor = sender instanceof Player ? sender.getName() : "Console";

        UUID uuid = PlayerResolver.resolve(playerName, plugin);
        if (uuid == null) {
            sender.sendMessage("§cPlayer not found: " + playerName);
            return;
        }

        String resolvedName = PlayerResolver.getName(uuid, plugin);
        if (resolvedName == null) resolvedName = playerName;

        switch (type) {
            case "warning":
            case "warnings":
                if (args.length >= 4) {
                    // Remove specific warning by index (one-based, as typed and as stored)
                    try {
                        int index = Integer.parseInt(args[3]);
                        // index >= 1 is checked first and short-circuits, so removeWarning is only
                        // called with a positive number. Its boolean result separates a removed
                        // warning from a number out of range.
                        boolean removed = index >= 1 && plugin.getWarnManager().removeWarning(uuid, index);
                        if (removed) {
                            plugin.getWarnManager().addAuditLog("remove-warning", resolvedName + " #" + index, executor, null);
                            sender.sendMessage("§aRemoved warning #" + index + " from §f" + resolvedName);
                        } else {
                            sender.sendMessage("§cWarning #" + index + " not found for " + resolvedName);
                        }
                    } catch (NumberFormatException e) {
                        sender.sendMessage("§cInvalid warning index: " + args[3]);
                    }
                } else {
                    // Remove all warnings (clear)
                    plugin.getWarnManager().clearWarnings(uuid);
                    // Without a number this clears every warning, the same storage call as clear
                    // warning, but with no alert.
                    plugin.getWarnManager().addAuditLog("clear-warnings", resolvedName, executor, null);
                    sender.sendMessage("§aCleared all warnings for §f" + resolvedName);
                }
                break;

            case "ban":
                // Same ban-record clearing as clear ban. This path writes the audit entry but
                // sends no alert.
                plugin.getWarnManager().clearBanRecord(uuid);
                plugin.getWarnManager().addAuditLog("clear-ban", resolvedName, executor, null);
                sender.sendMessage("§aCleared ban record for §f" + resolvedName);
                break;

            default:
                sender.sendMessage("§cInvalid type. Use: warning or ban");
                break;
        }
    }

    /**
     * Copies all stored data from the live backend into a freshly built provider of the other
     * type. It reports per-category counts and logs any errors. The plugin keeps using its current
     * storage; the target provider is closed at the end.
     */
    private void handleMigrate(CommandSender sender, String targetType) {
        boolean currentIsMySQL = plugin.getConfigManager().isDatabaseMySQL();
        boolean targetIsMySQL = "mysql".equalsIgnoreCase(targetType);
        boolean targetIsYaml = "yaml".equalsIgnoreCase(targetType);

        if (!targetIsMySQL && !targetIsYaml) {
            sender.sendMessage("§cInvalid target. Use: yaml or mysql");
            return;
        }

        // Compares backend kinds as booleans: with MySQL configured and target "mysql", true
        // equals true; with YAML configured and target "yaml", false equals false. Either way
        // nothing is migrated.
        if (currentIsMySQL == targetIsMySQL) {
            sender.sendMessage("§cAlready using " + targetType.toUpperCase() + " storage. No migration needed.");
            return;
        }

        sender.sendMessage("§eStarting migration to " + targetType.toUpperCase() + "...");

        // The live storage is the source and is left open. The target is a separate instance built
        // just for this copy.
        StorageProvider source = plugin.getWarnManager().getStorage();
        StorageProvider target;

        // If constructing the target throws, for example because the database connection fails,
        // the command stops before any data is copied.
        try {
            if (targetIsMySQL) {
                target = new MySQLStorageProvider(plugin);
            } else {
                target = new YamlStorageProvider(plugin);
            }
        } catch (Exception e) {
            sender.sendMessage("§cFailed to connect to target storage: " + e.getMessage());
            return;
        }

        MigrationService service = new MigrationService();
        // migrate runs on the command's own thread. It returns a result with per-category counts
        // and a list of error strings.
        MigrationResult result = service.migrate(source, target);

        sender.sendMessage("§aMigration complete!");
        sender.sendMessage("§e  Players migrated: §f" + result.playersMigrated);
        sender.sendMessage("§e  Warnings migrated: §f" + result.warningsMigrated);
        sender.sendMessage("§e  Bans migrated: §f" + result.bansMigrated);
        sender.sendMessage("§e  Mutes migrated: §f" + result.mutesMigrated);
        sender.sendMessage("§e  IP history entries: §f" + result.ipHistoryMigrated);
        sender.sendMessage("§e  IP bans migrated: §f" + result.ipBansMigrated);
        sender.sendMessage("§e  Audit entries migrated: §f" + result.auditsMigrated);

        // The sender sees only how many errors there were. Each message goes to the server log
        // with a [Migration] prefix.
        if (!result.errors.isEmpty()) {
            sender.sendMessage("§c  Errors: " + result.errors.size() + " (check console)");
            for (String error : result.errors) {
                plugin.getLogger().warning("[Migration] " + error);
            }
        }

        // Migration copies data only. The configured backend changes only after database.type is
        // edited and the config is reloaded.
        sender.sendMessage("§eUpdate §fdatabase.type§e in config.yml and run §f/pc reload");

        // Close temporary storage
        try {
            // The temporary target is closed after use. A failure while closing is ignored, since
            // the copy has already finished.
            target.close();
        } catch (Exception ignored) {}
    }

    /**
     * Deletes stored records older than a number of days, for one data category or all of them.
     * The days are converted to milliseconds, and each storage purge method returns how many
     * records it removed.
     */
    private void handlePurge(CommandSender sender, String[] args) {
        String type = args[1].toLowerCase();
        int days;
        try {
            days = Integer.parseInt(args[2]);
            // Zero and negative numbers are routed into the same NumberFormatException handler, so
            // they get the same invalid-days message as non-numeric text.
            if (days <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            sender.sendMessage("§cInvalid days value: " + args[2]);
            return;
        }

        // The long literals make the whole product long. 30 days gives 30 × 24 × 60 × 60 × 1000 =
        // 2,592,000,000 ms, which is above the int maximum of 2,147,483,647, so an all-int product
        // would overflow.
        long olderThanMs = days * 24L * 60L * 60L * 1000L;
        // Purges go straight to the storage provider and bypass the warn manager.
        StorageProvider storage = plugin.getWarnManager().getStorage();

        switch (type) {
            case "warnings":
                int w = storage.purgeWarnings(olderThanMs);
                sender.sendMessage("§aPurged §f" + w + "§a warning(s) older than " + days + " days.");
                break;
            case "bans":
                int b = storage.purgeExpiredBans(olderThanMs);
                sender.sendMessage("§aPurged §f" + b + "§a expired ban(s) older than " + days + " days.");
                break;
            case "mutes":
                int m = storage.purgeExpiredMutes(olderThanMs);
                sender.sendMessage("§aPurged §f" + m + "§a expired mute(s) older than " + days + " days.");
                break;
            case "iplogs":
                int i = storage.purgeIPHistory(olderThanMs);
                sender.sendMessage("§aPurged IP history for §f" + i + "§a player(s) inactive for " + days + " days.");
                break;
            case "auditlog":
                int a = storage.purgeAuditLog(olderThanMs);
                sender.sendMessage("§aPurged §f" + a + "§a audit log entries older than " + days + " days.");
                break;
            case "inactive":
                int p = storage.purgeInactivePlayers(olderThanMs);
                sender.sendMessage("§aPurged §f" + p + "§a inactive player record(s) not seen for " + days + " days.");
                break;
            case "all":
                // "all" runs the six purges in a fixed order with the same cutoff and reports each
                // count separately. No single total is computed.
                int tw = storage.purgeWarnings(olderThanMs);
                int tb = storage.purgeExpiredBans(olderThanMs);
                int tm = storage.purgeExpiredMutes(olderThanMs);
                int ti = storage.purgeIPHistory(olderThanMs);
                int ta = storage.purgeAuditLog(olderThanMs);
                int tp = storage.purgeInactivePlayers(olderThanMs);
                sender.sendMessage("§aPurge complete (older than " + days + " days):");
                sender.sendMessage("§e  Warnings: §f" + tw);
                sender.sendMessage("§e  Expired bans: §f" + tb);
                sender.sendMessage("§e  Expired mutes: §f" + tm);
                sender.sendMessage("§e  IP history: §f" + ti);
                sender.sendMessage("§e  Audit log: §f" + ta);
                sender.sendMessage("§e  Inactive players: §f" + tp);
                break;
            default:
                sender.sendMessage("§cInvalid type. Use: warnings, bans, mutes, iplogs, auditlog, inactive, or all");
                break;
        }
    }

    /**
     * Shows or drives the auto-updater through its status, check and apply actions. A null updater
     * stops the command before anything else.
     */
    private void handleUpdate(CommandSender sender, String[] args) {
        AutoUpdater updater = plugin.getAutoUpdater();
        if (updater == null) {
            sender.sendMessage("§cAuto-updater is not initialized.");
            return;
        }

        // With no further argument the status view is shown. An unknown word falls to the usage
        // line.
        String sub = args.length > 1 ? args[1].toLowerCase() : "status";

        switch (sub) {
            case "status":
                sender.sendMessage("§6§l=== BelriRex Update Status ===");
                sender.sendMessage("§eCurrent Version: §f" + updater.getCurrentVersion());

                if (updater.getLatestVersion() != null) {
                    sender.sendMessage("§eLatest Version: §f" + updater.getLatestVersion());
                } else {
                    sender.sendMessage("§eLatest Version: §7Not checked yet");
                }

                // Status priority is staged, then downloading, then available, then up to date, so
                // a staged update is reported even if another flag is also set.
                if (updater.isUpdateStaged()) {
                    sender.sendMessage("§aStatus: §2Update staged — restart to apply!");
                } else if (updater.isDownloading()) {
                    sender.sendMessage("§eStatus: §6Downloading...");
                } else if (updater.isUpdateAvailable()) {
                    sender.sendMessage("§eStatus: §cUpdate available!");
                    sender.sendMessage("§7Run §f/belrirex update apply §7to download.");
                } else {
                    sender.sendMessage("§eStatus: §aUp to date");
                }

                String changelog = updater.getChangelog();
                if (changelog != null && !changelog.isEmpty()) {
                    sender.sendMessage("§e--- Changelog ---");
                    String[] lines = changelog.split("\n");
                    // At most five changelog lines are shown. For example, an 8-line changelog
                    // shows the first 5 and then "... (3 more lines)".
                    int maxLines = Math.min(lines.length, 5);
                    for (int i = 0; i < maxLines; i++) {
                        sender.sendMessage("§7" + lines[i]);
                    }
                    if (lines.length > 5) {
                        sender.sendMessage("§7... (" + (lines.length - 5) + " more lines)");
                    }
                }
                break;

            case "check":
                sender.sendMessage("§eChecking Modrinth for updates...");
                // triggerCheck starts a check without waiting for it. The async task reads the
                // updater's state three seconds later, so a check still running then is reported
                // from whatever state existed at that moment.
                updater.triggerCheck();
                // Wait a moment then report results
                Bukkit.getAsyncScheduler().runDelayed(plugin, task -> {
                    // After the wait, a known latest version with no update available means up to
                    // date. No latest version at all means no check has produced a result yet.
                    if (updater.isUpdateAvailable()) {
                        sender.sendMessage("§aUpdate found: §fv" + updater.getLatestVersion());
                    } else if (updater.getLatestVersion() != null) {
                        sender.sendMessage("§aYou are running the latest version.");
                    } else {
                        sender.sendMessage("§cCheck failed — see console for details.");
                    }
                }, 3, TimeUnit.SECONDS);
                break;

            case "apply":
                // Apply refuses when an update is already staged, when none is available, or when
                // a download is running, and checks them in that order before starting.
                if (updater.isUpdateStaged()) {
                    sender.sendMessage("§aUpdate is already staged. Restart the server to apply.");
                    return;
                }
                if (!updater.isUpdateAvailable()) {
                    sender.sendMessage("§cNo update available. Run §f/belrirex update check §cfirst.");
                    return;
                }
                if (updater.isDownloading()) {
                    sender.sendMessage("§eDownload already in progress...");
                    return;
                }
                sender.sendMessage("§eDownloading update...");
                boolean started = updater.triggerDownload();
                // triggerDownload returns false when the download could not be started. The sender
                // is only told about that case; success is reported later by the updater's own
                // state.
                if (!started) {
                    sender.sendMessage("§cFailed to start download. Check console for details.");
                }
                break;

            default:
                sender.sendMessage("§eUsage: §f/belrirex update [status|check|apply]");
                break;
        }
    }

    /**
     * The help list for all subcommands, in a fixed order that differs from the tab-completion
     * list. It is shown for no arguments and for any unknown subcommand.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage("§6§l=== BelriRex Commands ===");
        sender.sendMessage("§e/belrirex reload §7- Reload configuration");
        sender.sendMessage("§e/belrirex whitelist add <player|uuid|ip> <value> [reason] §7- Add to whitelist");
        sender.sendMessage("§e/belrirex whitelist remove <player|uuid|ip> <value> [reason] §7- Remove from whitelist");
        sender.sendMessage("§e/belrirex list §7- List whitelisted entries");
        sender.sendMessage("§e/belrirex check <player|ip> [reason] §7- Check an IP address");
        sender.sendMessage("§e/belrirex kick <player> [reason] §7- Kick player with IP analysis");
        sender.sendMessage("§e/belrirex warn <player> <reason> §7- Warn a player");
        sender.sendMessage("§e/belrirex warnings <player> §7- View player warnings");
        sender.sendMessage("§e/belrirex clearwarnings <player> §7- Clear all warnings for a player");
        sender.sendMessage("§e/belrirex removewarning <player> <#> §7- Remove a specific warning");
        sender.sendMessage("§e/belrirex ban <player> <reason> §7- Ban a player");
        sender.sendMessage("§e/belrirex tempban <player> <duration> <reason> §7- Temporarily ban a player");
        sender.sendMessage("§e/belrirex unban <player> [reason] §7- Unban a player");
        sender.sendMessage("§e/belrirex mute <player> <reason> §7- Permanently mute a player");
        sender.sendMessage("§e/belrirex tempmute <player> <duration> <reason> §7- Temporarily mute a player");
        sender.sendMessage("§e/belrirex unmute <player> §7- Unmute a player");
        sender.sendMessage("§e/belrirex alts <player> §7- View alt accounts for a player");
        sender.sendMessage("§e/belrirex clear <warning|ban> <player> §7- Clear all warnings or ban record");
        sender.sendMessage("§e/belrirex remove <warning|ban> <player> [#] §7- Remove a specific warning");
        sender.sendMessage("§e/belrirex migrate <yaml|mysql> §7- Migrate data between storage backends");
        sender.sendMessage("§e/belrirex purge <type> <days> §7- Purge old data");
        sender.sendMessage("§e/belrirex stats §7- View API statistics");
        sender.sendMessage("§e/belrirex version §7- View version information");
        sender.sendMessage("§e/belrirex health §7- Check API connectivity and health");
        sender.sendMessage("§e/belrirex alerts §7- Toggle staff alerts on/off");
        sender.sendMessage("§e/belrirex report <player> <reason> §7- Report a player");
        sender.sendMessage("§e/belrirex trustip <add|remove|list|clear> <player> [ip] §7- Manage trusted IPs for staff");
        sender.sendMessage("§e/belrirex update [status|check|apply] §7- Manage auto-updates");
    }

    /**
     * Suggestions are returned unfiltered except for report's player names. Without the admin
     * permission, and for any position not handled below, an empty list is returned.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("belrirex.admin")) {
            return new ArrayList<>();
        }

        // The first position lists every subcommand handled by onCommand.
        if (args.length == 1) {
            return Arrays.asList(
                    "reload", "whitelist", "list", "check", "kick",
                    "warn", "warnings", "clearwarnings", "removewarning", "ban", "tempban", "unban",
                    "mute", "tempmute", "unmute",
                    "stats", "version", "health", "alerts", "report",
                    "alts", "clear", "remove", "migrate", "purge", "trustip", "update");
        }

        // Whitelist gets suggestions at two depths: the action at position 2 and the type at
        // position 3.
        if (args.length == 2 && args[0].equalsIgnoreCase("whitelist")) {
            return Arrays.asList("add", "remove");
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("whitelist")) {
            return Arrays.asList("player", "uuid", "ip");
        }

        // Duration suggestions come only at the third position of tempban and tempmute, which is
        // where those handlers read the duration.
        if (args.length == 3 && (args[0].equalsIgnoreCase("tempban") || args[0].equalsIgnoreCase("tempmute"))) {
            return Arrays.asList("1h", "6h", "12h", "1d", "3d", "7d", "14d", "30d");
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("report")) {
            String partial = args[1].toLowerCase();
            // Report suggests online player names that start with the typed text, ignoring case.
            // It is the only suggestion list filtered by what has been typed.
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(partial))
                    .collect(Collectors.toList());
        }

        if (args.length == 2 && (args[0].equalsIgnoreCase("clear") || args[0].equalsIgnoreCase("remove"))) {
            return Arrays.asList("warning", "ban");
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("migrate")) {
            return Arrays.asList("yaml", "mysql");
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("purge")) {
            return Arrays.asList("warnings", "bans", "mutes", "iplogs", "auditlog", "inactive", "all");
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("update")) {
            return Arrays.asList("status", "check", "apply");
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("trustip")) {
            return Arrays.asList("add", "remove", "list", "clear");
        }

        // Positions with no rule, such as player names for most subcommands, get an empty list
        // instead of the server's default name completion.
        return new ArrayList<>();
    }

    /**
     * Manages a player's list of trusted IPs directly in the storage provider. It resolves the
     * player first, then adds, removes, lists or clears entries. No audit entry or alert is
     * written.
     */
    private void handleTrustIP(CommandSender sender, String[] args) {
        // /pc trustip <add|remove|list|clear> <player> [ip]
        if (args.length < 3) {
            sender.sendMessage("§cUsage: /pc trustip <add|remove|list|clear> <player> [ip]");
            return;
        }

        String sub = args[1].toLowerCase();
        String targetName = args[2];
        // Looks up the name in the warn manager's stored names first, then falls back to an
        // exact-name online match. A player who is neither stored nor online can't be targeted.
        UUID targetUUID = plugin.getWarnManager().getUUIDByName(targetName);

        if (targetUUID == null) {
            // Try to get UUID from online player
            Player onlinePlayer = Bukkit.getPlayerExact(targetName);
            if (onlinePlayer != null) {
                targetUUID = onlinePlayer.getUniqueId();
            }
        }

        if (targetUUID == null) {
            sender.sendMessage("§cPlayer not found: §f" + targetName);
            return;
        }

        StorageProvider storage = plugin.getWarnManager().getStorage();

        switch (sub) {
            case "add":
                if (args.length < 4) {
                    sender.sendMessage("§cUsage: /pc trustip add <player> <ip>");
                    return;
                }
                // The IP argument is stored as typed, without format checks, and the confirmation
                // doesn't depend on whether the entry already existed.
                storage.addTrustedIP(targetUUID, args[3]);
                sender.sendMessage("§aAdded trusted IP §f" + args[3] + " §afor §f" + targetName);
                break;

            case "remove":
                if (args.length < 4) {
                    sender.sendMessage("§cUsage: /pc trustip remove <player> <ip>");
                    return;
                }
                storage.removeTrustedIP(targetUUID, args[3]);
                sender.sendMessage("§aRemoved trusted IP §f" + args[3] + " §afrom §f" + targetName);
                break;

            case "list":
                // Entries are listed in the order storage returns them, numbered from 1.
                List<String> ips = storage.getTrustedIPs(targetUUID);
                if (ips.isEmpty()) {
                    sender.sendMessage("§7" + targetName + " has no trusted IPs.");
                } else {
                    sender.sendMessage("§eTrusted IPs for §f" + targetName + "§e:");
                    for (int i = 0; i < ips.size(); i++) {
                        sender.sendMessage("§7" + (i + 1) + ". §f" + ips.get(i));
                    }
                }
                break;

            case "clear":
                // Clearing needs no IP argument and is confirmed even when the list was already
                // empty.
                storage.clearTrustedIPs(targetUUID);
                sender.sendMessage("§aCleared all trusted IPs for §f" + targetName);
                break;

            default:
                sender.sendMessage("§cUsage: /pc trustip <add|remove|list|clear> <player> [ip]");
                break;
        }
    }
}
