/*
 * Keeps configuration values in a TreeMap keyed by each key's registered name, converting every
 * value to the key's type as it is set. The constructor seeds it from the environment, and later
 * setValue or setConfigString calls overwrite those values. Lookups resolve names through
 * ConfigConstants as well, so getStringValue fails on a missing value while getValueWithDefault
 * falls back to its default.
 */
package com.dorralin.mlops.common.config;

import com.dorralin.mlops.common.constants.ConfigConstants;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRInvalidValue;
import com.dorralin.mlops.common.exceptions.DRVarNotFound;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration values stored under their registered key names and converted to the key's type.
 * Keys that are set in the process environment are loaded at construction.
 */
public class MappedConfig {
    private static final Logger logger = LoggerFactory.getLogger(MappedConfig.class);

    private final ConfigConstants configConstants = new ConfigConstants();
    /**
     * A null value may be stored, and both getters treat it as unset; the TreeMap also fixes the
     * order toString prints.
     */
    private final Map<String, Object> values = new TreeMap<>();

    public MappedConfig() {
        for (String key : configConstants.getAllKeys()) {
            String value = System.getenv(key);
            if (value != null) {
                // A bad environment value is logged and skipped, so construction does not fail on
                // it.
                try {
                    setValue(key, value);
                } catch (DRInvalidValue | DRVarNotFound e) {
                    logger.warn("Ignoring environment variable " + key + ": " + e.getMessage());
                }
            }
        }
    }

    public void setValue(String key, Object value) throws DRInvalidValue, DRVarNotFound {
        // getConfigKey may throw DRVarNotFound; the value is stored under configKey.keyName, the
        // same name every getter looks up.
        ConfigConstants.ConfigKey configKey = configConstants.getConfigKey(key);
        values.put(configKey.keyName, convert(configKey, value));
    }

    private static Object convert(ConfigConstants.ConfigKey configKey, Object value) throws DRInvalidValue {
        if (value == null) {
            return null;
        }
        // INT_KEY: " 42 " becomes 42 and "4.2" throws DRInvalidValue. BOOLEAN_KEY: " TRUE "
        // becomes true and "yes" throws. Any other key type stores value.toString().
        switch (configKey.keyType) {
            case INT_KEY:
                if (value instanceof Integer) {
                    return value;
                }
                try {
                    return Integer.parseInt(value.toString().trim());
                } catch (NumberFormatException e) {
                    throw new DRInvalidValue("Value '" + value + "' of " + configKey.keyName + " is not an integer");
                }
            case BOOLEAN_KEY:
                String str = value.toString().trim();
                if (value instanceof Boolean || str.equalsIgnoreCase("true") || str.equalsIgnoreCase("false")) {
                    return Boolean.parseBoolean(str);
                }
                throw new DRInvalidValue("Value '" + value + "' of " + configKey.keyName + " is not a boolean");
            default:
                return value.toString();
        }
    }

    public String getStringValue(String key) throws DRVarNotFound {
        Object value = values.get(configConstants.getConfigKey(key).keyName);
        if (value == null) {
            throw new DRVarNotFound("Configuration key " + key + " has no value");
        }
        return value.toString();
    }

    @SuppressWarnings("unchecked")
    public <T> T getValueWithDefault(String key, T defaultValue) {
        try {
            Object value = values.get(configConstants.getConfigKey(key).keyName);
            // Erasure leaves this cast unchecked, so a stored value of another type, such as an
            // Integer read with a String default, throws ClassCastException only where the caller
            // uses it.
            return value != null ? (T) value : defaultValue;
        } catch (DRVarNotFound e) {
            return defaultValue;
        }
    }

    public SpoolerType getSpoolerType() throws DRCommonException {
        String spoolerType = getStringValue("MLOPS_SPOOLER_TYPE");
        try {
            // Upper-casing lets "stdout" select STDOUT; an unset key throws DRVarNotFound from
            // getStringValue, and an unknown name throws DRInvalidValue.
            return SpoolerType.valueOf(spoolerType.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new DRInvalidValue("Unknown spooler type: '" + spoolerType + "'");
        }
    }

    public void setConfigString(String config, char entrySeparator, char keyValueSeparator)
            throws DRInvalidValue, DRVarNotFound {
        // Pattern.quote makes a separator such as '|' or '.' split literally; blank entries are
        // skipped, and entries before a failing one stay applied.
        for (String entry : config.split(Pattern.quote(String.valueOf(entrySeparator)))) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            int separatorIndex = entry.indexOf(keyValueSeparator);
            if (separatorIndex < 0) {
                throw new DRInvalidValue("Configuration entry '" + entry + "' has no value");
            }
            // Only the first keyValueSeparator splits, so with '=' the entry "K=a=b" sets K to
            // "a=b".
            setValue(entry.substring(0, separatorIndex).trim(), entry.substring(separatorIndex + 1).trim());
        }
    }

    public static void validateUrl(String url) throws DRCommonException {
        try {
            // A string without a protocol fails in the URL constructor; one containing a space
            // passes that but fails in toURI(), and both become DRInvalidValue.
            new URL(url).toURI();
        } catch (MalformedURLException | URISyntaxException e) {
            throw new DRInvalidValue("Invalid URL: '" + url + "'");
        }
    }

    @Override
    public String toString() {
        return "MappedConfig " + values;
    }
}
