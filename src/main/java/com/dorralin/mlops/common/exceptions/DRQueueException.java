package com.dorralin.mlops.common.exceptions;

import com.dorralin.mlops.common.records.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A queue operation failed; carries the records (or record ids) that were not handled so the
 * caller can retry them.
 */
public class DRQueueException extends DRCommonException {
    /**
     * Each constructor fills one list. The other list stays empty, never null.
     */
    private final List<Record> failedRecords = new ArrayList<>();
    private final List<String> failedRecordIds = new ArrayList<>();

    public DRQueueException(String message, Collection<Record> failedRecords) {
        super(message);
        this.failedRecords.addAll(failedRecords);
    }

    /**
     * The list comes first here and the message first in the other constructor; argument order
     * tells the overloads apart.
     */
    public DRQueueException(List<String> failedRecordIds, String message) {
        super(message);
        this.failedRecordIds.addAll(failedRecordIds);
    }

    /**
     * Returns the live list. Callers' changes alter this exception's contents.
     */
    public List<Record> getFailedRecords() {
        return failedRecords;
    }

    public List<String> getFailedRecordIds() {
        return failedRecordIds;
    }
}
