package com.dorralin.mlops.common.metrics;

public enum PredictionsType {
    REGRESSION, BINARY, MULTICLASS
}
