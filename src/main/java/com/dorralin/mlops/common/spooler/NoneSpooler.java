package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.records.Record;

import java.util.Collection;

/**
 * Takes the records and drops them, so reporting works with no output at all.
 */
public class NoneSpooler extends StdoutSpooler {

    public NoneSpooler(MappedConfig config) {
        super(config);
    }

    @Override
    public SpoolerType getType() {
        return SpoolerType.NONE;
    }

    /**
     * Counts every record as sent without serializing it. Dequeue still returns nothing, as in
     * StdoutSpooler.
     */
    @Override
    public int enqueue(Collection<Record> records) {
        return records.size();
    }
}
