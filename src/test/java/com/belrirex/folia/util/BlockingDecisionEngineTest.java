/*
 * Tests the blocking rules on parsed API answers. Each test enables a host only for its
 * configuration, builds a BlockingDecisionEngine on its config manager, and changes settings with
 * config.set between evaluations. The assertions rely on the engine reading the live configuration
 * at each call. Answers are written as short JSON that Gson turns into IPCheckResult, and only the
 * returned reason is compared.
 */
package com.belrirex.folia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belrirex.folia.api.IPCheckResult;
import com.google.gson.Gson;
import host.ConsoleHost;
import java.io.File;
import java.util.List;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockingDecisionEngineTest {
    @TempDir File dir;
    private ConsoleHost host;
    private FileConfiguration config;
    private BlockingDecisionEngine engine;

    @BeforeEach
    void enable() {
        // A fresh host for each test means config changes never carry over between tests.
        host = new ConsoleHost(dir);
        host.config("auto-update.enabled", false);
        host.enable();
        config = host.plugin().getConfig();
        engine = new BlockingDecisionEngine(host.plugin().getConfigManager());
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    /** An API answer as the client reads it, e.g. {"vpn":true}. */
    private static IPCheckResult ip(String json) {
        // Gson's fromJson on a string parses leniently, so unquoted names and single-quoted
        // strings such as {vpn:true} are accepted.
        return new Gson().fromJson(json, IPCheckResult.class);
    }

    /** The block reason, "" when allowed. */
    private String reason(String json, boolean bedrock) {
        // The second argument marks a Bedrock (Floodgate) player, which is what the bypass
        // settings act on.
        return engine.evaluate(ip(json), bedrock).getReason();
    }

    @Test
    void connectionTypes() {
        assertEquals("VPN detected", reason("{vpn:true}", false));
        assertEquals("Proxy detected", reason("{proxy:true}", false));
        assertEquals("Tor exit node detected", reason("{tor:true}", false));
        assertEquals("Bogon IP address", reason("{bogon:true}", false));
        // Datacenter and mobile connections are allowed by default, and datacenter can be switched
        // on separately.
        assertEquals("", reason("{datacenter:true}", false), "datacenter off by default");
        assertEquals("", reason("{mobile:true}", false));
        config.set("block-datacenter", true);
        assertEquals("Datacenter IP", reason("{datacenter:true}", false));
        config.set("block-vpn", false);
        assertEquals("", reason("{vpn:true}", false));
        // A null answer yields no block reason.
        assertEquals("", engine.evaluate(null).getReason());
    }

    @Test
    void floodgateBypasses() {
        config.set("block-datacenter", true);
        // For Bedrock players, proxy and datacenter checks are bypassed by default, but VPN and
        // Tor are not. Each bypass can be flipped on its own.
        assertEquals("", reason("{proxy:true}", true));
        assertEquals("", reason("{datacenter:true}", true));
        assertEquals("VPN detected", reason("{vpn:true}", true), "no VPN bypass by default");
        assertEquals("Tor exit node detected", reason("{tor:true}", true));
        config.set("compatibility.floodgate.bypass-vpn-check", true);
        config.set("compatibility.floodgate.bypass-proxy-check", false);
        assertEquals("", reason("{vpn:true}", true));
        assertEquals("Proxy detected", reason("{proxy:true}", true));
    }

    @Test
    void geoModes() {
        String china = "{country:'China',country_code:'CN',vpn:true}";
        assertEquals("VPN detected", reason(china, false), "geo-blocking off by default");
        config.set("geo-blocking.enabled", true);
        config.set("geo-blocking.countries", List.of("cn", "RU"));
        // Geo-blocking is checked before the VPN flag, so the country reason wins. Codes match
        // regardless of case: "cn" blocks "CN".
        assertEquals("Country blocked (China)", reason(china, false), "geo comes first, case-insensitive");
        assertEquals("", reason("{country_code:'US'}", false));
        config.set("geo-blocking.mode", "whitelist");
        // Whitelist mode blocks any country not listed. A code of 'Unknown' still passes, and an
        // empty list blocks nothing.
        assertEquals("Country not whitelisted (France)", reason("{country:'France',country_code:'FR'}", false));
        assertEquals("", reason("{country_code:'ru'}", false));
        assertEquals("", reason("{country_code:'Unknown'}", false));
        config.set("geo-blocking.countries", List.of());
        assertEquals("", reason("{country_code:'FR'}", false));
    }

    @Test
    void riskLevels() {
        assertEquals("", reason("{risk_level:'CRITICAL'}", false), "risk blocking off by default");
        config.set("enable-risk-level-blocking", true);
        // The default threshold is HIGH, so CRITICAL and HIGH are blocked and MEDIUM passes.
        // Lowering the threshold admits lower levels, and the reason text names the threshold's
        // wording.
        assertEquals("High risk IP (CRITICAL)", reason("{risk_level:'CRITICAL'}", false));
        assertEquals("High risk IP (HIGH)", reason("{risk_level:'HIGH'}", false));
        assertEquals("", reason("{risk_level:'MEDIUM'}", false));
        config.set("blocked-risk-level", "MEDIUM");
        assertEquals("Medium+ risk IP (MEDIUM)", reason("{risk_level:'MEDIUM'}", false));
        assertEquals("", reason("{risk_level:'LOW'}", false));
        config.set("blocked-risk-level", "LOW");
        assertEquals("Risk detected (LOW)", reason("{risk_level:'LOW'}", false));
        // Even at the LOW threshold, an answer without a level passes.
        assertEquals("", reason("{}", false), "a missing level is UNKNOWN");
    }
}
