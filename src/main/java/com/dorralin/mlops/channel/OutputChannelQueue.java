package com.dorralin.mlops.channel;

import com.dorralin.mlops.MLOpsStatsInternal;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.metrics.Metric;
import com.dorralin.mlops.common.records.Record;

import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns metrics into records of one data format and sends them through the output channel.
 */
public abstract class OutputChannelQueue {
    private static final Logger logger = LoggerFactory.getLogger(OutputChannelQueue.class);
    /**
     * Counts retries after the first attempt, so one metric gets at most four enqueue calls.
     */
    private static final int MAX_ENQUEUE_RETRIES = 3;

    protected final MappedConfig config;
    protected final DataFormat dataFormat;
    protected final IOutputChannel<Record> outputChannel;

    protected OutputChannelQueue(MappedConfig config, DataFormat dataFormat, IOutputChannel<Record> outputChannel) {
        this.config = config;
        this.dataFormat = dataFormat;
        this.outputChannel = outputChannel;
    }

    public abstract void submit(Metric metric) throws DRCommonException;

    public abstract boolean isMetricQueueFull();

    /**
     * Sends what is still queued, then closes the output channel.
     */
    public abstract void shutdown() throws DRCommonException;

    /**
     * Records that the channel reports as failed are sent again, a bounded number of times, when
     * the channel asks for retries; after that they are dropped.
     */
    protected void send(Metric metric) {
        // Each metric becomes exactly one record in this queue's data format.
        Collection<Record> records = Collections.singletonList(new Record(metric, dataFormat));
        // The loop ends only through a return: on success, when nothing failed, or once retries
        // are spent.
        for (int retry = 0; ; retry++) {
            try {
                MLOpsStatsInternal.getInstance().addTotalSuccessfullySpooledRecords(outputChannel.enqueue(records));
                return;
            } catch (DRQueueException e) {
                // Records missing from the failed list are counted as spooled. For example, 1 sent
                // with 1 failed adds 0.
                MLOpsStatsInternal.getInstance().addTotalSuccessfullySpooledRecords(
                        records.size() - e.getFailedRecords().size());
                // Later attempts resend only the failed records. An exception built from record
                // ids has an empty record list, so the loop ends here.
                records = e.getFailedRecords();
                if (records.isEmpty()) {
                    return;
                }
                // The retry limit is checked only after a failure. When the channel wants no
                // retry, records are dropped on the first failure.
                if (!outputChannel.needsRetry() || retry >= MAX_ENQUEUE_RETRIES) {
                    logger.error("Dropping " + records.size() + " records of " + metric + ": " + e.getMessage());
                    return;
                }
                logger.warn("Retrying " + records.size() + " records: " + e.getMessage());
            }
        }
    }
}
