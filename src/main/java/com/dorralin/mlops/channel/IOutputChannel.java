package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.exceptions.DRQueueException;

import java.util.Collection;

/**
 * Where reported records go.
 */
public interface IOutputChannel<T> {
    /**
     * @return the number of records that were sent
     */
    int enqueue(Collection<T> records) throws DRQueueException;

    /**
     * @return the largest message the channel takes, or -1 when a payload always goes as one message
     */
    int getMessageByteSizeLimit();

    /**
     * @return how many feature data rows go in one message when a payload is split; always positive
     */
    int getFeatureDataRowsInOneMessage();

    /**
     * When false, OutputChannelQueue.send drops failed records after the first attempt instead of
     * retrying them.
     */
    boolean needsRetry();

    /**
     * Called last by each queue's shutdown().
     */
    void close();
}
