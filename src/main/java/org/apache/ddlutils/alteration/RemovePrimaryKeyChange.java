/*
 * Holds the columns of a table's primary key and, in apply, unflags those columns in the passed
 * model's table and clears the key name.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * Drops the primary key of a table.
 */
public class RemovePrimaryKeyChange extends TableChangeImplBase implements IPrimaryKeyChange {
    private final Column[] primaryKeyColumns;

    public RemovePrimaryKeyChange(Table table, Column[] primaryKeyColumns) {
        super(table);
        this.primaryKeyColumns = primaryKeyColumns;
    }

    public Column[] getPrimaryKeyColumns() {
        return primaryKeyColumns;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        // Only the listed columns, matched by name, are unflagged; any other key column in the
        // model keeps its flag.
        for (Column column : primaryKeyColumns) {
            findColumn(table, column.getName(), caseSensitive).setPrimaryKey(false);
        }
        table.setPrimaryKeyName(null);
    }
}
