package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Column;

/**
 * A change to a column.
 */
public interface IColumnChange extends TableChange {
    /** The column the change is about (for additions and definition changes, the new column). */
    Column getColumn();
}
