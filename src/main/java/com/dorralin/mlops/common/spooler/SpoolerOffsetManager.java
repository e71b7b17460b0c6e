/*
 * Tracks which record offsets still await acknowledgement, plus a set of record ids already
 * processed. Callers register offsets with trackOffsetRecord, mark them with ackRecord, read the
 * leading run of settled entries with findNextOffsets, then call setLastCommittedOffset to drop
 * entries up to that offset. findNextExpiredOffset returns the first unacknowledged entry past its
 * deadline. isRecordProcessed, together with the periodic clearRecordsProcessed, checks whether an
 * id was seen recently. Every manager method is synchronized on the instance, so all of them share
 * one lock.
 */
package com.dorralin.mlops.common.spooler;

import com.google.gson.internal.LinkedHashTreeMap;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class SpoolerOffsetManager {
    private long lastCommittedOffset;
    private final Map<Long, OffsetMeta> ackRecords;
    private final long clearRecordTimeoutMs;
    private long lastClearRecordsProcessed;
    private int maxRetry;
    private final Set<String> recordsProcessed;

    public class OffsetMeta {
        boolean acknowledgeReceived;
        int retryCounter;
        long timestamp;
        long offset;
        String recordId;

        public OffsetMeta(long offset, String recordId){
            this.offset = offset;
            this.acknowledgeReceived = false;
            this.timestamp = System.currentTimeMillis();
            this.recordId = recordId;
            this.retryCounter = 0;
        }

        public void incRetryCounter(){
            this.retryCounter ++;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public long getOffset(){
            return offset;
        }

        public String getRecordId() {
            return recordId;
        }

        public void ack(){
            this.acknowledgeReceived = true;
        }

        /**
         * True once acked, or once retries pass the limit: with maxRetry 3, the fourth re-track
         * makes retryCounter 4 and this returns true.
         */
        public boolean isAckOrRetryExceedLimit(int maxRetry) {
            return this.acknowledgeReceived || this.retryCounter > maxRetry;
        }

        /**
         * Example: timestamp 1000 and deadline 500 give expiry once the clock passes 1500; an
         * acknowledged entry never expires.
         */
        public boolean isExpired(long ackDeadlineMs) {
            return !this.acknowledgeReceived && (this.timestamp + ackDeadlineMs < System.currentTimeMillis());
        }
    }

    public SpoolerOffsetManager(long clearRecordTimeoutMs, int maxRetry) {
        this.lastCommittedOffset = 0;
        this.lastClearRecordsProcessed = System.currentTimeMillis();
        this.clearRecordTimeoutMs = clearRecordTimeoutMs;
        this.maxRetry = maxRetry;
        this.ackRecords = new LinkedHashTreeMap<>();
        this.recordsProcessed = new HashSet<>();
    }
    
    public synchronized void setLastCommittedOffset(long lastCommittedOffset){
        this.lastCommittedOffset = lastCommittedOffset;
        // Iteration stops at the first offset above the committed one, so only a leading run of
        // entries is removed.
        Iterator<Long> it = this.ackRecords.keySet().iterator();
        while(it.hasNext()){
            long offset = it.next();
            if(offset <= lastCommittedOffset)
                it.remove();
            else
                break;
        }
    }

    public synchronized void clearRecordsProcessed() {
        // The whole id set is emptied at most once per clearRecordTimeoutMs, so duplicate
        // detection only covers roughly that window.
        if (this.lastClearRecordsProcessed + this.clearRecordTimeoutMs < System.currentTimeMillis()){
            this.recordsProcessed.clear();
            this.lastClearRecordsProcessed = System.currentTimeMillis();
        }
    }

    public synchronized LinkedList<OffsetMeta> findNextOffsets() {
        LinkedList<OffsetMeta> offsetList = new LinkedList<>();
        for(OffsetMeta offsetMeta : this.ackRecords.values()){
            // Stops at the first entry still pending, so an offset is returned only if every
            // earlier entry is settled too.
            if(offsetMeta.isAckOrRetryExceedLimit(this.maxRetry))
                offsetList.addLast(offsetMeta);
            else
                break;
        }
        return offsetList;
    }

    public synchronized OffsetMeta findNextExpiredOffset(long ackDeadlineMs) {
        for (OffsetMeta offsetMeta : this.ackRecords.values()) {
            if (offsetMeta.isExpired(ackDeadlineMs))
                return offsetMeta;
        }
        return null;
    }

    public synchronized void ackRecord(Long offset) {
        // The offset must already be tracked; an unknown offset leaves meta null and the call
        // throws.
        OffsetMeta meta = this.ackRecords.get(offset);
        meta.ack();
        this.recordsProcessed.add(meta.recordId);
    }

    public synchronized void trackOffsetRecord(long offset, String recordId){
        // Tracking the same offset again counts as a retry and restarts its deadline, keeping the
        // first record id.
        if(this.ackRecords.containsKey(offset)){
            OffsetMeta meta = this.ackRecords.get(offset);
            meta.incRetryCounter();
            meta.setTimestamp(System.currentTimeMillis());
        }else
            this.ackRecords.put(offset, new OffsetMeta(offset, recordId));
    }

    public synchronized boolean isRecordProcessed(String recordId) {
        return this.recordsProcessed.contains(recordId);
    }
}
