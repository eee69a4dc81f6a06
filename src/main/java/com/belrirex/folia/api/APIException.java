package com.belrirex.folia.api;

/**
 * An answer of the BelriRex API that refused the request (HTTP 4xx). Such answers are not
 * retried; the client hands them on wrapped in a RuntimeException.
 */
public class APIException extends Exception {
    /**
     * The status is kept so callers can tell an auth failure from a rate limit without parsing the
     * message.
     */
    private final int httpStatusCode;

    /**
     * Package-private, so only the API client creates these.
     */
    APIException(String message, int httpStatusCode) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    /** 401 or 403: the API key was missing or rejected. */
    public boolean isAuthFailure() {
        return httpStatusCode == 401 || httpStatusCode == 403;
    }

    /** 429: the key's request limit is used up for now. */
    public boolean isRateLimited() {
        return httpStatusCode == 429;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
