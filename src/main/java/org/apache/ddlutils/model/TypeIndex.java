package org.apache.ddlutils.model;

/**
 * Who an index belongs to: SYS indexes are created by the deployer itself (on references,
 * collections), USER indexes come from the index side files.
 */
public enum TypeIndex {
    SYS, USER;

    /** The prefix of the names the deployer gives its own indexes. */
    private static final String SYS_PREFIX = "Z#IX_";

    public static boolean isSysIndex(Index index) {
        return index.getTypeIndex() == SYS;
    }

    public static boolean isUserIndex(Index index) {
        return index.getTypeIndex() == USER;
    }

    /** The type of an index read from the database, told by its name. */
    public static TypeIndex fromName(String indexName) {
        return indexName != null && indexName.toUpperCase().startsWith(SYS_PREFIX) ? SYS : USER;
    }
}
