// Stand-in: replaces Discord's webhook endpoint (https://discord.com/api/webhooks/<id>/<token>)
// for runs and tests on this machine. It listens on 127.0.0.1 only, prints every posted body,
// answers 204 to a POST and 200 to a GET, and can answer the first N posts with a chosen status
// (and Retry-After) so the plug-in's retries can be seen.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Usage: {@code java standin.DiscordReceiver [port [failCount failStatus [retryAfterSeconds]]]}.
 * Any path is accepted, so one receiver serves the connection, alerts and reports webhooks at
 * e.g. http://127.0.0.1:8089/api/webhooks/1/alerts; each received post records its path.
 */
public final class DiscordReceiver {

    /** One received POST: the request path, the status answered, the body and when it came. */
    public record Post(String path, int status, String body, long receivedAt) {}

    private final int requestedPort;
    private final List<Post> posts = new ArrayList<>();
    private int failCount;
    private int failStatus;
    private int retryAfterSeconds = -1;
    private HttpServer server;

    /** Port 0 picks a free port; read it with getPort() after start(). */
    public DiscordReceiver(int port) {
        this.requestedPort = port;
    }

    /**
     * Answers the first count posts with status, adding a Retry-After header of the given
     * seconds when it is 0 or more. Call before start().
     */
    public DiscordReceiver failFirst(int count, int status, int retryAfterSeconds) {
        this.failCount = count;
        this.failStatus = status;
        this.retryAfterSeconds = retryAfterSeconds;
        return this;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("[discord] receiver listening on http://127.0.0.1:" + getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A copy of every POST received so far, in order. */
    public List<Post> posts() {
        synchronized (posts) {
            return new ArrayList<>(posts);
        }
    }

    /** Waits up to timeoutMs for at least count posts, then returns all received. */
    public List<Post> await(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (posts) {
            while (posts.size() < count && System.currentTimeMillis() < end) {
                posts.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<>(posts);
        }
    }

    /**
     * Any webhook id and token are taken here; Discord answers an error for an unknown webhook.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod())) {
            int count;
            synchronized (posts) {
                count = posts.size();
            }
            // A GET (the plug-in's startup check) is answered with what was received so far.
            respond(exchange, 200, "{\"path\":\"" + path + "\",\"posts\":" + count + "}");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            respond(exchange, 405, "{\"message\":\"405: Method Not Allowed\"}");
            return;
        }

        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        int number;
        synchronized (posts) {
            number = posts.size() + 1;
            status = number <= failCount ? failStatus : 204;
            posts.add(new Post(path, status, body, System.currentTimeMillis()));
            posts.notifyAll();
        }
        System.out.println("[discord] POST " + path + " #" + number + " -> " + status + " " + body);

        if (status == 204) {
            // Every successful POST gets 204 here, even with ?wait=true, where Discord answers 200
            // with the created message.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        if (retryAfterSeconds >= 0) {
            exchange.getResponseHeaders().set("Retry-After", String.valueOf(retryAfterSeconds));
        }
        respond(exchange, status, "{\"message\":\"stand-in failure " + number + " of " + failCount
                + "\",\"retry_after\":" + Math.max(0, retryAfterSeconds) + "}");
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        DiscordReceiver receiver = new DiscordReceiver(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        if (args.length > 2) {
            receiver.failFirst(Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                    args.length > 3 ? Integer.parseInt(args[3]) : -1);
        }
        receiver.start();
        Runtime.getRuntime().addShutdownHook(new Thread(receiver::stop));
    }
}
