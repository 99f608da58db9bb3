package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.CloneHelper;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * Adds a column to a table, between the given neighbours (null at either end).
 */
public class AddColumnChange extends TableChangeImplBase implements IColumnChange {
    private final Column newColumn;
    private final Column previousColumn;
    private final Column nextColumn;

    public AddColumnChange(Table table, Column newColumn, Column previousColumn, Column nextColumn) {
        super(table);
        this.newColumn = newColumn;
        this.previousColumn = previousColumn;
        this.nextColumn = nextColumn;
    }

    public Column getNewColumn() {
        return newColumn;
    }

    @Override
    public Column getColumn() {
        return newColumn;
    }

    public Column getNextColumn() {
        return nextColumn;
    }

    /** Inserts a copy of the column after its previous column, else before its next one, else at the end. */
    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        Column previous = previousColumn == null ? null : findColumn(table, previousColumn.getName(), caseSensitive);
        Column next = nextColumn == null ? null : findColumn(table, nextColumn.getName(), caseSensitive);
        int idx = table.getColumnCount();
        if (previous != null) {
            idx = table.getColumnIndex(previous) + 1;
        } else if (next != null) {
            idx = table.getColumnIndex(next);
        }
        table.addColumn(idx, new CloneHelper().clone(newColumn));
    }
}
