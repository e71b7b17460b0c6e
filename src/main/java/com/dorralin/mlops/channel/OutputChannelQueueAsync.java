/*
 * Runs the shared send(), retries included, on one daemon thread, one task per submitted metric
 * and in submission order. A running byte estimate rises on submit and falls as each task ends,
 * and isMetricQueueFull compares it with the configured limit; shutdown() lets queued tasks finish
 * before it closes the channel.
 */
package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.metrics.Metric;
import com.dorralin.mlops.common.records.Record;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands each metric to one background thread that sends it. The queue is full when the estimated
 * sizes of the queued metrics reach MLOPS_REPORT_QUEUE_MAX_SIZE bytes.
 */
public class OutputChannelQueueAsync extends OutputChannelQueue {
    private static final int DEFAULT_REPORT_QUEUE_MAX_SIZE = 100 * 1024 * 1024;

    private final long maxQueueSize;
    private final AtomicLong queuedSize = new AtomicLong();
    /**
     * A daemon thread does not hold the JVM open, so metrics still queued at exit are sent only if
     * shutdown() runs.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mlops-report-queue");
        thread.setDaemon(true);
        return thread;
    });

    public OutputChannelQueueAsync(MappedConfig config, DataFormat dataFormat, IOutputChannel<Record> outputChannel) {
        super(config, dataFormat, outputChannel);
        // Falls back to the 100 MiB default when the key is unset or unknown to the config.
        maxQueueSize = config.getValueWithDefault("MLOPS_REPORT_QUEUE_MAX_SIZE", DEFAULT_REPORT_QUEUE_MAX_SIZE);
    }

    @Override
    public void submit(Metric metric) {
        // Added before the task is queued so the full check sees it at once; the finally block
        // removes it even when send throws.
        queuedSize.addAndGet(metric.getEstimateSize());
        sender.execute(() -> {
            try {
                send(metric);
            } finally {
                queuedSize.addAndGet(-metric.getEstimateSize());
            }
        });
    }

    @Override
    public boolean isMetricQueueFull() {
        return queuedSize.get() >= maxQueueSize;
    }

    @Override
    public void shutdown() throws DRCommonException {
        sender.shutdown();
        try {
            // Waits with no time limit; after sender.shutdown() any further submit throws
            // RejectedExecutionException.
            sender.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DRCommonException("Interrupted while sending the queued metrics");
        }
        outputChannel.close();
    }
}
