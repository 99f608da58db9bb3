/*
 * Removes from the passed model the table that matches the one held by this change, found via the
 * inherited table lookup.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * Removes a table.
 */
public class RemoveTableChange extends TableChangeImplBase {
    public RemoveTableChange(Table table) {
        super(table);
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        model.removeTable(findChangedTable(model, caseSensitive));
    }
}
