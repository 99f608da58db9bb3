/*
 * Collects the static columns of each permanent class that the pck selects, including columns
 * nested in components, and keeps the class itself beside them. init rebuilds both maps from
 * scratch. StaticObjectScriptsGenerator in the same package then reads them through the
 * package-private getters, so init must run before it generates scripts. Both maps are filled
 * together under the same classId.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.static_object;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.ddlutils.pck.PckFilter;
import org.apache.ddlutils.pck.PckObject;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ColumnElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ComponentElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;

/**
 * Static attributes (meta static): one value for the whole class. Collects them per class for
 * StaticObjectScriptsGenerator.
 */
public class StaticObjectDeployer {

    /**
     * The pck objects given at construction; PckFilter.isNeedSystemObject uses them to decide
     * whether a class is handled.
     */
    private final Map<String, PckObject> infoFromPck;
    /**
     * Static columns by class, in classId order; an empty list is a class without static attributes.
     */
    private final Map<String, List<ColumnElement>> staticColumns = new TreeMap<>();
    /**
     * Same keys as staticColumns; lets the generator find the table of a class.
     */
    private final Map<String, HibernateClass> staticClasses = new TreeMap<>();

    public StaticObjectDeployer(Map<String, PckObject> infoFromPck) {
        this.infoFromPck = infoFromPck;
    }

    public void clear() {
        staticColumns.clear();
        staticClasses.clear();
    }

    public void init(Collection<HibernateClass> classes) {
        // Starts from empty maps, so classes gone since the last run leave no entries.
        clear();
        for (HibernateClass hibernateClass : classes) {
            // Temporary classes and classes the pck filter rejects get no entry, so no view and no
            // drop is scripted for them.
            if (hibernateClass.isTemp() || !PckFilter.isNeedSystemObject(infoFromPck, hibernateClass.getClassId())) {
                continue;
            }
            // The class is added even when this list stays empty; that empty entry is what
            // generateRemove turns into a DROP VIEW.
            List<ColumnElement> columns = new ArrayList<>();
            accumulateStaticColumns(hibernateClass.getColumns(), columns);
            staticColumns.put(hibernateClass.getClassId(), columns);
            staticClasses.put(hibernateClass.getClassId(), hibernateClass);
        }
    }

    private void accumulateStaticColumns(List<ColumnElement> columns, List<ColumnElement> accumulator) {
        for (ColumnElement column : columns) {
            if (column instanceof ComponentElement) {
                // Components are flattened: their columns are searched recursively, and the
                // component element itself is never added.
                accumulateStaticColumns(((ComponentElement) column).getColumns(), accumulator);
            } else if (column.isStatic() && column.getColumn() != null) {
                accumulator.add(column);
            }
        }
    }

    Map<String, List<ColumnElement>> getStaticColumns() {
        return staticColumns;
    }

    /**
     * Null for a classId that init did not add.
     */
    HibernateClass getStaticClass(String classId) {
        return staticClasses.get(classId);
    }
}
