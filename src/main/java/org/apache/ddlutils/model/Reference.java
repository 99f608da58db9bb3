package org.apache.ddlutils.model;

/**
 * A column pair of a foreign key: the local column (or its name) and the name of the column it
 * references.
 */
public class Reference {
    private Column localColumn;
    private String localColumnName;
    private String foreignColumnName;

    public Column getLocalColumn() {
        return localColumn;
    }

    public void setLocalColumn(Column localColumn) {
        this.localColumn = localColumn;
        if (localColumn != null) {
            this.localColumnName = localColumn.getName();
        }
    }

    public String getLocalColumnName() {
        return localColumn != null ? localColumn.getName() : localColumnName;
    }

    public void setLocalColumnName(String localColumnName) {
        this.localColumnName = localColumnName;
    }

    public String getForeignColumnName() {
        return foreignColumnName;
    }

    public void setForeignColumnName(String foreignColumnName) {
        this.foreignColumnName = foreignColumnName;
    }
}
