/*
 * Runs one mixed PostgreSQL script through PlatformUtils.evaluateBatch in a schema that is created
 * before each test and dropped after it. The test then checks both the reported errors and the
 * rows the script left behind.
 */
package org.apache.ddlutils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.util.List;

import org.apache.ddlutils.platform.postgresql.PostgreSql15Platform;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.fentetec.platform.dbi.TestSupport;

/**
 * A script run statement by statement (PlatformUtils.evaluateBatch) on the real database.
 */
class PlatformUtilsBatchTest {
    private String schema;

    @BeforeEach
    void createSchema() throws Exception {
        schema = TestSupport.createSchema("batch");
    }

    @AfterEach
    void dropSchema() throws Exception {
        TestSupport.dropSchema(schema);
    }

    @Test
    void splitsOutsideBodiesQuotesAndCommentsAndGoesOnAfterAFailure() throws Exception {
        // The semicolon inside the quoted identifier must not split the statement. The error is
        // expected to carry this text without its closing semicolon.
        String failing = "INSERT INTO \"missing;table\" VALUES (1)";
        String script = "-- a comment; with a semicolon\n"
                + "CREATE TABLE t(n serial, v text);\n"
                + "CREATE FUNCTION f() RETURNS int AS $$\nBEGIN\n  INSERT INTO t(v) VALUES ('in f;');\n  RETURN 1;\nEND;\n$$ LANGUAGE plpgsql;\n"
                + "DO $body$ BEGIN PERFORM f(); INSERT INTO t(v) VALUES ($q$dollar;$q$); END $body$;\r\n"
                + "/* a block; comment */ INSERT INTO t(v) VALUES ('it''s; quoted');;\n"
                + failing + ";\n"
                + "INSERT INTO t(v) VALUES ('last') -- no semicolon at the end";
        List<DBIElementException> errors;
        try (Connection connection = TestSupport.dataSource(schema).getConnection()) {
            errors = PlatformUtils.evaluateBatch(connection, new PostgreSql15Platform(), script);
        }
        // The empty statement after ';;' adds no error; only the failing insert does.
        assertEquals(1, errors.size());
        assertEquals(failing, errors.get(0).getName());
        // Rows are read back in serial order. The insert inside f runs through the DO block before
        // the dollar-quoted one, and the statement with no final semicolon still runs after the
        // failure.
        assertEquals(List.of(List.of("in f;"), List.of("dollar;"), List.of("it's; quoted"), List.of("last")),
                TestSupport.query(schema, "select v from t order by n"));
    }
}
