package org.apache.ddlutils.platform.postgresql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.platform.DatabaseMetaDataWrapper;
import org.apache.ddlutils.platform.JdbcModelReader;

/**
 * Reads tables, columns, primary keys and foreign keys of a PostgreSQL schema from the system catalogs,
 * all requested tables with one query per kind.
 */
public class PostgreSqlModelReader extends JdbcModelReader {
    /** Condition on pg_namespace n and pg_class c: the schema and the requested table names. */
    protected static final String OF_TABLES = " n.nspname = ? AND c.relname = ANY(?)";
    /** Joins the pg_namespace n of the pg_class c. */
    protected static final String JOIN_NAMESPACE = " JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace";

    private static final String SELECT_COLUMNS = "SELECT c.relname, a.attname, t.typname, t.typcategory, a.atttypmod,"
            + " a.attnotnull, a.attidentity <> '' AS isidentity, pg_catalog.pg_get_expr(d.adbin, d.adrelid) AS def,"
            // the sequence of a nextval default, or else the one of an identity column
            + " (SELECT s.relname FROM pg_catalog.pg_depend dp JOIN pg_catalog.pg_class s ON s.oid = dp.refobjid"
            + " WHERE dp.classid = 'pg_catalog.pg_attrdef'::regclass AND dp.objid = d.oid AND s.relkind = 'S'"
            + " UNION ALL SELECT s.relname FROM pg_catalog.pg_depend dp JOIN pg_catalog.pg_class s ON s.oid = dp.objid"
            + " WHERE dp.refclassid = 'pg_catalog.pg_class'::regclass AND dp.refobjid = a.attrelid"
            + " AND dp.refobjsubid = a.attnum AND dp.deptype = 'i' AND s.relkind = 'S' LIMIT 1) AS seq"
            + " FROM pg_catalog.pg_attribute a JOIN pg_catalog.pg_class c ON c.oid = a.attrelid" + JOIN_NAMESPACE
            + " JOIN pg_catalog.pg_type t ON t.oid = a.atttypid"
            + " LEFT JOIN pg_catalog.pg_attrdef d ON d.adrelid = a.attrelid AND d.adnum = a.attnum"
            + " WHERE c.relkind IN ('r', 'p') AND a.attnum > 0 AND NOT a.attisdropped AND" + OF_TABLES
            + " ORDER BY c.relname, a.attnum";

    private static final String SELECT_KEYS = "SELECT c.relname, con.conname, con.contype, con.convalidated,"
            + " fc.relname AS ftable, la.attname AS lcol, fa.attname AS fcol"
            + " FROM pg_catalog.pg_constraint con JOIN pg_catalog.pg_class c ON c.oid = con.conrelid" + JOIN_NAMESPACE
            + " LEFT JOIN pg_catalog.pg_class fc ON fc.oid = con.confrelid"
            + " CROSS JOIN LATERAL unnest(con.conkey, con.confkey) WITH ORDINALITY k(lnum, fnum, ord)"
            + " JOIN pg_catalog.pg_attribute la ON la.attrelid = con.conrelid AND la.attnum = k.lnum"
            + " LEFT JOIN pg_catalog.pg_attribute fa ON fa.attrelid = con.confrelid AND fa.attnum = k.fnum"
            // constraints cloned onto a table for the partitions of a referenced table have a parent
            + " WHERE con.contype IN ('p', 'f') AND con.conparentid = 0 AND" + OF_TABLES
            + " ORDER BY c.relname, con.conname, k.ord";

    /** java.sql.Types of the PostgreSQL types by pg_type.typname; others are OTHER, arrays ARRAY. */
    private static final Map<String, Integer> TYPE_CODES = Map.ofEntries(Map.entry("int2", Types.SMALLINT),
            Map.entry("int4", Types.INTEGER), Map.entry("int8", Types.BIGINT), Map.entry("numeric", Types.NUMERIC),
            Map.entry("float4", Types.REAL), Map.entry("float8", Types.DOUBLE), Map.entry("varchar", Types.VARCHAR),
            Map.entry("bpchar", Types.CHAR), Map.entry("text", Types.LONGVARCHAR), Map.entry("bool", Types.BOOLEAN),
            Map.entry("date", Types.DATE), Map.entry("timestamp", Types.TIMESTAMP),
            Map.entry("timestamptz", Types.TIMESTAMP_WITH_TIMEZONE), Map.entry("time", Types.TIME),
            Map.entry("timetz", Types.TIME_WITH_TIMEZONE), Map.entry("bytea", Types.LONGVARBINARY));

    public PostgreSqlModelReader(Platform platform) {
        super(platform);
    }

    /**
     * A row of a catalog query about one of the requested tables.
     */
    @FunctionalInterface
    protected interface RowReader {
        void read(ResultSet resultSet) throws SQLException;
    }

    /**
     * A row of a catalog query with the table it is about.
     */
    @FunctionalInterface
    protected interface TableRowReader {
        void read(Table table, ResultSet resultSet) throws SQLException;
    }

    @Override
    protected Collection<Table> readTables(DatabaseMetaDataWrapper metaData, Set<String> tableNames) throws SQLException {
        return readTableMap(metaData, tableNames).values();
    }

    /**
     * Reads the tables with their columns and keys, by name in name order.
     */
    protected Map<String, Table> readTableMap(DatabaseMetaDataWrapper metaData, Set<String> tableNames) throws SQLException {
        Map<String, Table> tables = new LinkedHashMap<>();
        Map<String, ForeignKey> foreignKeys = new HashMap<>();

        readRows(metaData, SELECT_COLUMNS, tableNames, rs -> {
            Table table = tables.computeIfAbsent(rs.getString("relname"), name -> {
                Table newTable = new Table();

                newTable.setName(name);
                return newTable;
            });
            table.addColumn(readColumn(rs));
        });
        readTableRows(metaData, SELECT_KEYS, tableNames, tables, (table, rs) -> {
            String name = rs.getString("conname");

            if ("p".equals(rs.getString("contype"))) {
                table.findColumn(rs.getString("lcol"), true).setPrimaryKey(true);
                table.setPrimaryKeyName(name);
                return;
            }
            ForeignKey foreignKey = foreignKeys.get(table.getName() + '\n' + name);

            if (foreignKey == null) {
                foreignKey = new ForeignKey();
                foreignKey.setName(name);
                foreignKey.setForeignTableName(rs.getString("ftable"));
                foreignKey.setNotValid(!rs.getBoolean("convalidated"));
                foreignKeys.put(table.getName() + '\n' + name, foreignKey);
                table.addForeignKey(foreignKey);
            }
            foreignKey.addReference(newReference(table, rs.getString("lcol"), rs.getString("fcol")));
        });
        return tables;
    }

    /**
     * Runs a catalog query whose two parameters are the schema and the array of table names, and hands
     * each row to the reader.
     */
    protected void readRows(DatabaseMetaDataWrapper metaData, String sql, Set<String> tableNames, RowReader reader)
            throws SQLException {
        ResultSet rs = null;

        try {
            rs = metaData.query(sql, metaData.getSchema(), tableNames.toArray(new String[0]));
            while (rs.next()) {
                reader.read(rs);
            }
        } finally {
            closeResultSet(rs);
        }
    }

    /**
     * Like readRows, handing each row to the reader with the table its relname names; rows of
     * relations that were not read as tables are left out.
     */
    protected void readTableRows(DatabaseMetaDataWrapper metaData, String sql, Set<String> tableNames, Map<String, Table> tables,
            TableRowReader reader) throws SQLException {
        readRows(metaData, sql, tableNames, rs -> {
            Table table = tables.get(rs.getString("relname"));

            if (table != null) {
                reader.read(table, rs);
            }
        });
    }

    private Column readColumn(ResultSet rs) throws SQLException {
        Column column = new Column();
        String typeName = rs.getString("typname");
        int typeModifier = rs.getInt("atttypmod");
        String defaultValue = rs.getString("def");
        Integer typeCode = TYPE_CODES.get(typeName);

        column.setName(rs.getString("attname"));
        column.setTypeCode(typeCode != null ? typeCode : "A".equals(rs.getString("typcategory")) ? Types.ARRAY : Types.OTHER);
        column.setRequired(rs.getBoolean("attnotnull"));
        if (typeModifier >= 0) {
            switch (typeName) {
                case "numeric":
                    column.setSize(String.valueOf(((typeModifier - 4) >> 16) & 0xffff));
                    column.setScale((typeModifier - 4) & 0xffff);
                    break;
                case "varchar":
                case "bpchar":
                    column.setSize(String.valueOf(typeModifier - 4));
                    break;
                case "timestamp":
                case "timestamptz":
                case "time":
                case "timetz":
                    column.setSize(String.valueOf(typeModifier));
                    break;
                default:
            }
        }
        if (rs.getBoolean("isidentity") || defaultValue != null && defaultValue.startsWith("nextval(")) {
            column.setAutoIncrement(true);
            column.setAutoIncrementSeq(rs.getString("seq"));
        } else {
            column.setDefaultValue(defaultValue);
        }
        return column;
    }
}
