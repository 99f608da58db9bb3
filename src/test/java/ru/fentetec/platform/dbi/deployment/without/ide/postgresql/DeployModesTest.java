/*
 * Covers deploy modes on a per-test schema. Scripts-only writes files and creates nothing. A pck
 * list limits the changes and writes the entries it skipped. Temporary-table mode returns DDL
 * without a connection or files. An archive without a model runs its scripts in list order. A war
 * can be deployed, or a named jar inside it. Most tests build their archive from the test
 * resources and create their deployer through TestSupport.deployer.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.ddlutils.DBIElementException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.fentetec.platform.dbi.TestSupport;

/**
 * Deploy modes: scripts only, limited by a pck, temporary-table DDL only, scripts of an archive without a model,
 * and a deploy started from a war.
 */
class DeployModesTest {
    private static final String ACCOUNT = "ru/fentetec/platform/business/orm/Account.hbm.xml";

    @TempDir
    Path dir;

    private String schema;

    @BeforeEach
    void createSchema() throws Exception {
        schema = TestSupport.createSchema("modes");
    }

    @AfterEach
    void dropSchema() throws Exception {
        TestSupport.dropSchema(schema);
    }

    /**
     * Every deployer from this helper writes into dir, so later runs in one test overwrite the
     * same ddl_scripts files.
     */
    private DbiDeployerArchive deployer(Path archive) {
        return TestSupport.deployer(schema, archive, dir);
    }

    private Path archive() throws Exception {
        return TestSupport.archive("archive", dir.resolve("model.jar"), Map.of());
    }

    @Test
    void scriptsOnlyWritesTheFilesAndRunsNothing() throws Exception {
        DbiDeployerArchive deployer = deployer(archive());
        // With apply mode off the run must write the scripts and run none of them, so no Z# table
        // may exist afterwards.
        deployer.setApplyMode(false);
        assertEquals(List.of(), deployer.run());
        String tables = TestSupport.read(dir.resolve("ddl_scripts/tables/create_tables_tbp.sql"));
        assertTrue(tables.contains("CREATE TABLE \"Z#ACCOUNT\"") && tables.contains("CREATE TABLE \"Z#DOC\""), tables);
        // alter_model.sql pulls the tables script in with psql's \ir, which resolves the path
        // relative to alter_model.sql.
        assertTrue(TestSupport.read(dir.resolve("ddl_scripts/alter_model.sql")).contains("\\ir ./tables/create_tables_tbp.sql"));
        assertEquals(List.of(), TestSupport.relations(schema).stream().filter(r -> r.startsWith("Z#")).toList());
    }

    @Test
    void pckLimitsTheChangesAndListsTheSkippedOnes() throws Exception {
        DbiDeployerArchive empty = deployer(archive());
        // A pck holding only a newline makes the run do nothing, not even create ddl_scripts. The
        // full deploy after it builds the base model for the limited run.
        empty.setPckFilePath(Files.writeString(dir.resolve("empty.pck"), "\n").toString());
        assertEquals(List.of(), empty.run());
        assertFalse(Files.exists(dir.resolve("ddl_scripts")), "an empty pck does nothing");
        assertEquals(List.of(), deployer(archive()).run());

        // Adds both NOTE and EXTRA, but the pck names only NOTE, so c_extra must not be created.
        String account = TestSupport.read(TestSupport.resource("archive/" + ACCOUNT)).replace("<property name=\"d2\"",
                "<property name=\"note\" column=\"C_NOTE\" type=\"java.lang.String\"><meta attribute=\"qual\">NOTE</meta></property>"
                + "<property name=\"extra\" column=\"C_EXTRA\" type=\"java.lang.String\"><meta attribute=\"qual\">EXTRA</meta></property>"
                + "<property name=\"d2\"");
        DbiDeployerArchive deployer = deployer(TestSupport.archive("archive", dir.resolve("model2.jar"), Map.of(ACCOUNT, account,
                "ru/fentetec/platform/business/indexes/ACCOUNT_IX_NOTE.xml",
                "<index class-id=\"ACCOUNT\" name=\"IX_ACCOUNT_NOTE\"><column sql-qual=\"C_NOTE\" position=\"1\"/></index>")));
        // IX_ACCOUNT_NUM and CHK_ACCOUNT_SUM already exist after the full deploy. With existing
        // user indexes and constraints skipped, they end up in skipped.pck rather than being
        // changed.
        deployer.setInfoFromPckFromListString(List.of("ATTR ACCOUNT NOTE", "IDX ACCOUNT IX_ACCOUNT_NOTE 'new",
                "IDX ACCOUNT IX_ACCOUNT_NUM", "CONS ACCOUNT CHK_ACCOUNT_SUM"));
        deployer.setSkipExistsUserIndexConstraints(true);
        assertEquals(List.of(), deployer.run());
        assertEquals(List.of(List.of("c_note")), TestSupport.query(null, "select column_name from information_schema.columns"
                + " where table_schema = ? and table_name = 'Z#ACCOUNT' and column_name in ('c_note', 'c_extra')", schema));
        assertTrue(TestSupport.relations(schema).containsAll(List.of("ix_account_note", "ix_account_num")));
        // skipped.pck is read as CP1251, and blank lines are ignored before the comparison.
        String skipped = Files.readString(dir.resolve("ddl_scripts/skipped.pck"), Charset.forName("CP1251"));
        assertEquals(List.of("IDX ACCOUNT IX_ACCOUNT_NUM", "CONS ACCOUNT CHK_ACCOUNT_SUM"), skipped.lines().filter(l -> !l.isBlank()).toList());
    }

    @Test
    void tempTableDdlOnlyNeedsNoDatabase() throws Exception {
        // A mapping with temp-type SESSION, so the deployer builds CREATE TEMPORARY TABLE for it.
        String tmp = "<hibernate-mapping><class name=\"ru.fentetec.platform.business.orm.Tmp\" table='\"Z#TMP\"'>"
                + "<meta attribute=\"class-id\">TMP</meta><meta attribute=\"temp-type\">SESSION</meta>"
                + "<id name=\"id\" column=\"ID\" type=\"java.lang.Long\"/>"
                + "<property name=\"val\" column=\"C_VAL\" type=\"java.lang.String\"><meta attribute=\"size\">10</meta></property>"
                + "</class></hibernate-mapping>";
        // Appends the Tmp mapping to mappings.lst so the archive lists it. No setConnectionDate
        // call is made, so this run has no database.
        String mappings = TestSupport.read(TestSupport.resource("archive/META-INF/mappings.lst")) + "ru/fentetec/platform/business/orm/Tmp.hbm.xml\n";
        DbiDeployerArchive deployer = new DbiDeployerArchive();
        deployer.initFileWorker(TestSupport.archive("archive", dir.resolve("temp.jar"), Map.of("META-INF/mappings.lst", mappings,
                "ru/fentetec/platform/business/orm/Tmp.hbm.xml", tmp)).toString(), true);
        deployer.setFolder(dir.toString());
        deployer.setOnlyCreateTempTableDDL(true);
        assertEquals(List.of(), deployer.run());
        Map<String, String> ddls = deployer.getCreateTempTableDdls();
        // Only Z#TMP is returned, none of the regular tables of the model.
        assertEquals(Set.of("Z#TMP"), ddls.keySet());
        assertTrue(ddls.get("Z#TMP").startsWith("CREATE TEMPORARY TABLE \"Z#TMP\"") && ddls.get("Z#TMP").contains("C_VAL VARCHAR(10)"), ddls.toString());
        assertFalse(Files.exists(dir.resolve("ddl_scripts")));
    }

    @Test
    void archiveWithoutModelRunsItsScriptsInOrder() throws Exception {
        // The scripts archive has no model; its two scripts leave rows 1 and 2 in script_log.
        assertEquals(List.of(), deployer(TestSupport.archive("scripts-archive", dir.resolve("scripts.jar"), Map.of())).run());
        assertEquals(List.of(List.of("1"), List.of("2")), TestSupport.query(schema, "select n from script_log order by n"));
        // a failing script is an error of the run and stops the scripts after it
        List<DBIElementException> errors = deployer(TestSupport.archive("scripts-archive", dir.resolve("failing.jar"), Map.of(
                "META-INF/scripts.lst", "003_bad.sql\n002_fill.sql\n", "scripts/postgresql/003_bad.sql", "insert into no_such_table values (1)"))).run();
        assertEquals(1, errors.size(), errors.toString());
        assertEquals(List.of(List.of("2")), TestSupport.query(schema, "select count(*) from script_log"));
    }

    @Test
    void deploysFromAWarAndFromTheJarInAWar() throws Exception {
        Path war = dir.resolve("app.war");
        // The war manifest uses backslash paths to point at the model jar, resources and mappings.
        // The test archive is stored as WEB-INF/lib/model.jar.
        try (OutputStream out = Files.newOutputStream(war); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(("Manifest-Version: 1.0\nDeployment-Version: 3\nModel-Jar-File: WEB-INF\\lib\\*.jar\n"
                    + "Model-Resources-Directory: WEB-INF\\classes\nModel-Mappings-File: WEB-INF\\classes\\META-INF\\mappings.lst\n").getBytes());
            zip.putNextEntry(new ZipEntry("WEB-INF/lib/model.jar"));
            zip.write(Files.readAllBytes(archive()));
        }
        assertEquals(List.of(), deployer(war).run());
        assertTrue(TestSupport.relations(schema).containsAll(List.of("Z#ACCOUNT", "Z#DOC", "Z#SUB_ACCOUNT")));

        // war::model.jar deploys that jar from inside the war. The model is unchanged, so no table
        // script is written.
        assertEquals(List.of(), deployer(Path.of(war + "::model.jar")).run());
        assertFalse(Files.exists(dir.resolve("ddl_scripts/tables/create_tables_tbp.sql")), "the same model, nothing to change");
        // A jar name that is not in the war gives exactly one error, and its message names the
        // jar.
        List<DBIElementException> errors = deployer(Path.of(war + "::other.jar")).run();
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getMessage().contains("other.jar"), errors.toString());
    }
}
