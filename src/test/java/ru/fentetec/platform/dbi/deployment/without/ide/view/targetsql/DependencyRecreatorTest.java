/*
 * Exercises DependencyRecreator on a schema holding table t and three views: vw_crit_a reads from
 * vw_rpt_b, and vw_other matches neither prefix. First, prepareDependences writes create and drop
 * scripts under ddl_scripts/views in the temp directory. Next, deleteDependencies drops only the
 * prefixed views, and createDependencies restores them after t changes. The test calls them in
 * that order and also checks that no connections stay open and that a failed restore throws.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.view.targetsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.ds.PGSimpleDataSource;

import ru.fentetec.platform.dbi.TestSupport;
import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;

/**
 * The vw_crit_/vw_rpt_ views of a schema are saved in dependency order, dropped and created again.
 */
class DependencyRecreatorTest {
    /**
     * Names come back in lower case and sorted, so expected lists can be compared exactly.
     */
    private static final String VIEWS = "select viewname from pg_views where schemaname = current_schema order by 1";

    @TempDir
    Path dir;

    private String schema;

    @BeforeEach
    void createSchema() throws Exception {
        schema = TestSupport.createSchema("recreator");
    }

    @AfterEach
    void dropSchema() throws Exception {
        TestSupport.dropSchema(schema);
    }

    @Test
    void savesDropsAndRecreatesViewsInDependencyOrder() throws Exception {
        TestSupport.execute(schema, "create table t(id int, c varchar(10)); insert into t values (1, 'a');"
                + " create view vw_rpt_b as select id, c from t; create view vw_crit_a as select c from vw_rpt_b where id = 1;"
                + " create view vw_other as select id from t");
        // a data source without a current schema: the saved files name the schema given here
        PGSimpleDataSource dataSource = TestSupport.dataSource(null);
        // Tagging connections with the schema name lets the pg_stat_activity count below find only
        // this recreator's sessions.
        dataSource.setApplicationName(schema);
        DependencyRecreator recreator = new DependencyRecreator(dataSource, dir.toString(), schema);
        recreator.prepareDependences();
        String create = TestSupport.read(dir.resolve("ddl_scripts/views/create_views_target_sql.sql"));
        String drop = TestSupport.read(dir.resolve("ddl_scripts/views/drop_views_target_sql.sql"));
        // The create script must name VW_RPT_B before VW_CRIT_A because the latter selects from
        // it, and it must skip VW_OTHER. Names appear upper-case.
        assertTrue(create.indexOf("VIEW VW_RPT_B") < create.indexOf("VIEW VW_CRIT_A") && !create.contains("VW_OTHER"), create);
        // The drop order is the reverse, dependents first.
        assertTrue(drop.indexOf("VIEW IF EXISTS VW_CRIT_A") < drop.indexOf("VIEW IF EXISTS VW_RPT_B") && !drop.contains("VW_OTHER"), drop);

        recreator.deleteDependencies();
        // Only vw_other remains after the delete.
        assertEquals(List.of(List.of("vw_other")), TestSupport.query(schema, VIEWS));
        // PostgreSQL refuses to change a column type that a view uses, so this alter succeeds only
        // because the prefixed views are gone; vw_other uses only id.
        TestSupport.execute(schema, "alter table t alter c type varchar(50)");
        recreator.createDependencies();
        // All three views exist again, listed alphabetically.
        assertEquals(List.of(List.of("vw_crit_a"), List.of("vw_other"), List.of("vw_rpt_b")), TestSupport.query(schema, VIEWS));
        // The recreated chain still yields the row inserted at the start.
        assertEquals(List.of(List.of("a")), TestSupport.query(schema, "select c from vw_crit_a"));
        // no connection is left open
        assertEquals(List.of(List.of("0")), TestSupport.query(null, "select count(*) from pg_stat_activity where application_name = ?", schema));

        // views that cannot be created again are an error, not a success
        recreator.deleteDependencies();
        // Dropping c leaves vw_rpt_b's saved definition referring to a missing column, so
        // recreating it must fail.
        TestSupport.execute(schema, "alter table t drop column c");
        assertThrows(DbiRuntimeException.class, recreator::createDependencies);
    }
}
