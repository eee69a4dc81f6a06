/*
 * Fetches a JSON version document over HTTP, picks the entry for the folia platform and wraps it,
 * with the download URL and message, in an immutable UpdateInfo. The check runs on a
 * CompletableFuture, and every failure path completes the future with null rather than
 * exceptionally. Callers must therefore null-check the result before using it. They can then hand
 * that result to notifyUpdate, which logs a banner only when an update is flagged.
 */
package com.belrirex.folia.update;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Checks for plugin updates from the BelriRex API
 */
public class UpdateChecker {
    
    private static final String UPDATE_URL = "https://api.plugin-vendor.example/plugin-version";
    /**
     * Key looked up inside the response's "versions" object to pick this build's latest version.
     */
    private static final String PLATFORM = "folia";
    private final Plugin plugin;
    private final Gson gson;
    private final String currentVersion;
    
    public UpdateChecker(Plugin plugin) {
        this.plugin = plugin;
        this.gson = new Gson();
        this.currentVersion = plugin.getDescription().getVersion();
    }
    
    /**
     * Check for updates asynchronously
     */
    public CompletableFuture<UpdateInfo> checkForUpdates() {
        // supplyAsync with no executor runs the request on the common ForkJoinPool rather than a
        // Bukkit or Folia scheduler thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                URL url = new URL(UPDATE_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("User-Agent", "BelriRex-Folia/" + currentVersion);
                
                int responseCode = conn.getResponseCode();
                // Any status other than 200 ends the check with null without reading the body.
                if (responseCode != 200) {
                    return null;
                }
                
                StringBuilder response = new StringBuilder();
                // Lines are joined with no separator, which JSON parsing tolerates because
                // newlines are only whitespace between tokens.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        response.append(line);
                    }
                }
                
                // If "versions", the platform key, "download_url" or "update_message" is absent, a
                // null dereference throws here. The catch below then turns that into a logged
                // warning and a null result.
                JsonObject json = gson.fromJson(response.toString(), JsonObject.class);
                JsonObject versions = json.getAsJsonObject("versions");
                String latestVersion = versions.get(PLATFORM).getAsString();
                String downloadUrl = json.get("download_url").getAsString();
                String updateMessage = json.get("update_message").getAsString();
                
                // Plain string inequality, so any difference counts as an update. For example,
                // latest "1.2.0" against current "1.3.0" gives true, and "1.3" against "1.3.0"
                // also gives true.
                boolean updateAvailable = !latestVersion.equals(currentVersion);
                
                return new UpdateInfo(latestVersion, currentVersion, updateAvailable, downloadUrl, updateMessage);
                
            } catch (Exception e) {
                Bukkit.getLogger().warning("Failed to check for updates: " + e.getMessage());
                return null;
            }
        });
    }
    
    /**
     * Notify console about available update
     */
    public void notifyUpdate(UpdateInfo updateInfo) {
        // A null result from a failed check is skipped without logging anything.
        if (updateInfo != null && updateInfo.isUpdateAvailable()) {
            Bukkit.getLogger().info("========================================");
            Bukkit.getLogger().info("BelriRex Update Available!");
            Bukkit.getLogger().info("Current Version: " + updateInfo.getCurrentVersion());
            Bukkit.getLogger().info("Latest Version: " + updateInfo.getLatestVersion());
            Bukkit.getLogger().info("Download: " + updateInfo.getDownloadUrl());
            Bukkit.getLogger().info("========================================");
        }
    }
    
    /**
     * Update information container
     */
    public static class UpdateInfo {
        /**
         * All values are fixed at construction. updateAvailable is stored as computed by the
         * checker and is not re-derived from the two version strings.
         */
        private final String latestVersion;
        private final String currentVersion;
        private final boolean updateAvailable;
        private final String downloadUrl;
        private final String updateMessage;
        
        public UpdateInfo(String latestVersion, String currentVersion, boolean updateAvailable, 
                         String downloadUrl, String updateMessage) {
            this.latestVersion = latestVersion;
            this.currentVersion = currentVersion;
            this.updateAvailable = updateAvailable;
            this.downloadUrl = downloadUrl;
            this.updateMessage = updateMessage;
        }
        
        public String getLatestVersion() { return latestVersion; }
        public String getCurrentVersion() { return currentVersion; }
        public boolean isUpdateAvailable() { return updateAvailable; }
        public String getDownloadUrl() { return downloadUrl; }
        public String getUpdateMessage() { return updateMessage; }
    }
}
