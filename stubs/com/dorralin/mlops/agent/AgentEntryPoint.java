package com.dorralin.mlops.agent;

import com.dorralin.mlops.common.client.MLOpsHttpClient;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.FilesystemSpooler;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the MLOps agent, the separate program that MLOps.agent() loads by reflection: it
 * reads the records from the spool directory and, unless --dry-run, posts each one's JSON to the
 * MLOps service. Only the members MLOps calls.
 */
public class AgentEntryPoint {
    private static final Logger logger = LoggerFactory.getLogger(AgentEntryPoint.class);

    private final AtomicInteger numRecordsProcessed = new AtomicInteger();
    private volatile boolean running;
    private Thread thread;

    public void startAgentCmd(String[] args) throws DRCommonException {
        List<String> argList = Arrays.asList(args);
        String url = argList.get(argList.indexOf("--mlops-url") + 1);
        String token = argList.get(argList.indexOf("--api-token") + 1);
        boolean dryRun = argList.contains("--dry-run");
        MappedConfig config = new MappedConfig();
        config.setValue("MLOPS_FILESYSTEM_DIRECTORY", argList.get(argList.indexOf("--spool-dir") + 1));
        config.setValue("MLOPS_SPOOLER_ACTION", "DEQUEUE");
        FilesystemSpooler spooler = new FilesystemSpooler(config);
        spooler.open();
        MLOpsHttpClient client = new MLOpsHttpClient.Builder().build();
        running = true;
        thread = new Thread(() -> {
            while (running) {
                try {
                    for (Record record : spooler.dequeue()) {
                        if (!dryRun) {
                            client.post(url, record.toJson(), token);
                        }
                        numRecordsProcessed.incrementAndGet();
                    }
                } catch (DRCommonException e) {
                    logger.error("Agent failed to process records: " + e.getMessage());
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    running = false;
                }
            }
            spooler.close();
        });
        thread.setDaemon(true);
        thread.start();
    }

    public Boolean isActive() {
        return thread != null && thread.isAlive();
    }

    public Integer getNumRecordsProcessed() {
        return numRecordsProcessed.get();
    }

    public void shutdown() {
        running = false;
    }
}
