/*
 * Thrown by MappedConfig.getStringValue when a key holds no value.
 */
package com.dorralin.mlops.common.exceptions;

public class DRVarNotFound extends DRCommonException {
    public DRVarNotFound(String message) {
        super(message);
    }
}
