package com.dorralin.mlops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorralin.mlops.common.MLOpsTimeSeriesPredictionsDataBuilder;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.constants.ConfigConstants;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRInvalidValue;
import com.dorralin.mlops.common.exceptions.DRVarNotFound;
import com.dorralin.mlops.common.metrics.predictionStats.FeatureStatistics;
import com.dorralin.mlops.common.metrics.predictionStats.NumericStats;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatistics;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStats;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatsBuilder;
import com.dorralin.mlops.common.metrics.predictionStats.SegmentStatistics;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.FilesystemSpooler;
import com.dorralin.mlops.common.spooler.rabbitmq.RabbitMQSpooler;
import com.dorralin.mlops.stats.FeatureType;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.javatuples.Quartet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MLOpsTest {
    @TempDir
    Path dir;

    @AfterEach
    void resetStats() {
        MLOpsStatsInternal.getInstance().reset();
    }

    private MLOps mlops() throws DRCommonException {
        return MLOps.getInstance().setDeploymentId("dep-1").setModelId("model-1").setFilesystemSpooler(dir.toString());
    }

    private List<Record> spooled() throws DRCommonException {
        MappedConfig config = new MappedConfig();
        config.setValue("MLOPS_FILESYSTEM_DIRECTORY", dir.toString());
        FilesystemSpooler reader = new FilesystemSpooler(config);
        reader.open();
        return new ArrayList<>(reader.dequeue());
    }

    private static JsonObject payload(Record record) {
        return JsonParser.parseString(record.getPayload()).getAsJsonObject();
    }

    private static Map<String, List<Object>> features(String name, Object... values) {
        Map<String, List<Object>> features = new HashMap<>();
        features.put(name, Arrays.asList(values));
        return features;
    }

    @Test
    void configureAndInit() throws Exception {
        MLOps mlops = mlops().setChannelConfig("MLOPS_FEATURE_DATA_ROWS_IN_ONE_MESSAGE=7;MLOPS_SPOOLER_CHECKSUM=true")
                .setConfig("MLOPS_ASYNC_REPORTING", "false")
                .setHistogramBinCount(4).setDistinctCategoryCount(3).setAggregationMaxRecords(5);
        assertEquals("7", mlops.getConfig("MLOPS_FEATURE_DATA_ROWS_IN_ONE_MESSAGE"));
        assertEquals("true", mlops.getConfig("MLOPS_SPOOLER_CHECKSUM"));
        assertEquals("4", mlops.getConfig("MLOPS_STAT_AGGREGATION_HISTOGRAM_BIN_COUNT"));
        assertEquals("FILESYSTEM", mlops.getConfig("MLOPS_SPOOLER_TYPE"));
        // A deprecated key name resolves to its new key
        mlops.setConfig("MLOPS_SPOOLER_DIR_PATH", dir.toString());
        assertEquals(dir.toString(), mlops.getConfig("MLOPS_FILESYSTEM_DIRECTORY"));
        // pom.xml sets this environment variable for the tests
        assertEquals("1234", MLOps.getInstance().getConfig("MLOPS_TIMEOUT_PROCESS_QUEUE_MS"));
        mlops.init();
        assertTrue(mlops.reportDeploymentStats(1, 1.0));
        mlops.shutdown();
        new ConfigConstants().verifyAllStaticStringMembersAreRegistered();
    }

    @Test
    void configurationErrors() throws Exception {
        MLOps mlops = MLOps.getInstance();
        assertThrows(DRApiException.class, () -> mlops.setDeploymentId(""));
        assertThrows(DRApiException.class, () -> mlops.setFeatureDataRowsInOneMessage(0));
        assertThrows(DRApiException.class, () -> mlops.setStatsAggregationFeatureTypes(null));
        assertThrows(DRVarNotFound.class, () -> mlops.setConfig("NO_SUCH_KEY", "1"));
        assertThrows(DRInvalidValue.class, () -> mlops.setConfig("MLOPS_REPORT_QUEUE_MAX_SIZE", "ten"));
        assertThrows(DRInvalidValue.class, () -> mlops.setChannelConfig("MLOPS_ASYNC_REPORTING=maybe"));
        assertThrows(DRVarNotFound.class, () -> mlops.getConfig("MLOPS_SPOOLER_TYPE"));
        assertThrows(DRVarNotFound.class, mlops::init);
        assertThrows(DRApiException.class, () -> mlops.reportDeploymentStats(1, 1.0));
        assertThrows(DRInvalidValue.class, () -> mlops.setConfig("MLOPS_SPOOLER_TYPE", "carrier_pigeon").init());
    }

    @Test
    void reportDeploymentStats() throws Exception {
        MLOps mlops = mlops().setConfig("MLOPS_SPOOLER_DATA_FORMAT", "byte_array").init();
        assertTrue(mlops.reportDeploymentStats(10, 25.5));
        assertTrue(mlops.reportDeploymentStats("dep-2", "model-2", 3, 1.0));
        List<Record> records = spooled();
        assertEquals(2, records.size());
        assertEquals(DataFormat.BYTE_ARRAY, records.get(0).getDataFormat());
        assertEquals(DataType.DEPLOYMENT_STATS, records.get(0).getDataType());
        assertEquals("dep-1", records.get(0).getDeploymentId());
        assertEquals(10, payload(records.get(0)).get("numPredictions").getAsLong());
        assertEquals(25.5, payload(records.get(0)).get("predictionTimeMs").getAsDouble());
        assertEquals("model-1", payload(records.get(0)).get("modelId").getAsString());
        assertEquals("dep-2", records.get(1).getDeploymentId());
        assertEquals(13, MLOpsStats.getInstance().getTotalDeploymentStats());
        assertEquals(2, MLOpsStats.getInstance().getTotalSuccessfullySpooledRecords());
        mlops.shutdown();
    }

    @Test
    void reportPredictionsData() throws Exception {
        MLOps mlops = mlops().init();
        mlops.reportPredictionsData(features("x", 1, 2), Arrays.asList(0.5, 1.5), Arrays.asList("a1", "a2"), null);
        mlops.reportPredictionsDataList(Arrays.asList(Collections.<String, Object>singletonMap("x", 3)),
                Arrays.asList(Arrays.asList(0.2, 0.8)), null, Arrays.asList("yes", "no"));
        Map<String, Double> labeled = new LinkedHashMap<>();
        labeled.put("no", 0.3);
        labeled.put("yes", 0.7);
        mlops.reportPredictionsData(null, Arrays.asList(labeled));
        mlops.reportPredictionsData(null, Arrays.asList(labeled), null, Arrays.asList("yes", "no"));
        mlops.reportRegressionPredictionSc(Collections.singletonMap("x", 4), 2.5);
        mlops.reportClassificationPredictionsSc(Collections.singletonMap("x", 5), labeled);

        List<Record> records = spooled();
        assertEquals(6, records.size());
        JsonObject regression = payload(records.get(0));
        assertEquals("[1,2]", regression.get("features").getAsJsonObject().get("x").toString());
        assertEquals("[0.5,1.5]", regression.get("predictions").toString());
        assertEquals("[\"a1\",\"a2\"]", regression.get("associationIds").toString());
        assertEquals("[[0.2,0.8]]", payload(records.get(1)).get("predictions").toString());
        assertEquals("[\"yes\",\"no\"]", payload(records.get(1)).get("classNames").toString());
        // Labeled maps become probability lists in class name order
        assertEquals("[\"no\",\"yes\"]", payload(records.get(2)).get("classNames").toString());
        assertEquals("[[0.3,0.7]]", payload(records.get(2)).get("predictions").toString());
        assertEquals("[[0.7,0.3]]", payload(records.get(3)).get("predictions").toString());
        assertEquals("[2.5]", payload(records.get(4)).get("predictions").toString());
        assertEquals("[[0.3,0.7]]", payload(records.get(5)).get("predictions").toString());
        assertEquals(2, MLOpsStats.getInstance().getTotalRegressionPredictions());
        assertEquals(3, MLOpsStats.getInstance().getTotalClassificationPredictions());
        mlops.shutdown();
    }

    @Test
    void invalidPredictionsAreRejected() throws Exception {
        MLOps mlops = mlops().init();
        List<String> ids = Arrays.asList("a", "a");
        assertThrows(DRApiException.class, () -> mlops.reportPredictionsData(null, null));
        assertThrows(DRApiException.class, () -> mlops.reportPredictionsData(features("x", 1), Arrays.asList(1.0, 2.0)));
        assertThrows(DRApiException.class, () -> mlops.reportPredictionsData(null, Arrays.asList(Arrays.asList(0.5, 1.5))));
        assertThrows(DRApiException.class, () -> mlops.reportPredictionsData(null, Arrays.asList(Arrays.asList(1.0))));
        assertThrows(DRApiException.class, () -> mlops.reportPredictionsData(null, Arrays.asList(1.0, "two")));
        assertThrows(DRApiException.class, () -> mlops.reportPredictionsData(null, Arrays.asList(1.0), null, Arrays.asList("one")));
        assertThrows(DRCommonException.class, () -> mlops.reportPredictionsData(null, Arrays.asList(1.0, 2.0), ids, null));
        assertTrue(spooled().isEmpty());
        mlops.shutdown();
    }

    @Test
    void predictionsAreSplitWhenTheChannelHasAByteLimit() throws Exception {
        MappedConfig config = new MappedConfig();
        config.setValue("MLOPS_RABBITMQ_QUEUE_URL", "amqp://guest:guest@localhost:5672");
        config.setValue("MLOPS_RABBITMQ_QUEUE_NAME", "mlops-test-" + UUID.randomUUID());
        MLOps mlops = MLOps.getInstance().setDeploymentId("dep-1").setModelId("model-1").setFeatureDataRowsInOneMessage(2)
                .setRabbitmqSpooler(config.getStringValue("MLOPS_RABBITMQ_QUEUE_URL"), config.getStringValue("MLOPS_RABBITMQ_QUEUE_NAME"))
                .init();
        mlops.reportPredictionsData(features("x", 1, 2, 3, 4, 5), Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0),
                Arrays.asList("a", "b", "c", "d", "e"), null);
        mlops.shutdown();

        RabbitMQSpooler reader = new RabbitMQSpooler(config);
        reader.open();
        List<Record> records = new ArrayList<>(reader.dequeue());
        reader.close();
        assertEquals(3, records.size());
        assertEquals("[\"c\",\"d\"]", payload(records.get(1)).get("associationIds").toString());
        assertEquals("[5]", payload(records.get(2)).get("features").getAsJsonObject().get("x").toString());
    }

    @Test
    void reportActuals() throws Exception {
        MLOps mlops = mlops().setFeatureDataRowsInOneMessage(2).init();
        List<Map<String, Object>> actuals = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            actuals.add(MLOps.getActualMap("a" + i, i, i == 0, "2024-01-0" + (i + 1)));
        }
        assertTrue(mlops.reportActuals(actuals));
        assertTrue(mlops.reportActualsTuples(Arrays.asList(Quartet.with("t1", (Object) "cat", false, "2024-02-01"))));
        Map<String, Object> noTimestamp = MLOps.getActualMap("a9", 1, true, null);
        noTimestamp.remove("timestamp");
        assertThrows(DRApiException.class, () -> mlops.reportActuals(Arrays.asList(noTimestamp)));
        assertThrows(DRInvalidValue.class, () -> mlops.reportActuals(null));

        // Actuals are split into messages of MLOPS_FEATURE_DATA_ROWS_IN_ONE_MESSAGE rows
        List<Record> records = spooled();
        assertEquals(3, records.size());
        assertEquals(2, payload(records.get(0)).get("actuals").getAsJsonArray().size());
        JsonObject last = payload(records.get(1)).get("actuals").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("a2", last.get("associationId").getAsString());
        assertEquals(2, last.get("actualValue").getAsInt());
        JsonObject tuple = payload(records.get(2)).get("actuals").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("cat", tuple.get("actualValue").getAsString());
        assertFalse(tuple.get("wasActedOn").getAsBoolean());
        assertEquals(DataType.ACTUALS_DATA, records.get(2).getDataType());
        mlops.shutdown();
    }

    @Test
    void reportRawTimeSeriesPredictionsData() throws Exception {
        MLOps mlops = mlops().init();
        Map<String, Object> requestParameters = new HashMap<>();
        requestParameters.put("forecast_point", "2024-01-01");
        requestParameters.put("relaxSeenCrossSeriesCheck", true);
        requestParameters.put("unknown", 1);
        MLOpsTimeSeriesPredictionsDataBuilder builder = new MLOpsTimeSeriesPredictionsDataBuilder()
                .setFeatures(features("x", 1, 2)).setPredictions(Arrays.asList(1.0, 2.0))
                .setRequestParameters(requestParameters).setForecastDistance(Arrays.asList(1, 2))
                .setRowIndex(Arrays.asList(0, 1)).setPartition(Arrays.asList("p", "p"))
                .setSeriesId(Arrays.asList("s1", "s2"));
        assertTrue(mlops.reportRawTimeSeriesPredictionsData(builder));
        assertThrows(DRApiException.class, () -> mlops.reportRawTimeSeriesPredictionsData(
                new MLOpsTimeSeriesPredictionsDataBuilder().setPredictions(Arrays.asList(1.0)).setRequestParameters(requestParameters)));

        List<Record> records = spooled();
        assertEquals(1, records.size());
        JsonObject data = payload(records.get(0));
        JsonObject parameters = data.get("requestParameters").getAsJsonObject();
        assertEquals(2, parameters.size());
        assertEquals("2024-01-01", parameters.get("forecastPoint").getAsString());
        assertTrue(parameters.get("relaxSeenCrossSeriesCheck").getAsBoolean());
        assertEquals("[1,2]", data.get("forecastDistance").toString());
        assertEquals("[\"s1\",\"s2\"]", data.get("seriesId").toString());
        assertEquals("model-1", data.get("modelId").getAsString());
        mlops.shutdown();
    }

    private static NumericStats numericStats(long count, double min, double max) {
        return new NumericStats.NumericStatsBuilder().setCount(count).setMin(min).setMax(max).setSum(min + max)
                .setSumOfSquares(min * min + max * max)
                .setHistogram(new NumericStats.MLOpsStatsHistogram(Arrays.asList(min, max), Arrays.asList(1L, count - 1)))
                .build();
    }

    @Test
    void reportPredictionStats() throws Exception {
        MLOps mlops = mlops().init();
        FeatureStatistics features = new FeatureStatistics();
        features.addFeatureStatistic(new FeatureStatistics.FeatureStat("age",
                new FeatureStatistics.NumericFeatureStats(1L, numericStats(4, 18, 60))));
        features.addFeatureStatistic(new FeatureStatistics.FeatureStat("color",
                new FeatureStatistics.CategoricalFeatureStats(0L, 3L, null,
                        new FeatureStatistics.CategoricalFeatureStats.Categories(Arrays.asList("red", "blue"), Arrays.asList(2L, 1L)))));
        SegmentStatistics segments = new SegmentStatistics();
        segments.addSegment(new SegmentStatistics.Segment("country", "FR", features,
                new PredictionStatistics(numericStats(2, 0, 1))));
        PredictionStatsBuilder builder = new PredictionStatsBuilder().setFeatures(features).setSegments(segments)
                .setPredictions(new PredictionStatistics(Arrays.asList(numericStats(3, 0, 1), numericStats(3, 0.2, 0.9))))
                .setClassNames(Arrays.asList("yes", "no"));
        assertTrue(mlops.reportPredictionStats(builder));

        PredictionStats stats = builder.build();
        assertEquals(stats, PredictionStats.fromJson(stats.toJson()));
        List<Record> records = spooled();
        assertEquals(1, records.size());
        assertEquals(DataType.PREDICTION_STATS, records.get(0).getDataType());
        assertEquals(stats, PredictionStats.fromJson(records.get(0).getPayload()));

        // Two class names against one regression statistic, and a histogram with a negative count
        builder.setPredictions(new PredictionStatistics(numericStats(3, 0, 1)));
        assertThrows(DRApiException.class, () -> mlops.reportPredictionStats(builder));
        builder.setClassNames(null).setPredictions(new PredictionStatistics(numericStats(0, 0, 1)));
        assertThrows(DRApiException.class, () -> mlops.reportPredictionStats(builder));
        mlops.shutdown();
    }

    @Test
    void reportAggregatePredictionsData() throws Exception {
        Map<String, FeatureType> types = new HashMap<>();
        types.put("x", FeatureType.NUMERIC);
        types.put("color", FeatureType.CATEGORY);
        types.put("text", FeatureType.TEXT_WORDS);
        MLOps mlops = mlops().setStatsAggregationFeatureTypes(types).setAggregationMaxRecords(4)
                .setHistogramBinCount(2).setAsyncReporting().init();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Map<String, Object> row = new HashMap<>();
            row.put("x", i * 10);
            row.put("color", i == 2 ? "blue" : "red");
            row.put("text", i == 0 ? "Good day good" : "bad day");
            row.put("untyped", i);
            rows.add(row);
        }
        mlops.reportPredictionsStatsList(rows, Arrays.asList(1.0, 2.0, 3.0), null);
        assertTrue(spooled().isEmpty());
        // The fourth row, with a Long prediction, reaches MLOPS_STAT_AGGREGATION_MAX_RECORDS; the
        // fifth is sent at shutdown
        mlops.reportAggregatePredictionsData(features("x", 30), Arrays.asList(4L), null);
        mlops.reportAggregatePredictionsData("dep-2", "model-2", null,
                Arrays.asList(Arrays.asList(0.25, 0.75)), Arrays.asList("yes", "no"));
        mlops.shutdown();

        List<Record> records = spooled();
        assertEquals(2, records.size());
        PredictionStats first = PredictionStats.fromJson(records.get(0).getPayload());
        assertEquals("dep-1", records.get(0).getDeploymentId());
        List<FeatureStatistics.FeatureStat> featureStats = first.getFeatureStatistics().getFeatures();
        assertEquals(3, featureStats.size());
        JsonObject json = payload(records.get(0));
        JsonObject x = findFeature(json, "x").get("numeric").getAsJsonObject().get("stats").getAsJsonObject();
        assertEquals(4, x.get("count").getAsLong());
        assertEquals(60.0, x.get("sum").getAsDouble());
        assertEquals("[2,2]", x.get("histogram").getAsJsonObject().get("counts").toString());
        JsonObject color = findFeature(json, "color").get("categorical").getAsJsonObject();
        JsonObject categories = color.get("categories").getAsJsonObject();
        int red = categories.get("values").toString().equals("[\"red\",\"blue\"]") ? 0 : 1;
        assertEquals(2, categories.get("counts").getAsJsonArray().get(red).getAsLong());
        assertEquals(1, categories.get("counts").getAsJsonArray().get(1 - red).getAsLong());
        JsonObject text = findFeature(json, "text").get("categorical").getAsJsonObject();
        assertEquals(6, text.get("textWordCount").getAsLong());
        assertEquals(10.0, json.get("predictions").getAsJsonObject().get("sum").getAsDouble());

        PredictionStats second = PredictionStats.fromJson(records.get(1).getPayload());
        assertEquals("dep-2", records.get(1).getDeploymentId());
        assertEquals(2, ((List<?>) second.getPredictionStatistics().getPredictions()).size());
        assertEquals(2, second.getClassNames().size());
    }

    private static JsonObject findFeature(JsonObject predictionStats, String name) {
        for (Object feature : predictionStats.get("features").getAsJsonArray()) {
            JsonObject featureStat = (JsonObject) feature;
            if (featureStat.get("name").getAsString().equals(name)) {
                return featureStat;
            }
        }
        throw new AssertionError("No feature " + name);
    }

    @Test
    void asyncShutdownSendsQueuedRecords() throws Exception {
        MLOps mlops = mlops().setAsyncReporting().init();
        for (int i = 0; i < 50; i++) {
            mlops.reportDeploymentStats(i, 1.0);
        }
        mlops.shutdown();
        assertEquals(50, spooled().size());
    }

    @Test
    void stdoutAndNoSpooler() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            MLOps mlops = MLOps.getInstance().setDeploymentId("dep-1").setModelId("model-1").setStdoutSpooler().init();
            mlops.reportDeploymentStats(7, 1.0);
            mlops.shutdown();
        } finally {
            System.setOut(stdout);
        }
        Record record = Record.fromJson(printed.toString().trim());
        assertEquals(7, payload(record).get("numPredictions").getAsLong());

        MLOps none = MLOps.getInstance().setDeploymentId("dep-1").setModelId("model-1").setNoSpooler().init();
        assertTrue(none.reportDeploymentStats(1, 1.0));
        assertEquals(1, MLOpsStats.getInstance().getTotalSuccessfullySpooledRecords());
        none.shutdown();
        assertThrows(DRCommonException.class, () -> Record.fromJson("{not json"));
    }
}
