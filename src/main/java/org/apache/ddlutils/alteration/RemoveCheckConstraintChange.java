/*
 * Drops a check constraint; storing the constraint and removing it from the model are left to its
 * base class.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.Table;

/**
 * Drops a check constraint of a table.
 */
public class RemoveCheckConstraintChange extends RemoveCheckConstraintChangeBase {
    public RemoveCheckConstraintChange(Table table, CheckConstraint removeCheckConstraint) {
        super(table, removeCheckConstraint);
    }
}
