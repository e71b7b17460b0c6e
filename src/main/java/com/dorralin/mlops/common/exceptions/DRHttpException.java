/*
 * Base of four HTTP error kinds; every HttpClient method declares it.
 */
package com.dorralin.mlops.common.exceptions;

public class DRHttpException extends DRCommonException {
    public DRHttpException(String message) {
        super(message);
    }
}
