package com.belrirex.folia.util;

import com.belrirex.folia.api.IPCheckResult;
import com.belrirex.folia.config.ConfigManager;

import java.util.List;

/**
 * Engine that evaluates whether a player should be blocked based on IP check results and configuration.
 */
public final class BlockingDecisionEngine {
    private final ConfigManager config;
    
    public BlockingDecisionEngine(ConfigManager config) {
        this.config = config;
    }
    
    /**
     * Evaluates if a player should be blocked based on the IP check result.
     * 
     * @param result The IP check result
     * @return BlockingDecision indicating whether to block and why
     */
    public BlockingDecision evaluate(IPCheckResult result) {
        return evaluate(result, false);
    }
    
    /**
     * Evaluates if a player should be blocked based on the IP check result and bedrock status.
     * 
     * @param result The IP check result
     * @param isBedrockPlayer Whether this is a Bedrock player (via Floodgate)
     * @return BlockingDecision indicating whether to block and why
     */
    public BlockingDecision evaluate(IPCheckResult result, boolean isBedrockPlayer) {
        // A missing check result lets the player in rather than blocking.
        if (result == null) {
            return BlockingDecision.allow();
        }
        
        // Check geo-blocking first (highest priority)
        BlockingDecision geoDecision = checkGeoBlocking(result);
        if (geoDecision.shouldBlock()) {
            return geoDecision;
        }
        
        // Check connection type blocking
        BlockingDecision connectionTypeDecision = checkConnectionTypes(result, isBedrockPlayer);
        if (connectionTypeDecision.shouldBlock()) {
            return connectionTypeDecision;
        }
        
        // Check risk level blocking
        BlockingDecision riskDecision = checkRiskLevel(result);
        if (riskDecision.shouldBlock()) {
            return riskDecision;
        }
        
        return BlockingDecision.allow();
    }
    
    /**
     * Checks if the player's country should be blocked based on geo-blocking rules.
     */
    private BlockingDecision checkGeoBlocking(IPCheckResult result) {
        if (!config.isGeoBlockingEnabled()) {
            return BlockingDecision.allow();
        }
        
        String countryCode = result.getCountryCode();
        // An empty, null or "Unknown" country code never blocks, even in whitelist mode.
        if (countryCode == null || countryCode.isEmpty() || countryCode.equals("Unknown")) {
            return BlockingDecision.allow();
        }
        
        String mode = config.getGeoBlockingMode();
        List<String> countries = config.getGeoBlockingCountries();
        
        // An empty or null country list allows everyone, so an empty whitelist does not lock all
        // players out.
        if (countries == null || countries.isEmpty()) {
            return BlockingDecision.allow();
        }
        
        // Both the result code and each list entry are upper-cased, so "us" matches "US".
        String upperCode = countryCode.toUpperCase();
        
        // Blacklist mode: block if country is in the list
        if (mode.equalsIgnoreCase("blacklist")) {
            for (String c : countries) {
                if (c != null && c.toUpperCase().equals(upperCode)) {
                    // The message shows the country name from the result, not the code that
                    // matched.
                    return BlockingDecision.block("Country blocked (" + result.getCountry() + ")");
                }
            }
        }
        
        // Whitelist mode: block if country is NOT in the list
        if (mode.equalsIgnoreCase("whitelist")) {
            boolean inList = false;
            for (String c : countries) {
                if (c != null && c.toUpperCase().equals(upperCode)) {
                    inList = true;
                    break;
                }
            }
            if (!inList) {
                return BlockingDecision.block("Country not whitelisted (" + result.getCountry() + ")");
            }
        }
        
        return BlockingDecision.allow();
    }
    
    /**
     * Checks if the IP should be blocked based on connection type configuration.
     */
    private BlockingDecision checkConnectionTypes(IPCheckResult result, boolean isBedrockPlayer) {
        // Check bogon IPs
        if (result.isBogon() && config.shouldBlockBogon()) {
            return BlockingDecision.block("Bogon IP address");
        }
        
        // Check Tor exit nodes
        if (result.isTor() && config.shouldBlockTor()) {
            return BlockingDecision.block("Tor exit node detected");
        }
        
        // Check VPN (Bedrock players may bypass via Floodgate setting)
        if (result.isVPN() && config.shouldBlockVPN()) {
            // A Bedrock player is let through only when both isBedrockPlayer and the matching
            // Floodgate bypass are true.
            if (!isBedrockPlayer || !config.shouldFloodgateBypassVPN()) {
                return BlockingDecision.block("VPN detected");
            }
        }
        
        // Check proxy (Bedrock players may bypass via Floodgate setting)
        if (result.isProxy() && config.shouldBlockProxy()) {
            if (!isBedrockPlayer || !config.shouldFloodgateBypassProxy()) {
                return BlockingDecision.block("Proxy detected");
            }
        }
        
        // Check datacenter (Bedrock players may bypass via Floodgate setting)
        if (result.isDatacenter() && config.shouldBlockDatacenter()) {
            if (!isBedrockPlayer || !config.shouldFloodgateBypassDatacenter()) {
                return BlockingDecision.block("Datacenter IP");
            }
        }
        
        return BlockingDecision.allow();
    }
    
    /**
     * Checks if the IP should be blocked based on risk level configuration.
     */
    private BlockingDecision checkRiskLevel(IPCheckResult result) {
        if (!config.isRiskLevelBlockingEnabled()) {
            return BlockingDecision.allow();
        }
        
        // The blocked level is compared with exact upper-case strings, so it must already be
        // normalised, for example by ConfigValidator.validateRiskLevel.
        String blockedRiskLevel = config.getBlockedRiskLevel();
        String currentRiskLevel = result.getRiskLevel();
        
        // HIGH blocks HIGH and CRITICAL. MEDIUM blocks any level except LOW and UNKNOWN. LOW
        // blocks any level except UNKNOWN.
        if (blockedRiskLevel.equals("HIGH") && (currentRiskLevel.equals("HIGH") || currentRiskLevel.equals("CRITICAL"))) {
            return BlockingDecision.block("High risk IP (" + currentRiskLevel + ")");
        } else if (blockedRiskLevel.equals("MEDIUM") && !currentRiskLevel.equals("LOW") && !currentRiskLevel.equals("UNKNOWN")) {
            return BlockingDecision.block("Medium+ risk IP (" + currentRiskLevel + ")");
        } else if (blockedRiskLevel.equals("LOW") && !currentRiskLevel.equals("UNKNOWN")) {
            return BlockingDecision.block("Risk detected (" + currentRiskLevel + ")");
        }
        
        return BlockingDecision.allow();
    }
}
