/*
 * Gives code outside the trigger package a way to build trigger models, since the ExistingTrigger
 * and NonExistingTrigger constructors are package-private.
 */
package org.apache.ddlutils.model.trigger;

import java.util.Set;

/**
 * Creates the trigger model objects.
 */
public final class TriggerFactory {
    private TriggerFactory() {
    }

    public static ExistingTrigger createTrigger(String name, String triggerDdl, String functionDdl, Set<String> events) {
        return new ExistingTrigger(name, triggerDdl, functionDdl, events);
    }

    public static NonExistingTrigger createDropTrigger(String name, String dropDdl) {
        return new NonExistingTrigger(name, dropDdl);
    }
}
