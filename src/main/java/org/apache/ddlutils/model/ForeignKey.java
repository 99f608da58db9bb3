package org.apache.ddlutils.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A foreign key. The referenced table is given as a model table or, when it is not in the model,
 * by name only.
 */
public class ForeignKey {
    private String name;
    private Table foreignTable;
    private String foreignTableName;
    private boolean notValid;
    private final List<Reference> references = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setForeignTable(Table foreignTable) {
        this.foreignTable = foreignTable;
        if (foreignTable != null) {
            this.foreignTableName = foreignTable.getName();
        }
    }

    public String getForeignTableName() {
        return foreignTable != null ? foreignTable.getName() : foreignTableName;
    }

    public void setForeignTableName(String foreignTableName) {
        this.foreignTableName = foreignTableName;
    }

    /** Created NOT VALID: existing rows are not checked. */
    public boolean isNotValid() {
        return notValid;
    }

    public void setNotValid(boolean notValid) {
        this.notValid = notValid;
    }

    public void addReference(Reference reference) {
        references.add(reference);
    }

    /** The reference at the position, or null when there is none. */
    public Reference getReference(int idx) {
        return idx < references.size() ? references.get(idx) : null;
    }

    public Reference[] getReferences() {
        return references.toArray(new Reference[0]);
    }

    /** Same referenced table and same column pairs, names compared ignoring case. */
    public boolean equalsIgnoreCase(ForeignKey other) {
        if (other == null || references.size() != other.references.size()
                || !String.valueOf(getForeignTableName()).equalsIgnoreCase(String.valueOf(other.getForeignTableName()))) {
            return false;
        }
        for (int idx = 0; idx < references.size(); idx++) {
            Reference mine = references.get(idx);
            Reference theirs = other.references.get(idx);
            if (!String.valueOf(mine.getLocalColumnName()).equalsIgnoreCase(String.valueOf(theirs.getLocalColumnName()))
                    || !String.valueOf(mine.getForeignColumnName()).equalsIgnoreCase(String.valueOf(theirs.getForeignColumnName()))) {
                return false;
            }
        }
        return true;
    }
}
