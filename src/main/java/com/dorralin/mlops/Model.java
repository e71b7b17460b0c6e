/*
 * Turns deployment stats, prediction rows, actuals and prediction statistics into metric records
 * and hands them to a report queue that writes through one output channel. The constructor builds
 * the channel, then wraps it in a synchronous or asynchronous queue. Each public report method
 * first checks that the channel exists and that the queue has room. When the queue is full, it
 * counts a buffer drop and returns false instead of blocking. Prediction rows are validated and
 * normalized by validatePredictions, then either split into channel-sized chunks or folded into
 * per-deployment, per-model stats aggregators that are flushed as PredictionStats once enough rows
 * have accumulated.
 */
package com.dorralin.mlops;

import com.dorralin.mlops.channel.IOutputChannel;
import com.dorralin.mlops.channel.OutputChannelFactory;
import com.dorralin.mlops.channel.OutputChannelQueue;
import com.dorralin.mlops.channel.OutputChannelQueueAsync;
import com.dorralin.mlops.channel.OutputChannelQueueSync;
import com.dorralin.mlops.common.MLOpsTimeSeriesPredictionsDataBuilder;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRInvalidValue;
import com.dorralin.mlops.common.exceptions.DRUnsupportedType;
import com.dorralin.mlops.common.metrics.ActualsData;
import com.dorralin.mlops.common.metrics.DeploymentStats;
import com.dorralin.mlops.common.metrics.PredictionsData;
import com.dorralin.mlops.common.metrics.predictionStats.FeatureStatistics;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatistics;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStats;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatsBuilder;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatsValidator;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.stats.CategoricalAggregate;
import com.dorralin.mlops.stats.FeatureType;
import com.dorralin.mlops.stats.NumericAggregate;
import com.dorralin.mlops.stats.StatsAggregator;
import com.dorralin.mlops.stats.exceptions.StatsAggregationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The MLOps <code>Model</code> class reports metric data (deployment stats, predictions, actuals
 * and prediction statistics) for deployments through the configured output channel and report queue.
 */
class Model {
  /**
   * Fallbacks used by the constructor when the matching MLOPS_* configuration key is absent; the
   * queue is synchronous and the spooler format is JSON unless configured otherwise.
   */
  private final boolean DEFAULT_ASYNC_REPORTING_QUEUE = false;
  private final String DEFAULT_SPOOLER_DATA_FORMAT = DataFormat.JSON.toString();
  private final int DEFAULT_HISTOGRAM_BIN_COUNT = 10;
  private final int DEFAULT_DISTINCT_CATEGORY_COUNT = 10;
  private final int DEFAULT_AGGREGATION_MAX_RECORDS = 1000;
  /**
   * Upper bounds on prediction and feature rows accepted by a single
   * reportRawTimeSeriesPredictionsData call.
   */
  private static final int MAX_TS_PREDICTIONS = 10000;
  private static final int MAX_TS_FEATURES = 10000;
  /**
   * Maps snake_case time series request parameter names to the camelCase names put on the wire;
   * updateRequestParameters also uses the values to recognise keys that are already camelCase.
   */
  private static final Map<String, String> requestParametersMapping = new HashMap<String, String>() {{
    put("forecast_point", "forecastPoint");
    put("predictions_start_date", "predictionsStartDate");
    put("predictions_end_date", "predictionsEndDate");
    put("relax_kia_check", "relaxKnownInAdvanceFeaturesCheck");
    put("relax_seen_cross_series_check", "relaxSeenCrossSeriesCheck");
    put("relax_insufficient_history_check", "relaxInsufficientHistoryCheck");
    put("autoexpansion_allowed", "autoExpansionAllowed");
  }};

  private IOutputChannel<Record> outputChannel;
  private OutputChannelQueue reportQueue;
  private Map<String, FeatureType> featureTypes;
  private Integer histogramBinCount;
  private Integer distinctCategoryCount;
  private Integer statsAggregationMax;
  /**
   * Per deployment id, then per model id, the aggregator that accumulates rows while stats
   * aggregation is enabled; an entry is replaced with a fresh aggregator after each flush.
   */
  private final Map<String, Map<String, StatsAggregator>> statsAggregatorMap;
  /**
   * Per deployment id, then per model id, how many rows have gone into the current aggregator
   * since the last flush; it is kept in step with statsAggregatorMap.
   */
  private final Map<String, Map<String, Integer>> statsAggregationCounterMap;

  /**
   * Configuration values are read once here, so later changes to the config do not affect an
   * existing Model.
   */
  Model(MappedConfig config, SpoolerType spoolerType, Map<String, FeatureType> featureTypes) throws DRCommonException {
    outputChannel = OutputChannelFactory.create(config, spoolerType);

    boolean isAsync = config.getValueWithDefault("MLOPS_ASYNC_REPORTING", DEFAULT_ASYNC_REPORTING_QUEUE);

    // Only a filesystem spooler may choose its data format from config; every other spooler type
    // always gets JSON.
    DataFormat configuredDataFormat = DataFormat.JSON;
    if (spoolerType == SpoolerType.FILESYSTEM) {
      configuredDataFormat = DataFormat.fromString(config.getValueWithDefault("MLOPS_SPOOLER_DATA_FORMAT", DEFAULT_SPOOLER_DATA_FORMAT));
    }

    // MLOPS_ASYNC_REPORTING selects the queue implementation; both wrap the same outputChannel and
    // format.
    if (isAsync) {
      reportQueue = new OutputChannelQueueAsync(config, configuredDataFormat, outputChannel);
    } else {
      reportQueue = new OutputChannelQueueSync(config, configuredDataFormat, outputChannel);
    }

    // The feature type map is kept as given and passed to every aggregation call.
    this.featureTypes = featureTypes;
    this.distinctCategoryCount = config.getValueWithDefault("MLOPS_STAT_AGGREGATION_DISTINCT_CATEGORY_COUNT", DEFAULT_DISTINCT_CATEGORY_COUNT);
    this.histogramBinCount = config.getValueWithDefault("MLOPS_STAT_AGGREGATION_HISTOGRAM_BIN_COUNT", DEFAULT_HISTOGRAM_BIN_COUNT);
    this.statsAggregationMax = config.getValueWithDefault("MLOPS_STAT_AGGREGATION_MAX_RECORDS", DEFAULT_AGGREGATION_MAX_RECORDS);
    this.statsAggregatorMap = new HashMap<>();
    this.statsAggregationCounterMap = new HashMap<>();
  }

  /**
   * Throws when no channel exists. Returns false without queuing anything when the queue is full,
   * and true once the stats record is submitted.
   */
  public boolean reportDeploymentStats(String deploymentId, String modelId, long numPredictions,
                                       double predictionTimeMs) throws DRCommonException {
    if (outputChannel == null) {
      throw new DRApiException("Output channel is not set.");
    }

    // A full queue is counted as a buffer drop in the process-wide stats and the record is
    // discarded.
    if (reportQueue.isMetricQueueFull()) {
      MLOpsStatsInternal.getInstance().incTotalBufferDrops();
      // TODO: Output channel/queue is full, (need rate limiting)
      return false;
    }

    DeploymentStats sysStats = new DeploymentStats(deploymentId, modelId, numPredictions, predictionTimeMs);
    reportQueue.submit(sysStats);

    return true;
  }

  /**
   * Wraps each single feature value in a one-element list, so a single record becomes a one-row
   * column map for reportPredictionsData; for example {age=42} becomes {age=[42]}.
   */
  private Map<String, List<Object>> convertFeatureDataList(Map<String, ?> featureData)  {
    Map<String, List<Object>> featureDataList = new HashMap<>();
    for (Map.Entry<String, ?> entry : featureData.entrySet()) {
      featureDataList.put(entry.getKey(), Collections.singletonList(entry.getValue()));
    }
    return featureDataList;
  }

  /**
   * Single-record classification entry point. Unlike the batch methods, it returns silently
   * instead of throwing when there is no channel or the queue is full.
   */
  void reportClassificationPredictionsSc(String deploymentId,
                                         String modelId,
                                         Map<String, ?> featureData,
                                         Map<String, Double> predictions) throws DRCommonException {

    if (outputChannel == null) {
      return;
    }

    if (reportQueue.isMetricQueueFull()) {
      MLOpsStatsInternal.getInstance().incTotalBufferDrops();
      // TODO: Output channel/queue is full, (need rate limiting)
      return;
    }

    // Convert featureData and predictions to required data structure for batch-based report API
    Map<String, List<Object>> featureDataList = convertFeatureDataList(featureData);
    // Class names and probabilities are filled in the same pass over the map, so position i in
    // both lists refers to the same class whatever order the map iterates in.
    List<String> classNames = new ArrayList<>();
    List<Double> predictionsList = new ArrayList<>();
    for (Map.Entry<String, Double> entry : predictions.entrySet()) {
      classNames.add(entry.getKey());
      predictionsList.add(entry.getValue());
    }

    // The single row is sent as a list of probabilities together with explicit class names, so
    // validatePredictions takes the list branch and needs at least two entries in the map. Stats
    // aggregation is always off for this path.
    reportPredictionsData(deploymentId,
                          modelId,
                          featureDataList,
                          Collections.singletonList(predictionsList),
                          null,
                          classNames,
                          false);
  }

  /**
   * Single-record regression entry point; like the classification variant, it returns silently
   * when there is no channel or the queue is full.
   */
  void reportRegressionPredictionSc(String deploymentId,
                                    String modelId,
                                    Map<String, ?> featureData,
                                    double prediction) throws DRCommonException {

    if (outputChannel == null) {
      return;
    }

    if (reportQueue.isMetricQueueFull()) {
      MLOpsStatsInternal.getInstance().incTotalBufferDrops();
      // TODO: Output channel/queue is full, (need rate limiting)
      return;
    }

    // Convert featureData and predictions to required data structure for batch-based report API
    Map<String, List<Object>> featureDataList = convertFeatureDataList(featureData);

    // The one prediction becomes a one-element list, which validatePredictions treats as
    // regression because its first element is a number.
    reportPredictionsData(deploymentId,
                          modelId,
                          featureDataList,
                          Collections.singletonList(prediction),
                          null,
                          null,
                          false);
  }

  /**
   * Validates feature columns and predictions, then either aggregates them or splits them into
   * queue submissions. Returns false only when the queue is full; invalid input throws
   * DRApiException or DRCommonException.
   */
  public boolean reportPredictionsData(String deploymentId,
                                       String modelId,
                                       Map<String, List<Object>> featureData,
                                       List<?> predictions,
                                       List<String> associationIds,
                                       List<String> classNames,
                                       boolean statsAggregationEnabled) throws DRCommonException {

    if (!validChannelAndQueue()) {
      return false;
    }

    // Empty maps and lists are treated the same as null.
    boolean featuresPresent = featureData != null && !featureData.isEmpty();
    boolean predictionsPresent = predictions != null && !predictions.isEmpty();
    boolean associationIdsPresent = associationIds != null && !associationIds.isEmpty();
    int numFeatureRecords = 0, numPredictions = 0, numRows = 0;
    // The row count is taken from whichever feature column the map iterates first; the lengths of
    // the other columns are not compared here.
    if (featuresPresent) {
      numFeatureRecords = featureData.entrySet().iterator().next().getValue().size();
      numRows = numFeatureRecords;
    }
    // When predictions are present, their count overrides the feature count as numRows.
    if (predictionsPresent) {
      numPredictions = predictions.size();
      numRows = numPredictions;
    }

    // At least one of features and predictions must be present; for example, three feature rows
    // with two predictions fail the check just below it.
    if (!featuresPresent && !predictionsPresent) {
      throw new DRApiException("One of `featuresData` or `predictions` argument is required");
    }
    if (featuresPresent && predictionsPresent && (numFeatureRecords != numPredictions)) {
      throw new DRApiException("Number of features (" + numFeatureRecords + ") differ from number of predictions (" + numPredictions + ")");
    }

    // predictions and classNames are replaced by their validated forms, so labeled maps reach the
    // later steps as probability lists with derived class names. Association ids are checked only
    // when predictions exist.
    if (predictionsPresent) {
      ValidatedInput validatedInput = validatePredictions(predictions, classNames);
      predictions = validatedInput.getPredictions();
      classNames = validatedInput.getClassNames();

      if (associationIdsPresent) {
        validateAssociationIds(associationIds, numPredictions);
      }
    }

    // Aggregation sends no association ids, while the split path keeps them.
    if (statsAggregationEnabled) {
      this.aggregateStatsAndReport(deploymentId, modelId, featureData, predictions, classNames, numRows);
    } else {
      splitPredictionDataAndReport(deploymentId, modelId, featureData, predictions, associationIds, classNames, numRows);
    }
    return true;
  }

  /**
   * Folds one batch into the aggregator for this deployment/model pair. Once the running row count
   * reaches statsAggregationMax, it reports the accumulated stats and starts a new aggregator and
   * counter.
   */
  private void aggregateStatsAndReport(String deploymentId,
                                       String modelId,
                                       Map<String, List<Object>> featureData,
                                       List<?> predictions,
                                       List<String> classNames,
                                       int numStats) throws DRCommonException {

    // Both maps create their nested entries lazily, so the first call for a pair starts with a
    // fresh aggregator and a count of 0.
    StatsAggregator statsAggregator = this.statsAggregatorMap.computeIfAbsent(deploymentId, key -> new HashMap<>())
                                                               .computeIfAbsent(modelId,  key -> new StatsAggregator());
    int statsAggregationCount = this.statsAggregationCounterMap.computeIfAbsent(deploymentId, key -> new HashMap<>())
                                                                 .computeIfAbsent(modelId, key -> 0);

    // Report Data when the aggregation limit reaches the maximum limit
    try {
      statsAggregator.aggregate(featureData,
                                this.featureTypes,
                                StatsAggregationUtils.convertPredictionsForAggregation(predictions, classNames),
                                this.histogramBinCount,
                                this.distinctCategoryCount);
      // The counter advances only after aggregate succeeds; a StatsAggregationException leaves it
      // unchanged.
      statsAggregationCount += numStats;
      this.statsAggregationCounterMap.get(deploymentId).put(modelId, statsAggregationCount);

      // Example with the default maximum of 1000 and batches of 400 rows: the counter goes 400,
      // 800, 1200, so the third batch triggers a report and the counter returns to 0.
      if (statsAggregationCount >= this.statsAggregationMax) {
        reportAggregatedStats(statsAggregator, deploymentId, modelId);
        // Both the counter and the aggregator are reset together, so the next batch starts with
        // empty statistics rather than reusing the one just reported.
        this.statsAggregationCounterMap.get(deploymentId).put(modelId, 0);
        this.statsAggregatorMap.get(deploymentId).put(modelId, new StatsAggregator());
      }

    } catch (StatsAggregationException e) {
      // Aggregation failures are rethrown as DRApiException carrying the original message.
      throw new DRApiException("Fail to aggregate statistics - " + e.getMessage());
    }
  }

  /**
   * Converts one aggregator's numeric, categorical and prediction aggregates into a
   * PredictionStats report and sends it through reportPredictionStats, which applies the same
   * channel, queue and validation checks.
   */
  private void reportAggregatedStats(StatsAggregator statsAggregator, String deploymentId, String modelId) throws DRCommonException {
    Map<String, NumericAggregate> numericAggregateMap = statsAggregator.getFeaturesNumericAggregates();
    Map<String, CategoricalAggregate> categoricalAggregateMap = statsAggregator.getFeaturesCategoricalAggregates();
    List<NumericAggregate> predictionAggregate = statsAggregator.getPredictionsAggregates();
    List<String> classOrder = statsAggregator.getPredictionClassNamesList();

    // Class names are sent only when there are at least two; with none or one, for example
    // regression, the builder gets null.
    if (classOrder == null || classOrder.isEmpty() || classOrder.size() == 1) {
      classOrder = null;
    }

    PredictionStatistics predictionStatistics = StatsAggregationUtils.buildPredictionStatistics(predictionAggregate);
    FeatureStatistics featureStatistics = StatsAggregationUtils.buildFeatureStatistics(numericAggregateMap, categoricalAggregateMap);
    PredictionStatsBuilder predictionStatsBuilder = new PredictionStatsBuilder()
        .setPredictions(predictionStatistics)
        .setClassNames(classOrder)
        .setModelId(modelId)
        .setDeploymentId(deploymentId)
        .setFeatures(featureStatistics);
    reportPredictionStats(predictionStatsBuilder);
  }

  /**
   * Reports the current contents of every aggregator without waiting for its counter to reach the
   * maximum. A DRCommonException for one pair is ignored, so the remaining pairs are still
   * reported.
   */
  public void reportAllAggregatedStats() {
    this.statsAggregatorMap.forEach((deploymentId, modelIdMap) -> {
      modelIdMap.forEach((modelId, statsAggregator) -> {
        try {
          reportAggregatedStats(statsAggregator, deploymentId, modelId);
        } catch (DRCommonException e) {
        }
      });
    });
  }

  /**
   * Submits prediction rows as one message when the channel has no size limit, otherwise as
   * consecutive slices of at most the channel's rows-per-message count.
   */
  private void splitPredictionDataAndReport(String deploymentId,
                                            String modelId,
                                            Map<String, List<Object>> featureData,
                                            List<?> predictions,
                                            List<String> associationIds,
                                            List<String> classNames,
                                            int numRows) throws DRCommonException {
    // Chunk the payload only if the channel supports it
    // else send one chunk
    int byteLimit = outputChannel.getMessageByteSizeLimit();
    // A byte limit of -1 makes the channel take the whole payload unsplit.
    if (byteLimit == -1) {
      submitMetricToQueue(deploymentId, modelId, featureData, predictions, associationIds, classNames);
      return;
    }

    // Submit the rows in chunks of at most the channel's rows-per-message limit
    int numRowsInOneMessage = outputChannel.getFeatureDataRowsInOneMessage();
    // Example with 100 rows per message and numRows 250: it submits [0,100), [100,200) and
    // [200,250), then stops because endIndex equals numRows.
    int startIndex = 0;
    int endIndex = Math.min(numRowsInOneMessage, numRows);
    // The loop ends only through the break, after the slice whose end reaches numRows has been
    // submitted.
    while (endIndex <= numRows) {
      submitMetricToQueue(deploymentId, modelId, featureData, predictions, associationIds, classNames, startIndex, endIndex);
      if (endIndex == numRows) {
        break;
      }
      startIndex = endIndex;
      endIndex = Math.min(numRowsInOneMessage + endIndex, numRows);
    }
  }

  /**
   * Cuts the rows [startIndex, endIndex) out of every feature column and out of the predictions
   * and association ids. Each sliced list must contain at least endIndex elements, or subList
   * throws.
   */
  private void submitMetricToQueue(String deploymentId,
                                   String modelId,
                                   Map<String, List<Object>> featureData,
                                   List<?> predictions,
                                   List<String> associationIds,
                                   List<String> classNames,
                                   int startIndex,
                                   int endIndex) throws DRCommonException {

    Map<String, List<Object>> currentFeatureDataPerRecord = new HashMap<>();
    List<?> currentPredictionsPerRecord = new ArrayList<>();
    List<String> currentAssociationIdsPerRecord = new ArrayList<>();

    // Absent inputs are passed on as an empty map or empty lists rather than null.
    if (featureData != null && !featureData.isEmpty()) {
      for (Map.Entry<String, List<Object>> entry : featureData.entrySet()) {
        String key = entry.getKey();
        List<Object> value = entry.getValue();
        currentFeatureDataPerRecord.put(key, value.subList(startIndex, endIndex));
      }
    }
    // subList returns views backed by the caller's lists, not copies.
    if (predictions != null && !predictions.isEmpty()) {
      currentPredictionsPerRecord =  predictions.subList(startIndex, endIndex);
    }
    if (associationIds != null && !associationIds.isEmpty()) {
      currentAssociationIdsPerRecord =  associationIds.subList(startIndex, endIndex);
    }
    // Class names are not per-row, so every chunk carries the full list.
    submitMetricToQueue(deploymentId,
                        modelId,
                        currentFeatureDataPerRecord,
                        currentPredictionsPerRecord,
                        currentAssociationIdsPerRecord,
                        classNames);
  }

  /**
   * Wraps already-sliced rows in one PredictionsData record and queues it.
   */
  private void submitMetricToQueue(String deploymentId,
                                   String modelId,
                                   Map<String, List<Object>> featureData,
                                   List<?> predictions,
                                   List<String> associationIds,
                                   List<String> classNames) throws DRCommonException {

    PredictionsData predictionsData = new PredictionsData(deploymentId, modelId,
            featureData, predictions, classNames, associationIds);
    reportQueue.submit(predictionsData);
  }

  /**
   * Checks the list for null first, then the channel and queue, then every map, before anything is
   * queued. Returns false only when the queue is full.
   */
  public boolean reportActuals(String deploymentId,
                               String modelId,
                               List<Map<String, Object>> actualsList) throws DRCommonException {

    if (actualsList == null) {
      throw new DRInvalidValue("actualsList argument is null");
    }

    if (outputChannel == null) {
      throw new DRApiException("Output channel is not set.");
    }

    if (reportQueue.isMetricQueueFull()) {
      MLOpsStatsInternal.getInstance().incTotalBufferDrops();
      // TODO: Output channel/queue is full, (need rate limiting)
      return false;
    }

    //do validation here
    validateActualsListOfMaps(actualsList);

    // Chunk the payload only if the channel supports it
    // else send one chunk
    int byteLimit = outputChannel.getMessageByteSizeLimit();
    int numRowsInOneMessage = outputChannel.getFeatureDataRowsInOneMessage();
    // Actuals go unsplit only when the channel reports -1 for both the byte limit and the
    // rows-per-message limit.
    if (byteLimit == -1 && numRowsInOneMessage == -1) {
      submitActualsToQueue(deploymentId, modelId, actualsList);
      return true;
    }

    // Submit the actuals in chunks of at most the channel's rows-per-message limit
    int numRows = actualsList.size();
    // Chunking follows the same pattern as splitPredictionDataAndReport; for example, 5 actuals at
    // 2 rows per message are sent as [0,2), [2,4) and [4,5).
    int startIndex = 0;
    int endIndex = Math.min(numRowsInOneMessage, numRows);
    while (endIndex <= numRows) {
      List<Map<String, Object>> subList = actualsList.subList(startIndex, endIndex);
      submitActualsToQueue(deploymentId, modelId, subList);
      if (endIndex == numRows) {
        break;
      }
      startIndex = endIndex;
      endIndex = Math.min(numRowsInOneMessage + endIndex, numRows);
    }
    return true;
  }

  /**
   * Validates the list of dict inputs to the model.reportActuals() method.
   * @param actualsList  The lists of dict inputs to the reportActuals() method.
   */
  private void validateActualsListOfMaps(List<Map<String, Object>> actualsList) throws DRCommonException {
    // Stops at the first invalid map. The exception type depends on the rule broken: a missing
    // actualValue raises DRCommonException, a non-scalar actualValue raises DRUnsupportedType, a
    // missing associationId or timestamp raises DRApiException, and a non-Boolean wasActedOn
    // raises DRInvalidValue.
    for(Map<String, Object> m:actualsList) {
      if (!m.containsKey("actualValue")) {
        throw new DRCommonException(String.format("%s key is missing in %s",
                          "actualValue", m.toString()));
      }

      // actualValue should be string or numeric
      Object actualValue = m.get("actualValue");
      // Accepted values are a String or a boxed Double, Integer, Long, Short or Float, as tested
      // by isPrimitivePrediction.
      if (actualValue instanceof String || isPrimitivePrediction(actualValue)) {
        // do nothing
      } else {
        throw new DRUnsupportedType(String.format("%s must be either string, int, double, or float, '%s'",
                "actualValue", actualValue.toString()));
      }

      if (!m.containsKey("associationId")) {
        throw new DRApiException(String.format("%s missing in %s",
                                "associationId", m.toString()));
      }
      // wasActedOn is optional, but when the key is present its value has to be a Boolean.
      if (m.containsKey("wasActedOn") && !(m.get("wasActedOn") instanceof Boolean)) {
        throw new DRInvalidValue(String.format("%s should be boolean, '%s'",
                                "wasActedOn", m.get("wasActedOn").toString()));
      }
      if (!m.containsKey("timestamp")) {
        throw new DRApiException(String.format("%s is missing in %s",
                "timestamp", m.toString()));
      }
    }
  }

  /**
   * Wraps one chunk of actuals in an ActualsData record and queues it.
   */
  private void submitActualsToQueue(String deploymentId,
                                   String modelId,
                                   List<Map<String, Object>> actualsList) throws DRCommonException {
    ActualsData actualsDataMetric = new ActualsData(deploymentId, modelId, actualsList);
    reportQueue.submit(actualsDataMetric);
  }

  /**
   * Accepts only the boxed Double, Integer, Long, Short and Float types; other numbers such as
   * Byte or BigDecimal return false. The argument must not be null, because getClass on null
   * throws NullPointerException.
   */
  public static boolean isPrimitivePrediction(Object prediction) {
    if (!prediction.getClass().isPrimitive() && !(prediction instanceof Double) &&
            !(prediction instanceof Integer) && !(prediction instanceof Long) &&
            !(prediction instanceof Short) && !(prediction instanceof Float)) {
      return false;
    }
    return true;
  }

  /**
   * Delegates to the report queue; aggregated stats not yet flushed are not sent here.
   */
  public void shutdown() throws DRCommonException {
    reportQueue.shutdown();
  }

  /**
   * Works out the prediction shape from the first element and then checks every element against
   * that shape. A list means probability rows, a number means regression and a map means labeled
   * probabilities. Only the labeled form is rewritten, into probability lists ordered by
   * classNames. The caller must pass a non-empty list, since the first element is read without a
   * check.
   */
  private ValidatedInput validatePredictions(List<?> predictions, List<String> classNames) throws DRCommonException {
    boolean likelyLabeledClassificationPredictions = false;
    boolean likelyClassificationPredictions = false;
    boolean likelyRegressionPredictions = false;

    boolean classNamesPresent = classNames != null && !classNames.isEmpty();

    List<List<Double>> condensedPredictions = new ArrayList<>();

    int numClasses = 0;
    if (classNamesPresent) {
      numClasses = classNames.size();
      if (numClasses < 2) {
        throw new DRApiException("Number of input classes should be at least 2");
      }
    }

    // The first prediction alone decides the mode, so a later element of a different kind fails
    // its per-row check instead of switching modes.
    Object firstPrediction = predictions.get(0);
    if (firstPrediction instanceof List) {
          likelyClassificationPredictions = true;
          if (numClasses == 0) {
            numClasses = ((List<?>) firstPrediction).size();
          }
    } else {
      // Regression needs no class count; numClasses stays at whatever classNames gave, or 0.
      if (isPrimitivePrediction(firstPrediction)) {
        likelyRegressionPredictions = true;
      } else if (firstPrediction instanceof Map) {
        // When classNames is null, the names come from the first map's key iteration order. For
        // example, {yes=0.7, no=0.3} gives either [yes, no] or [no, yes] depending on the map
        // type, and every row is later ordered the same way.
        likelyLabeledClassificationPredictions = true;
        if (classNames == null) {
          classNames = new ArrayList<>();
          for (Object name : ((Map<?, ?>) firstPrediction).keySet()) {
            if (name instanceof String) {
              classNames.add((String) name);
            } else {
              throw new DRApiException("Invalid prediction class name mapping: '" + name.getClass() + "'");
            }
          }
        }
      } else {
        throw new DRApiException("Invalid prediction class: '" + firstPrediction.getClass() + "'");
      }
    }

    // Per-row checks for the chosen mode; the first failing row throws, and nothing is queued.
    for (Object prediction : predictions) {
      if (likelyClassificationPredictions) {
        if (prediction instanceof List) {
          int numPredictionProbabilities = ((List<?>) prediction).size();
          if (numPredictionProbabilities < 2) {
            throw new DRApiException("Prediction probabilities should be at least 2, corresponding to each class of " +
                "classification deployment");
          } else if (numClasses != numPredictionProbabilities) {
            throw new DRApiException("Number of classes (" + numClasses + " differ from number of "
                + " prediction probabilities (" + numPredictionProbabilities +
                ") for prediction " + prediction);
          }

          // Each probability must be one of the accepted boxed numbers and lie in [0, 1]. For
          // example, [0.2, 1.3] fails on 1.3, and a row of 3 values fails when numClasses is 2.
          for (Object probability : ((List<?>) prediction)) {
            if (!isPrimitivePrediction(probability)) {
              throw new DRApiException("Malformed prediction probability for classification "
                  + " predictions, expecting a Number (float/double), but got '" + probability.getClass().getName() + "'");
            }
            // The value is converted to double through its string form, so an Integer 1 becomes
            // 1.0.
            double doubleProbability = Double.valueOf(probability.toString());
            if (doubleProbability < 0 || doubleProbability > 1) {
              throw new DRApiException("Probability value needs to be between 0.0 and 1.0, value: " + doubleProbability);
            }
          }
        } else {
          throw new DRApiException("Malformed entry for classification predictions, expecting a 'list' of prediction " +
              "probabilities, but got '" + prediction.getClass().getName() + "'");
        }
      } else if (likelyRegressionPredictions) {
        if (!isPrimitivePrediction(prediction)) {
          throw new DRApiException("Badly formatted entry for regression predictions.");
        }
      } else if (likelyLabeledClassificationPredictions) {
        if (!(prediction instanceof Map)) {
          throw new DRApiException("Badly formatted entry for labeled classification predictions.");
        }

        if (classNames == null) {
          throw new DRApiException("Labeled prediction classes must have classNames set.");
        }

        // For example, with classNames [yes, no], the row {no=0.3, yes=0.7} becomes [0.7, 0.3].
        List<Double> predictionProbabilities = new ArrayList<>();
        for (String className : classNames) {
          Object value = ((Map<?, ?>) prediction).get(className);
          if (value == null) {
            throw new DRApiException("Labeled prediction classes missing expected class " + className);
          }
          if (!isPrimitivePrediction(value)) {
            throw new DRApiException("Labeled prediction classes must have numerical values.");
          }
          predictionProbabilities.add(((Number) value).doubleValue());
        }

        if (predictionProbabilities.size() != classNames.size()) {
          throw new DRApiException("Labeled prediction classes missing some classes.");
        }

        condensedPredictions.add(predictionProbabilities);
      } else {
        throw new DRApiException("Invalid prediction class: '" + prediction.getClass() + "'");
      }
    }

    // Only labeled input is replaced by the condensed lists; list and regression predictions are
    // returned as received.
    if (likelyLabeledClassificationPredictions) {
      predictions = condensedPredictions;
    }

    return new ValidatedInput(predictions, classNames);
  }

  /**
   * Carries the normalized predictions and the possibly derived class names back from
   * validatePredictions.
   */
  public static class ValidatedInput {
    private List<?> predictions;
    private List<String> classNames;

    public ValidatedInput(List<?> predictions, List<String> classNames) {
      this.predictions = predictions;
      this.classNames = classNames;
    }

    public List<String> getClassNames() {
      return this.classNames;
    }

    public List<?> getPredictions() {
      return this.predictions;
    }
  }

  /**
   * Shared precondition for the batch report methods: it throws when there is no channel, and when
   * the queue is full it records a buffer drop and returns false.
   */
  private boolean validChannelAndQueue() throws DRApiException {
    if (outputChannel == null) {
      throw new DRApiException("Output channel is not set.");
    }

    if (reportQueue.isMetricQueueFull()) {
      MLOpsStatsInternal.getInstance().incTotalBufferDrops();
      // TODO: Output channel/queue is full, (need rate limiting)
      return false;
    }
    return true;
  }

  /**
   * Validates a time series builder in place and queues it as one PredictionsData record, without
   * chunking. Returns false only when the queue is full.
   */
  public boolean reportRawTimeSeriesPredictionsData(MLOpsTimeSeriesPredictionsDataBuilder timeSeriesPredictionsDataBuilder)
                                                                                            throws DRCommonException {
    if (!validChannelAndQueue()) {
      return false;
    }

    Map<String, List<Object>> featureData = timeSeriesPredictionsDataBuilder.getFeatures();
    List<?> predictions = timeSeriesPredictionsDataBuilder.getPredictions();
    List<String> associationIds = timeSeriesPredictionsDataBuilder.getAssociationIds();
    List<String> classNames = timeSeriesPredictionsDataBuilder.getClassNames();

    boolean featuresPresent = featureData != null && !featureData.isEmpty();
    boolean predictionsPresent = predictions != null && !predictions.isEmpty();
    boolean associationIdsPresent = associationIds != null && !associationIds.isEmpty();

    if (!featuresPresent && !predictionsPresent) {
      throw new DRApiException("One of `featuresData` or `predictions` argument is required");
    }

    // Feature rows are counted from the first column only and may not exceed MAX_TS_FEATURES,
    // which is 10000.
    if (featuresPresent) {
      int numFeatureRecords = featureData.entrySet().iterator().next().getValue().size();
      if (numFeatureRecords > MAX_TS_FEATURES) {
        throw new DRApiException("MLOps library currently supports posting only " + MAX_TS_FEATURES + " features in a single call");
      }
    }

    // With predictions present, the builder is updated with the validated predictions and class
    // names before the size, time series and association id checks. Without predictions, none of
    // these checks run and only features are sent.
    if (predictionsPresent) {
      int numPredictions = predictions.size();
      ValidatedInput validatedInput = validatePredictions(predictions, classNames);

      timeSeriesPredictionsDataBuilder.setPredictions(validatedInput.getPredictions());
      timeSeriesPredictionsDataBuilder.setClassNames(validatedInput.getClassNames());
      // The limit is checked against the count from before validation, which is the same number
      // because validation keeps one entry per row.
      if (predictions.size() > MAX_TS_PREDICTIONS) {
        throw new DRApiException("MLOps library currently supports posting only " + MAX_TS_PREDICTIONS + " predictions in a single call");
      }

      validateTimeSeriesPredictionReport(timeSeriesPredictionsDataBuilder);

      if (associationIdsPresent) {
        validateAssociationIds(associationIds, numPredictions);
      }

      // Request parameters are replaced last, after all checks have passed; this step runs only
      // when predictions are present.
      timeSeriesPredictionsDataBuilder.setRequestParameters(updateRequestParameters(timeSeriesPredictionsDataBuilder.getRequestParameters()));
    }

    // The record is built from the builder's final, rewritten state.
    PredictionsData predictionsData = new PredictionsData(timeSeriesPredictionsDataBuilder);
    reportQueue.submit(predictionsData);
    return true;
  }

  /**
   * Validates Time Series predictions for the given input
   *
   * @param timeSeriesPredictionsDataBuilder MLOpsTimeSeriesPredictionsDataBuilder
   * @throws DRCommonException
   */
  private void  validateTimeSeriesPredictionReport (MLOpsTimeSeriesPredictionsDataBuilder timeSeriesPredictionsDataBuilder) throws DRCommonException {
    Map<String, Object> requestParameters = timeSeriesPredictionsDataBuilder.getRequestParameters();
    List<Integer> forecastDistances = timeSeriesPredictionsDataBuilder.getForecastDistance();
    List<Integer> rowIndexes = timeSeriesPredictionsDataBuilder.getRowIndex();
    List<String> partitions = timeSeriesPredictionsDataBuilder.getPartition();
    List<String> seriesIds = timeSeriesPredictionsDataBuilder.getSeriesId();

    boolean seriesIdsPresent = seriesIds != null && !seriesIds.isEmpty();

    // Request parameters are mandatory. Forecast distance, row index and partition must each have
    // exactly one value per validated prediction, while series ids are checked only when supplied.
    if (requestParameters == null || requestParameters.isEmpty()) {
      throw new DRApiException("'requestParameters' are required to report raw time series predictions");
    } else {
      // The count comes from the builder's predictions, which the caller has already replaced with
      // the validated list.
      int expectedCount = timeSeriesPredictionsDataBuilder.getPredictions().size();
      validateParameter(forecastDistances, "forecast distance", expectedCount);
      validateParameter(rowIndexes, "row index", expectedCount);
      validateParameter(partitions, "partition", expectedCount);
      if (seriesIdsPresent) {
        validateParameter(seriesIds, "series id", expectedCount);
      }
    }
  }

  /**
   * An absent list and a list of the wrong length raise separate messages; an empty list counts as
   * absent.
   */
  private void validateParameter(List<?> parameter, String paramName, int expectedCount) throws DRCommonException {
    if (parameter == null || parameter.isEmpty()) {
      throw new DRApiException("'" + paramName + "' values are required to report time series predictions");
    } else if (parameter.size() != expectedCount) {
      throw new DRApiException("Number of predictions and '" + paramName + "' values should be the same");
    }
  }

  /**
   * Builds a new map keeping only recognised parameters. Snake_case keys from the mapping are
   * renamed, keys already in camelCase pass through, and any other key is dropped. For example,
   * {forecast_point=x, predictionsStartDate=y, foo=1} becomes {forecastPoint=x,
   * predictionsStartDate=y}.
   */
  private Map<String, Object> updateRequestParameters(Map<String, Object> requestParameters) {
    Map<String, Object> updatedRequestParameters = new HashMap<>();
    Collection<String> camelCaseValues = requestParametersMapping.values();

    for (Map.Entry<String, Object> param : requestParameters.entrySet()) {
      String key = param.getKey();
      Object value = param.getValue();

      if (requestParametersMapping.containsKey(key)) {
        String newKey = requestParametersMapping.get(key);
        updatedRequestParameters.put(newKey, value);
      } else if (camelCaseValues.contains(key)) {
        updatedRequestParameters.put(key, value);
      }
    }

    return updatedRequestParameters;
  }

  /**
   * There must be one association id per prediction and no repeats; for example, [a, b, a] against
   * 3 predictions gives a set of size 2 and throws.
   */
  private void validateAssociationIds(List<String> associationIds, int numPredictions) throws DRCommonException {
    validateParameter(associationIds, "association ids", numPredictions);
    Set<String> associationIdSet = new HashSet<>(associationIds);
    if (associationIdSet.size() != associationIds.size()) {
      throw new DRCommonException("All association ids should be unique, association ids uniquely identify each individual prediction");
    }
  }

  /**
   * Reports pre-aggregated feature/prediction statistics to the report queue
   * @param predictionStatsBuilder predictionStatsBuilder contains deploymentId, modelId,
   *                               pre-aggregated feature statistics and pre-aggregated prediction statistics
   * @return false if the report queue is full, true otherwise
   * @throws DRCommonException
   */
  public boolean reportPredictionStats(PredictionStatsBuilder predictionStatsBuilder) throws DRCommonException {
    if (!validChannelAndQueue()) {
      return false;
    }

    // The builder is validated before build is called, and a failure is reported as DRApiException
    // with the validator's message.
    PredictionStatsValidator predictionStatsValidator = new PredictionStatsValidator(predictionStatsBuilder);
    if (!predictionStatsValidator.isValid()) {
      String validationError = predictionStatsValidator.getValidationError();
      throw new DRApiException("Invalid prediction stats: " + validationError);
    }
    PredictionStats predictionStats = predictionStatsBuilder.build();

    reportQueue.submit(predictionStats);
    return true;
  }
}
