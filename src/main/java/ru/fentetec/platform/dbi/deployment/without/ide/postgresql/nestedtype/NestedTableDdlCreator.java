/*
 * Builds PostgreSQL DDL for nested-table classes, one script per map entry. A null entry yields
 * only a DROP TYPE of the class's "#TYPE" composite type. A non-null entry yields that drop
 * followed by a CREATE TYPE whose attributes come from the class's nested columns. Each column
 * type is resolved through a platform type code to the destination's native type name, or else to
 * the JDBC type name. Resolving a type also rewrites the size and time flag of long_version
 * columns on the passed column objects. Failures are collected per entry, so the returned list
 * holds scripts only for entries that succeeded.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.nestedtype;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.DBINestedTableException;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.model.TypeMap;
import org.apache.ddlutils.platform.postgresql.PostgreSqlPlatform;

import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ClassNestedColumn;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ClassNestedTable;

public final class NestedTableDdlCreator {

    /**
     * Three characters (space, CR, LF), so a separator written as "," plus this constant is four
     * characters long, which the trailing delete in generateDDLCreateNestedElementType relies on.
     */
    public static final String STR_END = " \r\n";

    private NestedTableDdlCreator() {
    }

    public static List<String> generateDDLCreateNestedTable(Map<String, ClassNestedTable> classNestedTables,
                                                            List<DBIElementException> errors, Platform destPlatform,
                                                            boolean isGenDateTimeJava,
                                                            boolean identifiersWithoutPrecision) {
        List<String> ddl = new ArrayList<>();
        // Scripts are appended in the map's own iteration order.
        classNestedTables.forEach((classId, nt) -> {
            try {
                // A null value means the nested type is to be removed without being recreated.
                ddl.add(nt == null ? generateDDLDropNestedTable(classId) :
                        generateDDLNestedTable(classId, nt, destPlatform, isGenDateTimeJava, identifiersWithoutPrecision));
            } catch (RuntimeException e) {
                // Catching RuntimeException per entry lets the remaining classes still produce
                // scripts while this class is reported with its id and the cause's message.
                errors.add(new DBINestedTableException(String.format(Messages.getString("ErrorDdlNestedTable"), classId,
                        e.getMessage()), e.getMessage()));
            }
        });
        return ddl;
    }

    private static String generateDDLDropNestedTable(String targetClassName) {
        StringBuilder script = new StringBuilder();
        // For class "ACC" this emits DROP TYPE IF EXISTS "ACC#TYPE"; the quotes keep the name's
        // case and the '#' character.
        script.append("DROP TYPE IF EXISTS \"" + targetClassName + "#TYPE\";" + STR_END);
        return script.toString();
    }

    private static String generateDDLNestedTable(String targetClassName, ClassNestedTable nestedTable,
                                                 Platform destPlatform, boolean isGenDateTimeJava,
                                                 boolean identifiersWithoutPrecision) {
        // Dropping first lets CREATE TYPE succeed when the type already exists from an earlier
        // deployment.
        StringBuilder script = new StringBuilder(generateDDLDropNestedTable(targetClassName));
        script.append(generateDDLCreateNestedElementType(targetClassName, nestedTable, destPlatform, isGenDateTimeJava,
                identifiersWithoutPrecision));
        return script.toString();
    }

    public static StringBuilder generateDDLCreateNestedElementType(String name, ClassNestedTable nestedTable,
                                                                   Platform destPlatform, boolean isGenDateTimeJava,
                                                                   boolean identifiersWithoutPrecision) {
        StringBuilder script = new StringBuilder();
        script.append("CREATE TYPE \"" + name + "#TYPE\" AS (" + STR_END);
        for (ClassNestedColumn column : nestedTable.getColumns()) {
            // getBdType runs before the size is read below. It can rewrite the size of
            // long_version columns, so moving it below that read would change the emitted
            // modifier.
            script.append(column.getColumnName() + " " + getBdType(column, destPlatform, isGenDateTimeJava,
                    identifiersWithoutPrecision));
            String precision;
            String scale;
            // For NUMBER the first number in the modifier is taken from getScale and the second
            // from getPrecision.
            if ("NUMBER".equals(column.getColumnType())) {
                precision = column.getScale();
                scale = column.getPrecision();
                // When only the second value is present, the first defaults to "1000", so getScale
                // null and getPrecision "2" gives "(1000,2)".
                precision = scale != null && precision == null ? "1000" : precision;
            } else {
                precision = column.getSize();
                scale = null;
            }
            // If both values are null, the type is written without a modifier; for other types a
            // size "100" gives "(100)".
            if (precision != null && scale != null) {
                script.append("(" + precision + "," + scale + ")");
            } else if (precision != null && scale == null) {
                script.append("(" + precision + ")");
            }
            script.append("," + STR_END);
        }
        // Removes the four-character "," plus STR_END after the last attribute so the closing
        // parenthesis follows it directly.
        script.delete(script.length() - 4, script.length());
        script.append(" );" + STR_END);
        return script;
    }

    private static String getBdType(ClassNestedColumn col, Platform destPlatform, boolean isGenDateTimeJava,
                                    boolean identifiersWithoutPrecision) {
        setColumnIdentifierType(col, identifiersWithoutPrecision);
        // True only when the attribute string parses as "true"; Boolean.valueOf ignores case.
        boolean hasTime = col.getHasTime() != null && Boolean.valueOf(col.getHasTime());
        // Without Java date-time generation every column is treated as carrying time.
        hasTime = isGenDateTimeJava ? hasTime : true;
        int typeCode = PostgreSqlPlatform.getPlPlusToSqlTypes(col.getColumnType(), hasTime);
        // тип определяется по типу целевой БД
        String nativeType = destPlatform.getPlatformInfo().getNativeType(typeCode);
        // Falls back to the JDBC type name when the destination platform has no native name for
        // the code.
        return nativeType == null ? TypeMap.getJdbcTypeName(typeCode) : nativeType;
    }

    /**
     * For long_version columns, the time flag is cleared and the size is set to "38" or to null
     * (no modifier); the change stays on the column object after this call.
     */
    private static void setColumnIdentifierType(ClassNestedColumn col, boolean identifiersWithoutPrecision) {
        if ("long_version".equals(col.getColumnType())) {
            col.setHasTime("false");
            if (identifiersWithoutPrecision) {
                col.setSize(null);
            } else {
                col.setSize("38");
            }
        }
    }

}
