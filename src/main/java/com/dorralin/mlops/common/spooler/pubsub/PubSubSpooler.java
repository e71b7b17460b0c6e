/*
 * Runs in the mode named by MLOPS_SPOOLER_ACTION and chosen in open, which must run before enqueue
 * or dequeue because it checks the config and builds only the clients that mode needs. enqueue
 * publishes each record's JSON asynchronously, then waits on every future and throws
 * DRQueueException with the records that failed. dequeue pulls one batch, then either acks it at
 * once or, with dequeue acks on, extends its deadline and stores each record id's ackId in the
 * base map for ackRecords to confirm later. close shuts the publisher, the subscriber stub and the
 * emulator channel in that order.
 */
package com.dorralin.mlops.common.spooler.pubsub;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.RecordSpooler;
import com.google.api.core.ApiFuture;
import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.grpc.GrpcTransportChannel;
import com.google.api.gax.rpc.FixedTransportChannelProvider;
import com.google.cloud.pubsub.v1.Publisher;
import com.google.cloud.pubsub.v1.stub.GrpcSubscriberStub;
import com.google.cloud.pubsub.v1.stub.SubscriberStub;
import com.google.cloud.pubsub.v1.stub.SubscriberStubSettings;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.google.pubsub.v1.AcknowledgeRequest;
import com.google.pubsub.v1.ModifyAckDeadlineRequest;
import com.google.pubsub.v1.ProjectSubscriptionName;
import com.google.pubsub.v1.PubsubMessage;
import com.google.pubsub.v1.PullRequest;
import com.google.pubsub.v1.ReceivedMessage;
import com.google.pubsub.v1.TopicName;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A RecordSpooler backed by one Pub/Sub topic. A Publisher serves enqueue and a subscriber stub
 * pulls from a subscription of the topic for dequeue. When PUBSUB_EMULATOR_HOST is set, both
 * connect there in plaintext with no credentials.
 */
public class PubSubSpooler extends RecordSpooler {

    private static final Logger logger = LoggerFactory.getLogger(PubSubSpooler.class);

    /**
     * Upper bound on the messages one pull asks for; the server may return fewer, or none.
     */
    private static final int PUBSUB_MAX_RECORDS_TO_DEQUEUE = 100;
    /**
     * Pub/Sub takes messages of up to 10 MB.
     */
    private static final int PUBSUB_MESSAGE_SIZE_LIMIT_IN_BYTE = 10 * 1000 * 1000;
    // Seconds a pulled record stays unacked before Pub/Sub hands it out again; 600 is the most it allows
    private static final int DEFAULT_PUBSUB_ACK_DEADLINE_SEC = 600;
    /**
     * Read in open; when it is unset or empty, the clients use their default endpoint and
     * credentials.
     */
    private static final String EMULATOR_HOST_VARIABLE = "PUBSUB_EMULATOR_HOST";

    /**
     * Full resource name built in verifyConfig, in the form projects/{project}/topics/{topic}.
     */
    private String topicName;
    /**
     * Null when no subscription is configured; open then rejects the DEQUEUE and ENQUEUE_DEQUEUE
     * modes.
     */
    private String subscriptionName;
    /**
     * Seconds passed to modifyAckDeadline when dequeue acks are on.
     */
    private int ackDeadline;
    /**
     * Set only when the emulator variable is set; close shuts it down after the clients that use
     * it.
     */
    private ManagedChannel emulatorChannel;
    /**
     * Null unless the mode includes ENQUEUE.
     */
    private Publisher publisher;
    /**
     * Null unless the mode includes DEQUEUE.
     */
    private SubscriberStub subscriber;

    public PubSubSpooler(MappedConfig config) {
        super(config);
    }

    @Override
    public SpoolerType getType() {
        return SpoolerType.PUBSUB;
    }

    @Override
    public List<String> getRequiredConfigKeys() {
        return ImmutableList.<String>builder().add("MLOPS_PUBSUB_PROJECT_ID")
                                              .add("MLOPS_PUBSUB_TOPIC_NAME").build();
    }

    @Override
    public List<String> getOptionalConfigKeys() {
        return ImmutableList.<String>builder().add("MLOPS_SPOOLER_ACTION")
                                              .add("MLOPS_PUBSUB_SUBSCRIPTION_NAME")
                                              .add("MLOPS_PUBSUB_ACKNOWLEDGEMENT_DEADLINE").build();
    }

    @Override
    public void verifyConfig() throws DRCommonException {
        List<String> missingKeys = FindMissingConfigKeys();
        if (!missingKeys.isEmpty()) {
            throw new DRCommonException("Missing required configuration for: " + missingKeys);
        }
        String projectId = config.getStringValue("MLOPS_PUBSUB_PROJECT_ID");
        topicName = TopicName.format(projectId, config.getStringValue("MLOPS_PUBSUB_TOPIC_NAME"));
        // Optional; without it only ENQUEUE mode can open.
        String subscription = config.getValueWithDefault("MLOPS_PUBSUB_SUBSCRIPTION_NAME", null);
        subscriptionName = subscription == null ? null : ProjectSubscriptionName.format(projectId, subscription);
        // 600 seconds unless MLOPS_PUBSUB_ACKNOWLEDGEMENT_DEADLINE is set.
        ackDeadline = config.getValueWithDefault("MLOPS_PUBSUB_ACKNOWLEDGEMENT_DEADLINE", DEFAULT_PUBSUB_ACK_DEADLINE_SEC);
    }

    @Override
    public int getMessageByteSizeLimit() {
        return PUBSUB_MESSAGE_SIZE_LIMIT_IN_BYTE;
    }

    @Override
    public int enqueue(Collection<Record> records) throws DRQueueException {
        // A LinkedHashMap keeps the input order, so failed records come back in the order they
        // were given.
        Map<Record, ApiFuture<String>> results = new LinkedHashMap<>();
        List<Record> failedRecordList = new ArrayList<>();
        // Records that fail serialization are counted here and logged, but not handed back in the
        // exception.
        int failedConvertToJson = 0;
        for (Record record : records) {
            try {
                PubsubMessage message = PubsubMessage.newBuilder()
                        .setData(ByteString.copyFromUtf8(record.toJson())).build();
                // publish returns at once with a future; the outcome is known only when that
                // future completes.
                results.put(record, publisher.publish(message));
            } catch (DRCommonException e) {
                logger.error("Failed to serialize data record. Error {}", e.getMessage());
                failedConvertToJson++;
            } catch (Exception e) {
                logger.error("Failed to publish record to Pub/Sub topic {}. Error: {}", topicName, e.getMessage());
                failedRecordList.add(record);
            }
        }
        // Wait for every publish, so that the records that failed go back to the caller
        for (Map.Entry<Record, ApiFuture<String>> result : results.entrySet()) {
            try {
                // Blocks until this publish succeeds or fails.
                result.getValue().get();
            } catch (Exception e) {
                logger.error("Failed to publish record to Pub/Sub topic {}. Error: {}", topicName, e.getMessage());
                failedRecordList.add(result.getKey());
            }
        }
        // When any record failed, the exception replaces the count of records that did go out.
        if (!failedRecordList.isEmpty()) {
            throw new DRQueueException("Failed to enqueue records", failedRecordList);
        }
        // Example: 5 records with 1 serialization failure and no publish failure return 4.
        return records.size() - failedConvertToJson;
    }

    @Override
    public Collection<Record> dequeue() throws DRQueueException {
        Collection<Record> records = new ArrayList<>();
        List<String> ackIds = new ArrayList<>();
        try {
            PullRequest request = PullRequest.newBuilder().setSubscription(subscriptionName)
                    .setMaxMessages(PUBSUB_MAX_RECORDS_TO_DEQUEUE).build();
            for (ReceivedMessage message : subscriber.pullCallable().call(request).getReceivedMessagesList()) {
                // Every ackId is collected before parsing, so a message that does not parse is
                // acked or extended along with the rest.
                ackIds.add(message.getAckId());
                try {
                    Record record = Record.fromJson(message.getMessage().getData().toString(StandardCharsets.UTF_8));
                    records.add(record);
                    if (enableDequeueAckRecord) {
                        // The ackId is stored under the record's id, which is what ackRecords
                        // receives later.
                        addPendingRecord(record.getId(), message.getAckId());
                    }
                } catch (DRCommonException e) {
                    logger.error("Failed to de-serialized dequeued record: " + e.getMessage());
                }
            }
            if (ackIds.isEmpty()) {
                // An empty pull returns without sending any ack or deadline request.
                return records;
            }
            // Without ack mode the records are acked at once; with it, they get the configured deadline
            if (!enableDequeueAckRecord) {
                acknowledge(ackIds);
            } else {
                subscriber.modifyAckDeadlineCallable().call(ModifyAckDeadlineRequest.newBuilder()
                        .setSubscription(subscriptionName).addAllAckIds(ackIds)
                        .setAckDeadlineSeconds(ackDeadline).build());
            }
        } catch (Exception e) {
            String error = "Failed to receive messages from Pub/Sub subscription. Error: " + e.getMessage();
            logger.error(error);
            throw new DRQueueException(error, records);
        }
        return records;
    }

    private void acknowledge(List<String> ackIds) {
        // Sends all ids in one request, so they succeed or fail together.
        subscriber.acknowledgeCallable().call(AcknowledgeRequest.newBuilder()
                .setSubscription(subscriptionName).addAllAckIds(ackIds).build());
    }

    @Override
    public void ackRecords(Collection<String> recordIdList) throws DRQueueException {
        // With ack mode off, messages were acked on pull, so there is nothing to confirm.
        if (!enableDequeueAckRecord) { return; }

        List<String> recordIds = new ArrayList<>();
        List<String> ackIds = new ArrayList<>();
        for (String recordId : recordIdList) {
            // Ids with no pending ackId are skipped quietly
            String ackId = (String) recordsPendingAck.get(recordId);
            if (ackId != null) {
                recordIds.add(recordId);
                ackIds.add(ackId);
            }
        }
        // Ends when none of the given ids are pending, with no request sent.
        if (ackIds.isEmpty()) { return; }
        try {
            acknowledge(ackIds);
            // Entries are removed only after the ack succeeds, so on failure they stay pending and
            // a later call can send them again.
            recordIds.forEach(recordsPendingAck::remove);
        } catch (Exception e) {
            logger.error("Failed to send ack to Pub/Sub. Error: {}", e.getMessage());
            // The exception carries the ids that were not confirmed.
            throw new DRQueueException(recordIds, "Failed to send ack");
        }
    }

    @Override
    public void open() throws DRCommonException {
        verifyConfig();

        // ENQUEUE when unset; a name that is not an Action makes valueOf throw, which is caught
        // below.
        String spoolerAction = config.getValueWithDefault("MLOPS_SPOOLER_ACTION", Action.ENQUEUE.name());
        String emulatorHost = System.getenv(EMULATOR_HOST_VARIABLE);
        try {
            Action action = Action.valueOf(spoolerAction);
            // Checked here rather than in verifyConfig because the subscription is needed only for
            // the dequeue modes.
            if ((action == Action.DEQUEUE || action == Action.ENQUEUE_DEQUEUE) && subscriptionName == null) {
                throw new DRCommonException("Missing required configuration for: [MLOPS_PUBSUB_SUBSCRIPTION_NAME]");
            }
            FixedTransportChannelProvider channelProvider = null;
            if (emulatorHost != null && !emulatorHost.isEmpty()) {
                logger.info("Connecting to the Pub/Sub emulator at {}", emulatorHost);
                emulatorChannel = ManagedChannelBuilder.forTarget(emulatorHost).usePlaintext().build();
                // One channel provider serves both the publisher and the subscriber when the
                // emulator is used.
                channelProvider = FixedTransportChannelProvider.create(GrpcTransportChannel.create(emulatorChannel));
            }
            if (action == Action.ENQUEUE || action == Action.ENQUEUE_DEQUEUE) {
                Publisher.Builder builder = Publisher.newBuilder(topicName);
                if (channelProvider != null) {
                    builder.setChannelProvider(channelProvider).setCredentialsProvider(NoCredentialsProvider.create());
                }
                publisher = builder.build();
            }
            if (action == Action.DEQUEUE || action == Action.ENQUEUE_DEQUEUE) {
                SubscriberStubSettings.Builder builder = SubscriberStubSettings.newBuilder();
                if (channelProvider != null) {
                    builder.setTransportChannelProvider(channelProvider).setCredentialsProvider(NoCredentialsProvider.create());
                }
                subscriber = GrpcSubscriberStub.create(builder.build());
            }
        } catch (Exception e) {
            logger.error("Error initializing Pub/Sub Spooler. Error: {}", e.getMessage());
            logger.debug("Details: {}", e);
            close();
            throw new DRCommonException(e.getMessage());
        }
        logger.info("Connection to Pub/Sub topic: '{}' successful", topicName);
    }

    @Override
    public void close() {
        try {
            if (publisher != null) {
                // The publisher is shut down first and given up to one minute to finish pending
                // publishes.
                publisher.shutdown();
                publisher.awaitTermination(1, TimeUnit.MINUTES);
                // Fields are set to null once released, so a second close does nothing for them.
                publisher = null;
            }
            if (subscriber != null) {
                subscriber.close();
                subscriber = null;
            }
            if (emulatorChannel != null) {
                emulatorChannel.shutdown();
                emulatorChannel = null;
            }
        } catch (Exception e) {
            logger.warn("Error during shutdown: {}", e.getMessage());
        }
    }

    @Override
    public boolean needsRetry() {
        // Records whose publish failed are handed back in DRQueueException, to be sent again
        return true;
    }
}
