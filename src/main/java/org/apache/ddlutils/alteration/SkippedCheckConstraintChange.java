package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * A check constraint that is not created but reported as skipped.
 */
public class SkippedCheckConstraintChange extends TableChangeImplBase implements ICheckConstraintChange {
    private final CheckConstraint newCheckConstraint;

    public SkippedCheckConstraintChange(Table table, CheckConstraint newCheckConstraint) {
        super(table);
        this.newCheckConstraint = newCheckConstraint;
    }

    public CheckConstraint getNewCheckConstraint() {
        return newCheckConstraint;
    }

    @Override
    public CheckConstraint getConstraint() {
        return newCheckConstraint;
    }

    /** A skipped constraint leaves the model as it is. */
    @Override
    public void apply(Database model, boolean caseSensitive) {
    }
}
