package org.apache.ddlutils.model;

import java.util.ArrayList;

import org.apache.ddlutils.model.trigger.ExistingTrigger;
import org.apache.ddlutils.model.trigger.NonExistingTrigger;

/**
 * Deep copies of model objects. A copy shares no mutable object with its source, so changes
 * applied to it leave the source as it was; references to tables and columns point into the copy.
 */
public class CloneHelper {

    public Database clone(Database source) {
        Database result = new Database(source.getName());
        Table[] sourceTables = source.getTables();
        for (Table table : sourceTables) {
            result.addTable(cloneWithoutForeignKeys(table));
        }
        // Foreign keys last, so that they can point at any table of the copy.
        Table[] copies = result.getTables();
        for (int idx = 0; idx < sourceTables.length; idx++) {
            for (ForeignKey foreignKey : sourceTables[idx].getForeignKeys()) {
                copies[idx].addForeignKey(clone(foreignKey, copies[idx], result));
            }
        }
        return result;
    }

    /**
     * Copies a table that is to be added to the model: its foreign keys point at the tables of
     * that model (or at the copy itself) by name.
     */
    public Table clone(Table source, Database model) {
        Table copy = cloneWithoutForeignKeys(source);
        for (ForeignKey foreignKey : source.getForeignKeys()) {
            copy.addForeignKey(clone(foreignKey, copy, model));
        }
        return copy;
    }

    public Column clone(Column source) {
        Column copy = new Column();
        copy.setName(source.getName());
        copy.setTypeCode(source.getTypeCode());
        copy.setSize(source.getSize());
        copy.setScale(source.getScale());
        copy.setRequired(source.isRequired());
        copy.setDefaultValue(source.getDefaultValue());
        copy.setPrimaryKey(source.isPrimaryKey());
        copy.setAutoIncrement(source.isAutoIncrement());
        copy.setAutoIncrementSeq(source.getAutoIncrementSeq());
        copy.setClassId(source.getClassId());
        copy.setColumnQual(source.getColumnQual());
        copy.setTypesNestedStructures(new ArrayList<>(source.getTypesNestedStructures()));
        return copy;
    }

    /** Copies an index for the given table; its columns point at that table's columns. */
    public Index clone(Index source, Table table) {
        Index copy = source.isUnique() ? new UniqueIndex() : new NonUniqueIndex();
        copy.setName(source.getName());
        copy.setTypeIndex(source.getTypeIndex());
        copy.setNullsNotDistinc(source.isNullsNotDistinct());
        copy.getProperties().getValues().putAll(source.getProperties().getValues());
        for (IndexColumn column : source.getColumns()) {
            IndexColumn columnCopy = new IndexColumn(column.getName());
            columnCopy.setOrdinalPosition(column.getOrdinalPosition());
            columnCopy.setDescending(column.isDescending());
            columnCopy.getProperties().getValues().putAll(column.getProperties().getValues());
            if (column.getColumn() != null) {
                columnCopy.setColumn(findColumn(table, column.getColumn().getName()));
            }
            copy.addColumn(columnCopy);
        }
        return copy;
    }

    /** Copies a foreign key of the given table; the referenced table is looked up in the model. */
    public ForeignKey clone(ForeignKey source, Table table, Database model) {
        ForeignKey copy = new ForeignKey();
        copy.setName(source.getName());
        copy.setNotValid(source.isNotValid());
        String foreignTableName = source.getForeignTableName();
        Table foreignTable = table.getName().equals(foreignTableName) ? table : findTable(model, foreignTableName);
        copy.setForeignTableName(foreignTableName);
        copy.setForeignTable(foreignTable);
        for (Reference reference : source.getReferences()) {
            Reference referenceCopy = new Reference();
            referenceCopy.setLocalColumnName(reference.getLocalColumnName());
            referenceCopy.setLocalColumn(findColumn(table, reference.getLocalColumnName()));
            referenceCopy.setForeignColumnName(reference.getForeignColumnName());
            copy.addReference(referenceCopy);
        }
        return copy;
    }

    public CheckConstraint clone(CheckConstraint source) {
        CheckConstraint copy = new CheckConstraint();
        copy.setName(source.getName());
        copy.setCondition(source.getCondition());
        copy.setNotValid(source.isNotValid());
        return copy;
    }

    /** Copies the partitioning info for the given table; its column is that table's column. */
    public PartitioningInfo clone(PartitioningInfo source, Table table) {
        Column column = source.getColumn() == null ? null : findColumn(table, source.getColumn().getName());
        return new PartitioningInfo(source.getType(), column, source.hasDefaultPart(),
                source.getValues() == null ? null : new ArrayList<>(source.getValues()));
    }

    /** The table of that name, matched exactly or else ignoring case (live names may be folded). */
    private static Table findTable(Database model, String name) {
        Table table = model.findTable(name, true);
        return table != null || name == null ? table : model.findTable(name);
    }

    /** The column of that name, matched exactly or else ignoring case (live names may be folded). */
    private static Column findColumn(Table table, String name) {
        Column column = table.findColumn(name, true);
        return column != null || name == null ? column : table.findColumn(name);
    }

    private Table cloneWithoutForeignKeys(Table source) {
        Table copy = new Table();
        copy.setName(source.getName());
        copy.setSchema(source.getSchema());
        copy.setClassId(source.getClassId());
        copy.setParentClassId(source.getParentClassId());
        copy.setAbstractClassesChildren(source.getAbstractClassesChildren());
        copy.setTempType(source.getTempType());
        copy.setRowIdTable(source.isRowIdTable());
        copy.setPrimaryKeyName(source.getPrimaryKeyName());
        for (Column column : source.getColumns()) {
            copy.addColumn(clone(column));
        }
        for (Index index : source.getIndices()) {
            copy.addIndex(clone(index, copy));
        }
        for (CheckConstraint checkConstraint : source.getCheckConstraints()) {
            copy.addCheckConstraint(clone(checkConstraint));
        }
        // Views and triggers cannot be changed, so the copy shares them.
        for (ViewDdl viewDdl : source.getViewDdls()) {
            copy.addViewDdl(viewDdl);
        }
        for (ExistingTrigger trigger : source.getTriggers()) {
            copy.addTrigger(trigger);
        }
        for (NonExistingTrigger trigger : source.getDropTriggers()) {
            copy.addDropTrigger(trigger);
        }
        if (source.getPartitioningInfo() != null) {
            copy.setPartitioningInfo(clone(source.getPartitioningInfo(), copy));
        }
        return copy;
    }
}
