/*
 * Immutable record of one connected account, holding its name, UUID and the epoch-millisecond
 * connection time that SessionManager uses to find the oldest session.
 */
package com.belrirex.folia.session;

import java.util.UUID;

public class SessionInfo {
    private final String playerName;
    private final UUID uuid;
    /**
     * SessionManager sets this from System.currentTimeMillis() when a session is added.
     */
    private final long connectionTime;

    public SessionInfo(String playerName, UUID uuid, long connectionTime) {
        this.playerName = playerName;
        this.uuid = uuid;
        this.connectionTime = connectionTime;
    }

    public String getPlayerName() { return playerName; }
    public UUID getUuid() { return uuid; }
    public long getConnectionTime() { return connectionTime; }

    @Override
    public String toString() {
        return "SessionInfo{playerName='" + playerName + "', uuid=" + uuid +
               ", connectionTime=" + connectionTime + "}";
    }
}
