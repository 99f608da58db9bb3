package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

/**
 * Текст представления из файла VW_RPT_*.sql или VW_CRIT_*.sql папки класса. Only the view name and
 * its text are kept; views of a class are ordered by name.
 */
public class ClassViewDdl implements Comparable<ClassViewDdl> {
    private final String name;
    private String ddl;

    public ClassViewDdl(String classId, String name, String entryPath) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDdl() {
        return ddl;
    }

    public void setDdl(String ddl) {
        this.ddl = ddl;
    }

    @Override
    public int compareTo(ClassViewDdl other) {
        return name.compareTo(other.name);
    }
}
