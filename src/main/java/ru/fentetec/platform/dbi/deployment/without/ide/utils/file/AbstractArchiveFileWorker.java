/*
 * Opens a zip or jar archive by path and passes its entries to the readers registered in the
 * parent class. init is the entry point, and its steps run in a fixed order: it validates the path
 * when check is set, opens the archive, lets the subclass adjust paths, registers readers, and
 * then calls the subclass's readAllArchiveObjects, which can use readObjectFromPaths and
 * readAdditionalObjects. archiveFile is shared state that init opens and close releases, so the
 * reading helpers only work between those two calls.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.utils.file;

import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBException;

import org.apache.ddlutils.DeploymentLogger;
import org.apache.ddlutils.logging.LogManager;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.exceptions.FileWithNameNotExistsInException;
import ru.fentetec.platform.dbi.deployment.without.ide.exceptions.ModelDefinitionNotFoundException;
import ru.fentetec.platform.dbi.deployment.without.ide.exceptions.PathArhiveFileIsNotNullException;
import ru.fentetec.platform.dbi.deployment.without.ide.exceptions.PathArhiveIsNotValidException;
import ru.fentetec.platform.dbi.deployment.without.ide.exceptions.PathArhiveReadingErrorException;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader.IReader;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader.ManifestReader;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader.ReaderType;

public abstract class AbstractArchiveFileWorker extends AbstractFileWorker {
    protected final DeploymentLogger deploymentLogger = LogManager.getDeploymentLogger(AbstractArchiveFileWorker.class);
    protected String archivePath;
    protected ZipFile archiveFile;
    /**
     * When false, init skips both the empty-path check and the isValidPath check and goes straight
     * to opening the file.
     */
    protected boolean check;

    protected AbstractArchiveFileWorker(String pathJarFile, boolean check) {
        this.archivePath = pathJarFile;
        this.check = check;
    }

    public String getPathJarFile() {
        return archivePath;
    }

    public ZipFile getFileJar() {
        return archiveFile;
    }

    @Override
    public void init() throws DbiRuntimeException {
        if (check && Strings.isNullOrEmpty(archivePath)) {
            throw new PathArhiveFileIsNotNullException();
        }

        if (check && !isValidPath(archivePath)) {
            throw new PathArhiveIsNotValidException(archivePath);
        }

        try {
            // JarFile is a ZipFile subclass, so the field can hold it; any IOException while
            // opening is reported as a read error for this path.
            archiveFile = new JarFile(new File(archivePath));
        } catch (IOException e) {
            throw new PathArhiveReadingErrorException(archivePath);
        }

        changePath();

        // Readers must be registered before readAllArchiveObjects runs, because the reading
        // helpers look readers up by type; changePath runs only after the archive is open.
        initReaders();

        readAllArchiveObjects();
    }

    protected abstract void changePath();

    protected abstract boolean isValidPath(String path);

    protected abstract void readAllArchiveObjects() throws ModelDefinitionNotFoundException;

    @Override
    public void close() throws DbiRuntimeException {
        // The field is null when init never reached the open step, so close does nothing in that
        // case.
        if (archiveFile == null) return;
        try {
            archiveFile.close();
        } catch (IOException e) {
            throw new DbiRuntimeException(e);
        }
    }

    /**
     * Reads a text entry as UTF-8 lines. Any exception while opening or reading the entry,
     * including a name that is not in the archive, is logged. It is then either rethrown as
     * FileWithNameNotExistsInException or turned into an empty list, depending on throwExeption.
     */
    public List<String> getLinesFromFile(String fileName, boolean throwExeption) throws DbiRuntimeException {
        ZipEntry entry = archiveFile.getEntry(fileName);

        try (InputStream is = archiveFile.getInputStream(entry);
             InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            return new BufferedReader(isr).lines().collect(Collectors.toList());
        } catch (Exception e) {
            deploymentLogger.error(String.format(Messages.getString("ErrorFileWithNameNotExistsIn"), fileName, archiveFile.getName()));
            if (throwExeption) {
                throw new FileWithNameNotExistsInException(fileName, archiveFile.getName());
            } else {
                return Collections.emptyList();
            }
        }
    }

    /**
     * Читает все доступные объекты из файлов, к которым указан путь в paths
     */
    protected void readObjectFromPaths(String prefixPath, List<String> paths, IReader<?> reader) {
        // Each name is joined to prefixPath with no separator, so the prefix must be empty or end
        // with '/'. A missing entry is logged and skipped, while a parse or IO failure goes into
        // that reader's own log; in both cases the loop carries on with the next path.
        for (String path : paths) {
            ZipEntry entry = archiveFile.getEntry(prefixPath + path);
            if (entry == null) {
                deploymentLogger.error(path + " Fail: not found.");
                continue;
            }
            try (InputStream is = archiveFile.getInputStream(entry)) {
                reader.readObject(entry.getName(), is);
            } catch (JAXBException | IOException e) {
                reader.addLog(entry.getName() + " Fail: " + e.getMessage());
            }
        }
    }

    /**
     * Читает объекты, которые не описаны в mappings.lst. A именно:
     * - nested-type
     * - constraint
     * - index
     * - app
     * - partprofiles
     * - MANIFEST.MF
     */
    protected void readAdditionalObjects(String pathPrefix) {
        archiveFile.stream().
                filter(entry -> isNeedReadAdditionalObject(entry, pathPrefix))
                .forEach(entry -> {
                    // The reader is chosen from the entry name; a name whose type has no
                    // registered reader gets the NONE reader, so every matching entry is passed to
                    // some reader.
                    IReader<?> reader = getReader(entry.getName());
                    try (InputStream is = archiveFile.getInputStream(entry)) {
                        reader.readObject(entry.getName(), is);
                    } catch (IOException | JAXBException e) {
                        reader.addLog(entry.getName() + " Fail: " + e.getMessage());
                    }
                });
    }

    protected boolean isNeedReadAdditionalObject(ZipEntry entry, String pathPrefix) {
        // The prefix is removed only when the name starts with it. For example,
        // "src-gen/resources/ru/fentetec/platform/business/indexes/A.xml" with prefix
        // "src-gen/resources/" matches RESOURCE_PATH_INDEX. The manifest uses endsWith, so it
        // matches under any prefix.
        String path = entry.getName().startsWith(pathPrefix) ? entry.getName().substring(pathPrefix.length()) : entry.getName();
        return path.startsWith(RESOURCE_PATH_CONSTRAINTS) ||
                path.startsWith(RESOURCE_PATH_NESTED) ||
                path.startsWith(RESOURCE_PATH_INDEX) ||
                path.startsWith(JAVA_PATH_APP) ||
                path.startsWith(RESOURCE_PATH_PARTPROFILES) ||
                path.endsWith(MANIFEST_PATH);
    }

    /**
     * This must run after the manifest entry has been read, because it copies from the MANIFEST
     * reader's map; an absent or empty Date-Time-Gen-Java leaves manifest unchanged.
     */
    protected void saveManifestSettings() {
        Map<String, String> map = ((ManifestReader) getReader(ReaderType.MANIFEST)).getObjects();
        String dataTimeGenJava = map.get("Date-Time-Gen-Java");
        if (!Strings.isNullOrEmpty(dataTimeGenJava)) {
            manifest.setGenDateTimeJava(dataTimeGenJava);
        }

    }
}
