/*
 * Records, as a table change, the creation of a logging trigger; apply puts the carried trigger
 * into the model table found by the changed table's name, in place of any trigger of that name.
 */
package org.apache.ddlutils.alteration.trigger.add;

import org.apache.ddlutils.alteration.TableChangeImplBase;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.trigger.ExistingTrigger;

/**
 * Creates a logging trigger and its function on a table.
 */
public class AddLogTriggerDdlChange extends TableChangeImplBase {
    private final ExistingTrigger trigger;

    public AddLogTriggerDdlChange(Table table, ExistingTrigger trigger) {
        super(table);
        this.trigger = trigger;
    }

    public ExistingTrigger getTrigger() {
        return trigger;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        // Any trigger of the same name is dropped first, so the model ends up with just the given
        // one under that name.
        table.removeTrigger(table.findTrigger(trigger.getName()));
        table.addTrigger(trigger);
    }
}
