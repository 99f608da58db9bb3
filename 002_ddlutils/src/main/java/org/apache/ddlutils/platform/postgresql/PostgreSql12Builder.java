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
     * Gives the existing column the type, nullability and default of the new definition, converting
     * the stored values to the new type.
     */
    public void recreateColumn(Table table, Column column, boolean endStatement) {
        String name = getColumnName(column.getName());
        String type = getSqlType(column);
        String defaultValue = getDefault(column);
        print("ALTER TABLE " + getTableName(table) + " ALTER COLUMN " + name + " TYPE " + type + " USING " + name + "::" + type
                + ", ALTER COLUMN " + name + (column.isRequired() ? " SET" : " DROP") + " NOT NULL"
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
