// Stand-in for the BelriRex API (IP reputation, server registration, player checks, statistics,
// health) and for the dashboard that receives join reports. Not the real service: it answers from
// an IP data file it is started with (see stubs/standin/ips.txt for the format), accepts only the
// API key it was started with, and counts what it served.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves on 127.0.0.1, every answer JSON, every call but /health needing header X-API-Key:
 * <ul>
 *   <li>{@code GET /health}: {@code status}, {@code api_version} (no key needed).</li>
 *   <li>{@code GET /validate}: 200 for the right key (every call answers 401 for a wrong one).</li>
 *   <li>{@code POST /servers} {name, ip, port, type}: {@code server_id}, 1, 2, ... in order.</li>
 *   <li>{@code GET /ip/<ip>}: the first range of the data file holding the IP (country, city,
 *   company, flags, risk); an IP in no range is "Unknown" with risk UNKNOWN; no IP literal: 400.</li>
 *   <li>{@code POST /players/check} {uuid, name, server_id, ip}: the player's flags and activity
 *   from the data file (matched by name or dashless UUID); unknown players are clean and active;
 *   an unregistered server_id: 404.</li>
 *   <li>{@code GET /statistics}: plan, rate limit, requests and cached hits today and in all
 *   (an IP asked for again is a cached hit), api_version.</li>
 *   <li>{@code POST /player-checks}: a dashboard report; printed and kept.</li>
 * </ul>
 * With a rate limit, the key's requests past that many within a minute of the first answer 429.
 */
public final class ApiStandIn {

    static final String API_VERSION = "3.0-standin";

    /** One range of the data file. */
    private record Range(byte[] network, int prefix, JsonObject info) {
        boolean contains(byte[] ip) {
            if (ip.length != network.length) {
                return false;
            }
            for (int bit = 0; bit < prefix; bit++) {
                int mask = 0x80 >> (bit % 8);
                if ((ip[bit / 8] & mask) != (network[bit / 8] & mask)) {
                    return false;
                }
            }
            return true;
        }
    }

    private final String apiKey;
    private final int rateLimit;
    private final List<Range> ranges = new ArrayList<>();
    private final Map<String, JsonObject> players = new HashMap<>();
    private final Set<String> seenIps = ConcurrentHashMap.newKeySet();
    private final Map<Integer, String> servers = new ConcurrentHashMap<>();
    private final List<String> reports = new ArrayList<>();
    private final HttpServer server;
    private final ExecutorService threads = Executors.newFixedThreadPool(4);

    private long totalRequests;
    private long totalCachedHits;
    private long todayRequests;
    private long todayCachedHits;
    private LocalDate today = LocalDate.now();
    private long windowStart;
    private int requestsThisMinute;
    private final AtomicInteger nextServerId = new AtomicInteger(1);

    public ApiStandIn(int port, String apiKey, Path dataFile) throws IOException {
        this(port, apiKey, dataFile, 0);
    }

    /** @param rateLimit requests a minute the key may make, 0 for no limit */
    public ApiStandIn(int port, String apiKey, Path dataFile, int rateLimit) throws IOException {
        this.apiKey = apiKey;
        this.rateLimit = rateLimit;
        load(dataFile);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(threads);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    /** The port bound, useful when started on port 0. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Dashboard reports received so far, each as its JSON text. */
    public synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    /** Usage: ApiStandIn <port> <api key> <data file> [requests per minute] */
    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("Usage: ApiStandIn <port> <api key> <data file> [requests per minute]");
            System.exit(2);
        }
        ApiStandIn standIn = new ApiStandIn(Integer.parseInt(args[0]), args[1], Path.of(args[2]),
                args.length > 3 ? Integer.parseInt(args[3]) : 0);
        standIn.start();
        System.out.println("[api stand-in] BelriRex API on http://127.0.0.1:" + standIn.getPort()
                + " (" + standIn.ranges.size() + " ranges, " + standIn.players.size() + " players)");
    }

    /**
     * Reads the data file: {@code ip <CIDR> | <country code> | <country> | <city> | <company> |
     * <risk> | <flags>} and {@code player <name or uuid> | <flags> | active|inactive}; '#' starts
     * a comment.
     */
    private void load(Path file) throws IOException {
        int lineNo = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            lineNo++;
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+", 2);
            String[] f = words.length > 1 ? words[1].split("\\|", -1) : new String[0];
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].strip();
            }
            if (words[0].equals("ip") && f.length == 7) {
                String[] cidr = f[0].split("/");
                byte[] network = parseIp(cidr[0]);
                if (network == null) {
                    throw new IOException(file + ":" + lineNo + ": not an IP range: " + f[0]);
                }
                int prefix = cidr.length > 1 ? Integer.parseInt(cidr[1]) : network.length * 8;
                JsonObject info = new JsonObject();
                info.addProperty("country_code", f[1]);
                info.addProperty("country", f[2]);
                info.addProperty("city", f[3]);
                info.addProperty("company", f[4]);
                info.addProperty("risk_level", f[5].toUpperCase());
                List<String> flags = List.of(f[6].toLowerCase().split("\\s*,\\s*"));
                for (String flag : new String[] {"vpn", "proxy", "tor", "datacenter", "bogon", "mobile"}) {
                    info.addProperty(flag, flags.contains(flag));
                }
                ranges.add(new Range(network, prefix, info));
            } else if (words[0].equals("player") && f.length == 3) {
                JsonObject info = new JsonObject();
                info.addProperty("flagged", !f[1].isEmpty());
                info.addProperty("flags", f[1]);
                info.addProperty("active", !f[2].equalsIgnoreCase("inactive"));
                players.put(f[0].replace("-", "").toLowerCase(), info);
            } else {
                throw new IOException(file + ":" + lineNo + ": cannot read: " + line);
            }
        }
    }

    /** The bytes of an IPv4 or IPv6 literal, or null; never asks DNS. */
    private static byte[] parseIp(String text) {
        boolean v4 = text.matches("\\d{1,3}(\\.\\d{1,3}){3}");
        boolean v6 = text.contains(":") && text.matches("[0-9a-fA-F:.]+");
        if (!v4 && !v6) {
            return null;
        }
        try {
            return InetAddress.getByName(text).getAddress();
        } catch (IOException e) {
            return null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            dispatch(ex);
        } catch (RuntimeException e) {
            send(ex, 400, error("Bad request: " + e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (path.equals("/health")) {
            JsonObject health = new JsonObject();
            health.addProperty("status", "ok");
            health.addProperty("api_version", API_VERSION);
            send(ex, 200, health);
            return;
        }
        if (!apiKey.equals(ex.getRequestHeaders().getFirst("X-API-Key"))) {
            send(ex, 401, error("Invalid API key"));
            return;
        }
        if (!count()) {
            send(ex, 429, error("Rate limit exceeded (" + rateLimit + " req/min)"));
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (method.equals("GET") && path.equals("/validate")) {
            JsonObject valid = new JsonObject();
            valid.addProperty("valid", true);
            send(ex, 200, valid);
        } else if (method.equals("POST") && path.equals("/servers")) {
            JsonObject req = JsonParser.parseString(body).getAsJsonObject();
            int id = nextServerId.getAndIncrement();
            servers.put(id, req.get("name").getAsString());
            System.out.println("[api stand-in] server registered: " + req.get("name").getAsString() + " (ID " + id + ")");
            JsonObject answer = new JsonObject();
            answer.addProperty("server_id", id);
            send(ex, 200, answer);
        } else if (method.equals("GET") && path.startsWith("/ip/")) {
            String ip = URLDecoder.decode(path.substring(4), StandardCharsets.UTF_8);
            byte[] bytes = parseIp(ip);
            if (bytes == null) {
                send(ex, 400, error("Invalid IP address: " + ip));
                return;
            }
            send(ex, 200, lookup(ip, bytes));
        } else if (method.equals("POST") && path.equals("/players/check")) {
            JsonObject req = JsonParser.parseString(body).getAsJsonObject();
            if (!servers.containsKey(req.get("server_id").getAsInt())) {
                send(ex, 404, error("Unknown server"));
                return;
            }
            JsonObject info = players.get(req.get("name").getAsString().toLowerCase());
            if (info == null) {
                info = players.get(req.get("uuid").getAsString().replace("-", "").toLowerCase());
            }
            if (info == null) {
                info = new JsonObject();
                info.addProperty("flagged", false);
                info.addProperty("flags", "");
                info.addProperty("active", true);
            }
            send(ex, 200, info);
        } else if (method.equals("GET") && path.equals("/statistics")) {
            send(ex, 200, statistics());
        } else if (method.equals("POST") && path.equals("/player-checks")) {
            JsonObject report = JsonParser.parseString(body).getAsJsonObject();
            synchronized (this) {
                reports.add(report.toString());
            }
            System.out.println("[api stand-in] dashboard report: " + report.get("name").getAsString()
                    + " (" + report.get("ip").getAsString() + ") " + report.get("action").getAsString());
            send(ex, 200, new JsonObject());
        } else {
            send(ex, 404, error("No such call: " + method + " " + path));
        }
    }

    /** The first range holding the IP, answered with the IP; an IP asked for before is a cached hit. */
    private JsonObject lookup(String ip, byte[] bytes) {
        if (!seenIps.add(ip)) {
            synchronized (this) {
                totalCachedHits++;
                todayCachedHits++;
            }
        }
        JsonObject answer = null;
        for (Range range : ranges) {
            if (range.contains(bytes)) {
                answer = range.info().deepCopy();
                break;
            }
        }
        if (answer == null) {
            answer = new JsonObject();
            answer.addProperty("country_code", "Unknown");
            answer.addProperty("country", "Unknown");
            answer.addProperty("city", "Unknown");
            answer.addProperty("company", "Unknown");
            answer.addProperty("risk_level", "UNKNOWN");
        }
        answer.addProperty("ip", ip);
        return answer;
    }

    /** Counts one keyed request; false when it is past the rate limit. */
    private synchronized boolean count() {
        long now = System.currentTimeMillis();
        if (now - windowStart >= 60_000) {
            windowStart = now;
            requestsThisMinute = 0;
        }
        if (rateLimit > 0 && requestsThisMinute >= rateLimit) {
            return false;
        }
        requestsThisMinute++;
        if (!LocalDate.now().equals(today)) {
            today = LocalDate.now();
            todayRequests = 0;
            todayCachedHits = 0;
        }
        totalRequests++;
        todayRequests++;
        return true;
    }

    private synchronized JsonObject statistics() {
        JsonObject stats = new JsonObject();
        stats.addProperty("plan", "Stand-in");
        stats.addProperty("rate_limit", rateLimit > 0 ? String.valueOf(rateLimit) : "");
        stats.addProperty("today_total_requests", todayRequests);
        stats.addProperty("today_cached_hits", todayCachedHits);
        stats.addProperty("total_requests", totalRequests);
        stats.addProperty("total_cached_hits", totalCachedHits);
        stats.addProperty("api_version", API_VERSION);
        return stats;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static void send(HttpExchange ex, int status, JsonElement json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
