package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers;

import java.util.Map;

import org.apache.ddlutils.pck.PckFilter;
import org.apache.ddlutils.pck.PckObject;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;

/**
 * Base of the deployers that add triggers to the mapped tables. Both maps are the deployer's live
 * maps: classes is keyed by table name ("Z#" + classId) and is filled during each run.
 */
public abstract class AbstractTriggerDeployer {

    protected final Map<String, HibernateClass> classes;
    protected final Map<String, PckObject> infoFromPck;

    protected AbstractTriggerDeployer(Map<String, HibernateClass> classes, Map<String, PckObject> infoFromPck) {
        this.classes = classes;
        this.infoFromPck = infoFromPck;
    }

    /**
     * True when a pck is given and does not name the class, so its triggers are left as they are.
     */
    protected boolean isFilterByPck(HibernateClass hibernateClass) {
        return isFilterByPck(hibernateClass.getClassId());
    }

    protected boolean isFilterByPck(String classId) {
        return !PckFilter.isNeedSystemObject(infoFromPck, classId);
    }

    /**
     * Writes a column name unquoted when it is a plain identifier, otherwise in double quotes.
     */
    public static String sqlName(String column) {
        String name = column.replace("\"", "");
        return name.matches("[A-Za-z_][A-Za-z0-9_$]*") ? name : "\"" + name + "\"";
    }
}
