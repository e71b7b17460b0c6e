/*
 * Spooler kinds; OutputChannelFactory.create maps each to a RecordSpooler class.
 */
package com.dorralin.mlops.common.enums;

public enum SpoolerType {
    STDOUT, NONE, FILESYSTEM, PUBSUB, SQS, KAFKA, RABBITMQ
}
