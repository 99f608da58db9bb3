/*
 * Deployment error whose localized template under the key PathArhiveIsNotValid is filled with the
 * given path through String.format.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.exceptions;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;

public class PathArhiveIsNotValidException extends DbiRuntimeException {
  private static final long serialVersionUID = -8248837305905811605L;

  public PathArhiveIsNotValidException(String arhivePath) {
    super(String.format(Messages.getString("PathArhiveIsNotValid"), arhivePath));
  }
}
