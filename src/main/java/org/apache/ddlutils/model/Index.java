package org.apache.ddlutils.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An index of a table; {@link UniqueIndex} or {@link NonUniqueIndex}. Its columns are kept in
 * ordinal position order.
 */
public abstract class Index {
    private String name;
    private TypeIndex typeIndex = TypeIndex.USER;
    private boolean nullsNotDistinct;
    private final List<IndexColumn> columns = new ArrayList<>();
    private final IndexProperties properties = new IndexProperties(IndexProperties.INDEX_SETTINGS);

    public abstract boolean isUnique();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TypeIndex getTypeIndex() {
        return typeIndex;
    }

    public void setTypeIndex(TypeIndex typeIndex) {
        this.typeIndex = typeIndex;
    }

    /** NULLS NOT DISTINCT (PostgreSQL 15): nulls count as equal in a unique index. */
    public boolean isNullsNotDistinct() {
        return nullsNotDistinct;
    }

    public void setNullsNotDistinc(boolean nullsNotDistinct) {
        this.nullsNotDistinct = nullsNotDistinct;
    }

    /** The index settings (storage parameters, tablespace, method, predicate). */
    public IndexProperties getProperties() {
        return properties;
    }

    public int getColumnCount() {
        return columns.size();
    }

    public IndexColumn getColumn(int idx) {
        return columns.get(idx);
    }

    public IndexColumn[] getColumns() {
        return columns.toArray(new IndexColumn[0]);
    }

    /** Adds the column after the columns whose ordinal position is not greater than its own. */
    public void addColumn(IndexColumn column) {
        int idx = columns.size();
        while (idx > 0 && columns.get(idx - 1).getOrdinalPosition() > column.getOrdinalPosition()) {
            idx--;
        }
        columns.add(idx, column);
    }
}
