package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;

/**
 * An index whose creation is stored as a postponed action of the given group and type instead of
 * being executed now; an earlier pending action for it is deleted first when needRemove.
 */
public class PostponedAddIndexChange extends TableChangeImplBase implements IIndexChange {
    private final Index newIndex;
    private final boolean needRemove;
    private final String actionGroupName;
    private final String actionTypeName;

    public PostponedAddIndexChange(Table table, Index newIndex, boolean needRemove, String actionGroupName, String actionTypeName) {
        super(table);
        this.newIndex = newIndex;
        this.needRemove = needRemove;
        this.actionGroupName = actionGroupName;
        this.actionTypeName = actionTypeName;
    }

    public Index getNewIndex() {
        return newIndex;
    }

    @Override
    public Index getIndex() {
        return newIndex;
    }

    public boolean isNeedRemove() {
        return needRemove;
    }

    public String getActionGroupName() {
        return actionGroupName;
    }

    public String getActionTypeName() {
        return actionTypeName;
    }

    /** Puts a copy of the index in place of any index of the same name. */
    @Override
    public void apply(Database model, boolean caseSensitive) {
        AddIndexChange.addIndex(findChangedTable(model, caseSensitive), newIndex);
    }
}
