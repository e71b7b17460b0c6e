/*
 * Adds to and clears the shared MLOpsStats counters through their atomic operations, so threads
 * may call it without locking.
 */
package com.dorralin.mlops;

/**
 * Writes the counters that MLOpsStats reads.
 */
public class MLOpsStatsInternal {
    private static final MLOpsStatsInternal instance = new MLOpsStatsInternal();
    /**
     * Bound to the MLOpsStats singleton, the same object whose getters read the counters.
     */
    private final MLOpsStats stats = MLOpsStats.getInstance();

    public static MLOpsStatsInternal getInstance() {
        return instance;
    }

    public void addTotalDeploymentStats(long numPredictions) {
        stats.totalDeploymentStats.addAndGet(numPredictions);
    }

    public void addTotalRegressionPredictions(int numPredictions) {
        stats.totalRegressionPredictions.addAndGet(numPredictions);
    }

    public void addTotalClassificationPredictions(int numPredictions) {
        stats.totalClassificationPredictions.addAndGet(numPredictions);
    }

    public void incTotalBufferDrops() {
        stats.totalBufferDrops.incrementAndGet();
    }

    /**
     * OutputChannelQueue.send passes the count enqueue returns, or after a failure the records
     * sent minus those reported failed; one record that fails adds 1 - 1 = 0.
     */
    public void addTotalSuccessfullySpooledRecords(int numRecords) {
        stats.totalSuccessfullySpooledRecords.addAndGet(numRecords);
    }

    /**
     * The counters are zeroed one after another, so a reader running meanwhile may see some
     * cleared and others not.
     */
    public void reset() {
        stats.totalDeploymentStats.set(0);
        stats.totalRegressionPredictions.set(0);
        stats.totalClassificationPredictions.set(0);
        stats.totalBufferDrops.set(0);
        stats.totalSuccessfullySpooledRecords.set(0);
    }
}
