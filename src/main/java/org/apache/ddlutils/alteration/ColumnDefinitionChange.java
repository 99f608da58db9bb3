package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * Changes the definition (type, size, scale, NOT NULL, default, auto-increment) of a column.
 */
public class ColumnDefinitionChange extends TableChangeImplBase implements IColumnChange {
    private final Column changedColumn;
    private final Column newColumn;

    /**
     * @param changedColumn the column as it is (live model)
     * @param newColumn     the column as it must be (desired model)
     */
    public ColumnDefinitionChange(Table table, Column changedColumn, Column newColumn) {
        super(table);
        this.changedColumn = changedColumn;
        this.newColumn = newColumn;
    }

    public Column getNewColumn() {
        return newColumn;
    }

    @Override
    public Column getColumn() {
        return newColumn;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        Column column = findColumn(findChangedTable(model, caseSensitive), changedColumn.getName(), caseSensitive);
        column.setTypeCode(newColumn.getTypeCode());
        column.setSize(newColumn.getSize());
        column.setScale(newColumn.getScale());
        column.setRequired(newColumn.isRequired());
        column.setDefaultValue(newColumn.getDefaultValue());
        column.setAutoIncrement(newColumn.isAutoIncrement());
        column.setAutoIncrementSeq(newColumn.getAutoIncrementSeq());
    }
}
