/*
 * Creates Z#ACCOUNT by hand with two checks and two indexes, then runs the remover with no archive
 * and a pck list. The list names one index, one check and an index that does not exist. Only the
 * named objects may be dropped, and the missing name must not produce an error. The backup folder
 * must hold create scripts for exactly the dropped objects, and running those scripts brings both
 * back.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.fentetec.platform.dbi.TestSupport;

/**
 * Drop the index and check constraint a pck names, without an archive; the backup holds their create scripts.
 */
class DbiRemoverTest {
    @TempDir
    Path dir;

    private String schema;

    @BeforeEach
    void createSchema() throws Exception {
        schema = TestSupport.createSchema("remover");
    }

    @AfterEach
    void dropSchema() throws Exception {
        TestSupport.dropSchema(schema);
    }

    @Test
    void dropsWhatThePckNamesAndBacksItUp() throws Exception {
        TestSupport.execute(schema, "create table \"Z#ACCOUNT\"(id numeric(38) primary key, c_num varchar(20), c_sum numeric(17,2),"
                + " constraint chk_account_sum check (c_sum >= 0), constraint chk_account_num check (c_num <> ''));"
                + " create unique index ix_account_num on \"Z#ACCOUNT\"(c_num); create index ix_account_sum on \"Z#ACCOUNT\"(c_sum)");
        DbiRemover remover = new DbiRemover();
        remover.setConnectionDate(TestSupport.URL, TestSupport.USER, TestSupport.PASSWORD, schema);
        // A null archive path: the remover works only from the pck list and the live schema.
        remover.initFileWorker(null, true);
        // Each entry is kind, class id and object name. IX_NONE matches nothing, and run must
        // still return no errors.
        remover.setInfoFromPckFromListString(List.of("IDX ACCOUNT IX_ACCOUNT_NUM", "CONS ACCOUNT CHK_ACCOUNT_SUM", "IDX ACCOUNT IX_NONE"));
        remover.setFolder(Files.createDirectory(dir.resolve("out")).toString());
        remover.setBackupFolder(Files.createDirectory(dir.resolve("backup")).toString());
        assertEquals(List.of(), remover.run());

        // The names come back in lower case because the SQL that made them did not quote them.
        assertEquals(List.of(List.of("ix_account_sum")), TestSupport.query(schema,
                "select indexname from pg_indexes where schemaname = current_schema and indexname like 'ix%'"));
        assertEquals(List.of(List.of("chk_account_num")), TestSupport.query(schema,
                "select conname from pg_constraint where conrelid = '\"Z#ACCOUNT\"'::regclass and contype = 'c'"));

        // The backup scripts sit under backup/ddl_scripts, apart from the out folder given by
        // setFolder.
        String indexes = TestSupport.read(dir.resolve("backup/ddl_scripts/indexes/create_indexes.sql"));
        String constraints = TestSupport.read(dir.resolve("backup/ddl_scripts/constraints/create_constraints.sql"));
        assertTrue(indexes.contains("ix_account_num") && !indexes.contains("ix_account_sum"), indexes);
        assertTrue(constraints.contains("chk_account_sum") && !constraints.contains("chk_account_num"), constraints);
        // Running both backups restores the dropped index and check, so each count returns to two.
        TestSupport.execute(schema, indexes + constraints);
        assertEquals(2, TestSupport.query(schema, "select 1 from pg_indexes where schemaname = current_schema and indexname like 'ix%'").size());
        assertEquals(2, TestSupport.query(schema, "select 1 from pg_constraint where conrelid = '\"Z#ACCOUNT\"'::regclass and contype = 'c'").size());
    }
}
