/*
 * Generates PostgreSQL DDL that audits row changes on a "Z#<class id>" table: a plpgsql trigger
 * function log_valsh_<class id>() that calls logvals once per logged event, an AFTER row trigger
 * that runs it, and the matching drop statements. generateDDLTriggerFunction builds the function
 * body from an optional insert section, an optional delete section and one update/delete block per
 * logged column, and generateDDLTrigger builds the trigger for the same flag. Both should be
 * called with the same needAddSectionInsert value so the trigger fires on INSERT exactly when the
 * function has an insert branch. Reference columns share a lazily cached DefaultColumnInfo on each
 * ColumnElement, which ties the generated SELECT block to the value expression that reads val_id
 * and val_.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.logging;

import com.google.common.base.Strings;

import java.util.List;
import java.util.Map;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ColumnElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.DefaultColumnInfo;

public class LoggingTriggersGenerator {

    /**
     * Bit tested in the last hex digit of a column's logging value; when set, changes to or from
     * NULL are logged too, for example "1A" gives 10 and 10 & 8 = 8.
     */
    public static final byte ATTR_LOGGING_EMPTY = 8;

    private final static String TIMESTAMP = "TIMESTAMP";

    private final static String REFERENCE = "REFERENCE";

    private final static String TO_CHAR = "to_char(%s)";

    /**
     * Placeholders are the lowercased class id, the expression assigned to c, and the generated
     * body; the function aborts when get_ses_id() or get_usr() returns null.
     */
    private final static String CREATE_TRIGGER_FUN = "CREATE OR REPLACE FUNCTION log_valsh_%s()\r\n" +
            " RETURNS trigger\r\n" +
            " LANGUAGE plpgsql\r\n" +
            "AS $function$ \r\n" +
            "declare c varchar(16); val_id varchar(128); obj_id varchar(128); audsid numeric; user_id varchar(70); qual varchar(700);base_id varchar(16); value varchar(4000); val_ varchar(4000); dummy varchar(1); \r\n" +
            "begin \r\n" +
            "\tc:=%s; \r\n" +
            "\taudsid:=get_ses_id(); \r\n" +
            "\tuser_id:=get_usr(); \r\n" +
            "\tval_:=''; \r\n" +
            "\tif audsid is null or user_id is null then RAISE EXCEPTION 'Attempt to change data in the noninitialized session!'; end if; \r\n" +
            "\t%s " +
            "\tRETURN NEW; \r\n" +
            "end; \r\n" +
            "$function$; \r\n";

    /**
     * Placeholders are the class id for the quoted trigger name, the optional "insert or" event,
     * the class id for the table, and the lowercased class id for the function.
     */
    private final static String CREATE_LOGGING_TRIGGER = "create trigger \"LOG_Z#%s\" \r\n" +
            "AFTER %s update or delete ON \"Z#%s\" FOR EACH row execute procedure log_valsh_%s(); \r\n";

    private final static String SECTION_CALL_FUNC_LOGVALS = "perform logvals(obj_id, audsid, user_id,qual, base_id, value, c); \r\n";

    private final static String SECTION_INSERT = "if TG_OP='INSERT' then \r\n" +
                                                "\t\tobj_id:=new.id; qual:='#NEWOBJ#';base_id:='STRUCTURE'; value:= COALESCE(%s, c); \r\n" +
                                                "\t\t" + SECTION_CALL_FUNC_LOGVALS +
                                                "\tend if; \r\n";

    private final static String SECTION_DELETE = "\tif TG_OP='DELETE' then \r\n" +
                                                "%s" +
                                                "\t\tobj_id:=old.id; qual:='#DELOBJ#';base_id:='STRUCTURE'; value:= COALESCE(%s, c); \r\n" +
                                                "\t\t" + SECTION_CALL_FUNC_LOGVALS +
                                                "\tend if; \r\n";

    private final static String SECTION_UPDATE_DELETE = "\tif TG_OP!='INSERT' then \r\n" +
                                                        " %s " +
                                                        "\tend if; \r\n";

    /**
     * Placeholders are the uppercased qual, the base class id and the value expression; obj_id
     * always comes from old.id.
     */
    private final static String SECTION_INIT_VAR = "\t\t\tobj_id:=old.id; qual:='%s';base_id:='%s'; value:=%s; \r\n";

    /**
     * Logs on DELETE or when the value changed, where a NULL on only one side counts as a change
     * because COALESCE(new = old, false) turns the NULL comparison into false.
     */
    private final static String IF_FOR_EMPTY_VALUE = "\t\tif TG_OP='DELETE' or (not ((new.%s is null and old.%s is null or COALESCE(new.%s = old.%s,false)))) then \r\n";

    /**
     * Requires a non-null old value; COALESCE(new != old, true) makes a change to NULL count, so a
     * NULL-to-value change is never logged.
     */
    private final static String IF_FOR_NOT_EMPTY_VALUE = "\t\tif not old.%s is null and (TG_OP='DELETE' or COALESCE(new.%s != old.%s,true)) then \r\n";

    /**
     * Placeholders are the column twice, the referenced default column, its table and the old id;
     * val_id and val_ feed the value expression built by getDefValue.
     */
    private final static String SELECT_DEF_VALUE = "\t\tif old.%s is not null then \r\n" +
                                                    "\t\t\tval_id:= to_char(old.%s); \r\n" +
                                                    "\t\t\tselect %s into val_ from %s where id=%s; \r\n" +
                                                    "\t\telse val_id:= ''; val_:= ''; \r\n" +
                                                    "\t\tend if; \r\n";

    private final static String DROP_LOGGING_TRIGGER_FUN = "drop function IF EXISTS log_valsh_%s() ;\r\n";

    /**
     * Quoted, so the class id must match the case used in CREATE_LOGGING_TRIGGER.
     */
    private final static String DROP_LOGGING_TRIGGER = "drop trigger IF EXISTS \"LOG_Z#%s\" on \"Z#%s\" ;\r\n";

    public static String generateDDLTrigger(Map<String, HibernateClass> classes, HibernateClass hc, List<ColumnElement> columnsNeedLogging, boolean needAddSectionInsert) {

        StringBuilder res = new StringBuilder();
        // Only its emptiness is used; when the flag is true the string is never empty, so the flag
        // alone decides the INSERT event, and an empty column list throws
        // IndexOutOfBoundsException.
        String sectionInsert = needAddSectionInsert ? getSectionInsert(classes, hc, columnsNeedLogging) : "";

        res.append(getDDLTrigger(hc.getClassId(), !Strings.isNullOrEmpty(sectionInsert)));

        return res.toString();
    }

    public static String generateDDLTriggerFunction(Map<String, HibernateClass> classes, HibernateClass hc, List<ColumnElement> columnsNeedLogging, boolean needAddSectionInsert) {

        String classId = hc.getClassId();

        StringBuilder res = new StringBuilder();
        String sectionInsert = needAddSectionInsert ? getSectionInsert(classes, hc, columnsNeedLogging) : "";
        // The delete section follows the same flag as the insert section, using the first logged
        // column.
        String sectionDelete = needAddSectionInsert ? getSectionDelete(classes, hc, columnsNeedLogging) : "";

        String sectionUpdateDelete = getSectionUpdateDelete(classes, classId, columnsNeedLogging);

        String bodyTriggerFunc = sectionInsert + sectionDelete + sectionUpdateDelete;

        // With a CLASS_ID column, matched case-insensitively, c reads the row's own class id;
        // otherwise it is the quoted class id literal.
        res.append(getDDLTriggerFunc(classId, bodyTriggerFunc, hc.getColumns().stream().anyMatch(col -> "CLASS_ID".equalsIgnoreCase(col.getColumn()))));

        return res.toString();
    }

    protected static String getDDLTrigger(String classid, boolean needAddEventInsert) {
        String eventInsert = needAddEventInsert ? " insert or " : "";

        return String.format(CREATE_LOGGING_TRIGGER, classid, eventInsert, classid, classid.toLowerCase());
    }

    protected static String getDDLTriggerFunc(String classid, String bodyTriggerFunc, boolean hasClassId) {
        return String.format(CREATE_TRIGGER_FUN, classid.toLowerCase(), hasClassId ? "COALESCE(new.CLASS_ID,old.CLASS_ID)" : "'" + classid + "'", bodyTriggerFunc);
    }

    protected static String getSectionUpdateDelete(Map<String, HibernateClass> classes, String classId, List<ColumnElement> columnsNeedLogging) {

        StringBuilder updateColumns = new StringBuilder();
        String columnName, columnBaseClassID, qual;
        int intLoggingValue;

        for (ColumnElement elem : columnsNeedLogging) {

            columnName = elem.getColumn();
            columnBaseClassID = getBaseClassID(elem);
            qual = elem.getQual();
            intLoggingValue = parseUnsignedInt(elem.getLogging());

            String ifColumn = "";
            String initVarIfColumn = "";

            // Chooses the change condition from the flags; for logging "03", 3 & 8 = 0 selects the
            // not-empty condition.
            if ((intLoggingValue & ATTR_LOGGING_EMPTY) == ATTR_LOGGING_EMPTY) {
                ifColumn = String.format(IF_FOR_EMPTY_VALUE, columnName, columnName, columnName, columnName);
            } else {
                ifColumn = String.format(IF_FOR_NOT_EMPTY_VALUE, columnName, columnName, columnName);
            }

            // The SELECT block is emitted before SECTION_INIT_VAR because the value expression may
            // read val_id and val_ that it fills; replace adds one tab so the block nests inside
            // the column's if.
            initVarIfColumn = getSelectDefColumnValue(classId, elem, classes).replace("\t\t", "\t\t\t")
                    + String.format(SECTION_INIT_VAR, qual.toUpperCase(), columnBaseClassID, getValue(classes, classId, "old", elem));

            updateColumns
                    .append(ifColumn)
                    .append(initVarIfColumn)
                    .append("\t\t\t" + SECTION_CALL_FUNC_LOGVALS)
                    .append("\t\tend if; \r\n")
            ;
        }

        return String.format(SECTION_UPDATE_DELETE, updateColumns.toString());
    }

    // Logging flags are taken from the last hex digit of the logging value
    protected static int parseUnsignedInt(final String loggingValue) {
        return Integer.parseUnsignedInt(loggingValue.substring(loggingValue.length() - 1), 16);
    }

    protected static String getBaseClassID(final ColumnElement propertyElement) {
        String baseClassID = propertyElement.getBaseClassId();
        String selfClassID = propertyElement.getSelfClassId();

        // A DATE column whose self class id starts with TIMESTAMP is treated as TIMESTAMP, so
        // getValue keeps microseconds and that name is logged as base_id.
        if (baseClassID.equals("DATE") && selfClassID.startsWith(TIMESTAMP)) {
            return TIMESTAMP;
        }

        return baseClassID;
    }

    protected static String getSectionInsert(Map<String, HibernateClass> classes, HibernateClass hc, List<ColumnElement> columnsNeedLogging) {
        // Only the first column is logged for an insert, with qual '#NEWOBJ#'; COALESCE falls back
        // to c when the new value is null.
        return String.format(SECTION_INSERT, getValue(classes, hc.getClassId(), "new", columnsNeedLogging.get(0)));
    }

    protected static String getSectionDelete(Map<String, HibernateClass> classes, HibernateClass hc, List<ColumnElement> columnsNeedLogging) {
        return String.format(SECTION_DELETE, getSelectDefColumnValue(hc.getClassId(), columnsNeedLogging.get(0), classes), getValue(classes, hc.getClassId(), "old", columnsNeedLogging.get(0)));
    }

    private static void setDefaultColumn(ColumnElement propertyElement, Map<String, HibernateClass> classes) {
        // Caches the DefaultColumnInfo on the element itself, once and only for REFERENCE columns,
        // so later calls for the same element reuse it.
        if (propertyElement.getDefaultRefColumn() == null && REFERENCE.equals(propertyElement.getBaseClassId())) {
            HibernateClass refHibernateClass = classes.get("Z#" + propertyElement.getTargetClassId());
            propertyElement.setDefaultRefColumn(new DefaultColumnInfo(propertyElement.getTargetClassId(), refHibernateClass));
        }
    }

    private static String getDefValue(Map<String, HibernateClass> classes, String classId, ColumnElement propertyElement) {
        // A reference is resolved only when it points to another class and not to "OBJECT".
        boolean isResolveRef = !classId.equals(propertyElement.getTargetClassId()) && !"OBJECT".equals(propertyElement.getTargetClassId());

        setDefaultColumn(propertyElement, classes);

        DefaultColumnInfo defaultColumn = propertyElement.getDefaultRefColumn();

        // Uses the same condition as getSelectDefColumnValue, so val_id and val_ are read only
        // when the generated code has assigned them; for target class ABC the result is
        // val_id||'.ABC.'||val_.
        if (checkRefColumn(defaultColumn, classId) && isResolveRef) {
            return "val_id||'." + propertyElement.getTargetClassId() + ".'||val_";
        }
        return DefaultColumnInfo.attrValsFieldName(propertyElement, "old." + propertyElement.getColumn(), isResolveRef, null);
    }

    private static String getSelectDefColumnValue(String classId, ColumnElement propertyElement, Map<String, HibernateClass> classes) {
        if (REFERENCE.equals(propertyElement.getBaseClassId())) {

            setDefaultColumn(propertyElement, classes);

            DefaultColumnInfo defaultColumn = propertyElement.getDefaultRefColumn();

            boolean isResolveRef = !classId.equals(propertyElement.getTargetClassId()) && !"OBJECT".equals(propertyElement.getTargetClassId());

            // The default column must belong to a class other than the current one, which
            // checkRefColumn checks.
            if (checkRefColumn(defaultColumn, classId) && isResolveRef) {
                String target = defaultColumn.getColumn().getInfoForDeploy().getHibernateClass().getTable();
                // When the old reference is null, the generated code sets val_id and val_ to empty
                // strings.
                return String.format(SELECT_DEF_VALUE, propertyElement.getColumn(), propertyElement.getColumn(), defaultColumn.getColumn().getColumn(), target, "old." + propertyElement.getColumn());
            }
        }

        return "";
    }

    private static boolean checkRefColumn(DefaultColumnInfo defaultColumn, String classId) {
        return defaultColumn != null && defaultColumn.getColumn() != null && !classId.equals(defaultColumn.getClassId());
    }


    private static String getValue(Map<String, HibernateClass> classes, String classId, String prefColumn, ColumnElement propertyElement) {
        String value;

        String baseClassID = getBaseClassID(propertyElement);
        String column = prefColumn + "." + propertyElement.getColumn();

        // A DATE column named D with prefix old gives to_char(old.D, 'YYYY-MM-DD HH24:MI:SS');
        // unlisted types use the column reference unchanged.
        switch (baseClassID) {
            case "NUMBER":
            case "COLLECTION":
                value = String.format(TO_CHAR, column);
                break;
            case REFERENCE:
                // For new rows only the raw reference id is formatted; old rows go through
                // getDefValue.
                value = "new".equals(prefColumn) ? String.format(TO_CHAR, column) : getDefValue(classes, classId, propertyElement);
                break;
            case "DATE":
                value = String.format(TO_CHAR, column + ", 'YYYY-MM-DD HH24:MI:SS'");
                break;
            case TIMESTAMP:
                value = String.format(TO_CHAR, column + ", 'YYYY-MM-DD HH24:MI:SS.US'");
                break;
            default:
                value = column;
                break;
        }
        return value;
    }

    public static String createTriggerDrop(String classId) {

        // The trigger is dropped before the function it executes, because PostgreSQL refuses to
        // drop a function a trigger still depends on; the unquoted function name folds to
        // lowercase and so matches the created one.
        return String.format(DROP_LOGGING_TRIGGER, classId, classId) + String.format(DROP_LOGGING_TRIGGER_FUN, classId);
    }
}
