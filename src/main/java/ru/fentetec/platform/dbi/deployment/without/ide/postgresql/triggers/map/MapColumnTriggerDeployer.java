package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.ddlutils.pck.PckObject;
import org.apache.ddlutils.util.ActionMode;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ColumnElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.AbstractTriggerDeployer;

/**
 * Mapped (clone) attributes: a column of a class (meta mapped-attr) that repeats the attribute of
 * the same name of an ancestor class (meta mapped). The trigger "MAP_Z#<ancestor>" copies the
 * ancestor's value into the clone; new clone columns are filled once.
 */
public class MapColumnTriggerDeployer extends AbstractTriggerDeployer {

    private static final String FILL_MAP_COLUMN = "update %s t set %s = s.%s from \"Z#%s\" s where s.ID = t.ID";

    private static final String POSTPONED_FILL_MAP_COLUMN = "INSERT INTO delayed_actions(sql, class_id, class_column_qual, action_group, action_type) "
            + "VALUES ('%s', '%s', '%s', 'FILL_SYSTEM_COLUMNS', 'FILL_MAP_COLUMN');";

    /**
     * Ancestor classId, then the attribute's column, then the classes holding a clone of it.
     */
    private final Map<String, Map<String, List<HibernateClass>>> cloneColumns = new TreeMap<>();
    /**
     * Quals of the clone columns, by "<classId>:<column>" as ScriptsDeployer names new columns.
     */
    private final Map<String, String> cloneColumnQuals = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> tbpNames = new TreeSet<>();

    public MapColumnTriggerDeployer(Map<String, HibernateClass> classes, Map<String, PckObject> infoFromPck) {
        super(classes, infoFromPck);
    }

    public void init() {
        cloneColumns.clear();
        cloneColumnQuals.clear();
        tbpNames.clear();
    }

    /**
     * Clones are kept whatever the pck: the trigger of an ancestor in the pck is rebuilt with all of them.
     */
    public void saveCloneColumnInfo(ColumnElement column, HibernateClass hibernateClass) {
        if (!Boolean.TRUE.equals(column.isMappedAttr()) || column.getMappedClass() == null || column.getColumn() == null) {
            return;
        }
        String name = column.getColumn().replace("\"", "");
        cloneColumns.computeIfAbsent(column.getMappedClass(), k -> new TreeMap<>())
                .computeIfAbsent(sqlName(name), k -> new ArrayList<>()).add(hibernateClass);
        cloneColumnQuals.put(hibernateClass.getClassId() + ":" + name, column.getQual() != null ? column.getQual() : name);
    }

    public void addTbpName(HibernateClass hibernateClass) {
        if (!hibernateClass.isTemp() && !isFilterByPck(hibernateClass)) {
            tbpNames.add(hibernateClass.getClassId());
        }
    }

    /**
     * Drops the map trigger and its functions of every class, ahead of the table changes.
     */
    public Collection<String> getTriggerDropDdlScripts() {
        List<String> result = new ArrayList<>();
        tbpNames.forEach(classId -> result.add(GenerateMapColumnTrigger.generateDDLDropMapTrigger(classId)));
        return result;
    }

    public Collection<String> getTriggerCreateDdlScripts() {
        List<String> result = new ArrayList<>();
        cloneColumns.forEach((classId, attrs) -> {
            if (!isFilterByPck(classId)) {
                result.add(GenerateMapColumnTrigger.getIsParentFunction(classId, attrs)
                        + GenerateMapColumnTrigger.getMapFunction(classId, attrs)
                        + GenerateMapColumnTrigger.getMapTrigger(classId));
            }
        });
        return result;
    }

    /**
     * Fills the clone columns added by this deployment from their ancestor, unless postponed.
     */
    public Collection<String> getFillMapColumnScripts(ActionMode applyMode, Set<String> newColumnQuals) {
        return applyMode.isPostponedMode() ? new ArrayList<>() : getFillScripts(newColumnQuals, false);
    }

    /**
     * In postponed mode the same fills are queued in delayed_actions for the postponed run.
     */
    public Collection<String> getPostponedDeployFillMapColumnScripts(ActionMode applyMode, Set<String> newColumnQuals) {
        return applyMode.isPostponedMode() ? getFillScripts(newColumnQuals, true) : new ArrayList<>();
    }

    private List<String> getFillScripts(Set<String> newColumnQuals, boolean postponed) {
        List<String> result = new ArrayList<>();
        cloneColumns.forEach((mappedClassId, attrs) -> attrs.forEach((column, cloneClasses) -> cloneClasses.forEach(cloneClass -> {
            String qual = cloneClass.getClassId() + ":" + column.replace("\"", "");
            if (newColumnQuals.stream().noneMatch(qual::equalsIgnoreCase)) {
                return;
            }
            String sql = String.format(FILL_MAP_COLUMN, cloneClass.getTable(), column, column, mappedClassId);
            if (postponed) {
                result.add(String.format(POSTPONED_FILL_MAP_COLUMN, sql.replace("'", "''"), cloneClass.getClassId(),
                        cloneColumnQuals.get(qual)));
            } else {
                result.add(sql + ";");
            }
        })));
        return result;
    }
}
