/*
 * Shared base for the spoolers. It holds the config, reads once whether dequeued records must be
 * acked, and keeps a concurrent map of dequeued records awaiting ack that subclasses fill and
 * drain. Subclasses supply their config keys and the open, enqueue, dequeue, ackRecords and close
 * steps. Their verifyConfig can use FindMissingConfigKeys to check the required keys.
 */
package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.channel.IOutputChannel;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.records.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the spoolers: a channel that records are enqueued to and, on the consumer side, dequeued
 * and acked from.
 */
public abstract class RecordSpooler implements IOutputChannel<Record> {
    private static final int DEFAULT_FEATURE_DATA_ROWS_IN_ONE_MESSAGE = 10000;

    /**
     * PubSubSpooler builds a publisher for ENQUEUE, a subscriber for DEQUEUE, and both for
     * ENQUEUE_DEQUEUE.
     */
    public enum Action { ENQUEUE, DEQUEUE, ENQUEUE_DEQUEUE }

    protected MappedConfig config;
    /**
     * Read from MLOPS_SPOOLER_DEQUEUE_ACK_RECORDS at construction; false when unset.
     */
    protected boolean enableDequeueAckRecord;
    // Dequeued records waiting for an ack, by record id, with what the spooler needs to ack them
    protected Map<String, Object> recordsPendingAck = new ConcurrentHashMap<>();

    public RecordSpooler(MappedConfig config) {
        this.config = config;
        this.enableDequeueAckRecord = config.getValueWithDefault("MLOPS_SPOOLER_DEQUEUE_ACK_RECORDS", false);
    }

    public void addPendingRecord(String recordId, Object message) {
        // A second call with the same id replaces the earlier entry.
        recordsPendingAck.put(recordId, message);
    }

    /**
     * @return the required config keys that have no value
     */
    public List<String> FindMissingConfigKeys() {
        List<String> missingKeys = new ArrayList<>();
        for (String key : getRequiredConfigKeys()) {
            // A key counts as missing when the config returns null for it.
            if (config.getValueWithDefault(key, null) == null) {
                missingKeys.add(key);
            }
        }
        return missingKeys;
    }

    @Override
    public int getMessageByteSizeLimit() {
        // PubSubSpooler overrides this with its own message limit.
        return -1;
    }

    @Override
    public int getFeatureDataRowsInOneMessage() {
        // 10000 unless MLOPS_FEATURE_DATA_ROWS_IN_ONE_MESSAGE is set.
        return config.getValueWithDefault("MLOPS_FEATURE_DATA_ROWS_IN_ONE_MESSAGE", DEFAULT_FEATURE_DATA_ROWS_IN_ONE_MESSAGE);
    }

    public abstract SpoolerType getType();

    public abstract List<String> getRequiredConfigKeys();

    public abstract List<String> getOptionalConfigKeys();

    public abstract void verifyConfig() throws DRCommonException;

    public abstract void open() throws DRCommonException;

    @Override
    public abstract void close();

    @Override
    public abstract int enqueue(Collection<Record> records) throws DRQueueException;

    public abstract Collection<Record> dequeue() throws DRQueueException;

    public abstract void ackRecords(Collection<String> recordIdList) throws DRQueueException;

    @Override
    public abstract boolean needsRetry();
}
