package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * A column restriction (e.g. NOT NULL) that is not executed now but stored as a postponed action
 * of the given group and type; an earlier pending action for it is deleted first when needRemove.
 */
public class PostponedColumnChange extends TableChangeImplBase implements IColumnChange {
    private final Column column;
    private final boolean needRemove;
    private final String actionGroupName;
    private final String actionTypeName;

    public PostponedColumnChange(Table table, Column column, boolean needRemove, String actionGroupName, String actionTypeName) {
        super(table);
        this.column = column;
        this.needRemove = needRemove;
        this.actionGroupName = actionGroupName;
        this.actionTypeName = actionTypeName;
    }

    /** The column as it must be (desired model). */
    @Override
    public Column getColumn() {
        return column;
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

    /** The model column gets the NOT NULL setting of the desired column. */
    @Override
    public void apply(Database model, boolean caseSensitive) {
        findColumn(findChangedTable(model, caseSensitive), column.getName(), caseSensitive).setRequired(column.isRequired());
    }
}
