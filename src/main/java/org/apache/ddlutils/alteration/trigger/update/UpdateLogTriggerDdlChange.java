/*
 * Records the replacement of a logging trigger whose definition changed; apply swaps the model
 * table's trigger of that name for the one this change carries and leaves the rest of the table as
 * it is.
 */
package org.apache.ddlutils.alteration.trigger.update;

import org.apache.ddlutils.alteration.TableChangeImplBase;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.trigger.ExistingTrigger;

/**
 * Replaces a logging trigger and its function whose definition changed.
 */
public class UpdateLogTriggerDdlChange extends TableChangeImplBase {
    private final ExistingTrigger trigger;

    public UpdateLogTriggerDdlChange(Table table, ExistingTrigger trigger) {
        super(table);
        this.trigger = trigger;
    }

    public ExistingTrigger getTrigger() {
        return trigger;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        // The old trigger is found by name, not by definition, because the two definitions differ;
        // the new one then takes its place.
        table.removeTrigger(table.findTrigger(trigger.getName()));
        table.addTrigger(trigger);
    }
}
