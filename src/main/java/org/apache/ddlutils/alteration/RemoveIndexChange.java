/*
 * Holds an index to drop; apply removes the index with the same name from the matching table of
 * the passed model.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;

/**
 * Drops an index of a table.
 */
public class RemoveIndexChange extends TableChangeImplBase implements IIndexChange {
    private final Index index;

    public RemoveIndexChange(Table table, Index index) {
        super(table);
        this.index = index;
    }

    @Override
    public Index getIndex() {
        return index;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        // Only the name selects the index; caseSensitive affects the table lookup alone here.
        table.removeIndex(table.findIndex(index.getName()));
    }
}
