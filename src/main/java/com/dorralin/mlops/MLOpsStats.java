/*
 * Holds the process-wide reporting counters in one shared instance. Each counter is an AtomicLong,
 * so concurrent adds are not lost, but each getter reads one counter on its own, not a snapshot of
 * all five together. The fields are package-private, so code outside this package can only read
 * them.
 */
package com.dorralin.mlops;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The process's reporting counters; MLOpsStatsInternal writes them.
 */
public class MLOpsStats {
    /**
     * Created when the class loads, so every caller shares these counters.
     */
    private static final MLOpsStats instance = new MLOpsStats();

    final AtomicLong totalDeploymentStats = new AtomicLong();
    final AtomicLong totalRegressionPredictions = new AtomicLong();
    final AtomicLong totalClassificationPredictions = new AtomicLong();
    final AtomicLong totalBufferDrops = new AtomicLong();
    final AtomicLong totalSuccessfullySpooledRecords = new AtomicLong();

    public static MLOpsStats getInstance() {
        return instance;
    }

    public long getTotalDeploymentStats() {
        return totalDeploymentStats.get();
    }

    public long getTotalRegressionPredictions() {
        return totalRegressionPredictions.get();
    }

    public long getTotalClassificationPredictions() {
        return totalClassificationPredictions.get();
    }

    public long getTotalBufferDrops() {
        return totalBufferDrops.get();
    }

    public long getTotalSuccessfullySpooledRecords() {
        return totalSuccessfullySpooledRecords.get();
    }
}
