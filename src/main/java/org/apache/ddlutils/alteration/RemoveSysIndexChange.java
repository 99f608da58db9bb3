package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;

/**
 * Drops a system index (one the deployer creates itself, see TypeIndex.SYS).
 */
public class RemoveSysIndexChange extends RemoveIndexChange {
    public RemoveSysIndexChange(Table table, Index index) {
        super(table, index);
    }
}
