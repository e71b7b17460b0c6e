/*
 * Lists the record formats; fromString matches names ignoring case, so "json" gives JSON, and
 * throws DRInvalidValue for anything else, null included.
 */
package com.dorralin.mlops.common.enums;

import com.dorralin.mlops.common.exceptions.DRInvalidValue;

public enum DataFormat {
    JSON, BYTE_ARRAY;

    public static DataFormat fromString(String format) throws DRInvalidValue {
        for (DataFormat dataFormat : values()) {
            if (dataFormat.name().equalsIgnoreCase(format)) {
                return dataFormat;
            }
        }
        throw new DRInvalidValue("Unsupported data format: '" + format + "'");
    }
}
