package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;

/**
 * Base of the table changes.
 */
public abstract class TableChangeImplBase implements TableChange {
    private final Table table;

    protected TableChangeImplBase(Table table) {
        this.table = table;
    }

    public Table getTable() {
        return table;
    }

    @Override
    public Table getChangedTable() {
        return table;
    }

    /** The class id of the changed table, or null when the change has no table. */
    public String getClassId() {
        return table == null ? null : table.getClassId();
    }

    /** The column of the table with that name, matched as asked and else ignoring case, or null. */
    protected static Column findColumn(Table table, String name, boolean caseSensitive) {
        Column found = table.findColumn(name, caseSensitive);
        return found != null ? found : table.findColumn(name);
    }
}
