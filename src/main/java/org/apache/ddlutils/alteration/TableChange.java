package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * A change to one table.
 */
public interface TableChange extends ModelChange {
    /** The table the change was made for; the platform finds the model table by its name. */
    Table getChangedTable();

    /**
     * The table of the given model with the name of the changed table, or null. Names are matched
     * as asked, and else ignoring case: live names come back folded by the database.
     */
    default Table findChangedTable(Database model, boolean caseSensitive) {
        Table table = getChangedTable();
        if (table == null) {
            return null;
        }
        Table found = model.findTable(table.getName(), caseSensitive);
        return found != null ? found : model.findTable(table.getName());
    }
}
