/*
 * An output-only spooler with no config keys and no setup. enqueue counts only the records that
 * serialize, and close flushes standard output. needsRetry is false because nothing is kept to
 * send again. NoneSpooler builds on it and replaces enqueue, so that every record is counted and
 * nothing is printed.
 */
package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Prints each record's JSON on its own line to standard output. Nothing can be dequeued.
 */
public class StdoutSpooler extends RecordSpooler {

    public StdoutSpooler(MappedConfig config) {
        super(config);
    }

    @Override
    public SpoolerType getType() {
        return SpoolerType.STDOUT;
    }

    @Override
    public List<String> getRequiredConfigKeys() {
        return Collections.emptyList();
    }

    @Override
    public List<String> getOptionalConfigKeys() {
        return Collections.emptyList();
    }

    @Override
    public void verifyConfig() {
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
        // Flushes what println buffered; System.out itself stays open.
        System.out.flush();
    }

    @Override
    public int enqueue(Collection<Record> records) {
        int numRecords = 0;
        for (Record record : records) {
            try {
                System.out.println(record.toJson());
                numRecords++;
            } catch (DRCommonException e) {
                // A record that can't be serialized is skipped and not counted
            }
        }
        // Example: 3 records with one toJson failure print 2 lines and return 2.
        return numRecords;
    }

    @Override
    public Collection<Record> dequeue() {
        return Collections.emptyList();
    }

    @Override
    public void ackRecords(Collection<String> recordIdList) {
    }

    @Override
    public boolean needsRetry() {
        // Printed records are not kept, so they cannot be sent again.
        return false;
    }
}
