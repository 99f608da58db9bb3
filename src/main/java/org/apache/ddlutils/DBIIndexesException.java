package org.apache.ddlutils;

/**
 * An error of one index; the name is the index name.
 */
public class DBIIndexesException extends DBIElementException {
    private static final long serialVersionUID = 1L;

    public DBIIndexesException(String message, String name) {
        super(message, name);
    }
}
