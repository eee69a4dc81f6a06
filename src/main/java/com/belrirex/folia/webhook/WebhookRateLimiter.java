package com.belrirex.folia.webhook;

/**
 * Token bucket for webhook requests: up to burstLimit requests at once, refilled at maxPerSecond
 * tokens per second. A Retry-After from Discord blocks every request until it has passed.
 */
public class WebhookRateLimiter {
    private final int maxPerSecond;
    private final int burstLimit;
    private double tokens;
    private long lastRefill;
    /** Epoch milliseconds before which no request may be made; 0 when no Retry-After is set. */
    private long retryAfterUntil = 0;

    public WebhookRateLimiter(int maxPerSecond, int burstLimit) {
        // Both are at least 1. This keeps the refill rate and the token wait from dividing by
        // zero, and lets the bucket hold one request.
        this.maxPerSecond = Math.max(1, maxPerSecond);
        this.burstLimit = Math.max(1, burstLimit);
        // The bucket starts full, so a burst can go out at once.
        this.tokens = this.burstLimit;
        this.lastRefill = System.currentTimeMillis();
    }

    /**
     * True when a token is available and no Retry-After is pending. It takes no token; the
     * caller records the request with recordRequest once it is made.
     */
    public synchronized boolean canMakeRequest() {
        long now = System.currentTimeMillis();
        refill(now);
        return now >= retryAfterUntil && tokens >= 1;
    }

    /**
     * Milliseconds until canMakeRequest can next return true: the rest of a pending Retry-After,
     * or the time to refill one token. 0 when a request can be made now.
     */
    public synchronized long getDelayUntilNextRequest() {
        long now = System.currentTimeMillis();
        refill(now);
        long retryWait = Math.max(0, retryAfterUntil - now);
        // For example, at 5 per second with 0.4 tokens the wait is ceil(0.6 × 1000 / 5) = 120 ms.
        long tokenWait = tokens >= 1 ? 0 : (long) Math.ceil((1 - tokens) * 1000.0 / maxPerSecond);
        return Math.max(retryWait, tokenWait);
    }

    /** Takes one token for a request just made. */
    public synchronized void recordRequest() {
        refill(System.currentTimeMillis());
        // Tokens can go below zero when a request is recorded without a prior check. The wait then
        // grows to match.
        tokens -= 1;
    }

    /** Blocks requests for waitMs milliseconds from now, as a 429's Retry-After asks. */
    public synchronized void setRetryAfter(long waitMs) {
        // The later deadline wins, so a shorter Retry-After never cuts one already pending.
        retryAfterUntil = Math.max(retryAfterUntil, System.currentTimeMillis() + waitMs);
    }

    private void refill(long now) {
        long elapsed = now - lastRefill;
        if (elapsed > 0) {
            // For example, at 2 per second, 300 ms elapsed adds 0.6 tokens, capped at burstLimit.
            // lastRefill moves only when time went forward, so a clock stepped back adds nothing
            // until it passes lastRefill again.
            tokens = Math.min(burstLimit, tokens + elapsed * maxPerSecond / 1000.0);
            lastRefill = now;
        }
    }
}
