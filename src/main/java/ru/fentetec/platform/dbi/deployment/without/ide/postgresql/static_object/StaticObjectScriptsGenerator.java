package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.static_object;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.AbstractTriggerDeployer;

/**
 * The static object of a class is the view VW_STATIC_<classId> over its static attributes: one row
 * holding the class-wide values. A class without static attributes drops it.
 */
public class StaticObjectScriptsGenerator {

    private static final String DROP_VIEW = "DROP VIEW IF EXISTS VW_STATIC_%s;";
    private static final String CREATE_VIEW = "CREATE VIEW VW_STATIC_%s AS SELECT %s FROM %s LIMIT 1;";

    private final StaticObjectDeployer deployer;
    /**
     * The live model with this deployment's new tables and columns (pck mode only, else null):
     * columns missing from it get no view.
     */
    private final Database dbModel;

    public StaticObjectScriptsGenerator(StaticObjectDeployer deployer, Database dbModelWithNewTablesAndColumns) {
        this.deployer = deployer;
        this.dbModel = dbModelWithNewTablesAndColumns;
    }

    public Collection<String> generateCreate() {
        List<String> result = new ArrayList<>();
        deployer.getStaticColumns().forEach((classId, columns) -> {
            String tableName = deployer.getStaticClass(classId).getTable();
            Table table = dbModel == null ? null : dbModel.findTable(tableName.replace("\"", ""), false);
            String select = columns.stream()
                    .map(column -> column.getColumn().replace("\"", ""))
                    .filter(column -> dbModel == null || table != null && table.findColumn(column, false) != null)
                    .map(AbstractTriggerDeployer::sqlName)
                    .collect(Collectors.joining(", "));
            if (!select.isEmpty()) {
                result.add(String.format(DROP_VIEW, classId) + System.lineSeparator()
                        + String.format(CREATE_VIEW, classId, select, tableName));
            }
        });
        return result;
    }

    public Collection<String> generateRemove() {
        List<String> result = new ArrayList<>();
        deployer.getStaticColumns().forEach((classId, columns) -> {
            if (columns.isEmpty()) {
                result.add(String.format(DROP_VIEW, classId));
            }
        });
        return result;
    }
}
