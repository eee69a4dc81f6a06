package com.belrirex.folia.luckperms;

import org.bukkit.Bukkit;

/**
 * Marks that LuckPerms is installed. onEnable creates it only when {@link #isPresent()} is true;
 * it holds no LuckPerms API reference, so this class loads without LuckPerms on the classpath.
 */
public class LuckPermsHook {

    public LuckPermsHook() {
    }

    /**
     * True when the server's plug-in manager knows a plug-in named LuckPerms.
     */
    public static boolean isPresent() {
        // A plug-in that is loaded but not enabled still counts, since only the name lookup is
        // checked.
        return Bukkit.getServer().getPluginManager().getPlugin("LuckPerms") != null;
    }
}
