package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.Table;

/**
 * A change to a check constraint.
 */
public interface ICheckConstraintChange extends TableChange {
    Table getTable();

    CheckConstraint getConstraint();
}
