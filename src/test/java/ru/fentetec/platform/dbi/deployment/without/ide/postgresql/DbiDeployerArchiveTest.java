/*
 * Deploys the test archive into a fresh schema, deploys it again, then deploys a changed mapping.
 * Each run goes through a helper that returns the deployer's error list. The first run checks
 * tables, an index, a view, check constraints and a trigger, and that no session is left open. The
 * second run must write no table or index script. The changed mapping must give an ALTER script
 * and a new index, and a mapping of an unsupported type must come back as errors. A second test
 * adds a second reference on Z#DOC and checks what the shared audit view logs for a reference that
 * was empty.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.ddlutils.DBIElementException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.fentetec.platform.dbi.TestSupport;

/**
 * Deploy an archive, run it again, deploy a changed mapping.
 */
class DbiDeployerArchiveTest {
    @TempDir
    Path dir;

    private String schema;

    @BeforeEach
    void createSchema() throws Exception {
        schema = TestSupport.createSchema("deploy");
    }

    @AfterEach
    void dropSchema() throws Exception {
        TestSupport.dropSchema(schema);
    }

    /**
     * A new deployer is made for each call, writing into the same dir. Later assertions therefore
     * read whatever scripts the last run wrote.
     */
    private List<DBIElementException> deploy(Path archive) {
        return TestSupport.deployer(schema, archive, dir).run();
    }

    @Test
    void deploysRedeploysAndAltersOnlyWhatChanged() throws Exception {
        Path archive = TestSupport.archive("archive", dir.resolve("model.jar"), Map.of());
        DbiDeployerArchive first = TestSupport.deployer(schema, archive, dir);
        // ApplicationName is appended with & or ? depending on whether the URL already has a query
        // string, so pg_stat_activity can find this deployer's sessions by the schema name.
        first.setConnectionDate(TestSupport.URL + (TestSupport.URL.contains("?") ? "&" : "?") + "ApplicationName=" + schema,
                TestSupport.USER, TestSupport.PASSWORD, schema);
        assertEquals(List.of(), first.run());
        // no connection is left open
        assertEquals(List.of(List.of("0")), TestSupport.query(null, "select count(*) from pg_stat_activity where application_name = ?", schema));
        List<String> relations = TestSupport.relations(schema);
        assertTrue(relations.containsAll(List.of("Z#ACCOUNT", "Z#DOC", "Z#SUB_ACCOUNT", "ix_account_num", "vw_rpt_account_list")), relations.toString());
        assertEquals(List.of(List.of("chk_account_num"), List.of("chk_account_sum")), TestSupport.query(schema,
                "select conname from pg_constraint where conrelid = '\"Z#ACCOUNT\"'::regclass and contype = 'c' order by 1"));
        // The log trigger must exist on Z#DOC after the first deploy.
        assertEquals(1, TestSupport.query(schema, "select 1 from pg_trigger where tgname = 'LOG_Z#DOC' and tgrelid = '\"Z#DOC\"'::regclass").size());

        // A redeploy of the same archive must leave no table or index script, since nothing
        // differs.
        assertEquals(List.of(), deploy(archive));
        Path tables = dir.resolve("ddl_scripts/tables/create_tables_tbp.sql");
        assertFalse(Files.exists(tables), "a second run changes no table");
        assertFalse(Files.exists(dir.resolve("ddl_scripts/indexes/create_indexes.sql")));

        String account = TestSupport.read(TestSupport.resource("archive/ru/fentetec/platform/business/orm/Account.hbm.xml"));
        // The new NOTE property has size 40, which the ALTER script below must show as
        // VARCHAR(40).
        String changed = account.replace("<property name=\"d2\"", "<property name=\"note\" column=\"C_NOTE\" type=\"java.lang.String\">"
                + "<meta attribute=\"qual\">NOTE</meta><meta attribute=\"size\">40</meta></property>\n    <property name=\"d2\"");
        Path archive2 = TestSupport.archive("archive", dir.resolve("model2.jar"), Map.of(
                "ru/fentetec/platform/business/orm/Account.hbm.xml", changed,
                "ru/fentetec/platform/business/indexes/ACCOUNT_IX_NOTE.xml",
                "<index class-id=\"ACCOUNT\" name=\"IX_ACCOUNT_NOTE\"><column sql-qual=\"C_NOTE\" position=\"1\"/></index>"));
        assertEquals(List.of(), deploy(archive2));
        String alter = TestSupport.read(tables);
        assertTrue(alter.contains("ADD COLUMN C_NOTE VARCHAR(40)"), alter);
        assertFalse(alter.contains("CREATE TABLE"), alter);
        assertTrue(TestSupport.read(dir.resolve("ddl_scripts/indexes/create_indexes.sql")).contains("IX_ACCOUNT_NOTE"));
        assertTrue(TestSupport.relations(schema).contains("ix_account_note"));

        // a column that cannot be built is an error of the run
        Path archive3 = TestSupport.archive("archive", dir.resolve("model3.jar"), Map.of("ru/fentetec/platform/business/orm/Account.hbm.xml",
                changed.replace("\"C_NOTE\" type=\"java.lang.String\"", "\"C_NOTE\" type=\"java.lang.Integer\"")));
        // The same mapping with the type changed to java.lang.Integer; every error must name that
        // type, and an empty list also fails the assertion.
        List<DBIElementException> errors = deploy(archive3);
        assertTrue(!errors.isEmpty() && errors.stream().allMatch(e -> e.getMessage().contains("java.lang.Integer")), errors.toString());
    }

    @Test
    void logsAnEmptyReferenceWithoutTheValueOfAnother() throws Exception {
        String doc = TestSupport.read(TestSupport.resource("archive/ru/fentetec/platform/business/orm/Doc.hbm.xml"));
        // Copies the acc property block as a second reference acc2 with its own column and qual,
        // then inserts it before amount.
        String acc2 = doc.substring(doc.indexOf("<property name=\"acc\""), doc.indexOf("<property name=\"amount\""))
                .replace("\"acc\"", "\"acc2\"").replace("C_ACC", "C_ACC2").replace(">ACC<", ">ACC2<").replace(">11<", ">9<");
        assertEquals(List.of(), deploy(TestSupport.archive("archive", dir.resolve("model.jar"), Map.of("ru/fentetec/platform/business/orm/Doc.hbm.xml",
                doc.replace("<property name=\"amount\"", acc2 + "<property name=\"amount\"")))));
        // aud is shared by all schemas, so a nanoTime id keeps the obj_id filter to this test's
        // rows.
        long id = System.nanoTime();
        // The update changes both references: ACC from 1 to 2 and ACC2 from null to 1. The
        // expected rows show ACC with id 1 and number N1, and ACC2 with empty id and number parts,
        // never N2.
        TestSupport.execute(schema, "insert into \"Z#ACCOUNT\"(id, class_id, c_num) values (1, 'ACCOUNT', 'N1'), (2, 'ACCOUNT', 'N2');"
                + " insert into \"Z#DOC\"(id, c_date, c_acc) values (" + id + ", '2026-01-01', 1);"
                + " update \"Z#DOC\" set c_acc = 2, c_acc2 = 1");
        assertEquals(List.of(List.of("ACC", "1.ACCOUNT.N1"), List.of("ACC2", ".ACCOUNT.")), TestSupport.query(schema,
                "select qual, value from aud.vw_values_log where obj_id = ? order by qual", String.valueOf(id)));
    }
}
