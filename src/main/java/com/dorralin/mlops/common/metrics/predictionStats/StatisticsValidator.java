package com.dorralin.mlops.common.metrics.predictionStats;

/**
 * Lets containers such as SegmentStatistics report the first invalid part.
 */
public interface StatisticsValidator {
    /**
     * Returns null when valid, otherwise a description of the first problem found.
     */
    String isValid();
}
