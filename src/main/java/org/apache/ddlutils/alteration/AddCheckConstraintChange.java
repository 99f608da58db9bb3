/*
 * A table change that holds a desired check constraint and, when applied, puts a copy of it into
 * the model table of the same name. The platform applies each change to the current model as it
 * builds that change's SQL, which keeps the model in step with the script.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.CloneHelper;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * Adds a check constraint to a table.
 */
public class AddCheckConstraintChange extends TableChangeImplBase implements ICheckConstraintChange {
    private final CheckConstraint newCheckConstraint;

    public AddCheckConstraintChange(Table table, CheckConstraint newCheckConstraint) {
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

    /** Puts a copy of the constraint in place of any constraint of the same name. */
    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        // Removing a constraint of the same name first means that an update or a repeated apply
        // leaves one such constraint, not two.
        CheckConstraint old = table.findCheckConstraint(newCheckConstraint.getName());
        if (old != null) {
            table.removeCheckConstraint(old);
        }
        // Storing a copy keeps the model from sharing the desired model's object, so later changes
        // to the model leave the desired constraint alone.
        table.addCheckConstraint(new CloneHelper().clone(newCheckConstraint));
    }
}
