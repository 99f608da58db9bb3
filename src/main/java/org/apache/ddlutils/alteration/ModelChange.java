package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Database;

/**
 * A change to a database model.
 */
public interface ModelChange {
    /**
     * Applies the change to the given model, finding its tables and elements there by name.
     *
     * @param model         the model to change
     * @param caseSensitive whether names are matched case-sensitively
     */
    void apply(Database model, boolean caseSensitive);
}
