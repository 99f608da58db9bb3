/*
 * Builds small in-memory models for tests. Each factory creates one model object, sets the given
 * fields and returns it. index, foreignKey and check also attach the new object to the table
 * passed in, so tests can keep changing it afterwards. Columns get a class id only through
 * table(), and foreignKey looks up its local column in the table, so columns must be added before
 * keys are made. kinds reduces a change list to one string that a single assertEquals can compare.
 */
package org.apache.ddlutils;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.apache.ddlutils.model.NonUniqueIndex;
import org.apache.ddlutils.model.Reference;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.TypeIndex;
import org.apache.ddlutils.model.UniqueIndex;

/**
 * Models built in code for the tests of the comparator, the builder and the pck filter.
 */
public final class Models {
    private Models() {
    }

    public static Database database(Table... tables) {
        Database database = new Database("test");
        database.addTables(List.of(tables));
        return database;
    }

    /** A table; a name Z#&lt;id&gt; gives the class id, which its columns get too. */
    public static Table table(String name, Column... columns) {
        Table table = new Table();
        table.setName(name);
        // Z#ACCOUNT gives the class id ACCOUNT; a name without the Z# prefix gives null.
        table.setClassId(name.startsWith("Z#") ? name.substring(2) : null);
        for (Column column : columns) {
            // Each column takes the table's class id before it is added, so all columns of one
            // table carry the same id.
            column.setClassId(table.getClassId());
            table.addColumn(column);
        }
        return table;
    }

    public static Column column(String name, int typeCode, String size, boolean required) {
        Column column = new Column();
        column.setName(name);
        column.setTypeCode(typeCode);
        column.setSize(size);
        column.setRequired(required);
        return column;
    }

    /**
     * Changes the column in place and returns it, so it can wrap a column(...) call inline.
     */
    public static Column pk(Column column) {
        column.setPrimaryKey(true);
        return column;
    }

    /** An index of the table on columns or expressions; a Z#IX_ name makes it a system index. */
    public static Index index(Table table, String name, boolean unique, String... columns) {
        Index index = unique ? new UniqueIndex() : new NonUniqueIndex();
        index.setName(name);
        index.setTypeIndex(TypeIndex.fromName(name));
        for (int idx = 0; idx < columns.length; idx++) {
            IndexColumn column = new IndexColumn(columns[idx]);
            // Positions start at 1: columns a and b become positions 1 and 2.
            column.setOrdinalPosition(idx + 1);
            index.addColumn(column);
        }
        table.addIndex(index);
        return index;
    }

    public static ForeignKey foreignKey(Table table, String name, String column, String foreignTable, String foreignColumn) {
        ForeignKey foreignKey = new ForeignKey();
        foreignKey.setName(name);
        foreignKey.setForeignTableName(foreignTable);
        Reference reference = new Reference();
        // Only the local side is an object. The foreign table and column are given by name, so
        // they need not be in the model.
        reference.setLocalColumn(table.findColumn(column));
        reference.setForeignColumnName(foreignColumn);
        foreignKey.addReference(reference);
        table.addForeignKey(foreignKey);
        return foreignKey;
    }

    public static CheckConstraint check(Table table, String name, String condition) {
        CheckConstraint check = new CheckConstraint();
        check.setName(name);
        check.setCondition(condition);
        table.addCheckConstraint(check);
        return check;
    }

    /** The simple class names of the changes without "Change", in order, separated by blanks. */
    public static String kinds(List<?> changes) {
        // AddSysIndexChange becomes AddSysIndex, and an empty list gives an empty string.
        return changes.stream().map(change -> change.getClass().getSimpleName().replace("Change", "")).collect(Collectors.joining(" "));
    }
}
