/*
 * Runs the three section deployers in a fixed order. fillInfoForDelTriggers lets each one gather
 * its data. getTriggerDdlScripts then lets each one write into shared generators keyed by classId
 * and renders one script per generator. The set of temporary classIds is shared with the
 * collection deployer, which reads it when its addTriggers runs.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.del;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.ddlutils.pck.PckObject;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.del.collection.CollectionTriggerDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.del.ole.OleTriggerDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.del.rights.ObjectRightsTriggerDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.ConnectType;

/**
 * Joins the collection, OLE and object-rights sections into one after-delete trigger per class
 * (DEL_<classId> with function delete_<classId>).
 */
public class DelTriggerDeployer {

    /**
     * The same set object is handed to CollectionTriggerDeployer, so filling or clearing it here
     * changes what that deployer sees.
     */
    private final Set<String> tempClassIds = new HashSet<>();
    private final List<AbstractDelTriggerDeployer<?>> deployers;

    public DelTriggerDeployer(Map<String, HibernateClass> classes, Map<String, PckObject> infoFromPck) {
        deployers = List.of(new CollectionTriggerDeployer(classes, infoFromPck, tempClassIds),
                new OleTriggerDeployer(classes, infoFromPck),
                new ObjectRightsTriggerDeployer(classes, infoFromPck));
    }

    public void clear() {
        // Without this reset, the data of a new run would be added to that of the previous one.
        tempClassIds.clear();
        deployers.forEach(AbstractDelTriggerDeployer::clear);
    }

    /**
     * @param tempTableMappings temporary classes whose tables are created as DDL in sessions
     */
    public void fillInfoForDelTriggers(ConnectType conType, Map<String, HibernateClass> tempTableMappings) {
        // Adds to the set without clearing it first; clear must be called between runs.
        tempTableMappings.values().forEach(mapClass -> tempClassIds.add(mapClass.getClassId()));
        deployers.forEach(deployer -> deployer.fillTriggersInfo(conType));
    }

    public List<String> getTriggerDdlScripts() {
        // A TreeMap orders the scripts by classId. A class touched by several sections gets a
        // single generator, because getGenerator reuses the existing entry.
        Map<String, DelTriggersGenerator> triggersToDelete = new TreeMap<>();
        deployers.forEach(deployer -> deployer.addTriggers(triggersToDelete));
        // Yields one script for each class that any section added.
        return triggersToDelete.values().stream().map(DelTriggersGenerator::generate).collect(Collectors.toList());
    }
}
