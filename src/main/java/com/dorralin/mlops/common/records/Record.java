/*
 * Wraps one metric as a spooled record with a fresh id and stores the metric's JSON as text or as
 * bytes, depending on the data format given. The constructor sets only one of the two payload
 * fields, and getPayload reads whichever one is present. toJson and fromJson convert the whole
 * record for the spoolers and turn Gson failures into DRCommonException.
 */
package com.dorralin.mlops.common.records;

import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.metrics.Metric;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStats;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * One spooled message: a metric's payload in the record's data format, with the deployment id
 * and data type that the metric's JSON does not carry.
 */
public class Record {
    /**
     * Has no adapters registered and is shared by every record; a Gson instance can be used from
     * several threads.
     */
    private static final Gson gson = new Gson();

    private String id;
    private String deploymentId;
    private DataType dataType;
    private DataFormat dataFormat;
    private String jsonPayload;
    private byte[] byteArrayPayload;

    public Record(Metric metric, DataFormat dataFormat) {
        // A random UUID per record; PubSubSpooler uses it to match acks to records, and fromJson
        // rejects a record without one.
        this.id = UUID.randomUUID().toString();
        this.deploymentId = metric.getDeploymentId();
        this.dataType = metric.getDataType();
        this.dataFormat = dataFormat;
        // PredictionStats needs its registered adapters, which Metric.toByteArr does not use
        String json = (metric instanceof PredictionStats) ? ((PredictionStats) metric).toJson() : gson.toJson(metric);
        // Only BYTE_ARRAY fills byteArrayPayload; every other format keeps the JSON text in
        // jsonPayload.
        if (dataFormat == DataFormat.BYTE_ARRAY) {
            this.byteArrayPayload = (metric instanceof PredictionStats) ? json.getBytes(StandardCharsets.UTF_8) : metric.toByteArr();
        } else {
            this.jsonPayload = json;
        }
    }

    public String getId() {
        return id;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public DataType getDataType() {
        return dataType;
    }

    public DataFormat getDataFormat() {
        return dataFormat;
    }

    /**
     * The metric's JSON text, whichever format the record carries it in.
     */
    public String getPayload() {
        // Byte payloads are decoded with the platform default charset.
        return byteArrayPayload != null ? new String(byteArrayPayload) : jsonPayload;
    }

    public String toJson() throws DRCommonException {
        try {
            return gson.toJson(this);
        } catch (RuntimeException e) {
            // Gson runtime failures become the checked DRCommonException, which the spoolers catch
            // so they can skip just this record.
            throw new DRCommonException("Failed to serialize record " + id + ": " + e.getMessage());
        }
    }

    public static Record fromJson(String json) throws DRCommonException {
        Record record;
        try {
            record = gson.fromJson(json, Record.class);
        } catch (JsonParseException e) {
            throw new DRCommonException("Failed to parse record: " + e.getMessage());
        }
        // Gson returns null for empty input, and a JSON object with no id member gives a record
        // whose id is null; both are rejected.
        if (record == null || record.id == null) {
            throw new DRCommonException("Failed to parse record: '" + json + "'");
        }
        return record;
    }
}
