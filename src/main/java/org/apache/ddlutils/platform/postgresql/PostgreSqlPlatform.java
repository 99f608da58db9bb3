/*
 * Configures the PostgreSQL platform when it is constructed. Each JDBC type code is mapped to a
 * PostgreSQL column type in the platform info, and then a generic SQL builder and the PostgreSQL
 * model reader are installed, both bound to this instance. A separate static helper goes the other
 * way and maps PL/Plus type names to JDBC type codes.
 */
package org.apache.ddlutils.platform.postgresql;

import java.sql.Types;

import org.apache.ddlutils.PlatformInfo;
import org.apache.ddlutils.platform.PlatformImplBase;
import org.apache.ddlutils.platform.SqlBuilder;

/**
 * The PostgreSQL platform: the native types and a default builder and reader, which the versioned
 * platforms replace.
 */
public class PostgreSqlPlatform extends PlatformImplBase {

    public PostgreSqlPlatform() {
        PlatformInfo info = getPlatformInfo();
        // Several JDBC codes share one native type: BIT and BOOLEAN both become BOOLEAN, and
        // TINYINT widens to SMALLINT because PostgreSQL has no one-byte integer. Reading such a
        // column back therefore yields the shared type, not the original code.
        info.addNativeTypeMapping(Types.BIT, "BOOLEAN");
        info.addNativeTypeMapping(Types.BOOLEAN, "BOOLEAN");
        info.addNativeTypeMapping(Types.TINYINT, "SMALLINT");
        info.addNativeTypeMapping(Types.SMALLINT, "SMALLINT");
        info.addNativeTypeMapping(Types.INTEGER, "INTEGER");
        info.addNativeTypeMapping(Types.BIGINT, "BIGINT");
        info.addNativeTypeMapping(Types.REAL, "REAL");
        // FLOAT and DOUBLE both map to DOUBLE PRECISION, while REAL stays single precision.
        info.addNativeTypeMapping(Types.FLOAT, "DOUBLE PRECISION");
        info.addNativeTypeMapping(Types.DOUBLE, "DOUBLE PRECISION");
        info.addNativeTypeMapping(Types.NUMERIC, "NUMERIC");
        info.addNativeTypeMapping(Types.DECIMAL, "NUMERIC");
        info.addNativeTypeMapping(Types.CHAR, "CHAR");
        info.addNativeTypeMapping(Types.VARCHAR, "VARCHAR");
        info.addNativeTypeMapping(Types.LONGVARCHAR, "TEXT");
        info.addNativeTypeMapping(Types.CLOB, "TEXT");
        info.addNativeTypeMapping(Types.DATE, "DATE");
        info.addNativeTypeMapping(Types.TIME, "TIME");
        info.addNativeTypeMapping(Types.TIMESTAMP, "TIMESTAMP");
        // All four binary and blob codes become BYTEA, so their length or kind is not kept in the
        // column type.
        info.addNativeTypeMapping(Types.BINARY, "BYTEA");
        info.addNativeTypeMapping(Types.VARBINARY, "BYTEA");
        info.addNativeTypeMapping(Types.LONGVARBINARY, "BYTEA");
        info.addNativeTypeMapping(Types.BLOB, "BYTEA");
        setSqlBuilder(new SqlBuilder(this));
        setModelReader(new PostgreSqlModelReader(this));
    }

    /**
     * The JDBC type of a PL/Plus type: NUMBER and long_version are numeric, DATE is a timestamp when
     * it has time, everything else is a string.
     */
    public static int getPlPlusToSqlTypes(String plPlusType, boolean hasTime) {
        // Names are compared ignoring case, so "number" and "LONG_VERSION" also give NUMERIC. A
        // null type matches none of the checks and falls through to VARCHAR.
        if ("NUMBER".equalsIgnoreCase(plPlusType) || "long_version".equalsIgnoreCase(plPlusType)) {
            return Types.NUMERIC;
        }
        if ("DATE".equalsIgnoreCase(plPlusType)) {
            // hasTime only matters for DATE, which becomes TIMESTAMP when true and DATE when
            // false.
            return hasTime ? Types.TIMESTAMP : Types.DATE;
        }
        return Types.VARCHAR;
    }
}
