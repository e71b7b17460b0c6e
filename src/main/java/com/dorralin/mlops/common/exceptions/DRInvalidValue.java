/*
 * Thrown by MappedConfig and DataFormat when conversion, parsing or URL checks fail.
 */
package com.dorralin.mlops.common.exceptions;

public class DRInvalidValue extends DRCommonException {
    public DRInvalidValue(String message) {
        super(message);
    }
}
