package ru.fentetec.platform.dbi.deployment.without.ide.utils.file;

import java.util.Collections;
import java.util.List;

/**
 * Worker of PostponedActionRunner. Postponed actions come from the database, so there is no
 * archive to read: every typed getter gives an empty map.
 */
public class PostponedFileWorker extends AbstractFileWorker {
    public PostponedFileWorker(String pathJarFile, boolean check) {
    }

    @Override
    public void init() {
        initReaders();
    }

    @Override
    public void close() {
    }

    @Override
    public List<String> getMappingHbm() {
        return Collections.emptyList();
    }
}
