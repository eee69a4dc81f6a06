package com.belrirex.folia.api;

import com.google.gson.annotations.SerializedName;

/**
 * What the BelriRex API knows of one player: the flags staff set on the account (empty when
 * none) and whether the account is active. Read from the API's JSON by Gson.
 */
public class PlayerCheckResult {
    @SerializedName("flagged")
    private boolean flagged;
    @SerializedName("flags")
    private String flags = "";
    /**
     * Defaults to true, so an answer without "active" counts as an active account.
     */
    @SerializedName("active")
    private boolean active = true;

    public boolean isFlagged() { return flagged; }
    public String getFlags() { return flags; }
    public boolean isActive() { return active; }
}
