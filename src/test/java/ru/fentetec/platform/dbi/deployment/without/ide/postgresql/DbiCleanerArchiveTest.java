/*
 * Deploys the test archive, then adds an index, a column, a check constraint and a foreign key
 * that the archive does not define. It then runs the cleaner with that same archive. The index,
 * column and check must be gone, while the model's own index and checks and the added foreign key
 * remain.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.fentetec.platform.dbi.TestSupport;

/**
 * Cleaning a deployed schema from its archive drops the extra index, column and check constraint, never a foreign key.
 */
class DbiCleanerArchiveTest {
    @TempDir
    Path dir;

    private String schema;

    @BeforeEach
    void createSchema() throws Exception {
        schema = TestSupport.createSchema("cleaner");
    }

    @AfterEach
    void dropSchema() throws Exception {
        TestSupport.dropSchema(schema);
    }

    @Test
    void removesOnlyIndexesColumnsAndChecksTheArchiveLacks() throws Exception {
        Path archive = TestSupport.archive("archive", dir.resolve("model.jar"), Map.of());
        assertEquals(List.of(), TestSupport.deployer(schema, archive, dir).run());
        // One statement adds all four objects to Z#ACCOUNT, so each assertion below looks at a
        // single table.
        TestSupport.execute(schema, "create index ix_extra on \"Z#ACCOUNT\"(c_sum); alter table \"Z#ACCOUNT\" add c_extra varchar(10),"
                + " add constraint chk_extra check (c_sum < 1000), add constraint fk_extra foreign key (c_sum) references \"Z#ACCOUNT\"(id)");

        DbiCleanerArchive cleaner = new DbiCleanerArchive();
        cleaner.setConnectionDate(TestSupport.URL, TestSupport.USER, TestSupport.PASSWORD, schema);
        // The cleaner reads the model from the archive that was deployed, so only objects absent
        // from it count as extra.
        cleaner.initFileWorker(archive.toString(), true);
        assertEquals(List.of(), cleaner.run());

        List<String> relations = TestSupport.relations(schema);
        assertTrue(relations.contains("ix_account_num") && !relations.contains("ix_extra"), relations.toString());
        // conname not like 'Z#%' drops the constraints named after the table, leaving the two
        // model checks and fk_extra in name order.
        assertEquals(List.of(List.of("chk_account_num"), List.of("chk_account_sum"), List.of("fk_extra")), TestSupport.query(schema,
                "select conname from pg_constraint where conrelid = '\"Z#ACCOUNT\"'::regclass and contype in ('c', 'f') and conname not like 'Z#%' order by 1"));
        assertFalse(TestSupport.query(schema, "select column_name from information_schema.columns where table_schema = current_schema"
                + " and table_name = 'Z#ACCOUNT'").contains(List.of("c_extra")));
    }
}
