package com.belrirex.folia.update;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Asks Modrinth's public API (v2) for the newest BelriRex version published for one loader.
 *
 * The base address is {@link #DEFAULT_BASE_URL}; the JVM system property
 * {@code belrirex.modrinth.url} overrides it (for example a local stand-in on 127.0.0.1).
 */
public class ModrinthAPI {

    /** Public Modrinth API address; the v2 path is appended. */
    public static final String DEFAULT_BASE_URL = "https://api.modrinth.com";
    /** System property that replaces the base address. */
    public static final String BASE_URL_PROPERTY = "belrirex.modrinth.url";
    /**
     * Project slug placed in the request path.
     */
    private static final String PROJECT = "belrirex";

    private final String platform;
    private final String currentVersion;

    /**
     * @param platform       Modrinth loader name the versions are filtered by, e.g. "folia"
     * @param currentVersion running plugin version, sent in the User-Agent
     */
    public ModrinthAPI(String platform, String currentVersion) {
        this.platform = platform;
        this.currentVersion = currentVersion;
    }

    /**
     * Fetches the newest version for the loader, on the common ForkJoinPool. Completes with null
     * when Modrinth lists no usable version (no version for the loader, or one without files);
     * a connection error or a non-200 answer completes the future exceptionally, so the caller
     * logs why the check failed.
     */
    public CompletableFuture<ModrinthVersionInfo> fetchLatestVersion() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return fetch();
            } catch (IOException e) {
                // A checked IOException cannot leave the lambda. Wrapped in CompletionException,
                // it fails the future with the IOException as the cause that get and join report.
                throw new CompletionException(e);
            }
        });
    }

    private ModrinthVersionInfo fetch() throws IOException {
        String base = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        // Trailing slashes are dropped so "http://127.0.0.1:8712/" works as well.
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        // The loaders filter is a JSON array passed as one query value, so it is URL-encoded
        // whole. For example, folia becomes %5B%22folia%22%5D.
        String loaders = URLEncoder.encode("[\"" + platform + "\"]", StandardCharsets.UTF_8);
        URL url = new URL(base + "/v2/project/" + PROJECT + "/version?loaders=" + loaders);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("GET");
            // Both timeouts are in milliseconds. Without them, a Modrinth that stops answering
            // would hold a common-pool thread for good.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            // Modrinth asks every client to name itself and its version.
            conn.setRequestProperty("User-Agent", "BelriRex/" + currentVersion + " (" + platform + " auto-updater)");
            conn.setRequestProperty("Accept", "application/json");

            int code = conn.getResponseCode();
            if (code != 200) {
                throw new IOException("HTTP " + code + " from Modrinth");
            }

            JsonArray versions;
            try (Reader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                // A body that is not JSON, or JSON that is not an array, throws a RuntimeException
                // here. The catch below turns it into an IOException.
                versions = JsonParser.parseReader(in).getAsJsonArray();
            } catch (RuntimeException e) {
                throw new IOException("Malformed Modrinth answer: " + e.getMessage(), e);
            }
            // Modrinth lists versions newest first; the first one with a file is taken.
            for (JsonElement element : versions) {
                ModrinthVersionInfo info = parseVersion(element.getAsJsonObject());
                if (info != null) return info;
            }
            return null;
        } finally {
            // Runs on every path, including the non-200 throw and a malformed answer.
            conn.disconnect();
        }
    }

    /** Reads one version object; null when it has no files. */
    private static ModrinthVersionInfo parseVersion(JsonObject version) {
        JsonArray files = version.has("files") ? version.getAsJsonArray("files") : null;
        if (files == null || files.isEmpty()) return null;

        // The file flagged primary, else the first one (Modrinth treats it as primary then).
        JsonObject file = files.get(0).getAsJsonObject();
        for (JsonElement f : files) {
            JsonObject candidate = f.getAsJsonObject();
            // A file without a "primary" member counts as not primary.
            if (candidate.has("primary") && candidate.get("primary").getAsBoolean()) {
                file = candidate;
                break;
            }
        }

        String sha1 = null;
        if (file.has("hashes") && file.getAsJsonObject("hashes").has("sha1")) {
            sha1 = file.getAsJsonObject("hashes").get("sha1").getAsString();
        }
        // Size is -1 when Modrinth gives none, so a caller must not compare it with a download
        // length unless it is at least 0.
        long size = file.has("size") ? file.get("size").getAsLong() : -1L;
        // A JSON null changelog is checked first because getAsString throws on JsonNull.
        String changelog = version.has("changelog") && !version.get("changelog").isJsonNull()
            ? version.get("changelog").getAsString() : null;

        // version_number and url are required. getAsString on a missing member throws, and nothing
        // in this method catches it.
        return new ModrinthVersionInfo(
            version.get("version_number").getAsString(),
            file.get("url").getAsString(),
            sha1,
            size,
            changelog
        );
    }

    /**
     * One Modrinth version: its number, the primary file's download URL, SHA-1 and size in bytes
     * (-1 when Modrinth gives none), and the changelog (may be null).
     */
    public static class ModrinthVersionInfo {
        private final String versionNumber;
        private final String downloadUrl;
        private final String sha1;
        private final long size;
        private final String changelog;

        public ModrinthVersionInfo(String versionNumber, String downloadUrl, String sha1, long size, String changelog) {
            this.versionNumber = versionNumber;
            this.downloadUrl = downloadUrl;
            this.sha1 = sha1;
            this.size = size;
            this.changelog = changelog;
        }

        public String getVersionNumber() { return versionNumber; }
        public String getDownloadUrl() { return downloadUrl; }
        public String getSha1() { return sha1; }
        public long getSize() { return size; }
        public String getChangelog() { return changelog; }
    }
}
