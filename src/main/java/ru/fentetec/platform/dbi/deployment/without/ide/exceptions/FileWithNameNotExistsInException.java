/*
 * Deployment error for a file name mask that is not found in a folder; the localized template is
 * filled with the mask first and the folder second.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.exceptions;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;

public class FileWithNameNotExistsInException extends DbiRuntimeException {
  private static final long serialVersionUID = 3493336936884476295L;

  public FileWithNameNotExistsInException(String fileNameMask, String folder) {
    super(String.format(Messages.getString("ErrorFileWithNameNotExistsIn"), fileNameMask, folder));
  }
}
