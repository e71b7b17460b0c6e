/*
 * Tests SQSSpooler against ElasticMQ. MLOps reports two records to a new queue, and consumers
 * built by consumer() read them back. Queues get a one-second visibility timeout, so a record
 * still in the queue shows up again within the 1.5 s sleeps. That is how the tests tell a deleted
 * record from a kept one. Each test uses its own queue with a UUID name, so tests on the shared
 * server never see each other's records.
 */
package com.dorralin.mlops.common.spooler;

import static com.dorralin.mlops.common.spooler.SpoolerRoundTrip.assertReported;
import static com.dorralin.mlops.common.spooler.SpoolerRoundTrip.dequeue;
import static com.dorralin.mlops.common.spooler.SpoolerRoundTrip.freePort;
import static com.dorralin.mlops.common.spooler.SpoolerRoundTrip.report;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.dorralin.mlops.MLOps;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
        // waitUntilStarted blocks until the server is bound. The dynamic port can only be read
        // from its address after that.
        endpoint = "http://localhost:" + server.waitUntilStarted().localAddress().getPort();
        // This client only creates queues, and it is pointed at the local endpoint directly.
        admin = AmazonSQSClientBuilder.standard()
                .withEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1")).build();
    }

    @AfterAll
    static void stopServer() {
        admin.shutdown();
        server.stopAndWait();
    }

    private static String createQueue(String name, Map<String, String> attributes) {
        Map<String, String> all = new HashMap<>(attributes);
        // Set after the caller's attributes, so it overrides them. Unacked messages become visible
        // again after 1 s, and the 1.5 s sleeps rely on this.
        all.put("VisibilityTimeout", "1");
        return admin.createQueue(new CreateQueueRequest(name).withAttributes(all)).getQueueUrl();
    }

    private static SQSSpooler consumer(String queueUrl, boolean ack) throws Exception {
        MappedConfig config = new MappedConfig();
        config.setValue("MLOPS_SPOOLER_ACTION", "DEQUEUE");
        config.setValue("MLOPS_SQS_QUEUE_URL", queueUrl);
        // With true, records stay until ackRecords is called. With false, the tests expect dequeue
        // alone to remove them.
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
        // Acks the second record, whatever its type, because a standard queue does not fix the
        // order.
        acking.ackRecords(List.of(records.get(1).getId()));
        acking.close();

        // The unacked record comes back once the queue's visibility timeout (1 s) passes
        Thread.sleep(1500);
        SQSSpooler plain = consumer(queueUrl, false);
        List<Record> again = dequeue(plain, 1);
        // Only the unacked record comes back, so the acked one was deleted.
        assertEquals(records.get(0).getId(), again.get(0).getId());
        assertEquals(records.get(0).getPayload(), again.get(0).getPayload());
        Thread.sleep(1500);
        // Nothing comes back after another timeout, so the non-acking consumer's dequeue removed
        // the record itself.
        assertTrue(plain.dequeue().isEmpty());
        plain.close();
    }

    @Test
    public void fifoQueueKeepsOrder() throws Exception {
        // SQS FIFO queue names must end in .fifo. Content-based deduplication lets messages be
        // sent without an explicit deduplication id.
        String queueUrl = createQueue("q-" + UUID.randomUUID() + ".fifo",
                Map.of("FifoQueue", "true", "ContentBasedDeduplication", "true"));
        String deploymentId = UUID.randomUUID().toString();
        report(MLOps.getInstance().setSqsSpooler(queueUrl), deploymentId);

        SQSSpooler plain = consumer(queueUrl, false);
        List<Record> records = dequeue(plain, 2);
        assertReported(records, deploymentId);
        // The deployment stats record was reported first, so FIFO order puts it first.
        assertEquals(DataType.DEPLOYMENT_STATS, records.get(0).getDataType());
        Thread.sleep(1500);
        assertTrue(plain.dequeue().isEmpty());
        plain.close();
    }

    @Test
    public void unreachableServerFailsInit() throws Exception {
        // freePort returns a port with nothing listening on it, so the connection fails.
        MLOps mlops = MLOps.getInstance().setSqsSpooler("http://localhost:" + freePort() + "/000000000000/q");
        DRCommonException e = assertThrows(DRCommonException.class, mlops::init);
        assertTrue(e.getMessage().contains("Failed to connect to AWS SQS queue"), e.getMessage());
    }
}
