package com.dorralin.mlops.stats.exceptions;

public class StatsAggregationException extends Exception {
    public StatsAggregationException(String message) {
        super(message);
    }
}
