/*
 * Produces PL/pgSQL fragments that remove the collection rows owned by a deleted object inside a
 * delete trigger function. For each collection column it finds the target class by its "Z#" table
 * name. If the target has no subclasses, it gathers matching ids with array_agg and deletes by
 * that array. If it has subclasses, it loops over matching ids and deletes from every subclass
 * table and every ancestor table. The fragments use the ids, ids_rowid and f variables declared by
 * DelTriggersGenerator's function header.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.del.collection;

import java.util.List;
import java.util.Map;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ColumnElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.IdElement;

public class CollectionTriggerTextGenerator {

    private static final String FUNC_NAME_PREFIX_OLD = "delete_collections_";
    public static final String FUNC_NAME_PREFIX = "delete_";

    private static final String DECLARE_VAR = "ids";

    private static final String DECLARE_VAR_ROWID = "ids_rowid";
    public static final String STR_END = " \r\n";

    /**
     * Drops the function named with the delete_collections_ prefix for the given class id; IF
     * EXISTS keeps it from failing when that function is absent.
     */
    public static String generateDropOldFunc(String classId) {
        return "drop function IF EXISTS " + FUNC_NAME_PREFIX_OLD + classId + "(); \r\n";
    }

    public static String generateFuncBody(Map<String, HibernateClass> classes, List<ColumnElement> classColumns) {
        StringBuilder body = new StringBuilder();
        for (final ColumnElement column : classColumns) {
            final String table = "Z#" + column.getTargetClassId();
            final HibernateClass hierarhyClass = classes.get("Z#" + column.getTargetClassId());
            // Columns whose target class is missing from the map produce no SQL at all.
            if (hierarhyClass == null) {
                continue;
            }
            if (hierarhyClass.getChildClasses().isEmpty()) {
                // A target whose id column is ROWID (any letter case) is keyed by the varchar
                // rowid array instead of the numeric id array.
                boolean isRowidTable = (hierarhyClass.getColumns().stream().anyMatch(e -> e instanceof IdElement && "ROWID".equalsIgnoreCase(e.getColumn())));
                if (isRowidTable) {
                    body.append("select array_agg(rowid) INTO " + DECLARE_VAR_ROWID + " ");
                } else {
                    body.append("select array_agg(id) INTO " + DECLARE_VAR + " ");
                }
                body.append("from \"" + table + "\" t ");
                // Example: target class 55 and column C_LIST yield select array_agg(id) INTO ids
                // from "Z#55" t where t.COLLECTION_ID= old.C_LIST; then delete from "Z#55" t where
                // t.id=any(ids);
                body.append("where t.COLLECTION_ID= old." + column.getColumn() + ";" + STR_END);
                body.append("delete from \"" + table + "\" t ");
                if (isRowidTable) {
                    body.append("where t.rowid=any(" + DECLARE_VAR_ROWID + "); \r\n");
                } else {
                    body.append("where t.id=any(" + DECLARE_VAR + "); \r\n");
                }
                // Ancestor tables are cleaned only for id-keyed targets, because the ancestor
                // deletes match on t.id.
                if (!isRowidTable) {
                    body.append(generateSqlFromParent(hierarhyClass, "any(" + DECLARE_VAR + ")"));
                }
            } else {
                // With subclasses, each element is handled in a loop over the record f, so the
                // whole hierarchy is removed one id at a time.
                body.append("for f in select id from \"" + table + "\" t ");
                body.append("where t.COLLECTION_ID= old." + column.getColumn() + " loop " + STR_END);
                body.append(generateSqlFromChildClasses(hierarhyClass));
                body.append(generateSqlFromParent(hierarhyClass, "f.id"));
                body.append("end loop; \r\n");
            }
        }
        return body.toString();
    }

    private static String generateSqlFromParent(HibernateClass hierarhyClass, String forWhere) {
        StringBuilder body = new StringBuilder();
        HibernateClass parentHit = hierarhyClass;
        // Walks up the parent chain, adding one delete per ancestor table with the nearest
        // ancestor first; a class with no parent yields an empty string.
        while (parentHit.getParentClass() != null) {
            parentHit = parentHit.getParentClass();
            body.append("delete from " + parentHit.getTable() + " t ");
            body.append("where t.id=" + forWhere + "; \r\n");
        }
        return body.toString();
    }

    /**
     * Recurses into subclasses before the class itself, so leaf tables are deleted first and the
     * given class's table comes last. Every delete matches on f.id, so the output only works
     * inside the loop that declares f.
     */
    private static String generateSqlFromChildClasses(HibernateClass hierarhyClass) {
        StringBuilder body = new StringBuilder();
        for (HibernateClass hc : hierarhyClass.getChildClasses()) {
            body.append(generateSqlFromChildClasses(hc));
        }
        body.append("delete from " + hierarhyClass.getTable() + " t ");
        body.append("where t.id= f.id; \r\n");
        return body.toString();
    }
}
