package com.belrirex.folia.webhook;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Handles retry logic for webhook requests with exponential backoff and jitter.
 */
public class WebhookRetryHandler {

    /**
     * Only these five codes are retried; any other non-zero status not listed in either set (for
     * example 418 or 501) also falls through to false in shouldRetry.
     */
    private static final Set<Integer> RETRYABLE_STATUS_CODES = new HashSet<>(Arrays.asList(
        429,  // Too Many Requests
        500,  // Internal Server Error
        502,  // Bad Gateway
        503,  // Service Unavailable
        504   // Gateway Timeout
    ));

    private static final Set<Integer> PERMANENT_FAILURE_CODES = new HashSet<>(Arrays.asList(
        400,  // Bad Request
        401,  // Unauthorized
        403,  // Forbidden
        404   // Not Found
    ));

    private final int maxAttempts;
    private final int initialDelayMs;
    private final int maxDelayMs;
    private final double multiplier;
    private final Random random;

    public WebhookRetryHandler(int maxAttempts, int initialDelayMs, int maxDelayMs, double multiplier) {
        // Attempts are clamped to 1..10, so a zero or negative argument still allows one attempt
        // and 50 becomes 10.
        this.maxAttempts = Math.max(1, Math.min(maxAttempts, 10));
        // Floors the base delay at 100 ms, which also serves as the lower clamp of calculateDelay.
        this.initialDelayMs = Math.max(100, initialDelayMs);
        // Raised to at least the initial delay so the clamp range in calculateDelay is never
        // inverted.
        this.maxDelayMs = Math.max(this.initialDelayMs, maxDelayMs);
        // A multiplier below 1.0 would shrink delays each attempt, so it is floored at 1.0
        // (constant backoff).
        this.multiplier = Math.max(1.0, multiplier);
        this.random = new Random();
    }

    /**
     * Determines if a webhook should be retried based on the response code and attempt count.
     *
     * @param currentAttempt The current attempt number
     * @param statusCode The HTTP status code from the last attempt (0 for network errors)
     * @return true if the webhook should be retried
     */
    public boolean shouldRetry(int currentAttempt, int statusCode) {
        // Don't retry if we've exceeded max attempts
        if (currentAttempt >= maxAttempts) {
            // The attempt limit is checked before the status code, so even a network error stops
            // retrying here.
            return false;
        }

        // Network/timeout errors are retryable
        if (statusCode == 0) {
            return true;
        }

        // Permanent failures should not be retried
        if (PERMANENT_FAILURE_CODES.contains(statusCode)) {
            return false;
        }

        // Check if this is a retryable status code
        return RETRYABLE_STATUS_CODES.contains(statusCode);
    }

    /**
     * Calculates the delay before the next retry attempt using exponential backoff with jitter.
     * The backoff delay is min(initialDelay * (multiplier ^ attempt), maxDelay), scaled by a
     * random jitter factor and clamped to [initialDelay, maxDelay].
     *
     * @param currentAttempt The current attempt number
     * @param retryAfterMs The Retry-After value in milliseconds (0 if not present)
     * @return The delay in milliseconds before the next attempt
     */
    public long calculateDelay(int currentAttempt, long retryAfterMs) {
        // If Retry-After is present, use it as the base delay
        if (retryAfterMs > 0) {
            // Add up to 10% of retry-after as jitter to prevent thundering herd
            long jitter = (long) (retryAfterMs * random.nextDouble() * 0.1);
            // The Retry-After path skips the maxDelay cap and the clamp, so a long
            // server-requested wait is honoured in full, plus up to 10%; e.g. 2000 ms gives
            // 2000..2199 ms.
            return retryAfterMs + jitter;
        }

        // Exponential backoff: initialDelay * (multiplier ^ attempt)
        double exponentialDelay = initialDelayMs * Math.pow(multiplier, currentAttempt);

        // Cap at maximum delay
        long delay = (long) Math.min(exponentialDelay, maxDelayMs);

        // Add jitter (±25% randomness) to prevent thundering herd
        double jitterFactor = 0.75 + (random.nextDouble() * 0.5); // 0.75 to 1.25
        // Example with 1000 ms initial, multiplier 2, max 30000, attempt 3: 8000 ms scaled to
        // 6000..10000 ms.
        delay = (long) (delay * jitterFactor);

        // Jitter can push the value below initialDelay or above maxDelay, so the result is clamped
        // back; near the cap, delays therefore fall in 0.75*max..max.
        return Math.max(initialDelayMs, Math.min(delay, maxDelayMs));
    }

    /**
     * Determines if the status code represents a permanent failure that should not be retried.
     */
    public boolean isPermanentFailure(int statusCode) {
        return PERMANENT_FAILURE_CODES.contains(statusCode);
    }

    /**
     * Determines if the status code represents a rate limit response.
     */
    public boolean isRateLimited(int statusCode) {
        return statusCode == 429;
    }

    /**
     * Gets a human-readable explanation for a failed request's status code.
     */
    public String getFailureReason(int statusCode) {
        return switch (statusCode) {
            case 0 -> "Network error or timeout";
            case 400 -> "Bad request - check webhook payload";
            case 401 -> "Unauthorized - invalid webhook URL";
            case 403 -> "Forbidden - webhook may be deleted";
            case 404 -> "Webhook not found - URL may be invalid";
            case 429 -> "Rate limited by Discord";
            case 500 -> "Discord internal server error";
            case 502 -> "Discord bad gateway";
            case 503 -> "Discord service unavailable";
            case 504 -> "Discord gateway timeout";
            default -> "HTTP error " + statusCode;
        };
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public int getInitialDelayMs() {
        return initialDelayMs;
    }

    public int getMaxDelayMs() {
        return maxDelayMs;
    }

    public double getMultiplier() {
        return multiplier;
    }
}
