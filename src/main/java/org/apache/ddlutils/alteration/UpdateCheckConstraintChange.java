package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.Table;

/**
 * Drops a check constraint whose condition changed; an AddCheckConstraintChange creates it anew.
 */
public class UpdateCheckConstraintChange extends RemoveCheckConstraintChange {
    public UpdateCheckConstraintChange(Table table, CheckConstraint removeCheckConstraint) {
        super(table, removeCheckConstraint);
    }
}
