package org.apache.ddlutils.model;

import java.sql.JDBCType;

/**
 * Maps JDBC type codes to their names.
 */
public final class TypeMap {
    private TypeMap() {
    }

    /** The JDBC name of a {@link java.sql.Types} code, e.g. VARCHAR; null for an unknown code. */
    public static String getJdbcTypeName(int typeCode) {
        try {
            return JDBCType.valueOf(typeCode).getName();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
