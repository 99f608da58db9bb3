/*
 * Deployment error whose localized template under the key PathArhiveReadingError is filled through
 * String.format with the given path, its only argument.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.exceptions;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;

public class PathArhiveReadingErrorException extends DbiRuntimeException {
    private static final long serialVersionUID = 4876234103517587387L;

    public PathArhiveReadingErrorException(String arhivePath) {
        super(String.format(Messages.getString("PathArhiveReadingError"), arhivePath));
    }
}
