/* Stand-in for the Folia server API (no registry here serves it): only the members the plug-in and bstats-bukkit call. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface EventExecutor {
    /**
     * Declares no EventException, unlike Bukkit's execute, which may throw one.
     */
    void execute(Listener listener, Event event);
}
