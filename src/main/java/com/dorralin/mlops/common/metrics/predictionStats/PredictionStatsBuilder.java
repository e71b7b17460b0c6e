/*
 * Collects the parts of one prediction-statistics report through chained setters, and build hands
 * the builder to the PredictionStats constructor, which can read the parts back through the
 * getters. The setters store their arguments as given and check nothing. getEstimateSize works out
 * a rough byte size from counts alone, never from content, so a report can be sized without
 * serializing it.
 */
package com.dorralin.mlops.common.metrics.predictionStats;

import java.util.List;

public class PredictionStatsBuilder {
    /* Rough serialized sizes in bytes, used only to bound the report queue */
    private static final long BASE_SIZE = 256;
    /**
     * Charged per class name.
     */
    private static final long CLASS_NAME_SIZE = 32;
    /**
     * Charged per feature entry and per prediction entry, at top level and in each segment.
     */
    private static final long STATS_SIZE = 512;

    private String deploymentId;
    private String modelId;
    private List<String> classNames;
    private FeatureStatistics features;
    private PredictionStatistics predictions;
    private SegmentStatistics segments;
    private String timestamp;

    public PredictionStatsBuilder setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
        return this;
    }

    public PredictionStatsBuilder setModelId(String modelId) {
        this.modelId = modelId;
        return this;
    }

    public PredictionStatsBuilder setClassNames(List<String> classNames) {
        this.classNames = classNames;
        return this;
    }

    public PredictionStatsBuilder setFeatures(FeatureStatistics features) {
        this.features = features;
        return this;
    }

    public PredictionStatsBuilder setPredictions(PredictionStatistics predictions) {
        this.predictions = predictions;
        return this;
    }

    public PredictionStatsBuilder setSegments(SegmentStatistics segments) {
        this.segments = segments;
        return this;
    }

    public PredictionStatsBuilder setTimestamp(String timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public String getModelId() {
        return modelId;
    }

    public List<String> getClassNames() {
        return classNames;
    }

    public FeatureStatistics getFeatures() {
        return features;
    }

    public PredictionStatistics getPredictions() {
        return predictions;
    }

    public SegmentStatistics getSegments() {
        return segments;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Estimates the serialized size from the number of class names, features, prediction stats
     * and segments, each counted at a fixed size.
     */
    public long getEstimateSize() {
        // Example: 3 class names, features with 4 entries, predictions holding a list of 2 and no
        // segments give 256 + 4*512 + 2*512 + 3*32 = 3424 bytes.
        long size = BASE_SIZE + estimateSize(features, predictions);
        if (classNames != null) {
            size += classNames.size() * CLASS_NAME_SIZE;
        }
        if (segments != null) {
            // Each segment adds its own base size plus its own statistics, so a segment with 1
            // feature entry and null predictions adds 256 + 512 = 768.
            for (SegmentStatistics.Segment segment : segments.getSegments()) {
                size += BASE_SIZE + estimateSize(segment.getFeatures(), segment.getPredictions());
            }
        }
        return size;
    }

    private static long estimateSize(FeatureStatistics features, PredictionStatistics predictions) {
        long size = 0;
        if (features != null) {
            size += features.getFeatures().size() * STATS_SIZE;
        }
        if (predictions != null) {
            Object stats = predictions.getPredictions();
            // A predictions value that is a List counts one unit per element; any other value
            // counts as a single unit.
            size += (stats instanceof List ? ((List<?>) stats).size() : 1) * STATS_SIZE;
        }
        return size;
    }

    public PredictionStats build() {
        // Each call makes a new PredictionStats from the fields as they are at that moment.
        return new PredictionStats(this);
    }
}
