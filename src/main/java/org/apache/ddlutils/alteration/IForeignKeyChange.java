package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Table;

/**
 * A change to a foreign key.
 */
public interface IForeignKeyChange extends TableChange {
    Table getTable();

    ForeignKey getForeignKey();
}
