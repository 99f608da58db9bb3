package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;

/**
 * A change to an index.
 */
public interface IIndexChange extends TableChange {
    Table getTable();

    Index getIndex();
}
