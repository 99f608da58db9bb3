package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;

/**
 * Drops an index whose definition changed; an AddIndexChange creates it anew.
 */
public class UpdateIndexChange extends RemoveIndexChange {
    public UpdateIndexChange(Table table, Index index) {
        super(table, index);
    }
}
