/*
 * Tests KafkaSpooler against a one-node KRaft cluster that is started once for the class. Records
 * are produced through MLOps or a raw KafkaProducer and consumed through spoolers built by
 * consumer(). Acked records are expected to be committed as consumer-group offsets on the next
 * dequeue, and committed() reads them back through an Admin client. Each test uses its own topic
 * and group ids with UUID names, so offsets from one test never carry into another.
 */
package com.dorralin.mlops.common.spooler.kafka;

import static com.dorralin.mlops.common.spooler.SpoolerRoundTrip.assertReported;
import static com.dorralin.mlops.common.spooler.SpoolerRoundTrip.dequeue;
import static com.dorralin.mlops.common.spooler.SpoolerRoundTrip.report;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorralin.mlops.MLOps;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** KafkaSpooler against a real one-node KRaft broker started in this JVM. */
public class KafkaSpoolerTest {
    private static KafkaClusterTestKit cluster;

    @BeforeAll
    static void startBroker() throws Exception {
        // One combined node is both broker and controller.
        cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
                .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
                .setConfigProp("offsets.topic.replication.factor", "1")
                .setConfigProp("group.initial.rebalance.delay.ms", "0")
                .build();
        // KRaft storage must be formatted before startup.
        cluster.format();
        cluster.startup();
        cluster.waitForReadyBrokers();
    }

    @AfterAll
    static void stopBroker() throws Exception {
        cluster.close();
    }

    private static KafkaSpooler consumer(String topic, String group, boolean ack) throws Exception {
        MappedConfig config = new MappedConfig();
        config.setValue("MLOPS_SPOOLER_ACTION", "DEQUEUE");
        config.setValue("MLOPS_KAFKA_TOPIC_NAME", topic);
        config.setValue("MLOPS_KAFKA_BOOTSTRAP_SERVERS", cluster.bootstrapServers());
        // earliest makes a new group start from the first record, since the records were produced
        // before the group joined.
        config.setValue("MLOPS_KAFKA_AUTO_RELEASE_OFFSET", "earliest");
        config.setValue("MLOPS_KAFKA_CONSUMER_GROUP_ID", group);
        config.setValue("MLOPS_SPOOLER_DEQUEUE_ACK_RECORDS", ack);
        KafkaSpooler spooler = new KafkaSpooler(config);
        spooler.open();
        return spooler;
    }

    private static List<String> ids(List<Record> records) {
        // Keeps the record order, so comparing two id lists also compares their order.
        return records.stream().map(Record::getId).collect(Collectors.toList());
    }

    @Test
    public void reportedRecordsAreDequeuedAndAckedOffsetsCommitted() throws Exception {
        String topic = "t-" + UUID.randomUUID();
        String deploymentId = UUID.randomUUID().toString();
        report(MLOps.getInstance().setKafkaSpooler(topic, cluster.bootstrapServers()), deploymentId);

        // A separate non-acking group reads the records first. Its reads do not touch the acking
        // group's offsets.
        KafkaSpooler plain = consumer(topic, "plain-" + UUID.randomUUID(), false);
        List<Record> records = dequeue(plain, 2);
        plain.close();
        assertReported(records, deploymentId);

        String group = "acking-" + UUID.randomUUID();
        KafkaSpooler acking = consumer(topic, group, true);
        List<Record> again = dequeue(acking, 2);
        // The second group gets the same ids in the same order.
        assertEquals(ids(records), ids(again));
        assertEquals(records.get(1).getPayload(), again.get(1).getPayload());
        acking.ackRecords(ids(again.subList(0, 1)));
        // The next dequeue commits the offset after the last acked record
        assertTrue(acking.dequeue().isEmpty());
        // Committed offset 1 is the next record to read, one past the acked record at offset 0.
        assertEquals(1, committed(group).get(new TopicPartition(topic, 0)).offset());
        // Close commits no further, so the unacked record comes back to the group
        acking.close();
        KafkaSpooler reopened = consumer(topic, group, true);
        // The reopened group resumes at offset 1 and gets only the second record.
        assertEquals(ids(records.subList(1, 2)), ids(dequeue(reopened, 1)));
        reopened.close();
    }

    @Test
    public void ackedRecordsOfEveryPartitionAreCommitted() throws Exception {
        String topic = "t-" + UUID.randomUUID();
        try (Admin admin = cluster.admin();
             KafkaProducer<String, String> producer = new KafkaProducer<>(
                     Map.of("bootstrap.servers", cluster.bootstrapServers()), new StringSerializer(), new StringSerializer())) {
            // Two partitions with one replica each. The topic is created before producing, so each
            // record can name its partition.
            admin.createTopics(List.of(new NewTopic(topic, 2, (short) 1))).all().get();
            // Both records sit at offset 0, one in each partition
            for (int partition = 0; partition < 2; partition++) {
                // Each value is a JSON record that the spooler parses, with id r0 or r1.
                producer.send(new ProducerRecord<>(topic, partition, null, "{\"id\":\"r" + partition
                        + "\",\"deploymentId\":\"d\",\"dataType\":\"DEPLOYMENT_STATS\",\"dataFormat\":\"JSON\"}")).get();
            }
        }
        String group = "acking-" + UUID.randomUUID();
        KafkaSpooler acking = consumer(topic, group, true);
        List<Record> records = dequeue(acking, 2);
        assertEquals(2, records.size());
        acking.ackRecords(ids(records));
        // The returned records are not needed. This call only triggers the commit of the acked
        // offsets.
        acking.dequeue();
        Map<TopicPartition, OffsetAndMetadata> offsets = committed(group);
        // Each partition's committed offset is 1, one past its only record.
        assertEquals(1, offsets.get(new TopicPartition(topic, 0)).offset());
        assertEquals(1, offsets.get(new TopicPartition(topic, 1)).offset());
        acking.close();
    }

    private static Map<TopicPartition, OffsetAndMetadata> committed(String group) throws Exception {
        try (Admin admin = cluster.admin()) {
            // Returns the group's committed offset for each partition. Try-with-resources closes
            // the Admin client.
            return admin.listConsumerGroupOffsets(group).partitionsToOffsetAndMetadata().get();
        }
    }

    /** open() does not contact the broker: only a server that cannot be resolved fails init(). */
    @Test
    public void unresolvableServerFailsInit() throws Exception {
        // Names under the .invalid domain never resolve, so building the producer fails inside
        // init.
        MLOps mlops = MLOps.getInstance().setKafkaSpooler("t", "unreachable.invalid:9092");
        DRCommonException e = assertThrows(DRCommonException.class, mlops::init);
        assertEquals("Failed to construct kafka producer", e.getMessage());
    }
}
