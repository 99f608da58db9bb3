package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.CloneHelper;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;

/**
 * Adds an index to a table.
 */
public class AddIndexChange extends TableChangeImplBase implements IIndexChange {
    private final Index newIndex;

    public AddIndexChange(Table table, Index newIndex) {
        super(table);
        this.newIndex = newIndex;
    }

    public Index getNewIndex() {
        return newIndex;
    }

    @Override
    public Index getIndex() {
        return newIndex;
    }

    /** Puts a copy of the index in place of any index of the same name. */
    @Override
    public void apply(Database model, boolean caseSensitive) {
        addIndex(findChangedTable(model, caseSensitive), newIndex);
    }

    static void addIndex(Table table, Index index) {
        Index old = table.findIndex(index.getName());
        if (old != null) {
            table.removeIndex(old);
        }
        table.addIndex(new CloneHelper().clone(index, table));
    }
}
