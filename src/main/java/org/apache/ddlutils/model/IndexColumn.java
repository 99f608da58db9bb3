package org.apache.ddlutils.model;

/**
 * A column of an index: a column name (possibly quoted) or an expression such as
 * {@code upper("C#NAME")}. {@link #getColumn()} is the table column when the name is a plain column.
 */
public class IndexColumn {
    private static final String PLAIN_NAME = "\"[^\"]+\"|[A-Za-z_][A-Za-z0-9_$#]*";

    private String name;
    private Column column;
    private int ordinalPosition;
    private boolean descending;
    private final IndexProperties properties = new IndexProperties(IndexProperties.COLUMN_SETTINGS);

    public IndexColumn(Column column) {
        this.column = column;
        this.name = column.getName();
    }

    public IndexColumn(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Column getColumn() {
        return column;
    }

    public void setColumn(Column column) {
        this.column = column;
    }

    /** True when the name is an expression rather than a (quoted) column name. */
    public boolean isExpression() {
        return name != null && !name.trim().matches(PLAIN_NAME);
    }

    public int getOrdinalPosition() {
        return ordinalPosition;
    }

    public void setOrdinalPosition(int ordinalPosition) {
        this.ordinalPosition = ordinalPosition;
    }

    public boolean isDescending() {
        return descending;
    }

    public void setDescending(Boolean descending) {
        this.descending = Boolean.TRUE.equals(descending);
    }

    /** The column settings (collation, operator class, nulls order). */
    public IndexProperties getProperties() {
        return properties;
    }
}
