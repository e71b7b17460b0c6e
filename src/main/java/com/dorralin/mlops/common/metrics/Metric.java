/*
 * Base for metric records: each subclass carries a timestamp and model id that Gson writes to
 * JSON, plus a deployment id, data type and size estimate that are transient and so stay out of
 * the JSON. Records go out as bytes through toByteArr and come back through fromJson, which hands
 * each parsed object to the subclass's convertDoubleToInt before returning it.
 */
package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.util.DateUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public abstract class Metric {
    private String timestamp;
    private String modelId;
    /**
     * Transient, so Gson neither writes nor reads deploymentId and dataType; they exist only in
     * memory and show up in toString.
     */
    private transient String deploymentId;
    private transient DataType dataType;

    // not need to serialize this field
    protected transient long estimateSize;

    protected Metric(String deploymentId, String modelId, DataType dataType, long estimateSize) {
        this(deploymentId, modelId, dataType, null, estimateSize);
    }

    protected Metric(String deploymentId, String modelId, DataType dataType, String timestamp, long estimateSize) {
        // fall back to the current date when no timestamp is given
        if (timestamp != null) {
            this.timestamp = timestamp;
        } else {
            this.timestamp = DateUtil.currentDate();
        }
        this.deploymentId = deploymentId;
        this.modelId = modelId;
        this.estimateSize = estimateSize;
        this.dataType = dataType;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public String getModelId() {
        return modelId;
    }

    public Metric setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
        return this;
    }

    public Metric setModelId(String modelId) {
        this.modelId = modelId;
        return this;
    }

    public DataType getDataType() {
        return dataType;
    }

    /**
     * Run by fromJson on each freshly parsed object; PredictionStats implements it as a no-op.
     */
    public abstract void convertDoubleToInt();

    @Override
    public String toString() {
        return String.format("type: %s modelId: %s deploymentId: %s", dataType, modelId, deploymentId);
    }

    /**
     * type must be a Metric subclass: the parsed result is cast to Metric before
     * convertDoubleToInt, so any other class throws ClassCastException.
     */
    public static <T> T fromJson(Gson gson, String json, Class<T> type) throws JsonSyntaxException {
        T t = gson.fromJson(json, type);
        ((Metric) t).convertDoubleToInt();
        return t;
    }

    /**
     * Uses a plain Gson with no registered adapters, and getBytes encodes with the platform
     * default charset.
     */
    public byte[] toByteArr() {
        String jsonStr = new Gson().toJson(this);
        return jsonStr.getBytes();
    }

    public long getEstimateSize() { return estimateSize; }
}
