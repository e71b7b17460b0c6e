/*
 * Accumulates summary statistics over successive batches of feature values and prediction scores,
 * keeping running totals in three maps that each aggregate call merges into. aggregate validates
 * the batch and fills in defaults, then aggregates predictions per class, and aggregates features
 * after TypeConversion maps them to their aggregation types. Numeric data become a
 * NumericAggregate of counts, min, max, sum, sum of squares and a centroid histogram; categories
 * and text become a CategoricalAggregate of value counts. A new result for a name already seen is
 * combined with the stored one through merge, so the getters reflect every batch so far.
 */
package com.dorralin.mlops.stats;

import com.dorralin.mlops.stats.exceptions.StatsAggregationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoublePredicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.Row;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;

public class StatsAggregator {

    private static Logger logger = LoggerFactory.getLogger(StatsAggregator.class);

    /**
     * Keyed by feature name; a feature lands in the numeric or the categorical map depending on
     * its converted type.
     */
    private Map<String, NumericAggregate> featuresNumericAggregates = new HashMap<>();
    private Map<String, CategoricalAggregate> featuresCategoricalAggregates = new HashMap<>();
    /**
     * LinkedHashMap keeps classes in first-seen order, so getPredictionClassNamesList and
     * getPredictionsAggregates return matching positions.
     */
    private Map<String, NumericAggregate> predictionsAggregatesMap = new LinkedHashMap<>();

    public List<String> getPredictionClassNamesList() {
        return new ArrayList<>(predictionsAggregatesMap.keySet());
    }

    private NumericAggregate aggregateNumericalFeature(List<Double> values, int histogramBinCount) {
        DoubleColumn column = DoubleColumn.create("value", values);
        return aggregateNumericalFeature(column, histogramBinCount);
    }

    private NumericAggregate aggregateNumericalFeature(DoubleColumn column, int histogramBinCount) {

        NumericAggregate ng = new NumericAggregate();
        ng.missingCount = column.countMissing();
        // count is the column size minus the entries the column reports as missing.
        ng.count = column.size() - ng.missingCount;

        ng.max = column.max();
        ng.sumOfSquares = column.sumOfSquares();
        ng.min = column.min();
        ng.sum = column.sum();

        ng.histogram = new CentroidHistogram(histogramBinCount);
        // The cast picks the DoublePredicate overload of filter.
        ng.histogram.push(column.filter((DoublePredicate) x -> !Double.isNaN(x)));

        return ng;
    }

    private CategoricalAggregate aggregateCategoricalFeature(List<String> values) {
        StringColumn column = StringColumn.create("category", values);
        return aggregateCategoricalFeature(column);
    }

    private CategoricalAggregate aggregateCategoricalFeature(StringColumn column) {

        CategoricalAggregate cg = new CategoricalAggregate();
        cg.missingCount = column.countMissing();
        cg.count = column.size() - cg.missingCount;
        cg.textWordCount = null;
        // Empty strings, which convertToListOfString makes from nulls, are dropped so they never
        // appear as a category: ["a", "b", "a", null] gives {a: 2, b: 1}.
        StringColumn filtered = column.filter(x -> !x.isEmpty());
        // countByCategory yields a table with Category and Count columns, read row by row below.
        Table countByCategory = filtered.countByCategory();

        for (Row row : countByCategory) {
            String category = row.getString("Category");
            int count = row.getInt("Count");
            cg.categoryCounts.put(category, count);
        }
        return cg;
    }

    private CategoricalAggregate aggregateTextStatsFeature(List<Object> objList,
                                                           FeatureType featureType) {

        // Each value is turned into a string, with null becoming the empty string, then stripped
        // of digits and lower-cased, so "Room 42" becomes "room ".
        List<String> stringList =
                objList.stream()
                        .map(e -> (e == null) ? "" : e)
                        .map(String::valueOf)
                        .map(s -> (s.replaceAll("\\d", "")).toLowerCase())
                        .collect(Collectors.toList());

        StringColumn featureCount = StringColumn.create("category", stringList);
        CategoricalAggregate cg = new CategoricalAggregate();
        cg.missingCount = featureCount.countMissing();
        cg.count = featureCount.size() - cg.missingCount;

        // Form another column which contains list of all words frequency count for this feature
        // It requires looking at each sentence and finding number of words in that
        StringColumn words = StringColumn.create("category");
        stringList.forEach(
                sentence -> {
                    List<String> splitStr;
                    if (featureType == FeatureType.TEXT_WORDS) {
                        // In case of text having words made up of
                        // characters[a-zA-Z_0-9], split them at non word char using "\\W+"
                        splitStr = Arrays.asList(sentence.split("\\W+"));
                    } else {
                        // In case of character count ignore any split keys.
                        splitStr = Arrays.asList(sentence.split(""));
                    }
                    // Deduplicating within each value means a count is the number of values
                    // containing a token, not its total occurrences: "a cat" and "a dog" give a:
                    // 2, cat: 1, dog: 1.
                    HashSet<String> uniqueWords = new HashSet<>(splitStr);
                    words.addAll(new ArrayList<>(uniqueWords));
                });

        // Finally create table containing words to count mapping by using countByCategory
        StringColumn filtered = words.filter(x -> !x.isEmpty());
        Table countByCategory = filtered.countByCategory();
        // textWordCount is the total of the per-value distinct tokens kept, 4 for the "a cat", "a
        // dog" example.
        cg.textWordCount = filtered.size() - filtered.countMissing();
        for (Row row : countByCategory) {
            String category = row.getString("Category");
            int count = row.getInt("Count");
            cg.categoryCounts.put(category, count);
        }
        return cg;
    }

    private void aggregatePredictions(
            Map<String, List<Double>> predictionsMap, int histogramBinCount) {

        // Each class's scores are aggregated alone, then merged into that class's running
        // aggregate, or stored as they are on first sight.
        predictionsMap.forEach((className, predictions) -> {
            NumericAggregate aggregate = aggregateNumericalFeature(predictions, histogramBinCount);
            NumericAggregate current = predictionsAggregatesMap.get(className);
            NumericAggregate insert = (current != null) ? current.merge(aggregate) : aggregate;
            predictionsAggregatesMap.put(className, insert);
        });
    }

    private void aggregateFeatures(
            Map<String, List<Object>> features,
            Map<String, FeatureType> featureTypes,
            int histogramBinCount) {

        if (features.isEmpty()) {
            return;
        }

        // Driven by featureTypes, so a feature present in the data but without a type is never
        // aggregated; a typed feature with absent or empty data is skipped.
        featureTypes.forEach(
                (featureName, featureType) -> {

                    logger.debug("Iterating over: " + featureName + " of type: " + featureType);

                    List<Object> objList = features.get(featureName);

                    if (objList == null || objList.isEmpty()) {
                        logger.debug("Skipping feature: " + featureName + " not in data");
                        return;
                    }

                    switch (featureType) {

                        case NUMERIC:
                            // Mixed inputs are normalized first, e.g. ["2.5", 3, "x"] becomes
                            // [2.5, 3.0, NaN].
                            List<Double> doubleList = convertToListOfDouble(objList);
                            updateNumericAggregate(
                                    featureName,
                                    aggregateNumericalFeature(doubleList, histogramBinCount));
                            break;

                        case CATEGORY:
                            List<String> stringList = convertToListOfString(objList);
                            updateCategoricalAggregate(
                                    featureName, aggregateCategoricalFeature(stringList));
                            break;

                        case TEXT_WORDS:
                        case TEXT_CHARS:
                            updateCategoricalAggregate(
                                    featureName,
                                    aggregateTextStatsFeature(objList, featureType));
                            break;
                        // Other types are logged and left out of both result maps.
                        default:
                            logger.warn("Aggregation not implemented for " + featureType);

                            break;
                    }
                });
    }

    /**
     * Merging keeps running totals across aggregate calls; the first batch for a name is stored
     * directly.
     */
    private void updateNumericAggregate(String featureName, NumericAggregate aggregate) {
        NumericAggregate current = featuresNumericAggregates.get(featureName);
        NumericAggregate insert = (current != null) ? current.merge(aggregate) : aggregate;
        featuresNumericAggregates.put(featureName, insert);
    }

    private void updateCategoricalAggregate(String featureName, CategoricalAggregate aggregate) {
        CategoricalAggregate current = featuresCategoricalAggregates.get(featureName);
        CategoricalAggregate insert = (current != null) ? current.merge(aggregate) : aggregate;
        featuresCategoricalAggregates.put(featureName, insert);
    }

    private List<String> convertToListOfString(List<Object> objList) {
        return objList.stream()
                .map(e -> (e == null) ? "" : e)
                .map(String::valueOf)
                .collect(Collectors.toList());
    }

    private List<Double> convertToListOfDouble(List<Object> objList) {
        // Values that can't be converted become Double.NaN;
        // NaNs are filtered out before they are pushed to the histogram.
        return objList.stream()
                .map(
                        e -> {
                            // Anything that is neither a String nor a Number, including null and
                            // Boolean objects, becomes NaN.
                            if (e instanceof String) {
                                return parseStringToDouble((String) e);
                            } else if (e instanceof Number) {
                                return ((Number) e).doubleValue();
                            } else {
                                return Double.NaN;
                            }
                        })
                .collect(Collectors.toList());
    }

    // Parses a numeric string; "nan" and unparsable input give NaN, "true"/"false" give 1/0
    private Double parseStringToDouble(String input) {
        // Only the exact lower-case "nan" is matched here; other spellings such as "NaN" are read
        // as NaN by Double.parseDouble.
        if ((input == null) || (input.equals("nan"))) {
            return Double.NaN;
        } else if (input.equalsIgnoreCase("true")) {
            return 1.0;
        } else if (input.equalsIgnoreCase("false")) {
            return 0.0;
        } else {
            try {
                return Double.parseDouble(input);
            } catch (NumberFormatException nfe) {
                return Double.NaN;
            }
        }
    }

    public void aggregate(
            Map<String, List<Object>> features,
            Map<String, FeatureType> featureTypes,
            Map<String, List<Double>> predictions,
            Integer histogramBinCount,
            Integer distinctCategoryCount)
            throws StatsAggregationException {
        // Delegates with an empty formats map.
        aggregate(features, featureTypes, predictions, histogramBinCount, distinctCategoryCount,
                Collections.emptyMap());
    }

    public void aggregate(
            Map<String, List<Object>> features,
            Map<String, FeatureType> featureTypes,
            Map<String, List<Double>> predictions,
            Integer histogramBinCount,
            Integer distinctCategoryCount,
            Map<String, String> featureFormats)
            throws StatsAggregationException {

        // Validation runs before the defaults, so only explicitly passed non-positive counts are
        // rejected; nulls then become 100 bins and 10000 categories.
        validateInput(features, predictions, histogramBinCount, distinctCategoryCount);

        if (histogramBinCount == null) {
            histogramBinCount = 100;
        }

        if (distinctCategoryCount == null) {
            distinctCategoryCount = 10000;
        }

        if ((predictions != null) && (!predictions.isEmpty())) {
            logger.debug("Aggregating predictions");
            aggregatePredictions(predictions, histogramBinCount);
        }

        if ((features != null) && (!features.isEmpty())) {
            logger.debug("Aggregating features");

            // Features are converted before dispatch, so the types switched on in
            // aggregateFeatures are the converted ones, not the caller's.
            TypeConversion.ConvertedFeatureTypes convertedFeaturesTypes =
                    TypeConversion.convertFeaturesForAggregation(features, featureTypes,
                            featureFormats);

            aggregateFeatures(
                    convertedFeaturesTypes.features,
                    convertedFeaturesTypes.featureTypes,
                    histogramBinCount);
        }
    }

    private void validateInput(
            Map<String, List<Object>> featureData,
            Map<String, List<Double>> predictions,
            Integer histogramBinCount,
            Integer distinctCategoryCount)
            throws StatsAggregationException {

        boolean featuresPresent = (featureData != null) && (!featureData.isEmpty());
        boolean predictionsPresent = (predictions != null) && (!predictions.isEmpty());

        int numFeatureRecords = 0;
        int numPredictions = 0;
        if (featuresPresent) {
            // Row counts compare only the first list in each map, by its iteration order; for
            // example, 10 feature rows against 8 prediction scores throw.
            numFeatureRecords = featureData.entrySet().iterator().next().getValue().size();
        }

        if (predictionsPresent) {
            numPredictions = predictions.entrySet().iterator().next().getValue().size();
        }

        if ((featuresPresent && predictionsPresent) && (numFeatureRecords != numPredictions)) {
            throw new StatsAggregationException(
                    "Different numbers of rows for features and predictions specified");
        }

        if (predictionsPresent) {
            for (List<Double> predictionList : predictions.values()) {
                // A null score in any class list rejects the whole batch before anything is
                // aggregated.
                if (predictionList.contains(null)) {
                    throw new StatsAggregationException(
                            "Missing values are not permitted in predictions");
                }
            }
        }

        if ((histogramBinCount != null) && (histogramBinCount <= 0)) {
            throw new StatsAggregationException(
                    "If specified, histogram_bin_count must be a positive integer");
        }

        if ((distinctCategoryCount != null) && (distinctCategoryCount <= 0)) {
            throw new StatsAggregationException(
                    "If specified, distinct_category_count must be a positive integer");
        }
    }

    public List<NumericAggregate> getPredictionsAggregates() {
        // Same order as getPredictionClassNamesList.
        return new ArrayList<>(predictionsAggregatesMap.values());
    }

    /**
     * Returns the live map, so a later aggregate call changes what the caller holds.
     */
    public Map<String, NumericAggregate> getFeaturesNumericAggregates() {
        return featuresNumericAggregates;
    }

    public Map<String, CategoricalAggregate> getFeaturesCategoricalAggregates() {
        return featuresCategoricalAggregates;
    }
}
