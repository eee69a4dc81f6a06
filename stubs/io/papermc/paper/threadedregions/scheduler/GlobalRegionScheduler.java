/* Stand-in for the Folia server API (no registry here serves it): only the members the plug-in and bstats-bukkit call. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public interface GlobalRegionScheduler {
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task);
}
