/*
 * Checked root of every exception shown here, directly or through DRHttpException.
 */
package com.dorralin.mlops.common.exceptions;

public class DRCommonException extends Exception {
    public DRCommonException(String message) {
        super(message);
    }
}
