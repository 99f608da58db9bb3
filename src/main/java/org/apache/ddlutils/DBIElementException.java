package org.apache.ddlutils;

/**
 * An error of one deployed element: a message and the name of the element it concerns.
 * It is collected into the deployers' error lists rather than thrown.
 */
public class DBIElementException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String name;

    public DBIElementException(String message, String name) {
        super(message);
        this.name = name;
    }

    public DBIElementException(String message, Throwable cause) {
        super(message, cause);
        this.name = "";
    }

    public String getName() {
        return name;
    }
}
