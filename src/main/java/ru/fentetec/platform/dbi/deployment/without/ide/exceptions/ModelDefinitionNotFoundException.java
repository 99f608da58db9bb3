/*
 * Deployment error carrying the localized text under the key ModelDefinitionNotFound; with no
 * constructor arguments its message never varies.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.exceptions;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;

public class ModelDefinitionNotFoundException extends DbiRuntimeException {
  private static final long serialVersionUID = 1992342571939636300L;

  public ModelDefinitionNotFoundException() {
    super(Messages.getString("ModelDefinitionNotFound"));
  }
}
