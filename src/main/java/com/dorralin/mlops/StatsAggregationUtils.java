/*
 * Turns pre-computed per-feature and prediction aggregates into FeatureStatistics and
 * PredictionStatistics objects, and reshapes raw prediction lists into per-class lists of doubles
 * ready for aggregation. Both statistics builders send each numeric aggregate through
 * buildNumericStat, which copies count, min, max, sum and sum of squares and flattens the centroid
 * histogram into parallel centroid and count lists. convertPredictionsForAggregation looks only at
 * the first prediction to choose between nested-list, plain-number and map formats. It uses
 * convertToListOfDouble and parseStringToDouble to turn numbers, numeric strings and boolean
 * strings into doubles. All methods are static and keep no state between calls.
 */
package com.dorralin.mlops;

import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.metrics.predictionStats.FeatureStatistics;
import com.dorralin.mlops.common.metrics.predictionStats.NumericStats;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatistics;
import com.dorralin.mlops.stats.CategoricalAggregate;
import com.dorralin.mlops.stats.CentroidBucket;
import com.dorralin.mlops.stats.CentroidHistogram;
import com.dorralin.mlops.stats.NumericAggregate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Utility class to help with stats aggregation
 *
 */
public class StatsAggregationUtils {

    /**
     * Builds the FeatureStatistics data structure from the numeric and categorical aggregates
     */
    protected static FeatureStatistics buildFeatureStatistics(Map<String, NumericAggregate> numericAggregateMap,
                                                              Map<String, CategoricalAggregate> categoricalAggregateMap) {
        // Returns null only when both maps are null or empty; a null map alone is skipped below.
        if ((numericAggregateMap == null || numericAggregateMap.isEmpty()) &&
                (categoricalAggregateMap == null || categoricalAggregateMap.isEmpty())) {
            return null;
        }

        FeatureStatistics featureStatistics = new FeatureStatistics();

        // A null map is skipped rather than dereferenced, so passing only categorical data still
        // works.
        if (numericAggregateMap != null) {
            numericAggregateMap.forEach((featureName, numericAggregate) -> {
                featureStatistics.addFeatureStatistic(buildNumericalFeatureStat(featureName, numericAggregate));
            });
        }

        if (categoricalAggregateMap != null) {
            categoricalAggregateMap.forEach((featureName, categoricalAggregate) -> {
                featureStatistics.addFeatureStatistic(buildCategoricalFeatureStat(featureName, categoricalAggregate));
            });
        }

        return featureStatistics;
    }

    /**
     * Builds the PredictionStatistics data structure from the prediction aggregates
     */
    protected static PredictionStatistics buildPredictionStatistics(List<NumericAggregate> predictionAggregate) {
        if (predictionAggregate == null || predictionAggregate.isEmpty()) {
            return null;
        }

        // A single aggregate becomes a single-output PredictionStatistics; two or more, as for a
        // three-class model, become a list of three NumericStats in input order.
        if (predictionAggregate.size() == 1) {
            // normal prediction
            return new PredictionStatistics(buildNumericStat(predictionAggregate.get(0)));
        } else {
            // multi class prediction
            List<NumericStats> predictions = new ArrayList<>();
            predictionAggregate.forEach(e -> {
                    predictions.add(buildNumericStat(e));
                });
            return new PredictionStatistics(predictions);
        }
    }

    /**
     * Generates the prediction buckets structure from the predictions
     */
    @SuppressWarnings("unchecked")
    protected static Map<String, List<Double>> convertPredictionsForAggregation(List<?> predictions,
                                                                                List<String> classNames) throws DRApiException {
        if(predictions == null) {
            return null;
        }
        Map<String, List<Double>> predictionsMap = new HashMap<>();

        // An empty class-name list is treated like null, so buckets fall back to the index keys
        // "0", "1" and so on.
        boolean classNamesPresent = classNames != null && !classNames.isEmpty();

        // Empty input yields an empty map, unlike null input, which yields null.
        if (predictions.isEmpty()) {
            return predictionsMap;
        }
        // The first element decides the format for the whole list, so mixed element types fail
        // later with ClassCastException.
        Object firstPrediction = predictions.get(0);
        if (firstPrediction instanceof List) {
            // multiclass
            // one bucket per class
            if (classNamesPresent) {
                classNames.forEach(e -> predictionsMap.put(e, new ArrayList<>()));
            } else {
                // Without class names the bucket count comes from the first row, so no later row
                // may have more entries than the first, or the lookup below finds no bucket.
                for(int i = 0; i < ((List<?>) firstPrediction).size(); i++) {
                    predictionsMap.put(String.valueOf(i), new ArrayList<>());
                }
            }

            for (Object predictionObj : predictions) {
                // A row whose first element is neither a String nor a Number converts to null,
                // and the size call below then throws NullPointerException.
                List<Double> predictionList = convertToListOfDouble((List<?>) predictionObj);
                for (int i = 0; i < predictionList.size(); i++) {
                    // Position i in a row maps to the i-th class name: with names [a, b], the row
                    // [0.2, 0.8] adds 0.2 to a and 0.8 to b.
                    String className = classNamesPresent ? classNames.get(i) : String.valueOf(i);
                    predictionsMap.get(className).add(predictionList.get(i));
                }
            }
        } else if (isPrimitivePrediction(firstPrediction)) {
            // regression
            // only one bucket
            predictionsMap.put("0", convertToListOfDouble(predictions));
        } else if (firstPrediction instanceof Map) {
            // label classification
            // one bucket per class
            if (!classNamesPresent) {
                // Map keys are class names, so the buckets cannot be created without the list.
                throw new DRApiException("Label classification prediction requires class names");
            }
            classNames.forEach(e -> predictionsMap.put(e, new ArrayList<>()));

            for(Object predictionObj : predictions){
                Map<String, Object> prediction = (Map<String, Object>)predictionObj;
                prediction.forEach((className, predictionValue) -> {
                    // Each map key must be one of the class names, since only those buckets exist,
                    // and each value must be a Number.
                    predictionsMap.get(className).add(((Number) predictionValue).doubleValue());
                });
            }
        } else {
            throw new DRApiException("Invalid prediction class: '" + firstPrediction.getClass() + "'");
        }

        return predictionsMap;
    }

    /**
     * Builds a categorical FeatureStat based on the data in the CategoricalAggregate
     */
    private static FeatureStatistics.FeatureStat buildCategoricalFeatureStat(String name, CategoricalAggregate categoricalAggregate) {
        // Integer counts are widened to Long with nulls kept, and the category counts go through
        // buildCategories.
        return new FeatureStatistics.FeatureStat(name,
                                                 new FeatureStatistics.CategoricalFeatureStats(convertToLong(categoricalAggregate.missingCount),
                                                                                               convertToLong(categoricalAggregate.count),
                                                                                               convertToLong(categoricalAggregate.textWordCount),
                                                                                               buildCategories(categoricalAggregate.categoryCounts)));
    }

    /**
     * Keeps null as null instead of turning a missing count into 0.
     */
    private static Long convertToLong(Integer number) {
        return number != null ? Long.valueOf(number) : null;
    }

    /**
     * Builds the category stats structure
     */
    private static FeatureStatistics.CategoricalFeatureStats.Categories buildCategories(HashMap<String, Integer> categoryCounts) {
        // values and counts are parallel: counts.get(i) is the count for values.get(i), in the
        // map's iteration order.
        List<String> values = new ArrayList<String>();
        List<Long> counts = new ArrayList<Long>();

        categoryCounts.forEach((key, value) -> {
                values.add(key);
                // Long.valueOf unboxes the Integer, so a null category count throws
                // NullPointerException; every count must be non-null.
                counts.add(Long.valueOf(value));
            });

        return new FeatureStatistics.CategoricalFeatureStats.Categories(values, counts);
    }

    private static FeatureStatistics.FeatureStat buildNumericalFeatureStat(String name, NumericAggregate numericAggregate) {
        return new FeatureStatistics.FeatureStat(name,
                                                 new FeatureStatistics.NumericFeatureStats((long)numericAggregate.missingCount,
                                                                                           buildNumericStat(numericAggregate)));
    }

    /**
     * Builds and populates the NumericStats object based on the NumericAggregate object
     */
    private static NumericStats buildNumericStat(NumericAggregate numericAggregate) {
        // The histogram must be non-null, because buildMLOpsStatsHistogram reads its bucket list
        // directly.
        return new NumericStats.NumericStatsBuilder().setCount((long)numericAggregate.count)
                                                     .setMax(numericAggregate.max)
                                                     .setMin(numericAggregate.min)
                                                     .setSum(numericAggregate.sum)
                                                     .setSumOfSquares(numericAggregate.sumOfSquares)
                                                     .setHistogram(buildMLOpsStatsHistogram(numericAggregate.histogram))
                                                     .build();
    }

    private static NumericStats.MLOpsStatsHistogram
    buildMLOpsStatsHistogram(CentroidHistogram histogram) {
        List<Double> centroids = new ArrayList<Double>();
        List<Long> counts = new ArrayList<Long>();

        // Buckets are unpacked in list order into two parallel lists: buckets (1.5, 3) and (4.0,
        // 2) give centroids [1.5, 4.0] and counts [3, 2].
        for(CentroidBucket bucket : histogram.getBucketList()) {
            centroids.add(Double.valueOf(bucket.getCentroid()));
            counts.add(Long.valueOf(bucket.getCount()));
        }

        return new NumericStats.MLOpsStatsHistogram(centroids, counts);
    }

    private static List<Double> convertToListOfDouble(List<?> objList) {
        // The list must be non-empty, since get(0) throws otherwise. The first element's type
        // picks the conversion for every element, and an unsupported type yields null.
        Object firstElement = objList.get(0);
        List<Double> listDouble;
        if (firstElement instanceof String) {
            listDouble = objList.stream()
                                .map(e -> parseStringToDouble((String)e))
                                .collect(Collectors.toList());
        } else if (firstElement instanceof Number) {
            // Mixed Number types are accepted because each is read through Number.
            listDouble = objList.stream().map(e -> ((Number)e).doubleValue()).collect(Collectors.toList());
        } else {
            listDouble = null;
        }

        return listDouble;
    }

    /**
     * Null and the exact string "nan" become NaN, and "true" or "false" in any case become 1.0 or
     * 0.0. Anything else goes to Double.parseDouble, so "NaN" and "3.5" parse, while other text
     * throws NumberFormatException.
     */
    private static double parseStringToDouble(String input) {
        double output;
        if (input == null || input.equals("nan")) {
            output = Double.NaN;
        } else if (input.equalsIgnoreCase("true")) {
            output = 1.0;
        } else if (input.equalsIgnoreCase("false")) {
            output = 0.0;
        } else {
            output = Double.parseDouble(input);
        }

        return output;
    }

    private static boolean isPrimitivePrediction(Object prediction) {
        // Only these five boxed types qualify; other Number types such as Byte or BigDecimal, and
        // Strings, fail this test and reach the invalid-class error in the caller.
        if (!(prediction.getClass().isPrimitive() ||
              prediction instanceof Double ||
              prediction instanceof Integer ||
              prediction instanceof Long ||
              prediction instanceof Short ||
              prediction instanceof Float)) {
            return false;
        }
        return true;
    }

}
