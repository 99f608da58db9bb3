/*
 * Turns a map of collection-owning tables into PostgreSQL scripts, one per entry, that install or
 * remove an AFTER DELETE row trigger calling the cleanup function built by CollTriggerFunction. An
 * entry with columns yields that function followed by the trigger; an empty list yields drops of
 * the trigger and then the function.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.collection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ColumnElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;

public class CollTrigger {
  private static final String TRIGGER_NAME_PREFIX = "DEL_";
  public static final String STR_END = " \r\n";

  public static List<String> generateOrDropDDLCollectionTrigger(Map<String, List<ColumnElement>> classesToDeleteCollection,
      Map<String, HibernateClass> classes) {
    List<String> triggersDDL = new ArrayList<String>();
    classesToDeleteCollection.forEach((tableNameWithQuotes, columns) -> {
      // Strips every quote and every "Z#" from the key, so "\"Z#A1\"" becomes "A1", which is then
      // used unquoted in trigger and function names.
      String classId = tableNameWithQuotes.replaceAll("\"", "").replaceAll("Z#", "");
      triggersDDL.add(columns.size() == 0
          ? generateDDLDropCollectionTrigger(classId)
          : generateDDLCollectionTrigger(classId, columns, classes));
    });

    return triggersDDL;
  }

  private static String generateDDLCollectionTrigger(String classId, List<ColumnElement> columns,
      Map<String, HibernateClass> classes) {
    return CollTriggerFunction.generate(classId, columns, classes)
        + generateTrigger(classId);
  }

  /**
   * The trigger is dropped before the function it calls, because PostgreSQL refuses to drop a
   * function a trigger still depends on.
   */
  private static String generateDDLDropCollectionTrigger(String classId) {
    return generateDropTrigger(classId) + CollTriggerFunction.generateDropFunc(classId);
  }

  private static String generateTrigger(String classId) {
    StringBuilder script = new StringBuilder();
    // Dropping first lets the script be rerun without CREATE TRIGGER failing on an existing
    // trigger.
    script.append(generateDropTrigger(classId));
    script.append("CREATE TRIGGER " + TRIGGER_NAME_PREFIX + classId + STR_END);
    script.append("AFTER delete ON \"Z#" + classId + "\" ");
    script.append("FOR EACH row execute procedure " + CollTriggerFunction.FUNC_NAME_PREFIX + classId + "();" + STR_END);
    return script.toString();
  }

  private static String generateDropTrigger(String classId) {
    return "drop trigger IF EXISTS " + TRIGGER_NAME_PREFIX + classId
        + " on \"Z#" + classId + "\";" + STR_END;
  }

}
