package org.apache.ddlutils.model;

/**
 * An index that allows duplicate values.
 */
public class NonUniqueIndex extends Index {
    @Override
    public boolean isUnique() {
        return false;
    }
}
