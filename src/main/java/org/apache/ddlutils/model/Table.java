package org.apache.ddlutils.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.ddlutils.model.trigger.ExistingTrigger;
import org.apache.ddlutils.model.trigger.NonExistingTrigger;

/**
 * A table with its columns in order and the objects that belong to it. Names of indexes, foreign
 * keys, check constraints, views and triggers are looked up ignoring case.
 */
public class Table {
    private String name;
    private String schema;
    private String classId;
    private String parentClassId;
    private String abstractClassesChildren;
    private String tempType;
    private boolean rowIdTable;
    private String primaryKeyName;
    private PartitioningInfo partitioningInfo;
    private final List<Column> columns = new ArrayList<>();
    private final List<Index> indices = new ArrayList<>();
    private final List<ForeignKey> foreignKeys = new ArrayList<>();
    private final List<CheckConstraint> checkConstraints = new ArrayList<>();
    private final List<ViewDdl> viewDdls = new ArrayList<>();
    private final List<ExistingTrigger> triggers = new ArrayList<>();
    private final List<NonExistingTrigger> dropTriggers = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getParentClassId() {
        return parentClassId;
    }

    public void setParentClassId(String parentClassId) {
        this.parentClassId = parentClassId;
    }

    public String getAbstractClassesChildren() {
        return abstractClassesChildren;
    }

    public void setAbstractClassesChildren(String abstractClassesChildren) {
        this.abstractClassesChildren = abstractClassesChildren;
    }

    public String getTempType() {
        return tempType;
    }

    public void setTempType(String tempType) {
        this.tempType = tempType;
    }

    /** True when the rows of the table are identified by ROWID rather than by an ID column. */
    public Boolean isRowIdTable() {
        return rowIdTable;
    }

    public void setRowIdTable(boolean rowIdTable) {
        this.rowIdTable = rowIdTable;
    }

    /** The name of the primary key constraint, when known (read from the database). */
    public String getPrimaryKeyName() {
        return primaryKeyName;
    }

    public void setPrimaryKeyName(String primaryKeyName) {
        this.primaryKeyName = primaryKeyName;
    }

    public PartitioningInfo getPartitioningInfo() {
        return partitioningInfo;
    }

    public void setPartitioningInfo(PartitioningInfo partitioningInfo) {
        this.partitioningInfo = partitioningInfo;
    }

    // --- columns ---

    public int getColumnCount() {
        return columns.size();
    }

    public Column getColumn(int idx) {
        return columns.get(idx);
    }

    public Column[] getColumns() {
        return columns.toArray(new Column[0]);
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    public void addColumn(int idx, Column column) {
        columns.add(idx, column);
    }

    public void addColumns(Collection<Column> newColumns) {
        columns.addAll(newColumns);
    }

    public void removeColumn(Column column) {
        columns.remove(column);
    }

    public void removeAllColumns() {
        columns.clear();
    }

    /** The position of the column in this table, or -1. */
    public int getColumnIndex(Column column) {
        return columns.indexOf(column);
    }

    /** Finds a column by name, ignoring case. */
    public Column findColumn(String columnName) {
        return findColumn(columnName, false);
    }

    public Column findColumn(String columnName, boolean caseSensitive) {
        for (Column column : columns) {
            if (caseSensitive ? column.getName().equals(columnName) : column.getName().equalsIgnoreCase(columnName)) {
                return column;
            }
        }
        return null;
    }

    /** The primary key columns in column order. */
    public Column[] getPrimaryKeyColumns() {
        return columns.stream().filter(Column::isPrimaryKey).toArray(Column[]::new);
    }

    public boolean hasPrimaryKey() {
        return columns.stream().anyMatch(Column::isPrimaryKey);
    }

    // --- indexes ---

    public Index getIndex(int idx) {
        return indices.get(idx);
    }

    public Index[] getIndices() {
        return indices.toArray(new Index[0]);
    }

    /**
     * Adds the index. Index columns given by name only are joined to the column of this table
     * with that name (quotes stripped); expressions keep no column.
     */
    public void addIndex(Index index) {
        for (IndexColumn indexColumn : index.getColumns()) {
            if (indexColumn.getColumn() == null && indexColumn.getName() != null) {
                indexColumn.setColumn(findColumn(indexColumn.getName().replace("\"", "")));
            }
        }
        indices.add(index);
    }

    public void removeIndex(Index index) {
        indices.remove(index);
    }

    public Index findIndex(String indexName) {
        return indices.stream().filter(index -> index.getName().equalsIgnoreCase(indexName)).findFirst().orElse(null);
    }

    /** True when an index of this table starts with the given column (quotes and case ignored). */
    public boolean isExistsIndexWithColumn(String columnName) {
        String wanted = columnName.replace("\"", "");
        return indices.stream().anyMatch(index -> index.getColumnCount() > 0
                && index.getColumn(0).getName().replace("\"", "").equalsIgnoreCase(wanted));
    }

    // --- foreign keys ---

    public ForeignKey[] getForeignKeys() {
        return foreignKeys.toArray(new ForeignKey[0]);
    }

    public void addForeignKey(ForeignKey foreignKey) {
        foreignKeys.add(foreignKey);
    }

    public void removeForeignKey(ForeignKey foreignKey) {
        foreignKeys.remove(foreignKey);
    }

    public ForeignKey findForeignKey(String foreignKeyName) {
        return foreignKeys.stream().filter(fk -> fk.getName().equalsIgnoreCase(foreignKeyName)).findFirst().orElse(null);
    }

    // --- check constraints ---

    public CheckConstraint[] getCheckConstraints() {
        return checkConstraints.toArray(new CheckConstraint[0]);
    }

    public void addCheckConstraint(CheckConstraint checkConstraint) {
        checkConstraints.add(checkConstraint);
    }

    public void removeCheckConstraint(CheckConstraint checkConstraint) {
        checkConstraints.remove(checkConstraint);
    }

    public CheckConstraint findCheckConstraint(String constraintName) {
        return checkConstraints.stream().filter(c -> c.getName().equalsIgnoreCase(constraintName)).findFirst().orElse(null);
    }

    // --- views ---

    public ViewDdl[] getViewDdls() {
        return viewDdls.toArray(new ViewDdl[0]);
    }

    public void addViewDdl(ViewDdl viewDdl) {
        viewDdls.add(viewDdl);
    }

    public void removeViewDdl(ViewDdl viewDdl) {
        viewDdls.remove(viewDdl);
    }

    public ViewDdl findViewDdl(String viewName) {
        return viewDdls.stream().filter(v -> v.getName().equalsIgnoreCase(viewName)).findFirst().orElse(null);
    }

    // --- logging triggers ---

    /** The triggers the table has (live model) or must have (desired model). */
    public ExistingTrigger[] getTriggers() {
        return triggers.toArray(new ExistingTrigger[0]);
    }

    public void addTrigger(ExistingTrigger trigger) {
        triggers.add(trigger);
    }

    public void removeTrigger(ExistingTrigger trigger) {
        triggers.remove(trigger);
    }

    public ExistingTrigger findTrigger(String triggerName) {
        return triggers.stream().filter(t -> t.getName().equalsIgnoreCase(triggerName)).findFirst().orElse(null);
    }

    /** The triggers the table must not have (desired model). */
    public NonExistingTrigger[] getDropTriggers() {
        return dropTriggers.toArray(new NonExistingTrigger[0]);
    }

    public void addDropTrigger(NonExistingTrigger trigger) {
        dropTriggers.add(trigger);
    }
}
