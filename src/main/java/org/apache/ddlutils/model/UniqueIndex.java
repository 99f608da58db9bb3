/*
 * An Index subtype whose isUnique always answers true; nothing else differs.
 */
package org.apache.ddlutils.model;

/**
 * A unique index.
 */
public class UniqueIndex extends Index {
    @Override
    public boolean isUnique() {
        return true;
    }
}
