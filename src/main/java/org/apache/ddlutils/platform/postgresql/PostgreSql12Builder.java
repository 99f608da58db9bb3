package org.apache.ddlutils.platform.postgresql;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.platform.SqlBuilder;

/**
 * The SQL builder for PostgreSQL 12: column definitions are changed in place, the primary key is
 * dropped by its constraint name.
 */
public class PostgreSql12Builder extends SqlBuilder {

    public PostgreSql12Builder(Platform platform) {
        super(platform);
    }

    /**
     * Gives the column of the table the type, nullability and default of the new definition. The
     * values are cast explicitly only when the type changes, so a shorter length still fails on
     * longer values instead of cutting them.
     */
    public void recreateColumn(Table table, Column column, boolean endStatement) {
        String name = getColumnName(column.getName());
        String type = getSqlType(column);
        Column current = table.findColumn(column.getName());
        String defaultValue = getDefault(column);
        print("ALTER TABLE " + getTableName(table) + " ALTER COLUMN " + name + " TYPE " + type
                + (current != null && current.getTypeCode() != column.getTypeCode() ? " USING " + name + "::" + type : "")
                + ", ALTER COLUMN " + name + (column.isRequired() || column.isPrimaryKey() ? " SET" : " DROP") + " NOT NULL"
                + ", ALTER COLUMN " + name + (defaultValue == null ? " DROP DEFAULT" : " SET DEFAULT " + defaultValue));
        if (endStatement) {
            printEndOfStatement();
        }
    }

    /** Sets NOT NULL on the column. */
    public void recreateColumnNotNull(Table table, Column column, boolean endStatement) {
        print("ALTER TABLE " + getTableName(table) + " ALTER COLUMN " + getColumnName(column.getName()) + " SET NOT NULL");
        if (endStatement) {
            printEndOfStatement();
        }
    }

    /** Drops the primary key constraint, named as read from the database or as PostgreSQL names it by default. */
    public void dropPrimaryKey(Table table) {
        String name = table.getPrimaryKeyName() != null ? table.getPrimaryKeyName() : table.getName() + "_pkey";
        print("ALTER TABLE " + getTableName(table) + " DROP CONSTRAINT \"" + name.replace("\"", "\"\"") + "\"");
        printEndOfStatement();
    }
}
