/*
 * A DRHttpException subtype that adds nothing beyond its message.
 */
package com.dorralin.mlops.common.exceptions;

public class DRMLOpsConnectionException extends DRHttpException {
    public DRMLOpsConnectionException(String message) {
        super(message);
    }
}
