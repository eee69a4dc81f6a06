/* Stand-in for the Folia server API (no registry here serves it): only the members the plug-in and bstats-bukkit call. */
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
