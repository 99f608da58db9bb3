package org.apache.ddlutils;

/**
 * An error of one nested table type.
 */
public class DBINestedTableException extends DBIElementException {
    private static final long serialVersionUID = 1L;

    public DBINestedTableException(String message, String name) {
        super(message, name);
    }
}
