package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

/**
 * Cleaner that reads the mappings, object files and view DDL from an archive (jar, war or
 * "x.war::model.jar"), opened as DbiDeployerArchive opens it.
 */
public class DbiCleanerArchive extends AbstractDbiCleaner {
    @Override
    public void initFileWorker(String pathJarFile, boolean check) {
        fileWorker = DbiDeployerArchive.createFileWorker(pathJarFile, check);
    }
}
