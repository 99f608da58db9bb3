/*
 * Holds the check constraint to drop and, in apply, removes the constraint of the same name from
 * the matching table of the passed model.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * Base of the changes that drop a check constraint.
 */
public abstract class RemoveCheckConstraintChangeBase extends TableChangeImplBase implements ICheckConstraintChange {
    private final CheckConstraint removeCheckConstraint;

    protected RemoveCheckConstraintChangeBase(Table table, CheckConstraint removeCheckConstraint) {
        super(table);
        this.removeCheckConstraint = removeCheckConstraint;
    }

    public CheckConstraint getRemoveCheckConstraint() {
        return removeCheckConstraint;
    }

    @Override
    public CheckConstraint getConstraint() {
        return removeCheckConstraint;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        // The constraint is looked up by name only, without the caseSensitive flag used to find
        // the table.
        table.removeCheckConstraint(table.findCheckConstraint(removeCheckConstraint.getName()));
    }
}
