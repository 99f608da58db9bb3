package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Database;

/**
 * The CREATE statement of a table that is collected as DDL text rather than executed
 * (temporary tables).
 */
public class CreateDDLChange implements ModelChange {
    private final String tableName;
    private final String createTableSql;

    public CreateDDLChange(String tableName, String createTableSql) {
        this.tableName = tableName;
        this.createTableSql = createTableSql;
    }

    public String getTableName() {
        return tableName;
    }

    public String getCreateTableSql() {
        return createTableSql;
    }

    /** The table is not created, so the model stays as it is. */
    @Override
    public void apply(Database model, boolean caseSensitive) {
    }
}
