/*
 * Unchecked exception for deploy steps, built from either a message or a wrapped cause so that
 * checked exceptions can be passed on undeclared.
 */
package ru.fentetec.platform.dbi.deployment.without.ide;

/**
 * Unchecked error of a deploy step.
 */
public class DbiRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DbiRuntimeException(String message) {
        super(message);
    }

    public DbiRuntimeException(Throwable cause) {
        super(cause);
    }
}
