/*
 * Checks that initialising an empty schema creates the tables delayed_actions, long_data and
 * object_rights and exactly four functions. It also checks that a repeated initialisation writes
 * server notices into a configured deployment log, and that values passed through logvals reach
 * the aud audit view. The schema name also serves as obj_id for audit rows, so cleanup can delete
 * exactly this test's rows before dropping the schema.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.apache.ddlutils.DeploymentLogger;
import org.apache.ddlutils.logging.LogManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.fentetec.platform.dbi.TestSupport;

/**
 * An empty schema gets the tables and functions the deployers use, and logged values reach the shared audit log.
 */
class DbiConnectionUtilsTest {
    /**
     * Eight hex characters of a UUID with dashes removed, such as "initdb_1a2b3c4d", give each run
     * its own schema so runs do not collide.
     */
    private final String schema = "initdb_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @AfterEach
    void dropSchema() throws Exception {
        // Audit rows live in the aud schema, not the test schema, so dropping the schema alone
        // would leave them behind.
        TestSupport.query(null, "delete from aud.values_log where obj_id = ? returning obj_id", schema);
        TestSupport.dropSchema(schema);
    }

    @Test
    void initialisesAnEmptySchema(@TempDir Path dir) throws Exception {
        DbiConnectionUtils.initializeEmptyDB(TestSupport.dataSource(null), schema);
        // a second run logs each notice of the server
        DeploymentLogger log = LogManager.getDeploymentLogger(DbiConnectionUtilsTest.class);
        // The logger is configured and started only around the second run, so the file holds that
        // run's notices.
        log.configure(dir.resolve("init.log").toString());
        log.start(DeploymentLogger.DBIAction.DBI_INIT);
        DbiConnectionUtils.initializeEmptyDB(TestSupport.dataSource(null), schema);
        log.finish(List.of());
        // The file is read only after finish has been called.
        String notices = TestSupport.read(dir.resolve("init.log"));
        // This notice appears because the table already exists from the first run, and the second
        // run still completes.
        assertTrue(notices.contains("relation \"delayed_actions\" already exists"), notices);

        assertTrue(TestSupport.relations(schema).containsAll(List.of("delayed_actions", "long_data", "object_rights")));
        // A new delayed_actions row gets execute_success 0 without it being supplied, and the
        // query returns values as strings.
        assertEquals(List.of(List.of("0")), TestSupport.query(schema, "insert into delayed_actions(sql) values ('select 1') returning execute_success"));
        // Ordering by name makes the expected list exact: no other function may exist in the
        // schema.
        assertEquals(List.of(List.of("get_ses_id"), List.of("get_usr"), List.of("logvals"), List.of("to_char")), TestSupport.query(schema,
                "select proname from pg_proc where pronamespace = current_schema::regnamespace order by 1"));
        // what a logging trigger calls
        TestSupport.query(schema, "select logvals(?, get_ses_id(), get_usr(), 'QUAL', 'N', to_char(5.5), 'DOC')", schema);
        // The arguments QUAL, 5.5 and DOC come back in the view's columns, and user_id equals
        // TestSupport.USER.
        assertEquals(List.of(List.of("QUAL", "5.5", "DOC", TestSupport.USER)), TestSupport.query(schema,
                "select qual, value, class_id, user_id from aud.vw_values_log where obj_id = ?", schema));
    }
}
