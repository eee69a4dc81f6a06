/*
 * Stand-in for the Folia server: a console host that loads the plug-in from the class path, enables
 * it with a data folder under the server folder, and takes console lines from standard input.
 * It does the server's part and no more; see README.md for its lines.
 */
package host;

import com.belrirex.folia.BelriRexPlugin;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConsoleHost implements Server, AsyncScheduler, GlobalRegionScheduler {
    private final File serverDir;
    private final File dataFolder;
    private final List<String> presentPlugins;
    private final List<String> output = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, HostPlayer> players = new ConcurrentHashMap<>();
    private final Logger serverLogger = logger("Server");
    /** The one region thread: commands, joins, quits and entity tasks run here in order. */
    final ScheduledThreadPoolExecutor region = new ScheduledThreadPoolExecutor(1);
    private final ScheduledThreadPoolExecutor async = new ScheduledThreadPoolExecutor(4);
    private final PluginDescriptionFile description;
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        public boolean hasPermission(String permission) {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    };
    private JavaPlugin plugin;
    private Thread regionThread;

    public ConsoleHost(File serverDir, String... presentPlugins) {
        this.serverDir = serverDir;
        this.presentPlugins = Arrays.asList(presentPlugins);
        try (var in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            this.description = new PluginDescriptionFile(Objects.requireNonNull(in, "plugin.yml"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        this.dataFolder = new File(serverDir, "plugins/" + description.getName());
        for (ScheduledThreadPoolExecutor pool : List.of(region, async)) {
            pool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        }
        region.execute(() -> regionThread = Thread.currentThread());
        // Players who joined in an earlier run have played before, as on a real server.
        try {
            if (userCache().isFile()) {
                for (String line : Files.readAllLines(userCache().toPath())) {
                    String[] known = line.split(" ");
                    player(known[0]).uuid = UUID.fromString(known[1]);
                    player(known[0]).playedBefore = true;
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private File userCache() {
        return new File(serverDir, "usercache.txt");
    }

    /** Starts the host: {@code ConsoleHost [serverDir] [Plugin,Plugin...]}, then reads lines. */
    public static void main(String[] args) throws IOException {
        String dir = args.length > 0 && !args[0].isBlank() ? args[0] : "run";
        String[] present = args.length > 1 && args[1] != null && !args[1].isBlank() ? args[1].split(",") : new String[0];
        ConsoleHost host = new ConsoleHost(new File(dir), present);
        host.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) {
                host.run(line.stripLeading());
            }
        }
        host.stop();
        System.exit(0);
    }

    public File dataFolder() {
        return dataFolder;
    }

    public BelriRexPlugin plugin() {
        return (BelriRexPlugin) plugin;
    }

    /** Sets one key in the data folder's config.yml, writing the bundled default first. */
    public void config(String path, Object value) {
        File file = new File(dataFolder, "config.yml");
        try {
            if (!file.exists()) {
                dataFolder.mkdirs();
                Files.copy(Objects.requireNonNull(getClass().getClassLoader().getResourceAsStream("config.yml")), file.toPath());
            }
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            config.set(path, value);
            config.save(file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void enable() {
        try {
            System.setProperty("bstats.relocatecheck", "false");
            File bStats = new File(serverDir, "plugins/bStats/config.yml");
            if (!bStats.exists()) {
                bStats.getParentFile().mkdirs();
                Files.writeString(bStats.toPath(), "enabled: false\n");
            }
            Bukkit.setServer(this);
            HandlerList.unregisterAll();
            for (String name : presentPlugins) {
                pluginManager.addPlugin(new PresentPlugin(name));
            }
            plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
            File jar = new File(serverDir, "plugins/" + description.getName() + "-" + description.getVersion() + ".jar");
            plugin.init(this, description, dataFolder, jar, logger(description.getName()));
            pluginManager.addPlugin(plugin);
            onRegion(() -> plugin.setEnabled(true));
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        onRegion(() -> plugin.setEnabled(false));
        HandlerList.unregisterAll();
        region.shutdown();
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs one console line; returns once its events have been dispatched. */
    public void run(String line) {
        String[] words = line.split(" ");
        String rest = words.length > 2 ? line.substring(line.indexOf(' ', line.indexOf(' ') + 1) + 1) : "";
        switch (line.startsWith("/") ? "/" : words[0]) {
            case "/" -> onRegion(() -> dispatch(console, line));
            case "join" -> join(words[1], words[2], words.length > 3 ? UUID.fromString(words[3]) : null);
            case "chat" -> chat(player(words[1]), rest);
            case "as" -> onRegion(() -> dispatch(player(words[1]), rest));
            case "quit" -> onRegion(() -> quit(player(words[1])));
            case "op" -> player(words[1]).op = true;
            case "perm" -> player(words[1]).permissions.add(words[2]);
            case "login" -> onRegion(() -> pluginManager.callEvent(new fr.xephi.authme.events.LoginEvent(player(words[1]))));
            case "papi" -> print("[papi " + words[1] + "] " + me.clip.placeholderapi.PlaceholderAPI.setPlaceholders((Player) player(words[1]), rest));
            case "tab" -> onRegion(() -> tab(words[1].equals("as") ? player(words[2]) : console, words[1].equals("as") ? line.substring(line.indexOf('/')) : line.substring(4)));
            case "stop" -> stop();
            default -> print("Unknown line: " + line);
        }
    }

    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public void clear() {
        synchronized (output) {
            output.clear();
        }
    }

    /** Waits up to 10 s for a line containing the fragment. */
    public String await(String fragment) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            for (String line : output()) {
                if (line.contains(fragment)) {
                    return line;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("No output line contains \"" + fragment + "\" in:\n" + String.join("\n", output()));
    }

    void print(String line) {
        synchronized (output) {
            output.add(line);
        }
        System.out.println(line);
    }

    String permissionDefault(String permission) {
        Map<String, Object> node = description.getPermissions().get(permission);
        return node != null ? String.valueOf(node.get("default")) : "op";
    }

    private HostPlayer player(String name) {
        return players.computeIfAbsent(name.toLowerCase(), k -> new HostPlayer(this, name, offlineUuid(name)));
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void join(String name, String ip, UUID uuid) {
        HostPlayer player = player(name);
        try {
            InetAddress address = InetAddress.getByName(ip);
            UUID id = uuid != null ? uuid : offlineUuid(name);
            AsyncPlayerPreLoginEvent preLogin = new AsyncPlayerPreLoginEvent(name, address, id);
            async.submit(() -> pluginManager.callEvent(preLogin)).get();
            if (preLogin.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                print("[refused " + name + "] " + preLogin.getLoginResult() + ": " + preLogin.getKickMessage());
                return;
            }
            player.uuid = id;
            player.address = new InetSocketAddress(address, 25565);
            player.online = true;
            print("[joined " + name + "]");
            onRegion(() -> pluginManager.callEvent(new PlayerJoinEvent(player)));
            if (!player.playedBefore) {
                serverDir.mkdirs();
                Files.writeString(userCache().toPath(), name + " " + id + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            player.playedBefore = true;
        } catch (IOException | InterruptedException | ExecutionException e) {
            print("[refused " + name + "] " + e);
        }
    }

    private void chat(HostPlayer player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message);
        try {
            async.submit(() -> pluginManager.callEvent(event)).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
        if (!event.isCancelled()) {
            print("<" + player.getName() + "> " + event.getMessage());
        }
    }

    /** The player leaves on the region thread; from another thread this does not wait for it. */
    void quitOnRegion(HostPlayer player) {
        if (Thread.currentThread() == regionThread) {
            quit(player);
        } else {
            region.execute(() -> quit(player));
        }
    }

    void quit(HostPlayer player) {
        if (player.online) {
            player.online = false;
            print("[quit " + player.getName() + "]");
            onRegion(() -> pluginManager.callEvent(new PlayerQuitEvent(player)));
        }
    }

    private PluginCommand command(String label) {
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            Object aliases = entry.getValue() == null ? null : entry.getValue().get("aliases");
            if (entry.getKey().equalsIgnoreCase(label) || (aliases instanceof List && ((List<?>) aliases).contains(label))) {
                return plugin.getCommand(entry.getKey());
            }
        }
        return null;
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.substring(1).split(" ", -1);
        PluginCommand command = command(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void tab(CommandSender sender, String line) {
        String[] words = line.substring(1).split(" ", -1);
        PluginCommand command = command(words[0]);
        List<String> options = command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        print("[tab] " + String.join(", ", options));
    }

    /** Runs the action on the region thread and waits for it. */
    private void onRegion(Runnable action) {
        if (Thread.currentThread() == regionThread) {
            action.run();
            return;
        }
        try {
            region.submit(action).get();
        } catch (InterruptedException | ExecutionException e) {
            print("[error] " + e.getCause());
            if (e.getCause() != null) {
                e.getCause().printStackTrace();
            }
        }
    }

    ScheduledTask schedule(ScheduledExecutorService pool, Consumer<ScheduledTask> task, long delay, long period, TimeUnit unit) {
        AtomicReference<ScheduledFuture<?>> future = new AtomicReference<>();
        ScheduledTask handle = () -> {
            if (future.get() != null) {
                future.get().cancel(false);
            }
        };
        Runnable body = () -> {
            try {
                task.accept(handle);
            } catch (RuntimeException e) {
                print("[error] task failed: " + e);
                e.printStackTrace();
            }
        };
        future.set(period > 0 ? pool.scheduleAtFixedRate(body, delay, period, unit) : pool.schedule(body, delay, unit));
        return handle;
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                print("[" + name + "/" + record.getLevel() + "] " + record.getMessage()
                    + (record.getThrown() != null ? " " + record.getThrown() : ""));
            }

            public void flush() {
            }

            public void close() {
            }
        });
        return logger;
    }

    // Server

    public String getName() {
        return "Folia";
    }

    public String getVersion() {
        return "git-Folia-1 (MC: 1.21.4)";
    }

    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    public boolean getOnlineMode() {
        return false;
    }

    public Logger getLogger() {
        return serverLogger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public File getUpdateFolderFile() {
        return new File(serverDir, "plugins/update");
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.online).toList();
    }

    public Player getPlayer(String name) {
        return getPlayerExact(name);
    }

    public Player getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.online && p.uuid.equals(uuid)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        HostPlayer player = players.get(name.toLowerCase());
        return player != null && player.online ? player : null;
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        HostPlayer known = players.get(name.toLowerCase());
        return known != null ? known : new HostPlayer(this, name, offlineUuid(name));
    }

    public AsyncScheduler getAsyncScheduler() {
        return this;
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return this;
    }

    // Schedulers

    public ScheduledTask runNow(Plugin owner, Consumer<ScheduledTask> task) {
        return schedule(async, task, 0, 0, TimeUnit.MILLISECONDS);
    }

    public ScheduledTask runDelayed(Plugin owner, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        return schedule(async, task, delay, 0, unit);
    }

    public ScheduledTask runAtFixedRate(Plugin owner, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        return schedule(async, task, initialDelay, period, unit);
    }

    public ScheduledTask run(Plugin owner, Consumer<ScheduledTask> task) {
        return schedule(region, task, 0, 0, TimeUnit.MILLISECONDS);
    }

    /** Another plug-in named as present on the server; it does nothing. */
    private final class PresentPlugin implements Plugin {
        private final PluginDescriptionFile description;

        PresentPlugin(String name) {
            this.description = new PluginDescriptionFile(new java.io.ByteArrayInputStream(
                ("name: " + name + "\nversion: '1.0'\n").getBytes(StandardCharsets.UTF_8)));
        }

        public File getDataFolder() {
            return new File(serverDir, "plugins/" + description.getName());
        }

        public PluginDescriptionFile getDescription() {
            return description;
        }

        public Logger getLogger() {
            return serverLogger;
        }

        public boolean isEnabled() {
            return true;
        }
    }
}
