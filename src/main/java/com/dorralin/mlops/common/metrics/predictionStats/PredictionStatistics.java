/*
 * Wraps the prediction part of a prediction-stats record, which is either one NumericStats for
 * regression or a list of NumericStats, one per class, for binary or multiclass output. The kind
 * is held in predictionsType, which is transient, so the nested serializer and deserializer carry
 * it through the JSON shape instead: an object for regression, an array otherwise. isValid, from
 * StatisticsValidator, checks that the stored object matches its kind and that each NumericStats
 * inside is valid. The constructors and the deserializer pick the kind from the argument type and
 * the list size.
 */
package com.dorralin.mlops.common.metrics.predictionStats;

import com.dorralin.mlops.common.metrics.PredictionsType;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredictionStatistics implements StatisticsValidator {

    private static final Logger logger = LoggerFactory.getLogger(PredictionStatistics.class);

    /**
     * Typed as Object because it holds either a NumericStats or a List of them; predictionsType
     * says which one to expect.
     */
    private Object predictions;
    private transient PredictionsType predictionsType;

    public PredictionStatistics() {
        // empty constructor for deserialization
    }

    /**
     * @param predictions
     *     Per-class statistics; more than 2 entries is treated as multiclass, otherwise binary
     */
    public PredictionStatistics(List<NumericStats> predictions) {
        this.predictions = predictions;
        // One or two entries give BINARY and three or more give MULTICLASS; an empty list also
        // gives BINARY.
        if (predictions.size() > 2) {
            this.predictionsType = PredictionsType.MULTICLASS;
        } else {
            this.predictionsType = PredictionsType.BINARY;
        }
    }

    public PredictionStatistics(NumericStats predictions) {
        this.predictions = predictions;
        this.predictionsType = PredictionsType.REGRESSION;
    }

    public void setPredictionsType(PredictionsType predictionsType) {
        this.predictionsType = predictionsType;
    }

    public void setPredictions(Object predictions) {
        this.predictions = predictions;
    }

    public Object getPredictions() {
        return predictions;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PredictionStatistics that = (PredictionStatistics) o;
        return Objects.equals(predictions, that.predictions) && predictionsType == that.predictionsType;
    }

    @Override public int hashCode() {
        return Objects.hash(predictions, predictionsType);
    }

    @Override public String isValid() {
        String validationError;
        // BINARY has no case of its own and falls through to default with MULTICLASS, so both are
        // checked as class lists.
        switch (predictionsType) {
            case REGRESSION:
                if (!(predictions instanceof NumericStats)) {
                    return "Regression prediction is of type '" + predictions.getClass() + "' " + "expected numeric stats";
                }
                validationError = ((NumericStats)this.predictions).isValid();
                if (validationError != null) {
                    return "Regression Prediction: " + validationError;
                }
                break;
            case MULTICLASS:
            default:
                if (!(predictions instanceof List)) {
                    return "Classification prediction is of type '" + predictions.getClass() + "' " + "expected list of numeric stats";
                }
                List<?> classStatsList = (List<?>) predictions;
                // The same 2-to-10 bound applies to binary and multiclass, so a one-entry list,
                // which the list constructor labels BINARY, fails here with count 1.
                if (classStatsList != null && (classStatsList.size() < 2 || classStatsList.size() > 10)) {
                    return "Invalid class count in the input " + classStatsList.size() + ", API supports " +
                        " Min: " + 2 + " Max: " + 10 + " classes";
                }
                // Each entry must be a valid NumericStats, and the first bad index is reported,
                // e.g. "Classification Prediction at index 2: Empty Histogram".
                for (int index = 0; index < classStatsList.size(); index++) {
                    Object classStat = classStatsList.get(index);
                    if (!(classStat instanceof NumericStats)) {
                        return "Prediction at index " + index + " is of type '" + classStat.getClass() + "', expected numeric stats";
                    }
                    NumericStats numericStats = (NumericStats) classStat;
                    validationError = numericStats.isValid();
                    if (validationError != null) {
                        return "Classification Prediction at index " + index +": " + validationError;
                    }
                }
        }
        return null;
    }

    public PredictionsType getPredictionsType() {
        return predictionsType;
    }

    /**
     * Writes the predictions content directly, not wrapped in an object with a predictions field,
     * so the JSON shape alone tells the deserializer which kind it was.
     */
    public static class PredictionStatisticsSerializer implements JsonSerializer {

        /**
         * Regression predictions are serialized as a single numeric stats object,
         * classification predictions as an array of numeric stats, skipping non-numeric entries.
         */
        @Override public JsonElement serialize(Object predictionStatsObj, Type type, JsonSerializationContext ctx) {
            if (predictionStatsObj instanceof  PredictionStatistics) {
                PredictionStatistics predictionStatistics = (PredictionStatistics) predictionStatsObj;
                switch (predictionStatistics.predictionsType) {
                    case REGRESSION:
                        // Cast without a type check: for REGRESSION, predictions must already be a
                        // NumericStats or this throws ClassCastException.
                        NumericStats numericStats = (NumericStats) predictionStatistics.predictions;
                        return ctx.serialize(numericStats);
                    case BINARY:
                    case MULTICLASS:
                    default:
                        if (!(predictionStatistics.predictions instanceof List)) {
                            logger.error("Predictions should be list of Numeric Stats, found: " + predictionStatistics.predictions.getClass());
                            // Returns null instead of an element when the kind says list but the
                            // value is not one; the error is only logged.
                            return null;
                        }
                        List<?> predictionsList = (List<?>) predictionStatistics.predictions;
                        JsonArray predictionStatsObject= new JsonArray();
                        // Entries that are not NumericStats are dropped with a warning, so the
                        // written array can be shorter than the stored list: 3 stored entries, one
                        // of them a string, give a 2-element array.
                        for (Object classStats: predictionsList) {
                            if (!(classStats instanceof NumericStats)) {
                                logger.warn("Found non numeric prediction: " + classStats.toString() + " Ignoring it");
                                continue;
                            }
                            predictionStatsObject.add(ctx.serialize(classStats));
                        }
                        return predictionStatsObject;
                }
            }
            // Reached only when the object is not a PredictionStatistics, since every switch
            // branch above returns.
            logger.warn("Received instance of type " + predictionStatsObj.getClass()
                + " to serialize instead of PredictionStatistics, ignoring it");
            return null;
        }
    }

    /**
     * Rebuilds a PredictionStatistics from the shape the serializer writes, and sets
     * predictionsType because it is not in the JSON.
     */
    public static class PredictionStatisticsDeserializer implements JsonDeserializer {

        @Override public Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            PredictionStatistics predictionStatistics = new PredictionStatistics();
            // A JSON object is read as one NumericStats and marked REGRESSION; anything else is
            // read as an array.
            if (jsonElement.isJsonObject()) {
                predictionStatistics.setPredictionsType(PredictionsType.REGRESSION);
                predictionStatistics.setPredictions(jsonDeserializationContext.deserialize(jsonElement.getAsJsonObject(), NumericStats.class));
            } else {
                JsonArray jsonPredictionStatObjects = jsonElement.getAsJsonArray();
                // 2 or fewer entries give BINARY and more give MULTICLASS, as in the list
                // constructor.
                if (jsonPredictionStatObjects.size() <= 2) {
                    predictionStatistics.setPredictionsType(PredictionsType.BINARY);
                } else {
                    predictionStatistics.setPredictionsType(PredictionsType.MULTICLASS);
                }
                List<NumericStats> classStats = new ArrayList<>();
                for (JsonElement jsonPredictionStat: jsonPredictionStatObjects) {
                    // Each array element must be a JSON object, since getAsJsonObject throws
                    // IllegalStateException otherwise.
                    NumericStats classStat = jsonDeserializationContext.deserialize(jsonPredictionStat.getAsJsonObject(), NumericStats.class);
                    classStats.add(classStat);
                }
                predictionStatistics.setPredictions(classStats);
            }
            return predictionStatistics;
        }
    }
}
