/*
 * Holds a foreign key to drop; apply removes the key with the same name from the matching table of
 * the passed model.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Table;

/**
 * Drops a foreign key of a table.
 */
public class RemoveForeignKeyChange extends TableChangeImplBase implements IForeignKeyChange {
    private final ForeignKey foreignKey;

    public RemoveForeignKeyChange(Table table, ForeignKey foreignKey) {
        super(table);
        this.foreignKey = foreignKey;
    }

    @Override
    public ForeignKey getForeignKey() {
        return foreignKey;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        // The key is found by name alone, without caseSensitive, so the stored key object itself
        // is never removed directly.
        table.removeForeignKey(table.findForeignKey(foreignKey.getName()));
    }
}
