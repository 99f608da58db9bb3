package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.CloneHelper;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * Creates the partitions of a partitioned table as its partitioning info says.
 */
public class CreateTablePartitionsChange extends TableChangeImplBase {
    public CreateTablePartitionsChange(Table table) {
        super(table);
    }

    /** The model table gets (a copy of) the partitioning info. */
    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        table.setPartitioningInfo(new CloneHelper().clone(getTable().getPartitioningInfo(), table));
    }
}
