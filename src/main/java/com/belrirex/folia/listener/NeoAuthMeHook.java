/*
 * Hooks a login event class that is resolved only by name, so a staff member's IP is checked once
 * they log in. It applies the same gates as StaffIPProtectionListener.onPlayerJoin and then
 * delegates to handleIPCheck. isAuthMePresent is meant to be called before register, because
 * register throws when the class cannot be loaded.
 */
package com.belrirex.folia.listener;

import com.belrirex.folia.BelriRexPlugin;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.RegisteredListener;

public class NeoAuthMeHook implements Listener {

    private final BelriRexPlugin plugin;
    private final StaffIPProtectionListener ipListener;

    public NeoAuthMeHook(BelriRexPlugin plugin, StaffIPProtectionListener ipListener) {
        this.plugin = plugin;
        this.ipListener = ipListener;
    }

    public void register() throws Exception {
        // Reflection keeps this class loadable when the event class is absent, and the static
        // getHandlerList gives access to that event's listener list.
        Class<?> loginEventClass = Class.forName("fr.xephi.authme.events.LoginEvent");
        Method getHandlerList = loginEventClass.getMethod("getHandlerList");
        HandlerList handlerList = (HandlerList) getHandlerList.invoke(null);

        // The listener is registered at MONITOR with ignoreCancelled false, so it runs after other
        // priorities and also receives cancelled login events.
        RegisteredListener registeredListener = new RegisteredListener(
                this,
                (listener, event) -> {
                    // The executor can be handed events that are not of the login class, and those
                    // are skipped.
                    if (!loginEventClass.isInstance(event))
                        return;
                    // Any failure inside the handler, including reflection errors, is swallowed,
                    // so the login itself is never affected.
                    try {
                        Method getPlayer = event.getClass().getMethod("getPlayer");
                        Player player = (Player) getPlayer.invoke(event);
                        if (player == null)
                            return;

                        InetSocketAddress addr = player.getAddress();
                        if (addr == null)
                            return;
                        String ip = addr.getAddress().getHostAddress();

                        // These config and permission gates mirror the join listener, so both
                        // entry points protect the same players.
                        if (!plugin.getConfigManager().isStaffIPProtectionEnabled())
                            return;
                        if (!player.hasPermission(plugin.getConfigManager().getStaffIPProtectedPermission()))
                            return;

                        ipListener.handleIPCheck(player, player.getUniqueId(), player.getName(), ip);
                    } catch (Exception ignored) {
                    }
                },
                EventPriority.MONITOR,
                plugin,
                false);

        // Adding the listener straight to the event's handler list is what makes the executor run;
        // without this call nothing is hooked.
        handlerList.register(registeredListener);
    }

    public static boolean isAuthMePresent() {
        try {
            Class.forName("fr.xephi.authme.events.LoginEvent");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
