package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;

/**
 * Adds a system index (one the deployer creates itself, see TypeIndex.SYS).
 */
public class AddSysIndexChange extends AddIndexChange {
    public AddSysIndexChange(Table table, Index newIndex) {
        super(table, newIndex);
    }
}
