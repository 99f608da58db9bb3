package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils;

import java.sql.Types;
import java.util.Set;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;

/**
 * Helpers that turn mapping elements into the desired model.
 */
public final class DeployerUtils {

    /**
     * Longest name PostgreSQL keeps; longer names are cut by the server.
     */
    private static final int MAX_IDENTIFIER_LENGTH = 63;

    /**
     * Kind of a mapped column.
     */
    public enum ModelColumnType {
        SN, CLASS_ID, STATE_ID, COLLECTION_ID, SU, COLLECTION, REFERENCE, SIMPLE_ATTRIBUTE, UNKNOWN
    }

    private DeployerUtils() {
    }

    /**
     * Table name of a mapping without quotes, upper-cased: '"Z#Account"' gives Z#ACCOUNT.
     */
    public static String getTableName(String hbmTable) {
        return hbmTable == null ? null : hbmTable.replace("\"", "").toUpperCase();
    }

    /**
     * Column name of a mapping without quotes, upper-cased.
     */
    public static String getColumnName(String hbmColumn) {
        return hbmColumn == null ? null : hbmColumn.replace("\"", "").toUpperCase();
    }

    /**
     * The live model of the named tables of schema owner, read through the platform's reader.
     */
    public static Database prepareDBIModel(Platform platform, String owner, Set<String> tableNames) {
        return platform.readModelFromDatabase(owner, tableNames);
    }

    /**
     * Value of the class's meta with this attribute, ignoring case; null if there is none.
     */
    public static String getMetaValue(HibernateClass hibernateClass, String meta) {
        return hibernateClass.getMeta().stream()
                .filter(m -> meta.equalsIgnoreCase(m.getAttribute()))
                .map(m -> m.getValue())
                .findFirst().orElse(null);
    }

    /**
     * Root class of the hierarchy the class belongs to; the class itself if it has no parent.
     */
    public static HibernateClass getParentClass(HibernateClass hibernateClass) {
        HibernateClass result = hibernateClass;
        while (result.getParentClass() != null) {
            result = result.getParentClass();
        }
        return result;
    }

    /**
     * Sets the SQL type of a Java type: String gives VARCHAR(size), Long and BigDecimal (and a
     * missing type) NUMERIC(size), Boolean BOOLEAN, Date TIMESTAMP when hasTime
     * is "true" and DATE otherwise. The scale is left as it is.
     */
    public static void setColumnTypeAndSize(Column column, String javaType, Integer size, String hasTime) {
        String columnSize = size == null ? null : size.toString();
        switch (javaType == null ? "java.lang.Long" : javaType) {
            case "java.lang.String":
                column.setTypeCode(Types.VARCHAR);
                break;
            case "java.lang.Long":
            case "java.math.BigDecimal":
                column.setTypeCode(Types.NUMERIC);
                break;
            case "java.lang.Boolean":
                column.setTypeCode(Types.BOOLEAN);
                columnSize = null;
                break;
            case "java.util.Date":
                column.setTypeCode(Boolean.parseBoolean(hasTime) ? Types.TIMESTAMP : Types.DATE);
                columnSize = null;
                break;
            default:
                throw new DbiRuntimeException(String.format(Messages.getString("ErrorUnknownJavaType"), column.getName(), javaType));
        }
        column.setSize(columnSize);
    }

    /**
     * Identifier columns are NUMERIC(38), or NUMERIC without precision.
     */
    public static void setColumnIdentifierType(Column column, boolean identifiersWithoutPrecision) {
        column.setTypeCode(Types.NUMERIC);
        column.setSize(identifiersWithoutPrecision ? null : "38");
        column.setScale(0);
    }

    public static void setColumnIdentifierType(Column column) {
        setColumnIdentifierType(column, false);
    }

    public static void addColumn(Table table, Column column) {
        addColumn(table, column, false);
    }

    /**
     * Classes mapped to one table add their columns to the same Table: a column of a name already
     * there is not added again.
     */
    public static void addColumn(Table table, Column column, boolean primaryKey) {
        if (table.findColumn(column.getName(), false) != null) {
            return;
        }
        if (primaryKey) {
            column.setPrimaryKey(true);
            column.setRequired(true);
        }
        table.addColumn(column);
    }

    public static void addIndex(Table table, Index index) {
        if (table.findIndex(index.getName()) == null) {
            table.addIndex(index);
        }
    }

    public static void addForeignKey(Table table, ForeignKey foreignKey) {
        if (table.findForeignKey(foreignKey.getName()) == null) {
            table.addForeignKey(foreignKey);
        }
    }

    /**
     * Name of a system object: the format filled with the table name, then the column name, cut
     * to the length PostgreSQL keeps.
     */
    public static String getSystemObjectName(String format, Table table, String column) {
        String name = String.format(format, table.getName()) + column;
        return name.length() > MAX_IDENTIFIER_LENGTH ? name.substring(0, MAX_IDENTIFIER_LENGTH) : name;
    }
}
