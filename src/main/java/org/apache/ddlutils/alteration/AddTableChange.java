package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.CloneHelper;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * Adds a table.
 */
public class AddTableChange implements ModelChange {
    private final Table newTable;

    public AddTableChange(Table newTable) {
        this.newTable = newTable;
    }

    public Table getNewTable() {
        return newTable;
    }

    /** Adds a copy of the new table, so that later changes to the model leave the desired table alone. */
    @Override
    public void apply(Database model, boolean caseSensitive) {
        model.addTable(new CloneHelper().clone(newTable, model));
    }
}
