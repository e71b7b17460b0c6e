/*
 * Calls the shared send() directly from submit, so it returns only once the record was enqueued,
 * retried or dropped; since nothing is held back, the queue never reports full and shutdown() only
 * closes the channel.
 */
package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.metrics.Metric;
import com.dorralin.mlops.common.records.Record;

/**
 * Sends each metric at once, in the caller's thread.
 */
public class OutputChannelQueueSync extends OutputChannelQueue {

    public OutputChannelQueueSync(MappedConfig config, DataFormat dataFormat, IOutputChannel<Record> outputChannel) {
        super(config, dataFormat, outputChannel);
    }

    @Override
    public void submit(Metric metric) {
        send(metric);
    }

    @Override
    public boolean isMetricQueueFull() {
        return false;
    }

    @Override
    public void shutdown() {
        outputChannel.close();
    }
}
