package ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader;

import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.IFileWorker;

/**
 * Kind of an archive entry: the folder it lies in chooses the reader, the extension the files it
 * reads.
 */
public enum ReaderType {
    TBP(null, ".hbm.xml"),
    INDEX(IFileWorker.RESOURCE_PATH_INDEX, ".xml"),
    CONSTRAINT(IFileWorker.RESOURCE_PATH_CONSTRAINTS, ".xml"),
    VIEW_DDL(IFileWorker.JAVA_PATH_APP, ".sql"),
    NESTED_TABLE(IFileWorker.RESOURCE_PATH_NESTED, ".xml"),
    PART_PROFILE(IFileWorker.RESOURCE_PATH_PARTPROFILES, ".xml"),
    MANIFEST(null, ""),
    NONE(null, "");

    private final String folder;
    private final String extention;

    ReaderType(String folder, String extention) {
        this.folder = folder;
        this.extention = extention;
    }

    public String getExtention() {
        return extention;
    }

    /**
     * The entry name may carry a prefix such as WEB-INF/classes/. Mapping files are listed, not
     * found by folder, so TBP is never returned.
     */
    public static ReaderType getReaderTypeByFilePath(String entryName) {
        if (entryName.endsWith(IFileWorker.MANIFEST_PATH)) {
            return MANIFEST;
        }
        for (ReaderType type : values()) {
            if (type.folder != null && ("/" + entryName).contains("/" + type.folder + "/")) {
                return type;
            }
        }
        return NONE;
    }
}
