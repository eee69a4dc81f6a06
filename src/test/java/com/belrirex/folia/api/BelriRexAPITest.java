/*
 * Runs BelriRexAPI against local HTTP servers to check how its futures end. One test uses the
 * ApiStandIn server to show that 401, 400 and rate-limit refusals surface as APIException and are
 * not retried; the other uses a JDK HttpServer that answers 503 a set number of times to show
 * retries with backoff, a null result after the last attempt, and an unreachable health check. The
 * client helper sets the base-URL system property before building each client, so it must be
 * called after the server's port is known.
 */
package com.belrirex.folia.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import standin.ApiStandIn;

class BelriRexAPITest {

    private static BelriRexAPI client(int port, String key, AtomicInteger lookups) {
        System.setProperty("belrirex.api.url", "http://127.0.0.1:" + port);
        // The same lookups counter may be shared by several clients, so one count covers every
        // checkIP call across them.
        return new BelriRexAPI(key, 2000, 2000, 3, 100, 150, 2.0, lookups::incrementAndGet);
    }

    /** The APIException inside the RuntimeException that the future fails with, as the listener reads it. */
    private static APIException refusal(CompletableFuture<?> future) {
        // The future fails with a RuntimeException whose cause is the APIException, so the helper
        // unwraps two levels.
        ExecutionException e = assertThrows(ExecutionException.class, future::get);
        assertInstanceOf(RuntimeException.class, e.getCause());
        return assertInstanceOf(APIException.class, e.getCause().getCause());
    }

    @Test
    void refusalsMapToAPIExceptionAndAreNotRetried() throws Exception {
        ApiStandIn standIn = new ApiStandIn(0, "key", Path.of("stubs/standin/ips.txt"), 2);
        standIn.start();
        try {
            AtomicInteger lookups = new AtomicInteger();
            BelriRexAPI wrongKey = client(standIn.getPort(), "nope", lookups);
            APIException auth = refusal(wrongKey.checkIP("203.0.113.7"));
            assertTrue(auth.isAuthFailure());
            assertEquals(401, auth.getHttpStatusCode());
            assertFalse(wrongKey.validateApiKey().get());
            assertFalse(wrongKey.checkHealth().get().isApiKeyValid());

            BelriRexAPI client = client(standIn.getPort(), "key", lookups);
            APIException bad = refusal(client.checkIP("not-an-ip"));
            assertEquals(400, bad.getHttpStatusCode());
            assertFalse(bad.isAuthFailure() || bad.isRateLimited());
            // The 400 refusal must reach the server once; a retried refusal would raise this
            // server-side count.
            assertEquals("2", client.getStatistics().get().get("today_total_requests"), "a refusal is sent once");
            APIException limited = refusal(client.checkIP("203.0.113.7"));
            assertTrue(limited.isRateLimited());
            // Three checkIP calls were made across both clients, so the counter rises once per
            // call, while validateApiKey, checkHealth and getStatistics leave it untouched.
            assertEquals(3, lookups.get(), "one count a checkIP call");
        } finally {
            standIn.stop();
        }
    }

    @Test
    void serverErrorsAndNetworkErrorsAreRetriedWithBackoff() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        AtomicInteger failFirst = new AtomicInteger(2);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "{\"ip\":\"203.0.113.7\",\"risk_level\":\"LOW\"}".getBytes();
            // With failFirst at 2, calls 1 and 2 get 503 and call 3 gets 200, so the client
            // succeeds on its last of three attempts.
            ex.sendResponseHeaders(calls.incrementAndGet() <= failFirst.get() ? 503 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        try {
            BelriRexAPI client = client(port, "key", new AtomicInteger());
            long start = System.currentTimeMillis();
            IPCheckResult result = client.checkIP("203.0.113.7").get();
            assertNotNull(result);
            assertEquals("LOW", result.getRiskLevel());
            assertEquals(3, calls.get());
            // The two waits are 100 ms and then 100 doubled to 200 but capped at 150, so at least
            // 250 ms pass.
            assertTrue(System.currentTimeMillis() - start >= 250, "waits 100 ms, then min(200, 150) ms");

            calls.set(0);
            // Every attempt now gets 503, so checkIP completes normally with null rather than
            // exceptionally.
            failFirst.set(99);
            assertNull(client.checkIP("203.0.113.7").get(), "null after the last attempt");
            assertEquals(3, calls.get());
        } finally {
            server.stop(0);
        }
        // The server is stopped but the port is reused, so this client meets a network error on
        // every call.
        BelriRexAPI down = client(port, "key", new AtomicInteger());
        assertNull(down.checkIP("203.0.113.7").get());
        HealthCheckResult health = down.checkHealth().get();
        assertFalse(health.isReachable());
        assertNotNull(health.getErrorMessage());
    }
}
