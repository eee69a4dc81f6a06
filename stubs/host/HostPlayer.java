/* Stand-in: a player on the console host (stubs/host), who prints what the plug-in sends them. */
package host;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class HostPlayer implements Player, EntityScheduler {
    private final ConsoleHost host;
    private final String name;
    final Set<String> permissions = ConcurrentHashMap.newKeySet();
    UUID uuid;
    InetSocketAddress address;
    volatile boolean online;
    volatile boolean playedBefore;
    volatile boolean op;

    HostPlayer(ConsoleHost host, String name, UUID uuid) {
        this.host = host;
        this.name = name;
        this.uuid = uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public void sendMessage(String message) {
        // Prints the text to the host console, prefixed with the player's name in brackets, where
        // a real server delivers it to the player's client.
        host.print("[" + name + "] " + message);
    }

    /** A node given to the player, or by its plugin.yml default: true for all, op (or undeclared) for ops. */
    @Override
    public boolean hasPermission(String permission) {
        String byDefault = host.permissionDefault(permission);
        return permissions.contains(permission) || byDefault.equals("true") || (op && !byDefault.equals("false"));
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void kickPlayer(String message) {
        if (online) {
            host.print("[kick " + name + "] " + message);
            host.quitOnRegion(this);
        }
    }

    @Override
    public void kick(Component message) {
        // Only the top-level content of a TextComponent is kept, dropping its children and
        // styling, whereas Paper shows the whole component to the kicked player.
        kickPlayer(message instanceof TextComponent ? ((TextComponent) message).content() : String.valueOf(message));
    }

    @Override
    public EntityScheduler getScheduler() {
        return this;
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return runDelayed(plugin, task, retired, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        if (!online) {
            return null;
        }
        return host.schedule(host.region, t -> {
            if (online) {
                task.accept(t);
            } else if (retired != null) {
                retired.run();
            }
        }, delayTicks * 50, 0, TimeUnit.MILLISECONDS);
    }
}
