package org.apache.ddlutils.model.trigger;

import java.util.Set;

/**
 * A trigger that must exist (desired model) or exists (live model): its name, the DDL of the
 * trigger, the DDL of its function and the events it fires on (INSERT, UPDATE, DELETE).
 */
public class ExistingTrigger {
    private final String name;
    private final String triggerDdl;
    private final String functionDdl;
    private final Set<String> events;

    ExistingTrigger(String name, String triggerDdl, String functionDdl, Set<String> events) {
        this.name = name;
        this.triggerDdl = triggerDdl;
        this.functionDdl = functionDdl;
        this.events = events;
    }

    public String getName() {
        return name;
    }

    public String getTriggerDdl() {
        return triggerDdl;
    }

    public String getFunctionDdl() {
        return functionDdl;
    }

    public Set<String> getEvents() {
        return events;
    }
}
