package org.apache.ddlutils.model;

import java.util.List;

/**
 * How a table is partitioned: the partition type, the partition key column, whether a DEFAULT
 * partition exists, and the condition values of the partitioning profile in their order (RANGE:
 * the boundaries; LIST: the values, one partition each).
 */
public class PartitioningInfo {
    public enum PartitionType {
        RANGE, LIST, HASH
    }

    private final PartitionType type;
    private final Column column;
    private final boolean hasDefaultPart;
    private final List<String> values;

    public PartitioningInfo(PartitionType type, Column column, boolean hasDefaultPart, List<String> values) {
        this.type = type;
        this.column = column;
        this.hasDefaultPart = hasDefaultPart;
        this.values = values;
    }

    public PartitionType getType() {
        return type;
    }

    public Column getColumn() {
        return column;
    }

    public boolean hasDefaultPart() {
        return hasDefaultPart;
    }

    public List<String> getValues() {
        return values;
    }
}
