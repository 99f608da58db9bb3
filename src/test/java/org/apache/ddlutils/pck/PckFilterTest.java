/*
 * In pck mode, PlatformUtils.getChangesByPckForGenerateDdl should narrow the difference between a
 * live model and a desired model down to the elements that pck lines name. The test builds both
 * models with the Models helpers and parses pck lines into a map keyed by class. It puts that map
 * and a pck-enabled ActionMode on the platform info, then compares the changes, rendered by
 * describe, with an expected list. Only the platform and the two models are passed to the call, so
 * the mode and the pck must be set on the platform info before it.
 */
package org.apache.ddlutils.pck;

import static org.apache.ddlutils.Models.check;
import static org.apache.ddlutils.Models.column;
import static org.apache.ddlutils.Models.database;
import static org.apache.ddlutils.Models.foreignKey;
import static org.apache.ddlutils.Models.index;
import static org.apache.ddlutils.Models.kinds;
import static org.apache.ddlutils.Models.pk;
import static org.apache.ddlutils.Models.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformUtils;
import org.apache.ddlutils.alteration.AddTableChange;
import org.apache.ddlutils.alteration.IColumnChange;
import org.apache.ddlutils.alteration.IIndexChange;
import org.apache.ddlutils.alteration.ModelChange;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.ViewDdl;
import org.apache.ddlutils.platform.postgresql.PostgreSql15Platform;
import org.apache.ddlutils.util.ActionMode;
import org.junit.jupiter.api.Test;

/**
 * Changes limited by a pck: PlatformUtils.getChangesByPckForGenerateDdl, that is the
 * comparator in pck mode and PckFilter.filterChangesByPck.
 */
class PckFilterTest {
    /**
     * Sets the qualifier and returns the same column so the call can sit inside table(...). The
     * expected changes show that ATTR lines pick columns by this qualifier in either letter case:
     * the lower-case "attr account ref" line still adds C_REF.
     */
    private static Column qual(Column column, String qual) {
        column.setColumnQual(qual);
        return column;
    }

    /**
     * A change that is neither an index, column nor table change gets an empty name, which is why
     * the expected list holds entries such as "AddForeignKeyChange " with a trailing space.
     */
    private static String describe(ModelChange change) {
        String name = change instanceof IIndexChange ? ((IIndexChange)change).getIndex().getName()
                : change instanceof IColumnChange ? ((IColumnChange)change).getColumn().getName()
                : change instanceof AddTableChange ? ((AddTableChange)change).getNewTable().getName() : "";
        return change.getClass().getSimpleName() + " " + name;
    }

    @Test
    void keepsWhatThePckNames() {
        // The live table has lower-case names, so ID and C_NUM in the desired table match existing
        // columns and bring no change.
        Table live = table("Z#ACCOUNT", pk(column("id", Types.NUMERIC, "38", true)), column("c_num", Types.VARCHAR, "20", false));
        index(live, "ix_account_num", false, "c_num");
        index(live, "z#ix_account_id", false, "id");
        // SN has no qualifier and C_CODE's qualifier CODE is named by no ATTR line, so neither is
        // added; only C_NOTE and C_REF are.
        Table desired = table("Z#ACCOUNT", pk(column("ID", Types.NUMERIC, "38", true)), qual(column("C_NUM", Types.VARCHAR, "20", false), "NUM"),
                column("SN", Types.NUMERIC, "38", false), qual(column("C_NOTE", Types.VARCHAR, "40", false), "NOTE"),
                qual(column("C_CODE", Types.VARCHAR, "10", false), "CODE"), qual(column("C_REF", Types.NUMERIC, "38", false), "REF"));
        index(desired, "IX_ACCOUNT_NUM", false, "C_NUM");
        index(desired, "IX_ACCOUNT_NOTE", false, "C_NOTE");
        index(desired, "IX_ACCOUNT_CODE", false, "C_CODE");
        // The Z# indexes lead to AddSysIndexChange. Only Z#IX_ACCOUNT_REF survives, because C_NOTE
        // and C_CODE each also carry a user index, which covers the system one even when the user
        // index itself is left out.
        index(desired, "Z#IX_ACCOUNT_NOTE", false, "C_NOTE");
        index(desired, "Z#IX_ACCOUNT_CODE", false, "C_CODE");
        index(desired, "Z#IX_ACCOUNT_REF", false, "C_REF");
        // Only CHK_NOTE is named by a CONS line, so a single AddCheckConstraintChange is expected.
        check(desired, "CHK_NOTE", "C_NOTE <> ''");
        check(desired, "CHK_CODE", "C_CODE <> ''");
        foreignKey(desired, "Z#FK_ACCOUNT_REF", "C_REF", "Z#CLIENT", "ID");
        // Only VW_RPT_NOTE is named, by the CRIT line.
        desired.addViewDdl(new ViewDdl("VW_RPT_NOTE", "SELECT 1"));
        desired.addViewDdl(new ViewDdl("VW_RPT_CODE", "SELECT 2"));
        // TYPE CLIENT brings the whole table. The assertion below shows that its qualified column
        // C_NAME is dropped while ID and the unqualified C_VALUE stay.
        Table client = table("Z#CLIENT", pk(column("ID", Types.NUMERIC, "38", true)), column("C_VALUE", Types.VARCHAR, "10", false),
                qual(column("C_NAME", Types.VARCHAR, "10", false), "NAME"));
        // Z#DOC is named only by a NOISE line, and the expected changes hold nothing for it.
        Table doc = table("Z#DOC", pk(column("ID", Types.NUMERIC, "38", true)));
        index(doc, "Z#IX_DOC_ID", false, "ID");

        Platform platform = new PostgreSql15Platform();
        ActionMode mode = new ActionMode(true);
        mode.setPckMode(true);
        platform.getPlatformInfo().setApplyMode(mode);
        Map<String, PckObject> pck = ParsePckFile.parsePck(List.of("ATTR ACCOUNT NOTE 'a comment", "attr account ref", "IDX ACCOUNT IX_ACCOUNT_NOTE",
                "CONS ACCOUNT CHK_NOTE", "CRIT ACCOUNT VW_RPT_NOTE", "TYPE CLIENT", "NOISE DOC"));
        platform.getPlatformInfo().setInfoFromPck(pck);
        List<ModelChange> changes = PlatformUtils.getChangesByPckForGenerateDdl(platform, database(live), database(desired, client, doc));

        // The expected order is columns, new table, user index, system index, foreign key, check,
        // view.
        assertEquals(List.of("AddColumnChange C_NOTE", "AddColumnChange C_REF", "AddTableChange Z#CLIENT", "AddIndexChange IX_ACCOUNT_NOTE",
                "AddSysIndexChange Z#IX_ACCOUNT_REF", "AddForeignKeyChange ", "AddCheckConstraintChange ", "AddViewDdlChange "),
                changes.stream().map(PckFilterTest::describe).collect(Collectors.toList()),
                "no table, column, index, constraint or view the pck does not name; no system index a user index covers");
        assertEquals(List.of("ID", "C_VALUE"), Arrays.stream(((AddTableChange)changes.get(2)).getNewTable().getColumns())
                .map(Column::getName).collect(Collectors.toList()), "a new table keeps its key and system columns only");
        // Computing the changes marks the pck's IDX entry as deployed.
        assertTrue(pck.get("ACCOUNT").getIndexes().get(0).isDeployed());
        // Comparing the live model with itself gives no changes, so ix_account_num, named by no
        // pck line, is not removed.
        assertEquals("", kinds(PlatformUtils.getChangesByPckForGenerateDdl(platform, database(live), database(live))),
                "equal user indexes the pck does not name stay");
    }
}
