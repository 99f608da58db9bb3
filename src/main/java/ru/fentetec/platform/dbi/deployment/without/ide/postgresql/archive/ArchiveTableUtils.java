/*
 * Builds PostgreSQL DDL text that creates or drops the archive table for a class id, quoting the
 * name as "Z#<classId>#ARC" so the # characters survive. Each script ends with the platform line
 * separator.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.archive;

/**
 * Holds DDL builders for the per-table archive table "Z#<classId>#ARC" and must not be
 * instantiated.
 */
public class ArchiveTableUtils {
  
  /**
   * Throws on any call, so code in this package can't create instances either.
   */
  ArchiveTableUtils() {
    throw new IllegalStateException("Utility class");
  }
  
  public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

  public static String generateDDLArchive(String classId) {
    StringBuilder script = new StringBuilder();
    script.append("CREATE TABLE IF NOT EXISTS ");
    script.append("\"Z#" + classId + "#ARC\" (");
    script.append(LINE_SEPARATOR);
    // Columns are joined by CRLF whatever the platform, and the last one has no separator before
    // the closing parenthesis.
    script.append(" id       NUMERIC(38,0),\r\n" + "  qual     VARCHAR(700),\r\n" + "  time    TIMESTAMP(6),\r\n"
        + "  username VARCHAR(30),\r\n" + "  base_id  VARCHAR(16),\r\n" + "  value    VARCHAR(4000)");
    script.append(");");
    script.append(LINE_SEPARATOR);
    return script.toString();
  }
  
  public static String generateDropDDLArchive(String classId) {
    StringBuilder script = new StringBuilder();
    script.append("DROP TABLE IF EXISTS ");
    script.append("\"Z#" + classId + "#ARC\";");
    script.append(LINE_SEPARATOR);
    return script.toString();
  }
}
