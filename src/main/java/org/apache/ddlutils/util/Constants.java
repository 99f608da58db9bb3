package org.apache.ddlutils.util;

/**
 * This class provides different constants for DDLUtils.
 *
 */
public final class Constants {

    /** String used to separate lines **/
    public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

    /**
     * Prevents instantiation.
     */
    private Constants() {
        // Do nothing
    }

}
