package org.apache.ddlutils.platform;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.ddlutils.Platform;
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
 * Reads the model of named tables of one schema from a live database. This base reads tables, columns,
 * primary keys, foreign keys and indexes through the JDBC DatabaseMetaData; platform readers override
 * {@link #readTables} with their catalogs.
 */
public class JdbcModelReader {
    /** Prefix of the tables of classes: the rest of the name is the class id. */
    private static final String CLASS_TABLE_PREFIX = "Z#";

    /**
     * Creates a model reader.
     *
     * @param platform The platform this reader belongs to
     */
    public JdbcModelReader(Platform platform) {
    }

    /**
     * Reads the tables with the given names from the schema; names that do not exist are left out.
     */
    public Database getDatabase(Connection con, String schema, Set<String> tableNames) throws SQLException {
        Database database = new Database(schema);

        for (Table table : readTables(new DatabaseMetaDataWrapper(con.getMetaData(), schema), tableNames)) {
            String name = table.getName();

            table.setSchema(schema);
            table.setClassId(name.startsWith(CLASS_TABLE_PREFIX) ? name.substring(CLASS_TABLE_PREFIX.length()) : null);
            // a table identified by ROWID has the id column ROWID instead of ID
            table.setRowIdTable(table.findColumn("ROWID", false) != null);
            database.addTable(table);
        }
        return database;
    }

    /**
     * Reads the named tables in name order.
     */
    protected Collection<Table> readTables(DatabaseMetaDataWrapper metaData, Set<String> tableNames) throws SQLException {
        List<Table> tables = new ArrayList<>();

        for (String tableName : new TreeSet<>(tableNames)) {
            Table table = readTable(metaData, tableName);

            if (table != null) {
                tables.add(table);
            }
        }
        return tables;
    }

    /**
     * Reads one table, or null when the schema has no table of this name.
     */
    protected Table readTable(DatabaseMetaDataWrapper metaData, String tableName) throws SQLException {
        DatabaseMetaData md = metaData.getMetaData();
        String schema = metaData.getSchema();
        Table table = new Table();
        ResultSet rs = null;

        table.setName(tableName);
        try {
            rs = md.getTables(null, metaData.escape(schema), metaData.escape(tableName), new String[] {"TABLE"});
            if (!rs.next()) {
                return null;
            }
        } finally {
            closeResultSet(rs);
        }
        try {
            rs = md.getColumns(null, metaData.escape(schema), metaData.escape(tableName), null);
            while (rs.next()) {
                Column column = new Column();
                int size = rs.getInt("COLUMN_SIZE");
                String defaultValue = rs.getString("COLUMN_DEF");

                column.setName(rs.getString("COLUMN_NAME"));
                column.setTypeCode(rs.getInt("DATA_TYPE"));
                column.setSize(rs.wasNull() ? null : String.valueOf(size));
                column.setScale(rs.getInt("DECIMAL_DIGITS"));
                column.setRequired(rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls);
                column.setDefaultValue(defaultValue == null ? null : defaultValue.trim());
                column.setAutoIncrement("YES".equals(rs.getString("IS_AUTOINCREMENT")));
                table.addColumn(column);
            }
        } finally {
            closeResultSet(rs);
        }

        String primaryKeyName = null;

        try {
            rs = md.getPrimaryKeys(null, schema, tableName);
            while (rs.next()) {
                table.findColumn(rs.getString("COLUMN_NAME"), true).setPrimaryKey(true);
                primaryKeyName = rs.getString("PK_NAME");
            }
        } finally {
            closeResultSet(rs);
        }
        table.setPrimaryKeyName(primaryKeyName);

        Map<String, ForeignKey> foreignKeys = new LinkedHashMap<>();

        try {
            rs = md.getImportedKeys(null, schema, tableName);
            while (rs.next()) {
                ForeignKey foreignKey = foreignKeys.get(rs.getString("FK_NAME"));

                if (foreignKey == null) {
                    foreignKey = new ForeignKey();
                    foreignKey.setName(rs.getString("FK_NAME"));
                    foreignKey.setForeignTableName(rs.getString("PKTABLE_NAME"));
                    foreignKeys.put(foreignKey.getName(), foreignKey);
                }
                foreignKey.addReference(newReference(table, rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME")));
            }
        } finally {
            closeResultSet(rs);
        }
        foreignKeys.values().forEach(table::addForeignKey);

        Map<String, Index> indices = new LinkedHashMap<>();

        try {
            rs = md.getIndexInfo(null, schema, tableName, false, false);
            while (rs.next()) {
                String indexName = rs.getString("INDEX_NAME");

                if (rs.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic || indexName == null
                        || indexName.equals(primaryKeyName)) {
                    continue;
                }
                boolean unique = !rs.getBoolean("NON_UNIQUE");
                Index index = indices.computeIfAbsent(indexName, name -> newIndex(name, unique));

                addIndexColumn(table, index, rs.getString("COLUMN_NAME"), "D".equals(rs.getString("ASC_OR_DESC")));
            }
        } finally {
            closeResultSet(rs);
        }
        indices.values().forEach(table::addIndex);
        return table;
    }

    /**
     * Creates an index of this name; an index named Z#IX_... is a system index.
     */
    protected Index newIndex(String name, boolean unique) {
        Index index = unique ? new UniqueIndex() : new NonUniqueIndex();

        index.setName(name);
        index.setTypeIndex(TypeIndex.fromName(name));
        return index;
    }

    /**
     * Appends a column of an index: a column of the table, or else an expression.
     */
    protected void addIndexColumn(Table table, Index index, String name, boolean descending) {
        Column column = table.findColumn(name, true);
        IndexColumn indexColumn = column == null ? new IndexColumn(name) : new IndexColumn(column);

        indexColumn.setOrdinalPosition(index.getColumnCount() + 1);
        indexColumn.setDescending(descending);
        index.addColumn(indexColumn);
    }

    /**
     * Creates the reference from a column of the table to a column of the foreign table.
     */
    protected Reference newReference(Table table, String localColumnName, String foreignColumnName) {
        Reference reference = new Reference();

        reference.setLocalColumn(table.findColumn(localColumnName, true));
        reference.setForeignColumnName(foreignColumnName);
        return reference;
    }

    /**
     * Closes a result set and its statement, ignoring errors.
     */
    protected void closeResultSet(ResultSet resultSet) {
        if (resultSet == null) {
            return;
        }
        try {
            Statement statement = resultSet.getStatement();

            resultSet.close();
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            // nothing to release any more
        }
    }
}
