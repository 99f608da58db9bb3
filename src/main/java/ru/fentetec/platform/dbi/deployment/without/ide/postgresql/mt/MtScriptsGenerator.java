/*
 * Builds PostgreSQL DDL text for logging row changes: a replication table with its rep_id sequence
 * and indexes, a logmt function that inserts one row into it, and, for each mapped table, a
 * trigger function plus an AFTER row trigger that call logmt. getScriptCreateTriggers walks the
 * mappings in key order, skips tables that pg_tables does not list, and turns each class's
 * flattened properties into per-column PL/pgSQL blocks. getScriptUninstall reads the catalogs and
 * returns drop statements for logmt and for matching triggers with their functions. The methods
 * only return SQL text and query catalogs; nothing is executed here. The generated trigger
 * functions call logmt and nextval('rep_id') when they fire, so the table and logmt scripts must
 * be applied first.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.mt;

import com.google.common.base.Strings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.ddlutils.DeploymentLogger;
import org.apache.ddlutils.logging.LogManager;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ColumnElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ComponentElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.IdElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.PropertyElement;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.FTDataVersion;

public class MtScriptsGenerator {

    protected final DeploymentLogger logger = LogManager.getDeploymentLogger(MtScriptsGenerator.class);

    /**
     * One row per logged event or column change: id comes from rep_id, obj_id holds the row key,
     * event is I, D or U, btype is the type letter from getType, qual names the column, and value
     * and old_value hold the new and previous text; ses is filled from the row's su column.
     */
    private static final String CREATE_TABLE_REPLICATION =
            "create table replication(\r\n"+
            "id          numeric,\r\n"+
            "obj_id      varchar(128) not null,\r\n"+
            "class_id    varchar(30),\r\n"+
            "event       varchar(1),\r\n"+
            "btype       varchar(1),\r\n"+
            "qual        varchar(700),\r\n"+
            "value       varchar(4000),\r\n"+
            "ses         varchar(128),\r\n"+
            "old_value   varchar(4000)\r\n"+
            "); \r\n";

    /**
     * With cache 200, each session reserves 200 values at a time, so ids are unique but can have
     * gaps and need not follow commit order across sessions.
     */
    private static final String CREATE_SEQUENCE_REP_ID = "create sequence rep_id start with 1 increment by 1 cache 200; \r\n";
    private static final String CREATE_IDX_REP_ID = "create index REPLICATION_ID on replication(ID); \r\n";
    private static final String CREATE_IDX_REP_SES_ID = "create index IDX_REPLICATION_SES_ID on replication(SES,ID); \r\n";
    private static final String CREATE_IDX_REP_SES_OBJ = "create index IDX_REPLICATION_SES_OBJ on replication(SES,CLASS_ID,OBJ_ID); \r\n";
    private static final String CREATE_IDX_REP_CL_OBJ = "create index IDX_REPLICATION_CL_OBJ on REPLICATION (class_id, obj_id); \r\n";

    private static final String SCRIPT_CREATE_TABLE_REPLICATION =
            "create table replication(\r\n"+
            "id          numeric,\r\n"+
            "obj_id      varchar(128) not null,\r\n"+
            "class_id    varchar(30),\r\n"+
            "event       varchar(1),\r\n"+
            "btype       varchar(1),\r\n"+
            "qual        varchar(700),\r\n"+
            "value       varchar(4000),\r\n"+
            "ses         varchar(128),\r\n"+
            "old_value   varchar(4000)\r\n"+
            "); \r\n"+
            "create sequence rep_id start with 1 increment by 1 cache 200; \r\n"+
            "create index REPLICATION_ID on replication(ID); \r\n"+
            "create index IDX_REPLICATION_SES_ID on replication(SES,ID); \r\n"+
            "create index IDX_REPLICATION_SES_OBJ on replication(SES,CLASS_ID,OBJ_ID); \r\n"+
            "create index IDX_REPLICATION_CL_OBJ on REPLICATION (class_id, obj_id); \r\n";

    /**
     * This must match the parameter list in SCRIPT_CREATE_FUNCTION_LOGMT, because the drop
     * statement built from it identifies the function by its argument types.
     */
    private static final String FUNCTION_LOGMT =
            "logmt( r numeric, o varchar(128), c varchar(16), e varchar(1), b varchar(1), q varchar(1000), v varchar(4000), p varchar(4000), s varchar(128)) ";

    /**
     * Arguments r,o,c,e,b,q,v,p,s map in that order to
     * id,obj_id,class_id,event,btype,qual,value,old_value,ses. Returning '1' lets the trigger
     * functions call it as an assignment to their dummy variable.
     */
    private static final String SCRIPT_CREATE_FUNCTION_LOGMT =
            "create or replace function logmt( r numeric, o varchar(128), c varchar(16)," +
            " e varchar(1), b varchar(1), q varchar(1000), v varchar(4000), p varchar(4000), s varchar(128))"+
            "  returns varchar(1) \r\n"+
            "LANGUAGE plpgsql \r\n"+
            "as $$ \r\n"+
            "begin \r\n"+
            "\tinsert into replication (id,obj_id,class_id,event,btype,qual,value,old_value,ses) values(r,o,c,e,b,q,v,p,s); \r\n"+
            "\treturn '1'; \r\n"+
            "end; \r\n" +
            "$$; \r\n";


    /**
     * Placeholders, in order: old-value expression, new-value expression, type letter, qualifier.
     * On INSERT p stays null and on DELETE v stays null. When only one side is null, p=v is null,
     * so the IF takes the else branch and logs; for example, an update from null to 'x' is logged.
     * Rows reuse the enclosing function's r, o, c, e and s, so all column rows share the event's
     * id.
     */
    private static final String SCRIPT_FOR_COL =
            "p:=null; v:=null; \r\n"+
            "\tif TG_OP!='INSERT' then p:=%s; end if; \r\n"+
            "\tif TG_OP!='DELETE' then v:=%s; end if; \r\n"+
            "\tif p is null and v is null or p=v then null; else dummy:=logmt(r,o, c, e, '%s','%s',v,p,s); end if; \r\n";

    /**
     * Placeholders: the class id twice (function name and c), the key column for the INSERT,
     * DELETE and UPDATE branches, then the concatenated column blocks. INSERT and DELETE write an
     * event row first; UPDATE writes only column rows. The column blocks run for every operation,
     * so an insert also logs each non-null new value.
     */
    private static final String SCRIPT_CREATE_FUNCTION_SAVE_REPLICATION =
            "create or replace FUNCTION save_replication_%s() RETURNS trigger \r\n"+
            "LANGUAGE plpgsql \r\n"+
            "AS $function$ \r\n"+
            "declare c varchar(16); o varchar(128); e varchar(1); r numeric; s varchar(128); p varchar(4000); v varchar(4000); dummy varchar(1); \r\n"+
            "begin \r\n"+
            "\tc:='%s'; r:= nextval('rep_id'); \r\n"+
            "\tif TG_OP='INSERT' then \r\n"+
            "\t\te:= 'I'; s:= new.su; o:=new.%s; \r\n"+
            "\t\tdummy:=logmt(r,o, c, e, null,null,c,null,s); \r\n"+
            "\telsif TG_OP='DELETE' then \r\n"+
            "\t\te:= 'D'; s:= old.su; o:=old.%s; \r\n"+
            "\t\tdummy:=logmt(r,o, c, e, null,null,null,null,s); \r\n"+
            "\telse \r\n"+
            "\t\t e:= 'U'; s:= new.su; o:=old.%s; \r\n"+
            "\tend if; \r\n"+
            "\t%s"+
            "\tRETURN NEW; \r\n"+
            "END; \r\n"+
            "$function$; \r\n";


    /**
     * Placeholders: table name for the quoted trigger name, table name for the quoted target,
     * class id for the function it calls.
     */
    private static final String SCRIPT_CREATE_MT_TRIGGERS =
            "CREATE TRIGGER \"REP$%s\"  \r\n"+
            "AFTER insert or update or delete ON \"%s\" FOR EACH row execute procedure save_replication_%s(); \r\n";

    /**
     * The table comes before its indexes here, since an index cannot be created on a missing
     * table.
     */
    public static String getCreateTableReplication(){
        return CREATE_TABLE_REPLICATION + CREATE_SEQUENCE_REP_ID +CREATE_IDX_REP_ID + CREATE_IDX_REP_SES_ID
                + CREATE_IDX_REP_SES_OBJ + CREATE_IDX_REP_CL_OBJ;
    }
    public static String getCreateFunctionLogMt(){
        return SCRIPT_CREATE_FUNCTION_LOGMT;
    }

    /**
     * Sorting by key gives a stable script order. Existence is checked against the class's table
     * attribute, while the trigger name and target come from the map key. Each check, and each
     * later trigger lookup, opens its own connection. Yields one string per kept entry.
     */
    public static List<String> getScriptCreateTriggers(DataSource destDataSource, Map<String, HibernateClass> mappingsOneLevel){

        boolean isFtDataVersion = FTDataVersion.isFTDataWithAutomaPartition(destDataSource);

        return mappingsOneLevel.entrySet().stream()
                .sorted((entry1, entry2) -> entry1.getKey().compareTo(entry2.getKey()))
                .filter(mapping -> isTableExists(destDataSource, mapping.getValue().getTable()))
                .map(mapping -> getScriptCreateTrigger(destDataSource, mapping, isFtDataVersion))
                .collect(Collectors.toList());
    }

    /**
     * Flattens components depth-first, keeping declaration order; elements that are neither a
     * PropertyElement nor a ComponentElement are dropped.
     */
    private static List<PropertyElement> getColumns(List<ColumnElement> columns) {
        List<PropertyElement> result = new ArrayList<>();
        for (ColumnElement column : columns) {
            if (column instanceof PropertyElement) {
                result.add((PropertyElement) column);
            } else if (column instanceof ComponentElement) {
                result.addAll(getColumns(((ComponentElement) column).getColumns()));
            }
        }
        return result;
    }

    private static String getScriptCreateTrigger(DataSource destDataSource, Map.Entry<String, HibernateClass> entry, boolean isFtDataVersion) {
        StringBuilder triggerForTable = new StringBuilder();
        String tableName = entry.getKey();
        HibernateClass ormClass = entry.getValue();

        // An id element on a column named ROWID, in any case, makes the trigger function key rows
        // by rowid instead of id.
        boolean isRowidTable = ormClass.getColumns().stream().anyMatch(e -> e instanceof IdElement &&
                "ROWID".equalsIgnoreCase(e.getColumn()));
        StringBuilder sqlAttr = new StringBuilder();
        // Column blocks follow the flattened property order; properties that yield an empty string
        // add nothing.
        getColumns(ormClass.getColumns()).stream().forEach(el -> sqlAttr.append(getScriptForCol(isFtDataVersion, el)));
        triggerForTable.append(getScriptTriggerFunctionSaveReplicateForTable(ormClass.getClassId(), sqlAttr,
                isRowidTable));

        String nameTrigger = "REP$"+tableName;
        // The function script uses create or replace and is always emitted, but the trigger is
        // added only when no trigger of that name exists in pg_trigger on any table, since CREATE
        // TRIGGER fails on a duplicate.
        if(!isExistsTrigger(destDataSource, nameTrigger))
            triggerForTable.append(getScriptTriggerForTable(tableName, ormClass.getClassId()));

        return triggerForTable.toString();
    }

    /**
     * A non-null base class id wins and gives its first character, e.g. "D" gives 'D'. A missing
     * Java type gives 'N'; an unlisted type gives '0'.
     */
    private static char getType(PropertyElement propertyElement) {
        if (propertyElement.getBaseClassId() != null) {
            return propertyElement.getBaseClassId().charAt(0);
        }

        if (propertyElement.getType() == null){
            return 'N';
        }

        switch (propertyElement.getType()) {
            case "java.lang.Long" : return 'N';
            case "java.lang.String" : return 'S';
            case "java.util.Date" : return 'D';
            case "java.math.BigDecimal" : return 'N';
            case "java.lang.Boolean" : return 'B';
            default : return '0'; //Некоректная ситуация, используется как служебный в тригерной функции
        }

    }

    private static String getScriptForCol(boolean isFtData, PropertyElement propertyElement) {
        // Properties marked this way add no block, so their changes are never logged; nor does a
        // property without a column of its own (a reference to a composite key).
        if (propertyElement.isNotCreateMtTrigger() || propertyElement.getColumn() == null)
            return "";

        char type = getType(propertyElement);
        String colName = propertyElement.getColumn();
        String qual;
        if(propertyElement.getQual() != null){
            qual = propertyElement.getQual();
        } else {
            qual = colName;
        }
        // These skips apply only when both class ids are set: TABLE and OLE base types, and
        // D-typed properties whose own class id starts with INTERVAL, produce no block.
        if (propertyElement.getBaseClassId() != null && propertyElement.getSelfClassId() != null) {
            if (propertyElement.getBaseClassId().equals("TABLE") || propertyElement.getBaseClassId().equals("OLE")) {
                return "";
            }
            if (propertyElement.getBaseClassId().equals("D") && propertyElement.getSelfClassId().startsWith("INTERVAL")) {
                return "";
            }
        }
        // A name containing '#' is wrapped in double quotes after removing any quotes it had, e.g.
        // A#B becomes "A#B", so PL/pgSQL reads new."A#B" as one identifier.
        if(colName.contains("#")){
            colName = "\"" + colName.replace("\"","") + "\"";
        }
        String newValue = "new." + colName;
        String oldValue = "old." + colName;

        // Only DATE-like types are reformatted here, to 13 characters: eight date digits and the
        // seconds of the day zero-padded to five. Types starting with TIMESTAMP
        // become 'Z' (with time zone) or 'T' and keep fractional seconds after them.
        if (type == 'D' && propertyElement.getSelfClassId() != null) {
            String selfClassId = propertyElement.getSelfClassId();
            // SSSS gives seconds past midnight; 01:00:00 is 3600 and is padded to 03600, keeping
            // the text 13 characters long for every time of day.
            String daySeconds = "to_char(%1$s,'YYYYMMDD') || lpad(to_char(%1$s,'SSSS'),5,'0')";
            if (!selfClassId.startsWith("TIMESTAMP")) {
                newValue = String.format(daySeconds, newValue);
                oldValue = String.format(daySeconds, oldValue);
            } else {
                // The second format argument appends microseconds, plus the zone offset for
                // TIMESTAMP_TZ.
                daySeconds += " || to_char(%1$s,'%2$s')";
                if (selfClassId.equalsIgnoreCase("TIMESTAMP_TZ")) {
                    type = 'Z';
                    newValue = String.format(daySeconds, newValue, ".USTZH:TZM");
                    oldValue = String.format(daySeconds, oldValue, ".USTZH:TZM");
                } else {
                    type = 'T';
                    newValue = String.format(daySeconds, newValue, ".US");
                    oldValue = String.format(daySeconds, oldValue, ".US");
                }
            }
        }

        // In the FTData case the pattern has a single placeholder, so String.format ignores the
        // format string passed below. Otherwise rtrim drops a trailing dot: with scale 3 and
        // precision 2 the format is FM999.99, and 5 becomes '5.' and then '5'.
        String toChar = isFtData ? "to_char(%s)" : "rtrim(to_char(%s, '%s'), '.')";
        Integer dataSize = propertyElement.getScale();
        Integer dataPrecision = propertyElement.getPrecision();
        // Scale gives the count of 9s before the point and precision the count after; a null value
        // or precision 0 leaves the column expression unformatted.
        if (type == 'N' && dataSize != null && dataPrecision != null && dataPrecision != 0) {
            String format = "FM" + Strings.repeat("9", dataSize) + "." + Strings.repeat("9",
                    dataPrecision);
            newValue = String.format(toChar, newValue, format);
            oldValue = String.format(toChar, oldValue, format);
        }

        // Argument order matches SCRIPT_FOR_COL: old expression, new expression, type letter,
        // qualifier.
        return String.format(SCRIPT_FOR_COL, oldValue, newValue,
                type, qual);
    }

    private static String getScriptTriggerFunctionSaveReplicateForTable(String classId, StringBuilder sqlAttr,
                                                                        boolean isRowidTable){
        // The key column name is inserted unquoted into new.X and old.X.
        String id = isRowidTable ? "rowid" : "id";
        return String.format(SCRIPT_CREATE_FUNCTION_SAVE_REPLICATION, classId, classId,
                id, id, id, sqlAttr.toString());
    }

    private static String getScriptTriggerForTable(String tableName, String classId){
        return String.format(SCRIPT_CREATE_MT_TRIGGERS, tableName, tableName, classId);
    }

    /**
     * Matches by trigger name only, across all tables; SQLException is rethrown as
     * DbiRuntimeException.
     */
    private static boolean isExistsTrigger(DataSource destDataSource, String triggerName){
        String sql = "select tgname from pg_trigger where tgname=?";

        try (Connection c = destDataSource.getConnection();
             PreparedStatement st = c.prepareStatement(sql)
                ){
            st.setString(1, triggerName);
            try (ResultSet res = st.executeQuery()) {
                return res.next();
            }

        }  catch (SQLException e) {
            throw new DbiRuntimeException(e);
        }
    }

    private static boolean isTableExists(DataSource destDataSource, String tableName){

        String sql = "select * from pg_tables where tablename=?";

        try (Connection c = destDataSource.getConnection();
             PreparedStatement st = c.prepareStatement(sql)
        ){
            // Quotes are stripped because pg_tables stores names without them; the comparison is
            // exact and case-sensitive.
            st.setString(1, tableName.replace("\"",""));
            try (ResultSet res = st.executeQuery()) {
                return res.next();
            }

        }  catch (SQLException e) {
            throw new DbiRuntimeException(e);
        }
    }

    /**
     * The list starts with the logmt drop, followed by a trigger drop and its function drop for
     * each row found. The statements are only returned, in this order.
     */
    public static List<String> getScriptUninstall(DataSource destDataSource){
        List<String> scripts = new LinkedList<>();
        scripts.add(MtScriptsGenerator.getScriptRemoveFuncLogMt());

        // In LIKE, '$' is literal, so only triggers whose names start with "REP$Z" are dropped. The
        // copies of a trigger on the partitions of a table go with it, so partitions are left out.
        String sqlMtTrigger = "select pgt.tgname tgname, pgc.relname relname, pgp.proname proname from pg_trigger pgt," +
                " pg_class pgc,  pg_proc pgp where  pgt.tgrelid =  pgc.oid " +
                "and pgt.tgfoid = pgp.oid and pgt.tgname like 'REP$Z%' and not pgc.relispartition";

        try (Connection c = destDataSource.getConnection();
             Statement st = c.createStatement();
             ResultSet res = st.executeQuery(sqlMtTrigger)
        ){
            while (res.next()){
                // Columns 1 to 3 are tgname, relname and proname, in the order removeTrigger
                // expects.
                scripts.addAll(MtScriptsGenerator.removeTrigger(res.getString(1), res.getString(2), res.getString(3)));
            }

        }  catch (SQLException e) {
            throw new DbiRuntimeException(e);
        }
        return scripts;
    }

    private static String getScriptRemoveFuncLogMt(){
        // Uses the full signature so the drop targets the same overload that
        // SCRIPT_CREATE_FUNCTION_LOGMT creates.
        return "drop function "+ FUNCTION_LOGMT +";";

    }

    private static List<String> removeTrigger(String triggerName, String tableName, String triggerFucnName) {
        // Trigger and table names are quoted to keep their case and the '$'; the function name is
        // used unquoted and unqualified.
        String dropTrigger = "drop trigger \"" +triggerName+ "\" on \""+tableName+"\" ;";
        String dropTriggerFunc = "drop function "+triggerFucnName+"(); ";

        return List.of(dropTrigger, dropTriggerFunc);
    }

}
