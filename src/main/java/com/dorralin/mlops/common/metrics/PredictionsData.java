/*
 * Holds one batch of features, predictions, class names and association ids as a PREDICTIONS_DATA
 * metric, optionally with time series fields taken from MLOpsTimeSeriesPredictionsDataBuilder. The
 * size estimate handed to Metric is computed once, at construction, from features and predictions
 * only. convertDoubleToInt restores integer feature values in place through wholeDoubleToInt,
 * which ActualsData calls as well.
 */
package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.MLOpsTimeSeriesPredictionsDataBuilder;
import com.dorralin.mlops.common.enums.DataType;

import java.util.List;
import java.util.Map;

public class PredictionsData extends Metric {
    private Map<String, List<Object>> features;
    private List<?> predictions;
    private List<String> classNames;
    private List<String> associationIds;
    // Raw time series predictions only
    private Map<String, Object> requestParameters;
    private List<Integer> forecastDistance;
    private List<Integer> rowIndex;
    private List<String> partition;
    private List<String> seriesId;

    public PredictionsData(String deploymentId, String modelId, Map<String, List<Object>> features, List<?> predictions,
                           List<String> classNames, List<String> associationIds) {
        super(deploymentId, modelId, DataType.PREDICTIONS_DATA, estimateSize(features, predictions));
        this.features = features;
        this.predictions = predictions;
        this.classNames = classNames;
        this.associationIds = associationIds;
    }

    /**
     * Delegating to the main constructor first means the size estimate covers only features and
     * predictions; the five time series fields are assigned afterwards.
     */
    public PredictionsData(MLOpsTimeSeriesPredictionsDataBuilder builder) {
        this(builder.getDeploymentId(), builder.getModelId(), builder.getFeatures(), builder.getPredictions(),
                builder.getClassNames(), builder.getAssociationIds());
        this.requestParameters = builder.getRequestParameters();
        this.forecastDistance = builder.getForecastDistance();
        this.rowIndex = builder.getRowIndex();
        this.partition = builder.getPartition();
        this.seriesId = builder.getSeriesId();
    }

    /**
     * Counts every feature value and prediction: features {"age": [23, 35, 61]} with three
     * predictions give 6 values, so 64 + 16 * 6 = 160; a null map or predictions list counts as
     * zero.
     */
    private static long estimateSize(Map<String, List<Object>> features, List<?> predictions) {
        long values = predictions != null ? predictions.size() : 0;
        if (features != null) {
            for (List<Object> feature : features.values()) {
                values += feature.size();
            }
        }
        return 64L + 16L * values;
    }

    public Map<String, List<Object>> getFeatures() {
        return features;
    }

    public List<?> getPredictions() {
        return predictions;
    }

    public List<String> getClassNames() {
        return classNames;
    }

    public List<String> getAssociationIds() {
        return associationIds;
    }

    /**
     * Gson reads every feature value as a double; whole numbers go back to integers. Predictions
     * are doubles already.
     */
    @Override
    public void convertDoubleToInt() {
        if (features != null) {
            // replaceAll writes into the existing lists, so they must support set; an unmodifiable
            // list throws UnsupportedOperationException.
            features.values().forEach(values -> values.replaceAll(PredictionsData::wholeDoubleToInt));
        }
    }

    static Object wholeDoubleToInt(Object value) {
        if (value instanceof Double) {
            double d = (Double) value;
            // 3.0 becomes 3; 3.5, NaN and 3e10, which lies outside int range, stay Double, as does
            // any value that is not a Double.
            if (d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) {
                return (int) d;
            }
        }
        return value;
    }
}
