/*
 * Writes records as JSON lines to spool files in one configured directory and reads them back from
 * it. open must run first: it sets the directory through verifyConfig and creates it. enqueue
 * appends to one file that this instance opens on its first write. dequeue scans the prefixed
 * files in sorted order and returns only complete lines past the offset it last reached in each
 * file. The writer and the offset map are shared state, guarded by the synchronized enqueue,
 * dequeue and close.
 */
package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.records.Record;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spools records as JSON lines into files of one directory. Each writer appends to its own spool
 * file; a reader returns the lines written since it last read, from every spool file in name order.
 */
public class FilesystemSpooler extends RecordSpooler {
    private static final Logger logger = LoggerFactory.getLogger(FilesystemSpooler.class);
    /**
     * dequeue reads only files whose names begin with this prefix.
     */
    private static final String SPOOL_FILE_PREFIX = "mlops-spool-";
    private static final String SPOOL_FILE_SUFFIX = ".jsonl";

    /**
     * Set by verifyConfig and null until then, so enqueue and dequeue need open first.
     */
    private Path directory;
    /**
     * Null until the first enqueue and again after close, so an enqueue after close starts a new
     * file.
     */
    private BufferedWriter writer;
    // Bytes read so far from each spool file
    private final Map<Path, Long> readOffsets = new HashMap<>();

    public FilesystemSpooler(MappedConfig config) {
        super(config);
    }

    @Override
    public SpoolerType getType() {
        return SpoolerType.FILESYSTEM;
    }

    @Override
    public List<String> getRequiredConfigKeys() {
        return Collections.singletonList("MLOPS_FILESYSTEM_DIRECTORY");
    }

    @Override
    public List<String> getOptionalConfigKeys() {
        return Collections.emptyList();
    }

    @Override
    public void verifyConfig() throws DRCommonException {
        List<String> missingKeys = FindMissingConfigKeys();
        if (missingKeys.size() > 0) {
            throw new DRCommonException("Missing required configuration for: " + missingKeys.toString());
        }
        directory = Paths.get(config.getStringValue("MLOPS_FILESYSTEM_DIRECTORY"));
    }

    @Override
    public void open() throws DRCommonException {
        verifyConfig();
        try {
            // Succeeds without change when the directory already exists.
            Files.createDirectories(directory);
        } catch (IOException e) {
            throw new DRCommonException("Unable to create spool directory '" + directory + "': " + e.getMessage());
        }
    }

    @Override
    public synchronized int enqueue(Collection<Record> records) throws DRQueueException {
        List<Record> failedRecords = new ArrayList<>();
        try {
            // The spool file is created on the first write, so a reader never creates one
            if (writer == null) {
                // The UUID keeps two writers from sharing a file even when they start in the same
                // millisecond.
                Path file = directory.resolve(SPOOL_FILE_PREFIX + System.currentTimeMillis() + "-" + UUID.randomUUID() + SPOOL_FILE_SUFFIX);
                writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            for (Record record : records) {
                try {
                    // A toJson failure is logged, and that record is left out of the returned
                    // count.
                    writer.write(record.toJson());
                    writer.newLine();
                } catch (DRCommonException e) {
                    logger.error("Failed to serialize data record: " + e.getMessage());
                    failedRecords.add(record);
                }
            }
            // Flushing each batch puts whole lines into the file before enqueue returns, so a
            // reader sees them on its next call.
            writer.flush();
        } catch (IOException e) {
            // An I/O error hands back the whole batch, including any records already written
            // before the error.
            throw new DRQueueException("Failed to write to spool directory '" + directory + "': " + e.getMessage(), records);
        }
        // Example: 5 records with 1 serialization failure return 4.
        return records.size() - failedRecords.size();
    }

    @Override
    public synchronized Collection<Record> dequeue() throws DRQueueException {
        List<Record> records = new ArrayList<>();
        try (Stream<Path> files = Files.list(directory)) {
            // Sorting the paths gives name order, which is the order the files are read in.
            List<Path> spoolFiles = files.filter(f -> f.getFileName().toString().startsWith(SPOOL_FILE_PREFIX))
                                         .sorted().collect(Collectors.toList());
            for (Path file : spoolFiles) {
                // A file seen for the first time is read from byte 0.
                long offset = readOffsets.getOrDefault(file, 0L);
                try (RandomAccessFile spoolFile = new RandomAccessFile(file.toFile(), "r")) {
                    // Reads everything from the offset to the file's current end into one buffer.
                    byte[] unread = new byte[(int) (spoolFile.length() - offset)];
                    spoolFile.seek(offset);
                    spoolFile.readFully(unread);
                    // Only complete lines are read; a line still being written waits for the next call
                    int end = 0;
                    for (int i = 0; i < unread.length; i++) {
                        if (unread[i] == '\n') {
                            // Example: unread bytes A, newline, B, C give the one line A, end
                            // becomes 2, and BC stays unread for a later call.
                            String line = new String(unread, end, i - end, StandardCharsets.UTF_8);
                            end = i + 1;
                            try {
                                // A line that fails to parse is logged and skipped; the offset
                                // still moves past it, so it is never read again.
                                records.add(Record.fromJson(line));
                            } catch (DRCommonException e) {
                                logger.error("Failed to de-serialize spooled record: " + e.getMessage());
                            }
                        }
                    }
                    // The offset moves only to just past the last newline found.
                    readOffsets.put(file, offset + end);
                }
            }
        } catch (IOException e) {
            // The exception carries the records read so far; offsets of files already finished
            // stay advanced.
            throw new DRQueueException("Failed to read from spool directory '" + directory + "': " + e.getMessage(), records);
        }
        return records;
    }

    /**
     * Spooled lines are never rewritten, so there is nothing to ack.
     */
    @Override
    public void ackRecords(Collection<String> recordIdList) {
    }

    @Override
    public synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                logger.warn("Spool file closed with error: " + e.getMessage());
            }
            writer = null;
        }
    }

    @Override
    public boolean needsRetry() {
        return true;
    }
}
