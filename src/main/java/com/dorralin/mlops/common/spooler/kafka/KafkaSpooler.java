/*
 * Connects the record spooler to Kafka. enqueue turns each Record into JSON and sends it to one
 * topic through a producer. dequeue polls a consumer subscribed to that topic and parses the JSON
 * back into Records. open must run first: it calls verifyConfig, which merges an INI client file
 * (the "all" section, then the "java" section) with MLOps config values into producer and consumer
 * property maps, and then builds the clients the spooler action asks for. With dequeue
 * acknowledgement on, auto-commit is off: dequeue tracks delivered records per partition in
 * SpoolerOffsetManagers, ackRecords marks offsets acknowledged, and the next dequeue or close
 * commits past the highest acknowledged offset.
 */
package com.dorralin.mlops.common.spooler.kafka;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.RecordSpooler;
import com.dorralin.mlops.common.spooler.SpoolerOffsetManager;
import com.google.common.collect.ImmutableList;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.SubnodeConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.kafka.clients.consumer.CommitFailedException;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.RebalanceInProgressException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls run in the order open, then any mix of enqueue, dequeue and ackRecords, then close; open
 * fills the fields the other methods read.
 */
public class KafkaSpooler extends RecordSpooler {

    private static final Logger logger = LoggerFactory.getLogger(KafkaSpooler.class);

    // Default values
    private static final int CLIENT_DEFAULT_POLL_TIMEOUT_MS = 3000;
    private static final int CLIENT_DEFAULT_MAX_POLL_RECORDS = 500;
    private static final int KAFKA_DEFAULT_MESSAGE_BYTE_SIZE_LIMIT = 1048588; // 1 MB plus 12 bytes
    private static final String CLIENT_DEFAULT_SERIALIZER = StringSerializer.class.getName();
    private static final String CLIENT_DEFAULT_DESERIALIZER = StringDeserializer.class.getName();

    // Sections of the external Kafka client configuration file
    private static final String KAFKA_CONFIG_GENERIC = "all";
    private static final String KAFKA_CONFIG_JAVA_SPECIFIC = "java";

    /**
     * Resolved once when the class loads, from the JVM user.home property; a configured
     * MLOPS_KAFKA_CONFIG_LOCATION replaces it in getKafkaProperties.
     */
    private static final String DEFAULT_KAFKA_CONFIG_LOCATION = String.format("%s/.dorralin-mlops/kafka.conf",
            System.getProperty("user.home"));

    // Acknowledgement deadline and retry count used by the SpoolerOffsetManager
    private static final int DEFAULT_KAFKA_ACK_DEADLINE_MS = 600000;
    /**
     * Passed to each per-partition SpoolerOffsetManager as its second constructor argument.
     */
    private static final int DEFAULT_KAFKA_ACK_RETRY = 3;

    /**
     * Built in verifyConfig; the consumer map starts as a copy of the producer map before either
     * gets its serializer keys, so each client sees only its own serializer or deserializer
     * settings.
     */
    private Map<String, Object> producerConfig;
    private Map<String, Object> consumerConfig;
    private KafkaProducer<String, String> producer;
    /**
     * Stays null unless the spooler action includes DEQUEUE; dequeue, ackRecords and every manual
     * commit go through it.
     */
    private KafkaConsumer<String, String> consumer;

    /**
     * Longest time close lets the producer flush buffered sends; when unset it is
     * Integer.MAX_VALUE milliseconds, about 24.8 days.
     */
    private Duration maxFlushTime;
    /**
     * Set in open and used to build the TopicPartition for each manual commit.
     */
    private String topic;

    // Helps handling Kafka offsets, one manager per partition since offsets count per partition
    private Map<Integer, SpoolerOffsetManager> spoolerOffsetManagers;
    /**
     * Acknowledgement window in milliseconds; dequeue also uses it as the minimum gap between
     * forced rebalances.
     */
    private int ackDeadline;
    /**
     * Epoch milliseconds of the last forced rebalance, set in open so the first one waits a full
     * ackDeadline.
     */
    private long lastRebalancing;

    public KafkaSpooler(MappedConfig config){
        super(config);
    }

    @Override
    public SpoolerType getType() {
        return SpoolerType.KAFKA;
    }

    @Override
    public List<String> getRequiredConfigKeys() {
        return ImmutableList.<String>builder().add("MLOPS_SPOOLER_ACTION")
                                              .add("MLOPS_KAFKA_TOPIC_NAME").build();
    }

    @Override
    public List<String> getOptionalConfigKeys() {
        return ImmutableList.<String>builder().add("MLOPS_KAFKA_BOOTSTRAP_SERVERS")
                                              .add("MLOPS_KAFKA_CONFIG_LOCATION")
                                              .add("MLOPS_KAFKA_CONSUMER_GROUP_ID")
                                              .add("MLOPS_KAFKA_CONSUMER_MAX_NUM_MESSAGES")
                                              .add("MLOPS_KAFKA_CONSUMER_POLL_TIMEOUT_MS")
                                              .add("MLOPS_KAFKA_MAX_FLUSH_MS")
                                              .add("MLOPS_KAFKA_MESSAGE_BYTE_SIZE_LIMIT")
                                              .add("MLOPS_KAFKA_ACKNOWLEDGEMENT_DEADLINE").build();
    }

    @Override
    public void verifyConfig() throws DRCommonException {
        // Make sure the topic name is configured
        this.config.getStringValue("MLOPS_KAFKA_TOPIC_NAME");

        // Read a configuration file provided by client, if exists
        this.producerConfig = this.getKafkaProperties(DEFAULT_KAFKA_CONFIG_LOCATION);
        this.consumerConfig = new HashMap<>(this.producerConfig);

        this.producerConfig.put("key.serializer", CLIENT_DEFAULT_SERIALIZER);
        this.producerConfig.put("value.serializer", CLIENT_DEFAULT_SERIALIZER);
        this.consumerConfig.put("key.deserializer", CLIENT_DEFAULT_DESERIALIZER);
        this.consumerConfig.put("value.deserializer", CLIENT_DEFAULT_DESERIALIZER);

        // putIfAbsent lets a value from the client file win over the MLOps setting, while the
        // serializer keys and enable.auto.commit are always overwritten with put.
        String autoReleaseOffset = this.config.getValueWithDefault("MLOPS_KAFKA_AUTO_RELEASE_OFFSET", "latest");
        this.consumerConfig.putIfAbsent("auto.offset.reset", autoReleaseOffset);

        int maxRecordsToConsume = this.config.getValueWithDefault("MLOPS_KAFKA_CONSUMER_MAX_NUM_MESSAGES",
                CLIENT_DEFAULT_MAX_POLL_RECORDS);
        this.consumerConfig.putIfAbsent("max.poll.records", maxRecordsToConsume);

        String groupId = this.config.getValueWithDefault("MLOPS_KAFKA_CONSUMER_GROUP_ID",
                "tracking-agent");
        this.consumerConfig.putIfAbsent("group.id", groupId);
        // only set auto commit if not ACKing records
        this.consumerConfig.put("enable.auto.commit", !this.enableDequeueAckRecord);

        this.maxFlushTime = Duration.ofMillis(this.config.getValueWithDefault(
                "MLOPS_KAFKA_MAX_FLUSH_MS", Integer.MAX_VALUE));
    }

    @Override
    public Collection<Record> dequeue() throws DRQueueException {
        List<Record> taRecords = new ArrayList<>();

        // The poll timeout is read again on every call, so each dequeue uses the current
        // configured value.
        int timeoutMillis = this.config.getValueWithDefault("MLOPS_KAFKA_CONSUMER_POLL_TIMEOUT_MS",
                CLIENT_DEFAULT_POLL_TIMEOUT_MS);
        final ConsumerRecords<String, String> consumerRecords;
        try {
            // Offsets of records already acknowledged are committed before enforceRebalance, so
            // that progress is stored before partitions can be reassigned within the group.
            if (this.enableDequeueAckRecord) {
                // Commit offsets of previously ACKed records and clean up buffers
                this.spoolerOffsetManagers.values().forEach(this::commitNextValidOffset);

                // Rebalance after the `ackDeadline` time window passes
                if (this.lastRebalancing + this.ackDeadline < System.currentTimeMillis()) {
                    // Example: with lastRebalancing at 1,000 and the default ackDeadline of
                    // 600,000, the first dequeue after time 601,000 requests a rebalance; the
                    // timestamp is reset before the call, so a failing enforceRebalance does not
                    // fire again on the next dequeue.
                    this.lastRebalancing = System.currentTimeMillis();
                    this.consumer.enforceRebalance();
                }

                // Remove expired records
                this.spoolerOffsetManagers.values().forEach(SpoolerOffsetManager::clearRecordsProcessed);
            }

            // Poll next batch, the batch size is defined by `fetch.max.bytes` and `max.poll.records`.
            consumerRecords = this.consumer.poll(Duration.ofMillis(timeoutMillis));
        } catch (Exception e) {
            // Any failure while committing, rebalancing or polling becomes a DRQueueException with
            // an empty list, since nothing from this poll has been parsed yet.
            logger.error("Dequeue failed: {}", e.getMessage());
            throw new DRQueueException(e.getMessage(), Collections.emptyList());
        }

        for (ConsumerRecord<String, String> consumerRecord : consumerRecords) {
            try {
                // A value that does not parse as a Record is logged and dropped; it is neither
                // returned nor tracked for acknowledgement.
                Record taRecord = Record.fromJson(consumerRecord.value());

                // Skip records that were already processed
                if (this.enableDequeueAckRecord
                        && this.spoolerOffsetManager(consumerRecord.partition()).isRecordProcessed(taRecord.getId())) {
                    // A record whose id the partition's manager already marks as processed is
                    // neither returned nor tracked again, which hides duplicate deliveries of that
                    // id within the partition.
                    continue;
                }

                taRecords.add(taRecord);
                if (this.enableDequeueAckRecord) {
                    // ackRecords and commitNextValidOffset later read this consumer record back
                    // from recordsPendingAck by the record id, and the manager pairs the offset
                    // with the id.
                    this.addPendingRecord(taRecord.getId(), consumerRecord);
                    this.spoolerOffsetManager(consumerRecord.partition())
                            .trackOffsetRecord(consumerRecord.offset(), taRecord.getId());
                }
            } catch(DRCommonException e) {
                logger.error("Failed to de-serialized record: " + e.getMessage());
                logger.debug(consumerRecord.value());
            }
        }
        return taRecords;
    }

    private void commitNextValidOffset(SpoolerOffsetManager spoolerOffsetManager) {
        // Commits the position after the highest ACKed offset of one partition in one synchronous
        // call. Rebalance and commit failures are only logged, so a dequeue can still proceed.
        LinkedList<SpoolerOffsetManager.OffsetMeta> offsetMetaList = spoolerOffsetManager.findNextOffsets();
        // An empty list means no commitSync call is made.
        if (offsetMetaList.isEmpty()) return;

        try {
            // commit the biggest Kafka offset + 1 (next offset) for all ACKed records
            SpoolerOffsetManager.OffsetMeta offsetMeta = offsetMetaList.getLast();
            // The consumer record gives the partition, offset and leader epoch; the committed
            // value is offset + 1, so a last acknowledged offset of 41 commits 42, the next record
            // the group reads.
            ConsumerRecord<String, String> consumerRecord =
                    (ConsumerRecord<String, String>) this.recordsPendingAck.get(offsetMeta.getRecordId());
            TopicPartition topicPartition = new TopicPartition(this.topic, consumerRecord.partition());
            OffsetAndMetadata offsetMetadata = new OffsetAndMetadata(consumerRecord.offset() + 1,
                    consumerRecord.leaderEpoch(), "");

            this.consumer.commitSync(Collections.singletonMap(topicPartition, offsetMetadata));

            // Bookkeeping changes only after commitSync returns, so a failed commit leaves the
            // last committed offset and every pending entry as they were.
            spoolerOffsetManager.setLastCommittedOffset(offsetMeta.getOffset());
            offsetMetaList.forEach(o -> recordsPendingAck.remove(o.getRecordId()));
        } catch (RebalanceInProgressException | CommitFailedException e) {
            logger.error("Fail to commit offset: " + e.getMessage());
        }
    }

    @Override
    public void ackRecords(Collection<String> recordIdList) throws DRQueueException {
        // Outside ACK mode this does nothing, because enable.auto.commit is then on.
        if (!this.enableDequeueAckRecord) return;
        recordIdList.forEach(id -> {
            // Ids that are unknown, or whose entries were removed after a commit, are skipped;
            // only the offset reaches the partition's manager.
            ConsumerRecord<String, String> record = (ConsumerRecord<String, String>) this.recordsPendingAck.get(id);
            if (record != null) {
                this.spoolerOffsetManager(record.partition()).ackRecord(record.offset());
            }
        });
    }

    @Override
    public int enqueue(Collection<Record> records) throws DRQueueException {
        int undeliveredMessagesCount = 0;
        String topic = this.config.getValueWithDefault("MLOPS_KAFKA_TOPIC_NAME", "");

        for (Record record : records) {
            String taRecordJson = null;
            try {
                taRecordJson = record.toJson();
                ProducerRecord<String, String> producerRecord = new ProducerRecord<>(topic, taRecordJson);
                // Counts only errors thrown by toJson or by the send call itself; the Future that
                // send returns is not waited on.
                this.producer.send(producerRecord);
            } catch (Exception e) {
                logger.error("Failed to enqueue records into the Kafka topic {}. Error: {}", topic, e.getMessage());
                logger.debug(taRecordJson);
                undeliveredMessagesCount++;
            }
        }

        // Example: 10 records with 2 failures return 8.
        return records.size() - undeliveredMessagesCount;
    }

    @Override
    public int getMessageByteSizeLimit() {
        return this.config.getValueWithDefault("MLOPS_KAFKA_MESSAGE_BYTE_SIZE_LIMIT",
                KAFKA_DEFAULT_MESSAGE_BYTE_SIZE_LIMIT);
    }

    @Override
    public void open() throws DRCommonException {
        // verifyConfig must run first because the client constructors below take the producer and
        // consumer maps it builds.
        this.verifyConfig();

        String spoolerAction = this.config.getValueWithDefault("MLOPS_SPOOLER_ACTION", Action.ENQUEUE.name());
        topic = this.config.getStringValue("MLOPS_KAFKA_TOPIC_NAME");

        try{
            // An unknown action name makes valueOf throw, which is rethrown as DRCommonException
            // like any client error; ENQUEUE creates only the producer, DEQUEUE only the consumer,
            // and ENQUEUE_DEQUEUE both.
            Action action = Action.valueOf(spoolerAction);
            if (action == Action.ENQUEUE || action==Action.ENQUEUE_DEQUEUE) {
                this.producer = new KafkaProducer<>(this.producerConfig);
            }
            if (action == Action.DEQUEUE || action==Action.ENQUEUE_DEQUEUE) {
                this.consumer = new KafkaConsumer<>(this.consumerConfig);
                // Subscribe to the topic
                this.consumer.subscribe(Collections.singletonList(topic));
            }
        } catch(Exception e){
            logger.error("Error initializing Kafka Spooler. Error: {}", e.getMessage());
            logger.debug("Details: {}", e);
            throw new DRCommonException(e.getMessage());
        }

        // These ACK fields are set only after client creation succeeds; dequeue in ACK mode reads
        // spoolerOffsetManagers, so it relies on open having completed.
        this.ackDeadline = this.config.getValueWithDefault("MLOPS_KAFKA_ACKNOWLEDGEMENT_DEADLINE",
                DEFAULT_KAFKA_ACK_DEADLINE_MS);
        this.lastRebalancing = System.currentTimeMillis();
        this.spoolerOffsetManagers = new HashMap<>();

        logger.info("Connection to Kafka topic: '{}' successful", topic);
    }

    private SpoolerOffsetManager spoolerOffsetManager(int partition) {
        // Creates a partition's manager on first use; its first argument is three ack deadlines,
        // computed as a long so large deadlines cannot overflow int, e.g. the default 600,000
        // gives 1,800,000.
        return this.spoolerOffsetManagers.computeIfAbsent(partition,
                p -> new SpoolerOffsetManager(this.ackDeadline * 3L, DEFAULT_KAFKA_ACK_RETRY));
    }

    @Override
    public void close() {
        if (this.producer != null) {
            try {
                // Waits up to maxFlushTime for buffered sends; an error here is only logged, so
                // the consumer below is still closed.
                this.producer.close(this.maxFlushTime);
            } catch (Exception e) {
                logger.warn("Error during shutdown: {}", e.getMessage());
            }
        }
        if (this.consumer != null) {
            try {
                // With ACKing, only offsets up to ACKed records are committed.
                if (this.enableDequeueAckRecord) {
                    this.spoolerOffsetManagers.values().forEach(this::commitNextValidOffset);
                } else {
                    // Without ACKing, commitSync commits the positions returned by the last poll.
                    this.consumer.commitSync();
                }
            } catch (Exception e) {
                logger.warn("Error during shutdown: {}", e.getMessage());
            } finally {
                // The finally block closes the consumer even when the final commit throws.
                this.consumer.close();
            }
        }
    }

    @Override
    public boolean needsRetry() {
        return false;
    }

    private Map<String, Object> getKafkaProperties(String externalConfigLocation) throws DRCommonException {
        // A configured MLOPS_KAFKA_CONFIG_LOCATION overrides the location passed in.
        String kafkaConfigLocation = config.getValueWithDefault("MLOPS_KAFKA_CONFIG_LOCATION", externalConfigLocation);
        // Read from external config if exists, default location or $MLOPS_KAFKA_CONFIG_LOCATION
        Map<String, Object> externalConfig = readKafkaClientConfig(kafkaConfigLocation);

        // Read from env var $MLOPS_KAFKA_BOOTSTRAP_SERVERS
        if (externalConfig.get("bootstrap.servers") == null) {
            // The MLOps setting fills bootstrap.servers only when the client file did not supply
            // it, so the file wins.
            String bootstrapServers = this.config.getStringValue("MLOPS_KAFKA_BOOTSTRAP_SERVERS");
            externalConfig.put("bootstrap.servers", bootstrapServers);
        }
        return externalConfig;
    }

    private Map<String, Object> readKafkaClientConfig(String fileLocation) {
        Map<String, Object> kafkaConfiguration = new HashMap<>();
        INIConfiguration conf = new INIConfiguration();

        // A missing, unreadable or unparsable file is logged and yields an empty map, leaving
        // bootstrap.servers to the MLOps setting; the two sections are merged only after both have
        // been read.
        try (InputStreamReader input = new InputStreamReader(new FileInputStream(fileLocation))) {
            conf.read(input);
            Map<String, Object> genericConfigs = readConfigSection(conf, KAFKA_CONFIG_GENERIC);
            Map<String, Object> javaSpecificConfigs = readConfigSection(conf, KAFKA_CONFIG_JAVA_SPECIFIC);

            // Note: putAll always overrides duplicate mappings which means
            // Java specific configuration will override same key presented in generic section
            kafkaConfiguration.putAll(genericConfigs);
            kafkaConfiguration.putAll(javaSpecificConfigs);
        } catch (ConfigurationException e) {
            logger.warn("Unable to parse Kafka configuration at {}", fileLocation);
        } catch (IOException | SecurityException e) {
            logger.warn("Cannot read Kafka properties, configuration file does not exist or insufficient " +
                    "permissions to read file. Looked here: {}", fileLocation);
        }
        return kafkaConfiguration;
    }

    private Map<String, Object> readConfigSection(INIConfiguration conf, String sectionName) {
        SubnodeConfiguration section = conf.getSection(sectionName);
        Map<String, Object> sectionConf = new HashMap<>();

        Iterator<String> it = section.getKeys();

        while (it.hasNext()) {
            String escapedPropertyName = it.next();
            // Values are fetched as plain Objects, so the Kafka client receives whatever type the
            // INI parser produced for each entry.
            Object value = section.get(Object.class, escapedPropertyName);

            // The commons configuration library escapes each period (.) in property names with two
            // consecutive periods (..). This unescapes the key so that Kafka recognizes the property.
            String originalPropertyName = escapedPropertyName.replace("..", ".");
            // Example: a key reported as security..protocol is stored as security.protocol.
            sectionConf.put(originalPropertyName, value);
        }

        return sectionConf;
    }
}
