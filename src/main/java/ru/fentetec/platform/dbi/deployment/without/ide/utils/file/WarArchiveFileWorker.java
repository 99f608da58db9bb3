package ru.fentetec.platform.dbi.deployment.without.ide.utils.file;

import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBException;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.exceptions.ModelDefinitionNotFoundException;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader.IReader;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader.ReaderType;

/**
 * Класс для worker`ов, работающих с *.war файлом, собранным только для одной
 * модели
 *
 */
public class WarArchiveFileWorker extends AbstractArchiveFileWorker {

    // MANIFEST CONSTANTS
    private static final String DEPLOYMENT_VERSION = "Deployment-Version";
    private static final String MODEL_JAR = "Model-Jar-File";
    private static final String MODEL_DIR = "Model-Resources-Directory";
    private static final String MODEL_MAPPINGS = "Model-Mappings-File";

    /**
     * Only a Deployment-Version that parses to an integer within this range is accepted. With both
     * bounds at 3, only the value 3 passes.
     */
    private static final int SUPPORTED_MIN_VERSION = 3;
    private static final int SUPPORTED_MAX_VERSION = 3;

    private Optional<ZipEntry> oJarInWar; // jar модели в war, если он есть, иначе Optional.empty()
    private String mappingsInWar; // путь к файлу с перечислением классов
    private String localModelPrefix; // префикс на директорию с моделью
    private String jarInWarPath = null; // передаваемое пользователем имя jar, если оно есть, иначе = null

    /**
     * jarInWarPath is a bare file name looked up under WEB-INF/lib. When it is null, the jar is
     * located by the Model-Jar-File pattern from the manifest, and the model is also read from
     * loose files in the war.
     */
    public WarArchiveFileWorker(String pathJarFile, boolean check, String jarInWarPath) {
        super(pathJarFile, check);
        this.jarInWarPath = jarInWarPath;
    }

    /**
     * Уточнение расширения файлов архива
     */
    @Override
    protected boolean isValidPath(String path) {
        return archivePath.endsWith(".war");
    }

    /**
     * Заполнение параметров, полученных из Manifest.mf
     */
    @Override
    protected void changePath() {
        // Fills oJarInWar, localModelPrefix and mappingsInWar, which every read method below
        // dereferences.
        readManifest();
    }

    /**
     * Считываение данных из Manifest`а
     */
    private void readManifest() {
        ZipEntry entry = archiveFile.getEntry(MANIFEST_PATH);
        try (InputStream is = archiveFile.getInputStream(entry)) {
            Manifest manifest = new Manifest(is);
            // version
            String version = manifest.getMainAttributes().getValue(DEPLOYMENT_VERSION);
            if (Strings.isNullOrEmpty(version)) {
                throw new DbiRuntimeException(
                        String.format(Messages.getString("ManifestParametrMissing"), DEPLOYMENT_VERSION, MANIFEST_PATH));
            }
            if (!isValidVersion(version)) {
                throw new DbiRuntimeException(String.format(Messages.getString("VersionError"), version,
                        SUPPORTED_MIN_VERSION, SUPPORTED_MAX_VERSION));
            }
            // jar file
            String patternJarInWarPath;
            if (jarInWarPath == null) { // если jar не задан
                patternJarInWarPath = manifest.getMainAttributes().getValue(MODEL_JAR);
                if (Strings.isNullOrEmpty(patternJarInWarPath)) {
                    throw new DbiRuntimeException(
                            String.format(Messages.getString("ManifestParametrMissing"), MODEL_JAR, MANIFEST_PATH));
                }
                // Turns the manifest value into a regex. For example, WEB-INF\lib\model-*.jar
                // becomes WEB-INF\/lib\/model-.*\.jar, which matches the entry
                // WEB-INF/lib/model-1.jar.
                patternJarInWarPath = patternJarInWarPath.replace("\\", "\\/").replace("*.jar", ".*\\.jar");
            }
            else {
                // For a user-given model.jar, the pattern is WEB-INF\/lib\/model\.jar, matched
                // against the whole entry name.
                patternJarInWarPath = "WEB-INF\\/lib\\/" + jarInWarPath.replace(".jar", "\\.jar");
            }
            // Найденый jar может быть пустым и это не ошибка
            //опционально, если есть, то в архиве проверяем что такое имя есть
            oJarInWar = findEntryByPattern(archivePath, Pattern.compile(patternJarInWarPath));
            // findEntryByPattern returns empty both when nothing matches and on an I/O error. A
            // war without a model jar is allowed when the pattern comes from the manifest, but a
            // jar named by the user must exist.
            if(jarInWarPath != null && !oJarInWar.isPresent()) {
                //в архиве не обнаружен задданый пользователем архив, выбрасываем исключение.
                throw new DbiRuntimeException(String.format(Messages.getString("JarInWarNotExists"), jarInWarPath, archivePath));
            }
            // местонахождение модели
            localModelPrefix = manifest.getMainAttributes().getValue(MODEL_DIR);
            if (Strings.isNullOrEmpty(localModelPrefix)) {
                throw new DbiRuntimeException(String.format(Messages.getString("ManifestParametrMissing"), MODEL_DIR,
                        MANIFEST_PATH));
            }
            // Zip entry names use forward slashes, so backslashes from the manifest are converted
            // to match them.
            localModelPrefix = localModelPrefix.replace("\\", "/");
            // поиск файла соответствий
            mappingsInWar = manifest.getMainAttributes().getValue(MODEL_MAPPINGS);
            if (Strings.isNullOrEmpty(mappingsInWar)) {
                throw new DbiRuntimeException(String.format(Messages.getString("ManifestParametrMissing"),
                        MODEL_MAPPINGS, MANIFEST_PATH));
            }
            mappingsInWar = mappingsInWar.replace("\\", "/");
        } catch (DbiRuntimeException e) {
            deploymentLogger.error(e.getLocalizedMessage());
            throw e;
        } catch (Exception e) {
            String error = String.format(Messages.getString("ManifestReadingError"), MANIFEST_PATH,
                    e.getLocalizedMessage());
            deploymentLogger.error(error);
            throw new DbiRuntimeException(error);
        }
    }


    /**
     * Поиск первого файла в архиве, имя которого соответствует заданному паттерну
     *
     * @param archivePath путь до zip архива
     * @param pattern     паттерн, по которому ищем
     * @return найденный элемент архива
     */
    private Optional<ZipEntry> findEntryByPattern(String archivePath, Pattern pattern){
        // The war is scanned again as a stream in entry order. matches() requires the whole entry
        // name to fit, and the first hit wins.
        try (FileInputStream is = new FileInputStream(archivePath)) {
            ZipInputStream zis = new ZipInputStream(is);
            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                String entryName = zipEntry.getName();
                Matcher matcher = pattern.matcher(entryName);
                if (matcher.matches()) {
                    return Optional.of(zipEntry);
                }
                zipEntry = zis.getNextEntry();
            }
        } catch (IOException e) {
            // I/O errors are logged and reported as not found, leaving the decision to the caller.
            deploymentLogger.error(String.format(Messages.getString("ReadIOError"), e.getLocalizedMessage()));
        }
        return Optional.empty();
    }

    /**
     * Чтение ВСЕХ объектов в архиве
     */
    @Override
    protected void readAllArchiveObjects() throws ModelDefinitionNotFoundException {
        // The jar is read first. With a user-named jar the model must come only from it, so
        // instead of reading loose files the result is checked for deployable objects.
        readAllArchiveObjectsFromJar();
        // Если jar не задан, читаем модель полностью из локальных файлов
        if (jarInWarPath == null) {
            readAllArchiveObjectsFromLocal();
        }
        else {
            checkModelDefinitionExists();
        }
        saveManifestSettings();
    }

    /**
     * Получение списка классов из jar-файла, находящегося в war-файле
     *
     */
    @Override
    public List<String> getMappingHbm() {
        // Without a jar there is no jar-level mapping list; the loose Model-Mappings-File is used
        // instead.
        if (!oJarInWar.isPresent()) {
            return Collections.emptyList();
        }
        ZipEntry jarInWar = oJarInWar.get();
        try {
            return getLinesInZip(jarInWar, MAPPING_LST);
        } catch (IOException e) {
            deploymentLogger.error(String.format(Messages.getString("ReadIOError"), e.getLocalizedMessage()));
            // getLinesInZip returns an empty list when mappings.lst is absent, so this runs only
            // on I/O errors. They are fatal for a manifest-located jar; for a user-named one they
            // are tolerated and yield an empty list.
            if(jarInWarPath == null){
                throw new DbiRuntimeException(String.format(Messages.getString("ErrorFileWithNameNotExistsIn"),
                        jarInWar.getName() + "/" + MAPPING_LST, archivePath));
            }
        }
        return Collections.emptyList();
    }

    /**
     * Для корректного чтения из архивов требуется переопределить метод close на пустой,
     * иначе архив будет закрываться ранее, чем потребуется
     */
    private static class UnclosableInputStream extends FilterInputStream {
        /**
         * Readers get this wrapper because closing the stream they receive would close the shared
         * ZipInputStream and end iteration over the remaining entries.
         */
        public UnclosableInputStream(InputStream in) {
            super(in);
        }

        @Override
        public void close() {
        }
    }

    /**
     * Считывение всех объектов модели из компилируемого jar-файла (ZipEntry), находящегося в war-файле
     */
    private void readAllArchiveObjectsFromJar() {
        if (!oJarInWar.isPresent()) {
            return;
        }
        ZipEntry jarInWar = oJarInWar.get();
        // 1. получаем список классов модели
        List<String> modelMapping = getMappingHbm();
        // 2. перебираем все файлы архива и читаем файлы из этого списка и дополнительные объекты
        try (InputStream is = archiveFile.getInputStream(jarInWar)) {
            ZipInputStream iterationIS = new ZipInputStream(is);
            ZipEntry entry = iterationIS.getNextEntry();
            while (entry != null) {
                InputStream readIS = new UnclosableInputStream(iterationIS);
                readEntry(modelMapping, readIS, entry);
                // Discards whatever the reader left unread of the current entry before moving to
                // the next header.
                iterationIS.closeEntry();
                entry = iterationIS.getNextEntry();
            }

        } catch (IOException e) {
            deploymentLogger.error(String.format(Messages.getString("ReadIOError"), e.getLocalizedMessage()));
            throw new DbiRuntimeException(String.format(Messages.getString("ReadIOError"), e.getLocalizedMessage()));
        }
    }

    /**
     * Listed model classes take precedence: an entry in modelMapping is always parsed as TBP, even
     * if it would also qualify as an additional object. An XML error is logged on that reader and
     * does not stop iteration.
     */
    private void readEntry(List<String> modelMapping, InputStream readIS, ZipEntry entry) {
        IReader<?> reader = null;
        try {
            // Если это классы модели, то считываем их, иначе выходим из метода
            if (modelMapping.contains(entry.getName())) {
                reader = getReader(ReaderType.TBP);
            } else if (isNeedReadAdditionalObject(entry, localModelPrefix)) {
                reader = getReader(entry.getName());
            } else {
                return;
            }
            reader.readObject(entry.getName(), readIS);
        } catch (JAXBException e) {
            reader.addLog(entry.getName() + " Fail: " + e.getMessage());
        }
    }

    /**
     * Считывание всех объектов модели из файлов, находящихся в war-файле
     */
    private void readAllArchiveObjectsFromLocal() {
        // получаем список классов модели
        List<String> localMapping = super.getLinesFromFile(mappingsInWar, !oJarInWar.isPresent());
        // Читаем TBP
        readObjectFromPaths(localModelPrefix + "/", localMapping, getReader(ReaderType.TBP));
        // Читаем MF CONSTRAIN INDEX
        readAdditionalObjects(localModelPrefix + "/");
    }

    /**
     * Проверка допустимости версии war-файла
     *
     * @param warVersionStr версия war-файла (в формате строки)
     */
    private static boolean isValidVersion(String warVersionStr) {
        // parseInt rejects values such as "3.0" or " 3" with NumberFormatException; readManifest
        // reports it as ManifestReadingError.
        int warVersion = Integer.parseInt(warVersionStr);
        return SUPPORTED_MIN_VERSION <= warVersion
                && warVersion <= SUPPORTED_MAX_VERSION;
    }

    private void checkModelDefinitionExists() throws ModelDefinitionNotFoundException {
        // Reached only with a user-named jar. If nothing deployable was read from it, the run
        // fails with ModelDefinitionNotFoundException.
        if (!hasObjectsForDeploy()) {
            deploymentLogger.error(Messages.getString("ModelDefinitionNotFound"));
            throw new ModelDefinitionNotFoundException();
        }
    }

    /**
     * Считывание списка строк из файла, находящегося в jar-файле war-файла. Если
     * jar-файла нет, то считываение выполняется из war-файла
     *
     * @param path       путь к файлу в jar-файле war-файла
     * @param mustExists флаг, указывающий на то, что файл должен быть обязательно
     *                   найден
     * @return список строк, полученный из файла
     * @throws DbiRuntimeException
     */
    @Override
    public List<String> getLinesFromFile(String path, boolean mustExists) throws DbiRuntimeException {
        // Without a jar the file is read from the war itself. With a jar, only the jar is
        // searched, and an I/O error yields an empty list regardless of mustExists.
        if (!oJarInWar.isPresent()) {
            return super.getLinesFromFile(path, mustExists);
        }
        try {
            return getLinesInZip(oJarInWar.get(), path);
        } catch (IOException e) {
            deploymentLogger.error(String.format(Messages.getString("ReadIOError"), e.getLocalizedMessage()));
            return Collections.emptyList();
        }
    }

    /**
     * Получение списка строк из указанного файла архива
     *
     * @return список строк с указанным адресом (если найден)
     */
    private List<String> getLinesInZip(ZipEntry zip, String fileName) throws IOException {
        try (InputStream is = archiveFile.getInputStream(zip)) {
            ZipInputStream iterationIS = new ZipInputStream(is);
            ZipEntry entry = iterationIS.getNextEntry();
            while (entry != null) {
                // Matching is by suffix, so "META-INF/mappings.lst" also finds
                // "x/META-INF/mappings.lst". The first matching entry in archive order is used.
                if (entry.getName().endsWith(fileName)) {
                    // The lines are collected before returning, so the entry is fully read before
                    // try-with-resources closes the stream.
                    return new BufferedReader(new InputStreamReader(iterationIS, StandardCharsets.UTF_8)).lines()
                            .collect(Collectors.toList());
                }
                entry = iterationIS.getNextEntry();
            }
        }
        return Collections.emptyList();
    }
}
