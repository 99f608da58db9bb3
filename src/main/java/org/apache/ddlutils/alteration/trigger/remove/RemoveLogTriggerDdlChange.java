/*
 * Records the dropping of a logging trigger; apply looks up the model table by the changed table's
 * name, matched as asked and else ignoring case, and removes its trigger of that name.
 */
package org.apache.ddlutils.alteration.trigger.remove;

import org.apache.ddlutils.alteration.TableChangeImplBase;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.trigger.NonExistingTrigger;

/**
 * Drops a logging trigger and its function.
 */
public class RemoveLogTriggerDdlChange extends TableChangeImplBase {
    private final NonExistingTrigger trigger;

    public RemoveLogTriggerDdlChange(Table table, NonExistingTrigger trigger) {
        super(table);
        this.trigger = trigger;
    }

    public NonExistingTrigger getTrigger() {
        return trigger;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        // The trigger is found by name in the model table, so the model's own instance is removed,
        // not the one this change carries.
        table.removeTrigger(table.findTrigger(trigger.getName()));
    }
}
