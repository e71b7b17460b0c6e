/*
 * A DRHttpException subtype holding only its message text.
 */
package com.dorralin.mlops.common.exceptions;

public class InvalidContentException extends DRHttpException {
    public InvalidContentException(String message) {
        super(message);
    }
}
