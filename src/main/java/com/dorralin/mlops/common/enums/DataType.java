/*
 * Metric kinds; the metric classes shown pass theirs to the Metric constructor.
 */
package com.dorralin.mlops.common.enums;

public enum DataType {
    DEPLOYMENT_STATS, PREDICTIONS_DATA, ACTUALS_DATA, PREDICTION_STATS
}
