/*
 * Gathers one FeatureStat per feature, each pairing a name with numeric or categorical statistics,
 * and gives them validation, equality and a Gson mapping. isValid walks the features in order,
 * hands numeric checks to NumericStats.isValid, runs categorical checks here and returns the first
 * error text or null. The serializer writes each feature as a name plus one stats member, and the
 * deserializer rebuilds the list in the same order, so a round trip keeps feature order, and
 * equality holds whenever the nested stats also survive it.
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
 * Per-feature statistics, serialized as an array of objects holding the feature "name" and
 * either a "numeric" or a "categorical" member.
 */
public class FeatureStatistics implements StatisticsValidator {

    /**
     * Insertion order is kept and duplicate names are not rejected; equals compares this list
     * element by element in order.
     */
    private List<FeatureStat> features = new ArrayList<>();

    public FeatureStatistics() {
    }

    public void addFeatureStatistic(FeatureStat featureStat) {
        features.add(featureStat);
    }

    /**
     * Returns the live list, so a caller that changes it changes this object.
     */
    public List<FeatureStat> getFeatures() {
        return features;
    }

    /**
     * Holds either numeric or categorical statistics of one feature, never both.
     */
    public static class FeatureStat {
        private String name;
        /**
         * Each constructor sets one of numeric and categorical and leaves the other null; isValid
         * and the serializer choose between them by testing numeric != null.
         */
        private NumericFeatureStats numeric;
        private CategoricalFeatureStats categorical;

        public FeatureStat(String name, NumericFeatureStats numeric) {
            this.name = name;
            this.numeric = numeric;
        }

        public FeatureStat(String name, CategoricalFeatureStats categorical) {
            this.name = name;
            this.categorical = categorical;
        }

        /**
         * Comparing getClass() means an instance of a subclass is never equal to a plain
         * FeatureStat.
         */
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FeatureStat that = (FeatureStat) o;
            return Objects.equals(name, that.name) && Objects.equals(numeric, that.numeric) &&
                Objects.equals(categorical, that.categorical);
        }

        /**
         * Hashes the same three fields equals compares, so equal stats hash alike.
         */
        @Override public int hashCode() {
            return Objects.hash(name, numeric, categorical);
        }
    }

    public static class NumericFeatureStats {
        private Long missingCount;
        private NumericStats stats;

        /**
         * stats must be non-null for a numeric feature, since FeatureStatistics.isValid calls
         * stats.isValid() on it.
         */
        public NumericFeatureStats(Long missingCount, NumericStats stats) {
            this.missingCount = missingCount;
            this.stats = stats;
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            NumericFeatureStats that = (NumericFeatureStats) o;
            return Objects.equals(missingCount, that.missingCount) && Objects.equals(stats, that.stats);
        }

        @Override public int hashCode() {
            return Objects.hash(missingCount, stats);
        }
    }

    public static class CategoricalFeatureStats {
        /**
         * The three counts are Long so they can be null, which isValid accepts; only values below
         * zero fail.
         */
        private Long missingCount;
        private Long count;
        private Long textWordCount; /* null unless the feature is text */
        /**
         * isValid reads categories and both its lists without null checks, so they must be set
         * before validation.
         */
        private Categories categories;

        /**
         * Category values with their counts as parallel lists.
         */
        public static class Categories {
            private List<String> values;
            private List<Long> counts;

            /**
             * values.get(i) pairs with counts.get(i); only isValid checks that the two lengths
             * match.
             */
            public Categories(List<String> values, List<Long> counts) {
                this.values = values;
                this.counts = counts;
            }

            @Override public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                Categories that = (Categories) o;
                return Objects.equals(values, that.values) && Objects.equals(counts, that.counts);
            }

            @Override public int hashCode() {
                return Objects.hash(values, counts);
            }
        }

        public CategoricalFeatureStats(Long missingCount, Long count, Long textWordCount, Categories categories) {
            this.missingCount = missingCount;
            this.count = count;
            this.textWordCount = textWordCount;
            this.categories = categories;
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CategoricalFeatureStats that = (CategoricalFeatureStats) o;
            return Objects.equals(missingCount, that.missingCount) && Objects.equals(count, that.count) &&
                Objects.equals(textWordCount, that.textWordCount) && Objects.equals(categories, that.categories);
        }

        @Override public int hashCode() {
            return Objects.hash(missingCount, count, textWordCount, categories);
        }

        /**
         * Checks run in a fixed order and the first failure is returned: values ["a", "b"] with
         * counts [3] give "Category value count 2 is not equal to corresponding count entries: 1",
         * and counts [3, -1] give "Index 1: Category value count is < 0"; a null entry in counts
         * passes.
         */
        private String isValid() {
            if (isNegative(missingCount) || isNegative(count) || isNegative(textWordCount)) {
                return "counts cannot be < 0";
            }
            if (categories.values.size() != categories.counts.size()) {
                return "Category value count " + categories.values.size() +
                    " is not equal to corresponding count entries: " + categories.counts.size();
            }
            for (int ii = 0; ii < categories.counts.size(); ii++) {
                if (isNegative(categories.counts.get(ii))) {
                    return "Index " + ii + ": Category value count is < 0";
                }
            }
            return null;
        }

        private static boolean isNegative(Long value) {
            return value != null && value < 0;
        }
    }

    /**
     * Delegates to List.equals, so the same features in another order are not equal.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FeatureStatistics that = (FeatureStatistics) o;
        return Objects.equals(features, that.features);
    }

    @Override public int hashCode() {
        return Objects.hash(features);
    }

    /**
     * Features are checked in list order and the first error comes back prefixed with the feature
     * name, e.g. "Feature 'color': counts cannot be < 0" for a categorical count of -1; an empty
     * list yields null.
     */
    @Override public String isValid() {
        for (FeatureStat featureStat : features) {
            String validationError = featureStat.numeric != null ? featureStat.numeric.stats.isValid() :
                featureStat.categorical.isValid();
            if (validationError != null) {
                return "Feature '" + featureStat.name + "': " + validationError;
            }
        }
        return null;
    }

    /**
     * Implements the raw JsonSerializer type, so serialize receives Object and casts it to
     * FeatureStatistics.
     */
    public static class FeatureStatisticsSerializer implements JsonSerializer {

        @Override public JsonElement serialize(Object featureStatsObj, Type type, JsonSerializationContext ctx) {
            JsonArray featureStatObjects = new JsonArray();
            // The cast throws ClassCastException if this serializer is given any other type.
            for (FeatureStat featureStat : ((FeatureStatistics) featureStatsObj).features) {
                JsonObject featureStatObject = new JsonObject();
                featureStatObject.addProperty("name", featureStat.name);
                if (featureStat.numeric != null) {
                    // Nested stats go through ctx, so they use whatever adapters the Gson instance
                    // has for those types.
                    featureStatObject.add("numeric", ctx.serialize(featureStat.numeric));
                } else {
                    featureStatObject.add("categorical", ctx.serialize(featureStat.categorical));
                }
                featureStatObjects.add(featureStatObject);
            }
            return featureStatObjects;
        }
    }

    public static class FeatureStatisticsDeserializer implements JsonDeserializer {

        /**
         * Expects a JSON array whose elements are objects with a string "name"; an element with
         * neither stats member takes the categorical branch.
         */
        @Override public Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext ctx) throws JsonParseException {
            FeatureStatistics featureStatistics = new FeatureStatistics();
            // getAsJsonArray throws IllegalStateException when the input is not an array.
            for (JsonElement featureStatElement : jsonElement.getAsJsonArray()) {
                JsonObject featureStatObject = featureStatElement.getAsJsonObject();
                String name = featureStatObject.get("name").getAsString();
                // The member name tells numeric from categorical statistics.
                if (featureStatObject.has("numeric")) {
                    featureStatistics.addFeatureStatistic(new FeatureStat(name,
                        (NumericFeatureStats) ctx.deserialize(featureStatObject.get("numeric"), NumericFeatureStats.class)));
                } else {
                    featureStatistics.addFeatureStatistic(new FeatureStat(name,
                        (CategoricalFeatureStats) ctx.deserialize(featureStatObject.get("categorical"), CategoricalFeatureStats.class)));
                }
            }
            // Features are added in array order, matching the order the serializer wrote them.
            return featureStatistics;
        }
    }
}
