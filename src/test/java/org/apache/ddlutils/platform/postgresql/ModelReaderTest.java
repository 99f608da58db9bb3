/*
 * Creates a schema with plain SQL and reads it back through DeployerUtils.prepareDBIModel on a
 * PostgreSQL 15 platform, as the deployers do. It then checks what the model holds for tables,
 * columns, keys, constraints, indexes, views, triggers and partitioning. The describe helpers
 * flatten columns and index columns into strings, so a whole list is compared in one assertion.
 * Each test gets its own schema, created before it and dropped after it.
 */
package org.apache.ddlutils.platform.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.apache.ddlutils.model.PartitioningInfo;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.TypeMap;
import org.apache.ddlutils.model.ViewDdl;
import org.apache.ddlutils.model.trigger.ExistingTrigger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.fentetec.platform.dbi.TestSupport;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;

/**
 * A schema made with plain SQL read back as the deployers read it (DeployerUtils.prepareDBIModel).
 */
class ModelReaderTest {
    private String schema;

    @BeforeEach
    void createSchema() throws Exception {
        schema = TestSupport.createSchema("reader");
    }

    @AfterEach
    void dropSchema() throws Exception {
        TestSupport.dropSchema(schema);
    }

    /**
     * Renders name, JDBC type name, (size,scale) and flags; a missing size prints as null. For
     * example, numeric without precision gives "c_any NUMERIC(null,0)". A nextval default shows as
     * SEQ, not as DEFAULT.
     */
    private static String describe(Column column) {
        return column.getName() + " " + TypeMap.getJdbcTypeName(column.getTypeCode()) + "(" + column.getSize() + "," + column.getScale() + ")"
                + (column.isRequired() ? " NOT NULL" : "") + (column.isPrimaryKey() ? " PK" : "")
                + (column.getDefaultValue() != null ? " DEFAULT " + column.getDefaultValue() : "")
                + (column.isAutoIncrement() ? " SEQ " + column.getAutoIncrementSeq() : "");
    }

    /**
     * " expr" marks an index column with no table column behind it. The properties map prints in
     * its own form, e.g. "c_num DESC{nulls=LAST}".
     */
    private static String describe(IndexColumn column) {
        return column.getName() + (column.getColumn() == null ? " expr" : "") + (column.isDescending() ? " DESC" : "")
                + column.getProperties().getValues();
    }

    private static List<String> describe(Index index) {
        return Arrays.stream(index.getColumns()).map(ModelReaderTest::describe).collect(Collectors.toList());
    }

    @Test
    void readsTablesAndTheirElements() throws Exception {
        // Decoys sit beside the expected objects: other_view and other_trigger also use Z#ACCOUNT,
        // the partitions of Z#DOC are separate tables, and plain has no Z# prefix.
        TestSupport.execute(schema, "CREATE SEQUENCE seq_account;"
                + "CREATE TABLE \"Z#CLIENT\"(id numeric(38) CONSTRAINT \"Z#CLIENT_PK\" PRIMARY KEY);"
                + "CREATE TABLE \"Z#ACCOUNT\"(id numeric(38) DEFAULT nextval('seq_account') PRIMARY KEY, c_num varchar(20) NOT NULL,"
                + " \"C#NAME\" varchar(100), c_sum numeric(17,2) DEFAULT 0, c_any numeric, c_d timestamp(3), c_flag boolean, c_text text,"
                + " c_ch char(3), c_client numeric(38), c_ident bigint GENERATED ALWAYS AS IDENTITY);"
                + "ALTER TABLE \"Z#ACCOUNT\" ADD CONSTRAINT \"Z#FK_ACCOUNT_CLIENT\" FOREIGN KEY (c_client) REFERENCES \"Z#CLIENT\"(id) NOT VALID;"
                + "ALTER TABLE \"Z#ACCOUNT\" ADD CONSTRAINT chk_sum CHECK (c_sum >= 0) NOT VALID;"
                + "CREATE UNIQUE INDEX \"Z#IX_ACCOUNT_NUM\" ON \"Z#ACCOUNT\"(c_num DESC NULLS LAST, c_d) NULLS NOT DISTINCT WITH (fillfactor=80);"
                + "CREATE INDEX ix_account_name ON \"Z#ACCOUNT\"(upper(\"C#NAME\"), c_num COLLATE \"C\" varchar_pattern_ops) WHERE c_flag;"
                + "CREATE VIEW vw_rpt_account AS SELECT a.c_num, c.id FROM \"Z#ACCOUNT\" a JOIN \"Z#CLIENT\" c ON c.id = a.c_client;"
                + "CREATE VIEW other_view AS SELECT c_num FROM \"Z#ACCOUNT\";"
                + "CREATE FUNCTION log_valsh_account() RETURNS trigger LANGUAGE plpgsql AS $function$ begin return null; end; $function$;"
                + "CREATE TRIGGER \"LOG_Z#ACCOUNT\" AFTER UPDATE OR DELETE ON \"Z#ACCOUNT\" FOR EACH ROW EXECUTE FUNCTION log_valsh_account();"
                + "CREATE TRIGGER other_trigger AFTER INSERT ON \"Z#ACCOUNT\" FOR EACH ROW EXECUTE FUNCTION log_valsh_account();"
                + "CREATE TABLE \"Z#DOC\"(rowid numeric(38), c_date date NOT NULL) PARTITION BY RANGE (c_date);"
                + "CREATE TABLE \"Z#DOC#P1\" PARTITION OF \"Z#DOC\" FOR VALUES FROM (MINVALUE) TO ('2024-01-01');"
                + "CREATE TABLE \"Z#DOC#P2\" PARTITION OF \"Z#DOC\" FOR VALUES FROM ('2024-01-01') TO ('2025-01-01');"
                + "CREATE TABLE \"Z#DOC#DEFAULT\" PARTITION OF \"Z#DOC\" DEFAULT;"
                + "CREATE TABLE plain(x int)");
        Platform platform = new PostgreSql15Platform();
        platform.setDataSource(TestSupport.dataSource(schema));
        // Z#NONE does not exist and the partitions are not requested; the next assertion shows
        // neither appears in the model.
        Database model = DeployerUtils.prepareDBIModel(platform, schema, Set.of("Z#ACCOUNT", "Z#CLIENT", "Z#DOC", "plain", "Z#NONE"));

        // Names are sorted so the check does not depend on the order the model keeps.
        assertEquals(List.of("Z#ACCOUNT", "Z#CLIENT", "Z#DOC", "plain"), Arrays.stream(model.getTables()).map(Table::getName).sorted()
                .collect(Collectors.toList()));
        Table account = model.findTable("Z#ACCOUNT");
        Table doc = model.findTable("Z#DOC");
        // Z#DOC, whose first column is rowid, reads as a row-id table and Z#ACCOUNT does not.
        // plain gets no class id.
        assertEquals(List.of("ACCOUNT", schema, "false", "true"), List.of(account.getClassId(), account.getSchema(),
                String.valueOf(account.isRowIdTable()), String.valueOf(doc.isRowIdTable())));
        assertNull(model.findTable("plain").getClassId());
        // text maps to LONGVARCHAR and timestamp(3) to size 3. The identity column reads as NOT
        // NULL with the sequence PostgreSQL names for it, Z#ACCOUNT_c_ident_seq.
        assertEquals(List.of("id NUMERIC(38,0) NOT NULL PK SEQ seq_account", "c_num VARCHAR(20,0) NOT NULL", "C#NAME VARCHAR(100,0)",
                "c_sum NUMERIC(17,2) DEFAULT 0", "c_any NUMERIC(null,0)", "c_d TIMESTAMP(3,0)", "c_flag BOOLEAN(null,0)",
                "c_text LONGVARCHAR(null,0)", "c_ch CHAR(3,0)", "c_client NUMERIC(38,0)", "c_ident BIGINT(null,0) NOT NULL SEQ Z#ACCOUNT_c_ident_seq"),
                Arrays.stream(account.getColumns()).map(ModelReaderTest::describe).collect(Collectors.toList()));
        // An unnamed key reads with PostgreSQL's default name, table plus _pkey; a named one keeps
        // its name.
        assertEquals(List.of("Z#ACCOUNT_pkey", "Z#CLIENT_PK"), List.of(account.getPrimaryKeyName(), model.findTable("Z#CLIENT").getPrimaryKeyName()));

        ForeignKey foreignKey = account.getForeignKeys()[0];
        assertEquals(List.of("Z#FK_ACCOUNT_CLIENT", "Z#CLIENT", "c_client", "id", "true"), List.of(foreignKey.getName(),
                foreignKey.getForeignTableName(), foreignKey.getReference(0).getLocalColumnName(), foreignKey.getReference(0).getForeignColumnName(),
                String.valueOf(foreignKey.isNotValid())));
        CheckConstraint check = account.getCheckConstraints()[0];
        // The condition comes back as PostgreSQL normalises it, with the cast 0::numeric added.
        assertEquals(List.of("chk_sum", "c_sum >= 0::numeric", "true"), List.of(check.getName(), check.getCondition(), String.valueOf(check.isNotValid())));

        Index num = account.findIndex("Z#IX_ACCOUNT_NUM");
        // The Z#-prefixed index reads as SYS and the other as USER. The storage parameter becomes
        // a property.
        assertEquals(List.of("true", "SYS", "true", "{fillfactor=80}"), List.of(String.valueOf(num.isUnique()), String.valueOf(num.getTypeIndex()),
                String.valueOf(num.isNullsNotDistinct()), String.valueOf(num.getProperties().getValues())));
        // NULLS LAST is read back as a nulls property on c_num, while c_d has no properties.
        assertEquals(List.of("c_num DESC{nulls=LAST}", "c_d{}"), describe(num));
        Index name = account.findIndex("ix_account_name");
        assertEquals(List.of("false", "USER", "false", "{where=c_flag}"), List.of(String.valueOf(name.isUnique()), String.valueOf(name.getTypeIndex()),
                String.valueOf(name.isNullsNotDistinct()), String.valueOf(name.getProperties().getValues())));
        // The expression comes back with PostgreSQL's cast ::text; the operator class and
        // collation become properties of the plain column.
        assertEquals(List.of("upper(\"C#NAME\"::text) expr{}", "c_num{opclass=varchar_pattern_ops, collate=C}"), describe(name));
        assertEquals(2, account.getIndices().length, "the primary key is no index of its own");

        // other_view also selects from Z#ACCOUNT but is not read, so only vw_rpt_account is
        // expected.
        assertEquals(List.of("vw_rpt_account"), Arrays.stream(account.getViewDdls()).map(ViewDdl::getName).collect(Collectors.toList()));
        assertEquals(1, model.findTable("Z#CLIENT").getViewDdls().length, "a join view belongs to both its tables");
        assertTrue(account.getViewDdls()[0].getDdl().contains("JOIN"));
        ExistingTrigger trigger = account.getTriggers()[0];
        // Only LOG_Z#ACCOUNT is read; other_trigger is not.
        assertEquals(1, account.getTriggers().length);
        assertEquals(Set.of("UPDATE", "DELETE"), trigger.getEvents());
        assertTrue(trigger.getFunctionDdl().contains("$function$ begin return null; end; $function$"), trigger.getFunctionDdl());

        PartitioningInfo partitioning = doc.getPartitioningInfo();
        // The bounds are read from the partitions' FROM/TO values, and the DEFAULT partition sets
        // hasDefaultPart.
        assertEquals(List.of("RANGE", "c_date", "true", "['2024-01-01', '2025-01-01']"), List.of(partitioning.getType().name(),
                partitioning.getColumn().getName(), String.valueOf(partitioning.hasDefaultPart()), partitioning.getValues().toString()));
        assertNull(model.findTable("plain").getPartitioningInfo());
    }
}
