package com.dorralin.mlops.common.spooler.pubsub;

import com.dorralin.mlops.MLOps;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.metrics.DeploymentStats;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.stubs.PubSubServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class PubSubSpoolerTest {
    static PubSubServer server;

    @BeforeAll
    static void start() throws Exception {
        // pom.xml sets PUBSUB_EMULATOR_HOST=localhost:PORT for the tests
        server = new PubSubServer(Integer.parseInt(System.getenv("PUBSUB_EMULATOR_HOST").split(":")[1]));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static PubSubSpooler spooler(String topic, String action, Object... keyValues) throws Exception {
        MappedConfig config = new MappedConfig();
        config.setValue("MLOPS_PUBSUB_PROJECT_ID", "p");
        config.setValue("MLOPS_PUBSUB_TOPIC_NAME", topic);
        config.setValue("MLOPS_PUBSUB_SUBSCRIPTION_NAME", topic + "-sub");
        config.setValue("MLOPS_SPOOLER_ACTION", action);
        for (int i = 0; i < keyValues.length; i += 2) config.setValue((String) keyValues[i], keyValues[i + 1]);
        PubSubSpooler spooler = new PubSubSpooler(config);
        spooler.open();
        return spooler;
    }

    static List<String> ids(java.util.Collection<Record> records) {
        return records.stream().map(Record::getId).sorted().collect(Collectors.toList());
    }

    @Test
    void reportedRecordsAreReadBack() throws Exception {
        server.createSubscription("projects/p/topics/reports", "projects/p/subscriptions/reports-sub", 1);
        PubSubSpooler consumer = spooler("reports", "DEQUEUE");
        MLOps mlops = MLOps.getInstance().setDeploymentId("dep1").setModelId("model1")
                .setPubsubSpooler("p", "reports").init();
        mlops.reportDeploymentStats(7, 12.5);
        mlops.reportPredictionsData(Map.of("age", Arrays.asList(30, 40)), Arrays.asList(0.25, 0.75));
        mlops.shutdown();

        List<Record> records = new ArrayList<>(consumer.dequeue());
        records.sort((a, b) -> a.getDataType().compareTo(b.getDataType()));
        assertEquals(Arrays.asList(DataType.DEPLOYMENT_STATS, DataType.PREDICTIONS_DATA),
                records.stream().map(Record::getDataType).collect(Collectors.toList()));
        records.forEach(r -> assertEquals("dep1", r.getDeploymentId()));
        assertTrue(records.get(0).getPayload().contains("\"numPredictions\":7"), records.get(0).getPayload());
        assertTrue(records.get(0).getPayload().contains("\"modelId\":\"model1\""));
        assertTrue(records.get(1).getPayload().contains("\"predictions\":[0.25,0.75]"), records.get(1).getPayload());
        assertTrue(records.get(1).getPayload().contains("\"age\":[30,40]"));
        // Without ack mode, dequeue acked them: they do not come back after the subscription's 1 s deadline
        Thread.sleep(1500);
        assertTrue(consumer.dequeue().isEmpty());
        consumer.close();
    }

    @Test
    void unackedRecordComesBackAfterDeadline() throws Exception {
        server.createSubscription("projects/p/topics/acks", "projects/p/subscriptions/acks-sub", 60);
        PubSubSpooler producer = spooler("acks", "ENQUEUE");
        PubSubSpooler consumer = spooler("acks", "DEQUEUE", "MLOPS_SPOOLER_DEQUEUE_ACK_RECORDS", true,
                "MLOPS_PUBSUB_ACKNOWLEDGEMENT_DEADLINE", 1);
        Record acked = new Record(new DeploymentStats("d", "m", 1, 1.0), DataFormat.JSON);
        Record unacked = new Record(new DeploymentStats("d", "m", 2, 2.0), DataFormat.JSON);
        assertEquals(2, producer.enqueue(Arrays.asList(acked, unacked)));
        producer.close();

        assertEquals(ids(Arrays.asList(acked, unacked)), ids(consumer.dequeue()));
        consumer.ackRecords(Collections.singletonList(acked.getId()));
        assertTrue(consumer.dequeue().isEmpty());
        Thread.sleep(1500);
        List<Record> again = new ArrayList<>(consumer.dequeue());
        assertEquals(Collections.singletonList(unacked.getId()), ids(again));
        assertEquals(unacked.getPayload(), again.get(0).getPayload());
        consumer.close();
    }

    @Test
    void failedPublishThrowsWithFailedRecords() throws Exception {
        PubSubSpooler producer = spooler("unknown", "ENQUEUE");
        Record record = new Record(new DeploymentStats("d", "m", 1, 1.0), DataFormat.JSON);
        DRQueueException e = assertThrows(DRQueueException.class,
                () -> producer.enqueue(Collections.singletonList(record)));
        assertEquals(Collections.singletonList(record.getId()), ids(e.getFailedRecords()));
        producer.close();
    }
}
