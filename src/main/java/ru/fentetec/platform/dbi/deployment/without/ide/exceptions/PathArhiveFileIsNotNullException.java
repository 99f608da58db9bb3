/*
 * Deployment error with the localized message under the key PathArhiveFileIsNotNull; the
 * constructor takes no arguments.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.exceptions;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;

public class PathArhiveFileIsNotNullException extends DbiRuntimeException {
  private static final long serialVersionUID = 2615909936308441196L;

  public PathArhiveFileIsNotNullException() {
    super(Messages.getString("PathArhiveFileIsNotNull"));
  }
}
