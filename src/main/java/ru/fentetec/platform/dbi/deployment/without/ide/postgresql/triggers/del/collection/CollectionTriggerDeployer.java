/*
 * Builds the collection section of the after-delete trigger. fillTriggersInfo keeps each permanent
 * class that the pck selects, and keeps none on an Oracle connection. addTriggers then gives each
 * kept class a generator with the drop of the old function. Only when the class's column tree,
 * components included, holds collections with a known, non-temporary target does it add a function
 * body and require the trigger. tempClassIds is read during addTriggers, so its content at that
 * moment decides which collections are skipped.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.del.collection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ddlutils.pck.PckObject;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ColumnElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ComponentElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.del.AbstractDelTriggerDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.del.DelTriggersGenerator;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.ConnectType;

/**
 * The collection section: deleting an owner deletes the elements of its collections. Every
 * permanent class gets a generator, so a class without collections drops its old trigger and the
 * function of the older collection trigger.
 */
public class CollectionTriggerDeployer extends AbstractDelTriggerDeployer<List<HibernateClass>> {

    /**
     * Class ids of temporary classes kept as DDL only: their tables live in sessions, so the
     * trigger does not delete from them.
     */
    private final Set<String> tempClassIds;

    /**
     * The set is held by reference: DelTriggerDeployer fills and clears it after this constructor
     * has run.
     */
    public CollectionTriggerDeployer(Map<String, HibernateClass> classes, Map<String, PckObject> infoFromPck, Set<String> tempClassIds) {
        super(new ArrayList<>(), classes, infoFromPck);
        this.tempClassIds = tempClassIds;
    }

    @Override
    public void fillTriggersInfo(ConnectType conType) {
        // On Oracle the list stays empty, so addTriggers adds nothing for this section.
        if (ConnectType.isOracle(conType)) {
            return;
        }
        for (HibernateClass mapClass : classes.values()) {
            if (!mapClass.isTemp() && !isFilterByPck(mapClass)) {
                triggersInfo.add(mapClass);
            }
        }
    }

    @Override
    public void addTriggers(Map<String, DelTriggersGenerator> triggersToDelete) {
        for (HibernateClass mapClass : triggersInfo) {
            DelTriggersGenerator generator = getGenerator(triggersToDelete, mapClass.getClassId());
            // Set for every kept class, with or without collections, so the old function is
            // dropped either way.
            generator.setCollectionDeleteOldFunction(CollectionTriggerTextGenerator.generateDropOldFunc(mapClass.getClassId()));
            List<ColumnElement> collections = new ArrayList<>();
            accumulateCollections(mapClass.getColumns(), collections);
            // A class without collections leaves the create flag untouched here; another section
            // may still set it.
            if (!collections.isEmpty()) {
                // One body is built from all the collected columns at once, together with the
                // shared classes map.
                generator.setCollectionFunctionBody(CollectionTriggerTextGenerator.generateFuncBody(classes, collections));
                generator.setIsNeedCreateTrigger(true);
            }
        }
    }

    private void accumulateCollections(List<ColumnElement> columns, List<ColumnElement> collections) {
        for (ColumnElement column : columns) {
            if (column instanceof ComponentElement) {
                accumulateCollections(((ComponentElement) column).getColumns(), collections);
            } else if (column.getModelColumnType() == DeployerUtils.ModelColumnType.COLLECTION
                    && column.getTargetClassId() != null && !tempClassIds.contains(column.getTargetClassId())) {
                // A collection with no target classId, or whose target is a temporary class, never
                // reaches this line.
                collections.add(column);
            }
        }
    }
}
