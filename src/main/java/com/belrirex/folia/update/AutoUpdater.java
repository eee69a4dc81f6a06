package com.belrirex.folia.update;

import com.belrirex.folia.BelriRexPlugin;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * AutoUpdater — checks Modrinth for newer BelriRex versions
 * and optionally downloads the JAR into Bukkit's auto-update folder.
 *
 * Safety contracts:
 *   - check() only downloads automatically when autoDownload is true
 *   - SHA-1 is verified before staging when one is provided
 *   - A staged update is never overwritten by a second download attempt
 *   - The current running JAR is never modified
 *   - Scheduled checks and triggered downloads run on the Folia async scheduler
 */
public class AutoUpdater implements Listener {

    private static final String MODRINTH_PAGE = "https://modrinth.com/plugin/belrirex";

    // ── Fields ───────────────────────────────────────────────────────────────

    private final BelriRexPlugin plugin;
    private final Logger            logger;
    private final ModrinthAPI       modrinthAPI;

    private volatile String  currentVersion;
    private volatile String  latestVersion;
    private volatile String  downloadUrl;
    private volatile String  expectedSha1;
    /**
     * -1 means the size is unknown; download() only checks the size when this is positive, so 0 or
     * -1 skips the check.
     */
    private volatile long    expectedSize    = -1L;
    private volatile String  changelog       = "";
    private volatile boolean updateAvailable = false;
    /**
     * Set only after the JAR is copied into the update folder, or at construction when a non-empty
     * staged JAR already exists. Nothing in this class clears it, so once true it blocks further
     * downloads for the rest of the session.
     */
    private volatile boolean updateStaged    = false;

    /** True while a download is in progress — prevents concurrent downloads. */
    private volatile boolean downloading = false;

    private ScheduledTask scheduledTask = null;

    // ── Constructor ──────────────────────────────────────────────────────────

    public AutoUpdater(BelriRexPlugin plugin) {
        this.plugin         = plugin;
        this.logger         = plugin.getLogger();
        this.currentVersion = plugin.getDescription().getVersion();
        // The version string is read once here, so every comparison and User-Agent in this session
        // uses the running plugin's version.
        this.modrinthAPI    = new ModrinthAPI("folia", currentVersion);

        // Restore staged state from a previous session if the staged JAR exists
        this.updateStaged = isStagedAlready();
    }

    // ── Public accessors ─────────────────────────────────────────────────────

    public boolean isUpdateAvailable() { return updateAvailable; }
    public boolean isUpdateStaged()    { return updateStaged;    }
    public boolean isDownloading()     { return downloading;     }

    public String getLatestVersion()  { return latestVersion;  }
    public String getCurrentVersion() { return currentVersion; }
    public String getChangelog()      { return changelog;      }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    public void start() {
        // When auto-update is disabled, the join listener is never registered and no checks are
        // scheduled, so the staged-update reminder on join also stays off.
        if (!plugin.getConfigManager().isAutoUpdateEnabled()) {
            logger.info("[AutoUpdater] Auto-update is disabled in config.");
            return;
        }

        // Register join listener regardless of auto-download setting
        plugin.getServer().getPluginManager()
            .registerEvents(this, plugin);

        long intervalHours = plugin.getConfigManager().getAutoUpdateCheckIntervalHours();
        // The first check runs 2 seconds after start, then repeats every intervalHours. For
        // example, 6 hours gives a period of 21600 seconds. check() blocks on the network, so it
        // runs on the async scheduler, not a region thread.
        scheduledTask = Bukkit.getAsyncScheduler().runAtFixedRate(
            plugin,
            task -> check(),
            2L,
            intervalHours * 3600L,
            TimeUnit.SECONDS
        );

        logger.info("[AutoUpdater] Scheduled update checks every " + intervalHours + " hours.");
    }

    public void stop() {
        // Cancelling only the repeating task does not stop a check or download that is already
        // running.
        if (scheduledTask != null) {
            scheduledTask.cancel();
            scheduledTask = null;
        }
    }

    // ── Public trigger methods ───────────────────────────────────────────────

    /**
     * Force an async version check immediately.
     * Safe to call from any thread; logs results.
     */
    public void triggerCheck() {
        Bukkit.getAsyncScheduler().runNow(plugin, task -> check());
    }

    /**
     * Force an async download + stage if an update is known to exist.
     * Has no effect if already staged, if a download is running,
     * or if no update was found.
     *
     * Safe to call from any thread.
     */
    public boolean triggerDownload() {
        // These flags come from the last check(). Until a check has found a newer version, this
        // returns false.
        if (!updateAvailable || updateStaged || downloading) return false;
        if (downloadUrl == null) return false;
        // The return value only means a download was queued. download() checks the flags again and
        // may still do nothing or fail.
        Bukkit.getAsyncScheduler().runNow(plugin, task -> download());
        return true;
    }

    // ── Join notification ────────────────────────────────────────────────────

    /**
     * When a player with belrirex.admin or op logs in and an update is staged
     * or available, notify them after a short delay.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!plugin.getConfigManager().isNotifyOpsOnJoin()) return;
        // These are read on the join thread and again inside the delayed task, because a staging
        // that finishes during the delay changes which message is shown.
        if (!updateAvailable && !updateStaged) return;

        Player player = event.getPlayer();
        if (!player.isOp() && !player.hasPermission("belrirex.admin")) return;

        // Delay 2 seconds
        player.getScheduler().runDelayed(plugin, task -> {
            if (!player.isOnline()) return;
            // The staged branch comes first because updateAvailable can still be true after
            // staging. Without that order, ops would be told to download an update that is already
            // in place.
            if (updateStaged) {
                player.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + "[BelriRex] "
                    + ChatColor.YELLOW + "v" + latestVersion + " is staged — "
                    + ChatColor.WHITE  + "restart to apply the update.");
            } else if (updateAvailable) {
                player.sendMessage(ChatColor.GOLD  + "" + ChatColor.BOLD + "[BelriRex] "
                    + ChatColor.YELLOW + "Update available: v" + latestVersion
                    + ChatColor.GRAY + " (running v" + currentVersion + ")");
                if (!plugin.getConfigManager().isAutoDownloadEnabled()) {
                    player.sendMessage(ChatColor.GRAY + "  Run "
                        + ChatColor.WHITE + "/belrirex update apply"
                        + ChatColor.GRAY + " to download, or visit "
                        + ChatColor.AQUA + MODRINTH_PAGE);
                }
            }
        }, null, 40L); // 40 ticks = 2 seconds
    }

    // ── Check ────────────────────────────────────────────────────────────────

    /**
     * Fetch the latest version metadata from Modrinth.
     */
    public void check() {
        try {
            // get() blocks this async thread until the fetch finishes. A null result leaves every
            // earlier field unchanged.
            ModrinthAPI.ModrinthVersionInfo info = modrinthAPI.fetchLatestVersion().get();
            if (info == null) return;

            // The fields are assigned one by one, with no lock. A concurrent download() may see a
            // mix of old and new values.
            latestVersion = info.getVersionNumber();
            downloadUrl   = info.getDownloadUrl();
            expectedSha1  = info.getSha1();
            expectedSize  = info.getSize();
            changelog     = info.getChangelog() != null ? info.getChangelog() : "";

            // The comparison is numeric per component, so "1.10" counts as newer than "1.9". An
            // equal or older remote version clears updateAvailable.
            boolean newer = compareVersions(latestVersion, currentVersion) > 0;
            updateAvailable = newer;

            if (!newer) {
                if (updateStaged) {
                    logger.info("[AutoUpdater] v" + latestVersion + " is staged — restart to apply.");
                }
                return;
            }

            // Log and notify
            logger.warning("[AutoUpdater] Update available: v" + latestVersion + " (running v" + currentVersion + ")");

            // Webhook notification
            try {
                if (plugin.getConfigManager().isWebhookEnabled()
                        && plugin.getConfigManager().isWebhookEventEnabled("update")) {
                    plugin.getWebhookManager().sendUpdateWebhook(
                        currentVersion, latestVersion, changelog, MODRINTH_PAGE);
                }
            } catch (Exception ignored) {}

            if (plugin.getConfigManager().isAutoDownloadEnabled() && !updateStaged && !downloading) {
                // download() runs synchronously here on the check thread, so a long download
                // delays the next scheduled check.
                download();
            } else if (!plugin.getConfigManager().isAutoDownloadEnabled() && !updateStaged) {
                logger.warning("[AutoUpdater] Run /belrirex update apply or enable auto-download in config.");
                logger.warning("[AutoUpdater] Download: " + MODRINTH_PAGE);
            }

        } catch (Exception e) {
            logger.warning("[AutoUpdater] Check failed: " + e.getMessage());
        }
    }

    // ── Download ─────────────────────────────────────────────────────────────

    /**
     * Download the new JAR to a temp file, verify size and SHA-1, then stage it in
     * Bukkit's auto-update folder.
     *
     * CONTRACTS:
     *   - Does nothing while another download is in progress
     *   - Does nothing once an update has been staged
     *   - Current JAR is never touched
     */
    private void download() {
        // The flag is checked and set under one lock, so only one of two callers starting at once
        // passes this guard.
        synchronized (this) {
            if (downloading || updateStaged || downloadUrl == null) return;
            downloading = true;
        }
        logger.info("[AutoUpdater] Downloading v" + latestVersion + "...");

        File tempFile = null;
        try {
            // ── 1. Download to a temp file ────────────────────────────────
            tempFile = File.createTempFile("belrirex-update-", ".jar.tmp");
            tempFile.deleteOnExit();

            boolean ok = streamDownload(downloadUrl, tempFile);
            if (!ok) {
                logger.warning("[AutoUpdater] Download failed.");
                return;
            }
            // ── 2. Verify file size ───────────────────────────────────────
            if (expectedSize > 0 && tempFile.length() != expectedSize) {
                logger.warning("[AutoUpdater] Size mismatch — expected " + expectedSize
                    + " bytes, got " + tempFile.length() + ". Discarding.");
                return;
            }

            // ── 3. Verify SHA-1 ───────────────────────────────────────────
            if (expectedSha1 != null && !expectedSha1.isEmpty()) {
                String actualSha1 = sha1(tempFile);
                if (actualSha1 == null || !actualSha1.equalsIgnoreCase(expectedSha1)) {
                    logger.warning("[AutoUpdater] SHA-1 mismatch — expected "
                        + expectedSha1 + ", got " + actualSha1 + ". Discarding.");
                    return;
                }
                logger.info("[AutoUpdater] SHA-1 verified.");
            }

            // ── 4. Stage in the auto-update folder ───────────────────────
            File updateFolder = plugin.getServer().getUpdateFolderFile();
            if (!updateFolder.exists()) updateFolder.mkdirs();

            String jarName = plugin.getPluginFile().getName();
            // The staged JAR uses the running JAR's file name, because Bukkit's update folder
            // replaces the plugin file with that same name on restart.
            File   target  = new File(updateFolder, jarName);

            // The copy targets the update folder, never the plugins directory, so the running JAR
            // is left untouched.
            Files.copy(tempFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);

            updateStaged = true;
            logger.info("[AutoUpdater] v" + latestVersion + " staged in "
                + updateFolder.getName() + "/" + jarName + " — restart to apply.");

            // Notify any online ops immediately
            notifyOnlineOps();

        } catch (Throwable t) {
            logger.warning("[AutoUpdater] Error during update: " + t.getMessage());
        } finally {
            downloading = false;
            if (tempFile != null) {
                try { tempFile.delete(); } catch (Throwable ignored) {}
            }
        }
    }

    /** Stream the download from url to dest, returning true on success. */
    private boolean streamDownload(String urlString, File dest) {
        HttpURLConnection conn = null;
        FileOutputStream  fos  = null;
        try {
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            // HttpURLConnection does not follow redirects that switch protocol, for example from
            // HTTPS to HTTP. Such a redirect shows up as a non-200 code.
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(8_000);
            // The long read timeout lets large JARs download over slow links. Each read that
            // stalls longer than 120 seconds fails the download.
            conn.setReadTimeout(120_000);
            conn.setRequestProperty("User-Agent", "BelriRex/" + currentVersion + " auto-updater");

            int code = conn.getResponseCode();
            if (code != 200) {
                logger.warning("[AutoUpdater] HTTP " + code + " from download URL.");
                return false;
            }

            // This is -1 when the server sends no length, and progress logging is then skipped.
            long   total   = conn.getContentLengthLong();
            long   written = 0;
            int    lastPct = -1;
            byte[] buf     = new byte[16_384];
            int    read;

            // The input stream is not closed explicitly. disconnect() in finally releases the
            // connection.
            InputStream in = conn.getInputStream();
            fos = new FileOutputStream(dest);
            while ((read = in.read(buf)) != -1) {
                fos.write(buf, 0, read);
                written += read;
                if (total > 0) {
                    int pct = (int) (written * 100 / total);
                    // Integer division groups the percentages into 20-point bands. For example,
                    // 39% and 40% fall in bands 1 and 2, so only the first percentage that enters
                    // a band is logged. The starting value of -1 makes the first chunk log.
                    if (pct / 20 != lastPct / 20) {  // log at 0, 20, 40, 60, 80, 100
                        lastPct = pct;
                        logger.info("[AutoUpdater] Downloading... " + pct + "%");
                    }
                }
            }
            return true;
        } catch (Throwable t) {
            logger.warning("[AutoUpdater] Stream error: " + t.getMessage());
            return false;
        } finally {
            if (fos  != null) try { fos.close();     } catch (Throwable ignored) {}
            if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {}
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** Returns true if a staged JAR exists in the update folder from a prior session. */
    private boolean isStagedAlready() {
        try {
            File staged = new File(plugin.getServer().getUpdateFolderFile(),
                plugin.getPluginFile().getName());
            // A zero-length file is treated as not staged, so an empty leftover file does not
            // block downloads.
            return staged.exists() && staged.length() > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    private void notifyOnlineOps() {
        // The download finishes on an async thread. Sending messages is therefore handed to the
        // global region scheduler.
        Bukkit.getGlobalRegionScheduler().run(plugin, task -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!p.isOp() && !p.hasPermission("belrirex.admin")) continue;
                p.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + "[BelriRex] "
                    + ChatColor.YELLOW + "v" + latestVersion + " downloaded and staged — "
                    + ChatColor.WHITE + "restart to apply.");
            }
        });
    }

    // ── Static utilities ─────────────────────────────────────────────────────

    /** SHA-1 of a file, lowercase hex, or null on error. */
    static String sha1(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buf  = new byte[16_384];
            int    read;
            while ((read = fis.read(buf)) != -1) md.update(buf, 0, read);
            byte[] d = md.digest();
            StringBuilder hex = new StringBuilder();
            for (byte b : d) {
                // Masking with 0xFF stops negative bytes from being sign-extended. Single digits
                // are padded, so 0x0A becomes "0a", and the result is always 40 hex characters.
                String h = Integer.toHexString(0xFF & b);
                if (h.length() == 1) hex.append('0');
                hex.append(h);
            }
            return hex.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Compare two version strings component-by-component (dot-separated integers).
     * Returns a positive value if v1 > v2, negative if v1 < v2, 0 if equal.
     * Missing or non-numeric components (e.g. "3-beta") count as 0.
     */
    static int compareVersions(String v1, String v2) {
        // split takes a regex, so the dot must be escaped. Without the escape, every character
        // would match.
        String[] p1 = v1.split("\\.");
        String[] p2 = v2.split("\\.");
        int len = Math.max(p1.length, p2.length);
        for (int i = 0; i < len; i++) {
            int a = parsePart(p1, i);
            int b = parsePart(p2, i);
            if (a != b) return Integer.compare(a, b);
        }
        return 0;
    }

    private static int parsePart(String[] parts, int idx) {
        // Missing trailing components count as 0, so "1.2" equals "1.2.0".
        if (idx >= parts.length) return 0;
        // A suffix makes the whole component 0. For example, "3-beta" parses as 0, so "1.3-beta"
        // compares lower than "1.2".
        try { return Integer.parseInt(parts[idx].trim()); }
        catch (NumberFormatException e) { return 0; }
    }
}
