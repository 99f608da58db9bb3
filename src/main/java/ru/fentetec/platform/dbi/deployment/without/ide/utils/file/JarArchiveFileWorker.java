package ru.fentetec.platform.dbi.deployment.without.ide.utils.file;

import java.util.List;
import java.util.stream.Collectors;

import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader.ReaderType;

/**
 * Класс для чтения модели из *.jar архива: mapping-файлы перечислены в META-INF/mappings.lst,
 * вспомогательные объекты лежат в своих папках от корня архива.
 */
public class JarArchiveFileWorker extends AbstractArchiveFileWorker {
    public JarArchiveFileWorker(String pathJarFile, boolean check) {
        super(pathJarFile, check);
    }

    @Override
    protected boolean isValidPath(String path) {
        return path.endsWith(".jar");
    }

    /**
     * The model lies at the root of the jar, so there is no path to change.
     */
    @Override
    protected void changePath() {
    }

    /**
     * A missing mappings.lst throws FileWithNameNotExistsInException, which makes the deployer
     * run the archive's scripts instead.
     */
    @Override
    public List<String> getMappingHbm() {
        return getLinesFromFile(MAPPING_LST, true).stream()
                .map(String::trim).filter(line -> !line.isEmpty()).collect(Collectors.toList());
    }

    @Override
    protected void readAllArchiveObjects() {
        deploymentLogger.step(Messages.getString("FillHbmMappingStart"));
        readObjectFromPaths("", getMappingHbm(), getReader(ReaderType.TBP));
        readAdditionalObjects("");
        saveManifestSettings();
    }
}
