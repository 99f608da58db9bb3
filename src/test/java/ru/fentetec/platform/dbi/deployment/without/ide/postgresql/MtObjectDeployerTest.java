/*
 * Deploys the test archive, installs MT objects on it and checks them, then uninstalls them. The
 * install creates logmt, one save_replication function and REP$ trigger per mapped table, and
 * writes to a replication table. The trigger functions are tested by inserting an Account row:
 * dates appear as eight date digits and five digits of the second of the day, so 01:00:00.123456
 * becomes 03600.123456 after the date. A reinstall with an Integer property logs that column under
 * btype 0. The uninstall, run with no archive, must remove every REP$ trigger and every listed
 * function.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.ddlutils.DBIElementException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.fentetec.platform.dbi.TestSupport;

/**
 * MT install on a deployed archive (replication table, logmt, one trigger per mapped table), then uninstall.
 */
class MtObjectDeployerTest {
    /**
     * Lists the REP$ triggers of the current schema with their table and function, ordered by
     * table name, so ACCOUNT comes first and SUB_ACCOUNT last.
     */
    private static final String TRIGGERS = "select c.relname, t.tgname, p.proname from pg_trigger t join pg_class c on c.oid = t.tgrelid"
            + " join pg_proc p on p.oid = t.tgfoid where c.relnamespace = current_schema::regnamespace and t.tgname like 'REP$%' order by 1";
    private static final String FUNCTIONS = "select proname from pg_proc where pronamespace = current_schema::regnamespace"
            + " and (proname = 'logmt' or proname like 'save_replication%') order by 1";

    private static final String ACCOUNT = "ru/fentetec/platform/business/orm/Account.hbm.xml";

    @TempDir
    Path dir;

    private String schema;

    @BeforeEach
    void createSchema() throws Exception {
        schema = TestSupport.createSchema("mt");
    }

    @AfterEach
    void dropSchema() throws Exception {
        TestSupport.dropSchema(schema);
    }

    /**
     * Each call needs a folder name not used before, since Files.createDirectory fails if the
     * folder exists. A null archive skips initFileWorker.
     */
    private List<DBIElementException> run(AbstractBaseDbiDeployer deployer, Path archive, String folder) throws Exception {
        deployer.setConnectionDate(TestSupport.URL, TestSupport.USER, TestSupport.PASSWORD, schema);
        if (archive != null) {
            deployer.initFileWorker(archive.toString(), true);
        }
        deployer.setFolder(Files.createDirectory(dir.resolve(folder)).toString());
        return deployer.run();
    }

    @Test
    void installsAndUninstallsReplicationObjects() throws Exception {
        Path archive = TestSupport.archive("archive", dir.resolve("model.jar"), Map.of());
        assertEquals(List.of(), run(new DbiDeployerArchive(), archive, "deploy"));

        // The install runs on the archive deployed just above, so each mapped table already
        // exists.
        assertEquals(List.of(), run(new MtObjectDeployer(MtObjectDeployer.Action.INSTALL), archive, "install"));
        assertEquals(List.of(List.of("logmt"), List.of("save_replication_account"), List.of("save_replication_doc"),
                List.of("save_replication_sub_account")), TestSupport.query(schema, FUNCTIONS));
        List<List<String>> triggers = TestSupport.query(schema, TRIGGERS);
        assertEquals(List.of("Z#ACCOUNT", "REP$Z#ACCOUNT", "save_replication_account"), triggers.get(0));
        assertEquals(List.of("Z#SUB_ACCOUNT", "REP$Z#SUB_ACCOUNT", "save_replication_sub_account"), triggers.get(triggers.size() - 1));
        // the trigger functions read the session of a row from its column su
        TestSupport.execute(schema, "alter table \"Z#ACCOUNT\" add su varchar(128);"
                + " insert into \"Z#ACCOUNT\"(id, class_id, c_num, c_d, c_d2, su)"
                + " values (7, 'ACCOUNT', 'N7', '2026-03-05 01:00:00.123456', '2020-05-17', 's1')");
        // dates as eight date digits and five of the seconds of the day, timestamps with their fraction
        assertEquals(List.of(Arrays.asList("7", "I", null, "ACCOUNT"), List.of("7", "I", "NUM", "N7"), List.of("7", "I", "C_D",
                "2026030503600.123456"), List.of("7", "I", "C_D2", "2020051700000")), TestSupport.query(schema,
                "select obj_id, event, qual, value from replication where ses = 's1' order by id"));
        // a property of another Java type is logged under the type '0'; the deployer cannot build its column
        String account = TestSupport.read(TestSupport.resource("archive/" + ACCOUNT));
        // Adds a property cnt of type java.lang.Integer before d2; the deployer cannot build a
        // column for this type.
        Path counted = TestSupport.archive("archive", dir.resolve("counted.jar"), Map.of(ACCOUNT, account.replace("<property name=\"d2\"",
                "<property name=\"cnt\" column=\"C_CNT\" type=\"java.lang.Integer\"/><property name=\"d2\"")));
        // The column is added by hand, since the deployer cannot build it, so the reinstalled
        // trigger has a real column to log.
        TestSupport.execute(schema, "alter table \"Z#ACCOUNT\" add c_cnt int");
        // allMatch also holds on an empty list, so this accepts a reinstall with no errors as well
        // as one whose errors all name java.lang.Integer.
        List<DBIElementException> errors = run(new MtObjectDeployer(MtObjectDeployer.Action.INSTALL), counted, "reinstall");
        assertTrue(errors.stream().allMatch(e -> e.getMessage().contains("java.lang.Integer")), errors.toString());
        TestSupport.execute(schema, "update \"Z#ACCOUNT\" set c_cnt = 3 where id = 7");
        // The update of c_cnt must be logged with btype 0 and the value 3.
        assertEquals(List.of(List.of("0", "3")), TestSupport.query(schema, "select btype, value from replication where qual = 'C_CNT'"));

        // Uninstall gets no archive, and must still leave no REP$ trigger and none of the listed
        // functions.
        assertEquals(List.of(), run(new MtObjectDeployer(MtObjectDeployer.Action.UNINSTALL), null, "uninstall"));
        assertEquals(List.of(), TestSupport.query(schema, TRIGGERS));
        assertEquals(List.of(), TestSupport.query(schema, FUNCTIONS));
    }
}
