package com.dorralin.mlops.common.spooler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.dorralin.mlops.MLOps;
import com.dorralin.mlops.MLOpsStats;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SQSSpooler against ElasticMQ, a real SQS-compatible server started in this JVM. */
public class SQSSpoolerTest {
    private static SQSRestServer server;
    private static AmazonSQS admin;
    private static String endpoint;

    @BeforeAll
    static void startServer() {
        // The spooler builds its client from the default chains: region and credentials from here
        System.setProperty("aws.region", "us-east-1");
        System.setProperty("aws.accessKeyId", "test");
        System.setProperty("aws.secretKey", "test");
        server = SQSRestServerBuilder.withInterface("localhost").withDynamicPort().start();
        endpoint = "http://localhost:" + server.waitUntilStarted().localAddress().getPort();
        admin = AmazonSQSClientBuilder.standard()
                .withEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1")).build();
    }

    @AfterAll
    static void stopServer() {
        admin.shutdown();
        server.stopAndWait();
    }

    /** Reports one deployment stats and one predictions record through MLOps, then shuts it down. */
    public static void report(MLOps mlops, String deploymentId) throws Exception {
        long spooled = MLOpsStats.getInstance().getTotalSuccessfullySpooledRecords();
        mlops.setDeploymentId(deploymentId).setModelId("model-1").init();
        mlops.reportDeploymentStats(5, 12.5);
        mlops.reportPredictionsData(Map.of("age", List.of(31, 42)), List.of(1.5, 2.5));
        assertEquals(spooled + 2, MLOpsStats.getInstance().getTotalSuccessfullySpooledRecords());
        mlops.shutdown();
    }

    /** The two records of report(), in any order, with distinct ids. */
    public static void assertReported(Collection<Record> records, String deploymentId) {
        Map<DataType, Record> byType = records.stream().collect(Collectors.toMap(Record::getDataType, r -> r));
        assertEquals(Set.of(DataType.DEPLOYMENT_STATS, DataType.PREDICTIONS_DATA), byType.keySet());
        assertEquals(2, records.stream().map(Record::getId).distinct().count());
        records.forEach(r -> assertEquals(deploymentId, r.getDeploymentId()));
        assertTrue(byType.get(DataType.DEPLOYMENT_STATS).getPayload().contains("\"numPredictions\":5"));
        assertTrue(byType.get(DataType.PREDICTIONS_DATA).getPayload().contains("\"predictions\":[1.5,2.5]"));
    }

    /** Dequeues until n records came or 30 s passed. */
    public static List<Record> dequeue(RecordSpooler spooler, int n) throws Exception {
        List<Record> records = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 30000; records.size() < n && System.currentTimeMillis() < end; ) {
            records.addAll(spooler.dequeue());
        }
        return records;
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String createQueue(String name, Map<String, String> attributes) {
        Map<String, String> all = new HashMap<>(attributes);
        all.put("VisibilityTimeout", "1");
        return admin.createQueue(new CreateQueueRequest(name).withAttributes(all)).getQueueUrl();
    }

    private static SQSSpooler consumer(String queueUrl, boolean ack) throws Exception {
        MappedConfig config = new MappedConfig();
        config.setValue("MLOPS_SPOOLER_ACTION", "DEQUEUE");
        config.setValue("MLOPS_SQS_QUEUE_URL", queueUrl);
        config.setValue("MLOPS_SPOOLER_DEQUEUE_ACK_RECORDS", ack);
        SQSSpooler spooler = new SQSSpooler(config);
        spooler.open();
        return spooler;
    }

    @Test
    public void reportedRecordsAreDequeuedAckedAndDeleted() throws Exception {
        String queueUrl = createQueue("q-" + UUID.randomUUID(), Map.of());
        String deploymentId = UUID.randomUUID().toString();
        report(MLOps.getInstance().setSqsSpooler(queueUrl), deploymentId);

        SQSSpooler acking = consumer(queueUrl, true);
        List<Record> records = dequeue(acking, 2);
        assertReported(records, deploymentId);
        acking.ackRecords(List.of(records.get(1).getId()));
        acking.close();

        // The unacked record comes back once the queue's visibility timeout (1 s) passes
        Thread.sleep(1500);
        SQSSpooler plain = consumer(queueUrl, false);
        List<Record> again = dequeue(plain, 1);
        assertEquals(records.get(0).getId(), again.get(0).getId());
        assertEquals(records.get(0).getPayload(), again.get(0).getPayload());
        Thread.sleep(1500);
        assertTrue(plain.dequeue().isEmpty());
        plain.close();
    }

    @Test
    public void fifoQueueKeepsOrder() throws Exception {
        String queueUrl = createQueue("q-" + UUID.randomUUID() + ".fifo",
                Map.of("FifoQueue", "true", "ContentBasedDeduplication", "true"));
        String deploymentId = UUID.randomUUID().toString();
        report(MLOps.getInstance().setSqsSpooler(queueUrl), deploymentId);

        SQSSpooler plain = consumer(queueUrl, false);
        List<Record> records = dequeue(plain, 2);
        assertReported(records, deploymentId);
        assertEquals(DataType.DEPLOYMENT_STATS, records.get(0).getDataType());
        Thread.sleep(1500);
        assertTrue(plain.dequeue().isEmpty());
        plain.close();
    }

    @Test
    public void unreachableServerFailsInit() throws Exception {
        MLOps mlops = MLOps.getInstance().setSqsSpooler("http://localhost:" + freePort() + "/000000000000/q");
        DRCommonException e = assertThrows(DRCommonException.class, mlops::init);
        assertTrue(e.getMessage().contains("Failed to connect to AWS SQS queue"), e.getMessage());
    }
}
