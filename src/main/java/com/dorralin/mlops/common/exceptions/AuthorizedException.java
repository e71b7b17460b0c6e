/*
 * An HTTP error kind with only a message; a DRHttpException subtype.
 */
package com.dorralin.mlops.common.exceptions;

public class AuthorizedException extends DRHttpException {
    public AuthorizedException(String message) {
        super(message);
    }
}
