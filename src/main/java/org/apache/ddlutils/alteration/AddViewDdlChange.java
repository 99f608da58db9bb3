package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.ViewDdl;

/**
 * Creates (or replaces) a target-SQL view. Views read from the database alone have no table.
 */
public class AddViewDdlChange extends TableChangeImplBase {
    private final ViewDdl newViewDdl;

    public AddViewDdlChange(Table table, ViewDdl newViewDdl) {
        super(table);
        this.newViewDdl = newViewDdl;
    }

    public AddViewDdlChange(String name, String ddl) {
        this(null, new ViewDdl(name, ddl));
    }

    public ViewDdl getNewViewDdl() {
        return newViewDdl;
    }

    /** Puts the view in place of any view of the same name of its table. */
    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        if (table != null) {
            table.removeViewDdl(table.findViewDdl(newViewDdl.getName()));
            table.addViewDdl(newViewDdl);
        }
    }
}
