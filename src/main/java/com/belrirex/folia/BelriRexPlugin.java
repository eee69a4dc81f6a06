/*
 * Starts and stops the plugin on a Folia server. onEnable loads configuration first and sets up
 * bStats charts. It builds the IP-check API client only when a usable key is configured, then
 * constructs the managers, registers listeners and commands, and attaches optional integrations.
 * The constructed objects stay in fields behind getters, and a static instance serves code that
 * holds no plugin reference. One lookup counter links the API client, which increments it, to the
 * metrics chart, which drains it; onDisable stops the updater and shuts down whatever was created.
 */
package com.belrirex.folia;

import com.belrirex.folia.alerts.AlertManager;
import com.belrirex.folia.api.BelriRexAPI;
import com.belrirex.folia.automod.AutoModManager;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;
import com.belrirex.folia.command.BelriRexCommand;
import com.belrirex.folia.command.ReportCommand;
import com.belrirex.folia.compat.FloodgateHook;
import com.belrirex.folia.compat.PluginCompatibilityManager;
import com.belrirex.folia.config.ConfigManager;
import com.belrirex.folia.listener.ChatListener;
import com.belrirex.folia.listener.NeoAuthMeHook;
import com.belrirex.folia.listener.PlayerConnectionListener;
import com.belrirex.folia.listener.PlayerDisconnectListener;
import com.belrirex.folia.listener.StaffIPProtectionListener;
import com.belrirex.folia.luckperms.LuckPermsHook;
import com.belrirex.folia.papi.BelriRexExpansion;
import com.belrirex.folia.report.ReportManager;
import com.belrirex.folia.session.SessionManager;
import com.belrirex.folia.update.AutoUpdater;
import com.belrirex.folia.warn.WarnManager;
import com.belrirex.folia.webhook.WebhookManager;
import com.belrirex.folia.whitelist.WhitelistManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class BelriRexPlugin extends JavaPlugin {
    
    /**
     * Assigned at the very start of onEnable, so getInstance returns this plugin to anything
     * constructed during startup; it is null before enable.
     */
    private static BelriRexPlugin instance;
    private ConfigManager configManager;
    private BelriRexAPI api;
    private WhitelistManager whitelistManager;
    private WarnManager warnManager;
    private WebhookManager webhookManager;
    private SessionManager sessionManager;
    private AlertManager alertManager;
    private AutoModManager autoModManager;
    private ReportManager reportManager;
    private PluginCompatibilityManager compatibilityManager;
    private Metrics metrics;
    /**
     * Counts IP lookups between two bStats submissions: the API callback increments it and the
     * ip_lookups chart reads and zeroes it in one atomic step, so no increment is lost between
     * read and reset.
     */
    private final AtomicInteger ipLookupCounter = new AtomicInteger(0);
    
    private LuckPermsHook luckPermsHook;
    private AutoUpdater autoUpdater;
    
    @Override
    public void onEnable() {
        instance = this;
        
        // Loaded before everything else because the metrics, API client, listeners and hooks below
        // all read their settings from this manager.
        this.configManager = new ConfigManager(this);
        this.configManager.loadConfig();
        
        getLogger().info("==========================================");
        getLogger().info("BelriRex v1.3.8 by Plugin Team");
        getLogger().info("Platform: Folia | MC: 1.19+ - 1.21.11");
        getLogger().info("https://service-portal.example");
        getLogger().info("==========================================");
        
        try {
            // The plugin id passed to the bStats Metrics constructor; the surrounding try makes
            // any metrics failure only log a warning while startup continues.
            int pluginId = 24623;
            metrics = new Metrics(this, pluginId);
            
            metrics.addCustomChart(new SimplePie("platform", () -> "Folia"));
            
            // Newer versions are checked first because one version string can match several
            // patterns: "1.21.11" contains both "1.21" and "1.11", and the earlier check reports
            // "1.21". A string matching no pattern is reported as "Other".
            metrics.addCustomChart(new SimplePie("minecraft_version", () -> {
                String version = Bukkit.getVersion();
                if (version.contains("1.21")) return "1.21";
                if (version.contains("1.20")) return "1.20";
                if (version.contains("1.19")) return "1.19";
                if (version.contains("1.18")) return "1.18";
                if (version.contains("1.17")) return "1.17";
                if (version.contains("1.16")) return "1.16";
                if (version.contains("1.15")) return "1.15";
                if (version.contains("1.14")) return "1.14";
                if (version.contains("1.13")) return "1.13";
                if (version.contains("1.12")) return "1.12";
                if (version.contains("1.11")) return "1.11";
                if (version.contains("1.10")) return "1.10";
                if (version.contains("1.9")) return "1.9";
                if (version.contains("1.8")) return "1.8";
                return "Other";
            }));
            
            // getAndSet(0) sends the lookups since the last collection and resets the count, so 12
            // increments followed by a collection send 12 and leave 0.
            metrics.addCustomChart(new SingleLineChart("ip_lookups", () -> {
                return ipLookupCounter.getAndSet(0);
            }));
            
            getLogger().info("bStats metrics initialized successfully");
        } catch (Exception e) {
            getLogger().warning("Failed to initialize bStats: " + e.getMessage());
        }
        
        String apiKey = this.configManager.getApiKey();
        // A key counts as configured only when it is non-null, non-empty and not the literal
        // placeholder; otherwise api stays null and getAPI returns null, which every caller has to
        // handle.
        boolean apiKeyConfigured = (apiKey != null && !apiKey.isEmpty() && !apiKey.equals("YOUR_API_KEY_HERE"));
        
        if (!apiKeyConfigured) {
            getLogger().warning("========================================");
            getLogger().warning("API KEY NOT CONFIGURED!");
            getLogger().warning("IP checking will be DISABLED until configured.");
            getLogger().warning("Get a key at: https://service-portal.example/dashboard/api-keys");
            getLogger().warning("========================================");
            this.api = null;
        } else {
            // The final callback bumps ipLookupCounter, tying API usage to the ip_lookups chart.
            this.api = new BelriRexAPI(
                apiKey,
                this.configManager.getConnectTimeout(),
                this.configManager.getReadTimeout(),
                this.configManager.getRetryMaxAttempts(),
                this.configManager.getRetryInitialDelay(),
                this.configManager.getRetryMaxDelay(),
                this.configManager.getRetryMultiplier(),
                () -> ipLookupCounter.incrementAndGet()
            );
            
            // Validation runs asynchronously and does not block startup; a rejected key only logs
            // an error while the client stays in place, and exceptionally logs and returns null so
            // the future completes normally.
            this.api.validateApiKey().thenAccept(valid -> {
                if (!valid) {
                    getLogger().severe("========================================");
                    getLogger().severe("INVALID API KEY!");
                    getLogger().severe("Your API key was rejected by the BelriRex API.");
                    getLogger().severe("Please check your API key in config.yml");
                    getLogger().severe("Get a valid key at: https://service-portal.example/dashboard/api-keys");
                    getLogger().severe("The plugin will continue running but IP checks will FAIL.");
                    getLogger().severe("========================================");
                } else {
                    getLogger().info("API key validated successfully.");
                }
            }).exceptionally(e -> {
                getLogger().warning("Could not validate API key on startup: " + e.getMessage());
                return null;
            });

            // Registration is attempted only with player tracking enabled; an id greater than zero
            // counts as success, while zero or a negative id is logged as a failure.
            if (this.configManager.isPlayerTrackingEnabled()) {
                this.api.registerServer(
                    this.configManager.getServerName(),
                    this.configManager.getServerIp(),
                    this.configManager.getServerPort(),
                    this.configManager.getServerType()
                ).thenAccept(serverId -> {
                    if (serverId > 0) {
                        getLogger().info("Server registered with BelriRex API (ID: " + serverId + ")");
                    } else {
                        getLogger().warning("Failed to register server with BelriRex API");
                    }
                }).exceptionally(e -> {
                    getLogger().warning("Failed to register server: " + e.getMessage());
                    return null;
                });
            }
        }
        
        // These managers receive the plugin itself, so any getter they call while being
        // constructed sees only what is assigned above; compatibilityManager, luckPermsHook and
        // autoUpdater are still null here.
        this.whitelistManager = new WhitelistManager(this);
        this.webhookManager = new WebhookManager(this);
        this.warnManager = new WarnManager(this);
        this.sessionManager = new SessionManager(this);
        this.alertManager = new AlertManager(this);
        this.autoModManager = new AutoModManager(this);
        this.reportManager = new ReportManager(this);
        
        getServer().getPluginManager().registerEvents(new PlayerConnectionListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerDisconnectListener(this), this);
        
        // Created before ChatListener because that listener takes it as a constructor argument.
        this.compatibilityManager = new PluginCompatibilityManager(this, this.configManager);
        getServer().getPluginManager().registerEvents(new ChatListener(this, compatibilityManager), this);
        
        // The listener is driven through the NeoAuthMe hook when that integration is enabled and
        // the plugin is present; otherwise, or if hooking throws, it is registered as an ordinary
        // Bukkit listener instead.
        if (this.configManager.isStaffIPProtectionEnabled()) {
            StaffIPProtectionListener staffIPListener = new StaffIPProtectionListener(this);
            
            if (this.configManager.isNeoAuthMeIntegrationEnabled() && NeoAuthMeHook.isAuthMePresent()) {
                try {
                    new NeoAuthMeHook(this, staffIPListener).register();
                    getLogger().info("NeoAuthMe detected - Staff IP Protection hooked into AuthMeLoginEvent.");
                } catch (Exception e) {
                    getLogger().warning("Failed to hook into NeoAuthMe, falling back to PlayerJoinEvent: " + e.getMessage());
                    getServer().getPluginManager().registerEvents(staffIPListener, this);
                }
            } else {
                getServer().getPluginManager().registerEvents(staffIPListener, this);
            }
        }
        
        // One object serves as both executor and tab completer for each command.
        BelriRexCommand belriRexCommand = new BelriRexCommand(this);
        getCommand("belrirex").setExecutor(belriRexCommand);
        getCommand("belrirex").setTabCompleter(belriRexCommand);
        
        ReportCommand reportCommand = new ReportCommand(this);
        getCommand("report").setExecutor(reportCommand);
        getCommand("report").setTabCompleter(reportCommand);
        
        getLogger().info("BelriRex has been enabled successfully!");
        
        // Integrations are attached only when the other plugin is loaded; luckPermsHook stays null
        // otherwise.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new BelriRexExpansion(this).register();
            getLogger().info("PlaceholderAPI detected - BelriRex placeholders registered.");
        }
        
        if (LuckPermsHook.isPresent()) {
            luckPermsHook = new LuckPermsHook();
            getLogger().info("LuckPerms detected - LuckPerms hook enabled.");
        }
        
        // Started last, once every other component exists; onDisable stops it first.
        autoUpdater = new AutoUpdater(this);
        autoUpdater.start();
    }
    
    @Override
    public void onDisable() {
        // Each component is null-checked because onEnable may not have reached its construction,
        // for example when an earlier step threw.
        if (autoUpdater != null) {
            autoUpdater.stop();
        }
        if (webhookManager != null) {
            webhookManager.shutdown();
        }
        if (warnManager != null) {
            warnManager.shutdown();
        }
        if (sessionManager != null) {
            sessionManager.clearAll();
        }
        if (api != null) {
            api.shutdown();
        }
        getLogger().info("BelriRex has been disabled.");
    }
    
    /**
     * Returns null until onEnable has run.
     */
    public static BelriRexPlugin getInstance() {
        return instance;
    }
    
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    /**
     * Null when no usable API key was configured at startup.
     */
    public BelriRexAPI getAPI() {
        return api;
    }
    
    public WhitelistManager getWhitelistManager() {
        return whitelistManager;
    }
    
    public WarnManager getWarnManager() {
        return warnManager;
    }
    
    public WebhookManager getWebhookManager() {
        return webhookManager;
    }
    
    public SessionManager getSessionManager() {
        return sessionManager;
    }
    
    public AlertManager getAlertManager() {
        return alertManager;
    }
    
    public AutoModManager getAutoModManager() {
        return autoModManager;
    }
    
    public ReportManager getReportManager() {
        return reportManager;
    }
    
    /**
     * Same counter the API callback increments and the metrics chart drains.
     */
    public AtomicInteger getIpLookupCounter() {
        return ipLookupCounter;
    }
    
    public LuckPermsHook getLuckPermsHook() {
        return luckPermsHook;
    }
    
    /**
     * Returns null while the compatibility manager has not been created.
     */
    public FloodgateHook getFloodgateHook() {
        return compatibilityManager != null ? compatibilityManager.getFloodgateHook() : null;
    }
    
    public AutoUpdater getAutoUpdater() {
        return autoUpdater;
    }
    
    /**
     * Public wrapper around the protected JavaPlugin.getFile, exposing the file the plugin was
     * loaded from.
     */
    public File getPluginFile() {
        return getFile();
    }
}
