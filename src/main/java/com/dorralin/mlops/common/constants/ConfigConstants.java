package com.dorralin.mlops.common.constants;

import com.dorralin.mlops.common.exceptions.DRVarNotFound;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * These are the class variables that represent the config values. Once a new value is added to
 * this file, it should also be added to the constructor below.
 */
public final class ConfigConstants {
    /**
     * Each static String below must equal a key registered in the constructor, or a key of the
     * rename map; verifyAllStaticStringMembersAreRegistered fails on any that is not.
     */
    public static final String DEPLOYMENT_ID_STR = "MLOPS_DEPLOYMENT_ID";
    public static final String MODEL_ID_STR = "MLOPS_MODEL_ID";
    public static final String ASYNC_REPORTING_STR = "MLOPS_ASYNC_REPORTING";
    public static final String REPORT_QUEUE_MAX_SIZE_STR = "MLOPS_REPORT_QUEUE_MAX_SIZE";
    public static final String REPORT_QUEUE_NUM_LISTS_STR = "MLOPS_REPORT_QUEUE_NUM_LISTS";
    public static final String REPORT_QUEUE_LIST_SIZE_STR = "MLOPS_REPORT_QUEUE_LIST_SIZE";
    public static final String TIMEOUT_PROCESS_QUEUE_MS_STR = "MLOPS_TIMEOUT_PROCESS_QUEUE_MS";
    public static final String CHANNEL_NAME_STR = "CHANNEL_NAME";
    public static final String SPOOLER_TYPE_STR = "MLOPS_SPOOLER_TYPE";
    public static final String SPOOLER_ACTION_STR = "MLOPS_SPOOLER_ACTION";
    public static final String SPOOLER_INCLUDE_CHECKSUM_STR = "MLOPS_SPOOLER_CHECKSUM";
    public static final String FEATURE_DATA_ROWS_IN_ONE_MESSAGE_STR = "MLOPS_FEATURE_DATA_ROWS_IN_ONE_MESSAGE";
    public static final String SPOOLER_DEQUEUE_ACK_RECORDS = "MLOPS_SPOOLER_DEQUEUE_ACK_RECORDS";
    public static final String STAT_AGGREGATION_HISTOGRAM_BIN_COUNT = "MLOPS_STAT_AGGREGATION_HISTOGRAM_BIN_COUNT";
    public static final String STAT_AGGREGATION_DISTINCT_CATEGORY_COUNT = "MLOPS_STAT_AGGREGATION_DISTINCT_CATEGORY_COUNT";
    public static final String STAT_AGGREGATION_MAX_RECORDS = "MLOPS_STAT_AGGREGATION_MAX_RECORDS";
    public static final String FILESYSTEM_DIRECTORY_STR = "MLOPS_FILESYSTEM_DIRECTORY";
    public static final String FILESYSTEM_MAX_FILE_SIZE_STR = "MLOPS_FILESYSTEM_MAX_FILE_SIZE";
    public static final String FILESYSTEM_MAX_NUM_FILES_STR = "MLOPS_FILESYSTEM_MAX_NUM_FILES";
    public static final String FILESYSTEM_METADATA_FILE_STR = "MLOPS_FILESYSTEM_METADATA_FILE";
    public static final String FILESYSTEM_ACK_DEADLINE_STR = "MLOPS_FILESYSTEM_ACKNOWLEDGEMENT_DEADLINE";
    public static final String MLOPS_SPOOLER_DATA_FORMAT = "MLOPS_SPOOLER_DATA_FORMAT";
    public static final String SQS_QUEUE_URL_STR = "MLOPS_SQS_QUEUE_URL";
    public static final String SQS_QUEUE_NAME_STR = "MLOPS_SQS_QUEUE_NAME";
    public static final String SQS_VISIBILITY_TIMEOUT_STR = "MLOPS_SQS_VISIBILITY_TIMEOUT";
    public static final String RABBITMQ_QUEUE_URL_STR = "MLOPS_RABBITMQ_QUEUE_URL";
    public static final String RABBITMQ_QUEUE_NAME_STR = "MLOPS_RABBITMQ_QUEUE_NAME";
    public static final String RABBITMQ_SSL_CERTIFICATE_PATH_STR = "MLOPS_RABBITMQ_SSL_CERTIFICATE_PATH";
    public static final String RABBITMQ_SSL_KEYFILE_PATH_STR = "MLOPS_RABBITMQ_SSL_KEYFILE_PATH";
    public static final String RABBITMQ_SSL_CA_CERTIFICATE_PATH_STR = "MLOPS_RABBITMQ_SSL_CA_CERTIFICATE_PATH";
    public static final String RABBITMQ_SSL_TLS_VERSION_STR = "MLOPS_RABBITMQ_SSL_TLS_VERSION";
    public static final String PUBSUB_PROJECT_ID_STR = "MLOPS_PUBSUB_PROJECT_ID";
    public static final String PUBSUB_TOPIC_NAME_STR = "MLOPS_PUBSUB_TOPIC_NAME";
    public static final String PUBSUB_SUBSCRIPTION_NAME_STR = "MLOPS_PUBSUB_SUBSCRIPTION_NAME";
    public static final String PUBSUB_ACK_DEADLINE_STR = "MLOPS_PUBSUB_ACKNOWLEDGEMENT_DEADLINE";
    public static final String KAFKA_TOPIC_NAME = "MLOPS_KAFKA_TOPIC_NAME";
    public static final String KAFKA_BOOTSTRAP_SERVERS = "MLOPS_KAFKA_BOOTSTRAP_SERVERS";
    public static final String KAFKA_CONSUMER_POLL_TIMEOUT_MS = "MLOPS_KAFKA_CONSUMER_POLL_TIMEOUT_MS";
    public static final String KAFKA_MESSAGE_BYTE_SIZE_LIMIT = "MLOPS_KAFKA_MESSAGE_BYTE_SIZE_LIMIT";
    public static final String KAFKA_CONFIG_LOCATION = "MLOPS_KAFKA_CONFIG_LOCATION";
    public static final String KAFKA_AUTO_RELEASE_OFFSET = "MLOPS_KAFKA_AUTO_RELEASE_OFFSET";
    public static final String KAFKA_MAX_FLUSH_MS = "MLOPS_KAFKA_MAX_FLUSH_MS";
    public static final String KAFKA_CONSUMER_GROUP_ID = "MLOPS_KAFKA_CONSUMER_GROUP_ID";
    public static final String KAFKA_CONSUMER_MAX_NUM_MESSAGES = "MLOPS_KAFKA_CONSUMER_MAX_NUM_MESSAGES";
    public static final String KAFKA_ACK_DEADLINE_STR = "MLOPS_KAFKA_ACKNOWLEDGEMENT_DEADLINE";
    public static final String MEMORY_QUEUE_URL_STR = "MLOPS_MEMORY_QUEUE_URL";
    public static final String AGENT_DRYRUN = "MLOPS_AGENT_DRYRUN";
    public static final String AGENT_SHUTDOWN_WAIT_SECS = "MLOPS_AGENT_SHUTDOWN_WAIT_SECS";
    public static final String AGENT_VERIFY_SSL = "MLOPS_AGENT_VERIFY_SSL";
    public static final String AGENT_HTTP_CONCURRENT_REQUESTS = "MLOPS_AGENT_HTTP_CONCURRENT_REQUESTS";
    public static final String PRED_ENV_ID_KEY = "MLOPS_BOSUN_PRED_ENV_ID";
    public static final String PRED_ENV_TYPE_KEY = "MLOPS_BOSUN_PRED_ENV_TYPE";
    public static final String PRED_ENV_PLATFORM_KEY = "MLOPS_BOSUN_PRED_ENV_PLATFORM";
    public static final String PRED_ENV_ENABLE_MONITORING_KEY = "MLOPS_BOSUN_PRED_ENV_ENABLE_MONITORING";
    public static final String PRED_ENV_MLOPS_MONITORING_URL = "MLOPS_BOSUN_MONITORING_URL";
    public static final String PRED_ENV_MLOPS_MONITORING_TOKEN = "MLOPS_BOSUN_MONITORING_TOKEN";
    public static final String MODEL_CONNECTOR_TYPE_KEY = "MLOPS_BOSUN_MODEL_CONNECTOR_TYPE";
    public static final String MODEL_CONNECTOR_SCRATCH_DIR_KEY = "MLOPS_BOSUN_MODEL_CONNECTOR_SCRATCH_DIR";
    public static final String CONFIGURATION_SERVICE_TAG_KEY = "MLOPS_BOSUN_CONFIGURATION_SERVICE_TAG";
    public static final String CONFIGURATION_SERVICE_TYPE_KEY = "MLOPS_BOSUN_CONFIGURATION_SERVICE_TYPE";
    public static final String CONFIGURATION_SERVICE_CONN_DETAIL_KEY = "MLOPS_BOSUN_CONFIGURATION_SERVICE_CONN_DETAIL";

    // Deprecated key names, handled through the rename map
    public static final String OUTPUT_TYPE_STR = "MLOPS_OUTPUT_TYPE";
    /**
     * Each deprecated name must be a key in renameMap, and its target must be a registered current
     * name, or lookups through it fail.
     */
    public static final String INCLUDE_CHECKSUM_STR = "INCLUDE_CHECKSUM";
    public static final String SPOOLER_DIR_PATH_STR = "MLOPS_SPOOLER_DIR_PATH";
    public static final String SPOOLER_FILE_MAX_SIZE_STR = "MLOPS_SPOOLER_FILE_MAX_SIZE";
    public static final String SPOOLER_MAX_FILES_STR = "MLOPS_SPOOLER_MAX_FILES";
    public static final String SPOOLER_METADATA_FILE = "MLOPS_SPOOLER_METADATA_FILE";
    public static final String RABBITMQ_URL_STR = "MLOPS_RABBITMQ_URL";

    /**
     * Type used to convert a configuration value from its string form.
     */
    public static enum KeyType {
        STRING_KEY, INT_KEY, BOOLEAN_KEY
    }

    /**
     * This tuple of key name and key type holds all needed info about a configuration option to load it from
     * environment variables or config file
     */
    public static class ConfigKey {
        /**
         * Same string as the map key it is stored under; lookups compare against this field
         * case-insensitively.
         */
        public String keyName;         // full key name with _ delimiters
        public KeyType keyType;        // type for conversion from string

        public ConfigKey(String keyName, KeyType keyType) {
            this.keyName = keyName;
            this.keyType = keyType;
        }

        @Override
        public String toString() {
            return "key: " + keyName + " type: " + keyType;
        }
    }
    /**
     * Static but not a String, so the registration check skips it.
     */
    private static final Logger logger =
            LoggerFactory.getLogger(ConfigConstants.class);
    // Map of the actual config keys to their full name and type
    private HashMap<String, ConfigKey> configKeysMap;

    // Map of old config keys to their new name
    private HashMap<String, String> renameMap;

    /**
     * Non-static function to register a config key.
     *
     * @param keyStr the value
     * @param keyType the type
     */
    private void registerConfigKey(String keyStr, KeyType keyType) {

        // Registering a name twice replaces the earlier entry, so the last type given wins.
        configKeysMap.put(keyStr, new ConfigKey(keyStr, keyType));
    }

    /**
     * This function verifies that all static string members are registered. Don't call it in a
     * production environment. It's creating a list just for use case of a sanity check of unit test.
     *
     * @throws DRVarNotFound
     */
    public void verifyAllStaticStringMembersAreRegistered() throws DRVarNotFound {
        // getting all the fields from ConfigConstants class
        Field[] declaredFields = ConfigConstants.class.getDeclaredFields();
        // finding out only the static fields of this class
        List<Field> staticFields = new ArrayList<Field>();
        // Only static fields are kept, because field.get(null) below needs no instance and would
        // fail on instance fields such as configKeysMap.
        for (Field field : declaredFields) {
            if (Modifier.isStatic(field.getModifiers())) {
                staticFields.add(field);
            }
        }
        // iterating on all static fields and verifying that all strings keys are registered
        try {
            for (Field field : staticFields) {
                // Only String fields count; the static logger and the enum are skipped.
                if (field.getType() == String.class) { // I just need the string fields
                    // The check uses the field's value, not its name, and needs an exact match,
                    // unlike the suffix match in getConfigKey.
                    if (!configKeysMap.containsKey(field.get(null))
                            && !renameMap.containsKey(field.get(null))) {
                        throw new DRVarNotFound(
                                "Variable " + field.getName() + " is not handled in config list");
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // An IllegalAccessException is reported as DRVarNotFound, so callers handle a single
            // exception type.
            throw new DRVarNotFound("Error in constant definition: " + e);
        }
    }

    /**
     * Every instance builds its own maps. Registration order has no effect on lookups, because
     * HashMap iteration order decides which match comes first.
     */
    public ConfigConstants() {
        configKeysMap = new HashMap<String, ConfigKey>();
        renameMap = new HashMap<String, String>();

        // These are the constant config keys that are used for the HashMap above
        registerConfigKey("MLOPS_DEPLOYMENT_ID", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_MODEL_ID", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_ASYNC_REPORTING", KeyType.BOOLEAN_KEY);
        registerConfigKey("MLOPS_REPORT_QUEUE_MAX_SIZE", KeyType.INT_KEY);
        registerConfigKey("MLOPS_REPORT_QUEUE_LIST_SIZE", KeyType.INT_KEY);
        registerConfigKey("MLOPS_REPORT_QUEUE_NUM_LISTS", KeyType.INT_KEY);
        registerConfigKey("MLOPS_TIMEOUT_PROCESS_QUEUE_MS", KeyType.INT_KEY);
        registerConfigKey("MLOPS_STAT_AGGREGATION_HISTOGRAM_BIN_COUNT", KeyType.INT_KEY);
        registerConfigKey("MLOPS_STAT_AGGREGATION_DISTINCT_CATEGORY_COUNT", KeyType.INT_KEY);
        registerConfigKey("MLOPS_STAT_AGGREGATION_MAX_RECORDS", KeyType.INT_KEY);
        registerConfigKey("CHANNEL_NAME", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_SPOOLER_TYPE", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_SPOOLER_ACTION", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_SPOOLER_CHECKSUM", KeyType.BOOLEAN_KEY);
        registerConfigKey("MLOPS_SPOOLER_DATA_FORMAT", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_FEATURE_DATA_ROWS_IN_ONE_MESSAGE", KeyType.INT_KEY);
        registerConfigKey("MLOPS_SPOOLER_DEQUEUE_ACK_RECORDS", KeyType.BOOLEAN_KEY);
        registerConfigKey("MLOPS_FILESYSTEM_DIRECTORY", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_FILESYSTEM_MAX_FILE_SIZE", KeyType.INT_KEY);
        registerConfigKey("MLOPS_FILESYSTEM_MAX_NUM_FILES", KeyType.INT_KEY);
        registerConfigKey("MLOPS_FILESYSTEM_METADATA_FILE", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_FILESYSTEM_ACKNOWLEDGEMENT_DEADLINE", KeyType.INT_KEY);
        registerConfigKey("MLOPS_SQS_QUEUE_URL", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_SQS_QUEUE_NAME", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_SQS_VISIBILITY_TIMEOUT", KeyType.INT_KEY);
        registerConfigKey("MLOPS_RABBITMQ_QUEUE_URL", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_RABBITMQ_QUEUE_NAME", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_RABBITMQ_SSL_CA_CERTIFICATE_PATH", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_RABBITMQ_SSL_CERTIFICATE_PATH", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_RABBITMQ_SSL_KEYFILE_PATH", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_RABBITMQ_SSL_TLS_VERSION", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_PUBSUB_PROJECT_ID", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_PUBSUB_TOPIC_NAME", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_PUBSUB_SUBSCRIPTION_NAME", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_PUBSUB_ACKNOWLEDGEMENT_DEADLINE", KeyType.INT_KEY);
        registerConfigKey("MLOPS_KAFKA_BOOTSTRAP_SERVERS", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_KAFKA_TOPIC_NAME", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_KAFKA_CONSUMER_POLL_TIMEOUT_MS", KeyType.INT_KEY);
        registerConfigKey("MLOPS_KAFKA_MESSAGE_BYTE_SIZE_LIMIT", KeyType.INT_KEY);
        registerConfigKey("MLOPS_KAFKA_AUTO_RELEASE_OFFSET", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_KAFKA_CONFIG_LOCATION", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_KAFKA_MAX_FLUSH_MS", KeyType.INT_KEY);
        registerConfigKey("MLOPS_KAFKA_CONSUMER_GROUP_ID", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_KAFKA_CONSUMER_MAX_NUM_MESSAGES", KeyType.INT_KEY);
        registerConfigKey("MLOPS_KAFKA_ACKNOWLEDGEMENT_DEADLINE", KeyType.INT_KEY);
        registerConfigKey("MLOPS_MEMORY_QUEUE_URL", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_AGENT_DRYRUN", KeyType.BOOLEAN_KEY);
        registerConfigKey("MLOPS_AGENT_SHUTDOWN_WAIT_SECS", KeyType.INT_KEY);
        registerConfigKey("MLOPS_AGENT_VERIFY_SSL", KeyType.BOOLEAN_KEY);
        registerConfigKey("MLOPS_AGENT_HTTP_CONCURRENT_REQUESTS", KeyType.INT_KEY);
        registerConfigKey("MLOPS_BOSUN_PRED_ENV_ID", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_BOSUN_PRED_ENV_TYPE", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_BOSUN_PRED_ENV_PLATFORM", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_BOSUN_PRED_ENV_ENABLE_MONITORING", KeyType.BOOLEAN_KEY);
        registerConfigKey("MLOPS_BOSUN_MONITORING_URL", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_BOSUN_MONITORING_TOKEN", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_BOSUN_MODEL_CONNECTOR_TYPE", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_BOSUN_MODEL_CONNECTOR_SCRATCH_DIR", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_BOSUN_CONFIGURATION_SERVICE_TAG", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_BOSUN_CONFIGURATION_SERVICE_TYPE", KeyType.STRING_KEY);
        registerConfigKey("MLOPS_BOSUN_CONFIGURATION_SERVICE_CONN_DETAIL", KeyType.STRING_KEY);

        // These are the constant ENV keys that are used for the rename HashMap
        renameMap.put("MLOPS_OUTPUT_TYPE", "MLOPS_SPOOLER_TYPE");
        // Values must be names registered above, because getConfigKey searches configKeysMap with
        // the value after renaming.
        renameMap.put("INCLUDE_CHECKSUM", "MLOPS_SPOOLER_CHECKSUM");
        renameMap.put("MLOPS_SPOOLER_DIR_PATH", "MLOPS_FILESYSTEM_DIRECTORY");
        renameMap.put("MLOPS_SPOOLER_FILE_MAX_SIZE", "MLOPS_FILESYSTEM_MAX_FILE_SIZE");
        renameMap.put("MLOPS_SPOOLER_MAX_FILES", "MLOPS_FILESYSTEM_MAX_NUM_FILES");
        renameMap.put("MLOPS_SPOOLER_METADATA_FILE", "MLOPS_FILESYSTEM_METADATA_FILE");
        renameMap.put("MLOPS_RABBITMQ_URL", "MLOPS_RABBITMQ_QUEUE_URL");
    }

    /**
     * This function returns the config key by its string name. Its assumed that the key is cobbled
     * from input with delimiters in between and there may be additional prefixes
     *
     * @param key name with uppercase special characters
     * @return official name
     * @throws DRVarNotFound in case no key found
     */
    public ConfigConstants.ConfigKey getConfigKey(String key) throws DRVarNotFound {
        // Renaming runs before the search and also uses a case-insensitive suffix match. For
        // example, "spooler_max_files" becomes "MLOPS_FILESYSTEM_MAX_NUM_FILES", and a bare "URL"
        // becomes "MLOPS_RABBITMQ_QUEUE_URL". A null key throws NullPointerException here.
        final String newName = getNewName(key);
        if (newName != null) {
            logger.warn("Note that configuration key '"
                    + key + "' has been deprecated."
                    + "Please use '" + newName + "' instead.");
            // The warning names the caller's original key, but the search below uses the new name.
            key = newName;
        }
        List<ConfigKey> found = new ArrayList(10);
        for (ConfigKey configKey : configKeysMap.values()) {
            // long term I may require the input to be exactly same since some
            // people may be using just the few last letters. For now allowing for prefix
            if (configKey.keyName.toUpperCase().endsWith(key.toUpperCase())) {
                found.add(configKey);
            }
        }

        // A key that no registered name ends with throws, and so does a deprecated key whose
        // target is not registered.
        if (found.isEmpty()) {
            throw new DRVarNotFound("Key: " + key + " is not defined as a config variable");
        } else if (found.size() == 1) {
            return found.get(0);
        } else {
            // On ambiguity the first match in HashMap iteration order is returned, not the first
            // registered, so the choice can differ when keys are added.
            logger.warn(
                    "Key '{}' is ambiguous and in the future this warning will be an error. "
                            + "We have resolved it to config '{}' out of: {}. "
                            + "Please qualify the config key more to disambiguate it.",
                    key,
                    found.get(0),
                    found
            );
            return found.get(0);
        }
    }

    /**
     * This returns old (older) name for given newName. Returns null in case the newName is
     * not registered.
     *
     * @return old name
     */
    public String getPreviousName(String newName) {
        // This is the reverse of getNewName: a suffix match on the new names that returns the
        // deprecated name, e.g. "SPOOLER_TYPE" gives "MLOPS_OUTPUT_TYPE". When several entries
        // match, the first in HashMap order wins. A null argument throws NullPointerException.
        for (Map.Entry<String, String> entry : renameMap.entrySet()) {
            if (entry.getValue().toUpperCase().endsWith(newName.toUpperCase())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * This returns new (latest) name for given oldName. Returns null in case the oldName is
     * not registered.
     *
     * @return new name
     */
    public String getNewName(String oldName) {
        // A suffix match on deprecated names, case-insensitive; the first hit in HashMap order
        // wins. A null argument throws NullPointerException.
        for (Map.Entry<String, String> entry : renameMap.entrySet()) {
            if (entry.getKey().toUpperCase().endsWith(oldName.toUpperCase())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Returns all the config keys. This method is public so that the dependent packages have
     * visibility into all possible config keys.
     */
    public List<String> getAllKeys() {
        // Holds only current names, not deprecated ones, sorted alphabetically. The list is a
        // fresh copy, so sorting or changing it leaves the map alone.
        List<String> keys = new ArrayList(configKeysMap.keySet());
        Collections.sort(keys);
        return keys;
    }
}
