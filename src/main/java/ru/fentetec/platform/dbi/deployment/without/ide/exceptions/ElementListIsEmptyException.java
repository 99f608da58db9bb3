/*
 * Deployment error whose message is the localized text under the key ErrorElementListIsEmpty; the
 * constructor takes no arguments.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.exceptions;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;

public class ElementListIsEmptyException extends DbiRuntimeException {
  private static final long serialVersionUID = 9115650768552429574L;

  public ElementListIsEmptyException() {
    super(Messages.getString("ErrorElementListIsEmpty"));
  }
}
