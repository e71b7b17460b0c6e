/*
 * Carries a prediction count and a time in milliseconds as a DEPLOYMENT_STATS metric, with a fixed
 * size estimate of 128 where the other metrics' estimates grow with their lists.
 */
package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.enums.DataType;

public class DeploymentStats extends Metric {
    private static final long ESTIMATE_SIZE = 128;

    private long numPredictions;
    private double predictionTimeMs;

    public DeploymentStats(String deploymentId, String modelId, long numPredictions, double predictionTimeMs) {
        super(deploymentId, modelId, DataType.DEPLOYMENT_STATS, ESTIMATE_SIZE);
        this.numPredictions = numPredictions;
        this.predictionTimeMs = predictionTimeMs;
    }

    public long getNumPredictions() {
        return numPredictions;
    }

    public double getPredictionTimeMs() {
        return predictionTimeMs;
    }

    /**
     * Both fields are typed, so Gson reads them back as they were written.
     */
    @Override
    public void convertDoubleToInt() {
    }
}
