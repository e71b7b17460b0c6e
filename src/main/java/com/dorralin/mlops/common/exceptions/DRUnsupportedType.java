/*
 * Thrown by OutputChannelFactory.create for a spooler type without a branch.
 */
package com.dorralin.mlops.common.exceptions;

public class DRUnsupportedType extends DRCommonException {
    public DRUnsupportedType(String message) {
        super(message);
    }
}
