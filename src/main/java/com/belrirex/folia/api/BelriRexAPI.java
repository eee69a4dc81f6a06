package com.belrirex.folia.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the BelriRex API: IP reputation, server registration, player checks, statistics,
 * health and dashboard reports. Every call runs on the client's own threads and returns a
 * CompletableFuture. Requests and answers are plain JSON; the key travels in the X-API-Key header.
 *
 * Network errors and 5xx answers are retried with exponential backoff (api-retry settings); a
 * 4xx answer is not retried and completes the call exceptionally with a RuntimeException whose
 * cause is an APIException.
 */
public class BelriRexAPI {

    /** Public base address of the API; the JVM system property belrirex.api.url overrides it. */
    public static final String BASE_URL = "https://api.ipshield.example/v1";

    /**
     * Gson instances are thread-safe, so this one is shared by every call on the pool.
     */
    private static final Gson GSON = new Gson();

    private final String baseUrl;
    private final String apiKey;
    private final int connectTimeout;
    private final int readTimeout;
    private final int maxAttempts;
    private final int initialDelay;
    private final int maxDelay;
    private final double multiplier;
    private final Runnable lookupCounter;
    private final ExecutorService executor;
    /**
     * volatile because registerServer writes it on a pool thread and any thread may read it.
     */
    private volatile int serverId = 0;

    /**
     * @param maxAttempts   attempts in all, the first included
     * @param lookupCounter run once for each IP lookup the client makes (feeds bStats)
     */
    public BelriRexAPI(String apiKey, int connectTimeout, int readTimeout, int maxAttempts,
                       int initialDelay, int maxDelay, double multiplier, Runnable lookupCounter) {
        String url = System.getProperty("belrirex.api.url", BASE_URL);
        // A trailing slash is dropped so that paths such as /validate join without a double slash;
        // a value ending in "/v1/" becomes "/v1".
        this.baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.apiKey = apiKey;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.maxAttempts = maxAttempts;
        this.initialDelay = initialDelay;
        this.maxDelay = maxDelay;
        this.multiplier = multiplier;
        this.lookupCounter = lookupCounter;
        // Threads are created as needed with no cap, so many slow lookups at once each hold a
        // thread. They are daemon threads, so they never keep the JVM alive.
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "BelriRex-API");
            t.setDaemon(true);
            return t;
        });
    }

    /** True when the API accepts the key, false when it rejects it (401/403). */
    public CompletableFuture<Boolean> validateApiKey() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // request returns null only after every attempt met a network error or a 5xx. That
                // is an exception rather than false, because the key was never judged.
                if (request("GET", "/validate", null) == null) {
                    throw new RuntimeException("API unreachable after " + maxAttempts + " attempt(s)");
                }
                return true;
            } catch (APIException e) {
                // Other refusals, such as 429, fail the future instead of reporting the key as
                // bad.
                if (e.isAuthFailure()) {
                    return false;
                }
                throw new RuntimeException(e.getMessage(), e);
            }
        }, executor);
    }

    /** Registers this server and remembers its id; completes with 0 when no answer came. */
    public CompletableFuture<Integer> registerServer(String name, String ip, int port, String type) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("ip", ip);
        body.addProperty("port", port);
        body.addProperty("type", type);
        return CompletableFuture.supplyAsync(() -> {
            String answer = call("POST", "/servers", body);
            if (answer == null) {
                return 0;
            }
            // A missing server_id throws and fails the future. An id of 0 or below is returned but
            // not remembered, so getServerId keeps its earlier value.
            int id = JsonParser.parseString(answer).getAsJsonObject().get("server_id").getAsInt();
            if (id > 0) {
                serverId = id;
            }
            return id;
        }, executor);
    }

    /** The id registerServer obtained, 0 until then. */
    public int getServerId() {
        return serverId;
    }

    /** Reputation of one IP; completes with null when every attempt failed. */
    public CompletableFuture<IPCheckResult> checkIP(String ip) {
        return CompletableFuture.supplyAsync(() -> {
            // The count is taken before the call, so a lookup that fails is still counted.
            lookupCounter.run();
            // The IP is URL-encoded so that an IPv6 address stays one path segment, with its
            // colons becoming %3A.
            String answer = call("GET", "/ip/" + URLEncoder.encode(ip, StandardCharsets.UTF_8), null);
            return answer == null ? null : GSON.fromJson(answer, IPCheckResult.class);
        }, executor);
    }

    /** Flags and activity of a player (uuid without dashes); null when every attempt failed. */
    public CompletableFuture<PlayerCheckResult> checkPlayer(String uuid, String name, int serverId, String ip) {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("name", name);
        body.addProperty("server_id", serverId);
        body.addProperty("ip", ip);
        return CompletableFuture.supplyAsync(() -> {
            String answer = call("POST", "/players/check", body);
            return answer == null ? null : GSON.fromJson(answer, PlayerCheckResult.class);
        }, executor);
    }

    /**
     * Sends one join decision to the dashboard (dashboardUrl + "/player-checks"). Fire and forget:
     * one attempt, failures are dropped.
     */
    public void reportPlayerCheck(String dashboardUrl, String uuid, String playerName, String ip,
                                  String serverName, String platform, IPCheckResult result,
                                  boolean blocked, String action) {
        if (dashboardUrl == null || dashboardUrl.isEmpty()) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("name", playerName);
        body.addProperty("ip", ip);
        body.addProperty("server", serverName);
        body.addProperty("platform", platform);
        // A null result is sent as JSON null.
        body.add("result", GSON.toJsonTree(result));
        body.addProperty("blocked", blocked);
        body.addProperty("action", action);
        // The same trailing-slash rule as the base URL applies here.
        String url = (dashboardUrl.endsWith("/") ? dashboardUrl.substring(0, dashboardUrl.length() - 1) : dashboardUrl)
                + "/player-checks";
        // After shutdown() the pool refuses the task, and execute throws
        // RejectedExecutionException on the caller's thread.
        executor.execute(() -> {
            try {
                // send is used rather than request, so there is no retry and the returned status
                // is not checked.
                send("POST", url, GSON.toJson(body));
            } catch (IOException ignored) {
                // The dashboard is informational; a lost report changes nothing on the server.
            }
        });
    }

    /**
     * Usage statistics of the key, every value as text (plan, rate_limit, today_total_requests,
     * today_cached_hits, total_requests, total_cached_hits, api_version); null when every attempt
     * failed.
     */
    public CompletableFuture<Map<String, String>> getStatistics() {
        return CompletableFuture.supplyAsync(() -> {
            String answer = call("GET", "/statistics", null);
            if (answer == null) {
                return null;
            }
            Map<String, String> stats = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(answer).getAsJsonObject().entrySet()) {
                JsonElement v = e.getValue();
                // Nested objects and arrays are kept as their JSON text, and a JSON null stays a
                // Java null.
                stats.put(e.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
            return stats;
        }, executor);
    }

    /**
     * One unretried call to /health (timed, gives the API version), then one to /validate (key
     * check). Never completes exceptionally: an unreachable API gives reachable = false.
     */
    public CompletableFuture<HealthCheckResult> checkHealth() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The timer covers the /health exchange only, not /validate.
                long start = System.nanoTime();
                Response health = send("GET", baseUrl + "/health", null);
                // Nanoseconds to milliseconds: 42_500_000 ns gives 42 ms.
                long elapsed = (System.nanoTime() - start) / 1_000_000;
                // Only exactly 200 counts as reachable; any other 2xx is reported as unreachable.
                if (health.status != 200) {
                    return new HealthCheckResult(false, elapsed, null, false, health.status,
                            "HTTP " + health.status + errorText(health));
                }
                JsonElement version = JsonParser.parseString(health.body).getAsJsonObject().get("api_version");
                Response key = send("GET", baseUrl + "/validate", null);
                // apiKeyValid is true only for a 200 from /validate, and httpStatusCode holds that
                // call's status, not the status of /health.
                return new HealthCheckResult(true, elapsed, version == null ? "Unknown" : version.getAsString(),
                        key.status == 200, key.status, null);
            } catch (Exception e) {
                // Any failure, an unparseable /health body included, is reported as unreachable
                // with 0 ms and status 0.
                return new HealthCheckResult(false, 0, null, false, 0,
                        e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            }
        }, executor);
    }

    /** Stops the client's threads; calls made afterwards are refused. */
    public void shutdown() {
        executor.shutdownNow();
    }

    /** request(), with a refusal handed on as a RuntimeException caused by the APIException. */
    private String call(String method, String path, JsonObject body) {
        try {
            return request(method, path, body);
        } catch (APIException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Sends a request to the API, retrying network errors and 5xx answers: the first retry waits
     * initialDelay, each next one multiplier times longer, at most maxDelay. Returns the body of a
     * 2xx answer, or null when all maxAttempts failed.
     *
     * @throws APIException on any other answer (4xx), at once
     */
    private String request(String method, String path, JsonObject body) throws APIException {
        long delay = initialDelay;
        // attempt counts from 1, so a maxAttempts of 1 means one try and no sleep. With
        // initialDelay 500, multiplier 2 and maxDelay 4000, the waits are 500, 1000, 2000, 4000,
        // 4000 ms.
        for (int attempt = 1; ; attempt++) {
            try {
                Response r = send(method, baseUrl + path, body == null ? null : GSON.toJson(body));
                if (r.status >= 200 && r.status < 300) {
                    return r.body;
                }
                // Any status below 500 that is not 2xx, 3xx included, is a refusal and is not
                // retried.
                if (r.status < 500) {
                    throw new APIException("BelriRex API refused the request: HTTP " + r.status + errorText(r), r.status);
                }
            } catch (IOException e) {
                // Network error: retried like a 5xx answer
            }
            // A maxAttempts of 0 or less still allows one attempt, since this check comes after
            // the first try.
            if (attempt >= maxAttempts) {
                return null;
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the pool thread still sees it, for example
                // after shutdownNow. The call then gives up with null.
                Thread.currentThread().interrupt();
                return null;
            }
            // The cast truncates: 333 * 1.5 = 499.5 gives 499.
            delay = Math.min((long) (delay * multiplier), maxDelay);
        }
    }

    /** One HTTP exchange with the configured timeouts and key. */
    private Response send(String method, String url, String json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod(method);
            conn.setRequestProperty("X-API-Key", apiKey);
            conn.setRequestProperty("Accept", "application/json");
            if (json != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // For 4xx and 5xx the body is on the error stream, because getInputStream would throw.
            // getErrorStream may return null, and the text then stays empty.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = "";
            if (in != null) {
                try (in) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return new Response(status, text);
        } finally {
            // disconnect runs even when the write or the read throws.
            conn.disconnect();
        }
    }

    /** " (message)" from an {"error": "..."} answer, else empty. */
    private static String errorText(Response r) {
        try {
            JsonElement error = JsonParser.parseString(r.body).getAsJsonObject().get("error");
            return error == null ? "" : " (" + error.getAsString() + ")";
        } catch (RuntimeException e) {
            // A body that is not JSON, not an object, or has a non-string error all give "".
            return "";
        }
    }

    /** Status and body of one answer. */
    private static final class Response {
        final int status;
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }
}
