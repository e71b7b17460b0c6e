/*
 * Collects settings in a per-instance config through chainable setters, then init() reads that
 * config once to build a Model and capture the default deployment and model IDs. Every reporting
 * method works the same way: it checks the initialized flag, resolves the IDs (explicit argument
 * first, then the default), hands the data to Model, and updates process-wide prediction counters.
 * An optional agent is loaded by reflection in agent(), which needs the filesystem spool directory
 * already set. shutdown() flushes aggregated stats, closes the model, and waits for the agent to
 * catch up with the spooled record count before stopping it. Calls must go in this order: setters,
 * init, report, shutdown.
 */
package com.dorralin.mlops;

import com.dorralin.mlops.channel.IOutputChannel;
import com.dorralin.mlops.common.MLOpsTimeSeriesPredictionsDataBuilder;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.constants.Constants;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRInvalidValue;
import com.dorralin.mlops.common.exceptions.DRVarNotFound;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatsBuilder;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.RecordSpooler;
import com.dorralin.mlops.stats.FeatureType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.javatuples.Quartet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main entry point of the MLOps library. This class abstracts
 * interaction with a prediction channel
 */
public class MLOps {
    private static final Logger logger = LoggerFactory.getLogger(MLOps.class);

    /**
     * Holds every key written by the setters; init(), agent() and stopAgent() read from it later.
     */
    private MappedConfig config;
    /**
     * Stays null until init(); public reporting methods call validate() first so they never reach
     * it earlier.
     */
    private Model model = null;
    /**
     * Set by init() and cleared by shutdown(); validate() uses it to gate reporting.
     */
    private Boolean initialized = false;
    /**
     * Closed in shutdown() only when non-null.
     */
    private IOutputChannel<Record> outputChannel;
    /**
     * Agent class and instance are created on the first agent() call and reused later; stopAgent()
     * does nothing while the instance is null.
     */
    private Class<?> agentEntryPointClass = null;
    private Object agentEntryPoint = null;
    /**
     * With these defaults agent() polls at most 100 times at 1000 ms, about 100 seconds, and
     * stopAgent() uses the same sleep interval.
     */
    private int  agentMaxTries = 100;
    private int agentWaitMillisec = 1000;

    /**
     * Filled from config in init(); determineDeploymentId/determineModelId fall back to these when
     * the caller passes null or an empty ID.
     */
    private String defaultDeploymentId = null;
    private String defaultModelId = null;
    /**
     * Passed to Model only in init(), so it must be set before init() to have any effect; it stays
     * null if never set.
     */
    private  Map<String, FeatureType> featureTypes;

    /**
     * Creates new Model monitoring instance
     */
    private MLOps() {
        // Each instance gets its own config, so settings are not shared between instances.
        config = new MappedConfig();
    }

    /**
     * Creates an instance of a class
     * @return new instance of the class
     */
    static public MLOps getInstance() {
        // Returns a fresh instance on every call; only the stats singletons used elsewhere are
        // shared process-wide.
        return new MLOps();
    }

    /**
     * Get library version
     * @return library version as a string
     */
    static public String getVersion() {
        return Constants.getVersion();
    }

    public MLOps setDeploymentId(String deploymentId) throws DRApiException {
        // Null or empty IDs are rejected before touching config, and config errors are rethrown as
        // DRApiException so callers handle one exception type.
        validateInputString(deploymentId, "DeploymentId");
        try {
            config.setValue("MLOPS_DEPLOYMENT_ID", deploymentId);
        } catch (DRInvalidValue | DRVarNotFound e) {
          throw new DRApiException(e.getMessage());
        }
        return this;
    }

    public MLOps setStatsAggregationFeatureTypes(Map<String, FeatureType> featureTypes) throws DRApiException {
        // The map is kept as given and read in init(), so later changes the caller makes to it
        // before init() are still seen.
        if (featureTypes == null) {
            throw new DRApiException("Features types cannot be null");
        }
        this.featureTypes = featureTypes;
        return this;
    }

    public MLOps setDistinctCategoryCount(int distinctCategoryCount) throws DRApiException {
        // Zero and negative counts are rejected here; the same pattern is used by the histogram
        // bin and max-records setters below.
        validateInputPositiveNum(distinctCategoryCount, "DistinctCategoryCount");
        try {
            config.setValue("MLOPS_STAT_AGGREGATION_DISTINCT_CATEGORY_COUNT", distinctCategoryCount);
        } catch (DRInvalidValue | DRVarNotFound e) {
            throw new DRApiException(e.getMessage());
        }
        return this;
    }

    public MLOps setHistogramBinCount(int histogramBinCount) throws DRApiException {
        // Same positive-only rule as the distinct category count.
        validateInputPositiveNum(histogramBinCount, "HistogramBinCount");
        try {
            config.setValue("MLOPS_STAT_AGGREGATION_HISTOGRAM_BIN_COUNT", histogramBinCount);
        } catch (DRInvalidValue | DRVarNotFound e) {
            throw new DRApiException(e.getMessage());
        }
        return this;
    }

    public MLOps setAggregationMaxRecords(int aggregationMaxRecords) throws DRApiException {
        // Same positive-only rule as the other aggregation limits.
        validateInputPositiveNum(aggregationMaxRecords, "AggregationMaxRecords");
        try {
            config.setValue("MLOPS_STAT_AGGREGATION_MAX_RECORDS", aggregationMaxRecords);
        } catch (DRInvalidValue | DRVarNotFound e) {
            throw new DRApiException(e.getMessage());
        }
        return this;
    }

    public MLOps setModelId(String modelId) throws DRApiException {
        // Same empty check and exception wrapping as setDeploymentId.
        validateInputString(modelId, "ModelId");
        try {
            config.setValue("MLOPS_MODEL_ID", modelId);
        } catch (DRInvalidValue | DRVarNotFound e) {
            throw new DRApiException(e.getMessage());
        }
        return this;
    }

    public MLOps setAsyncReporting() {
        // Unlike the other setters, a config failure is only logged here, and the instance is
        // returned unchanged.
        try {
            config.setValue("MLOPS_ASYNC_REPORTING", true);
        } catch (DRInvalidValue | DRVarNotFound e) {
            logger.error("Unable to set asynchronous reporting." + e.getMessage());
        }
        return this;
    }

    public MLOps setSyncReporting() {
        // A failure is only logged, the same as in setAsyncReporting.
        try {
            config.setValue("MLOPS_ASYNC_REPORTING", false);
        } catch (DRInvalidValue | DRVarNotFound e) {
            logger.error("Unable to set synchronous reporting." + e.getMessage());
        }
        return this;
    }

    public MLOps setStdoutSpooler() throws DRApiException {
        // The spooler type is stored as the enum's string form; init() reads it back through
        // config.getSpoolerType().
        setConfigInternal("MLOPS_SPOOLER_TYPE", SpoolerType.STDOUT.toString());
        return this;
    }

    public MLOps setNoSpooler() throws DRApiException {
        // Selects no spooler by storing the NONE enum string.
        setConfigInternal("MLOPS_SPOOLER_TYPE", SpoolerType.NONE.toString());
        return this;
    }

    public MLOps setFilesystemSpooler(String directory) throws DRApiException {
        // The directory set here is also the one agent() passes to the agent as its spool
        // directory.
        setConfigInternal("MLOPS_SPOOLER_TYPE", SpoolerType.FILESYSTEM.toString());
        setConfigInternal("MLOPS_FILESYSTEM_DIRECTORY", directory);
        return this;
    }

    public MLOps setPubsubSpooler(String projectId, String topicName) throws DRApiException {
        setConfigInternal("MLOPS_SPOOLER_TYPE", SpoolerType.PUBSUB.toString());
        // Project and topic are stored after the type; each call throws on an unknown key or bad
        // value.
        setConfigInternal("MLOPS_PUBSUB_PROJECT_ID", projectId);
        setConfigInternal("MLOPS_PUBSUB_TOPIC_NAME", topicName);
        return this;
    }

    public MLOps setSqsSpooler(String queue) throws DRApiException {
        // The queue value is used in one of two ways. If validateUrl accepts it, it is stored
        // under MLOPS_SQS_QUEUE_URL. If validateUrl throws DRCommonException, the same string is
        // stored under MLOPS_SQS_QUEUE_NAME instead. So a full URL and a bare name such as
        // "orders" end up under different keys.
        try {
            MappedConfig.validateUrl(queue);
            setConfigInternal("MLOPS_SQS_QUEUE_URL", queue);
        } catch (DRCommonException e) {
            setConfigInternal("MLOPS_SQS_QUEUE_NAME", queue);
        }
        // The type is written last, after either queue key has been stored.
        setConfigInternal("MLOPS_SPOOLER_TYPE", SpoolerType.SQS.toString());
        return this;
    }

    public MLOps setKafkaSpooler(String topicName) throws DRApiException {
        setConfigInternal("MLOPS_SPOOLER_TYPE", SpoolerType.KAFKA.toString());
        // Kafka is the only spooler setter that also sets the spooler action, here to ENQUEUE.
        setConfigInternal("MLOPS_SPOOLER_ACTION", RecordSpooler.Action.ENQUEUE.toString());
        setConfigInternal("MLOPS_KAFKA_TOPIC_NAME", topicName);
        return this;
    }

    public MLOps setKafkaSpooler(String topicName, String bootstrapServers) throws DRApiException {
        // Each wider overload first applies the narrower one and then adds its extra keys, so the
        // type, action and topic are always set too.
        setKafkaSpooler(topicName);
        setConfigInternal("MLOPS_KAFKA_BOOTSTRAP_SERVERS", bootstrapServers);
        return this;
    }

    public MLOps setKafkaSpooler(String topicName, String bootstrapServers, String configLocation) throws DRApiException {
        // Builds on the single-argument form rather than the two-argument one, so the bootstrap
        // servers key is set here directly.
        setKafkaSpooler(topicName);
        setConfigInternal("MLOPS_KAFKA_BOOTSTRAP_SERVERS", bootstrapServers);
        setConfigInternal("MLOPS_KAFKA_CONFIG_LOCATION", configLocation);
        return this;
    }

    public MLOps setRabbitmqSpooler(String queueUrl, String queueName) throws DRApiException {
        // Sets the type, then the queue URL and name.
        setConfigInternal("MLOPS_SPOOLER_TYPE", SpoolerType.RABBITMQ.toString());
        setConfigInternal("MLOPS_RABBITMQ_QUEUE_URL", queueUrl);
        setConfigInternal("MLOPS_RABBITMQ_QUEUE_NAME", queueName);
        return this;
    }

    public MLOps setRabbitmqSpooler(String queueUrl, String queueName, String caCertificatePath, String certificatePath, String keyfilePath) throws DRApiException {
        // TLS file paths are layered on top of the basic queue settings.
        setRabbitmqSpooler(queueUrl, queueName);
        setConfigInternal("MLOPS_RABBITMQ_SSL_CA_CERTIFICATE_PATH", caCertificatePath);
        setConfigInternal("MLOPS_RABBITMQ_SSL_CERTIFICATE_PATH", certificatePath);
        setConfigInternal("MLOPS_RABBITMQ_SSL_KEYFILE_PATH", keyfilePath);
        return this;
    }

    public MLOps setRabbitmqSpooler(String queueUrl, String queueName, String caCertificatePath, String certificatePath, String keyfilePath, String tlsVersion) throws DRApiException {
        // Adds only the TLS version on top of the five-argument overload.
        setRabbitmqSpooler(queueUrl, queueName, caCertificatePath, certificatePath, keyfilePath);
        setConfigInternal("MLOPS_RABBITMQ_SSL_TLS_VERSION", tlsVersion);
        return this;
    }

    /**
     * Sets how many feature data rows are batched in one message sent to a channel
     * @param featureDataRowsInOneMessage - number of rows to batch in one message
     */
    public MLOps setFeatureDataRowsInOneMessage(int featureDataRowsInOneMessage) throws DRApiException {
        // Same positive-only check as the aggregation setters, so a batch size of zero is refused.
        validateInputPositiveNum(featureDataRowsInOneMessage, "FeatureDataRowsInOneMessage");
        try {
            config.setValue("MLOPS_FEATURE_DATA_ROWS_IN_ONE_MESSAGE", featureDataRowsInOneMessage);
        } catch (DRInvalidValue | DRVarNotFound e) {
            throw new DRApiException(e.getMessage());
        }
        return this;
    }


    /**
     * Sets channel-specific configuration keys and values from a single string (like os.env)
     * @param channelConfig - config in a form 'key1=value1;key2=value2'. '=' and ';' tokens are hardcoded
     * @throws DRVarNotFound - throws if configuration key is unknown
     * @throws DRInvalidValue - throws if value is of incorrect type
     * @return current object instance for daisy-chaining
     */
    public MLOps setChannelConfig(String channelConfig) throws DRApiException, DRInvalidValue, DRVarNotFound {
        // The separator and assignment characters are fixed here; the whole resulting config is
        // then logged at debug level.
        config.setConfigString(channelConfig, ';', '=');
        logger.debug(config.toString());
        return this;
    }

    /**
     * Sets a configuration value
     * @param key - name of the configuration key
     * @param value - value of the key
     * @throws DRVarNotFound - throws if configuration key is unknown
     * @throws DRInvalidValue - throws if value is of incorrect type
     * @return current object instance for daisy-chaining
     */
    public MLOps setConfig(String key, String value) throws DRApiException, DRInvalidValue, DRVarNotFound {
        // Unlike setConfigInternal, this passes DRVarNotFound and DRInvalidValue straight to the
        // caller.
        config.setValue(key, value);
        return this;
    }

    /**
     * Spooler setters go through here so an unknown key or a bad value type reaches callers as a
     * DRApiException that names the key or value.
     */
    private MLOps setConfigInternal(String key, String value) throws DRApiException {
        try {
            setConfig(key, value);
            return this;
        } catch (DRVarNotFound e) {
            throw new DRApiException("Unknown configuration key `" + key + "`");
        } catch (DRInvalidValue e) {
            throw new DRApiException("Invalid type for value `" + value + "` for field `" + key + "`");
        }
    }

    public String getConfig(String key) throws DRVarNotFound {
        // Delegates to config; an unknown key surfaces as DRVarNotFound.
        return config.getStringValue(key);
    }

    public MLOps init() throws DRCommonException {
        // The config variable dictates what channel to use for communication
        config.getStringValue("MLOPS_SPOOLER_TYPE");
        // The resolved spooler type is passed to Model, which is built from the config as it
        // stands at this call.
        SpoolerType spoolerType = config.getSpoolerType();

        // Get defaults from the config
        defaultDeploymentId = config.getValueWithDefault("MLOPS_DEPLOYMENT_ID", null);
        // Read once here, so setDeploymentId or setModelId after init() do not change the fallback
        // IDs used by the reporting methods.
        defaultModelId = config.getValueWithDefault("MLOPS_MODEL_ID", null);
        // featureTypes is captured at this point; a later setStatsAggregationFeatureTypes call
        // does not reach this Model.
        model = new Model(config, spoolerType, featureTypes);
        // Only after the Model exists does validate() let reporting through.
        initialized = true;

        return this;
    }

    private static Class<?> getAgentEntryPoint() throws ClassNotFoundException {
        // Loaded by name at runtime so the library works without the agent classes on the
        // classpath; agentIsAvailable() turns the lookup failure into false.
        return Class.forName("com.dorralin.mlops.agent.AgentEntryPoint");
    }

    public static Boolean agentIsAvailable() {
        // Returns true only if the class lookup succeeds; no instance is created.
        try {
            getAgentEntryPoint();
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    public MLOps agent(String mlopsServiceUrl, String mlopsApiToken) throws DRCommonException {
        // The agent is handed the filesystem spool directory, so setFilesystemSpooler must have
        // been called first, or the else branch throws.
        String directory = this.getConfig("MLOPS_FILESYSTEM_DIRECTORY");
        if (directory != null && directory.isEmpty() == false) {
            String[] args = {"--mlops-url", mlopsServiceUrl, "--api-token", mlopsApiToken, "--spool-dir", directory};
            // This exact service URL adds --dry-run to the argument list, after the spool
            // directory.
            if (mlopsServiceUrl.equals("MLOPS_AGENT_DRYRUN")) { // test url starts agent in dry-run mode
                args = ArrayUtils.add(args, "--dry-run");
            }
            try {
                // Class and instance are cached in fields, so a second agent() call reuses the
                // same agent object.
                if (agentEntryPointClass == null) {
                    agentEntryPointClass = MLOps.getAgentEntryPoint();
                }
                if (agentEntryPoint == null) {
                    agentEntryPoint = agentEntryPointClass.newInstance();
                }

                // startAgentCmd is equivalent to starting the agent from the command line with the passed arguments
                Method method = agentEntryPointClass.getMethod("startAgentCmd", new Class[]{String[].class});
                // The String[] is wrapped in an Object[] so reflection passes it as the single
                // String[] parameter rather than spreading its elements as separate arguments.
                Object[] methodArgs = new Object[]{args};
                method.invoke(agentEntryPoint, methodArgs);

                // Startup is confirmed by polling isActive.
                method = agentEntryPointClass.getMethod("isActive");
                // The do-while sleeps before its first check, so even an agent that is active at
                // once costs one wait. With the defaults it gives up after 100 sleeps of 1000 ms.
                int numTries = 0;
                do {
                    try {
                        Thread.sleep(this.agentWaitMillisec);
                    } catch (InterruptedException e) {
                        // Ignore this for the time being
                        logger.debug("Thread sleep interrupted.");
                    }
                    ++numTries;
                } while ((Boolean) method.invoke(agentEntryPoint) == false && numTries < this.agentMaxTries);

                // Checked again after the loop because the loop may have ended on the try limit
                // rather than on activity.
                if ((Boolean) method.invoke(agentEntryPoint) == false) {
                    throw new DRCommonException("Unable to start agent.");
                }

            } catch (Exception e) {
                // Every failure is caught here, including the "Unable to start agent." exception
                // thrown just above, so callers always receive this longer message.
                e.printStackTrace();
                throw new DRCommonException("Unable to start agent. Either the agent jar is not included in this SDK or this is an unsupported platform.");
            }

            return this;
        } else {
            // The spool directory is required because the agent reads the records the filesystem
            // spooler writes there.
            throw new DRCommonException(String.format("'%s' need to be set before invoking the agent",
                    "MLOPS_FILESYSTEM_DIRECTORY"));
        }
    }

    /**
     * Stops the agent if it was started, first waiting for it to process the spooled records
     * @throws DRCommonException
     */
    private void stopAgent() throws DRCommonException {
        // The default of -1 disables both time limits below, because each limit check requires
        // maxWaitSecs > 0.
        int maxWaitSecs = config.getValueWithDefault("MLOPS_AGENT_SHUTDOWN_WAIT_SECS", -1);
        int waitMillisecs = 0;
        // Status is logged whenever the elapsed time is an exact multiple of 5000 ms. With a 1000
        // ms wait that is every fifth loop; with an interval that does not divide 5000 evenly it
        // happens less often.
        int statusFreqMillisec = 5000;

        if (agentEntryPoint != null) {
            try {
                // Target count: records this process reports as spooled successfully. The agent is
                // considered done once its processed count reaches this number.
                long recordsSent = MLOpsStats.getInstance().getTotalSuccessfullySpooledRecords();

                logger.info("Waiting for agent to process " + recordsSent + " records.");
                Method processRecordsMethod = agentEntryPointClass.getMethod("getNumRecordsProcessed");
                int agentProcessedRecords = ((int) processRecordsMethod.invoke(agentEntryPoint));
                Method isActiveMethod = agentEntryPointClass.getMethod("isActive");
                // Waits while the agent is behind and still active; an agent that stops on its own
                // also ends the wait.
                while (agentProcessedRecords < recordsSent && (Boolean) isActiveMethod.invoke(agentEntryPoint)) {
                    // The integer division happens before Math.floor. With maxWaitSecs 10 and 1000
                    // ms sleeps, the loop breaks once waitMillisecs reaches 11000, after 11
                    // sleeps.
                    if (maxWaitSecs > 0 && (int)Math.floor(waitMillisecs / 1000) > maxWaitSecs) {
                        logger.info("Waited maximum time for agent processing.");
                        break;
                    } else {
                        if (waitMillisecs % statusFreqMillisec == 0) {
                            logger.info("Agent has processed " + agentProcessedRecords + " records.");
                        }
                        Thread.sleep(this.agentWaitMillisec);
                        waitMillisecs += this.agentWaitMillisec;
                        agentProcessedRecords = ((int) processRecordsMethod.invoke(agentEntryPoint));
                    }
                }

                // Shutdown is requested even if the agent has not caught up or the time limit was
                // hit.
                logger.info("Agent has processed "+ agentProcessedRecords +" records. Calling agent shutdown.");
                Method shutdownMethod = agentEntryPointClass.getMethod("shutdown");
                shutdownMethod.invoke(agentEntryPoint);

                // waitMillisecs is not reset, so the processing wait and the shutdown wait share
                // one time budget.
                Boolean agentIsActive = (Boolean) isActiveMethod.invoke(agentEntryPoint);
                while (agentIsActive) {
                    if (maxWaitSecs > 0 && (int)Math.floor(waitMillisecs / 1000) > maxWaitSecs) {
                        logger.info("Waited maximum time for agent shutdown. Exiting immediately.");
                        break;
                    } else {
                        logger.debug("Waiting for agent to shutdown.");
                        Thread.sleep(this.agentWaitMillisec);
                        waitMillisecs += this.agentWaitMillisec;
                        agentIsActive = (Boolean) isActiveMethod.invoke(agentEntryPoint);
                    }
                }

                // A still-active agent is only logged; no exception is raised.
                if (agentIsActive) {
                    logger.error("Agent did not shut down completely.");
                } else {
                    logger.info("Agent is no longer active.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new DRCommonException("Error stopping agent.");
            }
        }
    }

    /**
     * Reports aggregated stats, closes the output and stops the agent if it was started via mlops.
     */
    public void shutdown() {
        try {
            // If the library was never initialized, validate() throws and the catch below returns
            // early. Errors from stopAgent() also land there and are swallowed.
            validate();
            // Aggregated stats are flushed before the model is shut down, while it can still send
            // them.
            model.reportAllAggregatedStats();
            // Make sure we close the output stream
            model.shutdown();
            // Closed only when non-null.
            if (outputChannel != null) {
                outputChannel.close();
            }
            // Cleared before the agent is stopped, so reporting calls fail validate() while the
            // agent drains.
            initialized = false;

            // Stop agent if it exists
            stopAgent();
        } catch (DRCommonException e) {
            // We get this if MLOps was never initialized
            // Nothing to clean up if this is the case
            return;
        } finally {
            // The finally block runs on every path, including the early return, so the flag and
            // the shared internal stats are always reset.
            initialized = false;
            MLOpsStatsInternal.getInstance().reset();
        }
    }

    /**
     * Reports deployment stats
     * @param numPredictions number of predictions
     * @param predictionTimeMs time in milliseconds it took to process @numPredictions rows
     * @return true if successfully reported. False otherwise
     */
    public boolean reportDeploymentStats(final String deploymentId, final String modelId, final long numPredictions, final double predictionTimeMs)
            throws DRCommonException {
        // The ID resolution below throws when neither the argument nor the default gives a
        // non-empty value.
        validate();
        String did = determineDeploymentId(deploymentId);
        String mid = determineModelId(modelId);
        boolean status = model.reportDeploymentStats(did, mid, numPredictions, predictionTimeMs);
        // The process-wide counter grows by numPredictions whatever status the model returned.
        MLOpsStatsInternal.getInstance().addTotalDeploymentStats(numPredictions);
        return status;
    }

    /**
     * Reports deployment stats
     * @param numPredictions number of predictions
     * @param predictionTimeMs time in milliseconds it took to process @numPredictions rows
     * @return true if successfully reported. False otherwise
     */
    public boolean reportDeploymentStats(final long numPredictions, final double predictionTimeMs)
            throws DRCommonException {
        // Nulls make both IDs fall back to the defaults captured in init().
        return reportDeploymentStats(null, null, numPredictions, predictionTimeMs);
    }

    public void reportClassificationPredictionsSc(final Map<String, ?> featureData, Map<String, Double> predictions)
            throws DRCommonException {
        // The Sc variants take no ID arguments and always use the defaults captured at init().
        validate();
        String deploymentId = determineDeploymentId(null);
        String modelId = determineModelId(null);
        model.reportClassificationPredictionsSc(deploymentId, modelId, featureData, predictions);
    }

    public void reportRegressionPredictionSc(Map<String, ?> featureData, double prediction)
            throws DRCommonException {
        // Same ID fallback as reportClassificationPredictionsSc.
        validate();
        String deploymentId = determineDeploymentId(null);
        String modelId = determineModelId(null);
        model.reportRegressionPredictionSc(deploymentId, modelId, featureData, prediction);
    }

    public boolean reportPredictionsData(final String deploymentId, final String modelId, final Map<String, List<Object>> featureData, final List<?> predictions, final List<String> associationIds, final List<String> classNames)
            throws DRCommonException {
        validate();
        // Assert that deployment id exists or throw. We cannot proceed without it.
        String did = determineDeploymentId(deploymentId);
        String mid = determineModelId(modelId);
        // The final false marks the data as raw per-row data; the aggregate variant passes true.
        boolean status = model.reportPredictionsData(did, mid, featureData, predictions, associationIds, classNames, false);
        // Counters are updated after the model call, whatever status it returned.
        updateStats(predictions);
        return status;
    }

    public boolean reportAggregatePredictionsData(final Map<String, List<Object>> featureData, final List<?> predictions,
                                                  final List<String> classNames) throws DRCommonException {
        // Null IDs select the defaults from init().
        return  reportAggregatePredictionsData(null, null, featureData, predictions, classNames);
    }

    public boolean reportAggregatePredictionsData(final String deploymentId, final String modelId,
                                                   final Map<String, List<Object>> featureData,
                                                   final List<?> predictions,
                                                   final List<String> classNames)
            throws DRCommonException {
        validate();
        // Assert that deployment id exists or throw. We cannot proceed without it.
        String did = determineDeploymentId(deploymentId);
        String mid = determineModelId(modelId);
        // Association IDs are always passed as null here because the data is reported as
        // aggregated stats rather than per row.
        boolean status = model.reportPredictionsData(did, mid, featureData, predictions, null, classNames, true);
        updateStats(predictions);
        return status;
    }

    public boolean reportPredictionsData(final Map<String, List<Object>> featureData, final List<?> predictions, final List<String> associationIds, final List<String> classNames)
            throws DRCommonException {
        // Null IDs select the defaults from init().
        return reportPredictionsData(null, null, featureData, predictions, associationIds, classNames);
    }

    public boolean reportPredictionsData(final Map<String, List<Object>> featureData, final List<?> predictions)
            throws DRCommonException {
        // Passes no association IDs or class names.
        return  reportPredictionsData(featureData, predictions, null, null);
    }

    public boolean reportPredictionsDataList(final List<Map<String, Object>> featureData, final List<?> predictions)
            throws DRCommonException {
        // Rows are converted to one list per feature before the usual map-based path.
        HashMap<String, List<Object>> compressedFeatures = compressListOfFeatureDicts(featureData);
        return reportPredictionsData(compressedFeatures, predictions);
    }

    public boolean reportPredictionsDataList(final List<Map<String, Object>> featureData, final List<?> predictions, final List<String> associationIds, final List<String> classNames)
            throws DRCommonException {
            // Same row-to-column conversion, keeping the association IDs and class names.
            HashMap<String, List<Object>> compressedFeatures = compressListOfFeatureDicts(featureData);
            return reportPredictionsData(compressedFeatures, predictions, associationIds, classNames);
    }

    public boolean reportPredictionsStatsList(final List<Map<String, Object>> featureData, final List<?> predictions,
                                              final List<String> classNames)
            throws DRCommonException {
        // Row input goes to the aggregated path, not the raw one.
        HashMap<String, List<Object>> compressedFeatures = compressListOfFeatureDicts(featureData);
        return reportAggregatePredictionsData(compressedFeatures, predictions, classNames);
    }


    public boolean reportActuals(List<Map<String, Object>> actualsList) throws DRCommonException {
        // A null list is rejected before the IDs are resolved.
        if (actualsList == null) {
            throw new DRInvalidValue("actualsList argument is null");
        }
        String deploymentId = determineDeploymentId(null);
        String modelId = determineModelId(null);
        // Uses only the default IDs from init().
        return model.reportActuals(deploymentId, modelId, actualsList);
    }

    public boolean reportActualsTuples(List<Quartet<String, Object, Boolean, String>> actualsList) throws DRCommonException {
        if (actualsList == null) {
            throw new DRInvalidValue("actualsList argument is null");
        }
        String deploymentId = determineDeploymentId(null);
        String modelId = determineModelId(null);
        // Each tuple becomes the same map shape that reportActuals takes.
        List<Map<String, Object>> listOfMaps  = convertToListOfMaps(actualsList);
        return model.reportActuals(deploymentId, modelId, listOfMaps);
    }

    /**
     * Reports raw time series predictions data to mlops service
     * @param timeSeriesPredictionsDataBuilder a class containing raw time series predictions information
     * @return true if successfully submitted. False otherwise
     * @throws DRCommonException
     */
    public boolean reportRawTimeSeriesPredictionsData(MLOpsTimeSeriesPredictionsDataBuilder timeSeriesPredictionsDataBuilder) throws DRCommonException {
        validate();
        // The builder is updated in place: the resolved IDs are written back into it before it
        // reaches the model.
        String did = determineDeploymentId(timeSeriesPredictionsDataBuilder.getDeploymentId());
        timeSeriesPredictionsDataBuilder.setDeploymentId(did);
        String mid = determineModelId(timeSeriesPredictionsDataBuilder.getModelId());
        timeSeriesPredictionsDataBuilder.setModelId(mid);
        boolean status = model.reportRawTimeSeriesPredictionsData(timeSeriesPredictionsDataBuilder);
        // Counted from the builder's own prediction list.
        updateStats(timeSeriesPredictionsDataBuilder.getPredictions());
        return status;
    }

    /**
     * Reports prediction statistics to MLOps service
     * @param predictionStatsBuilder a class containing prediction statistics information
     * @return true if successfully submitted. False otherwise
     * @throws DRCommonException
     */
    public boolean reportPredictionStats(PredictionStatsBuilder predictionStatsBuilder) throws DRCommonException {
        // Resolves and writes back the IDs the same way as the time-series method.
        String did = determineDeploymentId(predictionStatsBuilder.getDeploymentId());
        predictionStatsBuilder.setDeploymentId(did);
        String mid = determineModelId(predictionStatsBuilder.getModelId());
        predictionStatsBuilder.setModelId(mid);
        return model.reportPredictionStats(predictionStatsBuilder);
    }

    private List<Map<String, Object>> convertToListOfMaps(List<Quartet<String, Object, Boolean, String>> actualsList) {
        // Keeps the input order, one map per tuple.
        List<Map<String, Object>> actualMaps = new ArrayList<>();
        for (Quartet<String, Object, Boolean, String> actualTuple : actualsList) {
            actualMaps.add(getActualMap(actualTuple));
        }
        return actualMaps;
    }

    private void validate() throws DRApiException {
        // Uses Boolean unboxing; only a true flag passes.
        if (initialized != true) {
            throw new DRApiException("MLOps is not initialized. Make sure to call `init()` function.");
        }
    }

    private String determineDeploymentId(String parameterValue) throws DRApiException {
        // A null or empty argument falls through to the default. For example, an argument of ""
        // with the default "d1" resolves to "d1". If both are missing or empty, it throws.
        if (parameterValue != null && parameterValue.isEmpty() == false) {
            return parameterValue;
        } else if (defaultDeploymentId != null && defaultDeploymentId.isEmpty() == false) {
            return defaultDeploymentId;
        } else {
            throw new DRApiException("MLOPS_DEPLOYMENT_ID must be set before reporting.");
        }
    }

    private String determineModelId(String parameterValue) throws DRApiException {
        // Same precedence as determineDeploymentId, applied to the model ID.
        if (parameterValue != null && parameterValue.isEmpty() == false) {
            return parameterValue;
        } else if (defaultModelId != null && defaultModelId.isEmpty() == false) {
            return defaultModelId;
        } else {
            throw  new DRApiException("MLOPS_MODEL_ID must be set before reporting.");
        }
    }

    private void updateStats(List<?> predictions) {
        // Null predictions leave the counters unchanged.
        if (predictions == null) {
            return;
        }

        // The first element decides the category for the whole list. For example, [0.3, 0.7] adds
        // 2 regression predictions, and a list of two class-probability maps adds 2 classification
        // predictions. Other element types are not counted.
        Object prediction = predictions.get(0);
        if (Model.isPrimitivePrediction(prediction)) {
            MLOpsStatsInternal.getInstance().addTotalRegressionPredictions(predictions.size());
        } else if (prediction instanceof List || prediction instanceof  Map) {
            MLOpsStatsInternal.getInstance().addTotalClassificationPredictions(predictions.size());
        }
    }

    private void validateInputPositiveNum(int num, String fieldName) throws DRApiException {
        // Zero is rejected as well as negatives.
        if (num <= 0) {
            throw new DRApiException(fieldName + " needs to be a positive number.");
        }
    }

    private void validateInputString(String str, String fieldName) throws DRApiException {
        // Null and empty strings get the same message.
        if (str == null || str.isEmpty() == true) {
            throw new DRApiException(fieldName + " is empty.");
        }
    }

    private HashMap<String, List<Object>> compressListOfFeatureDicts(List<Map<String, Object>> listOfFeatureDicts) {
        // Null input stays null and is passed on to reportPredictionsData unchanged.
        if (listOfFeatureDicts == null) { return null; }
        HashMap<String, List<Object>> featureData = new HashMap<>();

        // Turns rows into columns: [{a:1,b:2},{a:3}] becomes {a:[1,3], b:[2]}. A row that lacks a
        // key adds nothing to that column, so positions match row positions only when every row
        // has the same keys.
        for (Map<String, Object> sample : listOfFeatureDicts) {
            for (Map.Entry<String, Object> entry: sample.entrySet()) {
                List<Object> featureValues = featureData.get(entry.getKey());
                if (featureValues == null) {
                    featureValues = new ArrayList<>();
                    featureData.put(entry.getKey(), featureValues);
                }
                featureValues.add(entry.getValue());
            }
        }
        return featureData;
    }

    public static Map<String, Object> getActualMap(String associationId, Object value, Boolean actOn, String
            timeStamp) {
        // These four keys form the map shape that reportActuals passes to the model.
        Map<String, Object> actualMap = new HashMap<>();
        actualMap.put("associationId", associationId);
        actualMap.put("actualValue", value);
        actualMap.put("wasActedOn", actOn);
        actualMap.put("timestamp", timeStamp);
        return actualMap;
    }

    private static Map<String, Object> getActualMap(Quartet<String, Object, Boolean, String> actualTuple) {
        // Tuple positions map in order: association ID, actual value, acted-on flag, timestamp.
        return getActualMap(actualTuple.getValue0(), actualTuple.getValue1(), actualTuple.getValue2(), actualTuple.getValue3());
    }
}
