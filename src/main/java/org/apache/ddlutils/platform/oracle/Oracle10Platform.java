package org.apache.ddlutils.platform.oracle;

import org.apache.ddlutils.platform.JdbcModelReader;
import org.apache.ddlutils.platform.PlatformImplBase;
import org.apache.ddlutils.platform.SqlBuilder;

/**
 * The Oracle 10 platform: its models are read over JDBC; deployment to Oracle is refused by the
 * deployers, so it builds no Oracle SQL.
 */
public class Oracle10Platform extends PlatformImplBase {
    public static final String DATABASENAME = "Oracle10";

    public Oracle10Platform() {
        setSqlBuilder(new SqlBuilder(this));
        setModelReader(new JdbcModelReader(this));
    }
}
