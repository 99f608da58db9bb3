/*
 * Each test builds a live table and a desired table, runs them through compare, and checks the
 * kinds of the resulting changes, in order, as one string. The ActionMode is handed to the
 * platform once in the constructor and stays the same object. Tests therefore switch its
 * postponed, old and pck flags in place, and later compares in the same test see the change. JUnit
 * gives each test method a fresh instance, so flags set in one test do not carry into another.
 */
package org.apache.ddlutils.alteration;

import static org.apache.ddlutils.Models.check;
import static org.apache.ddlutils.Models.column;
import static org.apache.ddlutils.Models.database;
import static org.apache.ddlutils.Models.foreignKey;
import static org.apache.ddlutils.Models.index;
import static org.apache.ddlutils.Models.kinds;
import static org.apache.ddlutils.Models.pk;
import static org.apache.ddlutils.Models.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Types;
import java.util.List;
import java.util.Set;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformUtils;
import org.apache.ddlutils.model.PartitioningInfo;
import org.apache.ddlutils.model.PartitioningInfo.PartitionType;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.ViewDdl;
import org.apache.ddlutils.model.trigger.TriggerFactory;
import org.apache.ddlutils.platform.postgresql.PostgreSql15Platform;
import org.apache.ddlutils.util.ActionMode;
import org.junit.jupiter.api.Test;

/**
 * The comparator as the deployers reach it (PlatformUtils on a PostgreSQL platform): a live model
 * as the reader gives it back against a desired model as the archive gives it.
 */
class ModelComparatorTest {
    private final Platform platform = new PostgreSql15Platform();
    private final ActionMode mode = new ActionMode(true);

    ModelComparatorTest() {
        platform.getPlatformInfo().setApplyMode(mode);
    }

    /**
     * Each side is wrapped in its own single-table database. A case that needs more tables calls
     * getChangesForGenerateDdl directly.
     */
    private List<ModelChange> compare(Table live, Table desired) {
        return PlatformUtils.getChangesForGenerateDdl(platform, database(live), database(desired));
    }

    /** Z#ACCOUNT as the reader returns it: names folded to lower case, the PK named. */
    private static Table live() {
        // Lower-case names, NUMERIC c_sum with scale 2 (column index 2) and a named primary key.
        Table table = table("Z#ACCOUNT", pk(column("id", Types.NUMERIC, "38", true)), column("c_num", Types.VARCHAR, "20", true),
                column("c_sum", Types.NUMERIC, "17", false), column("C#NAME", Types.VARCHAR, "100", false));
        table.getColumns()[2].setScale(2);
        table.setPrimaryKeyName("Z#ACCOUNT_pkey");
        return table;
    }

    /** Z#ACCOUNT as the archive gives it. */
    private static Table desired() {
        // The same columns as live(), but with upper-case names, DECIMAL for C_SUM and no primary
        // key name.
        Table table = table("Z#ACCOUNT", pk(column("ID", Types.NUMERIC, "38", true)), column("C_NUM", Types.VARCHAR, "20", true),
                column("C_SUM", Types.DECIMAL, "17", false), column("C#NAME", Types.VARCHAR, "100", false));
        table.getColumns()[2].setScale(2);
        return table;
    }

    @Test
    void tablesAndColumns() {
        assertEquals("", kinds(compare(live(), desired())), "names differing in case only, DECIMAL against NUMERIC");

        // A table only the desired model has comes out as AddTable, followed by its system index,
        // foreign key and check, each as its own change.
        Table doc = table("Z#DOC", pk(column("ID", Types.NUMERIC, "38", true)), column("C_ACC", Types.NUMERIC, "38", false));
        index(doc, "Z#IX_DOC_ACC", false, "C_ACC");
        foreignKey(doc, "Z#FK_DOC_ACC", "C_ACC", "Z#ACCOUNT", "ID");
        check(doc, "CHK_DOC", "C_ACC > 0");
        assertEquals("AddTable AddSysIndex AddForeignKey AddCheckConstraint",
                kinds(PlatformUtils.getChangesForGenerateDdl(platform, database(live()), database(desired(), doc))));

        // Dropping C_SUM, widening C_NUM from 20 to 30 and adding C_NOTE give one change each, in
        // the order remove, redefine, add.
        Table desired = desired();
        desired.removeColumn(desired.findColumn("C_SUM"));
        desired.findColumn("C_NUM").setSize("30");
        desired.addColumn(column("C_NOTE", Types.VARCHAR, "40", false));
        List<ModelChange> changes = compare(live(), desired);
        assertEquals("RemoveColumn ColumnDefinition AddColumn", kinds(changes));
        assertNull(((AddColumnChange)changes.get(2)).getNextColumn(), "the column is appended");

        Table live = live();
        // The live key column loses its primary-key flag, while the desired side keeps it.
        live.findColumn("id").setPrimaryKey(false);
        assertEquals("AddPrimaryKey", kinds(compare(live, desired())));

        // Both sides get RANGE partitioning on the first column with the same bound, differing
        // only in the third constructor argument. Live still lacks its primary key, so
        // AddPrimaryKey comes first.
        live.setPartitioningInfo(new PartitioningInfo(PartitionType.RANGE, live.getColumn(0), false, List.of("'2024-01-01'")));
        desired = desired();
        desired.setPartitioningInfo(new PartitioningInfo(PartitionType.RANGE, desired.getColumn(0), true, List.of("'2024-01-01'")));
        assertEquals("AddPrimaryKey CreateTablePartitions", kinds(compare(live, desired)), "no DEFAULT partition");
    }

    @Test
    void notNullInPostponedMode() {
        mode.setPostonedNode(true);
        Table live = live();
        // Live C_NUM is now nullable and shorter (10), so the desired column both widens it and
        // requires NOT NULL. C_CODE is a new required column.
        live.findColumn("c_num").setRequired(false);
        live.findColumn("c_num").setSize("10");
        Table desired = desired();
        desired.addColumn(column("C_CODE", Types.VARCHAR, "5", true));
        List<ModelChange> changes = compare(live, desired);

        assertEquals("ColumnDefinition AddColumn PostponedColumn PostponedColumn", kinds(changes));
        assertFalse(((ColumnDefinitionChange)changes.get(0)).getNewColumn().isRequired(), "the type change leaves NOT NULL to the action");
        assertFalse(((AddColumnChange)changes.get(1)).getNewColumn().isRequired(), "a new column is added nullable");
        // The third change is the postponed NOT NULL for C_NUM, with the need-remove flag set. The
        // fourth, for the new C_CODE, has that flag cleared.
        PostponedColumnChange existing = (PostponedColumnChange)changes.get(2);
        assertEquals("C_NUM true CREATE_RESTRICTIONS NOT_NULL", existing.getColumn().getName() + " " + existing.isNeedRemove() + " "
                + existing.getActionGroupName() + " " + existing.getActionTypeName());
        assertFalse(((PostponedColumnChange)changes.get(3)).isNeedRemove(), "nothing to remove for a new column");
    }

    @Test
    void indexes() {
        Table live = live();
        // Live indexes in order: a system index on c_num; a user expression index with fillfactor
        // and a predicate (index 1); a system index the archive lacks; and a plain user index.
        index(live, "Z#IX_ACCOUNT_NUM", false, "c_num");
        index(live, "ix_account_name", false, "upper(\"C#NAME\"::text)").getProperties().addProperty("POSTGRESQL", "fillfactor", "80");
        live.getIndex(1).getProperties().addProperty("POSTGRESQL", "where", "c_sum > 0::numeric");
        index(live, "z#ix_account_old", false, "c_sum");
        index(live, "ix_account_user", false, "c_sum");
        // The desired indexes match the first, second and fourth live ones except for case, casts
        // and quoting.
        Table desired = desired();
        index(desired, "Z#IX_ACCOUNT_NUM", false, "C_NUM");
        index(desired, "IX_ACCOUNT_NAME", false, "upper(\"C#NAME\")").getProperties().addProperty("POSTGRESQL", "fillfactor", "80");
        desired.getIndex(1).getProperties().addProperty("POSTGRESQL", "where", "C_SUM > 0");
        index(desired, "ix_account_user", false, "C_SUM");
        assertEquals("", kinds(compare(live, live)), "equal models give nothing");
        assertEquals("RemoveSysIndex", kinds(compare(live, desired)), "casts, quotes and case do not count");
        // Old mode reports the dropped system index as a plain RemoveIndex. It is switched off
        // again so the rest of the test runs in normal mode.
        mode.setOldMode(true);
        assertEquals("RemoveIndex", kinds(compare(live, desired)), "the cleaner's mode: plain index changes");
        mode.setOldMode(false);

        // Adds a new system index and a new unique two-column index. It also makes three desired
        // indexes differ from live: Z#IX_ACCOUNT_NUM by fillfactor, IX_ACCOUNT_NAME by predicate,
        // and ix_account_user by descending order.
        index(desired, "Z#IX_ACCOUNT_SUM", false, "C_SUM");
        index(desired, "IX_ACCOUNT_NEW", true, "C_NUM", "C#NAME");
        desired.findIndex("ix_account_user").getColumn(0).setDescending(true);
        desired.findIndex("Z#IX_ACCOUNT_NUM").getProperties().addProperty("POSTGRESQL", "fillfactor", "70");
        desired.getIndex(1).getProperties().addProperty("POSTGRESQL", "where", "C_SUM > 1");
        assertEquals("UpdateIndex UpdateIndex UpdateIndex RemoveSysIndex AddSysIndex AddIndex AddIndex AddSysIndex AddIndex",
                kinds(compare(live, desired)), "fillfactor, predicate and direction count");

        // Both settings stay on to the end of this test. They turn the same comparison into seven
        // changes, two of them SkippedIndex and three PostponedAddIndex.
        platform.getPlatformInfo().setSkipExistsUserIndexConstraints(true);
        mode.setPostonedNode(true);
        List<ModelChange> changes = compare(live, desired);
        assertEquals("UpdateIndex RemoveSysIndex PostponedAddIndex SkippedIndex SkippedIndex PostponedAddIndex PostponedAddIndex",
                kinds(changes), "a differing user index is skipped, not dropped");
        // The third change is the postponed add of Z#IX_ACCOUNT_NUM, whose fillfactor differs. It
        // has the need-remove flag set and is filed under CREATE_RESTRICTIONS and INDEX.
        PostponedAddIndexChange postponed = (PostponedAddIndexChange)changes.get(2);
        assertEquals("Z#IX_ACCOUNT_NUM true CREATE_RESTRICTIONS INDEX", postponed.getIndex().getName() + " " + postponed.isNeedRemove() + " "
                + postponed.getActionGroupName() + " " + postponed.getActionTypeName());
    }

    @Test
    void constraintsAndForeignKeys() {
        Table live = live();
        // Live checks appear as PostgreSQL returns them, in lower case and with casts.
        // z#fk_renamed matches Z#FK_NUM in everything but its name, and Z#FK_GONE has no desired
        // counterpart.
        check(live, "chk_sum", "c_sum >= 0::numeric");
        check(live, "chk_num", "length(c_num::text) > 1");
        check(live, "chk_old", "c_sum < 100::numeric");
        foreignKey(live, "z#fk_renamed", "c_num", "Z#OTHER", "c_code");
        foreignKey(live, "Z#FK_GONE", "c_sum", "Z#OTHER", "id");
        Table desired = desired();
        // CHK_SUM equals chk_sum once case and casts are ignored. CHK_NUM differs in its bound (2
        // against 1). CHK_NEW and Z#FK_NAME are new, and chk_old goes away.
        check(desired, "CHK_SUM", "C_SUM >= 0");
        check(desired, "CHK_NUM", "length(\"C_NUM\") > 2");
        check(desired, "CHK_NEW", "C_SUM BETWEEN 0 AND 10");
        foreignKey(desired, "Z#FK_NUM", "C_NUM", "Z#OTHER", "C_CODE");
        foreignKey(desired, "Z#FK_NAME", "C#NAME", "Z#OTHER", "C_NAME");
        assertEquals("RemoveForeignKey UpdateCheckConstraint RemoveCheckConstraint AddForeignKey AddCheckConstraint AddCheckConstraint",
                kinds(compare(live, desired)), "an equal key under another name is kept");

        // In pck mode, with chk_old removed from live, comparing live with itself still yields
        // changes for the two remaining checks.
        mode.setPckMode(true);
        live.removeCheckConstraint(live.getCheckConstraints()[2]);
        assertEquals("UpdateCheckConstraint UpdateCheckConstraint AddCheckConstraint AddCheckConstraint", kinds(compare(live, live)),
                "a pck re-creates equal constraints");
    }

    @Test
    void viewsAndLogTriggers() {
        String body = "$function$\nBEGIN\n  PERFORM logvals(NEW.id);\n  RETURN NEW;\nEND;\n$function$";
        Table live = live();
        // The live view text as PostgreSQL prints it back: lower case, a schema-qualified table,
        // AS aliases, a cast and a closing semicolon.
        live.addViewDdl(new ViewDdl("vw_rpt_account", " SELECT a.c_num AS num\n   FROM app.\"Z#ACCOUNT\" a\n  WHERE a.c_sum > 0::numeric;"));
        live.addViewDdl(new ViewDdl("vw_crit_other", "SELECT 1;"));
        live.addTrigger(TriggerFactory.createTrigger("LOG_Z#ACCOUNT", "CREATE TRIGGER ...", "CREATE FUNCTION app.f() " + body,
                Set.of("UPDATE", "DELETE")));
        Table desired = desired();
        desired.addViewDdl(new ViewDdl("VW_RPT_ACCOUNT", "select A.C_NUM num from \"Z#ACCOUNT\" A where A.C_SUM > 0"));
        // The desired trigger uses lower-case DDL, an unqualified function name, CRLF line ends
        // with deeper indentation, and its events in another order.
        desired.addTrigger(TriggerFactory.createTrigger("LOG_Z#ACCOUNT", "create trigger ...", "create function f() "
                + body.replace("\n  ", "\r\n    "), Set.of("DELETE", "UPDATE")));
        assertEquals("", kinds(compare(live, desired)), "the texts PostgreSQL prints back equal the desired ones");

        Table dropping = desired();
        dropping.addDropTrigger(TriggerFactory.createDropTrigger("LOG_Z#ACCOUNT", "DROP TRIGGER ..."));
        assertEquals("RemoveLogTriggerDdl", kinds(compare(live, dropping)));
        // A fresh live table has neither view nor trigger, so both are added.
        assertEquals("AddLogTriggerDdl AddViewDdl", kinds(compare(live(), desired)));

        desired.removeTrigger(desired.getTriggers()[0]);
        // The replacement body passes NEW.c_num instead of NEW.id, which gives
        // UpdateLogTriggerDdl. A second desired view and a wider C_NUM (40) complete the case.
        desired.addTrigger(TriggerFactory.createTrigger("LOG_Z#ACCOUNT", "", "create function f() " + body.replace("NEW.id", "NEW.c_num"),
                Set.of("DELETE", "UPDATE")));
        desired.addViewDdl(new ViewDdl("VW_RPT_NEW", "SELECT 2"));
        desired.findColumn("C_NUM").setSize("40");
        List<ModelChange> changes = compare(live, desired);
        assertEquals("RemoveViewDdl RemoveViewDdl ColumnDefinition UpdateLogTriggerDdl AddViewDdl AddViewDdl AddViewDdl", kinds(changes),
                "a column change re-creates the views of its table");
        // The seventh change re-adds vw_crit_other, a live view the desired table does not have.
        AddViewDdlChange recreated = (AddViewDdlChange)changes.get(6);
        assertEquals("vw_crit_other", recreated.getNewViewDdl().getName(), "a live view the archive lacks comes back as it was");
    }
}
