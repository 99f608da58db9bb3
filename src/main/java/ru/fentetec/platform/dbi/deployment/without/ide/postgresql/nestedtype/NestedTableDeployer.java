package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.nestedtype;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformUtils;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ClassNestedTable;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.ConnectType;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.IFileWorker;

/**
 * Nested tables of the archive, deployed as composite types "Z#<classId>#TYPE" through
 * NestedTableDdlCreator.
 */
public class NestedTableDeployer {

    /**
     * Keyed by "Z#" + target classId; a null value is a type that is only dropped.
     */
    private final Map<String, ClassNestedTable> nestedTables = new TreeMap<>();

    public void clear() {
        nestedTables.clear();
    }

    public int getCountNestedTables() {
        return nestedTables.size();
    }

    public void fillNested(IFileWorker fileWorker) {
        nestedTables.putAll(fileWorker.getAllNestedTypes());
    }

    /**
     * A nested table described without columns has no type any more: it is only dropped.
     */
    public void prepareNestedTableToDelete() {
        nestedTables.replaceAll((classId, nestedTable) -> nestedTable.getColumns().isEmpty() ? null : nestedTable);
    }

    public List<String> getNestedTableDdlScripts(Platform destPlatform, List<DBIElementException> errors,
                                                 boolean isGenDateTimeJava, boolean identifiersWithoutPrecision) {
        return NestedTableDdlCreator.generateDDLCreateNestedTable(nestedTables, errors, destPlatform, isGenDateTimeJava,
                identifiersWithoutPrecision);
    }

    /**
     * The cleaner's path: the same DDL, run directly on the connection.
     */
    public void createOrDeleteNestedType(Connection connection, ConnectType connectType, Platform destPlatform,
                                         List<DBIElementException> errors, boolean isGenDateTimeJava,
                                         boolean identifiersWithoutPrecision) {
        if (ConnectType.isOracle(connectType)) {
            return;
        }
        getNestedTableDdlScripts(destPlatform, errors, isGenDateTimeJava, identifiersWithoutPrecision)
                .forEach(sql -> errors.addAll(PlatformUtils.evaluateBatch(connection, destPlatform, sql)));
    }
}
