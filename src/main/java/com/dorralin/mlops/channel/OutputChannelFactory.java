/*
 * Builds the RecordSpooler for a spooler type from the shared config and opens it before returning
 * it as an IOutputChannel of records.
 */
package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRUnsupportedType;
import com.dorralin.mlops.common.spooler.FilesystemSpooler;
import com.dorralin.mlops.common.spooler.NoneSpooler;
import com.dorralin.mlops.common.spooler.RecordSpooler;
import com.dorralin.mlops.common.spooler.SQSSpooler;
import com.dorralin.mlops.common.spooler.StdoutSpooler;
import com.dorralin.mlops.common.spooler.kafka.KafkaSpooler;
import com.dorralin.mlops.common.spooler.pubsub.PubSubSpooler;
import com.dorralin.mlops.common.spooler.rabbitmq.RabbitMQSpooler;
import com.dorralin.mlops.common.records.Record;

public class OutputChannelFactory {

    /**
     * Creates the spooler of the given type and opens it.
     */
    public static IOutputChannel<Record> create(MappedConfig config, SpoolerType spoolerType) throws DRCommonException {
        RecordSpooler spooler;
        // All seven SpoolerType values have a branch; default throws DRUnsupportedType only for a
        // value added to the enum without a branch here, and a null type throws
        // NullPointerException at the switch.
        switch (spoolerType) {
            case STDOUT:
                // Every spooler constructor receives the same config object.
                spooler = new StdoutSpooler(config);
                break;
            case NONE:
                spooler = new NoneSpooler(config);
                break;
            case FILESYSTEM:
                spooler = new FilesystemSpooler(config);
                break;
            case PUBSUB:
                spooler = new PubSubSpooler(config);
                break;
            case SQS:
                spooler = new SQSSpooler(config);
                break;
            case KAFKA:
                spooler = new KafkaSpooler(config);
                break;
            case RABBITMQ:
                spooler = new RabbitMQSpooler(config);
                break;
            default:
                throw new DRUnsupportedType("Spooler type " + spoolerType + " is not supported");
        }
        // If open() throws, the exception leaves create and the spooler is not returned, so this
        // method never hands out an unopened channel.
        spooler.open();
        return spooler;
    }
}
