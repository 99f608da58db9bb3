/*
 * Reads the indexes, check constraints, dependent views, log triggers and partitioning of the
 * requested tables from the PostgreSQL system catalogs and attaches them to the tables that the
 * inherited reader has already built. readTables builds the table map first. It then runs each
 * catalog query through readTableRows, whose callback turns a row into model objects on the table
 * the row belongs to. Indexes and partitioning span several rows each, so readIndices and
 * readPartitioning gather rows until the query is done. boundValues takes partition bound text
 * apart into its literals.
 */
package org.apache.ddlutils.platform.postgresql;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexProperties;
import org.apache.ddlutils.model.PartitioningInfo;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.ViewDdl;
import org.apache.ddlutils.model.trigger.TriggerFactory;
import org.apache.ddlutils.platform.DatabaseMetaDataWrapper;

/**
 * Reads a database model from a PostgreSql 12 database: besides tables, columns and keys, the indexes
 * with their properties, check constraints, target-SQL views, log triggers and partitioning.
 */
public class PostgreSql12ModelReader extends PostgreSqlModelReader {
    /**
     * Gives one row per key column of each index, in key order. WITH ORDINALITY numbers the key
     * positions from 1, so the 0-based indoption, indclass and indcollation arrays are read at ord
     * - 1. An expression column has attnum 0, so the attribute join finds nothing and only expr
     * describes it.
     */
    private static final String SELECT_INDICES = "SELECT c.relname, ic.relname AS iname, i.indisunique, ic.reloptions,"
            + " am.amname, pg_catalog.pg_get_expr(i.indpred, i.indrelid, true) AS pred, ts.spcname,"
            + " a.attname, pg_catalog.pg_get_indexdef(i.indexrelid, k.ord::int, true) AS expr,"
            + " i.indoption[k.ord - 1] AS opt, oc.opcname, co.collname"
            + " FROM pg_catalog.pg_index i JOIN pg_catalog.pg_class c ON c.oid = i.indrelid" + JOIN_NAMESPACE
            + " JOIN pg_catalog.pg_class ic ON ic.oid = i.indexrelid JOIN pg_catalog.pg_am am ON am.oid = ic.relam"
            + " LEFT JOIN pg_catalog.pg_tablespace ts ON ts.oid = ic.reltablespace"
            + " CROSS JOIN LATERAL unnest(i.indkey::int2[]) WITH ORDINALITY k(attnum, ord)"
            + " LEFT JOIN pg_catalog.pg_attribute a ON a.attrelid = i.indrelid AND a.attnum = k.attnum AND k.attnum > 0"
            // operator class and collation only when not the default ones
            + " LEFT JOIN pg_catalog.pg_opclass oc ON oc.oid = i.indclass[k.ord - 1] AND NOT oc.opcdefault"
            + " LEFT JOIN pg_catalog.pg_collation co ON co.oid = i.indcollation[k.ord - 1]"
            + " AND co.collname <> 'default' AND co.oid <> coalesce(a.attcollation, 0)"
            // the primary key is no separate index; included (non-key) columns are left out
            + " WHERE NOT i.indisprimary AND NOT i.indisexclusion AND k.ord <= i.indnkeyatts AND" + OF_TABLES
            + " ORDER BY c.relname, ic.relname, k.ord";

    /**
     * Selects only check constraints (contype 'c'); def is the full text, such as CHECK ((qty >
     * 0)), with NOT VALID appended when the constraint is not validated.
     */
    private static final String SELECT_CHECKS = "SELECT c.relname, con.conname, con.convalidated,"
            + " pg_catalog.pg_get_constraintdef(con.oid, true) AS def"
            + " FROM pg_catalog.pg_constraint con JOIN pg_catalog.pg_class c ON c.oid = con.conrelid" + JOIN_NAMESPACE
            + " WHERE con.contype = 'c' AND" + OF_TABLES + " ORDER BY c.relname, con.conname";

    /** The vw_crit_* and vw_rpt_* views of the schema, once for each requested table they depend on. */
    private static final String SELECT_VIEWS = "SELECT DISTINCT c.relname, v.relname AS vname,"
            + " pg_catalog.pg_get_viewdef(v.oid) AS def"
            + " FROM pg_catalog.pg_class v JOIN pg_catalog.pg_rewrite r ON r.ev_class = v.oid"
            + " JOIN pg_catalog.pg_depend d ON d.classid = 'pg_catalog.pg_rewrite'::regclass AND d.objid = r.oid"
            + " AND d.refclassid = 'pg_catalog.pg_class'::regclass"
            + " JOIN pg_catalog.pg_class c ON c.oid = d.refobjid AND c.oid <> v.oid AND c.relnamespace = v.relnamespace"
            + JOIN_NAMESPACE + " WHERE v.relkind = 'v'"
            + " AND (lower(v.relname) LIKE 'vw\\_crit\\_%' OR lower(v.relname) LIKE 'vw\\_rpt\\_%') AND" + OF_TABLES
            + " ORDER BY c.relname, v.relname";

    /**
     * The underscore is escaped so that it matches only a literal underscore, and upper makes the
     * name match regardless of case; internal triggers are left out.
     */
    private static final String SELECT_LOG_TRIGGERS = "SELECT c.relname, t.tgname, t.tgtype,"
            + " pg_catalog.pg_get_triggerdef(t.oid) AS tdef, pg_catalog.pg_get_functiondef(t.tgfoid) AS fdef"
            + " FROM pg_catalog.pg_trigger t JOIN pg_catalog.pg_class c ON c.oid = t.tgrelid" + JOIN_NAMESPACE
            + " WHERE NOT t.tgisinternal AND upper(t.tgname) LIKE 'LOG\\_Z#%' AND" + OF_TABLES
            + " ORDER BY c.relname, t.tgname";

    /** A partitioned table once for each partition in the order they were created (or once with none). */
    private static final String SELECT_PARTITIONS = "SELECT c.relname, p.partstrat, a.attname,"
            + " p.partdefid <> 0 AS hasdefault, pg_catalog.pg_get_expr(pc.relpartbound, pc.oid) AS bound"
            + " FROM pg_catalog.pg_partitioned_table p JOIN pg_catalog.pg_class c ON c.oid = p.partrelid" + JOIN_NAMESPACE
            + " LEFT JOIN pg_catalog.pg_attribute a ON a.attrelid = c.oid AND a.attnum = p.partattrs[0]"
            + " LEFT JOIN pg_catalog.pg_inherits ih ON ih.inhparent = c.oid"
            + " LEFT JOIN pg_catalog.pg_class pc ON pc.oid = ih.inhrelid"
            + " WHERE" + OF_TABLES + " ORDER BY c.relname, pc.oid";

    /** Trigger events by their bit in pg_trigger.tgtype. */
    private static final Map<Integer, String> TRIGGER_EVENTS = Map.of(1 << 2, "INSERT", 1 << 3, "DELETE", 1 << 4, "UPDATE");

    /** Bits of pg_index.indoption. */
    private static final int INDOPTION_DESC = 1;
    private static final int INDOPTION_NULLS_FIRST = 2;

    /** The remainder in the bound FOR VALUES WITH (modulus m, remainder r) of a HASH partition. */
    private static final String HASH_REMAINDER = "remainder ";

    /** Partition strategies by pg_partitioned_table.partstrat. */
    private static final Map<String, String> PARTITION_TYPES = Map.of("r", "RANGE", "l", "LIST", "h", "HASH");

    /**
     * Creates a new model reader for PostgreSql 12 databases.
     *
     * @param platform The platform
     */
    public PostgreSql12ModelReader(Platform platform) {
        super(platform);
    }

    @Override
    protected Collection<Table> readTables(DatabaseMetaDataWrapper metaData, Set<String> tableNames) throws SQLException {
        Map<String, Table> tables = readTableMap(metaData, tableNames);

        readIndices(metaData, tableNames, tables);
        readTableRows(metaData, SELECT_CHECKS, tableNames, tables, (table, rs) -> {
            String condition = rs.getString("def");
            CheckConstraint checkConstraint = new CheckConstraint();

            // CHECK (<condition>)[ NOT VALID]
            if (condition.endsWith(" NOT VALID")) {
                // The suffix must go first so that the last ')' is the end of the condition. For
                // CHECK ((qty > 0)) NOT VALID the text becomes CHECK ((qty > 0)), and the text
                // between its first '(' and last ')' is (qty > 0).
                condition = condition.substring(0, condition.length() - " NOT VALID".length());
            }
            checkConstraint.setName(rs.getString("conname"));
            checkConstraint.setCondition(condition.substring(condition.indexOf('(') + 1, condition.lastIndexOf(')')));
            checkConstraint.setNotValid(!rs.getBoolean("convalidated"));
            table.addCheckConstraint(checkConstraint);
        });
        readTableRows(metaData, SELECT_VIEWS, tableNames, tables,
                (table, rs) -> table.addViewDdl(new ViewDdl(rs.getString("vname"), rs.getString("def"))));
        readTableRows(metaData, SELECT_LOG_TRIGGERS, tableNames, tables, (table, rs) -> {
            // Only the bits 4, 8 and 16 named in TRIGGER_EVENTS are tested; other bits are
            // ignored. For example, tgtype 21 = 16 + 4 + 1 gives the events UPDATE and INSERT.
            int type = rs.getInt("tgtype");
            Set<String> events = new HashSet<>();

            TRIGGER_EVENTS.forEach((bit, event) -> {
                if ((type & bit) != 0) {
                    events.add(event);
                }
            });
            table.addTrigger(TriggerFactory.createTrigger(rs.getString("tgname"), rs.getString("tdef"),
                    rs.getString("fdef"), events));
        });
        readPartitioning(metaData, tableNames, tables);
        return tables.values();
    }

    /**
     * Sets uniqueness of null values for the index; PostgreSQL 12 has no NULLS NOT DISTINCT.
     *
     * @param index The index
     * @param indexName The index name
     * @param metaData The database meta information
     */
    protected void setNullsNotDistinct(Index index, String indexName, DatabaseMetaDataWrapper metaData) {
    }

    /**
     * Relies on SELECT_INDICES ordering rows by table, index and key position, so each index is
     * created on its first row and its columns are appended in key order.
     */
    private void readIndices(DatabaseMetaDataWrapper metaData, Set<String> tableNames, Map<String, Table> tables)
            throws SQLException {
        Map<String, Index> indices = new LinkedHashMap<>();

        readTableRows(metaData, SELECT_INDICES, tableNames, tables, (table, rs) -> {
            String indexName = rs.getString("iname");
            // The key joins the table name and the index name with a newline, so that names such
            // as "ab"+"c" and "a"+"bc" cannot collide.
            Index index = indices.get(table.getName() + '\n' + indexName);

            if (index == null) {
                // Uniqueness, storage options, access method, predicate and tablespace repeat on
                // every row of an index, so they are read only on its first row.
                index = newIndex(indexName, rs.getBoolean("indisunique"));
                indices.put(table.getName() + '\n' + indexName, index);
                table.addIndex(index);

                Array options = rs.getArray("reloptions");
                IndexProperties properties = index.getProperties();

                // storage parameters, e.g. fillfactor=90
                for (Object option : options == null ? new Object[0] : (Object[]) options.getArray()) {
                    // The limit of 2 keeps any further '=' in the value; "fillfactor=90" gives
                    // fillfactor and 90.
                    String[] setting = option.toString().split("=", 2);

                    addProperty(properties, setting[0], setting[1]);
                }
                // the access method only when not the default one
                addProperty(properties, "using", "btree".equals(rs.getString("amname")) ? null : rs.getString("amname"));
                addProperty(properties, "where", rs.getString("pred"));
                addProperty(properties, "tablespace", rs.getString("spcname"));
            }
            String columnName = rs.getString("attname");
            int option = rs.getInt("opt");
            boolean descending = (option & INDOPTION_DESC) != 0;

            // A null attname marks an expression column, whose text from pg_get_indexdef is stored
            // in place of a column name.
            addIndexColumn(table, index, columnName != null ? columnName : rs.getString("expr"), descending);

            // The column added just above is the last one, so the properties below belong to it.
            IndexProperties properties = index.getColumn(index.getColumnCount() - 1).getProperties();

            // descending columns put nulls first, ascending ones last, unless told otherwise
            if (descending != ((option & INDOPTION_NULLS_FIRST) != 0)) {
                addProperty(properties, "nulls", descending ? "LAST" : "FIRST");
            }
            addProperty(properties, "opclass", rs.getString("opcname"));
            addProperty(properties, "collate", rs.getString("collname"));
        });
        // The hook runs once per index after all of its columns are read; in this class it does
        // nothing.
        for (Index index : indices.values()) {
            setNullsNotDistinct(index, index.getName(), metaData);
        }
    }

    /**
     * Null values, such as a missing predicate or the default tablespace, leave no property at
     * all.
     */
    private static void addProperty(IndexProperties properties, String setting, String value) {
        if (value != null) {
            properties.addProperty(IndexProperties.DB, setting, value);
        }
    }

    /**
     * A partitioned table with no partitions still yields one row through the left joins, so it
     * still gets a PartitioningInfo, with an empty value list.
     */
    private void readPartitioning(DatabaseMetaDataWrapper metaData, Set<String> tableNames, Map<String, Table> tables)
            throws SQLException {
        Map<Table, TablePartitions> partitioned = new LinkedHashMap<>();

        readTableRows(metaData, SELECT_PARTITIONS, tableNames, tables,
                (table, rs) -> partitioned.computeIfAbsent(table, key -> new TablePartitions()).add(rs));
        // The strategy letter maps to the enum name, for example "r" to RANGE. The values are
        // copied into a list in the order they were first seen.
        partitioned.forEach((table, row) -> table.setPartitioningInfo(new PartitioningInfo(
                PartitioningInfo.PartitionType.valueOf(PARTITION_TYPES.get(row.strategy)),
                table.findColumn(row.column, true), row.hasDefault, new ArrayList<>(row.values))));
    }

    /**
     * The partitioning of one table, gathered from its rows.
     */
    private static final class TablePartitions {
        /**
         * strategy, column and hasDefault are the same on every row of a table, so each row simply
         * overwrites them; only values accumulates.
         */
        private String strategy;
        private String column;
        private boolean hasDefault;
        /**
         * The set drops repeated boundaries. RANGE bounds FROM (MINVALUE) TO ('a') and FROM ('a')
         * TO ('b') give 'a' and 'b' once each, which matches SqlBuilder.createTablePartitions,
         * where each range runs from the previous value, the first one from MINVALUE.
         */
        private final Set<String> values = new LinkedHashSet<>();

        void add(ResultSet rs) throws SQLException {
            strategy = rs.getString("partstrat");
            column = rs.getString("attname");
            hasDefault = rs.getBoolean("hasdefault");
            // The DEFAULT partition's bound has no parentheses and yields no values.
            for (String value : boundValues(rs.getString("bound"))) {
                // a HASH partition counts as one value, its remainder
                if (!"h".equals(strategy) || value.startsWith(HASH_REMAINDER)) {
                    values.add("h".equals(strategy) ? value.substring(HASH_REMAINDER.length()) : value);
                }
            }
        }
    }

    /**
     * The literals of a partition bound such as FOR VALUES FROM ('2024-01-01') TO ('2025-01-01') or
     * FOR VALUES IN ('A', 'B'): the items of its parenthesised lists, without MINVALUE and MAXVALUE.
     */
    private static List<String> boundValues(String bound) {
        // Only text inside the outermost parentheses is collected, so words like FOR VALUES FROM
        // and TO are dropped.
        List<String> values = new ArrayList<>();
        StringBuilder item = new StringBuilder();
        boolean quoted = false;
        int depth = 0;

        for (char ch : (bound == null ? "" : bound).toCharArray()) {
            // A quote flips the quoted state and is still appended, so literals keep their quotes.
            // A doubled quote flips twice, and commas or parentheses inside a literal are not
            // treated as separators.
            if (ch == '\'') {
                quoted = !quoted;
            } else if (!quoted && ch == '(' && depth++ == 0) {
                continue;
            } else if (!quoted && (ch == ')' && --depth == 0 || ch == ',' && depth == 1)) {
                String value = item.toString().trim();

                // In FROM (MINVALUE) TO ('2024-01-01') only '2024-01-01' is kept.
                if (!value.equals("MINVALUE") && !value.equals("MAXVALUE")) {
                    values.add(value);
                }
                item.setLength(0);
                continue;
            }
            if (depth > 0) {
                item.append(ch);
            }
        }
        return values;
    }
}
