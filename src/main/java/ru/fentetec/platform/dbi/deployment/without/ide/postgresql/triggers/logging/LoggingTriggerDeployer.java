/*
 * Decides which classes get a PostgreSQL logging trigger and attaches create or drop trigger
 * definitions to the DdlUtils tables. addTriggerInfo is called once per class to record its
 * AUTO-logged columns, flattened out of components, and to note whether any of them also logs
 * inserts; clear resets that state. createLoggingTriggers then walks the recorded classes. A class
 * with logged columns gets a LOG_Z# trigger on DELETE and UPDATE, plus INSERT when needed, and a
 * class without any gets a drop trigger. LoggingTriggersGenerator supplies the DDL text.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.logging;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.trigger.ExistingTrigger;
import org.apache.ddlutils.model.trigger.NonExistingTrigger;
import org.apache.ddlutils.model.trigger.TriggerFactory;
import org.apache.ddlutils.pck.PckObject;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ColumnElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ComponentElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.AbstractTriggerDeployer;

public class LoggingTriggerDeployer extends AbstractTriggerDeployer {
    /* Признак AUTO логирования */
    public static final byte ATTR_LOGGING_AUTO = 1;
    /* Признак логирования вставки */
    private static final byte ATTR_LOGGING_NEW = 4;

    /**
     * Holds every class passed to addTriggerInfo that was not filtered out, even one with an empty
     * list. createLoggingTriggers relies on those empty entries to emit drops for classes that no
     * longer log anything.
     */
    private Map<HibernateClass, List<ColumnElement>> loggingColumns = new HashMap<>();
    /**
     * Lists the classes with at least one AUTO column that also carries the insert flag; contains
     * checks on it are linear.
     */
    private List<HibernateClass> hasLoggingNewColumnClasses = new ArrayList<>();


    public LoggingTriggerDeployer(Map<String, HibernateClass> classes, Map<String, PckObject> infoFromPck) {
        super(classes, infoFromPck);
    }

    /**
     * Without this call, both collections keep classes from earlier addTriggerInfo calls, and
     * createLoggingTriggers would process them again.
     */
    public void clear() {
        loggingColumns.clear();
        hasLoggingNewColumnClasses.clear();
    }

    public void addTriggerInfo(HibernateClass hibernateClass) {
        // Temporary and package-filtered classes are never recorded, so they get neither a trigger
        // nor a drop.
        if (hibernateClass.isTemp() || isFilterByPck(hibernateClass)) {
            return;
        }

        // сбор полей с AUTO логированием для создания триггера
        List<ColumnElement> columns = new ArrayList<>();
        accumulateLoggingColumns(hibernateClass.getColumns(), columns);
        loggingColumns.put(hibernateClass, columns);
        if (hasLoggingNew(columns)) {
            hasLoggingNewColumnClasses.add(hibernateClass);
        }
    }

    public void createLoggingTriggers(Map<String, Table> tables) {
        loggingColumns.forEach((hibernateClass, columns) -> {
            if (!columns.isEmpty()) {

                // при наличии поля с LOG_ACTION_NEW
                // добавляем insert в секцию тригрера
                boolean needAddSectionInsert = isNeedAddSectionInsert(hibernateClass);
                Set<String> events = fillEvents(needAddSectionInsert);

                ExistingTrigger trigger = TriggerFactory.createTrigger("LOG_Z#" + hibernateClass.getClassId(),
                        LoggingTriggersGenerator.generateDDLTrigger(classes, hibernateClass, columns, needAddSectionInsert),
                        LoggingTriggersGenerator.generateDDLTriggerFunction(classes, hibernateClass, columns, needAddSectionInsert),
                        events);

                // Precondition: tables must hold an entry keyed Z# plus the class id for every
                // recorded class, on both branches.
                Table table = tables.get("Z#" + hibernateClass.getClassId());
                table.addTrigger(trigger);
            } else {
                NonExistingTrigger dropTrigger = TriggerFactory.createDropTrigger("LOG_Z#" + hibernateClass.getClassId(),
                    LoggingTriggersGenerator.createTriggerDrop(hibernateClass.getClassId()));
                Table table = tables.get("Z#" + hibernateClass.getClassId());
                table.addDropTrigger(dropTrigger);
            }
        });
    }

    private Set<String> fillEvents(boolean needAddSectionInsert) {
        Set<String> events = new HashSet<>();

        if (needAddSectionInsert) {
            events.add("INSERT");
        }

        // DELETE and UPDATE are added for every logged class; the set is a HashSet, so event order
        // is not fixed.
        events.addAll(Arrays.asList("DELETE", "UPDATE"));
        return events;
    }

    private void accumulateLoggingColumns(List<ColumnElement> hibernateColumns, List<ColumnElement> accumulatorOfColumns) {
        for (ColumnElement hibernateColumn : hibernateColumns) {
            if (hibernateColumn instanceof ComponentElement) {
                ComponentElement struct = (ComponentElement) hibernateColumn;
                accumulateLoggingColumns(struct.getColumns(), accumulatorOfColumns);
            } else {
                // Mapped attributes are skipped; a null isMappedAttr counts as not mapped.
                if (Boolean.TRUE.equals(hibernateColumn.isMappedAttr())) {
                    continue;
                }
                if (Strings.isNullOrEmpty(hibernateColumn.getLogging())) {
                    continue;
                }
                String loggingValue = hibernateColumn.getLogging();

                // признак берётся из последней шестнадцатеричной цифры значения
                int intLoggingValue = Integer.parseUnsignedInt(loggingValue.substring(loggingValue.length() - 1), 16);
                // Example: logging value 1D gives last digit D = 13 = binary 1101, so bit 1 (AUTO)
                // and bit 4 (insert) are both set. A value of 12 gives 2, so that column is
                // skipped.
                if ((intLoggingValue & ATTR_LOGGING_AUTO) != ATTR_LOGGING_AUTO) {
                    continue;
                }

                accumulatorOfColumns.add(hibernateColumn);
            }
        }
    }

    private boolean hasLoggingNew(List<ColumnElement> columnsNeedLogging) {
        // Only AUTO columns reach this check, so an insert flag on a column without AUTO never
        // adds the INSERT event.
        return columnsNeedLogging.stream().anyMatch(this::isLoggingNew);
    }

    private boolean isLoggingNew(ColumnElement elem) {
        int intLoggingValue = LoggingTriggersGenerator.parseUnsignedInt(elem.getLogging());
        return (intLoggingValue & ATTR_LOGGING_NEW) == ATTR_LOGGING_NEW;
    }

    /**
     * Returns true only for a class that has an insert-logged column while none of its ancestors
     * do. The INSERT section therefore goes on the topmost qualifying class in a chain: if both a
     * class and its parent qualify, only the parent gets INSERT.
     */
    private boolean isNeedAddSectionInsert(HibernateClass hibernateClass) {
        boolean needLoggingNew = hasLoggingNewColumnClasses.contains(hibernateClass);
        if (needLoggingNew) {
            HibernateClass parentClass = hibernateClass.getParentClass();
            while (parentClass != null) {
                if (hasLoggingNewColumnClasses.contains(parentClass)) {
                    return false;
                }

                parentClass = parentClass.getParentClass();
            }
        }
        return needLoggingNew;
    }
}
