/*
 * Wraps a list of actual maps as an ACTUALS_DATA metric with a size estimate of 64 plus 128 per
 * actual, so two actuals give 320; a null list throws NullPointerException here.
 */
package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.enums.DataType;

import java.util.List;
import java.util.Map;

public class ActualsData extends Metric {
    private List<Map<String, Object>> actuals;

    public ActualsData(String deploymentId, String modelId, List<Map<String, Object>> actuals) {
        super(deploymentId, modelId, DataType.ACTUALS_DATA, 64L + 128L * actuals.size());
        this.actuals = actuals;
    }

    public List<Map<String, Object>> getActuals() {
        return actuals;
    }

    /**
     * Gson reads every actual value as a double; whole numbers go back to integers.
     */
    @Override
    public void convertDoubleToInt() {
        for (Map<String, Object> actual : actuals) {
            // Works in place, so the maps must be mutable; 1.0 becomes 1, and a map lacking
            // "actualValue" gains it as null.
            actual.put("actualValue", PredictionsData.wholeDoubleToInt(actual.get("actualValue")));
        }
    }
}
