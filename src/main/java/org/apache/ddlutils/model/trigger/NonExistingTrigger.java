package org.apache.ddlutils.model.trigger;

/**
 * A trigger that must not exist: its name and the DDL that drops it (with its function).
 */
public class NonExistingTrigger {
    private final String name;
    private final String dropDdl;

    NonExistingTrigger(String name, String dropDdl) {
        this.name = name;
        this.dropDdl = dropDdl;
    }

    public String getName() {
        return name;
    }

    public String getDropDdl() {
        return dropDdl;
    }
}
