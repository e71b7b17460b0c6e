/*
 * Carries only a message; callers may catch it as DRCommonException.
 */
package com.dorralin.mlops.common.exceptions;

public class DRApiException extends DRCommonException {
    public DRApiException(String message) {
        super(message);
    }
}
