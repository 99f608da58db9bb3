/*
 * Builds PostgreSQL DDL text for a per-class row trigger that copies changed column values into
 * the tables of clone classes. getIsParentFunction emits a helper that tells whether a CLASS_ID
 * belongs to a clone class or its descendants. getMapFunction emits the trigger function, which
 * calls that helper by name for each changed column. getMapTrigger attaches that function to the
 * class's Z# table, and generateDDLDropMapTrigger removes all three objects. The helper must exist
 * before the trigger first fires.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.map;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;

class GenerateMapColumnTrigger {
    /**
     * The parameter list must match the two character varying parameters of
     * CREATE_IS_PARENT_FUNCTION, because PostgreSQL identifies a function to drop by its argument
     * types.
     */
    private static final String DROP_IS_PARENT_FUNCTION = "drop function IF EXISTS \"MAP_Z#%s_IS_PARENT\"(varchar, varchar);";

    /**
     * The second %s takes the if/elsif chain from getIsParentBodyFunction, and the template itself
     * supplies the closing end if.
     */
    private static final String CREATE_IS_PARENT_FUNCTION = "create or replace function \"MAP_Z#%s_IS_PARENT\"(p_parent character varying, c character varying)\r\n" +
            " returns boolean \r\n" +
            "LANGUAGE plpgsql \r\n" +
            "as $$ \r\n" +
            "begin \r\n" +
            "%s" +
            "\tend if; \r\n" +
            "end; \r\n" +
            "$$; \r\n";

    private static final String DROP_MAP_FUNCTION = "drop function IF EXISTS \"MAP_Z#%s\"();\r\n";

    private static final String CREATE_MAP_FUNCTION = "create or replace function \"MAP_Z#%s\"()\r\n" +
            "returns trigger \r\n" +
            "LANGUAGE plpgsql \r\n" +
            "as $$ \r\n" +
            "begin \r\n" +
            "%s" +
            "\tRETURN NEW; \r\n" +
            "end; \r\n" +
            "$$; \r\n";

    /**
     * A null-safe change test: the block is skipped only when both values are null or equal.
     * COALESCE turns the null result of comparing a null with a non-null into false, so a change
     * to or from null still counts.
     */
    private static final String SECTION_MAP_COLUMN_HEAD_IF = "\tif not ((NEW.%s is null and OLD.%s is null) or COALESCE((NEW.%s = OLD.%s),false)) then \r\n" +
            "%s" +
            "\tend if; \r\n";

    /**
     * When the row's CLASS_ID falls under the clone class, the new value is written into the clone
     * table's row with the same ID.
     */
    private static final String SECTION_MAP_COLUMN_BODY_IF = "\t\tif \"MAP_Z#%s_IS_PARENT\"('%s', new.CLASS_ID) then \r\n" +
            "\t\t\tupdate %s set %s = NEW.%s where ID=NEW.ID; \r\n" +
            "\t\tend if; \r\n";

    private static final String DROP_MAP_TRIGGER = "drop trigger IF EXISTS \"MAP_Z#%s\" on \"Z#%s\" ;\r\n";

    /**
     * Begins with its own drop so the script can be rerun, and fires AFTER the write so NEW holds
     * the stored row.
     */
    private static final String CREATE_MAP_TRIGGER = "drop trigger IF EXISTS \"MAP_Z#%s\" on \"Z#%s\" ;\r\n"
            + "create trigger \"MAP_Z#%s\" \r\n"
            + "AFTER update or insert ON \"Z#%s\" FOR EACH row execute procedure \"MAP_Z#%s\"(); \r\n";

    private GenerateMapColumnTrigger() {
    }

    public static String getMapTrigger(String classId) {
        return String.format(CREATE_MAP_TRIGGER, classId, classId, classId, classId, classId);
    }

    /**
     * Keys are column names, and each value lists the clone classes whose tables receive that
     * column.
     */
    public static String getMapFunction(String classId, Map<String, List<HibernateClass>> cloneColumnClasses) {
        StringBuilder mapColumnBody = new StringBuilder();
        StringBuilder mapColumnHead = new StringBuilder();

        cloneColumnClasses.forEach((attrName, cloneClasses) -> {
            cloneClasses.forEach(cloneClass -> mapColumnBody.append(String.format(SECTION_MAP_COLUMN_BODY_IF, classId, cloneClass.getClassId(), cloneClass.getTable(), attrName, attrName)));
            mapColumnHead.append(String.format(SECTION_MAP_COLUMN_HEAD_IF, attrName, attrName, attrName, attrName, mapColumnBody.toString()));
            // Clears the buffer so the next column's block holds only its own updates.
            mapColumnBody.setLength(0);
        });

        return String.format(CREATE_MAP_FUNCTION, classId, mapColumnHead.toString());
    }

    public static String getIsParentFunction(String classId, Map<String, List<HibernateClass>> cloneColumnClasses) {
        Set<String> resultIsParent = new LinkedHashSet<>();
        // The LinkedHashSet keeps one branch per distinct clone class even when that class serves
        // several columns, and it keeps the branches in first-seen order.
        cloneColumnClasses.forEach((attrName, cloneClasses) -> cloneClasses.forEach(cloneClass -> resultIsParent.add(getParentString(cloneClass))));
        return getIsParentBodyFunction(classId, resultIsParent);
    }

    private static String getIsParentBodyFunction(String classId, Set<String> resultIsParent) {
        boolean first = true;
        StringBuilder functionBody = new StringBuilder();
        for(String parent : resultIsParent){
            // Only the first branch opens with if; the rest chain as elsif.
            if(first) {
                functionBody.append("\tif " + parent + " \r\n");
                first = false;
            } else {
                functionBody.append("\t  elsif " + parent + " \r\n");
            }
        }
        return String.format(CREATE_IS_PARENT_FUNCTION, classId, functionBody.toString());
    }

    /**
     * For class A with descendants B and C, this returns "p_parent = 'A' then return c in ('A',
     * 'B', 'C');".
     */
    private static String getParentString(HibernateClass hbClass ){
        List<HibernateClass> chClasses = hbClass.getChildClassesRecursive();
        StringBuilder parentBody = new StringBuilder();
        parentBody.append("p_parent = '");
        parentBody.append(hbClass.getClassId());
        parentBody.append("' then return c in ('");
        parentBody.append(hbClass.getClassId());
        parentBody.append("'");

        for (HibernateClass chClass :chClasses ) {
            parentBody.append(", '");
            parentBody.append(chClass.getClassId());
            parentBody.append("'");
        }

        parentBody.append(");");
        return parentBody.toString();
    }


    /**
     * The trigger is dropped before its function, since PostgreSQL will not drop a function that a
     * trigger still uses unless CASCADE is given.
     */
    public static String generateDDLDropMapTrigger(String classId) {
        StringBuilder result = new StringBuilder();
        result.append(String.format(DROP_MAP_TRIGGER, classId, classId));
        result.append(String.format(DROP_MAP_FUNCTION, classId));
        result.append(String.format(DROP_IS_PARENT_FUNCTION, classId));
        return result.toString();
    }

}
