package com.dorralin.mlops.stats;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TypeConversion {

    public static class ConvertedFeatureTypes {
        public Map<String, List<Object>> features;
        public Map<String, FeatureType> featureTypes;
    }

    /**
     * Converts DATE features to NUMERIC epoch seconds, parsed with the feature's SimpleDateFormat
     * pattern; a value that is null or can't be parsed, or a feature with no pattern, gives NaN,
     * which counts as missing. Other types pass through. With null featureTypes nothing is typed,
     * so no feature is aggregated. The caller's maps are not changed.
     */
    public static ConvertedFeatureTypes convertFeaturesForAggregation(
            Map<String, List<Object>> features,
            Map<String, FeatureType> featureTypes,
            Map<String, String> featureFormats) {

        ConvertedFeatureTypes converted = new ConvertedFeatureTypes();
        converted.features = new HashMap<>(features);
        converted.featureTypes = new HashMap<>();
        if (featureTypes == null) {
            return converted;
        }

        featureTypes.forEach((featureName, featureType) -> {
            List<Object> values = features.get(featureName);
            if (featureType == FeatureType.DATE && values != null) {
                String pattern = (featureFormats == null) ? null : featureFormats.get(featureName);
                SimpleDateFormat format = (pattern == null) ? null : new SimpleDateFormat(pattern);
                converted.features.put(featureName, values.stream()
                        .map(value -> (Object) toEpochSeconds(value, format))
                        .collect(Collectors.toList()));
            }
            converted.featureTypes.put(featureName,
                    (featureType == FeatureType.DATE) ? FeatureType.NUMERIC : featureType);
        });
        return converted;
    }

    private static Double toEpochSeconds(Object value, SimpleDateFormat format) {
        if (value == null || format == null) {
            return Double.NaN;
        }
        try {
            return format.parse(String.valueOf(value)).getTime() / 1000.0;
        } catch (ParseException e) {
            return Double.NaN;
        }
    }
}
