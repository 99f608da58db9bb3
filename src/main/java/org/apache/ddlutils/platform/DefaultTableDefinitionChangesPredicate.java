package org.apache.ddlutils.platform;

import java.util.List;

import org.apache.ddlutils.alteration.AddColumnChange;
import org.apache.ddlutils.alteration.AddPrimaryKeyChange;
import org.apache.ddlutils.alteration.RemoveColumnChange;
import org.apache.ddlutils.alteration.RemovePrimaryKeyChange;
import org.apache.ddlutils.alteration.TableChange;
import org.apache.ddlutils.alteration.TableDefinitionChangesPredicate;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;

/**
 * Accepts the changes plain ALTER TABLE statements can make; platforms narrow or widen this by
 * overriding {@link #isSupported(Table, TableChange)}.
 */
public class DefaultTableDefinitionChangesPredicate implements TableDefinitionChangesPredicate {

    @Override
    public boolean areSupported(Table intermediateTable, List<TableChange> changes) {
        return changes.stream().allMatch(change -> isSupported(intermediateTable, change));
    }

    /**
     * A column appended at the end that is not NOT NULL without a default, a removed column, and
     * an added or removed primary key.
     */
    protected boolean isSupported(Table intermediateTable, TableChange change) {
        if (change instanceof AddColumnChange) {
            Column column = ((AddColumnChange) change).getNewColumn();

            return ((AddColumnChange) change).getNextColumn() == null
                    && (!column.isRequired() || column.getDefaultValue() != null || column.isAutoIncrement());
        }
        return change instanceof RemoveColumnChange || change instanceof AddPrimaryKeyChange
                || change instanceof RemovePrimaryKeyChange;
    }
}
