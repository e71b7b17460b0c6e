/*
 * Configures the MLOps singleton for one deployment and model, with stdout output and one numeric
 * aggregation feature, then reports deployment stats, three predictions, two actuals and an
 * aggregated copy of the predictions before shutting down.
 */
package com.dorralin.mlops.example;

import com.dorralin.mlops.MLOps;
import com.dorralin.mlops.stats.FeatureType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reports a few metrics through the stdout spooler, which prints each record as a JSON line.
 */
public class ReportExample {

    public static void main(String[] args) throws Exception {
        // The aggregation feature types name "age", the only feature reported below.
        MLOps mlops = MLOps.getInstance()
                .setDeploymentId("example-deployment")
                .setModelId("example-model")
                .setStdoutSpooler()
                .setStatsAggregationFeatureTypes(Collections.singletonMap("age", FeatureType.NUMERIC))
                .init();

        mlops.reportDeploymentStats(3, 12.5);

        Map<String, List<Object>> features = new HashMap<>();
        features.put("age", Arrays.asList(23, 35, 61));
        List<Double> predictions = Arrays.asList(0.2, 0.6, 0.9);
        // Features, predictions and ids each hold three entries, so their lengths match.
        mlops.reportPredictionsData(features, predictions, Arrays.asList("row-1", "row-2", "row-3"), null);

        // The two actuals reuse the ids row-1 and row-2 from the predictions call.
        mlops.reportActuals(Arrays.asList(
                MLOps.getActualMap("row-1", 0.0, false, "2024-01-01 10:00:00.000+0000"),
                MLOps.getActualMap("row-2", 1.0, true, "2024-01-01 10:00:00.000+0000")));

        // Aggregated into prediction statistics, which shutdown() sends
        mlops.reportAggregatePredictionsData(features, predictions, null);

        mlops.shutdown();
    }
}
