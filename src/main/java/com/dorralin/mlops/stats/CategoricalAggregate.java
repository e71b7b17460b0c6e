package com.dorralin.mlops.stats;

import java.util.HashMap;

public class CategoricalAggregate {

    public int missingCount;
    public int count;
    public Integer textWordCount;
    public HashMap<String, Integer> categoryCounts = new HashMap<>();

    public CategoricalAggregate merge(CategoricalAggregate other) {
        CategoricalAggregate merged = new CategoricalAggregate();
        merged.missingCount = missingCount + other.missingCount;
        merged.count = count + other.count;
        // textWordCount stays null only when both sides are null; a null side counts as 0.
        if (textWordCount != null || other.textWordCount != null) {
            merged.textWordCount = (textWordCount == null ? 0 : textWordCount)
                    + (other.textWordCount == null ? 0 : other.textWordCount);
        }
        merged.categoryCounts.putAll(categoryCounts);
        other.categoryCounts.forEach((category, n) -> merged.categoryCounts.merge(category, n, Integer::sum));
        return merged;
    }
}
