/*
 * Checks a prediction-stats record, taken either from a built PredictionStats or straight from its
 * builder. The constructor records which of features, predictions and segments are non-empty.
 * isValid then applies cross-field rules on class names and finally asks each statistics object to
 * validate itself. A false result leaves its reason in getValidationError, and the presence flags
 * are exposed to callers.
 */
package com.dorralin.mlops.common.metrics.predictionStats;

import java.util.List;

public class PredictionStatsValidator {
    private FeatureStatistics features;
    private PredictionStatistics predictions;
    private SegmentStatistics segments;
    private List<String> classNames;

    private boolean featureStatsPresent;
    private boolean predictionStatsPresent;
    private boolean segmentStatsPresent;

    private String validationErrorString;

    public PredictionStatsValidator(PredictionStats predictionStats) {
        this.features = predictionStats.getFeatureStatistics();
        this.predictions = predictionStats.getPredictionStatistics();
        this.segments = predictionStats.getSegmentStatistics();
        this.classNames = predictionStats.getClassNames();
        identifyPresenceOfMembers();
    }

    public PredictionStatsValidator(PredictionStatsBuilder predictionStatsBuilder) {
        this.features = predictionStatsBuilder.getFeatures();
        this.predictions = predictionStatsBuilder.getPredictions();
        this.segments = predictionStatsBuilder.getSegments();
        this.classNames = predictionStatsBuilder.getClassNames();
        identifyPresenceOfMembers();
    }

    /**
     * A PredictionStatistics counts as present when it holds a non-empty list or any non-list
     * object, so a lone NumericStats for regression is present while an empty class list is not.
     */
    private void identifyPresenceOfMembers() {
        featureStatsPresent = features != null && features.getFeatures() != null &&
            features.getFeatures().size() > 0;
        if (predictions != null && predictions.getPredictions() != null) {
            Object predictionList = predictions.getPredictions();
            if (predictionList instanceof List) {
                predictionStatsPresent = ((List<?>) predictionList).size() > 0;
            } else {
                predictionStatsPresent = true;
            }
        } else {
            predictionStatsPresent = false;
        }
        segmentStatsPresent = segments != null && segments.getSegments() != null &&
            segments.getSegments().size() > 0;
    }

    /**
     * A null section passes; on failure the message is stored for getValidationError.
     */
    private boolean validateStatsObject(StatisticsValidator statsObject) {
        if (statsObject == null) {
            return true;
        }
        String validationError = statsObject.isValid();
        if (validationError != null) {
            validationErrorString = validationError;
            return false;
        }
        return true;
    }

    public boolean isValid() {
        // At least one of features or predictions must be non-empty; segments alone are not
        // enough.
        if (!featureStatsPresent && !predictionStatsPresent) {
            validationErrorString = "Couldn't find `features` or `predictions` in the record, skipping it";
            return false;
        }
        if (classNames != null) {
            /*
            Class names require 2 to 10 classes; regression statistics posted with class names are rejected
             */
            if (classNames.size() < 2 || classNames.size() > 10) {
                validationErrorString = "Invalid class count in the input" + classNames.size() + ", API supports " +
                    " Min: " + 2 + " Max: " + 10 + " classes";
                return false;
            }
            // With class names, a present predictions section must hold one class entry per name,
            // so 3 names with 2 class stats fail with the count mismatch.
            if (predictionStatsPresent) {
                Object predictionStats = predictions.getPredictions();
                if (!(predictionStats instanceof List)) {
                    validationErrorString = "Regression prediction statistics posted with class names";
                    return false;
                }
                List<?> classStatsList = (List<?>) predictionStats;
                if (classStatsList.size() != classNames.size()) {
                    validationErrorString = "Number of classes " + classNames.size() +
                        " are different than number of prediction statistics " + classStatsList.size();
                    return false;
                }
            }
        }
        // Runs after the class-name checks and stops at the first failing section, in the order
        // features, predictions, segments, so only that section's message is kept.
        return validateStatsObject(this.features) && validateStatsObject(this.predictions) &&
            validateStatsObject(this.segments);
    }

    /**
     * Null until an isValid call fails; a later passing call does not clear it.
     */
    public String getValidationError() {
        return validationErrorString;
    }

    public boolean featuresPresent() {
        return featureStatsPresent;
    }

    public boolean predictionsPresent() {
        return predictionStatsPresent;
    }

    public boolean segmentsPresent() {
        return segmentStatsPresent;
    }
}
