/* Stand-in for the Folia server API (no registry here serves it): only the members the plug-in and bstats-bukkit call. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

public class PluginManager {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Registers each @EventHandler method on the HandlerList of its event class. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Unlike Bukkit, which throws when the plug-in is not enabled, this stub registers
        // regardless and finds only methods the listener's class itself declares, not inherited
        // ones.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1) {
                continue;
            }
            Class<?> eventClass = method.getParameterTypes()[0];
            method.setAccessible(true);
            EventExecutor executor = (l, event) -> {
                if (!eventClass.isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException e) {
                    plugin.getLogger().severe("Could not pass event " + eventClass.getSimpleName() + ": " + e.getCause());
                    e.getCause().printStackTrace();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            };
            handlerList(eventClass).register(new RegisteredListener(listener, executor, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    public void callEvent(Event event) {
        // Bukkit skips listeners whose plug-in is disabled; this stub calls every registered one.
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            listener.callEvent(event);
        }
    }

    private static HandlerList handlerList(Class<?> eventClass) {
        try {
            return (HandlerList) eventClass.getMethod("getHandlerList").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No getHandlerList on " + eventClass.getName(), e);
        }
    }
}
