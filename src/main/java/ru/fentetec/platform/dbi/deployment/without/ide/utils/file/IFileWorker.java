package ru.fentetec.platform.dbi.deployment.without.ide.utils.file;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ClassConstraint;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ClassIndex;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ClassNestedTable;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ClassViewDdl;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.PartitioningProfile;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.settings.ManifestSettings;

/**
 * Общий интерфейс по работе с сущностями
 */
public interface IFileWorker {
    /**
     * Package names of generated business code. The archive path prefixes below are derived from
     * them.
     */
    String PACKAGE_BUSINESS_NAME = "ru.fentetec.platform.business";
    String PACKAGE_NAME_CONSTRAINTS = "ru.fentetec.platform.business.constraints";
    String PACKAGE_NAME_INDEX = "ru.fentetec.platform.business.indexes";
    String PACKAGE_NAME_NESTED = "ru.fentetec.platform.business.nested";
    String PACKAGE_NAME_APP = "ru.fentetec.platform.business.app";
    String PACKAGE_NAME_PARTPROFILES = "ru.fentetec.platform.business.partprofiles";
    String MAPPING_LST = "META-INF/mappings.lst";
    String MANIFEST_PATH = "META-INF/MANIFEST.MF";
    String RESOURCE_PATH = "src-gen/resources/";
    /**
     * Dots become slashes, e.g. "ru.fentetec.platform.business.constraints" becomes
     * "ru/fentetec/platform/business/constraints". There is no trailing slash, so a prefix match also
     * accepts sibling names that begin with this text.
     */
    String RESOURCE_PATH_CONSTRAINTS = PACKAGE_NAME_CONSTRAINTS.replace(".", "/");
    String RESOURCE_PATH_NESTED = PACKAGE_NAME_NESTED.replace(".", "/");
    String RESOURCE_PATH_INDEX = PACKAGE_NAME_INDEX.replace(".", "/");
    String RESOURCE_PATH_PARTPROFILES = PACKAGE_NAME_PARTPROFILES.replace(".", "/");
    /**
     * Gives "src-gen/resources/META-INF/mappings.lst".
     */
    String RESOURCE_MAPPTINF_LST = RESOURCE_PATH + MAPPING_LST;
    String JAVA_PATH = "src-gen/java/";
    /**
     * Gives "ru/fentetec/platform/business/app". The path is built from the package name alone, without
     * JAVA_PATH.
     */
    String JAVA_PATH_APP = PACKAGE_NAME_APP.replace(".", "/");
    String JAR_IN_WAR_SEPARATOR = "::";

    /**
     * Получить все ограничения
     *
     * @return key - hibernate class
     */
    Map<String, SortedSet<ClassConstraint>> getAllConstraints();

    /**
     * Получить все индексы
     *
     * @return key - hibernate class
     */
    Map<String, SortedSet<ClassIndex>> getAllIndexes();

    /**
     * Получить все вложенные типы
     *
     * @return key - hibernate class
     */
    Map<String, ClassNestedTable> getAllNestedTypes();

    /**
     * Получить все TBP
     *
     * @return key - hibernate class
     */
    Map<String, HibernateClass> getAllTBPs();

    /**
     * Получить все VIEWDdl
     *
     * @return key - hibernate class
     */
    Map<String, Set<ClassViewDdl>> getAllViewDdl();

    /**
     * Получить пути mapping hbm.xml
     */
    List<String> getMappingHbm();

    /**
     * Получить все Partitioning Profiles
     *
     * @return key - class package
     */
    Map<String, PartitioningProfile> getAllPartProfiles();

    /**
     * Дополнительно - закрывать источник
     */
    void close() throws DbiRuntimeException;

    /**
     * Инициализация
     */
    void init() throws DbiRuntimeException;

    /**
     * Настройки из манифеста
     */
    ManifestSettings getManifest();
}
