package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import java.io.IOException;
import java.util.List;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ClassViewDdl;

/**
 * Cleaner that reads mappings, object files and view DDL from an archive. Every source hook
 * delegates to the matching archive reader in the base class.
 */
public class DbiCleanerArchive extends AbstractDbiCleaner {
    @Override
    protected List<String> getMappingHbm() throws IOException {
        return getMappingHbmFromArchive();
    }

    @Override
    protected void readHbmFile(String mappingUrl) throws Exception {
        readHbmFileFromArchive(mappingUrl);
    }

    @Override
    protected List<String> getObjectUrls(String url) throws IOException {
        return getObjectFromArchive(url);
    }

    @Override
    protected List<ClassViewDdl> getViewDdlUrls(String url) throws IOException {
        return getViewDdlFromArchive(url);
    }

    @Override
    protected void readObjectFile(String url) throws Exception {
        readObjectFileFromArchive(url);
    }

    @Override
    protected void readViewDdlFile(ClassViewDdl classViewDdl) throws Exception {
        readViewDdlFileFromArchive(classViewDdl);
    }

}
