package com.belrirex.folia.webhook;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Bounded webhook queue with one processing thread. Payloads are handed to the processor one at
 * a time, in the order they were enqueued.
 */
public class WebhookQueue {
    private final BlockingQueue<WebhookPayload> queue;
    private final Logger logger;
    private final boolean logFailures;

    /** False once shutdown starts; enqueue then refuses new payloads. */
    private volatile boolean accepting = true;
    /** Set when the shutdown timeout runs out; the thread then stops without draining. */
    private volatile boolean abandoned = false;
    private Thread worker;

    public WebhookQueue(int maxSize, Logger logger, boolean logFailures) {
        // maxSize is the queue capacity. LinkedBlockingQueue rejects a capacity below 1 with
        // IllegalArgumentException.
        this.queue = new LinkedBlockingQueue<>(maxSize);
        this.logger = logger;
        this.logFailures = logFailures;
    }

    /**
     * Starts the processing thread. An exception thrown by the processor is logged (when
     * log-failures is on) and the thread goes on with the next payload.
     */
    public synchronized void start(Consumer<WebhookPayload> processor) {
        // A second start does nothing, so there is never more than one processing thread.
        if (worker != null) {
            return;
        }
        worker = new Thread(() -> {
            // After shutdown starts, the loop keeps going until the queue is empty.
            while (!abandoned && (accepting || !queue.isEmpty())) {
                WebhookPayload payload;
                try {
                    // A timed poll instead of take lets the loop re-check accepting and abandoned
                    // at least every 200 ms.
                    payload = queue.poll(200, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // shutdown sets abandoned before it interrupts, so that interrupt ends the
                    // loop. Any other interrupt is ignored.
                    if (abandoned) {
                        break;
                    }
                    continue;
                }
                if (payload == null) {
                    continue;
                }
                try {
                    processor.accept(payload);
                } catch (Exception e) {
                    if (logFailures) {
                        logger.warning("[Webhook] Failed to process " + payload.getType() + " webhook: " + e.getMessage());
                    }
                }
            }
        }, "BelriRex-Webhook-Queue");
        // A daemon thread does not keep the JVM running if shutdown is never called.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Adds a payload to the queue. Returns false, dropping the payload, when the queue is full or
     * shutting down.
     */
    public boolean enqueue(WebhookPayload payload) {
        // The volatile flag is read before offer. A payload offered just as shutdown starts can
        // still be queued, and the loop then drains it.
        if (!accepting) {
            return false;
        }
        if (!queue.offer(payload)) {
            if (logFailures) {
                logger.warning("[Webhook] Queue full, dropped " + payload.getType() + " webhook");
            }
            return false;
        }
        return true;
    }

    /**
     * Stops intake and waits up to timeoutMs for the thread to deliver what is queued. Whatever
     * is still queued after the timeout is dropped and counted in the log.
     */
    public void shutdown(long timeoutMs) {
        // Cleared first so the loop ends once the queue is empty, letting the join below return
        // before the timeout.
        accepting = false;
        Thread thread;
        // worker is read under the same lock start writes it with.
        synchronized (this) {
            thread = worker;
        }
        if (thread == null) {
            return;
        }
        try {
            thread.join(timeoutMs);
        } catch (InterruptedException e) {
            // Restores the caller's interrupt flag. The thread is then usually still alive and
            // gets abandoned below.
            Thread.currentThread().interrupt();
        }
        if (thread.isAlive()) {
            // Must precede the interrupt so the interrupted poll sees it and breaks.
            abandoned = true;
            thread.interrupt();
            // A payload being processed at this moment has already left the queue and is not
            // counted.
            int dropped = queue.size();
            queue.clear();
            logger.warning("[Webhook] Queue shutdown timed out, dropped " + dropped + " queued webhook(s)");
        }
    }
}
