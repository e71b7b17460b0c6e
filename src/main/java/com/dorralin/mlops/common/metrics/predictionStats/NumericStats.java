/*
 * Holds summary statistics for one numeric series: a sample count, min, max, sum, sum of squares
 * and a histogram of centroids with matching counts. Instances are made through
 * NumericStatsBuilder, whose fields the constructor copies as they are. They are checked through
 * isValid, which returns null when valid or a message naming the first rule that fails. equals and
 * hashCode cover all six fields, the histogram included.
 */
package com.dorralin.mlops.common.metrics.predictionStats;

import java.util.List;
import java.util.Objects;

public class NumericStats {
    private Long count; /* representing total samples */
    private Double min;
    private Double max;
    private Double sum;
    private Double sumOfSquares;
    private MLOpsStatsHistogram histogram;

    /**
     * A histogram stored as two parallel lists, where entry i of counts is paired with centroid i.
     */
    public static class MLOpsStatsHistogram {
        /* Max number of bins in a histogram */
        public final static int MAX_HISTOGRAM_BINS = 500;

        private List<Double> centroids;

        private List<Long> counts;

        public MLOpsStatsHistogram(List<Double> centroids, List<Long> counts) {
            this.centroids = centroids;
            this.counts = counts;
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MLOpsStatsHistogram histogram = (MLOpsStatsHistogram) o;
            return centroids.equals(histogram.centroids) && counts.equals(histogram.counts);
        }

        @Override public int hashCode() {
            return Objects.hash(centroids, counts);
        }

        /**
         * Checks run in a fixed order and the first failure wins: length mismatch, then empty,
         * then more than MAX_HISTOGRAM_BINS, then any negative count. For example, 3 centroids
         * with 2 counts report the mismatch even if a count is negative, and 501 matched bins
         * report the bin limit.
         */
        public String isValid() {
            if (centroids.size() != counts.size()) {
                return "Centroid count "+ centroids.size() +" are not equal to corresponding count entries: " + counts.size();
            }
            /* Empty Histograms */
            if (centroids.size() == 0) {
                return "Empty Histogram";
            }
            if (centroids.size() > MAX_HISTOGRAM_BINS) {
                return "API currently supports only " + MAX_HISTOGRAM_BINS + " number of histogram bins, Input histogram has " + centroids.size() + " bins";
            }
            // Reports only the lowest index with a negative count; the centroid values themselves
            // are not checked.
            for (int ii = 0; ii < centroids.size(); ii++) {
                if (counts.get(ii) < 0) {
                    return "Index " + ii + ": Histogram value count is < 0";
                }
            }
            return null;
        }
    }

    public NumericStats(NumericStatsBuilder numericStatsBuilder) {
        this.count = numericStatsBuilder.count;
        this.min = numericStatsBuilder.min;
        this.max = numericStatsBuilder.max;
        this.sum = numericStatsBuilder.sum;
        this.sumOfSquares = numericStatsBuilder.sumOfSquares;
        this.histogram = numericStatsBuilder.histogram;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NumericStats that = (NumericStats) o;
        return count.equals(that.count) &&
            min.equals(that.min) &&
            max.equals(that.max) &&
            sum.equals(that.sum) &&
            sumOfSquares.equals(that.sumOfSquares) &&
            histogram.equals(that.histogram);
    }

    @Override public int hashCode() {
        return Objects.hash(count, min, max, sum, sumOfSquares, histogram);
    }

    /**
     * Only count and sumOfSquares are range-checked here; min, max and sum are accepted as given,
     * and a passing result still depends on the histogram check.
     */
    public String isValid() {
        if (count < 0) {
            return "'count' for the numeric stats cannot be < 0";
        }
        if (sumOfSquares < 0) {
            return "'sumOfSquares' for the numeric stats cannot be < 0";
        }
        return histogram.isValid();
    }

    /**
     * Setters return the builder for chaining; fields never set stay null, and build copies them
     * as they are.
     */
    public static class NumericStatsBuilder {
        private Long count; /* representing total samples */
        private Double min;
        private Double max;
        private Double sum;
        private Double sumOfSquares;
        private MLOpsStatsHistogram histogram;

        public NumericStatsBuilder() {
        }

        public NumericStatsBuilder setCount(Long count) {
            this.count = count;
            return this;
        }

        public NumericStatsBuilder setHistogram(MLOpsStatsHistogram histogram) {
            this.histogram = histogram;
            return this;
        }

        public NumericStatsBuilder setMax(Double max) {
            this.max = max;
            return this;
        }

        public NumericStatsBuilder setMin(Double min) {
            this.min = min;
            return this;
        }

        public NumericStatsBuilder setSum(Double sum) {
            this.sum = sum;
            return this;
        }

        public NumericStatsBuilder setSumOfSquares(Double sumOfSquares) {
            this.sumOfSquares = sumOfSquares;
            return this;
        }

        public NumericStats build() {
            return new NumericStats(this);
        }
    }
}
