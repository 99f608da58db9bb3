package org.apache.ddlutils.model;

/**
 * A column pair of a foreign key: the local column and the column it references. Either side may
 * be known by name only.
 */
public class Reference {
    private Column localColumn;
    private String localColumnName;
    private Column foreignColumn;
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

    public Column getForeignColumn() {
        return foreignColumn;
    }

    public void setForeignColumn(Column foreignColumn) {
        this.foreignColumn = foreignColumn;
        if (foreignColumn != null) {
            this.foreignColumnName = foreignColumn.getName();
        }
    }

    public String getForeignColumnName() {
        return foreignColumn != null ? foreignColumn.getName() : foreignColumnName;
    }

    public void setForeignColumnName(String foreignColumnName) {
        this.foreignColumnName = foreignColumnName;
    }
}
