package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Table;

/**
 * A change to the primary key of a table.
 */
public interface IPrimaryKeyChange extends TableChange {
    Table getTable();
}
