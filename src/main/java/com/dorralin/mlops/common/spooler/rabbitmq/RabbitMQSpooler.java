/*
 * Moves records between the application and one durable RabbitMQ queue as JSON text messages.
 * open() must run first: it calls verifyConfig() to load the queue URL, the queue name and the
 * optional TLS file paths, then opens the connection and channel that enqueue, dequeue, ackRecords
 * and close all share. enqueue publishes each record to the queue through the default exchange.
 * dequeue pulls up to ten messages with basicGet and stores each message's envelope under its
 * record id, which ackRecords uses to acknowledge by delivery tag when acknowledgement is enabled.
 * close releases the channel first and then the connection.
 */
package com.dorralin.mlops.common.spooler.rabbitmq;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.RecordSpooler;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.GetResponse;
import com.rabbitmq.client.MessageProperties;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMQSpooler extends RecordSpooler {

    private static final Logger logger = LoggerFactory.getLogger(RabbitMQSpooler.class);
    /**
     * Upper bound on messages fetched by one dequeue call; each call makes at most this many
     * basicGet requests.
     */
    public static final int RABBITMQ_MAX_RECORDS_TO_DEQUEUE = 10;
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes, reported to callers through getMessageByteSizeLimit.
     */
    private static final int RABBITMQ_MESSAGE_SIZE_LIMIT_IN_BYTE = 50 * 1024 * 1024;
    private static final String DEFAULT_SPOOLER_DATA_FORMAT = "JSON";
    private static final String DEFAULT_TLS_VERSION = "TLSv1.2";

    /**
     * Created in open and set back to null in close; enqueue, dequeue and ackRecords use the
     * channel without a null check, so they rely on open having succeeded.
     */
    private Channel channel;
    private String queueName;
    private String queueUrl;
    private Connection connection;
    private boolean enableSSL = false;
    private String SSLCaCertificatePath;
    private String SSLCertificatePath;
    private String SSLKeyfilePath;
    private String SSLTlsVersion;

    public RabbitMQSpooler(MappedConfig config) {
        super(config);
    }

    @Override
    public SpoolerType getType() {
        return SpoolerType.RABBITMQ;
    }

    @Override
    public List<String> getRequiredConfigKeys() {
        ArrayList<String> requiredKeys = new ArrayList<>();
        requiredKeys.add("MLOPS_RABBITMQ_QUEUE_URL");
        requiredKeys.add("MLOPS_RABBITMQ_QUEUE_NAME");
        return requiredKeys;
    }

    /**
     * TLS is used only when all three path keys are given; the version key falls back to TLSv1.2.
     */
    @Override
    public List<String> getOptionalConfigKeys() {
        ArrayList<String> optionalKeys = new ArrayList<>();
        optionalKeys.add("MLOPS_RABBITMQ_SSL_CA_CERTIFICATE_PATH");
        optionalKeys.add("MLOPS_RABBITMQ_SSL_CERTIFICATE_PATH");
        optionalKeys.add("MLOPS_RABBITMQ_SSL_KEYFILE_PATH");
        optionalKeys.add("MLOPS_RABBITMQ_SSL_TLS_VERSION");
        return optionalKeys;
    }

    @Override
    public void verifyConfig() throws DRCommonException {
        List<String> missingKeys = FindMissingConfigKeys();
        if (missingKeys.size() > 0) {
            throw new DRCommonException("Missing required configuration for: "+missingKeys.toString());
        }

        // required
        queueUrl = config.getStringValue("MLOPS_RABBITMQ_QUEUE_URL");
        queueName = config.getStringValue("MLOPS_RABBITMQ_QUEUE_NAME");
        if (queueUrl == null || queueUrl.isEmpty()) {
            throw new DRCommonException("Missing queueUrl for RabbitMQ channel");
        }
        if (queueName == null || queueName.isEmpty()) {
            throw new DRCommonException("Missing queueName for RabbitMQ channel");
        }

        // optional
        DataFormat dataFormat = DataFormat.fromString(config.getValueWithDefault("MLOPS_SPOOLER_DATA_FORMAT", DEFAULT_SPOOLER_DATA_FORMAT));
        if (dataFormat != DataFormat.JSON) {
            throw new DRCommonException(
                    "Data Format: '" + dataFormat.toString() + "' is not supported for the Rabbit MQ spooler");
        }
        SSLCaCertificatePath = config.getValueWithDefault("MLOPS_RABBITMQ_SSL_CA_CERTIFICATE_PATH", null);
        SSLCertificatePath = config.getValueWithDefault("MLOPS_RABBITMQ_SSL_CERTIFICATE_PATH", null);
        SSLKeyfilePath = config.getValueWithDefault("MLOPS_RABBITMQ_SSL_KEYFILE_PATH", null);
        SSLTlsVersion = config.getValueWithDefault("MLOPS_RABBITMQ_SSL_TLS_VERSION", DEFAULT_TLS_VERSION);
        // A partial set, such as CA and certificate paths without a key file, leaves TLS off
        // instead of failing.
        enableSSL = SSLCaCertificatePath != null && !SSLCaCertificatePath.isEmpty() &&
                    SSLCertificatePath != null && !SSLCertificatePath.isEmpty() &&
                    SSLKeyfilePath != null && !SSLKeyfilePath.isEmpty();
    }

    @Override
    public int getMessageByteSizeLimit() {
        return RABBITMQ_MESSAGE_SIZE_LIMIT_IN_BYTE;
    }

    @Override
    public int enqueue(Collection<Record> records) throws DRQueueException {

        // Collects the record whose publish failed plus every record not yet attempted, so the
        // exception carries exactly the unsent ones.
        List<Record> failedRecordList = new ArrayList<>();
        // Records that can't be serialized are dropped rather than retried; they are only
        // subtracted from the returned count.
        int failedConvertToJson = 0;
        Iterator<Record> iterator = records.iterator();
        while(iterator.hasNext()) {
            Record record = iterator.next();
            // Convert record to json
            String message;
            try {
                message = record.toJson();
            } catch (DRCommonException e) {
                logger.error(String.format("Failed to serialize data record. Error %s", e.getMessage()));
                // Don't add to failed record list
                failedConvertToJson++;
                continue;
            }

            // Send it to rabbit queue
            try {
                logger.debug("Sending message: size " + message.getBytes().length);
                // The empty exchange name is RabbitMQ's default exchange, which routes by queue
                // name; PERSISTENT_TEXT_PLAIN marks the message persistent on the durable queue.
                channel.basicPublish("", queueName, MessageProperties.PERSISTENT_TEXT_PLAIN,
                        message.getBytes("UTF-8"));
            } catch (Exception e) {
                String error = "Failed to send messages to RabbitMQ queue. Error: " + e.getMessage();
                logger.error(error);
                // Add this failed record id to list
                failedRecordList.add(record);
                // Add the rest of the records to the failed record list
                iterator.forEachRemaining(failedRecordList::add);
                // Publishing stops at the first failure: with five serializable records, a failure
                // on the third throws with records three, four and five, while one and two are
                // already published.
                throw new DRQueueException("Failed to enqueue records", failedRecordList);
            }
        }
        // Counts records handed to the broker, so five records with one JSON failure return 4.
        return records.size() - failedConvertToJson;
    }

    @Override
    public Collection<Record> dequeue() throws DRQueueException  {
        Collection<Record> records = new ArrayList<>();

        // Throttle the number of records we get from queue
        for (int i=0; i<RABBITMQ_MAX_RECORDS_TO_DEQUEUE; i++) {
            // Get a message from rabbit queue
            GetResponse response;
            try {
                // autoAck is the inverse of enableDequeueAckRecord, a flag this class reads but
                // does not declare: when the flag is off the broker treats the message as
                // acknowledged on delivery, when on it stays unacknowledged until ackRecords
                // confirms it.
                response = channel.basicGet(queueName, !enableDequeueAckRecord);
            } catch (Exception e) {
                String error = "Failed to receive messages from RabbitMQ queue. Error: " + e.getMessage();
                logger.error(error);
                // The exception carries the records already read in this call, which are already
                // registered as pending.
                throw new DRQueueException(error, records);
            }

            // quit when we don't have any messages in queue
            if (response == null) {
                break;
            }

            try {
                byte[] body = response.getBody();
                logger.debug("Got a message from queue of size: " + body.length);
                String jsonStr = new String(body, StandardCharsets.UTF_8);

                // Convert Json back to Java Record
                Record record = Record.fromJson(jsonStr);
                records.add(record);

                // Set the envelope so we can identify this record by it's delivery tag when it gets ack
                addPendingRecord(record.getId(), response.getEnvelope());
            } catch (DRCommonException e) {
                // Could be a bad record from queue so log details and continue
                logger.error("Failed to de-serialized dequeued record: " + e.getMessage());
            }
        }

        return records;
    }

    @Override
    public void ackRecords(Collection<String> recordIdList) throws DRQueueException {
        // With ack disabled, messages were acknowledged at dequeue time, so there is nothing to
        // confirm.
        if (!enableDequeueAckRecord) { return; }

        // Confirm the ack to RabbitMQ
        List<String> failedRecordIdList = new ArrayList<>();
        Iterator<String> iterator = recordIdList.iterator();
        while(iterator.hasNext()) {
            String recordId = iterator.next();
            try {
                // Ids with no stored envelope, such as unknown ids or ones already acknowledged
                // and removed, are skipped without error.
                Envelope envelope = (Envelope) recordsPendingAck.get(recordId);
                if (envelope != null) {
                    // multiple=false acknowledges only this delivery tag, not every earlier
                    // unacknowledged one on the channel.
                    channel.basicAck(envelope.getDeliveryTag(), false);
                    logger.debug("Confirm ack for: " + recordId);
                    // We got a confirmed so remove this from our map
                    recordsPendingAck.remove(recordId);
                }
            } catch (Exception e) {
                // Add this record id to the failed list so it can be retried
                failedRecordIdList.add(recordId);
                // Add the rest of record ids to the failed record list
                iterator.forEachRemaining(failedRecordIdList::add);
                // Ids acknowledged before the failure are already removed from the pending map;
                // the exception lists the failing id and all ids after it.
                throw new DRQueueException(failedRecordIdList, "Failed to send ack");
            }
        }
    }

    @Override
    public void open() throws DRCommonException {
        // Loads and checks config on every open, so queueUrl, queueName and the TLS fields are set
        // before the factory uses them.
        verifyConfig();

        ConnectionFactory factory = new ConnectionFactory();
        try {
            logger.info("Connecting to " + queueUrl + " with " + "queueName '" + queueName + "'");
            // setUri takes host, port, credentials and virtual host from the AMQP URI; a malformed
            // URI raises URISyntaxException, rethrown below as DRCommonException.
            factory.setUri(queueUrl);
            if (enableSSL) {
                // A fresh random id is passed for each SSL context built.
                String sslContextId = UUID.randomUUID().toString();
                factory.useSslProtocol(
                        SSLContextBuilder.buildContextFromCertificates(
                                sslContextId,
                                SSLCaCertificatePath,
                                SSLCertificatePath,
                                SSLKeyfilePath,
                                SSLTlsVersion));
                // Makes the TLS handshake also check the server host name against its certificate.
                factory.enableHostnameVerification();
            }

            // Get a connection to the RabbitMQ server.
            connection = factory.newConnection();

            // Get a channel.
            channel = connection.createChannel();

            boolean durable = true;
            // Declaring succeeds when the queue is absent or already exists with these settings:
            // durable, not exclusive, not auto-delete, no arguments; an existing queue with other
            // settings makes the call fail.
            channel.queueDeclare(queueName, durable, false, false, null);

            // Ensure we only deliver one record at a time to this consumer so we can send acks as we go
            channel.basicQos(1);
        } catch (IOException | TimeoutException | URISyntaxException | NoSuchAlgorithmException | KeyManagementException e) {
            // Appends the cause's message with a leading space, or nothing when it is null.
            String exceptionError = (e.getMessage() != null) ? ' ' + e.getMessage() : "";
            String error = "Error initializing RabbitMQ Spooler with queueUrl '" + queueUrl + "'" + " and queueName '" + queueName + "'." + exceptionError;
            logger.error(error);
            logger.debug("\nDetails: " + Arrays.toString(e.getStackTrace()));
            throw new DRCommonException(error);
        }
        logger.info("Connection to " + queueUrl + " with " + "queueName '" + queueName + "' successful");
        logger.info("Enable ack dequeue: " + enableDequeueAckRecord);
    }

    @Override
    public void close()  {
        try {
            // Close the channel first, then the connection
            if (channel != null && channel.isOpen()) {
                logger.info("Closing channel for queue: '"+queueName+";");
                channel.close();
                // Nulling the fields lets a later close call skip them.
                channel = null;
            }
            if (connection != null && connection.isOpen()) {
                logger.info("Closing connection to: '"+queueUrl+";");
                connection.close();
                connection = null;
            }
        } catch (TimeoutException e) {
            logger.warn("RabbitMQ connection closed with timeout error: " + e.getMessage());
        } catch (IOException e) {
            logger.warn("RabbitMQ connection closed with error: " + e.getMessage());
        }
    }

    @Override
    public boolean needsRetry()  {
        // Always reports that failed operations should be retried.
        return true;
    }

}
