package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.CloneHelper;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Table;

/**
 * Adds a foreign key to a table.
 */
public class AddForeignKeyChange extends TableChangeImplBase implements IForeignKeyChange {
    private final ForeignKey newForeignKey;

    public AddForeignKeyChange(Table table, ForeignKey newForeignKey) {
        super(table);
        this.newForeignKey = newForeignKey;
    }

    public ForeignKey getNewForeignKey() {
        return newForeignKey;
    }

    @Override
    public ForeignKey getForeignKey() {
        return newForeignKey;
    }

    /** Puts a copy of the foreign key, pointing into the model, in place of any key of the same name. */
    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        ForeignKey old = table.findForeignKey(newForeignKey.getName());
        if (old != null) {
            table.removeForeignKey(old);
        }
        table.addForeignKey(new CloneHelper().clone(newForeignKey, table, model));
    }
}
