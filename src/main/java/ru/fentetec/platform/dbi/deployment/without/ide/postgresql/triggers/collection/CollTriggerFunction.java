/*
 * Generates the PL/pgSQL function a collection delete trigger runs: for each collection column of
 * the deleted row it gathers the ids of rows in the target table whose COLLECTION_ID matches,
 * deletes them there, and deletes the same ids from each ancestor table of the target class. The
 * drop script uses the same name prefix, so CollTrigger can pair creation and removal.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.collection;

import java.util.List;
import java.util.Map;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ColumnElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;

public class CollTriggerFunction {
  public static final String FUNC_NAME_PREFIX = "delete_collections_";
  private static final String DECLARE_VAR = "ids";

  public static String generate(String classId, List<ColumnElement> classColumns, Map<String, HibernateClass> classes) {
    StringBuilder script = new StringBuilder();
    script.append("CREATE OR REPLACE FUNCTION " + FUNC_NAME_PREFIX + classId + "()" + CollTrigger.STR_END);
    script.append("RETURNS trigger" + CollTrigger.STR_END);
    script.append("AS $$" + CollTrigger.STR_END);
    script.append("DECLARE" + CollTrigger.STR_END);
    // One numeric array is reused for every column; each select overwrites it, so a column with no
    // matching rows leaves it null and its deletes match nothing.
    script.append(DECLARE_VAR + " numeric(38)[];" + CollTrigger.STR_END);
    script.append("BEGIN" + CollTrigger.STR_END);
    script.append(generateFuncBody(classes, classColumns));
    // The return value of an AFTER row trigger is ignored, so returning NEW, which is null on
    // delete, has no effect.
    script.append("RETURN NEW;" + CollTrigger.STR_END);
    script.append("END;" + CollTrigger.STR_END);
    script.append("$$ LANGUAGE plpgsql" + CollTrigger.STR_END);
    script.append(";" + CollTrigger.STR_END);
    
    return script.toString();
  }
  
  public static String generateDropFunc(String classId) {
    return "drop function IF EXISTS " + FUNC_NAME_PREFIX + classId
        + "();" + CollTrigger.STR_END;
  }

  private static StringBuilder generateFuncBody(Map<String, HibernateClass> classes, List<ColumnElement> classColumns) {
    StringBuilder body = new StringBuilder();
    for (ColumnElement column : classColumns) {
      
      body.append("select array_agg(id) INTO " + DECLARE_VAR + " ");
      body.append("from app.\"Z#" + column.getTargetClassId() + "\" t ");
      body.append("where t.COLLECTION_ID= old." + column.getColumn() + ";" + CollTrigger.STR_END);
      
      body.append("delete from app.\"Z#" + column.getTargetClassId() + "\" t ");
      body.append("where t.id=any(" + DECLARE_VAR + ");" + CollTrigger.STR_END);
      // Classes are keyed by "Z#" plus the id; a target with no entry gets only its own table
      // cleared.
      HibernateClass hierarhyClass = classes.get("Z#" + column.getTargetClassId());
      if (hierarhyClass == null) {
        continue;
      }
      // also delete the rows from every parent table of the collection class
      while (hierarhyClass.getParentClass() != null) {
        hierarhyClass = hierarhyClass.getParentClass();
        body.append("delete from app." + hierarhyClass.getTable() + " t ");
        body.append("where t.id=any(" + DECLARE_VAR + ");" + CollTrigger.STR_END);
      }
    }
    return body;
  }
}
