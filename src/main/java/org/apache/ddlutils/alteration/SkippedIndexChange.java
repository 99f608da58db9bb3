package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;

/**
 * An index that is not created but reported as skipped.
 */
public class SkippedIndexChange extends TableChangeImplBase implements IIndexChange {
    private final Index newIndex;

    public SkippedIndexChange(Table table, Index newIndex) {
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

    /** A skipped index leaves the model as it is. */
    @Override
    public void apply(Database model, boolean caseSensitive) {
    }
}
