/* Stand-in for the Folia server API (no registry here serves it): only the members the plug-in and bstats-bukkit call. */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.File;
import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {
    String getName();
    String getVersion();
    String getBukkitVersion();
    boolean getOnlineMode();
    Logger getLogger();
    PluginManager getPluginManager();
    File getUpdateFolderFile();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(String name);
    Player getPlayer(UUID uuid);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(String name);
    AsyncScheduler getAsyncScheduler();
    GlobalRegionScheduler getGlobalRegionScheduler();
}
