package org.apache.ddlutils.model;

/**
 * A target-SQL view belonging to a table: its name and its query text (what follows
 * {@code CREATE OR REPLACE VIEW name AS}).
 */
public class ViewDdl {
    private final String name;
    private final String ddl;

    public ViewDdl(String name, String ddl) {
        this.name = name;
        this.ddl = ddl;
    }

    public String getName() {
        return name;
    }

    public String getDdl() {
        return ddl;
    }
}
