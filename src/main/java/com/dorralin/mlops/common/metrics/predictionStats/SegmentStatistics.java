/*
 * Holds an ordered list of per-segment statistics and converts it to and from Gson JSON. Segments
 * are appended through addSegment, and equality, validation and both adapters walk that list in
 * the same order. isValid stops at the first segment whose statistics report a problem, checking
 * features before predictions. The nested serializer and deserializer handle only attribute and
 * value themselves and pass the statistics members to the Gson context with their declared
 * classes.
 */
package com.dorralin.mlops.common.metrics.predictionStats;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Statistics per segment, serialized as an array of objects with "attribute", "value" and the
 * optional "features" and "predictions" members.
 */
public class SegmentStatistics implements StatisticsValidator {

    /**
     * Starts empty, so a new instance serializes to an empty JSON array and isValid returns null.
     */
    private List<Segment> segments = new ArrayList<>();

    public SegmentStatistics() {
    }

    public void addSegment(Segment segment) {
        // Duplicates are kept; the same attribute and value may appear more than once.
        segments.add(segment);
    }

    public List<Segment> getSegments() {
        // Returns the backing list itself, so changes made through it change this object and its
        // equality.
        return segments;
    }

    /**
     * One value of a segment attribute with the statistics of the rows having that value; either
     * statistics may be null.
     */
    public static class Segment {
        private String attribute;
        private String value;
        private FeatureStatistics features;
        private PredictionStatistics predictions;

        /**
         * Either statistics argument may be null; attribute and value are stored unchecked.
         */
        public Segment(String attribute, String value, FeatureStatistics features, PredictionStatistics predictions) {
            this.attribute = attribute;
            this.value = value;
            this.features = features;
            this.predictions = predictions;
        }

        public String getAttribute() {
            return attribute;
        }

        public String getValue() {
            return value;
        }

        public FeatureStatistics getFeatures() {
            return features;
        }

        public PredictionStatistics getPredictions() {
            return predictions;
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Segment that = (Segment) o;
            // Two segments are equal only when all four fields are equal, a null matching only a
            // null.
            return Objects.equals(attribute, that.attribute) && Objects.equals(value, that.value) &&
                Objects.equals(features, that.features) && Objects.equals(predictions, that.predictions);
        }

        @Override public int hashCode() {
            return Objects.hash(attribute, value, features, predictions);
        }
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SegmentStatistics that = (SegmentStatistics) o;
        // List equality depends on order, so the same segments in another order are not equal.
        return Objects.equals(segments, that.segments);
    }

    @Override public int hashCode() {
        return Objects.hash(segments);
    }

    @Override public String isValid() {
        for (Segment segment : segments) {
            // A segment's predictions are checked only when its features are null or valid, so at
            // most one message is reported for a segment.
            String validationError = segment.features != null ? segment.features.isValid() : null;
            if (validationError == null && segment.predictions != null) {
                validationError = segment.predictions.isValid();
            }
            if (validationError != null) {
                // For attribute 'country' and value 'US' the message reads Segment 'country'='US':
                // followed by the inner error.
                return "Segment '" + segment.attribute + "'='" + segment.value + "': " + validationError;
            }
        }
        return null;
    }

    public static class SegmentStatisticsSerializer implements JsonSerializer {

        /**
         * The argument is cast to SegmentStatistics; any other type throws ClassCastException.
         */
        @Override public JsonElement serialize(Object segmentStatsObj, Type type, JsonSerializationContext ctx) {
            JsonArray segmentObjects = new JsonArray();
            for (Segment segment : ((SegmentStatistics) segmentStatsObj).segments) {
                JsonObject segmentObject = new JsonObject();
                segmentObject.addProperty("attribute", segment.attribute);
                segmentObject.addProperty("value", segment.value);
                if (segment.features != null) {
                    // The declared class is passed, so the context picks the adapter registered
                    // for FeatureStatistics rather than for a runtime subclass.
                    segmentObject.add("features", ctx.serialize(segment.features, FeatureStatistics.class));
                }
                if (segment.predictions != null) {
                    segmentObject.add("predictions", ctx.serialize(segment.predictions, PredictionStatistics.class));
                }
                segmentObjects.add(segmentObject);
            }
            return segmentObjects;
        }
    }

    public static class SegmentStatisticsDeserializer implements JsonDeserializer {

        @Override public Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext ctx) throws JsonParseException {
            SegmentStatistics segmentStatistics = new SegmentStatistics();
            // The input must be an array of objects; getAsJsonArray and getAsJsonObject throw
            // IllegalStateException otherwise.
            for (JsonElement segmentElement : jsonElement.getAsJsonArray()) {
                JsonObject segmentObject = segmentElement.getAsJsonObject();
                // Absent statistics members deserialize to null.
                segmentStatistics.addSegment(new Segment(segmentObject.get("attribute").getAsString(),
                    segmentObject.get("value").getAsString(),
                    ctx.deserialize(segmentObject.get("features"), FeatureStatistics.class),
                    ctx.deserialize(segmentObject.get("predictions"), PredictionStatistics.class)));
            }
            return segmentStatistics;
        }
    }
}
