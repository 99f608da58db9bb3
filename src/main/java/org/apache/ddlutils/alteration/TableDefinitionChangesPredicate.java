package org.apache.ddlutils.alteration;

import java.util.List;

import org.apache.ddlutils.model.Table;

/**
 * Decides which changes of a table's definition (columns, primary key) a platform can carry out
 * by altering the table in place.
 */
public interface TableDefinitionChangesPredicate {
    /**
     * @param intermediateTable the table as it is before the changes
     * @param changes           the changes of that table
     * @return whether every change can be made
     */
    boolean areSupported(Table intermediateTable, List<TableChange> changes);
}
