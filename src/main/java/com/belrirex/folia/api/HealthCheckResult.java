package com.belrirex.folia.api;

/**
 * Outcome of BelriRexAPI.checkHealth(): whether the API answered, how fast, its version, and
 * whether it accepted the configured key. An unreachable API carries only the error message.
 */
public class HealthCheckResult {
    private final boolean reachable;
    private final long responseTimeMs;
    private final String apiVersion;
    private final boolean apiKeyValid;
    private final int httpStatusCode;
    private final String errorMessage;

    /**
     * Package-private, so only BelriRexAPI.checkHealth builds these. When the API is unreachable,
     * apiVersion is null and apiKeyValid is false.
     */
    HealthCheckResult(boolean reachable, long responseTimeMs, String apiVersion, boolean apiKeyValid,
                      int httpStatusCode, String errorMessage) {
        this.reachable = reachable;
        this.responseTimeMs = responseTimeMs;
        this.apiVersion = apiVersion;
        this.apiKeyValid = apiKeyValid;
        this.httpStatusCode = httpStatusCode;
        this.errorMessage = errorMessage;
    }

    public boolean isReachable() { return reachable; }
    /**
     * Covers the /health exchange alone, and is 0 when an exception ended the check.
     */
    public long getResponseTimeMs() { return responseTimeMs; }
    public String getApiVersion() { return apiVersion; }
    public boolean isApiKeyValid() { return apiKeyValid; }
    /** Status of the key check (for example 401 for a rejected key). */
    public int getHttpStatusCode() { return httpStatusCode; }
    public String getErrorMessage() { return errorMessage; }
}
