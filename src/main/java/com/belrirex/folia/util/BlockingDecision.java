package com.belrirex.folia.util;

/**
 * Represents a decision about whether to block a player.
 * Immutable DTO that encapsulates the blocking decision and reason.
 */
public final class BlockingDecision {
    private final boolean shouldBlock;
    private final String reason;
    
    private BlockingDecision(boolean shouldBlock, String reason) {
        this.shouldBlock = shouldBlock;
        this.reason = reason;
    }
    
    /**
     * Creates a decision to allow the player.
     */
    public static BlockingDecision allow() {
        // An allow decision carries an empty reason rather than null, so callers can read
        // getReason without a null check.
        return new BlockingDecision(false, "");
    }
    
    /**
     * Creates a decision to block the player with a specific reason.
     * 
     * @param reason The reason for blocking
     */
    public static BlockingDecision block(String reason) {
        // The reason is stored as given; null is not replaced here.
        return new BlockingDecision(true, reason);
    }
    
    public boolean shouldBlock() {
        return shouldBlock;
    }
    
    public String getReason() {
        return reason;
    }
}
