/*
 * Holds a column to drop; apply finds the column of the same name in the passed model's table and
 * removes it.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * Removes a column from a table.
 */
public class RemoveColumnChange extends TableChangeImplBase implements IColumnChange {
    private final Column column;

    public RemoveColumnChange(Table table, Column column) {
        super(table);
        this.column = column;
    }

    @Override
    public Column getColumn() {
        return column;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        // The name lookup honours caseSensitive, so the held column object itself need not belong
        // to the model.
        table.removeColumn(findColumn(table, column.getName(), caseSensitive));
    }
}
