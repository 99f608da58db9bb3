package org.apache.ddlutils;

/**
 * An error of one mapped table; countErrors tells whether it counts as a deploy error.
 */
public class DBITbpException extends DBIElementException {
    private static final long serialVersionUID = 1L;

    private final boolean countErrors;

    public DBITbpException(String message, String name, boolean countErrors) {
        super(message, name);
        this.countErrors = countErrors;
    }

    public boolean isCountErrors() {
        return countErrors;
    }
}
