/*
 * The two SQS queue kinds: standard and FIFO.
 */
package com.dorralin.mlops.common.enums;

public enum SQSQueueType {
    STANDARD, FIFO
}
