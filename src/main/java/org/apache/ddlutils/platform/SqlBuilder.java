package org.apache.ddlutils.platform;

import java.io.IOException;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformInfo;
import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.apache.ddlutils.model.IndexProperties;
import org.apache.ddlutils.model.PartitioningInfo;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.TypeMap;
import org.apache.ddlutils.model.ViewDdl;
import org.apache.ddlutils.model.trigger.ExistingTrigger;
import org.apache.ddlutils.model.trigger.NonExistingTrigger;
import org.apache.ddlutils.util.Constants;

/**
 * Prints the DDL of the model changes into an internal buffer that the platform takes out per
 * change list. Tables are quoted with the delimiter token, other names only when they need it.
 */
public class SqlBuilder {
    private static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*");
    private static final Set<Integer> SIZED_TYPES = Set.of(Types.CHAR, Types.VARCHAR, Types.NCHAR, Types.NVARCHAR,
            Types.NUMERIC, Types.DECIMAL);
    private static final String LS = Constants.LINE_SEPARATOR;

    private final Platform platform;
    private final StringBuilder out = new StringBuilder();
    /** The delayed_actions values of the statement being wrapped, and where it starts. */
    private String[] postponed;
    private int postponedStart;

    public SqlBuilder(Platform platform) {
        this.platform = platform;
    }

    public PlatformInfo getPlatformInfo() {
        return platform.getPlatformInfo();
    }

    int getLength() {
        return out.length();
    }

    /** Removes and returns what was printed from the position on. */
    String cut(int start) {
        String text = out.substring(start);
        out.setLength(start);
        return text;
    }

    protected void print(String text) {
        out.append(text);
    }

    public void printEndOfStatement() {
        print(";" + LS + LS);
    }

    /** A table name, quoted with the delimiter token in delimited identifier mode. */
    protected String getTableName(String name) {
        String token = platform.isDelimitedIdentifierModeOn() ? getPlatformInfo().getDelimiterToken() : "";
        return token + name + token;
    }

    protected String getTableName(Table table) {
        return getTableName(table.getName());
    }

    /** A name as is when it is plain or already quoted, else quoted with {@code "}. */
    protected String getName(String name) {
        return PLAIN_NAME.matcher(name).matches() || name.startsWith("\"") ? name : '"' + name.replace("\"", "\"\"") + '"';
    }

    protected String getColumnName(String name) {
        String token = getPlatformInfo().getDelimiterColumnToken();
        return token == null || token.isEmpty() ? getName(name) : token + name + token;
    }

    private String getColumnNames(Stream<String> names) {
        return names.map(this::getColumnName).collect(Collectors.joining(", "));
    }

    protected String getSqlType(Column column) {
        String type = getPlatformInfo().getNativeType(column.getTypeCode());
        type = type == null ? TypeMap.getJdbcTypeName(column.getTypeCode()) : type;
        if (column.getSize() != null && SIZED_TYPES.contains(column.getTypeCode())) {
            boolean scaled = column.getScale() > 0 && (column.getTypeCode() == Types.NUMERIC || column.getTypeCode() == Types.DECIMAL);
            type += "(" + column.getSize().trim() + (scaled ? "," + column.getScale() : "") + ")";
        }
        return type;
    }

    /** The default of the column: the next value of its sequence for an auto-increment column, else its default value. */
    protected String getDefault(Column column) {
        return column.isAutoIncrement() && column.getAutoIncrementSeq() != null
                ? "nextval(" + getLiteral(column.getAutoIncrementSeq()) + ")" : column.getDefaultValue();
    }

    protected String getColumnDefinition(Column column) {
        String defaultValue = getDefault(column);
        return getColumnName(column.getName()) + " " + getSqlType(column) + (defaultValue != null ? " DEFAULT " + defaultValue : "")
                + (column.isRequired() ? " NOT NULL" : "");
    }

    /** Creates the sequence an auto-increment column takes its values from. */
    private void createSequence(Column column) {
        if (column.isAutoIncrement() && column.getAutoIncrementSeq() != null) {
            print("CREATE SEQUENCE IF NOT EXISTS " + getName(column.getAutoIncrementSeq()));
            printEndOfStatement();
        }
    }

    /** CREATE [TEMPORARY] TABLE with the columns, the primary key and the partitioning key. */
    public void createTable(Table table) {
        Stream.of(table.getColumns()).forEach(this::createSequence);
        print("CREATE " + (table.getTempType() != null ? "TEMPORARY " : "") + "TABLE " + getTableName(table) + LS + "(" + LS);
        print(Stream.of(table.getColumns()).map(column -> "    " + getColumnDefinition(column)).collect(Collectors.joining("," + LS)));
        if (table.hasPrimaryKey()) {
            print("," + LS + "    PRIMARY KEY (" + getColumnNames(Stream.of(table.getPrimaryKeyColumns()).map(Column::getName)) + ")");
        }
        print(LS + ")");
        PartitioningInfo partitioning = table.getPartitioningInfo();
        if (partitioning != null) {
            print(" PARTITION BY " + partitioning.getType() + " (" + getColumnName(partitioning.getColumn().getName()) + ")");
        }
        printEndOfStatement();
    }

    /**
     * The partitions of a partitioned table: RANGE from each boundary to the next (the first from
     * MINVALUE), LIST one per value, HASH one per value; then the DEFAULT partition if asked for.
     */
    public void createTablePartitions(Table table) {
        PartitioningInfo partitioning = table.getPartitioningInfo();
        List<String> values = partitioning.getValues();
        for (int idx = 0; idx < values.size(); idx++) {
            String bounds;
            switch (partitioning.getType()) {
                case RANGE:
                    bounds = "FROM (" + (idx == 0 ? "MINVALUE" : values.get(idx - 1)) + ") TO (" + values.get(idx) + ")";
                    break;
                case LIST:
                    bounds = "IN (" + values.get(idx) + ")";
                    break;
                default:
                    bounds = "WITH (MODULUS " + values.size() + ", REMAINDER " + idx + ")";
            }
            createPartition(table, "#P" + (idx + 1), "FOR VALUES " + bounds);
        }
        if (partitioning.hasDefaultPart()) {
            createPartition(table, "#DEFAULT", "DEFAULT");
        }
    }

    private void createPartition(Table table, String suffix, String bounds) {
        print("CREATE TABLE IF NOT EXISTS " + getTableName(table.getName() + suffix) + " PARTITION OF " + getTableName(table) + " " + bounds);
        printEndOfStatement();
    }

    public void dropTable(Table table) {
        print("DROP TABLE " + getTableName(table));
        printEndOfStatement();
    }

    public void addColumn(Table table, Column column) {
        createSequence(column);
        print("ALTER TABLE " + getTableName(table) + " ADD COLUMN " + getColumnDefinition(column));
        printEndOfStatement();
    }

    public void dropColumn(Table table, Column column) {
        print("ALTER TABLE " + getTableName(table) + " DROP COLUMN " + getColumnName(column.getName()));
        printEndOfStatement();
    }

    public void createPrimaryKey(Table table, Column[] columns) {
        print("ALTER TABLE " + getTableName(table) + " ADD PRIMARY KEY (" + getColumnNames(Stream.of(columns).map(Column::getName)) + ")");
        printEndOfStatement();
    }

    /**
     * CREATE [UNIQUE] INDEX with its method, columns (expressions in parentheses, with collation,
     * operator class, order and nulls order), storage parameters, tablespace and predicate. The
     * end of the statement is left to the caller.
     */
    public void createIndex(Table table, Index index) throws IOException {
        IndexProperties properties = index.getProperties();
        print("CREATE " + (index.isUnique() ? "UNIQUE " : "") + "INDEX " + getName(index.getName()) + " ON " + getTableName(table));
        if (properties.getProperty("using") != null) {
            print(" USING " + properties.getProperty("using"));
        }
        print(" (" + Stream.of(index.getColumns()).map(this::getIndexColumn).collect(Collectors.joining(", ")) + ")");
        printNullsNotDistinct(index);
        String storage = properties.getValues().entrySet().stream()
                .filter(entry -> IndexProperties.STORAGE_PARAMETERS.contains(entry.getKey()))
                .map(entry -> entry.getKey() + " = " + entry.getValue()).collect(Collectors.joining(", "));
        if (!storage.isEmpty()) {
            print(" WITH (" + storage + ")");
        }
        if (properties.getProperty("tablespace") != null) {
            print(" TABLESPACE " + properties.getProperty("tablespace"));
        }
        if (properties.getProperty("where") != null) {
            print(" WHERE " + properties.getProperty("where"));
        }
    }

    private String getIndexColumn(IndexColumn column) {
        Map<String, String> properties = column.getProperties().getValues();
        StringBuilder text = new StringBuilder(column.isExpression() ? "(" + column.getName() + ")" : getColumnName(column.getName()));
        if (properties.get("collate") != null) {
            text.append(" COLLATE ").append(properties.get("collate"));
        }
        if (properties.get("opclass") != null) {
            text.append(' ').append(properties.get("opclass"));
        }
        if (column.isDescending()) {
            text.append(" DESC");
        }
        if (properties.get("nulls") != null) {
            text.append(" NULLS ").append(properties.get("nulls"));
        }
        return text.toString();
    }

    /** Hook for the NULLS NOT DISTINCT clause of an index, printed after its columns. */
    protected void printNullsNotDistinct(Index index) throws IOException {
    }

    public void dropIndex(Index index) {
        print("DROP INDEX " + getName(index.getName()));
        printEndOfStatement();
    }

    public void createForeignKey(Database database, Table table, ForeignKey foreignKey) {
        Table foreignTable = database.findTable(foreignKey.getForeignTableName());
        print("ALTER TABLE " + getTableName(table) + " ADD CONSTRAINT " + getName(foreignKey.getName()) + " FOREIGN KEY ("
                + getColumnNames(Stream.of(foreignKey.getReferences()).map(reference -> reference.getLocalColumnName()))
                + ") REFERENCES " + getTableName(foreignTable != null ? foreignTable.getName() : foreignKey.getForeignTableName()) + " ("
                + getColumnNames(Stream.of(foreignKey.getReferences()).map(reference -> reference.getForeignColumnName())) + ")"
                + (foreignKey.isNotValid() ? " NOT VALID" : ""));
        printEndOfStatement();
    }

    public void dropForeignKey(Table table, ForeignKey foreignKey) {
        dropConstraint(table, foreignKey.getName());
    }

    public void createCheckConstraint(Table table, CheckConstraint constraint) {
        print("ALTER TABLE " + getTableName(table) + " ADD CONSTRAINT " + getName(constraint.getName())
                + " CHECK (" + constraint.getCondition() + ")" + (constraint.isNotValid() ? " NOT VALID" : ""));
        printEndOfStatement();
    }

    public void dropCheckConstraint(Table table, CheckConstraint constraint) {
        dropConstraint(table, constraint.getName());
    }

    protected void dropConstraint(Table table, String name) {
        print("ALTER TABLE " + getTableName(table) + " DROP CONSTRAINT " + getName(name));
        printEndOfStatement();
    }

    /** CREATE OR REPLACE VIEW with the stored query, without its closing semicolon. */
    public void createViewDdl(Table table, ViewDdl viewDdl) {
        print("CREATE OR REPLACE VIEW " + viewDdl.getName() + " AS" + LS + viewDdl.getDdl().trim().replaceAll(";+$", "").trim());
        printEndOfStatement();
    }

    public void dropViewDdl(ViewDdl viewDdl) {
        print("DROP VIEW IF EXISTS " + viewDdl.getName());
        printEndOfStatement();
    }

    /** The trigger function, then the trigger; a replaced trigger is dropped first. */
    public void createTrigger(Table table, ExistingTrigger trigger, boolean replace) {
        if (replace) {
            print("DROP TRIGGER IF EXISTS " + getName(trigger.getName()) + " ON " + getTableName(table));
            printEndOfStatement();
        }
        print(trigger.getFunctionDdl().trim() + LS + LS + trigger.getTriggerDdl().trim() + LS + LS);
    }

    public void dropTrigger(NonExistingTrigger trigger) {
        print(trigger.getDropDdl().trim() + LS + LS);
    }

    /** A pck line naming the index that was not deployed. */
    public void createSkippedIndex(Table table, Index index) {
        print("IDX " + table.getClassId() + " " + index.getName() + LS);
    }

    /** A pck line naming the check constraint that was not deployed. */
    public void createSkippedCheckConstraint(Table table, CheckConstraint constraint) {
        print("CONS " + table.getClassId() + " " + constraint.getName() + LS);
    }

    /** Deletes the delayed actions of the element, group and type that have not run successfully. */
    public void deletePostponed(String classId, String columnQual, String indexName, String actionGroup, String actionType) {
        print("DELETE FROM delayed_actions WHERE class_id" + getCondition(classId) + " AND class_column_qual" + getCondition(columnQual)
                + " AND index_name" + getCondition(indexName) + " AND action_group" + getCondition(actionGroup)
                + " AND action_type" + getCondition(actionType) + " AND execute_success <> 1");
        printEndOfStatement();
    }

    /** Starts a statement that is stored as a delayed action instead of being run. */
    public void createPostponedPrefix(String classId, String columnQual, String indexName, String actionGroup, String actionType) {
        postponed = new String[] {classId, columnQual, indexName, actionGroup, actionType};
        postponedStart = out.length();
    }

    /** Replaces the statement printed since the prefix with the INSERT of its delayed action. */
    public void createPostponedPostfix() {
        String ddl = cut(postponedStart).trim().replaceAll(";+$", "").trim();
        print("INSERT INTO delayed_actions(sql, class_id, class_column_qual, index_name, action_group, action_type) VALUES ("
                + Stream.concat(Stream.of(ddl), Stream.of(postponed)).map(SqlBuilder::getLiteral).collect(Collectors.joining(", ")) + ")");
        printEndOfStatement();
    }

    protected static String getLiteral(String value) {
        return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
    }

    private static String getCondition(String value) {
        return value == null ? " IS NULL" : " = " + getLiteral(value);
    }
}
