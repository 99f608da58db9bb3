package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Table;

/**
 * A change to one table.
 */
public interface TableChange extends ModelChange {
    /** The table the change was made for; the platform finds the model table by its name. */
    Table getChangedTable();
}
