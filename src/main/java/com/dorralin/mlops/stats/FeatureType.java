package com.dorralin.mlops.stats;

public enum FeatureType {
    NUMERIC,
    CATEGORY,
    TEXT_WORDS,
    TEXT_CHARS,
    DATE
}
