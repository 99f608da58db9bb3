/*
 * Marks the classes whose deleted rows must also lose their granted object rights. Each of them
 * gets the same delete statement as its section. Only permanent classes that have an id, grant
 * access to single instances and are selected by the pck are kept; on Oracle none are.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.del.rights;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.ddlutils.pck.PckObject;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.del.AbstractDelTriggerDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.del.DelTriggersGenerator;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.ConnectType;

/**
 * The object-rights section: for a class with access to single instances (meta access-instance),
 * deleting an object deletes the rights granted on it from table object_rights.
 */
public class ObjectRightsTriggerDeployer extends AbstractDelTriggerDeployer<SortedSet<String>> {

    /**
     * OLD is the deleted row inside the trigger function; its id is cast to varchar before it is
     * compared with object_id.
     */
    private static final String DELETE_RIGHTS = "delete from object_rights where object_id=cast(OLD.id as varchar); \r\n";

    public ObjectRightsTriggerDeployer(Map<String, HibernateClass> classes, Map<String, PckObject> infoFromPck) {
        // The TreeSet keeps classIds unique and sorted, so adding the same class again gives no
        // duplicate section.
        super(new TreeSet<>(), classes, infoFromPck);
    }

    @Override
    public void fillTriggersInfo(ConnectType conType) {
        if (ConnectType.isOracle(conType)) {
            return;
        }
        for (HibernateClass mapClass : classes.values()) {
            // isHasId is required because the statement reads OLD.id.
            if (!mapClass.isTemp() && mapClass.isHasId() && mapClass.getAccessInstance() && !isFilterByPck(mapClass)) {
                triggersInfo.add(mapClass.getClassId());
            }
        }
    }

    @Override
    public void addTriggers(Map<String, DelTriggersGenerator> triggersToDelete) {
        triggersInfo.forEach(classId -> {
            DelTriggersGenerator generator = getGenerator(triggersToDelete, classId);
            // Unlike the collection section, this section always requires the trigger for each of
            // its classes.
            generator.setIsNeedCreateTrigger(true);
            generator.setObjectRightsFunctionBody(DELETE_RIGHTS);
        });
    }
}
