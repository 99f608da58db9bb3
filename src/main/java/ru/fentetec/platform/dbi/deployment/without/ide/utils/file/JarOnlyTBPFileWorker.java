/*
 * Limits archive reading to hibernate mappings: besides MANIFEST and NONE only the TBP reader is
 * registered, and only the paths returned by getMappingHbm are read.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.utils.file;

import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader.ReaderType;

/**
 * Класс для чтения из Jar архивов только TBP
 */
public class JarOnlyTBPFileWorker extends JarArchiveFileWorker {
    public JarOnlyTBPFileWorker(String pathJarFile, boolean check) {
        super(pathJarFile, check);
    }

    @Override
    protected void initReaders() {
        initReaders(true, false, false, false, false, false);
    }

    @Override
    protected void readAllArchiveObjects() {
        deploymentLogger.step(Messages.getString("FillHbmMappingStart"));
        // The prefix is empty, so each listed path must already be the full entry name inside the
        // jar.
        readObjectFromPaths("", getMappingHbm(), getReader(ReaderType.TBP));
    }
}
