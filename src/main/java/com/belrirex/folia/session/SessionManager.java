/*
 * Enforces a per-IP account limit by keeping, for each IP, a map of player name to SessionInfo.
 * canConnect checks a joining account against the limit, addSession and removeSession keep the
 * maps current, and an IP's entry is dropped once its last session leaves. kickOldestSession uses
 * the earliest connectionTime to free a slot. The methods that change state and canConnect
 * synchronize on the instance. getSessionCount and getOldestSession do not, and read the
 * concurrent maps directly.
 */
package com.belrirex.folia.session;

import com.belrirex.folia.BelriRexPlugin;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Tracks active player sessions by IP address to enforce account limits per IP.
 */
public class SessionManager {
    private static final String LOG_PREFIX = "[SessionManager] ";
    private final BelriRexPlugin plugin;
    /**
     * The outer key is the IP and the inner key is the player name rather than the UUID, so a
     * repeat name from the same IP shares one slot.
     */
    private final Map<String, ConcurrentHashMap<String, SessionInfo>> ipToSessions;

    public SessionManager(BelriRexPlugin plugin) {
        this.plugin = plugin;
        this.ipToSessions = new ConcurrentHashMap<>();
    }

    /**
     * A name already recorded for this IP is allowed whatever the count; otherwise, with
     * maxAccounts 2 and two other names present, 2 < 2 fails. An IP with no sessions is always
     * allowed, even with maxAccounts 0.
     */
    public synchronized boolean canConnect(String ip, String playerName, UUID uuid, int maxAccounts) {
        if (ip == null || playerName == null || uuid == null) {
            plugin.getLogger().warning(LOG_PREFIX + "Null parameters in canConnect check");
            return false;
        }

        ConcurrentHashMap<String, SessionInfo> sessions = ipToSessions.get(ip);
        if (sessions == null || sessions.isEmpty()) {
            return true;
        }

        if (sessions.containsKey(playerName)) {
            return true;
        }

        return sessions.size() < maxAccounts;
    }

    public synchronized void addSession(String ip, String playerName, UUID uuid) {
        if (ip == null || playerName == null || uuid == null) {
            plugin.getLogger().warning(LOG_PREFIX + "Attempted to add session with null parameters");
            return;
        }

        // put replaces an existing entry with the same name, which resets its connection time.
        ipToSessions.computeIfAbsent(ip, k -> new ConcurrentHashMap<>())
                    .put(playerName, new SessionInfo(playerName, uuid, System.currentTimeMillis()));

        plugin.getLogger().info(LOG_PREFIX + "Session added: " + playerName + " from " + ip +
                                " (Total sessions from this IP: " + ipToSessions.get(ip).size() + ")");
    }

    public synchronized void removeSession(String ip, String playerName) {
        if (ip == null || playerName == null) {
            plugin.getLogger().warning(LOG_PREFIX + "Attempted to remove session with null parameters");
            return;
        }

        ConcurrentHashMap<String, SessionInfo> sessions = ipToSessions.get(ip);
        if (sessions != null) {
            sessions.remove(playerName);
            plugin.getLogger().info(LOG_PREFIX + "Session removed: " + playerName + " from " + ip);
            // Removing empty maps keeps ipToSessions from growing and lets canConnect take its
            // null path.
            if (sessions.isEmpty()) {
                ipToSessions.remove(ip);
                plugin.getLogger().info(LOG_PREFIX + "No more sessions from " + ip + ", removed IP entry");
            }
        }
    }

    public int getSessionCount(String ip) {
        ConcurrentHashMap<String, SessionInfo> sessions = ipToSessions.get(ip);
        return sessions == null ? 0 : sessions.size();
    }

    public Optional<SessionInfo> getOldestSession(String ip) {
        ConcurrentHashMap<String, SessionInfo> sessions = ipToSessions.get(ip);
        if (sessions == null || sessions.isEmpty()) {
            return Optional.empty();
        }

        // The earliest connectionTime wins; when times are equal, either session may be chosen.
        return sessions.values().stream()
                .min((s1, s2) -> Long.compare(s1.getConnectionTime(), s2.getConnectionTime()));
    }

    /**
     * Uses the passed plugin, not the field, for the kick message and the log. The caller gets a
     * name only when an online player was kicked. A session whose player is offline is still
     * removed, and the result is empty.
     */
    public synchronized Optional<String> kickOldestSession(String ip, BelriRexPlugin plugin) {
        Optional<SessionInfo> oldestSession = getOldestSession(ip);

        if (!oldestSession.isPresent()) {
            return Optional.empty();
        }

        SessionInfo session = oldestSession.get();
        String playerName = session.getPlayerName();

        Player player = Bukkit.getPlayer(playerName);
        if (player != null && player.isOnline()) {
            String kickMessage = plugin.getConfigManager().getAccountLimitKickedMessage();
            player.kickPlayer(kickMessage);

            // The session is removed after the kick, and calling removeSession here is allowed
            // because synchronized locks are reentrant.
            removeSession(ip, playerName);

            plugin.getLogger().info(LOG_PREFIX + "Kicked oldest session: " + playerName + " from " + ip);
            return Optional.of(playerName);
        } else {
            removeSession(ip, playerName);
            return Optional.empty();
        }
    }

    public synchronized void clearAll() {
        ipToSessions.clear();
        plugin.getLogger().info(LOG_PREFIX + "All sessions cleared");
    }
}
