package com.dorralin.mlops.common.spooler;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.BatchResultErrorEntry;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.GetQueueAttributesResult;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.QueueAttributeName;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.SendMessageBatchResult;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SetQueueAttributesRequest;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.SQSQueueType;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.records.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A Spooler for Amazon SQS */
public class SQSSpooler extends RecordSpooler {
    private static final Logger logger = LoggerFactory.getLogger(SQSSpooler.class);
    private static final String FIFO_SUFFIX = ".fifo";
    private static final String DEFAULT_MESSAGE_GROUP_ID = "MLOpsAgentGroup";
    /**
     * SQS batch send and batch delete accept at most 10 entries per request, so both enqueue and
     * deleteMessageBatch split their work into chunks of this size.
     */
    private static final int MAX_BATCH_NUMBER = 10;
    private static final int DEFAULT_VISIBILITY_TIMEOUT_IN_SECOND = 2 * 60; // 2 min
    private static final int DEFAULT_BATCH_NUM = 10;
    /**
     * This is 256 * 1000 = 256,000 bytes, and getMessageByteSizeLimit reports it to callers.
     */
    private static final int SQS_MESSAGE_SIZE_LIMIT_IN_BYTES =
        256 * 1000; // 256 KB

    private static final String DEFAULT_SPOOLER_DATA_FORMAT =
        "JSON"; // SQSSpooler only supports JSON format for now.

    private AmazonSQS sqsClient;

    // SQS Queue configuration
    private String queueName;
    private String queueUrl;
    private SQSQueueType queueType;
    private String messageGroupId;
    private int visibilityTimeout;

    /**
     * SQSSpooler constructor
     *
     * @param config is a map (key/value) with configuration settings
     */
    public SQSSpooler(MappedConfig config) {
        super(config);
    }

    @Override
    /**
     * The type of Spooler this implementation is. Used for verification purposes against the config
     */
    public SpoolerType getType() {
        return SpoolerType.SQS;
    }

    @Override
    /**
     * List of config keys required for this Spooler. Used for verification purposes
     */
    public List<String> getRequiredConfigKeys() {
        // This list is empty because neither the queue name nor the URL is required on its own;
        // verifyConfig rejects the config only when both are empty.
        ArrayList<String> requiredKeys = new ArrayList<String>();
        return requiredKeys;
    }

    @Override
    /**
     * Optional config keys for this Spooler. Used by the verification step, with the equation: All
     * config = required keys + optional keys
     */
    public List<String> getOptionalConfigKeys() {
        ArrayList<String> optionalKeys = new ArrayList<String>();
        optionalKeys.add("MLOPS_SQS_QUEUE_NAME");
        optionalKeys.add("MLOPS_SQS_QUEUE_URL");
        optionalKeys.add("MLOPS_SQS_VISIBILITY_TIMEOUT");
        return optionalKeys;
    }

    @Override
    /**
     * Configuration verification method
     *
     * @throws DRCommonException if the configuration is missing or invalid
     */
    public void verifyConfig() throws DRCommonException {
        List<String> missingKeys = FindMissingConfigKeys();
        if (missingKeys.size() > 0) {
            throw new DRCommonException(
                "Missing required configuration for: " + missingKeys.toString());
        }
        // Verify queue name and/or url
        queueName = config.getValueWithDefault("MLOPS_SQS_QUEUE_NAME", "");
        queueUrl = config.getValueWithDefault("MLOPS_SQS_QUEUE_URL", "");
        visibilityTimeout =
            config.getValueWithDefault(
                "MLOPS_SQS_VISIBILITY_TIMEOUT", DEFAULT_VISIBILITY_TIMEOUT_IN_SECOND);
        DataFormat dataFormat =
            DataFormat.fromString(
                this.config.getValueWithDefault(
                    "MLOPS_SPOOLER_DATA_FORMAT", DEFAULT_SPOOLER_DATA_FORMAT));

        if (dataFormat != DataFormat.JSON) {
            throw new DRCommonException(
                "Data Format: '" + dataFormat.toString() + "' is not supported for the SQS spooler");
        }

        // At least one of name or URL must be set. Only a configured URL is validated here; a name
        // is resolved to a URL later in open().
        if (queueName.isEmpty() && queueUrl.isEmpty()) {
            throw new DRCommonException(
                "Must configure either MLOPS_SQS_QUEUE_NAME or MLOPS_SQS_QUEUE_URL");
        } else if (!queueUrl.isEmpty()) {
            // validate the url format
            MappedConfig.validateUrl(queueUrl);
        }
        if (visibilityTimeout < 0) {
            throw new DRCommonException(
                "Visibility timeout should be > 0; current value: " + visibilityTimeout);
        }
    }

    /**
     * Open connection to Amazon SQS queue via AWS API, configure visibility timeout for messages
     *
     * @throws DRCommonException if the client, queue url or visibility timeout cannot be set up
     */
    @Override
    public void open() throws DRCommonException {
        // verifyConfig fills queueName, queueUrl and visibilityTimeout, and the steps below read
        // those fields, so it must run first.
        verifyConfig();
        try {
            // Create an Amazon SQS client
            sqsClient = AmazonSQSClientBuilder.standard().build();
        } catch (Exception e) {
            String error = "Failed to create AWS SQS client. Error: " + e.getMessage();
            logger.error(error);
            throw new DRCommonException(error);
        }

        // A configured URL takes precedence, and the name is looked up only when no URL was given.
        // Every call below needs queueUrl, so this lookup must come before them.
        if (queueUrl == null || queueUrl.isEmpty()) {
            logger.debug("Looking up SQS queue name: '" + queueName + "'");
            try {
                queueUrl = sqsClient.getQueueUrl(queueName).getQueueUrl();
                logger.info("SQS configured with queue name " + queueName);
            } catch (Exception e) {
                String error =
                    "Failed to find queue url for queueName '"
                        + queueName
                        + "'. Error: "
                        + e.getMessage();
                logger.error(error);
                throw new DRCommonException(error);
            }
        }

        logger.info("SQS configured with queue url " + queueUrl);
        try {
            // This needs both sqsClient and the resolved queueUrl, so it cannot move above the
            // client creation or the lookup.
            updateVisibilityTimeout();
        } catch (Exception e) {
            String error = "Failed to update queue visibility. Error: " + e.getMessage();
            logger.error(error);
            throw new DRCommonException(error);
        }
        // The queue type is derived from the resolved URL, so FIFO detection works whether the
        // queue was configured by name or by URL. SQS FIFO queues require a MessageGroupId on
        // every send, and the deployment id is used as that group when it is set.
        queueType = SQSQueueType.STANDARD;
        messageGroupId = config.getValueWithDefault("MLOPS_DEPLOYMENT_ID", DEFAULT_MESSAGE_GROUP_ID);
        if (queueUrl.endsWith(FIFO_SUFFIX)) {
            queueType = SQSQueueType.FIFO;
        }

        logger.info("Connection to SQS queue: '" + queueUrl + "' successful");
    }

    @Override
    public int getMessageByteSizeLimit() {
        return SQS_MESSAGE_SIZE_LIMIT_IN_BYTES;
    }

    /**
     * Enqueue a collection of message into Amazon SQS queue using batch message API
     *
     * @param records is a collection of messages
     * @return number of records that were enqueued successfully
     */
    @Override
    public int enqueue(Collection<Record> records) throws DRQueueException {
        List<Record> failedRecordList = new ArrayList<>();
        // This maps each batch entry id back to its Record, so entries SQS reports as failed can
        // be returned to the caller. It holds only the current unsent batch.
        Map<String, Record> recordBatch = new HashMap<>();
        int failedConvertToJson = 0;
        int failedEnqueueSQS = 0;
        int numRecords = 0;
        List<BatchResultErrorEntry> errorEntries = new ArrayList<>();
        List<SendMessageBatchRequestEntry> requestEntries = new ArrayList<>();
        for (Iterator<Record> iterator = records.iterator(); iterator.hasNext(); ) {
            Record record = iterator.next();
            try {
                // Convert each messages to SQS batch entry. A SendMessageBatchRequestEntry contains
                // a message id and a message body
                String message = record.toJson();
                SendMessageBatchRequestEntry entry = getSendMessageBatchRequestEntry(message);
                // The entry id is a fresh UUID. It keys recordBatch and keeps ids unique within
                // one batch request.
                recordBatch.put(entry.getId(), record);

                // Accumulate SendMessageBatchRequestEntry until batch number has reached or the
                // last message is reached
                requestEntries.add(entry);
                numRecords += 1;
            } catch (DRCommonException e) {
                failedConvertToJson += 1;
                logger.error("Failed to deserialize data record, Error: " + e.getMessage());
            }

            try {
                // Send a message batch each time accumulating MAX_BATCH_NUMBER number of messages
                // and/or
                // reach to the last message
                if (!requestEntries.isEmpty()
                        && (requestEntries.size() == MAX_BATCH_NUMBER
                                || numRecords + failedConvertToJson == records.size())) {
                    SendMessageBatchResult batchRequestResult = sendMessageBatch(requestEntries);

                    // Collect all messages of this batch that resulted in a failure
                    List<BatchResultErrorEntry> failed = batchRequestResult.getFailed();
                    errorEntries.addAll(failed);
                    failedEnqueueSQS += failed.size();
                    for (BatchResultErrorEntry entry : failed) {
                        // SQS can reject single entries while the request as a whole succeeds.
                        // Those records are collected here, and the loop keeps sending the
                        // remaining batches.
                        failedRecordList.add(recordBatch.get(entry.getId()));
                    }
                    requestEntries.clear();
                    recordBatch.clear();
                }
            } catch (Exception e) {
                String error;
                if (e instanceof AmazonServiceException) {
                    AmazonServiceException ase = (AmazonServiceException) e;
                    error =
                        "Failed to send batch messages to AWS SQS queue ("
                            + queueUrl
                            + "), Error: "
                            + ase.getMessage()
                            + ", "
                            + ase.getErrorMessage();
                } else if (e instanceof AmazonClientException) {
                    AmazonClientException ace = (AmazonClientException) e;
                    error =
                        "Failed to connect to AWS SQS queue ("
                        + queueUrl
                        + "), Error: "
                        + ace.getMessage();
                } else {
                    error = "Enqueue Failed: " + e.getMessage();
                }
                logger.error(error);
                // On a request-level failure, the failed records are those of the unsent batch,
                // all not-yet-iterated records, and the failures already collected from earlier
                // batches. Earlier batches that succeeded are not included.
                failedRecordList.addAll(recordBatch.values());
                requestEntries.clear();
                recordBatch.clear();
                iterator.forEachRemaining(failedRecordList::add);
                throw new DRQueueException("Failed to enqueue records", failedRecordList);
            }
        }
        if (failedEnqueueSQS > 0 || failedConvertToJson > 0) {
            // report error, failed to send all messages
            int totalEnqueueFailed = failedConvertToJson + failedEnqueueSQS;
            logger.error("Failed to send " + totalEnqueueFailed + " messages to SQS queue - " + queueUrl);
            logger.debug(
                    "Failed to send "
                            + totalEnqueueFailed
                            + " messages to SQS queue - "
                            + queueUrl
                            + ", "
                            + failedConvertToJson
                            + " of them failed is because failed to serialize the data record, "
                            + failedEnqueueSQS
                            + " of them failed is because errors in AWS SQS");
            if (failedEnqueueSQS > 0) {
                logger.debug("Detailed error about each message");
                for (BatchResultErrorEntry entry : errorEntries) {
                    logger.debug(
                            "Message id "
                                    + entry.getId()
                                    + ", with error code "
                                    + entry.getCode()
                                    + " and error is "
                                    + entry.getMessage());
                }
                // Only SQS failures throw. Records that failed JSON conversion are just logged,
                // and they are left out of the returned count.
                throw new DRQueueException("Failed to enqueue records", failedRecordList);
            }
        }
        // When no SQS entry failed, this is the number of records that were converted and sent.
        // For example, 12 records with 2 conversion failures return 10.
        return records.size() - failedConvertToJson;
    }

    /**
     * Dequeue a list of messages from AWS SQS queue.
     *
     * @return A list of messages if any are available in the queue, an empty list otherwise
     * @throws DRQueueException if receiving messages from the queue fails
     */
    @Override
    public Collection<Record> dequeue() throws DRQueueException {
        Collection<Record> records = new ArrayList<>();
        List<Message> messages;
        try {
            // When dequeue acks are disabled, the messages are already deleted inside this call,
            // before they are parsed below.
            messages = receiveMessages();
        } catch (Exception e) {
            String error;
            if (e instanceof AmazonServiceException) {
                AmazonServiceException ase = (AmazonServiceException) e;
                error =
                        "Failed to receive messages from AWS SQS queue ("
                                + queueUrl
                                + "), Error: "
                                + ase.getMessage()
                                + ", "
                                + ase.getErrorMessage();

            } else if (e instanceof AmazonClientException) {
                AmazonClientException ace = (AmazonClientException) e;
                error =
                        "Failed to connect to AWS SQS queue ("
                                + queueUrl
                                + "), Error: "
                                + ace.getMessage();
            } else {
                error =
                        "Dequeue Failed: " + e.getMessage();
            }
            logger.error(error);
            throw new DRQueueException(error, records);
        }

        for (Message message : messages) {
            try {
                Record record = Record.fromJson(message.getBody());
                records.add(record);
                // This keeps the Message under its record id so ackRecords can later delete it by
                // its receipt handle.
                addPendingRecord(record.getId(), message);
            } catch (DRCommonException e) {
                // With acks enabled, a message that fails to parse is never added to the pending
                // map, so it is never deleted here. It becomes visible again once its visibility
                // timeout passes.
                logger.error("Failed to deserialize data record, Error: " + e.getMessage());
            }
        }

        return records;
    }

    /**
     * Acknowledge the provided records as being consumed, and delete them.
     *
     * @param recordIdList a list of recordsIds to ack
     */
    @Override
    public void ackRecords(Collection<String> recordIdList) throws DRQueueException {
        // With acks disabled, receiveMessages has already deleted the messages, so there is
        // nothing left to delete.
        if (!enableDequeueAckRecord) {
            return;
        }

        // Removing each entry makes every record id deletable at most once. Ids that are unknown
        // or already acked map to null and are dropped.
        List<Message> messages =
                recordIdList.stream()
                        .map(recordId -> (Message) recordsPendingAck.remove(recordId))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());

        deleteMessageBatch(messages);
    }

    /** Shutdown the AmazonSQS client. */
    @Override
    public void close() {
        // Nulling the client makes repeated close() calls harmless.
        if (sqsClient != null) {
            logger.info("Shutting down SQS client");
            sqsClient.shutdown();
            sqsClient = null;
        }
    }

    /**
     * SQS will retry if immediate enqueuing fails
     *
     * @return true
     */
    @Override
    public boolean needsRetry() {
        return true;
    }

    /**
     * Send a UTF8 encoded message body to Amazon SQS queue
     *
     * @param message UTF8 encoded text (characters)
     */
    private void sendMessage(String message) {
        sqsClient.sendMessage(getSendMessageRequest(message));
    }

    /**
     * Send a batch of message to Amazon SQS queue in a single request
     *
     * @param requestEntries is a list of SendMessageBatchRequestEntry send to sqs queue
     * @return the batch result, including the entries that failed
     */
    private SendMessageBatchResult sendMessageBatch(
            List<SendMessageBatchRequestEntry> requestEntries) {
        return sqsClient.sendMessageBatch(queueUrl, requestEntries);
    }

    /**
     * Retrieves messages from the specified queue. When dequeue acks are disabled, the received
     * messages are deleted from the queue right away.
     *
     * @return A list of messages if any are available in the queue, an empty list otherwise
     */
    private List<Message> receiveMessages() {
        List<Message> messages =
                sqsClient.receiveMessage(new ReceiveMessageRequest(queueUrl).withMaxNumberOfMessages(DEFAULT_BATCH_NUM)).getMessages();
        // Without acks, messages are deleted as soon as they are received, so records that are
        // received but never processed are not redelivered. With acks, they stay on the queue
        // until ackRecords deletes them.
        if (!enableDequeueAckRecord) {
            deleteMessageBatch(messages);
        }
        return messages;
    }

    /**
     * Set the visibility timeout attribute of the queue
     *
     * @param visibilityTimeout the timeout in seconds
     */
    private void setVisibilityTimeOut(String visibilityTimeout) {
        SetQueueAttributesRequest request =
                new SetQueueAttributesRequest()
                        .withQueueUrl(queueUrl)
                        .addAttributesEntry(
                                QueueAttributeName.VisibilityTimeout.toString(), visibilityTimeout);
        sqsClient.setQueueAttributes(request);
    }

    /**
     * Delete messages that have been consumed by the MLOps agent
     *
     * @param messages is a list of messages that have been consumed
     */
    private void deleteMessageBatch(List<Message> messages) {
        List<DeleteMessageBatchRequestEntry> requestEntries = new ArrayList<>();
        for (Message message : messages) {
            requestEntries.add(
                    new DeleteMessageBatchRequestEntry(
                            message.getMessageId(), message.getReceiptHandle()));
            // Deletes are sent in chunks of at most 10. An empty list triggers no request.
            if (requestEntries.size() == MAX_BATCH_NUMBER) {
                sqsClient.deleteMessageBatch(queueUrl, requestEntries);
                requestEntries.clear();
            }
        }
        if (!requestEntries.isEmpty()) {
            sqsClient.deleteMessageBatch(queueUrl, requestEntries);
        }
    }

    /**
     * Set the configured visibility timeout on the queue if the queue does not report one.
     *
     * @throws DRCommonException if the queue attributes cannot be read or set
     */
    public void updateVisibilityTimeout() throws DRCommonException {
        String visibilityTimeoutStrAttribute = QueueAttributeName.VisibilityTimeout.toString();
        try {
            GetQueueAttributesResult attributesResult =
                    sqsClient.getQueueAttributes(
                            queueUrl, Collections.singletonList(visibilityTimeoutStrAttribute));
            // The configured timeout is written only when the queue does not report a
            // VisibilityTimeout attribute. A timeout the queue already reports is left unchanged.
            if (!attributesResult.getAttributes().containsKey(visibilityTimeoutStrAttribute)) {
                this.setVisibilityTimeOut(String.valueOf(this.visibilityTimeout));
            }
        } catch (AmazonServiceException ase) {
            String error =
                    "Failed to set message visibility timeout to AWS SQS queue ("
                            + queueUrl
                            + "), Error: "
                            + ase.getErrorMessage();
            logger.error(error);
            throw new DRCommonException(error);
        } catch (AmazonClientException ace) {
            String error =
                    "Failed to connect to AWS SQS queue ("
                            + queueUrl
                            + "), Error: "
                            + ace.getMessage();
            logger.error(error);
            throw new DRCommonException(error);
        }
    }

    /**
     * Create a send message request object that includes message body and optional message group id.
     *
     * @param message is the message body encoded in UTF8 string format
     */
    private SendMessageRequest getSendMessageRequest(String message) {
        SendMessageRequest sendMessageRequest = new SendMessageRequest(queueUrl, message);
        if (queueType == SQSQueueType.FIFO) {
            sendMessageRequest.setMessageGroupId(messageGroupId);
        }
        return sendMessageRequest;
    }

    /**
     * Create an SendMessageBatchRequestEntry object that includes message id, message body and
     * optional message group id.
     *
     * @param message is the message body encoded in UTF8 string format
     * @return SendMessageBatchRequestEntry has the fields: id, message_body and message_group_id.
     *         The id is a random UUID.
     */
    private SendMessageBatchRequestEntry getSendMessageBatchRequestEntry(String message) {
        String messageId = UUID.randomUUID().toString();
        SendMessageBatchRequestEntry sendMessageBatchRequestEntry =
                new SendMessageBatchRequestEntry(messageId, message);
        // The group id is attached only for FIFO queues, since queueType is set to FIFO only for
        // URLs ending in ".fifo".
        if (queueType == SQSQueueType.FIFO) {
            sendMessageBatchRequestEntry.setMessageGroupId(messageGroupId);
        }
        return sendMessageBatchRequestEntry;
    }
}
