/*
 * Builds lists of ModelChange by hand, renders their SQL on a PostgreSQL 15 platform and checks
 * fragments of the text, then runs the SQL in a schema created for each test and dropped after it.
 * sql() renders changes against a given current model, assertContains compares fragments with
 * whitespace flattened, and run() executes a batch and fails with the SQL as its message if any
 * statement errs. The first test starts from an empty model. The second reads a table made with
 * plain SQL, so its changes refer to the names PostgreSQL actually stored.
 */
package org.apache.ddlutils.platform.postgresql;

import static org.apache.ddlutils.Models.check;
import static org.apache.ddlutils.Models.column;
import static org.apache.ddlutils.Models.database;
import static org.apache.ddlutils.Models.foreignKey;
import static org.apache.ddlutils.Models.index;
import static org.apache.ddlutils.Models.pk;
import static org.apache.ddlutils.Models.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Types;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformUtils;
import org.apache.ddlutils.alteration.AddCheckConstraintChange;
import org.apache.ddlutils.alteration.AddColumnChange;
import org.apache.ddlutils.alteration.AddForeignKeyChange;
import org.apache.ddlutils.alteration.AddIndexChange;
import org.apache.ddlutils.alteration.AddPrimaryKeyChange;
import org.apache.ddlutils.alteration.AddTableChange;
import org.apache.ddlutils.alteration.AddViewDdlChange;
import org.apache.ddlutils.alteration.ColumnDefinitionChange;
import org.apache.ddlutils.alteration.CreateDDLChange;
import org.apache.ddlutils.alteration.CreateTablePartitionsChange;
import org.apache.ddlutils.alteration.ModelChange;
import org.apache.ddlutils.alteration.PostponedAddIndexChange;
import org.apache.ddlutils.alteration.PostponedColumnChange;
import org.apache.ddlutils.alteration.RemoveCheckConstraintChange;
import org.apache.ddlutils.alteration.RemoveColumnChange;
import org.apache.ddlutils.alteration.RemoveIndexChange;
import org.apache.ddlutils.alteration.RemovePrimaryKeyChange;
import org.apache.ddlutils.alteration.RemoveViewDdlChange;
import org.apache.ddlutils.alteration.SkippedCheckConstraintChange;
import org.apache.ddlutils.alteration.SkippedIndexChange;
import org.apache.ddlutils.alteration.trigger.add.AddLogTriggerDdlChange;
import org.apache.ddlutils.alteration.trigger.update.UpdateLogTriggerDdlChange;
import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexProperties;
import org.apache.ddlutils.model.PartitioningInfo;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.ViewDdl;
import org.apache.ddlutils.model.trigger.ExistingTrigger;
import org.apache.ddlutils.model.trigger.TriggerFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.fentetec.platform.dbi.TestSupport;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;

/**
 * The SQL of each change type (PlatformUtils.getSqlForChanges on PostgreSQL 15), and that it runs.
 */
class ChangesSqlTest {
    /**
     * A shared trigger: its name, the create statement, the function DDL and its events. It is
     * added in one test and updated in the other. The expected fragment "$function$; create
     * trigger" shows the function is emitted before the trigger that calls it.
     */
    private static final ExistingTrigger TRIGGER = TriggerFactory.createTrigger("LOG_Z#ACCOUNT",
            "create trigger \"LOG_Z#ACCOUNT\" AFTER update or delete ON \"Z#ACCOUNT\" FOR EACH row execute procedure log_valsh_account();",
            "CREATE OR REPLACE FUNCTION log_valsh_account() RETURNS trigger LANGUAGE plpgsql AS $function$ begin return null; end; $function$;",
            Set.of("UPDATE", "DELETE"));

    /**
     * JUnit 5 creates a new test instance for each test method by default, so every test gets a
     * fresh platform. The platform also collects the CreateDDLChange entries read after rendering.
     */
    private final Platform platform = new PostgreSql15Platform();
    private String schema;

    @BeforeEach
    void createSchema() throws Exception {
        schema = TestSupport.createSchema("sql");
    }

    @AfterEach
    void dropSchema() throws Exception {
        TestSupport.dropSchema(schema);
    }

    /**
     * current is the model the changes apply to; for new tables it is an empty database.
     */
    private String sql(Database current, ModelChange... changes) {
        return PlatformUtils.getSqlForChanges(platform, current, List.of(changes));
    }

    /**
     * evaluateBatch returns the errors of the batch. Each is mapped to "name: message", so a
     * failing statement appears in the assertion diff, and the whole SQL is the failure message.
     */
    private void run(String sql) throws Exception {
        try (Connection connection = TestSupport.dataSource(schema).getConnection()) {
            assertEquals(List.of(), PlatformUtils.evaluateBatch(connection, platform, sql).stream()
                    .map(e -> e.getName() + ": " + e.getMessage()).collect(Collectors.toList()), sql);
        }
    }

    /**
     * Runs of whitespace collapse to one space, so a fragment written on one line matches however
     * the generated SQL breaks lines; for example "(\n  ID" becomes "( ID".
     */
    private static void assertContains(String sql, String... parts) {
        String flat = sql.replaceAll("\\s+", " ");
        for (String part : parts) {
            assertTrue(flat.contains(part), part + " in " + sql);
        }
    }

    @Test
    void createsTablesAndTheirElements() throws Exception {
        // An auto-increment key with a named sequence yields CREATE SEQUENCE IF NOT EXISTS and
        // DEFAULT nextval('SEQ_ACCOUNT') on the column.
        Column id = pk(column("ID", Types.NUMERIC, "38", true));
        id.setAutoIncrement(true);
        id.setAutoIncrementSeq("SEQ_ACCOUNT");
        Table account = table("Z#ACCOUNT", id, column("C_NUM", Types.VARCHAR, "20", true), column("C#NAME", Types.VARCHAR, "100", false),
                column("C_PARENT", Types.NUMERIC, "38", false), column("C_SUM", Types.NUMERIC, "17", false));
        // Size 17 and scale 2 render as NUMERIC(17,2).
        account.findColumn("C_SUM").setScale(2);
        // Unique, nulls not distinct, a descending column and a fillfactor property render as
        // UNIQUE, (C_NUM DESC), NULLS NOT DISTINCT and WITH (fillfactor = 80).
        Index num = index(account, "IX_ACCOUNT_NUM", true, "C_NUM");
        num.setNullsNotDistinc(true);
        num.getColumn(0).setDescending(true);
        num.getProperties().addProperty(IndexProperties.DB, "fillfactor", "80");
        // An expression column is wrapped in its own parentheses. Its nulls property adds NULLS
        // FIRST, and the index's where property becomes the trailing WHERE clause.
        Index name = index(account, "IX_ACCOUNT_NAME", false, "upper(\"C#NAME\")");
        name.getProperties().addProperty(IndexProperties.DB, "where", "C_SUM > 0");
        name.getColumn(0).getProperties().addProperty(IndexProperties.DB, "nulls", "FIRST");
        // setNotValid appends NOT VALID. The key refers to its own table, which exists by the time
        // the constraint is added.
        foreignKey(account, "Z#FK_ACCOUNT_PARENT", "C_PARENT", "Z#ACCOUNT", "ID").setNotValid(true);
        check(account, "CHK_ACCOUNT_SUM", "C_SUM >= 0").setNotValid(true);
        // Range partitioning on C_DATE with a default part and two bounds gives three partitions:
        // P1 from MINVALUE to '2024-01-01', P2 from '2024-01-01' to '2025-01-01', and DEFAULT.
        Table doc = table("Z#DOC", column("C_DATE", Types.DATE, null, true));
        doc.setPartitioningInfo(new PartitioningInfo(PartitioningInfo.PartitionType.RANGE, doc.getColumn(0), true,
                List.of("'2024-01-01'", "'2025-01-01'")));
        // A GLOBAL temporary table does not appear in the SQL at all, and neither does its index;
        // it is kept in the platform's CreateDDLChange list as CREATE TEMPORARY TABLE.
        Table temp = table("Z#TMP", column("C_X", Types.VARCHAR, "10", false));
        temp.setTempType("GLOBAL");
        Database current = database();

        // Tables come first because the indexes, constraints, view, trigger and PARTITION OF
        // statements all need them to exist when run() executes the batch.
        String sql = sql(current, new AddTableChange(account), new AddTableChange(doc), new AddTableChange(temp),
                new AddIndexChange(temp, index(temp, "IX_TMP", false, "C_X")), new AddIndexChange(account, num), new AddIndexChange(account, name),
                new AddForeignKeyChange(account, account.getForeignKeys()[0]), new AddCheckConstraintChange(account, account.getCheckConstraints()[0]),
                new AddViewDdlChange(account, new ViewDdl("VW_RPT_ACCOUNT", "SELECT C_NUM FROM \"Z#ACCOUNT\";")),
                new AddLogTriggerDdlChange(account, TRIGGER), new CreateTablePartitionsChange(doc));
        assertContains(sql, "CREATE SEQUENCE IF NOT EXISTS SEQ_ACCOUNT;",
                "CREATE TABLE \"Z#ACCOUNT\" ( ID NUMERIC(38) DEFAULT nextval('SEQ_ACCOUNT') NOT NULL, C_NUM VARCHAR(20) NOT NULL, \"C#NAME\" VARCHAR(100),",
                "C_SUM NUMERIC(17,2), PRIMARY KEY (ID) );", "CREATE TABLE \"Z#DOC\" ( C_DATE DATE NOT NULL ) PARTITION BY RANGE (C_DATE);",
                "CREATE UNIQUE INDEX IX_ACCOUNT_NUM ON \"Z#ACCOUNT\" (C_NUM DESC) NULLS NOT DISTINCT WITH (fillfactor = 80);",
                "CREATE INDEX IX_ACCOUNT_NAME ON \"Z#ACCOUNT\" ((upper(\"C#NAME\")) NULLS FIRST) WHERE C_SUM > 0;",
                "ALTER TABLE \"Z#ACCOUNT\" ADD CONSTRAINT \"Z#FK_ACCOUNT_PARENT\" FOREIGN KEY (C_PARENT) REFERENCES \"Z#ACCOUNT\" (ID) NOT VALID;",
                "ALTER TABLE \"Z#ACCOUNT\" ADD CONSTRAINT CHK_ACCOUNT_SUM CHECK (C_SUM >= 0) NOT VALID;",
                "CREATE OR REPLACE VIEW VW_RPT_ACCOUNT AS SELECT C_NUM FROM \"Z#ACCOUNT\";", "$function$; create trigger \"LOG_Z#ACCOUNT\"",
                "CREATE TABLE IF NOT EXISTS \"Z#DOC#P1\" PARTITION OF \"Z#DOC\" FOR VALUES FROM (MINVALUE) TO ('2024-01-01');",
                "\"Z#DOC#P2\" PARTITION OF \"Z#DOC\" FOR VALUES FROM ('2024-01-01') TO ('2025-01-01');",
                "\"Z#DOC#DEFAULT\" PARTITION OF \"Z#DOC\" DEFAULT;");
        assertFalse(sql.contains("Z#TMP"), "a temporary table is kept as DDL, its index left out");
        // The list is read from the platform only after sql() has rendered the changes that fill
        // it.
        List<CreateDDLChange> ddl = platform.getCreateDDLChangeChanges();
        assertEquals("Z#TMP", ddl.get(0).getTableName());
        assertContains(ddl.get(0).getCreateTableSql(), "CREATE TEMPORARY TABLE \"Z#TMP\" ( C_X VARCHAR(10) )");
        run(sql);
    }

    @Test
    void altersExistingTablesAndPostponesRestrictions() throws Exception {
        // PostgreSQL folds unquoted names to lower case, so the live columns are c_num, c_code and
        // c_old, and the unnamed primary key gets the default name Z#ACCOUNT_pkey.
        TestSupport.execute(schema, "CREATE TABLE \"Z#ACCOUNT\"(id numeric(38) PRIMARY KEY, c_num varchar(20), c_code numeric(10), c_old varchar(5));"
                + "CREATE INDEX ix_old ON \"Z#ACCOUNT\"(c_old); ALTER TABLE \"Z#ACCOUNT\" ADD CONSTRAINT chk_old CHECK (c_old <> 'x');"
                + "CREATE VIEW vw_rpt_old AS SELECT c_old FROM \"Z#ACCOUNT\"");
        // prepareDBIModel reads the schema through the platform's data source, so the data source
        // is set first.
        platform.setDataSource(TestSupport.dataSource(schema));
        Database current = DeployerUtils.prepareDBIModel(platform, schema, Set.of("Z#ACCOUNT"));
        Table live = current.getTables()[0];
        CheckConstraint oldCheck = live.getCheckConstraints()[0];
        // note and required share the name C_NOTE. note is the optional column added now;
        // required, with its qualifier and class id, is the NOT NULL deferred to delayed_actions,
        // which is why 'ACCOUNT' and 'NOTE' appear in that row.
        Column note = column("C_NOTE", Types.VARCHAR, "40", false);
        Column required = column("C_NOTE", Types.VARCHAR, "40", true);
        required.setColumnQual("NOTE");
        required.setClassId("ACCOUNT");
        // The desired key spans ID and C_NUM, so the old key is dropped and ADD PRIMARY KEY (ID,
        // C_NUM) is emitted. C_NUM grows from 20 to 30 and becomes required, and C_CODE turns from
        // numeric(10) into VARCHAR(10), which needs a USING cast.
        Table desired = table("Z#ACCOUNT", pk(column("ID", Types.NUMERIC, "38", true)), pk(column("C_NUM", Types.VARCHAR, "30", true)),
                column("C_CODE", Types.VARCHAR, "10", false), note);
        Index noteIndex = index(desired, "IX_ACCOUNT_NOTE", false, "C_NOTE");
        noteIndex.getProperties().addProperty(IndexProperties.DB, "where", "C_NOTE <> 'x'");
        // The view is removed before c_old because PostgreSQL refuses to drop a column that a view
        // depends on unless CASCADE is given.
        String sql = sql(current, new RemoveViewDdlChange(desired, live.getViewDdls()[0]), new RemoveIndexChange(desired, live.getIndex(0)),
                new RemoveCheckConstraintChange(desired, oldCheck), new RemovePrimaryKeyChange(desired, live.getPrimaryKeyColumns()),
                new RemoveColumnChange(desired, live.findColumn("c_old")), new AddColumnChange(desired, note, live.findColumn("c_code"), null),
                new ColumnDefinitionChange(desired, live.findColumn("c_num"), desired.findColumn("C_NUM")),
                new ColumnDefinitionChange(desired, live.findColumn("c_code"), desired.findColumn("C_CODE")),
                new AddPrimaryKeyChange(desired, desired.getPrimaryKeyColumns()), new UpdateLogTriggerDdlChange(desired, TRIGGER));
        // Postponed changes are rendered on their own. They produce no DDL to run now but rows in
        // delayed_actions that hold it, each preceded by a DELETE of pending rows (execute_success
        // <> 1) with the same keys.
        String postponed = sql(current, new PostponedAddIndexChange(desired, noteIndex, true, "CREATE_RESTRICTIONS", "INDEX"),
                new PostponedColumnChange(desired, required, true, "CREATE_RESTRICTIONS", "NOT_NULL"));
        assertContains(sql, "DROP VIEW IF EXISTS vw_rpt_old;", "DROP INDEX ix_old;", "ALTER TABLE \"Z#ACCOUNT\" DROP CONSTRAINT chk_old;",
                "ALTER TABLE \"Z#ACCOUNT\" DROP CONSTRAINT \"Z#ACCOUNT_pkey\";", "ALTER TABLE \"Z#ACCOUNT\" DROP COLUMN c_old;",
                "ALTER TABLE \"Z#ACCOUNT\" ADD COLUMN C_NOTE VARCHAR(40);",
                "ALTER COLUMN C_NUM TYPE VARCHAR(30), ALTER COLUMN C_NUM SET NOT NULL, ALTER COLUMN C_NUM DROP DEFAULT;",
                "ALTER COLUMN C_CODE TYPE VARCHAR(10) USING C_CODE::VARCHAR(10), ALTER COLUMN C_CODE DROP NOT NULL,",
                "ALTER TABLE \"Z#ACCOUNT\" ADD PRIMARY KEY (ID, C_NUM);",
                "DROP TRIGGER IF EXISTS \"LOG_Z#ACCOUNT\" ON \"Z#ACCOUNT\"; CREATE OR REPLACE FUNCTION log_valsh_account()");
        // The stored SQL is a string literal, so its quotes are doubled: 'x' becomes ''x''.
        assertContains(postponed, "DELETE FROM delayed_actions WHERE class_id = 'ACCOUNT' AND class_column_qual IS NULL AND index_name = 'IX_ACCOUNT_NOTE'"
                        + " AND action_group = 'CREATE_RESTRICTIONS' AND action_type = 'INDEX' AND execute_success <> 1;",
                "VALUES ('CREATE INDEX IX_ACCOUNT_NOTE ON \"Z#ACCOUNT\" (C_NOTE) WHERE C_NOTE <> ''x''', 'ACCOUNT', NULL, 'IX_ACCOUNT_NOTE',",
                "VALUES ('ALTER TABLE \"Z#ACCOUNT\" ALTER COLUMN C_NOTE SET NOT NULL', 'ACCOUNT', 'NOTE', NULL, 'CREATE_RESTRICTIONS', 'NOT_NULL');");
        // Only the doubled form appears, which proves the index statement is stored as a string
        // and not executed.
        assertFalse(postponed.contains("<> 'x'"), "the index is not created now");
        run(sql);
        // Running the postponed SQL twice checks that the DELETE clears the first run's pending
        // rows, so each action is left with one row whose execute_success is 0.
        run(postponed);
        run(postponed);
        assertEquals(List.of(List.of("CREATE INDEX IX_ACCOUNT_NOTE ON \"Z#ACCOUNT\" (C_NOTE) WHERE C_NOTE <> 'x'", "0"),
                List.of("ALTER TABLE \"Z#ACCOUNT\" ALTER COLUMN C_NOTE SET NOT NULL", "0")),
                TestSupport.query(schema, "select sql, execute_success from delayed_actions order by action_type"), "a re-run replaces pending rows");

        // Skipped changes render as pck lines, IDX class index and CONS class constraint. The
        // check keeps the lower-case name it was read with.
        assertEquals("IDX ACCOUNT IX_ACCOUNT_NOTE CONS ACCOUNT chk_old", sql(current, new SkippedIndexChange(desired, noteIndex),
                new SkippedCheckConstraintChange(desired, oldCheck)).replaceAll("\\s+", " ").trim(), "skipped elements as pck lines");
    }
}
