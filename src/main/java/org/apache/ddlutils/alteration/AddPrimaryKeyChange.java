/*
 * A table change that marks the given columns of a model table as primary-key columns when
 * applied. The columns are looked up by name in that model.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * Adds a primary key to a table that has none.
 */
public class AddPrimaryKeyChange extends TableChangeImplBase implements IPrimaryKeyChange {
    private final Column[] primaryKeyColumns;

    public AddPrimaryKeyChange(Table table, Column[] primaryKeyColumns) {
        super(table);
        this.primaryKeyColumns = primaryKeyColumns;
    }

    public Column[] getPrimaryKeyColumns() {
        return primaryKeyColumns;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        for (Column column : primaryKeyColumns) {
            // Each listed column must exist in the model table, since the lookup result is used
            // directly.
            findColumn(table, column.getName(), caseSensitive).setPrimaryKey(true);
        }
    }
}
