package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.ViewDdl;

/**
 * Drops a target-SQL view. Views read from the database alone have no table.
 */
public class RemoveViewDdlChange extends TableChangeImplBase {
    private final ViewDdl viewDdl;

    public RemoveViewDdlChange(Table table, ViewDdl viewDdl) {
        super(table);
        this.viewDdl = viewDdl;
    }

    public RemoveViewDdlChange(Table table, String name) {
        this(table, new ViewDdl(name, null));
    }

    /** The view to drop. */
    public ViewDdl getNewViewDdl() {
        return viewDdl;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        if (table != null) {
            table.removeViewDdl(table.findViewDdl(viewDdl.getName()));
        }
    }
}
