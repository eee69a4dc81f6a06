package com.belrirex.folia.compat;

import com.belrirex.folia.BelriRexPlugin;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Asks the Floodgate API whether a player joined from Bedrock. The API is reached by reflection,
 * so this class loads and answers "not available" when Floodgate is absent.
 */
public class FloodgateHook {

    private final BelriRexPlugin plugin;
    private Object api;
    private Method isFloodgatePlayer;

    public FloodgateHook(BelriRexPlugin plugin) {
        this.plugin = plugin;
        try {
            // The class is looked up by name, so this class loads without Floodgate present. A
            // ClassNotFoundException lands in the catch below.
            Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            Object instance = apiClass.getMethod("getInstance").invoke(null);
            // The method is taken from the API type, not the instance's own class, so a
            // non-public implementation class can still be called.
            this.isFloodgatePlayer = apiClass.getMethod("isFloodgatePlayer", UUID.class);
            // api is set last, so isAvailable is true only when both getInstance and the method
            // lookup succeeded.
            this.api = instance;
        } catch (Exception | LinkageError e) {
            // LinkageError is caught too, because an API class that is present but cannot link
            // fails with an Error, not an Exception.
            this.api = null;
            plugin.getLogger().warning("Floodgate API could not be loaded: " + e.getMessage());
        }
    }

    public boolean isAvailable() {
        return api != null;
    }

    /**
     * Returns false when the API is unavailable or the call fails, so a broken hook treats
     * everyone as a Java player.
     */
    public boolean isFloodgatePlayer(UUID uuid) {
        if (api == null || uuid == null) {
            return false;
        }
        try {
            // A null answer fails the unboxing and is caught below as false.
            return (Boolean) isFloodgatePlayer.invoke(api, uuid);
        } catch (Exception e) {
            plugin.getLogger().warning("Floodgate check failed for " + uuid + ": " + e.getMessage());
            return false;
        }
    }
}
