/*
 * Runs the audit partition deployer on a fresh schema and checks both the script of monthly
 * partitions of aud.values_log it writes and a partition it creates in the database. The test
 * first drops the partition twelve months ahead, whose name the database computes from
 * current_date. Finding that partition again after the run shows that the run created it.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.fentetec.platform.dbi.TestSupport;

/**
 * The monthly partitions of aud.values_log (shared schema aud, made by initializeEmptyDB) are written and created again.
 */
class AuditPartitionDeployerTest {
    /**
     * Builds the name values_log_ followed by the year and month twelve months after the current
     * month, computed by PostgreSQL so it matches the server's date.
     */
    private static final String LAST_MONTH = "select 'values_log_' || to_char(date_trunc('month', current_date) + interval '12 months', 'YYYYMM')";
    private static final String PARTITIONS = "select c.relname from pg_inherits i join pg_class c on c.oid = i.inhrelid"
            + " where i.inhparent = 'aud.values_log'::regclass and c.relname = ?";

    @TempDir
    Path dir;

    private String schema;

    @BeforeEach
    void createSchema() throws Exception {
        schema = TestSupport.createSchema("audit");
    }

    @AfterEach
    void dropSchema() throws Exception {
        TestSupport.dropSchema(schema);
    }

    @Test
    void writesAndCreatesTheMonthlyPartitions() throws Exception {
        String last = TestSupport.query(schema, LAST_MONTH).get(0).get(0);
        // the partition twelve months ahead holds no rows: dropping it lets the run show that it creates it
        TestSupport.execute(schema, "drop table if exists aud." + last);
        AuditPartitionDeployer deployer = new AuditPartitionDeployer();
        deployer.setConnectionDate(TestSupport.URL, TestSupport.USER, TestSupport.PASSWORD, schema);
        deployer.setFolder(dir.toString());
        assertEquals(List.of(), deployer.run());

        String script = TestSupport.read(dir.resolve("ddl_scripts/audit/create_audit_partitions.sql"));
        // split with limit -1 keeps trailing empty pieces, so pieces minus one is exactly the
        // number of PARTITION OF clauses, here 13.
        assertEquals(13, script.split("PARTITION OF aud.values_log", -1).length - 1, script);
        // The trailing space keeps the match from accepting a longer name that merely starts with
        // this one.
        assertTrue(script.contains("aud." + last + " "), script);
        assertEquals(List.of(List.of(last)), TestSupport.query(schema, PARTITIONS, last));
    }
}
