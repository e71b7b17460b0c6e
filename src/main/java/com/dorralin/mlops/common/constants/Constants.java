/*
 * Holds a fixed library version string, returned unchanged by a static getter.
 */
package com.dorralin.mlops.common.constants;

public final class Constants {
    private static final String MLOPS_VERSION = "8.0.6";

    public static String getVersion() { return MLOPS_VERSION; }
}
