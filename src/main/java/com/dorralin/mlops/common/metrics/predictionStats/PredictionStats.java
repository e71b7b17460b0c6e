/*
 * A metric record of prediction statistics: optional class names plus feature, prediction and
 * segment statistics, sent with data type PREDICTION_STATS. The three statistics classes each need
 * their own Gson adapter, so toJson and fromJson build a fresh Gson with the matching adapters,
 * registered by registerSerializationAdapters or registerDeserializationAdapters, before
 * converting. The constructor takes every field from a PredictionStatsBuilder, including the
 * inherited deployment id, model id, timestamp and size estimate.
 */
package com.dorralin.mlops.common.metrics.predictionStats;

import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.metrics.Metric;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.Objects;

public class PredictionStats extends Metric {
    private List<String> classNames;
    private FeatureStatistics features;
    private PredictionStatistics predictions;
    private SegmentStatistics segments;

    /**
     * A null timestamp from the builder makes Metric fill in the current date.
     */
    public PredictionStats(PredictionStatsBuilder predictionStatsBuilder) {
        super(predictionStatsBuilder.getDeploymentId(), predictionStatsBuilder.getModelId(), DataType.PREDICTION_STATS, predictionStatsBuilder.getTimestamp(), predictionStatsBuilder.getEstimateSize());
        this.classNames = predictionStatsBuilder.getClassNames();
        this.features = predictionStatsBuilder.getFeatures();
        this.predictions = predictionStatsBuilder.getPredictions();
        this.segments = predictionStatsBuilder.getSegments();
    }

    /*
     * Register Serializers
     */

    public static GsonBuilder registerSerializationAdapters(GsonBuilder gsonBuilder) {
        // Mutates and returns the given builder. toJson relies on these adapters so that each
        // statistics object is written in the shape its deserializer expects.
        FeatureStatistics.FeatureStatisticsSerializer featureStatsSerializer = new FeatureStatistics.FeatureStatisticsSerializer();
        PredictionStatistics.PredictionStatisticsSerializer predictionStatsSerializer = new PredictionStatistics.PredictionStatisticsSerializer();
        SegmentStatistics.SegmentStatisticsSerializer segmentStatisticsSerializer = new SegmentStatistics.SegmentStatisticsSerializer();
        gsonBuilder.registerTypeAdapter(FeatureStatistics.class, featureStatsSerializer);
        gsonBuilder.registerTypeAdapter(PredictionStatistics.class, predictionStatsSerializer);
        gsonBuilder.registerTypeAdapter(SegmentStatistics.class, segmentStatisticsSerializer);
        return gsonBuilder;
    }

    public static GsonBuilder registerDeserializationAdapters(GsonBuilder gsonBuilder) {
        // Counterpart used by fromJson; the deserializers rebuild transient fields, such as the
        // prediction kind, from the JSON shape.
        FeatureStatistics.FeatureStatisticsDeserializer featureStatisticsDeserializer = new FeatureStatistics.FeatureStatisticsDeserializer();
        PredictionStatistics.PredictionStatisticsDeserializer predictionStatisticsDeserializer = new PredictionStatistics.PredictionStatisticsDeserializer();
        SegmentStatistics.SegmentStatisticsDeserializer segmentStatisticsDeserializer = new SegmentStatistics.SegmentStatisticsDeserializer();
        gsonBuilder.registerTypeAdapter(FeatureStatistics.class, featureStatisticsDeserializer);
        gsonBuilder.registerTypeAdapter(PredictionStatistics.class, predictionStatisticsDeserializer);
        gsonBuilder.registerTypeAdapter(SegmentStatistics.class, segmentStatisticsDeserializer);
        return gsonBuilder;
    }

    /**
     * Serialize the prediction_stats object to json string
     */
    public String toJson() {
        GsonBuilder gsonBuilder = registerSerializationAdapters(new GsonBuilder());
        return gsonBuilder.create().toJson(this);
    }

    /**
     * Deserialize prediction_stats from json string
     */
    public static PredictionStats fromJson(String jsonStr) {
        GsonBuilder gsonBuilder = registerDeserializationAdapters(new GsonBuilder());
        // Gson also fills the inherited timestamp and modelId from the JSON; the transient
        // deploymentId, dataType and estimateSize are not read.
        return gsonBuilder.create().fromJson(jsonStr, PredictionStats.class);
    }

    /**
     * Compares only the four statistics fields, so the timestamp, model id and other inherited
     * fields affect neither equality nor hashCode.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PredictionStats that = (PredictionStats) o;
        return Objects.equals(classNames, that.classNames) &&
            Objects.equals(features, that.features) &&
            Objects.equals(predictions, that.predictions) &&
            Objects.equals(segments, that.segments);
    }

    @Override public int hashCode() {
        return Objects.hash(classNames, features, predictions, segments);
    }

    /**
     * Left empty, so Metric.fromJson changes nothing after parsing a PredictionStats.
     */
    @Override public void convertDoubleToInt() {
    }

    public List<String> getClassNames() {
        return classNames;
    }

    public FeatureStatistics getFeatureStatistics() {
        return features;
    }

    public PredictionStatistics getPredictionStatistics() {
        return predictions;
    }

    public SegmentStatistics getSegmentStatistics() {
        return segments;
    }
}
