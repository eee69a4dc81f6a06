/*
 * Gates joins during pre-login in a fixed order where the first denial wins. The order is account
 * ban, then IP ban, then (only if checks are enabled and the API is ready) bypasses for local and
 * whitelisted addresses, then the account-per-IP limit, and finally a remote IP risk check run
 * alongside an optional player check. The join handler records the sessions that later pre-logins
 * count against the limit, using the same exemptions, and logs the player's name. No catch block
 * disallows the event, so failures let the player in.
 */
package com.belrirex.folia.listener;

import com.belrirex.folia.BelriRexPlugin;
import com.belrirex.folia.api.APIException;
import com.belrirex.folia.api.IPCheckResult;
import com.belrirex.folia.api.PlayerCheckResult;
import com.belrirex.folia.util.BlockingDecision;
import com.belrirex.folia.util.BlockingDecisionEngine;
import com.belrirex.folia.util.DurationUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerConnectionListener implements Listener {

    private final BelriRexPlugin plugin;

    public PlayerConnectionListener(BelriRexPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST priority applies this decision after lower-priority pre-login handlers. The event
     * runs off the main thread, so the blocking future.get calls below do not stall the server.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        String playerName = event.getName();
        String uuid = event.getUniqueId().toString();
        InetAddress address = event.getAddress();
        String ipAddress = address.getHostAddress();

        // Check if player is banned FIRST (highest priority)
        try {
            // The account ban is checked before the IP ban and before any API work, so a banned
            // player costs no API request.
            if (plugin.getWarnManager().isBanned(event.getUniqueId())) {
                List<String> banReasons = plugin.getWarnManager().getBanReasons(event.getUniqueId());
                StringBuilder banMessage = new StringBuilder();
                banMessage.append("§4§l[BANNED]\n\n");
                banMessage.append("§cYou are banned from this server.\n\n");

                if (!banReasons.isEmpty()) {
                    banMessage.append("§e§lReasons:\n");
                    // Reasons are numbered from 1, so two stored reasons render as lines "1." and
                    // "2.".
                    for (int i = 0; i < banReasons.size(); i++) {
                        banMessage.append("§7").append(i + 1).append(". §f").append(banReasons.get(i)).append("\n");
                    }
                }

                // Check if ban is temporary
                long banExpiry = plugin.getWarnManager().getBanExpiry(event.getUniqueId());
                // A positive expiry means a timed ban whose remaining time is expiry minus now.
                // Zero or negative is treated as permanent.
                if (banExpiry > 0) {
                    long now = System.currentTimeMillis();
                    long remaining = banExpiry - now;
                    String timeLeft = DurationUtils.formatDuration(remaining);
                    banMessage.append("\n§7This ban expires in: §e").append(timeLeft);
                } else {
                    banMessage.append("\n§7This ban is permanent.");
                }

                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, banMessage.toString());
                plugin.getLogger().info("Banned player " + playerName + " attempted to join.");
                return;
            }

            // Check if IP is banned
            if (plugin.getWarnManager().isIPBanned(ipAddress)) {
                List<String> banReasons = plugin.getWarnManager().getIPBanReasons(ipAddress);
                StringBuilder banMessage = new StringBuilder();
                banMessage.append("§4§l[IP BANNED]\n\n");
                banMessage.append("§cYour IP address is banned from this server.\n\n");

                if (!banReasons.isEmpty()) {
                    banMessage.append("§e§lReasons:\n");
                    for (int i = 0; i < banReasons.size(); i++) {
                        banMessage.append("§7").append(i + 1).append(". §f").append(banReasons.get(i)).append("\n");
                    }
                }

                // No expiry is looked up for IP bans, so this message always calls them permanent.
                banMessage.append("\n§7This ban is permanent.");

                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, banMessage.toString());
                plugin.getLogger()
                        .info("IP banned player " + playerName + " (" + ipAddress + ") attempted to join.");
                return;
            }
        } catch (Exception e) {
            // A failure in the ban checks is logged, and the join continues to the IP check
            // instead of being blocked.
            plugin.getLogger().severe("Error checking ban status for " + playerName + ": " + e.getMessage());
        }

        // BelriRex IP check
        if (!plugin.getConfigManager().isCheckEnabled()) {
            return;
        }

        // Check if API is initialized
        if (plugin.getAPI() == null) {
            return; // Fail open if API not ready
        }

        // Skip private/local IP addresses
        if (address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()) {
            plugin.getLogger().info("Player " + playerName + " bypassed IP check (local/private IP: " + ipAddress + ")");
            // Log IP for local addresses too
            plugin.getWarnManager().logPlayerIP(event.getUniqueId(), ipAddress);
            return;
        }

        // Check IP whitelist
        boolean isWhitelisted = plugin.getWhitelistManager().isWhitelisted(playerName, event.getUniqueId(), ipAddress);
        // Whitelisted players also skip the account limit and the API check, and they get their
        // own webhook instead of the accepted one.
        if (isWhitelisted) {
            plugin.getLogger().info("Player " + playerName + " bypassed IP check (whitelisted)");
            // Log IP even for whitelisted players
            plugin.getWarnManager().logPlayerIP(event.getUniqueId(), ipAddress);
            // Send whitelisted bypass webhook
            plugin.getWebhookManager().sendWhitelistedWebhook(playerName, uuid, ipAddress);
            return;
        }

        // Floodgate: Detect Bedrock players
        boolean isBedrockPlayer = isBedrockPlayer(event.getUniqueId());
        // Being Bedrock matters in two places: the optional account-limit exemption and the flag
        // passed to the blocking engine.
        if (isBedrockPlayer) {
            plugin.getLogger().info("Player " + playerName + " identified as Bedrock player (Floodgate)");
        }

        // Account-per-IP limit check
        boolean exemptFromAccountLimit = isBedrockPlayer &&
                plugin.getConfigManager().shouldFloodgateExemptAccountPerIP();

        // Sessions counted here are the ones added in onPlayerJoin, which skips the same
        // whitelisted, local and exempt players.
        if (plugin.getConfigManager().isAccountPerIPLimitEnabled() &&
                !isWhitelisted &&
                !exemptFromAccountLimit) {

            int maxAccounts = plugin.getConfigManager().getAccountPerIPMax();
            String enforcement = plugin.getConfigManager().getAccountPerIPEnforcement();

            // Check if we can accept this connection
            if (!plugin.getSessionManager().canConnect(ipAddress, playerName, event.getUniqueId(), maxAccounts)) {
                // The session count is read only to fill {current} in the kick message.
                int currentSessions = plugin.getSessionManager().getSessionCount(ipAddress);

                // Enforcement is compared case-insensitively, and any value other than KICK_OLDEST
                // behaves as blocking.
                if (enforcement.equalsIgnoreCase("KICK_OLDEST")) {
                    // Kick oldest session to make room
                    Optional<String> kickedPlayer = plugin.getSessionManager().kickOldestSession(ipAddress, plugin);

                    // After a successful kick the login goes on to the API check; the new player's
                    // session is added only later, at join.
                    if (kickedPlayer.isPresent()) {
                        plugin.getLogger().info("Kicked oldest session (" + kickedPlayer.get() +
                                ") to allow " + playerName + " from " + ipAddress);
                        // Continue with the check
                    } else {
                        // Failed to kick, block instead
                        String kickMessage = plugin.getConfigManager().getAccountLimitReachedMessage()
                                .replace("{max}", String.valueOf(maxAccounts))
                                .replace("{current}", String.valueOf(currentSessions));

                        // Placeholders are replaced literally, e.g. a cap of 3 with 3 sessions
                        // turns both {max} and {current} into 3.
                        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, kickMessage);

                        plugin.getLogger().warning("Blocked " + playerName + " from " + ipAddress +
                                " - Account limit reached (kick failed, used BLOCK mode)");
                        return;
                    }
                } else {
                    // BLOCK mode - reject the connection
                    String kickMessage = plugin.getConfigManager().getAccountLimitReachedMessage()
                            .replace("{max}", String.valueOf(maxAccounts))
                            .replace("{current}", String.valueOf(currentSessions));

                    event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, kickMessage);

                    plugin.getLogger().warning("Blocked " + playerName + " from " + ipAddress +
                            " - Account limit reached " +
                            "(" + currentSessions + "/" + maxAccounts + ")");
                    return;
                }
            }
        }

        // The player check is started before waiting on the IP check, so both requests run at the
        // same time.
        try {
            // Check IP with API asynchronously using CompletableFuture
            CompletableFuture<IPCheckResult> ipFuture = plugin.getAPI().checkIP(ipAddress);

            // Also check player in parallel if player tracking is enabled
            CompletableFuture<PlayerCheckResult> playerFuture = null;
            // The player check needs tracking enabled and a positive server ID; otherwise
            // playerFuture stays null and that step is skipped.
            if (plugin.getConfigManager().isPlayerTrackingEnabled() && plugin.getAPI().getServerId() > 0) {
                // Convert UUID to format without dashes
                String cleanUuid = event.getUniqueId().toString().replace("-", "");
                // checkPlayer receives the 32-character dashless UUID along with the name, server
                // ID and IP.
                playerFuture = plugin.getAPI().checkPlayer(cleanUuid, playerName,
                        plugin.getAPI().getServerId(), ipAddress);
            }

            // Wait for IP check to complete
            IPCheckResult result = ipFuture.get();

            // The get above blocks this async login thread until the IP check ends. A null result
            // counts as an API failure: an error webhook is sent and the player is let in.
            if (result == null) {
                plugin.getLogger()
                        .warning("Failed to check IP for " + playerName + " (" + ipAddress + "): API returned no result");
                // Send error webhook
                plugin.getWebhookManager().sendErrorWebhook(playerName, uuid, ipAddress, "API returned no result after retries");
                // Fail open - allow connection if check fails
                return;
            }

            // Evaluate blocking decision using BlockingDecisionEngine
            BlockingDecisionEngine blockingEngine = new BlockingDecisionEngine(plugin.getConfigManager());

            // A new engine is built from the config manager on each login and decides from the IP
            // result plus the Bedrock flag.
            BlockingDecision decision = blockingEngine.evaluate(result, isBedrockPlayer);

            // On a block the player future is never read. {reason} comes from the decision and
            // {risk} from the IP result's risk level.
            if (decision.shouldBlock()) {
                // Player IP is blocked - deny connection
                String kickMessage = plugin.getConfigManager().getMessage("connection-denied")
                        .replace("{reason}", decision.getReason())
                        .replace("{risk}", result.getRiskLevel());

                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, kickMessage);

                plugin.getLogger().warning("Blocked " + playerName + " (" + ipAddress + ") - " + decision.getReason());

                // Send denied webhook
                plugin.getWebhookManager().sendDeniedWebhook(playerName, uuid, ipAddress, result);

                // Report to dashboard
                if (plugin.getConfigManager().isDashboardTrackingEnabled()) {
                    // This report marks the check as blocked with action "kicked"; the allowed
                    // path further down sends false and "allowed".
                    plugin.getAPI().reportPlayerCheck(
                            plugin.getConfigManager().getDashboardApiUrl(),
                            uuid,
                            playerName,
                            ipAddress,
                            plugin.getConfigManager().getServerName(),
                            "minecraft",
                            result,
                            true,
                            "kicked"
                    );
                }

                return;
            }

            // IP check passed - now check player if enabled
            if (playerFuture != null) {
                // The player result is awaited only after the IP check passes. This inner try
                // keeps a failing player check from undoing that pass. Flagged players are tested
                // before inactive ones, and each block depends on its own config switch.
                try {
                    PlayerCheckResult playerResult = playerFuture.get();
                    if (playerResult != null) {
                        // Check if flagged player
                        if (plugin.getConfigManager().isBlockFlaggedPlayersEnabled() &&
                                playerResult.isFlagged()) {
                            String kickMessage = plugin.getConfigManager().getMessage("player-flagged")
                                    .replace("{flags}", playerResult.getFlags());

                            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, kickMessage);

                            plugin.getLogger().warning("Blocked flagged player " + playerName +
                                    " (" + ipAddress + ") - Flags: " + playerResult.getFlags());
                            return;
                        }

                        // Check if inactive player
                        if (plugin.getConfigManager().isBlockInactivePlayersEnabled() &&
                                !playerResult.isActive()) {
                            // No placeholders are filled in this message.
                            String kickMessage = plugin.getConfigManager().getMessage("player-inactive");

                            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, kickMessage);

                            plugin.getLogger().warning("Blocked inactive player " + playerName +
                                    " (" + ipAddress + ")");
                            return;
                        }
                    }
                } catch (Exception playerEx) {
                    // Fail open on player check errors
                    plugin.getLogger().warning("Player check failed (fail-open): " + playerEx.getMessage());
                }
            }

            // IP check passed
            plugin.getLogger().info("Allowed " + playerName + " (" + ipAddress + ") - Risk: " + result.getRiskLevel());

            // Send accepted webhook
            plugin.getWebhookManager().sendAcceptedWebhook(playerName, uuid, ipAddress, result);

            // Log IP
            plugin.getWarnManager().logPlayerIP(event.getUniqueId(), ipAddress);

            // Report to dashboard
            if (plugin.getConfigManager().isDashboardTrackingEnabled()) {
                // IP logging, the accepted webhook and this report happen only on the allowed
                // path, so blocked players' IPs are not logged here.
                plugin.getAPI().reportPlayerCheck(
                        plugin.getConfigManager().getDashboardApiUrl(),
                        uuid,
                        playerName,
                        ipAddress,
                        plugin.getConfigManager().getServerName(),
                        "minecraft",
                        result,
                        false,
                        "allowed"
                );
            }

        } catch (ExecutionException e) {
            // Extract meaningful error info from the exception chain
            Throwable cause = e.getCause();
            String errorReason;
            // An APIException is recognised only when it is wrapped in a RuntimeException inside
            // the ExecutionException. For example, a status that is neither an auth failure nor a
            // rate limit, such as 503, yields "API error (HTTP 503)".
            if (cause instanceof RuntimeException && cause.getCause() instanceof APIException) {
                APIException apiEx = (APIException) cause.getCause();
                if (apiEx.isAuthFailure()) {
                    errorReason = "Invalid API key";
                } else if (apiEx.isRateLimited()) {
                    errorReason = "Rate limit exceeded";
                } else {
                    errorReason = "API error (HTTP " + apiEx.getHttpStatusCode() + ")";
                }
                plugin.getLogger().severe("API error checking IP for " + playerName + " (" + ipAddress + "): " + apiEx.getMessage());
            } else {
                // For other failures the cause's message is used, falling back to the wrapper's
                // message when there is no cause.
                errorReason = cause != null ? cause.getMessage() : e.getMessage();
                plugin.getLogger().severe("Error checking IP for " + playerName + " (" + ipAddress + "): " + errorReason);
            }
            // Send error webhook
            plugin.getWebhookManager().sendErrorWebhook(playerName, uuid, ipAddress, errorReason);
            // Fail open - allow connection if API is down
        } catch (Exception e) {
            // Remaining exceptions, such as an interruption while waiting, are logged and sent to
            // the error webhook, and the player still joins.
            plugin.getLogger().severe("Error checking IP for " + playerName + ": " + e.getMessage());
            // Send error webhook
            plugin.getWebhookManager().sendErrorWebhook(playerName, uuid, ipAddress, e.getMessage());
            // Fail open - allow connection if API is down
        }
    }

    /**
     * MONITOR priority runs after other join handlers; only players who passed pre-login arrive
     * here.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Track session for account-per-IP limit
        if (plugin.getConfigManager().isAccountPerIPLimitEnabled()) {
            String playerName = event.getPlayer().getName();
            InetSocketAddress address = event.getPlayer().getAddress();
            // A null address skips session tracking, but the name is still logged below.
            if (address != null) {
                String ipAddress = address.getAddress().getHostAddress();

                // Check if player is whitelisted or local IP
                boolean isWhitelisted = plugin.getWhitelistManager().isWhitelisted(
                        playerName, event.getPlayer().getUniqueId(), ipAddress);

                // These exclusions mirror pre-login so that sessions are stored only for players
                // the limit was applied to. Otherwise exempt players would fill the count for
                // their IP.
                InetAddress inetAddress = address.getAddress();
                boolean isLocal = inetAddress.isLoopbackAddress() ||
                        inetAddress.isLinkLocalAddress() ||
                        inetAddress.isSiteLocalAddress();

                // Bedrock players exempted at pre-login do not count toward the limit either
                boolean exemptFromAccountLimit = isBedrockPlayer(event.getPlayer().getUniqueId()) &&
                        plugin.getConfigManager().shouldFloodgateExemptAccountPerIP();

                // Track session for non-whitelisted, non-local, non-exempt IPs
                if (!isWhitelisted && !isLocal && !exemptFromAccountLimit) {
                    plugin.getSessionManager().addSession(
                            ipAddress,
                            playerName,
                            event.getPlayer().getUniqueId()
                    );
                }
            }
        }

        // Log player name
        plugin.getWarnManager().logPlayerName(event.getPlayer().getUniqueId(), event.getPlayer().getName());
    }

    /**
     * True when Floodgate compatibility is on, Floodgate is available and it knows the UUID as a
     * Bedrock player; pre-login and join apply the same rule.
     */
    private boolean isBedrockPlayer(UUID uuid) {
        // Short-circuit order keeps a null hook from being dereferenced and runs the UUID lookup
        // only when compat is on and the hook is available.
        return plugin.getConfigManager().isFloodgateCompatEnabled() &&
                plugin.getFloodgateHook() != null &&
                plugin.getFloodgateHook().isAvailable() &&
                plugin.getFloodgateHook().isFloodgatePlayer(uuid);
    }
}
