package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.del;

import java.util.Collection;
import java.util.Map;

import org.apache.ddlutils.DeploymentLogger;
import org.apache.ddlutils.logging.LogManager;
import org.apache.ddlutils.pck.PckObject;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.AbstractTriggerDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.ConnectType;

/**
 * One section of the after-delete trigger of a class. fillTriggersInfo collects what the section
 * needs into triggersInfo; addTriggers then writes the section into the class's generator.
 */
public abstract class AbstractDelTriggerDeployer<T extends Collection<?>> extends AbstractTriggerDeployer {

    protected final DeploymentLogger deploymentLogger = LogManager.getDeploymentLogger(getClass());
    protected final T triggersInfo;

    protected AbstractDelTriggerDeployer(T triggersInfo, Map<String, HibernateClass> classes, Map<String, PckObject> infoFromPck) {
        super(classes, infoFromPck);
        this.triggersInfo = triggersInfo;
    }

    public abstract void fillTriggersInfo(ConnectType conType);

    /**
     * @param triggersToDelete generators keyed by classId; a missing one is created
     */
    public abstract void addTriggers(Map<String, DelTriggersGenerator> triggersToDelete);

    public void clear() {
        triggersInfo.clear();
    }

    protected static DelTriggersGenerator getGenerator(Map<String, DelTriggersGenerator> triggersToDelete, String classId) {
        return triggersToDelete.computeIfAbsent(classId, DelTriggersGenerator::new);
    }
}
