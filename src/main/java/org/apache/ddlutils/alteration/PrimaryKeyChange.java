/*
 * Records the column names of a table's new primary key; apply rewrites the model table so those
 * named columns, and no others, are flagged as key columns.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * Replaces the primary key of a table by one on the named columns.
 */
public class PrimaryKeyChange extends TableChangeImplBase implements IPrimaryKeyChange {
    private final String[] newPrimaryKeyColumns;

    public PrimaryKeyChange(Table table, String[] newPrimaryKeyColumns) {
        super(table);
        this.newPrimaryKeyColumns = newPrimaryKeyColumns;
    }

    public String[] getNewPrimaryKeyColumns() {
        return newPrimaryKeyColumns;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        // Clearing every column first drops those outside the new key: changing (A,B) to (B,C)
        // leaves A unflagged and B and C flagged.
        for (Column column : table.getColumns()) {
            column.setPrimaryKey(false);
        }
        for (String columnName : newPrimaryKeyColumns) {
            findColumn(table, columnName, caseSensitive).setPrimaryKey(true);
        }
        table.setPrimaryKeyName(null);
    }
}
