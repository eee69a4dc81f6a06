package com.belrirex.folia.util;

import java.util.Arrays;
import java.util.List;

/**
 * Validator for configuration values.
 */
public final class ConfigValidator {
    /**
     * Risk and enforcement values are kept upper case, while geo modes are lower case to match the
     * strings compared elsewhere.
     */
    private static final List<String> VALID_RISK_LEVELS = Arrays.asList("HIGH", "MEDIUM", "LOW");
    private static final List<String> VALID_ENFORCEMENT_MODES = Arrays.asList("BLOCK", "KICK_OLDEST");
    private static final List<String> VALID_GEO_MODES = Arrays.asList("blacklist", "whitelist");
    
    private ConfigValidator() {
        // Private constructor to prevent instantiation
    }
    
    /**
     * Validates and normalizes a risk level string.
     * 
     * @param riskLevel The risk level to validate
     * @return Normalized risk level, defaults to "HIGH" if invalid
     */
    public static String validateRiskLevel(String riskLevel) {
        // A blank or null input falls back to the default instead of failing.
        if (riskLevel == null || riskLevel.trim().isEmpty()) {
            return "HIGH";
        }
        
        // Input is upper-cased and trimmed before lookup, so " medium " becomes "MEDIUM".
        String normalized = riskLevel.toUpperCase().trim();
        return VALID_RISK_LEVELS.contains(normalized) ? normalized : "HIGH";
    }
    
    /**
     * Validates and normalizes an enforcement mode string.
     * 
     * @param enforcement The enforcement mode to validate
     * @return Normalized enforcement mode, defaults to "BLOCK" if invalid
     */
    public static String validateEnforcement(String enforcement) {
        if (enforcement == null || enforcement.trim().isEmpty()) {
            return "BLOCK";
        }
        
        String normalized = enforcement.toUpperCase().trim();
        return VALID_ENFORCEMENT_MODES.contains(normalized) ? normalized : "BLOCK";
    }
    
    /**
     * Validates and normalizes a geo-blocking mode string.
     * 
     * @param mode The geo-blocking mode to validate
     * @return Normalized mode, defaults to "blacklist" if invalid
     */
    public static String validateGeoMode(String mode) {
        if (mode == null || mode.trim().isEmpty()) {
            return "blacklist";
        }
        
        // Geo modes are lower-cased, unlike the other string settings, so " Whitelist " becomes
        // "whitelist".
        String normalized = mode.toLowerCase().trim();
        return VALID_GEO_MODES.contains(normalized) ? normalized : "blacklist";
    }
    
    /**
     * Validates a timeout value.
     * 
     * @param timeout The timeout value to validate
     * @param defaultValue Default value if invalid
     * @return Validated timeout, defaults to defaultValue if invalid (must be between 1000 and 60000)
     */
    public static int validateTimeout(int timeout, int defaultValue) {
        // The bounds are inclusive. For example, 1000 and 60000 are kept, while 999 returns
        // defaultValue. The default itself is not range-checked.
        if (timeout < 1000 || timeout > 60000) {
            return defaultValue;
        }
        return timeout;
    }
    
    /**
     * Validates the max accounts per IP value.
     * 
     * @param maxAccounts The max accounts value to validate
     * @return Validated value, defaults to 3 if invalid (must be between 1 and 100)
     */
    public static int validateMaxAccounts(int maxAccounts) {
        // Out-of-range values, including zero and negatives, become 3 rather than being clamped to
        // the nearest bound, so 150 becomes 3, not 100.
        if (maxAccounts < 1 || maxAccounts > 100) {
            return 3;
        }
        return maxAccounts;
    }
    
    /**
     * Validates retry configuration.
     * 
     * @param maxAttempts Maximum retry attempts
     * @return Validated max attempts, defaults to 3 if invalid (must be between 1 and 5)
     */
    public static int validateRetryMaxAttempts(int maxAttempts) {
        if (maxAttempts < 1 || maxAttempts > 5) {
            return 3;
        }
        return maxAttempts;
    }
    
    /**
     * Validates retry delay value.
     * 
     * @param delay The delay value to validate
     * @param defaultValue Default value if invalid
     * @return Validated delay, defaults to defaultValue if invalid (must be between 100 and 30000)
     */
    public static int validateRetryDelay(int delay, int defaultValue) {
        // The bounds are inclusive: 100 to 30000 are kept. The supplied default is returned
        // unchecked.
        if (delay < 100 || delay > 30000) {
            return defaultValue;
        }
        return delay;
    }
    
    /**
     * Validates retry multiplier.
     * 
     * @param multiplier The multiplier to validate
     * @return Validated multiplier, defaults to 2.0 if invalid
     */
    public static double validateRetryMultiplier(double multiplier) {
        // A multiplier below 1.0 would shrink delays, so values outside 1.0 to 5.0 fall back to
        // 2.0. NaN fails both comparisons and is returned as is.
        if (multiplier < 1.0 || multiplier > 5.0) {
            return 2.0;
        }
        return multiplier;
    }
    
    /**
     * Validates webhook retry configuration.
     * 
     * @param maxAttempts Maximum retry attempts
     * @return Validated max attempts, defaults to 3 if invalid (must be between 1 and 10)
     */
    public static int validateWebhookRetryMaxAttempts(int maxAttempts) {
        if (maxAttempts < 1 || maxAttempts > 10) {
            return 3;
        }
        return maxAttempts;
    }

    /**
     * Validates webhook rate limit value.
     * 
     * @param rateLimit The rate limit to validate
     * @return Validated rate limit, defaults to 2 if invalid (must be between 1 and 5)
     */
    public static int validateWebhookRateLimit(int rateLimit) {
        // Out-of-range values fall back to 2, not to the nearest bound.
        if (rateLimit < 1 || rateLimit > 5) {
            return 2;
        }
        return rateLimit;
    }

    /**
     * Validates webhook burst limit value.
     * 
     * @param burstLimit The burst limit to validate
     * @return Validated burst limit, defaults to 5 if invalid (must be between 1 and 10)
     */
    public static int validateWebhookBurstLimit(int burstLimit) {
        if (burstLimit < 1 || burstLimit > 10) {
            return 5;
        }
        return burstLimit;
    }

    /**
     * Validates webhook queue size value.
     * 
     * @param queueSize The queue size to validate
     * @return Validated queue size, defaults to 100 if invalid (must be between 10 and 1000)
     */
    public static int validateWebhookQueueSize(int queueSize) {
        // Out-of-range values fall back to 100. For example, 5 becomes 100, not 10.
        if (queueSize < 10 || queueSize > 1000) {
            return 100;
        }
        return queueSize;
    }
}
