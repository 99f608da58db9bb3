package org.apache.ddlutils.platform.postgresql;

/**
 * The platform implementation for PostgreSQL 15
 *
 */
public class PostgreSql15Platform extends PostgreSql12Platform {

    public static final String DATABASENAME = "ru.fentetec.platform.dbi.checker.services.ddlutils.PostgreSql15";

    /**
     * Creates a new platform instance.
     */
    public PostgreSql15Platform() {
        // The parent constructor installs the PostgreSQL 12 builder and reader first. The
        // delimiter settings made there carry over.
        super();
        setSqlBuilder(new PostgreSql15Builder(this));
        setModelReader(new PostgreSql15ModelReader(this));
    }
}
