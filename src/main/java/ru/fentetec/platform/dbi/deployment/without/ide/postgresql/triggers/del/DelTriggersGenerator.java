/*
 * Builds the PostgreSQL DDL text for one class's AFTER DELETE row trigger on its "Z#" table.
 * Callers set the flag and the SQL fragments through the setters first, then call generate(). With
 * the flag unset, generate() emits drop statements for the trigger and its function. Otherwise it
 * emits a CREATE OR REPLACE trigger function that wraps the fragments, then drops and recreates
 * the trigger. In both cases the collectionDeleteOldFunction text is appended last.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.del;

public class DelTriggersGenerator {

    private static final String TRIGGER_NAME_PREFIX = "DEL_";
    public static final String STR_END = " \r\n";
    public static final String FUNC_NAME_PREFIX = "delete_";

    private static final String DECLARE_VAR = "ids";

    private static final String DECLARE_VAR_ROWID = "ids_rowid";

    private String classId;
    /**
     * Defaults to false, so a generator that nobody enables produces only drop statements.
     */
    private boolean isNeedCreateTrigger;

    /**
     * Fragments default to empty strings, so any piece left unset adds nothing to the function
     * body.
     */
    private String collectionFunctionBody = "";

    private String collectionDeleteOldFunction = "";

    private String oleFunctionBody = "";

    private String objectRightsFunctionBody = "";

    public DelTriggersGenerator(String classId) {
        this.classId = classId;
    }

    /**
     * Генерация скрипта для удаления триггеров и для удаления строк из связанных таблиц для данного класса.
     */
    public String generate() {
        StringBuilder script = new StringBuilder();
        if (!isNeedCreateTrigger) {
            script.append(generateDropTrigger());
            script.append(generateDropFunc());
            script.append(collectionDeleteOldFunction);
            return script.toString();
        }
        // The function is created before the trigger because CREATE TRIGGER ... execute procedure
        // needs the function to exist already.
        script.append(generateTriggerFunction());
        script.append(generateTrigger());
        script.append(collectionDeleteOldFunction);
        return script.toString();
    }

    private String generateTrigger() {
        StringBuilder script = new StringBuilder();
        // Dropping first lets the script be run again, since CREATE TRIGGER fails when a trigger
        // of that name already exists.
        script.append(generateDropTrigger());
        // Example: classId 123 gives trigger DEL_123 on table "Z#123", which calls delete_123()
        // after each deleted row.
        script.append("CREATE TRIGGER " + TRIGGER_NAME_PREFIX + classId + STR_END);
        script.append("AFTER delete ON \"Z#" + classId + "\" ");
        script.append("FOR EACH row execute procedure " + FUNC_NAME_PREFIX + classId + "(); \r\n");
        return script.toString();
    }

    private String generateDropTrigger() {
        return "drop trigger IF EXISTS " + TRIGGER_NAME_PREFIX + classId + " on \"Z#" + classId + "\"; \r\n";
    }

    private String generateDropFunc() {
        return "drop function IF EXISTS " + FUNC_NAME_PREFIX + classId + "(); \r\n";
    }

    private String generateTriggerFunction() {
        StringBuilder script = new StringBuilder();
        script.append("CREATE OR REPLACE FUNCTION " + FUNC_NAME_PREFIX + classId + "() \r\n");
        script.append("RETURNS trigger" + STR_END);
        script.append("AS $$" + STR_END);
        script.append("DECLARE" + STR_END);
        // ids and ids_rowid are declared here because the collection fragments select into them
        // with array_agg. The subclass loops in those fragments iterate with the record f.
        script.append(DECLARE_VAR + " numeric(38)[];" + STR_END);
        script.append(DECLARE_VAR_ROWID + " varchar[];" + STR_END);
        script.append("f record;" + STR_END);
        script.append("BEGIN" + STR_END);
        // Fragment order is collection cleanup, then OLE data, then object rights, as they run
        // inside one function call per deleted row.
        script.append(collectionFunctionBody);
        script.append(oleFunctionBody);
        script.append(objectRightsFunctionBody);
        // PostgreSQL ignores the return value of an AFTER row trigger, so returning NEW, which is
        // null on delete, has no effect.
        script.append("RETURN NEW;" + STR_END);
        script.append("END;" + STR_END);
        script.append("$$ LANGUAGE plpgsql" + STR_END);
        script.append(";" + STR_END);
        return script.toString();
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setIsNeedCreateTrigger(boolean needCreateTrigger) {
        isNeedCreateTrigger = needCreateTrigger;
    }

    public void setCollectionDeleteOldFunction(String collectionDeleteOldFunction) {
        this.collectionDeleteOldFunction = collectionDeleteOldFunction;
    }

    public void setCollectionFunctionBody(String collectionFunctionBody) {
        this.collectionFunctionBody = collectionFunctionBody;
    }

    public void setOleFunctionBody(String oleFunctionBody) {
        this.oleFunctionBody = oleFunctionBody;
    }

    public void setObjectRightsFunctionBody(String objectRightsFunctionBody) {
        this.objectRightsFunctionBody = objectRightsFunctionBody;
    }
}
