package org.apache.ddlutils.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A database model: the tables of one schema, in the order they were added.
 */
public class Database {
    private final String name;
    private final List<Table> tables = new ArrayList<>();

    public Database() {
        this(null);
    }

    public Database(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Table[] getTables() {
        return tables.toArray(new Table[0]);
    }

    public int getTableCount() {
        return tables.size();
    }

    public void addTable(Table table) {
        tables.add(table);
    }

    public void addTables(Collection<Table> newTables) {
        tables.addAll(newTables);
    }

    public void removeTable(Table table) {
        tables.remove(table);
    }

    /** Finds a table by name, ignoring case. */
    public Table findTable(String tableName) {
        return findTable(tableName, false);
    }

    public Table findTable(String tableName, boolean caseSensitive) {
        for (Table table : tables) {
            if (caseSensitive ? table.getName().equals(tableName) : table.getName().equalsIgnoreCase(tableName)) {
                return table;
            }
        }
        return null;
    }

    /** Finds the table of a class by its class id. */
    public Table findTableClassName(String classId) {
        for (Table table : tables) {
            if (classId != null && classId.equalsIgnoreCase(table.getClassId())) {
                return table;
            }
        }
        return null;
    }
}
