package com.dorralin.mlops.stats;

import java.util.function.DoubleBinaryOperator;

public class NumericAggregate {

    public int missingCount;
    public int count;
    public double min;
    public double max;
    public double sum;
    public double sumOfSquares;
    public CentroidHistogram histogram;

    public NumericAggregate merge(NumericAggregate other) {
        NumericAggregate merged = new NumericAggregate();
        merged.missingCount = missingCount + other.missingCount;
        merged.count = count + other.count;
        merged.min = combine(min, other.min, Math::min);
        merged.max = combine(max, other.max, Math::max);
        merged.sum = sum + other.sum;
        merged.sumOfSquares = sumOfSquares + other.sumOfSquares;
        merged.histogram = histogram.merge(other.histogram);
        return merged;
    }

    // The min or max of an all-missing column is NaN, so a NaN side is ignored.
    private static double combine(double a, double b, DoubleBinaryOperator operator) {
        return Double.isNaN(a) ? b : Double.isNaN(b) ? a : operator.applyAsDouble(a, b);
    }
}
