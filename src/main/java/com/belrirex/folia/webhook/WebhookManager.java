/*
 * Sends Discord webhook notifications for player access checks, moderation actions and plugin
 * updates. The public send methods check a volatile shutdown flag and config toggles, wrap their
 * arguments in a WebhookPayload and enqueue it. The queue hands each payload to processPayload,
 * which waits on the shared rate limiter, builds JSON through the embed builder, and posts it
 * either once or through the retry loop. sendWebhookRequest records each answered request in the
 * rate limiter and passes 429 Retry-After values back to it. Update notices skip the queue, the
 * limiter and retries, and are posted from an async scheduler task with hand-built JSON.
 */
package com.belrirex.folia.webhook;

import com.belrirex.folia.BelriRexPlugin;
import com.belrirex.folia.api.IPCheckResult;
import com.belrirex.folia.config.ConfigManager;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/** Manages webhook queue, rate limiting, retry, and delivery. */
public class WebhookManager {
	/**
	 * Must match the whole string: https scheme, the discord.com webhooks path, a numeric segment,
	 * then a segment of word characters or hyphens; any query string or trailing slash fails the
	 * match.
	 */
	private static final Pattern DISCORD_WEBHOOK_PATTERN = Pattern.compile("^https://discord\\.com/api/webhooks/\\d+/[\\w-]+$");
	
	private final BelriRexPlugin plugin;
	private final Logger logger;
	private final WebhookQueue queue;
	private final WebhookRateLimiter rateLimiter;
	private final WebhookRetryHandler retryHandler;
	private final WebhookEmbedBuilder embedBuilder;
	
	/**
	 * Written by shutdown and read by the send methods on other threads, so it is volatile to make
	 * the write visible to those threads.
	 */
	private volatile boolean shuttingDown = false;
	
	/**
	 * The limiter, retry handler and embed builder are built before queue.start because
	 * processPayload uses all three as soon as the queue starts.
	 */
	public WebhookManager(BelriRexPlugin plugin) {
		this.plugin = plugin;
		this.logger = plugin.getLogger();
		
		ConfigManager config = plugin.getConfigManager();
		
		// Initialize rate limiter
		this.rateLimiter = new WebhookRateLimiter(
			config.getWebhookRateLimitPerSecond(),
			config.getWebhookRateLimitBurst()
		);
		
		// Initialize retry handler
		this.retryHandler = new WebhookRetryHandler(
			config.getWebhookRetryMaxAttempts(),
			config.getWebhookRetryInitialDelay(),
			config.getWebhookRetryMaxDelay(),
			config.getWebhookRetryMultiplier()
		);
		
		// Initialize embed builder
		this.embedBuilder = new WebhookEmbedBuilder(config);
		
		// Initialize queue
		this.queue = new WebhookQueue(
			config.getWebhookQueueSize(),
			logger,
			config.shouldLogWebhookFailures()
		);
		
		// Start queue processor
		queue.start(this::processPayload);
		
		// Validate webhook URL on startup
		if (config.shouldValidateWebhookUrlOnStartup() && config.isWebhookEnabled()) {
			// Runs on the constructing thread and can block it for up to the 5000 ms connect and
			// 5000 ms read timeouts of the GET.
			validateWebhookUrl();
		}
	}
	
	/**
	 * Failures here only log a warning; they never disable sending, so a URL that fails the check
	 * is still used later.
	 */
	private void validateWebhookUrl() {
		String webhookUrl = plugin.getConfigManager().getWebhookUrl();
		if (webhookUrl == null || webhookUrl.isEmpty()) {
			logger.warning("[Webhook] No webhook URL configured");
			return;
		}
		
		if (!DISCORD_WEBHOOK_PATTERN.matcher(webhookUrl).matches()) {
			logger.warning("[Webhook] Invalid Discord webhook URL format");
			return;
		}
		
		try {
			URL url = new URL(webhookUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			
			int responseCode = conn.getResponseCode();
			// Only status 200 counts as validated; any other status, including other 2xx codes, is
			// logged as a failure.
			if (responseCode == 200) {
				logger.info("[Webhook] Discord webhook URL validated successfully");
			} else {
				logger.warning("[Webhook] Discord webhook validation failed with status: " + responseCode);
			}
			
			conn.disconnect();
		} catch (Exception e) {
			logger.warning("[Webhook] Failed to validate webhook URL: " + e.getMessage());
		}
	}
	
	/**
	 * The send methods do not post anything: they enqueue, and delivery happens later when the
	 * queue calls processPayload. These four also need their per-event config toggle, unlike the
	 * moderation methods below.
	 */
	public void sendDeniedWebhook(String playerName, String uuid, String ipAddress, IPCheckResult result) {
		if (shuttingDown || !plugin.getConfigManager().isWebhookEnabled() || !plugin.getConfigManager().shouldWebhookOnDenied()) {
			return;
		}
		
		WebhookPayload payload = new WebhookPayload(WebhookPayload.EventType.DENIED, playerName, uuid, ipAddress, result);
		queue.enqueue(payload);
	}
	
	public void sendAcceptedWebhook(String playerName, String uuid, String ipAddress, IPCheckResult result) {
		if (shuttingDown || !plugin.getConfigManager().isWebhookEnabled() || !plugin.getConfigManager().shouldWebhookOnAccepted()) {
			return;
		}
		
		WebhookPayload payload = new WebhookPayload(WebhookPayload.EventType.ACCEPTED, playerName, uuid, ipAddress, result);
		queue.enqueue(payload);
	}
	
	public void sendWhitelistedWebhook(String playerName, String uuid, String ipAddress) {
		if (shuttingDown || !plugin.getConfigManager().isWebhookEnabled() || !plugin.getConfigManager().shouldWebhookOnWhitelisted()) {
			return;
		}
		
		WebhookPayload payload = new WebhookPayload(WebhookPayload.EventType.WHITELISTED, playerName, uuid, ipAddress);
		queue.enqueue(payload);
	}
	
	public void sendErrorWebhook(String playerName, String uuid, String ipAddress, String error) {
		if (shuttingDown || !plugin.getConfigManager().isWebhookEnabled() || !plugin.getConfigManager().shouldWebhookOnError()) {
			return;
		}
		
		WebhookPayload payload = new WebhookPayload(WebhookPayload.EventType.ERROR, playerName, uuid, ipAddress, error);
		queue.enqueue(payload);
	}

	/**
	 * Does not use the queue, rate limiter or retry handler, so one failed POST is only logged.
	 */
	public void sendUpdateWebhook(String currentVersion, String newVersion, String changelog, String downloadUrl) {
		if (shuttingDown || !plugin.getConfigManager().isWebhookEnabled()) {
			return;
		}

		// A 450-character changelog becomes its first 300 characters plus "...", 303 in all; null
		// or empty gives the placeholder text.
		String changelogSummary = changelog != null && !changelog.isEmpty() 
			? (changelog.length() > 300 ? changelog.substring(0, 300) + "..." : changelog)
			: "No changelog available.";

		// The doubled backslashes put JSON escape sequences into the string. Backslashes in the
		// changelog are escaped first so that the backslashes added for quotes and line breaks are
		// not doubled again.
		String description = "**Current:** v" + currentVersion + "\\n**Latest:** v" + newVersion + "\\n\\n" +
							"**Changelog:**\\n" + changelogSummary.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n") + 
							"\\n\\n[Download from Modrinth](" + downloadUrl + ")";

		// The URL is read inside the task, so the config value at run time is used, and it is not
		// checked against the Discord pattern.
		Bukkit.getAsyncScheduler().runNow(plugin, task -> {
			try {
				String webhookUrl = plugin.getConfigManager().getWebhookUrl();
				if (webhookUrl == null || webhookUrl.isEmpty()) {
					return;
				}

				String json = "{" +
					"\"embeds\":[{" +
					"\"title\":\"BelriRex Update Available\"," +
					"\"description\":\"" + description + "\"," +
					"\"color\":5793266," +
					"\"footer\":{\"text\":\"BelriRex Auto-Updater\"}" +
					"}]" +
					"}";

				HttpURLConnection conn = (HttpURLConnection) new URL(webhookUrl).openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setRequestProperty("User-Agent", "BelriRex-Webhook/1.0");
				
				try (OutputStream os = conn.getOutputStream()) {
					os.write(json.getBytes("UTF-8"));
				}
				
				// Reading the status makes the request complete; the code itself is ignored, so a
				// rejected post goes unreported.
				conn.getResponseCode();
				conn.disconnect();
			} catch (Exception e) {
				plugin.getLogger().warning("[Webhook] Failed to send update notification: " + e.getMessage());
			}
		});
	}
	
	/**
	 * Called by the queue for each dequeued payload. The retry toggle is read per payload, so a
	 * config change applies to the next one.
	 */
	private void processPayload(WebhookPayload payload) {
		ConfigManager config = plugin.getConfigManager();
		
		// Wait for rate limit slot
		waitForRateLimit();
		
		// Build JSON payload
		JsonObject webhookPayload = embedBuilder.buildPayload(payload);
		String payloadJson = webhookPayload.toString();
		
		// Send with retry if enabled
		if (config.isWebhookRetryEnabled()) {
			sendWithRetry(payloadJson, config);
		} else {
			sendWebhookRequest(payloadJson, config);
		}
	}
	
	/**
	 * When the limiter reports a zero or negative delay the loop checks again at once without
	 * sleeping. On interrupt it restores the flag and returns without a slot, and the caller still
	 * sends.
	 */
	private void waitForRateLimit() {
		while (!rateLimiter.canMakeRequest()) {
			long delay = rateLimiter.getDelayUntilNextRequest();
			if (delay > 0) {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}
	
	/**
	 * The loop ends only on a 2xx status, when retryHandler.shouldRetry refuses, or when a sleep
	 * between retries is interrupted. An exception thrown by sendWebhookRequest is retried with
	 * status 0 passed to shouldRetry.
	 */
	private void sendWithRetry(String payloadJson, ConfigManager config) {
		// Counts retries already made; it goes to shouldRetry and calculateDelay and grows only
		// after the sleep and rate-limit wait succeed.
		int attempt = 0;
		long retryAfterMs = -1;
		
		while (true) {
			try {
				// A missing URL yields -1, which is not 2xx and so is judged by shouldRetry like
				// any failing status.
				int responseCode = sendWebhookRequest(payloadJson, config);
				
				// Check for success
				if (responseCode >= 200 && responseCode < 300) {
					return;
				}
				
				// Check if we should retry
				if (!retryHandler.shouldRetry(attempt, responseCode)) {
					if (config.shouldLogWebhookFailures()) {
						logger.warning("[Webhook] Request failed with status " + responseCode + ": " + retryHandler.getFailureReason(responseCode));
					}
					return;
				}
				
				// Log retry attempt
				if (config.shouldLogWebhookRetries()) {
					logger.warning("[Webhook] Retry attempt " + (attempt + 1) + " after status " + responseCode);
				}
				
				// Calculate delay
				long delay = retryHandler.calculateDelay(attempt, retryAfterMs);
				// An interrupt during this sleep (queue shutdown) restores the flag and ends the loop.
				Thread.sleep(delay);
				
				// Wait for rate limit before retry
				waitForRateLimit();
				
				attempt++;
				retryAfterMs = -1;
				
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			} catch (Exception e) {
				// Failures inside sendWebhookRequest, including interrupts during I/O, arrive here
				// wrapped in RuntimeException, so status 0 stands for "no response".
				if (!retryHandler.shouldRetry(attempt, 0)) {
					if (config.shouldLogWebhookFailures()) {
						logger.warning("[Webhook] All retry attempts failed: " + e.getMessage());
					}
					return;
				}
				
				if (config.shouldLogWebhookRetries()) {
					logger.warning("[Webhook] Retry attempt " + (attempt + 1) + " after error: " + e.getMessage());
				}
				
				try {
					long delay = retryHandler.calculateDelay(attempt, -1);
					Thread.sleep(delay);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					return;
				}
				
				waitForRateLimit();
				attempt++;
			}
		}
	}
	
	/**
	 * Returns -1 when no URL is set, otherwise the HTTP status; any other failure is logged and
	 * rethrown as RuntimeException. On the non-retry path that exception leaves processPayload.
	 */
	private int sendWebhookRequest(String payloadJson, ConfigManager config) {
		try {
			String webhookUrl = config.getWebhookUrl();
			if (webhookUrl == null || webhookUrl.isEmpty()) {
				return -1;
			}
			
			URL url = new URL(webhookUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("User-Agent", "BelriRex-Webhook/1.3.8");
			conn.setDoOutput(true);
			// The same config value, in milliseconds, bounds both connecting and reading.
			conn.setConnectTimeout(config.getWebhookTimeout());
			conn.setReadTimeout(config.getWebhookTimeout());
			
			// Write payload
			try (OutputStream os = conn.getOutputStream()) {
				byte[] input = payloadJson.getBytes(StandardCharsets.UTF_8);
				os.write(input, 0, input.length);
			}
			
			int responseCode = conn.getResponseCode();
			// Counted only after a status arrives, so requests that throw before a response do not
			// use up a limiter slot.
			rateLimiter.recordRequest();
			
			// Check for rate limit response
			if (responseCode == 429) {
				String retryAfter = conn.getHeaderField("Retry-After");
				if (retryAfter != null) {
					try {
						// Retry-After is taken as whole seconds: "2" becomes 2000 ms. A fractional
						// value such as "1.5" fails to parse and leaves no wait set in the
						// limiter.
						long waitTime = Long.parseLong(retryAfter) * 1000;
						rateLimiter.setRetryAfter(waitTime);
					} catch (NumberFormatException e) {
						// Ignore parse errors
					}
				}
			}
			
			conn.disconnect();
			return responseCode;
			
		} catch (Exception e) {
			if (config.shouldLogWebhookFailures()) {
				logger.warning("[Webhook] Failed to send webhook: " + e.getMessage());
			}
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The moderation methods check only the global enable flag, with no per-event toggle.
	 */
	public void sendBanWebhook(String playerName, String uuid, String reason, String issuer, boolean temporary, long expiresAt) {
		if (shuttingDown || !plugin.getConfigManager().isWebhookEnabled()) return;
		
		WebhookPayload payload = new WebhookPayload(
			WebhookPayload.EventType.BAN, playerName, uuid, reason, issuer, temporary, expiresAt
		);
		queue.enqueue(payload);
	}
	
	public void sendUnbanWebhook(String playerName, String uuid, String reason, String issuer) {
		if (shuttingDown || !plugin.getConfigManager().isWebhookEnabled()) return;
		
		WebhookPayload payload = new WebhookPayload(
			WebhookPayload.EventType.UNBAN, playerName, uuid, reason, issuer, false, 0
		);
		queue.enqueue(payload);
	}
	
	public void sendMuteWebhook(String playerName, String uuid, String reason, String issuer, boolean temporary, long expiresAt) {
		if (shuttingDown || !plugin.getConfigManager().isWebhookEnabled()) return;
		
		WebhookPayload payload = new WebhookPayload(
			WebhookPayload.EventType.MUTE, playerName, uuid, reason, issuer, temporary, expiresAt, 0
		);
		queue.enqueue(payload);
	}
	
	public void sendKickWebhook(String playerName, String uuid, String reason, String issuer) {
		if (shuttingDown || !plugin.getConfigManager().isWebhookEnabled()) return;
		
		WebhookPayload payload = new WebhookPayload(
			WebhookPayload.EventType.KICK, playerName, uuid, reason, issuer, false, 0
		);
		queue.enqueue(payload);
	}
	
	public void sendWarnWebhook(String playerName, String uuid, String reason, String issuer, int warningCount) {
		if (shuttingDown || !plugin.getConfigManager().isWebhookEnabled()) return;
		
		WebhookPayload payload = new WebhookPayload(
			WebhookPayload.EventType.WARN, playerName, uuid, reason, issuer, warningCount
		);
		queue.enqueue(payload);
	}
	
	/**
	 * Has no uuid argument and passes the reporter and reported names where the other methods pass
	 * name and uuid.
	 */
	public void sendReportWebhook(String reporterName, String reportedName, String reason) {
		if (shuttingDown || !plugin.getConfigManager().isWebhookEnabled()) return;
		
		WebhookPayload payload = new WebhookPayload(
			WebhookPayload.EventType.REPORT, reporterName, reportedName, reason, true
		);
		queue.enqueue(payload);
	}
	
	/**
	 * The flag is set first so that sends racing with shutdown are dropped rather than enqueued.
	 * Update tasks already handed to the async scheduler are not covered by the queue shutdown.
	 */
	public void shutdown() {
		shuttingDown = true;
		queue.shutdown(5000);
		logger.info("[Webhook] Webhook manager shut down");
	}
}
