/*
 * Gathers the fields of one time series predictions report through setters that store each
 * argument as given and return this for chaining. PredictionsData(builder) reads the getters,
 * hands the first six to its main constructor and copies the five time series fields afterwards.
 * Nothing is validated or copied here, so unset fields stay null and every list or map remains the
 * caller's object.
 */
package com.dorralin.mlops.common;

import java.util.List;
import java.util.Map;

/**
 * Holds raw time series predictions; PredictionsData takes the builder itself.
 */
public class MLOpsTimeSeriesPredictionsDataBuilder {
    /**
     * deploymentId and modelId reach the Metric constructor through PredictionsData.
     */
    private String deploymentId;
    private String modelId;
    private Map<String, List<Object>> features;
    /**
     * Any element type is accepted; PredictionsData counts each element in its size estimate.
     */
    private List<?> predictions;
    private List<String> associationIds;
    private List<String> classNames;
    private Map<String, Object> requestParameters;
    private List<Integer> forecastDistance;
    private List<Integer> rowIndex;
    private List<String> partition;
    private List<String> seriesId;

    public MLOpsTimeSeriesPredictionsDataBuilder setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
        return this;
    }

    public MLOpsTimeSeriesPredictionsDataBuilder setModelId(String modelId) {
        this.modelId = modelId;
        return this;
    }

    /**
     * The map is kept by reference, so PredictionsData.convertDoubleToInt, which rewrites feature
     * lists in place, changes the same lists this builder holds.
     */
    public MLOpsTimeSeriesPredictionsDataBuilder setFeatures(Map<String, List<Object>> features) {
        this.features = features;
        return this;
    }

    public MLOpsTimeSeriesPredictionsDataBuilder setPredictions(List<?> predictions) {
        this.predictions = predictions;
        return this;
    }

    public MLOpsTimeSeriesPredictionsDataBuilder setAssociationIds(List<String> associationIds) {
        this.associationIds = associationIds;
        return this;
    }

    public MLOpsTimeSeriesPredictionsDataBuilder setClassNames(List<String> classNames) {
        this.classNames = classNames;
        return this;
    }

    public MLOpsTimeSeriesPredictionsDataBuilder setRequestParameters(Map<String, Object> requestParameters) {
        this.requestParameters = requestParameters;
        return this;
    }

    /**
     * This and the other three time series lists are set on PredictionsData after its main
     * constructor runs, so they add nothing to its size estimate, which counts only feature values
     * and predictions.
     */
    public MLOpsTimeSeriesPredictionsDataBuilder setForecastDistance(List<Integer> forecastDistance) {
        this.forecastDistance = forecastDistance;
        return this;
    }

    public MLOpsTimeSeriesPredictionsDataBuilder setRowIndex(List<Integer> rowIndex) {
        this.rowIndex = rowIndex;
        return this;
    }

    public MLOpsTimeSeriesPredictionsDataBuilder setPartition(List<String> partition) {
        this.partition = partition;
        return this;
    }

    public MLOpsTimeSeriesPredictionsDataBuilder setSeriesId(List<String> seriesId) {
        this.seriesId = seriesId;
        return this;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public String getModelId() {
        return modelId;
    }

    public Map<String, List<Object>> getFeatures() {
        return features;
    }

    public List<?> getPredictions() {
        return predictions;
    }

    public List<String> getAssociationIds() {
        return associationIds;
    }

    public List<String> getClassNames() {
        return classNames;
    }

    public Map<String, Object> getRequestParameters() {
        return requestParameters;
    }

    public List<Integer> getForecastDistance() {
        return forecastDistance;
    }

    public List<Integer> getRowIndex() {
        return rowIndex;
    }

    public List<String> getPartition() {
        return partition;
    }

    public List<String> getSeriesId() {
        return seriesId;
    }
}
