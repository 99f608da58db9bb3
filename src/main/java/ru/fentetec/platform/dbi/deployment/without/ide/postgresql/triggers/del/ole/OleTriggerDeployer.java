/*
 * Registers delete-trigger work that clears long_data rows for classes holding OLE columns of long
 * type. For Oracle connections, fillTriggersInfo does nothing. Otherwise it collects into a sorted
 * set the table names of classes that are not temporary, have an id, pass the package filter and
 * hold such a column, either directly or inside nested components. addTriggers then turns each
 * table name into a class id, reuses or creates a DelTriggersGenerator in the shared map, and
 * enables its trigger with the long_data delete fragment.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.del.ole;

import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.ddlutils.pck.PckObject;

import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ColumnElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ComponentElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.del.AbstractDelTriggerDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.del.DelTriggersGenerator;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.ConnectType;

public class OleTriggerDeployer extends AbstractDelTriggerDeployer<SortedSet<String>> {

    public OleTriggerDeployer(Map<String, HibernateClass> classes, Map<String, PckObject> infoFromPck) {
        // A TreeSet keeps table names unique and sorted, so addTriggers visits them in a stable
        // order.
        super(new TreeSet<>(), classes, infoFromPck);
    }

    @Override
    public void fillTriggersInfo(ConnectType conType) {
        if (ConnectType.isOracle(conType)) {
            return;
        }
        deploymentLogger.step(Messages.getString("fillTriggersToDeleteOle"));
        for (HibernateClass mapClass : classes.values()) {
            if (!mapClass.isTemp() && mapClass.isHasId() && !isFilterByPck(mapClass)) {
                if (hasOLEWithLongTypeColumn(mapClass.getColumns())) {
                    triggersInfo.add(mapClass.getTable());
                }
            }
        }
        deploymentLogger.info(String.format(Messages.getString("fillTriggersToDeleteOleSuccess"), (triggersInfo == null ? "0" : triggersInfo.size())));
    }

    private static boolean hasOLEWithLongTypeColumn(List<ColumnElement> columns) {
        for (ColumnElement column : columns) {
            // Recurses into component columns, so an OLE long column nested at any depth marks the
            // whole class.
            if (!column.isOLEWithLongType() && (!(column instanceof ComponentElement) || !hasOLEWithLongTypeColumn(((ComponentElement) column).getColumns()))) {
                continue;
            }
            return true;
        }
        return false;
    }

    @Override
    public void addTriggers(Map<String, DelTriggersGenerator> triggersToDelete) {
        triggersInfo.forEach(tableNameWithQuotes -> {
            // Removes quotes and the Z# prefix, so the quoted table name "Z#123" becomes 123,
            // matching the class id the generator uses in its names.
            final String classId = tableNameWithQuotes.replaceAll("\"", "").replaceAll("Z#", "");
            DelTriggersGenerator generator;
            // Reusing an existing generator lets this fragment sit alongside collection or rights
            // fragments already set for the same class.
            if (triggersToDelete.containsKey(classId)) {
                generator = triggersToDelete.get(classId);
            } else {
                generator = new DelTriggersGenerator(classId);
                triggersToDelete.put(classId, generator);

            }
            generateDDLOleTrigger(generator);
        });
    }

    private static void generateDDLOleTrigger(DelTriggersGenerator generator) {
        generator.setIsNeedCreateTrigger(true);
        // Overwrites any OLE fragment set earlier on this generator; the row id is cast to varchar
        // for the comparison with object_id.
        generator.setOleFunctionBody("delete from long_data where object_id=cast(OLD.id as varchar); \r\n");
    }
}
