/*
 * Checks a postponed deploy and the postponed-run command against a per-test PostgreSQL schema
 * that TestSupport creates before each test and drops after it. A plain deploy builds the model
 * first. A second deploy with postponing on must store a fill of a mapped column, a new index and
 * a NOT NULL column as rows of delayed_actions and run none of them. The command is then started
 * twice. Through JCommander with only url and schema, it must throw and leave every row unrun.
 * Through Main with both action groups, it runs the rows, records each outcome, writes its scripts
 * and writes its log.
 */
package ru.fentetec.platform.dbi.deployer.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;

import ru.fentetec.platform.dbi.TestSupport;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.DbiDeployerArchive;

/**
 * A postponed deploy stores NOT NULL and index changes in delayed_actions, and the command line runs them.
 */
class PostponedRunTest {
    @TempDir
    Path dir;

    /**
     * The schema is bound as the one parameter instead of coming from the current schema, because
     * the query is issued with a null schema argument.
     */
    private static final String NULLABLE = "select is_nullable from information_schema.columns where table_schema = ?"
            + " and table_name = 'Z#ACCOUNT' and column_name = 'c_note'";

    private String schema;

    @BeforeEach
    void createSchema() throws Exception {
        schema = TestSupport.createSchema("postponed");
    }

    @AfterEach
    void dropSchema() throws Exception {
        TestSupport.dropSchema(schema);
    }

    /**
     * Scripts go to dir/deploy for both deploys; createDirectories returns the folder that already
     * exists on the second call. An empty error list is asserted, so any deploy error fails the
     * test at once.
     */
    private void deploy(Path archive, boolean postponed) throws Exception {
        DbiDeployerArchive deployer = TestSupport.deployer(schema, archive, Files.createDirectories(dir.resolve("deploy")));
        deployer.setPostponed(postponed);
        assertEquals(List.of(), deployer.run());
    }

    @Test
    void postponedDeployStoresActionsAndTheCommandLineRunsThem() throws Exception {
        // The first deploy is not postponed, so the base tables exist and the second deploy sees
        // only the changes.
        deploy(TestSupport.archive("archive", dir.resolve("model.jar"), Map.of()), false);
        String account = TestSupport.read(TestSupport.resource("archive/ru/fentetec/platform/business/orm/Account.hbm.xml"));
        // Adds a NOTE property marked not-null before d2, and a NUM property on SUB_ACCOUNT mapped
        // to ACCOUNT. With the extra index file these give the NOT_NULL, FILL_MAP_COLUMN and INDEX
        // rows checked below.
        String changed = account.replace("<property name=\"d2\"", "<property name=\"note\" column=\"C_NOTE\" type=\"java.lang.String\">"
                + "<meta attribute=\"qual\">NOTE</meta><meta attribute=\"not-null\">true</meta></property>\n    <property name=\"d2\"")
                .replace("<meta attribute=\"class-id\">SUB_ACCOUNT</meta>", "<meta attribute=\"class-id\">SUB_ACCOUNT</meta>"
                + "<property name=\"num\" column=\"C_NUM\" type=\"java.lang.String\"><meta attribute=\"qual\">NUM</meta>"
                + "<meta attribute=\"mapped-attr\">true</meta><meta attribute=\"mapped\">ACCOUNT</meta></property>");
        deploy(TestSupport.archive("archive", dir.resolve("model2.jar"), Map.of(
                "ru/fentetec/platform/business/orm/Account.hbm.xml", changed,
                "ru/fentetec/platform/business/indexes/ACCOUNT_IX_NOTE.xml",
                "<index class-id=\"ACCOUNT\" name=\"IX_ACCOUNT_NOTE\"><column sql-qual=\"C_NOTE\" position=\"1\"/></index>")), true);

        // The rows are ordered by action_type (column 2): FILL_MAP_COLUMN, INDEX, NOT_NULL.
        // coalesce shows the column qual for column actions and the index name for the index
        // action, and 0 in execute_success marks a row that has not run.
        String rows = "select action_group, action_type, class_id, coalesce(class_column_qual, index_name), execute_success"
                + " from delayed_actions order by 2";
        assertEquals(List.of(List.of("FILL_SYSTEM_COLUMNS", "FILL_MAP_COLUMN", "SUB_ACCOUNT", "NUM", "0"),
                List.of("CREATE_RESTRICTIONS", "INDEX", "ACCOUNT", "IX_ACCOUNT_NOTE", "0"),
                List.of("CREATE_RESTRICTIONS", "NOT_NULL", "ACCOUNT", "NOTE", "0")), TestSupport.query(schema, rows));
        assertFalse(TestSupport.relations(schema).contains("ix_account_note"), "not executed by the deploy");
        assertEquals(List.of(List.of("YES")), TestSupport.query(null, NULLABLE, schema));

        // This command gets only url and schema, and running it must throw ParameterException. The
        // next assertion shows that no row ran in that case.
        JCommander jc = JCommander.newBuilder().addCommand("postponed-run", new PostponedRun()).build();
        jc.parse("postponed-run", "--url", TestSupport.URL, "--schema", schema);
        assertThrows(ParameterException.class, ((Command) jc.getCommands().get("postponed-run").getObjects().get(0))::run);
        assertEquals(List.of(List.of("0")), TestSupport.query(schema, "select distinct execute_success from delayed_actions"));

        // The account row leaves c_note null, so the NOT_NULL action must fail. The sub-account
        // with the same id 1 is the row whose c_num the fill action should fill from 'A'.
        TestSupport.execute(schema, "insert into \"Z#ACCOUNT\"(id, c_num) values (1, 'A'); insert into \"Z#SUB_ACCOUNT\"(id) values (1)");
        Main.main(new String[] {"postponed-run", "--url", TestSupport.URL, "--user", TestSupport.USER, "--pwd", TestSupport.PASSWORD,
                "--schema", schema, "--create_restrictions", "--fill_system_columns", "--folder", dir.toString(),
                "--fileLog", dir.resolve("run.log").toString()});
        String script = TestSupport.read(dir.resolve("ddl_scripts/postponed_actions/run_postponed_action.sql"));
        // Splitting on "DO $$" gives one more piece than there are blocks, so 3 means one block
        // for each stored action.
        assertEquals(3, script.split("DO \\$\\$").length - 1, script);
        assertTrue(Files.exists(dir.resolve("ddl_scripts/alter_model.sql")));
        // Two actions end with 1; NOT_NULL ends with -1 and keeps the database error text.
        // execute_date is set for all three, the failed one included.
        assertEquals(List.of(List.of("FILL_MAP_COLUMN", "1", "t", ""), List.of("INDEX", "1", "t", ""),
                List.of("NOT_NULL", "-1", "t", "column \"c_note\" of relation \"Z#ACCOUNT\" contains null values")), TestSupport.query(schema,
                "select action_type, execute_success, execute_date is not null, execute_errors from delayed_actions order by 1"));
        assertTrue(TestSupport.relations(schema).contains("ix_account_note"));
        // The failed NOT NULL action leaves the column nullable, while the index from the same run
        // exists.
        assertEquals(List.of(List.of("YES")), TestSupport.query(null, NULLABLE, schema));
        assertEquals(List.of(List.of("A")), TestSupport.query(schema, "select c_num from \"Z#SUB_ACCOUNT\""));
        String log = TestSupport.read(dir.resolve("run.log"));
        assertTrue(log.contains("DBI POSTPONED ACTIONS RUN") && log.contains("contains null values"), log);
    }
}
