/*
 * Collects, per class, the columns whose values are archived and turns them into PostgreSQL DDL.
 * That DDL is an archive table Z#<classId>#ARC with an index on id, plus an after-update trigger
 * function that inserts the old value of each changed column. saveArchiveInfo is called per column
 * to fill the shared archiveColumns map, recursing into components; the script getters read that
 * map, so they must follow the collection, and clear resets it between runs. A class seen with no
 * archived columns keeps an empty entry, which yields drop scripts instead of create scripts. On
 * Oracle connections createOrDeleteArchiveTable does nothing.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.archive;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformUtils;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.pck.PckObject;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ColumnElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ComponentElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.AbstractTriggerDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.ConnectType;

/**
 * Archive of attributes (logging meta "1x"): table "Z#<classId>#ARC" and the after-update trigger
 * "UPD_Z#<classId>" that writes the replaced value there. A class without archived attributes gets
 * the drops instead.
 */
public class ArchiveTableDeployer extends AbstractTriggerDeployer {

    /**
     * Index named Z#IX_Z#<classId>#ARC on the archive table; both placeholders take the class id.
     */
    private static final String CREATE_INDEX = "CREATE INDEX IF NOT EXISTS \"Z#IX_Z#%s#ARC\" ON \"Z#%s#ARC\" (id);" + ArchiveTableUtils.LINE_SEPARATOR;

    /**
     * Drops the trigger on table Z#<classId> and its function; all three placeholders take the
     * class id.
     */
    private static final String DROP_TRIGGER = "drop trigger IF EXISTS \"UPD_Z#%s\" on \"Z#%s\" ;\r\n"
            + "drop function IF EXISTS \"UPD_Z#%s\"() ;\r\n";

    /**
     * The first placeholder is the class id, the second the concatenated per-column sections.
     */
    private static final String CREATE_TRIGGER_FUNCTION = "create or replace function \"UPD_Z#%s\"()\r\n"
            + "returns trigger \r\n"
            + "LANGUAGE plpgsql \r\n"
            + "as $$ \r\n"
            + "begin \r\n"
            + "%s"
            + "\tRETURN NEW; \r\n"
            + "end; \r\n"
            + "$$; \r\n";

    /**
     * One section per archived column. When OLD and NEW differ, with nulls compared by is distinct
     * from, it inserts the row id and the column qual. It also stores the time, the session user
     * cut to 30 characters, the base class id and the old value cast to varchar and cut to 4000
     * characters.
     */
    private static final String SECTION_COLUMN = "\tif OLD.%s is distinct from NEW.%s then \r\n"
            + "\t\tinsert into \"Z#%s#ARC\" (id, qual, time, username, base_id, value) \r\n"
            + "\t\tvalues (OLD.id, '%s', localtimestamp, substr(session_user, 1, 30), %s, substr(OLD.%s::varchar, 1, 4000)); \r\n"
            + "\tend if; \r\n";

    /**
     * Drop before create, so rerunning the script replaces an existing trigger.
     */
    private static final String CREATE_TRIGGER = "drop trigger IF EXISTS \"UPD_Z#%s\" on \"Z#%s\" ;\r\n"
            + "create trigger \"UPD_Z#%s\" \r\n"
            + "AFTER update ON \"Z#%s\" FOR EACH row execute procedure \"UPD_Z#%s\"(); \r\n";

    /**
     * Archived columns by classId; an empty list marks a class whose archive is dropped.
     */
    private final Map<String, List<ColumnElement>> archiveColumns = new TreeMap<>();

    public ArchiveTableDeployer(Map<String, HibernateClass> classes, Map<String, PckObject> infoFromPck) {
        super(classes, infoFromPck);
    }

    public void clear() {
        archiveColumns.clear();
    }

    public void saveArchiveInfo(ColumnElement column, HibernateClass hibernateClass) {
        // Classes without an id, or filtered out by the pck, get no entry at all, so no script is
        // produced for them.
        if (!hibernateClass.isHasId() || isFilterByPck(hibernateClass)) {
            return;
        }
        // The entry is created even when no column is archived, which marks the class for drop
        // scripts; e.g. a class whose attributes all lack archiving ends up with an empty list.
        List<ColumnElement> columns = archiveColumns.computeIfAbsent(hibernateClass.getClassId(), k -> new ArrayList<>());
        // A component contributes its child columns recursively, each checked on its own.
        if (column instanceof ComponentElement) {
            ((ComponentElement) column).getColumns().forEach(c -> saveArchiveInfo(c, hibernateClass));
        } else if (column.isArchive()) {
            columns.add(column);
        }
    }

    public List<String> getTableDdlScripts(Map<String, Table> tables, List<DBIElementException> errors) {
        // get always finds a list here, since getScripts only passes keys of archiveColumns.
        return getScripts(tables, classId -> archiveColumns.get(classId).isEmpty()
                ? ArchiveTableUtils.generateDropDDLArchive(classId) : ArchiveTableUtils.generateDDLArchive(classId));
    }

    public List<String> getIndexTableDdlScripts(Map<String, Table> tables, List<DBIElementException> errors) {
        // Classes with an empty list get no index script; the null is filtered out in getScripts.
        return getScripts(tables, classId -> archiveColumns.get(classId).isEmpty()
                ? null : String.format(CREATE_INDEX, classId, classId));
    }

    /**
     * Scripts for the classes whose table is in the desired model; the script of a class may be
     * null (none).
     */
    private List<String> getScripts(Map<String, Table> tables, Function<String, String> script) {
        // Only classes whose table Z#<classId> is in the given map get scripts, in class id order
        // from the TreeMap. The result is a mutable ArrayList, which createOrDeleteArchiveTable
        // appends to.
        return archiveColumns.keySet().stream().filter(classId -> tables.containsKey("Z#" + classId))
                .map(script).filter(Objects::nonNull).collect(Collectors.toCollection(ArrayList::new));
    }

    public List<String> getTriggerDropDdlScripts() {
        List<String> result = new ArrayList<>();
        // Unlike the create scripts, drops cover every collected class, with or without archived
        // columns.
        archiveColumns.keySet().forEach(classId -> result.add(String.format(DROP_TRIGGER, classId, classId, classId)));
        return result;
    }

    public List<String> getTriggerCreateDdlScripts() {
        List<String> result = new ArrayList<>();
        archiveColumns.forEach((classId, columns) -> {
            // A class with no archived columns gets only the drop script from
            // getTriggerDropDdlScripts.
            if (columns.isEmpty()) {
                return;
            }
            StringBuilder body = new StringBuilder();
            columns.forEach(column -> {
                String name = sqlName(column.getColumn());
                // The logged qual is the column's qual, or else the column name without double
                // quotes, upper-cased; e.g. column "C_SUM" without a qual gives C_SUM.
                String qual = (column.getQual() != null ? column.getQual() : column.getColumn().replace("\"", "")).toUpperCase();
                // Written as a SQL string literal, or as the keyword null when the column has no
                // base class id.
                String baseId = column.getBaseClassId() == null ? "null" : "'" + column.getBaseClassId() + "'";
                // Single quotes in the qual are doubled to keep the literal valid. The column name
                // fills both comparison slots and the old value slot.
                body.append(String.format(SECTION_COLUMN, name, name, classId, qual.replace("'", "''"), baseId, name));
            });
            // One script per class: the function text followed by the trigger drop and create.
            result.add(String.format(CREATE_TRIGGER_FUNCTION, classId, body)
                    + String.format(CREATE_TRIGGER, classId, classId, classId, classId, classId));
        });
        return result;
    }

    /**
     * The cleaner's path: creates or drops the archive tables and their indexes directly.
     */
    public void createOrDeleteArchiveTable(Connection connection, ConnectType connectType, Platform platform,
                                           List<DBIElementException> errors, Map<String, Table> tables) {
        // Archive tables are handled only for non-Oracle connections.
        if (ConnectType.isOracle(connectType)) {
            return;
        }
        // Table scripts run before index scripts, so each index follows its table. Each script
        // runs as a batch, and its errors are added to the shared list rather than thrown.
        List<String> scripts = getTableDdlScripts(tables, errors);
        scripts.addAll(getIndexTableDdlScripts(tables, errors));
        scripts.forEach(sql -> errors.addAll(PlatformUtils.evaluateBatch(connection, platform, sql)));
    }
}
