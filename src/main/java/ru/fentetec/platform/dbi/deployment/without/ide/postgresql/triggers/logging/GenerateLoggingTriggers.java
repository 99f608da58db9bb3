/*
 * Generates PostgreSQL DDL for row-level audit logging of one class's table: a PL/pgSQL function
 * log_valsh_<classid> and an AFTER trigger on "Z#<classid>" that calls it, or the matching drop
 * statements. The function body is assembled from an insert section, a delete section and a
 * per-column update/delete section, each ending in a perform logvals call. Each column's logging
 * attribute is read through its last hex digit: bit 8 makes a column log changes even when its old
 * value is null, and bit 4 asks for new objects to be logged. The insert event is added to the
 * trigger only if some column has bit 4.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.logging;

import com.google.common.base.Strings;

import java.util.List;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ColumnElement;

public class GenerateLoggingTriggers {
    public static final byte ATTR_LOGGING_EMPTY = 8;
    public static final byte ATTR_LOGGING_NEW = 4;
    private static final String TIMESTAMP = "TIMESTAMP";
    /**
     * Placeholders in order are the function name suffix, the dollar-quote tag, the value of c,
     * the body and the closing tag; the body comes after the session checks, so an uninitialized
     * session raises before anything is logged.
     */
    private static final String CREATE_TRIGGER_FUN = "" +
            "create or replace function log_valsh_%s() returns trigger \r\n" +
            "LANGUAGE plpgsql \r\n" +
            "as $log_valsh_%s$ \r\n" +
            "declare c varchar(16); obj_id varchar(128);audsid numeric; user_id varchar(70); qual varchar(700);" +
            "base_id varchar(16); value varchar(4000); dummy varchar(1); \r\n" +
            "begin \r\n" +
            "\tc:='%s'; \r\n" +
            "\taudsid:=get_ses_id(); \r\n" +
            "\tuser_id:=get_usr(); \r\n" +
            "\tif audsid is null or user_id is null then RAISE EXCEPTION 'Attempt to change data in the noninitialized session!'; end if; \r\n" +
            "\t%s \tRETURN NEW; \r\n" +
            "end; \r\n" +
            "$log_valsh_%s$; \r\n";
    private static final String DROP_LOGGING_TRIGGER_FUN = "drop function IF EXISTS log_valsh_%s() ;\r\n";
    private static final String DROP_LOGGING_TRIGGER = "drop trigger IF EXISTS \"LOG_Z#%s\" on \"Z#%s\" ;\r\n";
    /**
     * The trigger is dropped before it is created so the script can be rerun; the fourth
     * placeholder is the optional insert event.
     */
    private static final String CREATE_LOGGING_TRIGGER = "" +
            "drop trigger IF EXISTS \"LOG_Z#%s\" on \"Z#%s\" ;\r\n" +
            "create trigger \"LOG_Z#%s\" \r\n" +
            "AFTER %s update or delete ON \"Z#%s\" FOR EACH row " +
            "execute procedure log_valsh_%s(); \r\n";
    private static final String SECTION_CALL_FUNC_LOGVALS =
            "perform logvals(obj_id, audsid, user_id,qual, base_id, value, c); \r\n";
    private static final String SECTION_INSERT = "" +
            "\tif TG_OP='INSERT' then \r\n" +
            "\t\tobj_id:=new.id; qual:='#NEWOBJ#';base_id:='STRUCTURE'; value:= COALESCE(%s, c); \r\n" +
            "\t\t" + SECTION_CALL_FUNC_LOGVALS +
            "\tend if; \r\n";
    private static final String SECTION_DELETE = "" +
            "\tif TG_OP='DELETE' then \r\n" +
            "\t\tobj_id:=old.id; qual:='#DELOBJ#';base_id:='STRUCTURE'; value:= COALESCE(%s, c); \r\n" +
            "\t\t" + SECTION_CALL_FUNC_LOGVALS +
            "\tend if; \r\n";
    private static final String SECTION_UPDATE_DELETE = "" +
            "\tif TG_OP!='INSERT' then \r\n %s " +
            "\tend if; \r\n";
    private static final String SECTION_INIT_VAR = "" +
            "\t\t\tobj_id:=old.id; qual:='%s';base_id:='%s'; value:=%s; \r\n";
    /**
     * With bit 8 the column logs on delete or whenever the value changed, where a change between
     * null and a value counts as a change and two nulls do not.
     */
    private static final String IF_FOR_EMPTY_VALUE = "\t\tif TG_OP='DELETE' or (not ((new.%s is null and " +
            "old.%s is null or COALESCE(new.%s = old.%s,false)))) then \r\n";
    /**
     * Without bit 8 the column logs only when the old value is non-null and the row is deleted or
     * the value changed; a change to null counts because COALESCE yields true.
     */
    private static final String IF_FOR_NOT_EMPTY_VALUE = "\t\tif not old.%s is null and " +
            "(TG_OP='DELETE' or COALESCE(new.%s != old.%s,true)) then \r\n";


    /**
     * columnsNeedLogging must not be empty, because getSectionDelete reads its first element; the
     * insert and delete sections record only that first column's value.
     */
    public static String generateDDLLoggingTrigger(String classid, List<ColumnElement> columnsNeedLogging) {
        StringBuilder res = new StringBuilder();

        String sectionInsert = getSectionInsert(columnsNeedLogging);
        String sectionDelete = getSectionDelete(columnsNeedLogging);
        String sectionUpdateDelete = getSectionUpdateDelete(columnsNeedLogging);
        String bodyTriggerFunc = sectionInsert + sectionDelete + sectionUpdateDelete;

        res.append(getDDLTriggerFunc(classid, bodyTriggerFunc));
        // An empty insert section means no column has bit 4, so the trigger then fires on update
        // or delete only.
        res.append(getDDLTrigger(classid, !Strings.isNullOrEmpty(sectionInsert)));
        return res.toString();
    }

    protected static String getDDLTrigger(String classid, boolean needAddEventInsert) {
        // For example, true gives "AFTER  insert or  update or delete"; the extra spaces are
        // harmless in SQL.
        String eventInsert = needAddEventInsert ? " insert or " : "";
        return String.format(CREATE_LOGGING_TRIGGER,
                classid, classid, classid, eventInsert, classid, classid);
    }

    protected static String getDDLTriggerFunc(String classid, String bodyTriggerFunc) {
        return String.format(CREATE_TRIGGER_FUN, classid, classid, classid, bodyTriggerFunc, classid);
    }

    protected static String getSectionUpdateDelete(List<ColumnElement> columnsNeedLogging) {
        StringBuilder updateColumns = new StringBuilder();
        for (ColumnElement elem : columnsNeedLogging) {
            String columnName = elem.getColumn();
            String columnBaseClassID = getBaseClassID(elem);
            String qual = elem.getName();

            // For example, logging "1C" gives hex C = 12, which has bit 8 set, so the null-aware
            // condition is used.
            int intLoggingValue = parseUnsignedInt(elem.getLogging());
            String ifColumn = "";
            if ((intLoggingValue & ATTR_LOGGING_EMPTY) == ATTR_LOGGING_EMPTY) {
                ifColumn = String.format(IF_FOR_EMPTY_VALUE,
                        columnName, columnName, columnName, columnName);
            } else {
                ifColumn = String.format(IF_FOR_NOT_EMPTY_VALUE,
                        columnName, columnName, columnName);
            }
            // Each column logs its old value, with its upper-cased name as qual and its base class
            // id.
            String initVarIfColumn = String.format(SECTION_INIT_VAR,
                    qual.toUpperCase(), columnBaseClassID, getValue("old", elem));
            updateColumns.append(ifColumn).append(initVarIfColumn)
                    .append("\t\t\t" + SECTION_CALL_FUNC_LOGVALS).append("\t\tend if; \r\n");
        }
        return String.format(SECTION_UPDATE_DELETE, updateColumns.toString());
    }

    /**
     * Only the last character is parsed, as hex: "0A" gives 10 and "7" gives 7. An empty string
     * throws StringIndexOutOfBoundsException, and a non-hex last character throws
     * NumberFormatException.
     */
    protected static int parseUnsignedInt(String loggingValue) {
        return Integer.parseUnsignedInt(loggingValue.substring(loggingValue.length() - 1), 16);
    }

    protected static String getBaseClassID(ColumnElement propertyElement) {
        String baseClassID = propertyElement.getBaseClassId();
        String selfClassID = propertyElement.getSelfClassId();
        // A DATE column whose own class id starts with TIMESTAMP is treated as TIMESTAMP, so
        // getValue formats it with microseconds.
        if (baseClassID.equals("DATE") && selfClassID.startsWith(TIMESTAMP)){
            return TIMESTAMP;
        }
        return baseClassID;
    }

    protected static String getSectionInsert(List<ColumnElement> columnsNeedLogging) {
        if (isNeedAddSectionInsert(columnsNeedLogging)) {
            // Logs the first column's new value, or c when that value is null.
            return String.format(SECTION_INSERT, getValue("new", columnsNeedLogging.get(0)));
        }
        return "";
    }

    private static boolean isNeedAddSectionInsert(List<ColumnElement> columnsNeedLogging) {
        return columnsNeedLogging.stream()
                .anyMatch(GenerateLoggingTriggers::isLoggingNew);
    }

    protected static boolean isLoggingNew(ColumnElement elem) {
        int intLoggingValue = parseUnsignedInt(elem.getLogging());
        return (intLoggingValue & ATTR_LOGGING_NEW) == ATTR_LOGGING_NEW;
    }

    protected static String getSectionDelete(List<ColumnElement> columnsNeedLogging) {
        return String.format(SECTION_DELETE, getValue("old", columnsNeedLogging.get(0)));
    }

    /**
     * Wraps the column in to_char according to its base class, e.g. ("old", a DATE column C_DT)
     * gives to_char(old.C_DT, 'YYYY-MM-DD HH24:MI:SS'); any other class is used as the raw column.
     */
    private static String getValue(String prefColumn, ColumnElement propertyElement) {
        String baseClassID = getBaseClassID(propertyElement);
        String column = prefColumn + "." + propertyElement.getColumn();
        String toChar = "to_char(%s)";
        String value = "";

        switch (baseClassID) {
            case "NUMBER":
            case "REFERENCE":
                value = String.format(toChar, column);
                break;
            case "DATE":
                value = String.format(toChar, column + ", 'YYYY-MM-DD HH24:MI:SS'");
                break;
            case TIMESTAMP:
                value = String.format(toChar, column + ", 'YYYY-MM-DD HH24:MI:SS.US'");
                break;
            default:
                value = column;
                break;
        }
        return value;
    }

    /**
     * Drops the trigger before its function, since PostgreSQL refuses to drop a function that a
     * trigger still uses; IF EXISTS keeps the script rerunnable.
     */
    public static String generateDDLDropLoggingTrigger(String classId) {
        return String.format(DROP_LOGGING_TRIGGER, classId, classId) +
                String.format(DROP_LOGGING_TRIGGER_FUN, classId);
    }
}
