/*
 * Turns mapping classes read from a deployment archive into a desired database model, loads the
 * matching part of the live database model, and hands both to the script deployer to generate or
 * apply migration DDL. run() clears per-run state, runs startRun and always closes the file
 * workers in endRun. startRun works in a fixed order: settings, connection and platform, mappings,
 * pck corrections, trigger info, auxiliary objects, the database model, the desired model and
 * deployment. Later steps read maps filled by earlier ones, such as mappingsOneLevel,
 * resolvedMappings, tables and infoFromPck. Failures are mostly collected in errors instead of
 * thrown, and some archive conditions switch to plain script execution.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.DBITbpException;
import org.apache.ddlutils.DeploymentLogger;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.PlatformUtils;
import org.apache.ddlutils.alteration.ModelChange;
import org.apache.ddlutils.logging.LogManager;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.pck.ParsePckFile;
import org.apache.ddlutils.pck.PckObject;
import org.apache.ddlutils.platform.oracle.Oracle10Platform;
import org.apache.ddlutils.platform.postgresql.PostgreSql12Platform;
import org.apache.ddlutils.platform.postgresql.PostgreSql15Platform;
import org.apache.ddlutils.util.ActionMode;
import org.osgi.framework.Version;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.IDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.exceptions.ElementListIsEmptyException;
import ru.fentetec.platform.dbi.deployment.without.ide.exceptions.FileWithNameNotExistsInException;
import ru.fentetec.platform.dbi.deployment.without.ide.exceptions.ModelDefinitionNotFoundException;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ColumnElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.IdElement;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.archive.ArchiveTableDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.constraint.ConstraintDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.index.IndexDelpoyer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.nestedtype.NestedTableDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.partprofile.PartProfileDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.static_object.StaticObjectDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.del.DelTriggerDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.logging.LoggingTriggerDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.map.MapColumnTriggerDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.ConnectType;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.DbiConnectionUtils;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.ValidateConstraints;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.IFileWorker;
import ru.fentetec.platform.dbi.deployment.without.ide.view.c2o.ViewC2ODeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.view.targetsql.ViewDeployer;

/**
 * Базовый класс развёртывания заданной модели.
 * Для использования создать объект, задать параметры и вызвать run().
 */
public abstract class AbstractBaseDbiDeployer implements IDeployer {
    /**
     * Set only through setConnectionDate; it is passed to DbiConnectionUtils.createDataSource in
     * prepareConnection.
     */
    private String connectionUrl;
    protected String user;
    private String pass = "";
    /**
     * Default owner schema, replaced only when setConnectionDate gets a non-empty owner.
     */
    protected String owner = "app";

    /**
     * Parsed pck objects keyed by the pck name; when non-empty, startRun switches applyMode to pck
     * mode, and the same map instance is handed to several helper deployers when they are
     * constructed.
     */
    protected Map<String, PckObject> infoFromPck = new HashMap<>();
    /**
     * Field initializers run in declaration order, so this is evaluated while connectionUrl is
     * still null; the value used for deployment is the one setConnectionDate assigns.
     */
    private ConnectType connectionType = ConnectType.getConnectTypeFromUrl(connectionUrl);
    private boolean identifiersWithoutPrecision;
    private boolean skipExistsUserIndexConstraints;
    /**
     * Top-level mapping classes that are turned into tables; in temp-only mode it holds only
     * temporary classes.
     */
    private Map<String, HibernateClass> mappings = Maps.newHashMap();
    /**
     * Every class from the archive, top-level ones under their archive key and child classes under
     * their stripped, upper-cased class name; it decides which tables are loaded from the database
     * and is passed to each column's deploy info.
     */
    private Map<String, HibernateClass> resolvedMappings = Maps.newHashMap();
    /**
     * Flattened view of mappings with child classes, keyed by table name; a later class mapped to
     * the same table name replaces the earlier entry.
     */
    protected final Map<String, HibernateClass> mappingsOneLevel = Maps.newHashMap();
    /**
     * Desired tables built in prepareModelFromProject, keyed by table name; the logging trigger
     * deployer reads it afterwards.
     */
    protected final Map<String, Table> tables = Maps.newHashMap();
    /**
     * Errors collected during a run; run returns this same list, and the next run clears it.
     */
    protected List<DBIElementException> errors = new ArrayList<>();
    protected Platform destPlatform = null;
    protected DataSource destDataSource = null;
    protected IFileWorker fileWorker = null;
    protected IFileWorker externalModelFileWorker = null;
    /**
     * Full model classes keyed by class name, filled from the external model archive either in
     * startRun or lazily in getFullModelTables.
     */
    protected Map<String, HibernateClass> fullModelTBPs = Maps.newHashMap();
    private boolean isGenDateTimeJava = false;
    /**
     * When true, no database is read: the current model is empty and only temporary table mappings
     * are deployed, without executing scripts.
     */
    protected boolean onlyCreateTempTableDDL = false;
    protected boolean checkByDbModelAfterDeploy = false;
    /**
     * Temporary classes that the platform deploys as DDL; fillHbm fills it only when the platform
     * info reports temp tables as DDL.
     */
    protected final Map<String, HibernateClass> tempTableMappings = Maps.newHashMap();

    /**
     * Default checks every constraint; setValidateConstraints turns null or an empty list back
     * into this value.
     */
    public List<ValidateConstraints> validateConstraints = List.of(ValidateConstraints.ALL);
  
    protected final NestedTableDeployer nstdDeployer = new NestedTableDeployer();
    /**
     * These helpers get mappingsOneLevel and infoFromPck at construction, before any run has
     * filled those maps.
     */
    protected final ViewC2ODeployer c2oDeplyer = new ViewC2ODeployer(mappingsOneLevel);
    protected final ArchiveTableDeployer arcDeployer = new ArchiveTableDeployer(mappingsOneLevel, infoFromPck);
    protected final DelTriggerDeployer delTriggerDeployer = new DelTriggerDeployer(mappingsOneLevel, infoFromPck);
    protected final LoggingTriggerDeployer loggDeployer = new LoggingTriggerDeployer(mappingsOneLevel, infoFromPck);
    protected final MapColumnTriggerDeployer mapGenerator = new MapColumnTriggerDeployer(mappingsOneLevel, infoFromPck);
    protected final DeploymentLogger deploymentLogger = LogManager.getDeploymentLogger(AbstractBaseDbiDeployer.class);
    protected final IndexDelpoyer indexDelpoyer = new IndexDelpoyer();
    protected final ConstraintDeployer constraintDeployer = new ConstraintDeployer();
    protected final ViewDeployer viewDeployer = new ViewDeployer();
    protected final PartProfileDeployer partProfileDeployer = new PartProfileDeployer(infoFromPck);
    protected final StaticObjectDeployer staticObjectDeployer = new StaticObjectDeployer(infoFromPck);

    /**
     * Set during startRun and reset to null by cleanAll at the start of each run.
     */
    Database currentModel, desiredModel;
    /**
     * The setters below only change flags on this object; prepareConnection gives it to the
     * platform info when a database connection is used.
     */
    public final ActionMode applyMode = new ActionMode(true);
    String folder;
    String backupFolder;
    /**
     * Cleared at the start of each run.
     */
    protected List<ModelChange> changes = new ArrayList<>();
    /**
     * Script groups that getGeneratedScriptsGroups leaves out of the generated set.
     */
    private final List<ScriptsDeployer.ScriptsGroups> notDeployGroups = Arrays.asList(
            ScriptsDeployer.ScriptsGroups.CREATE_AUDIT_PARTITIONS,
            ScriptsDeployer.ScriptsGroups.MT_CREATE_TABLE_REPLICATION,
            ScriptsDeployer.ScriptsGroups.MT_CREATE_FUNCTION_LOG,
            ScriptsDeployer.ScriptsGroups.MT_CREATE_TRIGGER,
            ScriptsDeployer.ScriptsGroups.MT_UNINSTALL);

    /**
     * Установить доп режим внешней модели, из которой генерятся скрипты патча.
     */
    public void setExternalModelMode(boolean isExternalModel) {
        applyMode.setExternalModel(isExternalModel);
    }

    /**
     * Установить режим выполнения сгенерированных скриптов в БД.
     */
    public void setApplyMode(boolean isApply2Db) {
        applyMode.setApply(isApply2Db);
    }

    /**
     * Установить доп режим отложенных изменений.
     */
    public void setPostponed(boolean isPostponed) {
        applyMode.setPostonedNode(isPostponed);
    }

    /**
     * Установить папку, где лежат файлы, по которым генерить скрипты.
     */
    public void setFolder(String folder) {
        this.folder = folder;
    }

    /**
     * Установить папку для бэкапа сгенерированных скриптов.
     */
    public void setBackupFolder(String backupFolder) {
        this.backupFolder = backupFolder;
    }

    /**
     * Установить режим проверки существующих на БД ограничений.
     * Если параметр validateConstraints = null или пустой, проверяются ВСЕ ограничения
     * (List.of(ValidateConstraints.ALL)); иначе - только перечисленные.
     */
    public void setValidateConstraints(List<ValidateConstraints> validateConstraints) {
        this.validateConstraints = (validateConstraints == null || validateConstraints.isEmpty()) ? List.of(ValidateConstraints.ALL) : validateConstraints;
    }

    /**
     * Получить количество ошибок
     *
     * @return int
     */
    public int getCountError() {
        return errors.size();
    }

    /**
     * Получить количество ошибок заданного типа
     *
     * @return int
     */
    public <T> int getCountError(Class<T> errorType,boolean isCount) {
        // Counts errors that are instances of errorType. An error whose class is exactly
        // DBITbpException counts only if it is flagged to count or isCount is true; subclasses of
        // DBITbpException and any other class always count. For example, two DBITbpException
        // errors, one flagged and one not, give 1 with isCount false and 2 with isCount true.
        int err=0;
        for (DBIElementException elem : errors) {
            if (errorType.isInstance(elem)){
                        if (!elem.getClass().equals(DBITbpException.class))
                            ++err;
                        else if (((DBITbpException)elem).isCountErrors() || isCount)
                            ++err;

            }
        }
        return err;
    }

    /**
     * Returns the element names of errors that are instances of errorType, in the order they were
     * added; the result is empty when none match.
     */
    public <T> List<String> getErrors(Class<T> errorType) {
        List<String> nameList=new ArrayList<>();
        for (DBIElementException elem : errors) {
            if (errorType.isInstance(elem)){
                nameList.add(elem.getName());
            }
        }
        return nameList;
    }

    /**
     * Получить количество ограничений
     *
     * @return int
     */
    public int getCountConstraints() {
        return constraintDeployer.getCountConstraints(infoFromPck, mappingsOneLevel);
    }

    /**
     * Получить количество Индексов
     *
     * @return int
     */
    public int getCountIndexes() {
        return indexDelpoyer.getCountIndexes(infoFromPck, mappingsOneLevel);
    }

    /**
     * Получить количество используемых вьюх
     *
     * @return int
     */
    public int getCountViewDdl() {
        return viewDeployer.getCountViewDdl(infoFromPck, mappingsOneLevel);
    }

    /**
     * Получить количество вложенных таблиц
     *
     * @return int
     */
    public int getCountNestedTables() {
        return nstdDeployer.getCountNestedTables();
    }

    /**
     * Получить общее количество обработанных таблиц
     * (объектов из pck-файлов, а если их нет - классов маппинга)
     * @return int
     */
    public int getCountHbm() {
        // Reports pck objects when any were read; otherwise it reports the flattened mapping
        // classes, including child classes.
        if (infoFromPck.isEmpty()) {
            return mappingsOneLevel.size();
        } else {
            return infoFromPck.size();
        }
    }

    /**
     * Сеттим доп перем для коннекта
     * 
     * @param url
     * @param user
     * @param pwd
     * @param owner
     */
    @Override
    public void setConnectionDate(String url, String user, String pwd, String owner) {
        connectionType = ConnectType.getConnectTypeFromUrl(url);
        connectionUrl = url;
        this.user = user;
        pass = pwd;
        // Null or empty owner keeps the previous owner, which is "app" unless it was set before.
        if (!Strings.isNullOrEmpty(owner)) {
            this.owner = owner;
        }
    }

    /**
     * Запуск процесса генерации изменяющих скриптов
     */ 
    @Override
    public List<DBIElementException> run() {
        // State from a previous run is dropped first, so counters and error lists describe only
        // this run.
        cleanAll();
        try {
            startRun();
        } finally {
            endRun();
        }
        // The returned list is the live field, so a caller holding it sees it cleared when run is
        // called again.
        return errors;
    }

    /**
     * Not everything is reset here: mappingsOneLevel, resolvedMappings and tables are cleared
     * later by fillHbm and prepareModelFromProject, and mappings by prepareMappings.
     */
    private void cleanAll() {
        errors.clear();
        changes.clear();
        fullModelTBPs.clear();
        currentModel = null;
        desiredModel = null;
        constraintDeployer.clear();
        indexDelpoyer.clear();
        viewDeployer.clear();
        delTriggerDeployer.clear();
        tempTableMappings.clear();
        nstdDeployer.clear();
        staticObjectDeployer.clear();
        arcDeployer.clear();
        loggDeployer.clear();
    }

    protected void startRun() {
        // The subclass's command mode is set first, because prepareConnection reads applyMode's
        // command mode to decide whether the platform gets infoFromPck.
        setCommandMode();

        // Pck mode is only switched on here, from whatever readPckFileBase has put into
        // infoFromPck before run.
        if (!infoFromPck.isEmpty()) {
            applyMode.setPckMode(true);
        }

        // mapGenerator is initialized on every run, before prepareTriggerInfo feeds it columns.
        mapGenerator.init();

        c2oDeplyer.init(owner, !infoFromPck.isEmpty(), this, applyMode.isExternalModel());

        try {
            fileWorker.init();
            // In external model mode the archive just read is the full model that unresolved references are looked up in.
            if (applyMode.isExternalModel()) {
                externalModelFileWorker = fileWorker;
                fileWorker.getAllTBPs().values().forEach(this::fillFullModelRecursive);
            }
            prepareSettings(); // читаем из манифеста параметры генерации
            prepareConnection(); // создаем подключение к бд или диалект
            prepareMappings(); // создаем hbm по файлу
            correctInfoFromPck(); // учитываем инфу о state_id для Z#-таблиц

            prepareTriggerInfo(); // заполняем инфу для генерации доп триггеров

            // In temp-only mode the database is never read: auxiliary objects are not loaded, the
            // schema is not checked and the current model starts empty, so every temporary table
            // is treated as new.
            if (!onlyCreateTempTableDDL) {
                fillObjects(); // читаем вспомогательные объекты для таблиц
                checkSchemaExists();
                currentModel = loadModelFromDb(); // читаем модель из бд
            } else {
                currentModel = new Database(); // пустая модель
            }

            // Needs currentModel because the ROWID check and the column order both compare against
            // existing tables.
            desiredModel = prepareModelFromProject(currentModel); // создаем модель на основании hbm

            // Oracle connections still go through connection setup and model building, but stop
            // here with a single error and generate no scripts.
            if (ConnectType.isOracle(connectionType)) {
                errors.add(new DBIElementException(Messages.getString("DBIDeployOracleError"), ""));
                return;
            }

            // Nested tables to drop and delete triggers are worked out only when a real database
            // model was loaded.
            if (!onlyCreateTempTableDDL) {
                nstdDeployer.prepareNestedTableToDelete(); // определяем вложенные таблицы, которые нужно удалить
                delTriggerDeployer.fillInfoForDelTriggers(connectionType, tempTableMappings); // подготавливаемся к генерации триггеров удаления
            }

            staticObjectDeployer.init(mappingsOneLevel.values()); // подготавливаемся к генерации скриптов для статики
            // Must follow prepareModelFromProject, because the logging triggers are built from the
            // tables it filled.
            addTriggerInfo(); // добавляем информацию для генерации доп триггеров
            deployModel(currentModel, desiredModel, infoFromPck, errors); // разворачиваем модель на основании hbm
            if (!onlyCreateTempTableDDL) {
                afterDeployModel(currentModel, desiredModel, errors);
            }
        } catch (FileWithNameNotExistsInException | ModelDefinitionNotFoundException e) {
            // Scripts from the archive are run instead of a model deployment; the connection is
            // prepared again inside executeScripts, and an exception thrown there is not caught by
            // the catch clauses below, so it leaves run.
            executeScripts(true);
        } catch (ElementListIsEmptyException e) {
            // ElementListIsEmptyException comes from fillHbm, which runs after prepareConnection,
            // so the data source already exists and is not recreated.
            executeScripts(false);
        } catch (Exception e) {
            // Any other failure ends the run with one general error whose text depends on apply
            // mode; the exception message is only logged at debug level.
            this.deploymentLogger.debug(e.getMessage());
            this.errors.add(new DBIElementException(getMessageAlterModelError(e), ""));
        }
    }

    /**
     * Закрыть файл воркер 
     */ 
    public void endRun() {
        // run calls this in a finally block, so both workers are closed even when startRun fails.
        if (fileWorker != null) {
            fileWorker.close();
        }

        if (externalModelFileWorker != null) {
            externalModelFileWorker.close();
        }
    }

    /**
     * Наполняем лист для анализа основываясь на внутреннем fileWorker
     */
    protected void prepareMappings() throws DbiRuntimeException {
        // mappings is cleared here and not in fillHbm, so only this entry point resets it.
        mappings.clear();

        fillHbm(); // читаем модель из файла изменений
        this.mappings.values().forEach(this::mappingsToOneLevelDFS);
    }

    private void mappingsToOneLevelDFS(HibernateClass mapClass) {
        // Depth-first walk: each class and all its descendants are stored by table name, so a
        // child class mapped to its own table gets its own entry.
        mappingsOneLevel.put(DeployerUtils.getTableName(mapClass.getTable()), mapClass);
        mapClass.getChildClasses().forEach(this::mappingsToOneLevelDFS);
    }

    /**
     * Наполняем информацией по вспомогательным объектам
     */
    protected void fillObjects() {
        // All auxiliary definitions come from the same archive the mappings were read from.
        constraintDeployer.fillConstraints(fileWorker);
        indexDelpoyer.fillIndexes(fileWorker);
        nstdDeployer.fillNested(fileWorker);
        viewDeployer.fillViewDdl(fileWorker);
        partProfileDeployer.fillPartProfile(fileWorker);
    }

    private void prepareTriggerInfo() {
        for (HibernateClass hibernateClass : mappingsOneLevel.values()) {
            for (ColumnElement hibernateColumn : hibernateClass.getColumns()) {
                // Temporary classes contribute no archive or clone column information, but every
                // class, temporary or not, is still registered through addTbpName.
                if (!hibernateClass.isTemp()) {
                    arcDeployer.saveArchiveInfo(hibernateColumn, hibernateClass);
                    mapGenerator.saveCloneColumnInfo(hibernateColumn, hibernateClass);
                }
            }
            mapGenerator.addTbpName(hibernateClass);
        }
    }

    private void addTriggerInfo() {
        for (HibernateClass hibernateClass : mappingsOneLevel.values()) {
            loggDeployer.addTriggerInfo(hibernateClass);
        }
        // Called once after every class has been registered, so the triggers are built from the
        // complete table map.
        loggDeployer.createLoggingTriggers(tables);
    }

    /**
     * Инициализация hbm мапы на основе TBP из fileWorker
     */
    protected void fillHbm() throws DbiRuntimeException {
        // Both maps are rebuilt from scratch on each call, while tempTableMappings is cleared only
        // by cleanAll.
        resolvedMappings.clear();
        mappingsOneLevel.clear();

        deploymentLogger.step(Messages.getString("FillHbmMappingStart"));
        Map<String, HibernateClass> allTbps = fileWorker.getAllTBPs();

        for (Map.Entry<String, HibernateClass> entry : allTbps.entrySet()) {
            HibernateClass hibernateClass = entry.getValue();
            String name = entry.getKey();

            resolvedMappings.put(name, hibernateClass);
            // In temp-only mode only temporary classes go into mappings; otherwise every top-level
            // class does. Every class still goes into resolvedMappings.
            if (hibernateClass.isTemp() || !onlyCreateTempTableDDL) {
                mappings.put(name, hibernateClass);
                // Reads destPlatform, so prepareConnection must have run before this method.
                if (destPlatform.getPlatformInfo().isTempTableAsDdl() && hibernateClass.isTemp()) {
                    tempTableMappings.put(name, hibernateClass);
                }
            }

            hibernateClass.getChildClasses().forEach(this::fillMappingRecursive);
        }

        // For example, in temp-only mode an archive with no temporary classes leaves mappings
        // empty, and startRun then falls back to executing the archive's scripts.
        if (mappings.isEmpty()) {
            throw new ElementListIsEmptyException();
        }
    }

    private void fillMappingRecursive(HibernateClass hbmClass) {
        // Child classes are keyed by their class name with the package prefix stripped and
        // upper-cased, e.g. "ru.fentetec.platform.business.orm.Foo" becomes "FOO". They are not put
        // into mappings, because processClass reaches them through their parents.
        resolvedMappings.put(hbmClass.getName().replace("ru.fentetec.platform.business.orm.", "").toUpperCase(), hbmClass);
        hbmClass.getChildClasses().forEach(this::fillMappingRecursive);
    }

    /**
     * Соединение с базой, заданной через setConnectionDate
     */
    protected void prepareConnection() {
        try {
            // Without a database the platform is still created for SQL generation, but no data
            // source, change classes or platform settings are configured.
            if (!onlyCreateTempTableDDL) {
                deploymentLogger.step(String.format(Messages.getString("ConnectionPrepareStart"), connectionType.toString()));
                destDataSource = DbiConnectionUtils.createDataSource(connectionUrl, user, pass, owner);
            }

            // In temp-only mode destDataSource is still null when it is passed here.
            destPlatform = prepareDBIPlatform(destDataSource);

            if (!onlyCreateTempTableDDL) {
                destPlatform.setDataSource(destDataSource);
                destPlatform.setChangesClasses(getChangesClasses());
                destPlatform.setIgnoredChangesClasses(getIgnoredChangesClasses());
                destPlatform.getSqlBuilder().getPlatformInfo().setSkipExistsUserIndexConstraints(skipExistsUserIndexConstraints);
                destPlatform.getSqlBuilder().getPlatformInfo().setApplyMode(applyMode);
                // The platform receives the pck data in pck mode, and also for DELETE commands
                // even when no pck file was read.
                if (this.applyMode.isPckMode() || this.applyMode.getCommandMode() == ActionMode.CommandMode.DELETE) {
                    destPlatform.getSqlBuilder().getPlatformInfo().setInfoFromPck(this.infoFromPck);
                }

                deploymentLogger.info(Messages.getString("ConnectionPrepareSuccess"));
            }
        } catch (Exception e) {
            // Any failure, including SQL errors while reading the server version, is rethrown as
            // DbiRuntimeException.
            throw new DbiRuntimeException(e);
        }
    }

    /**
     * Подготовка настройки для генерации по данным манифеста
     */
    protected void prepareSettings() {
        // The current flag is passed to the manifest, so a value given through setGenDateTimeJava
        // reaches that call.
        isGenDateTimeJava = fileWorker.getManifest().isGenDateTimeJava(isGenDateTimeJava);
    }


    protected Platform prepareDBIPlatform(DataSource destDataSource) throws SQLException {
        Platform platform = null;
        if (ConnectType.isOracle(connectionType)) {
            PlatformFactory.registerPlatform(Oracle10Platform.DATABASENAME, Oracle10Platform.class);
            platform = PlatformUtils.createNewPlatformOracleInstance();
        } else {
            Version versionPG = DbiConnectionUtils.getVersion(destDataSource);
            // OSGi versions compare major, minor and micro in turn: 14.9.0 and exactly 15.0.0
            // select the PostgreSQL 12 platform, while 15.1.0 or 16.0.0 select the PostgreSQL 15
            // platform.
            if (versionPG.compareTo(new Version("15.0.0")) <= 0) {
                PlatformFactory.registerPlatform(PostgreSql12Platform.DATABASENAME, PostgreSql12Platform.class);
                platform = PlatformUtils.createNewPlatformInstance();
            } else {
                PlatformFactory.registerPlatform(PostgreSql15Platform.DATABASENAME, PostgreSql15Platform.class);
                platform = PlatformFactory.createNewPlatformInstance(PostgreSql15Platform.DATABASENAME);
            }
        }
        return platform;
    }

    /**
     * Проверка, что схема-владелец существует в базе
     */
    protected void checkSchemaExists() {
        if (ConnectType.isOracle(connectionType)) {
            // An all-lower-case owner such as "app" becomes "APP"; a mixed-case owner such as
            // "App" is left as given.
            if (owner.equals(owner.toLowerCase())) {
                owner = owner.toUpperCase();
            }
        } else {
            try (Connection con = destDataSource.getConnection();
                PreparedStatement preparedStatement = con.prepareStatement(
                    "select count(1) from information_schema.schemata where schema_name=?")) {
    
                preparedStatement.setString(1, owner);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    while (resultSet.next()) {
                        // count(1) always returns one row, so this loop checks once and fails when
                        // the schema name is absent. The match is exact, so the owner's case
                        // matters.
                        if (resultSet.getInt(1) == 0) {
                            throw new DbiRuntimeException(String.format(Messages.getString("SchemaDoesNotExist"), owner));
                        }
                    }
                }
            } catch (SQLException e) {
                throw new DbiRuntimeException(e);
            }
        }
    }

    /**
     * Заполнение модели из базы
     * 
     * @return информационная модель БД
     */
    protected Database loadModelFromDb() {
        deploymentLogger.step(Messages.getString("DBModelLoadStart"));

        // Only tables named by the archive's mappings, child classes included, are loaded, not the
        // whole schema.
        Set<String> modelTables = loadModelTables();
        Database database = DeployerUtils.prepareDBIModel(destPlatform, owner, modelTables);

        // A null model stops the run through startRun's general error handler.
        if (database == null) {
            throw new DbiRuntimeException(Messages.getString("DBModelLoadNotDefined"));
        }

        for (Table t : database.getTables()) {
            deploymentLogger.info(t.getName());
        }

        deploymentLogger.info(String.format(Messages.getString("DBModelLoadSuccess"), database.getTableCount()));

        return database;
    }

    /**
     * Сбор списка таблиц, которые понадобятся для загрузки информационной модели БД
     * 
     * @return имена таблиц
     */
    protected Set<String> loadModelTables() {
        HashSet<String> modelTables = new HashSet<>();
        // Several classes mapped to the same table give one name, because the set drops
        // duplicates.
        this.resolvedMappings.forEach((k, v) -> modelTables.add(DeployerUtils.getTableName(v.getTable())));
        return modelTables;
    }

    /**
     * метод, который отобразит все из java-класса в DBI-табличку
     * 
     * @param currentModel информационная модель БД
     * @return DBI-табличка
     */
    protected Database prepareModelFromProject(Database currentModel) {
        deploymentLogger.step(Messages.getString("ProjectModelCreateStart"));

        Database database = new Database("desiredModel");
        // Cleared before building, because prepareDBITable looks up tables already built in this
        // pass.
        tables.clear();

        // Child classes are reached through processClass, because mappings holds only top-level
        // classes.
        this.mappings.forEach((k, v) -> processClass(v, currentModel, null));
        // This can happen when every top-level class is rejected, for example by the ROWID check.
        if (tables.isEmpty()) {
            throw new DbiRuntimeException(Messages.getString("ProjectModelCreateNoTables"));
        }

        database.addTables(tables.values());

        // The sorted copy only makes the logged table names alphabetical; the model itself gets
        // the unsorted values.
        Map<String, Table> sortedMap = new TreeMap<>(tables);

        for (Table t : sortedMap.values()) {
            deploymentLogger.info(t.getName());
        }

        deploymentLogger.info(String.format(Messages.getString("ProjectModelCreateSuccess"), database.getTableCount()));

        return database;
    }

    private void processClass(HibernateClass hbmClass, Database currentModel, String parentClassName) {
        // A rejected class adds no table, and its child classes are not processed either.
        prepareDBITable(hbmClass, currentModel, parentClassName).ifPresent(table -> {
            tables.put(DeployerUtils.getTableName(hbmClass.getTable()), table);
            // Children get the parent's class id, which prepareDBITable stores as their parent
            // class id.
            hbmClass.getChildClasses().forEach(cls -> processClass(cls, currentModel, hbmClass.getClassId()));
        });
    }

    /**
     * Составление DBI-таблички на основание java-класса
     * 
     * @param hibernateClass описание DBI-таблицы на основе hbm
     * @return DBI-табличка
     */
    private Optional<Table> prepareDBITable(HibernateClass hibernateClass, Database currentModel, String parentClassName) {
        String tableName = DeployerUtils.getTableName(hibernateClass.getTable());
        // When a table already exists under the upper-cased name, its columns are added to that
        // table and its name, schema and class ids are kept.
        Table table = tables.get(tableName.toUpperCase());
        if (table == null) {
            table = new Table();
            table.setName(tableName);
            table.setSchema(hibernateClass.getSchema());
            table.setTempType(hibernateClass.getTempType());
            table.setClassId(hibernateClass.getClassId());
            table.setParentClassId(parentClassName);
            table.setAbstractClassesChildren(hibernateClass.getAbstractClassesChildren());
        }

        for (ColumnElement hibernateColumn : hibernateClass.getColumns()) {
            // идентификация существующей таблицы по ROWID не должна меняться
            if (hibernateColumn instanceof IdElement) {
                IdElement idElement = (IdElement)hibernateColumn;
                Table currentTable = currentModel.findTable(table.getName());
                if (currentTable != null) {
                    Boolean isRowID = currentTable.isRowIdTable();
                    // The current table's ROWID flag must match whether the id column is named
                    // ROWID. For example, an existing ROWID table mapped with an id column "ID"
                    // gives false against true, so an error is recorded.
                    if (!isRowID.equals("ROWID".equalsIgnoreCase(idElement.getColumn()))) {
                        errors.add(new DBITbpException(
                            Messages.getString("RecreateTableIdentifiedByRowid"),
                            tableName,
                            true));
                        // Returning here drops the whole table, and columns added before the id
                        // column are discarded with it.
                        return Optional.empty();
                    }
                }
            }
            addHbmColumn(hibernateClass, hibernateColumn, table, currentModel);
        }

        // Composite key columns are added after the regular columns and before sorting, so sorting
        // places them as well.
        addCompositeKeyColumns(hibernateClass, table, currentModel);
        // Sorting comes before the constraint, index, view and partition info is saved, so that
        // info sees the final column order.
        sortingTableColumns(currentModel, table);

        constraintDeployer.saveInfoCheckConstraints(hibernateClass, table, validateConstraints);
        indexDelpoyer.saveInfoIndexes(hibernateClass, table, this.destPlatform, errors);
        viewDeployer.saveViewsDdl(hibernateClass, table);
        partProfileDeployer.saveInfoPartitions(hibernateClass, table, errors);

        return Optional.of(table);
    }

    /**
     * Migrate the database of the data source to the current model
     * 
     * @param desiredModel Model of the new version of the application
     * @param currentModel Model of the current version of the database
     */
    protected void deployModel(Database currentModel, Database desiredModel, Map<String, PckObject> infoFromPck, List<DBIElementException> errors) {
        // Only the logged step name depends on apply mode; generating and executing are both
        // decided further down.
        deploymentLogger.step(this.applyMode.isApply() ? Messages.getString("Deploy") : Messages.getString("DDLSave"));
        // Сравниваем модели и создаём миграционные скрипты
        alterModel(currentModel, desiredModel, infoFromPck, errors);
    }

    /**
     * Делаем миграцию изменений в БД в соответствии с изменением в модели
     * 
     * @param desiredModel Model of the new version of the application
     * @param currentModel Model of the current version of the database
     */
    protected void alterModel(Database currentModel, Database desiredModel, Map<String, PckObject> infoFromPck, List<DBIElementException> errors) {
        // These checks turn a missing platform or model into a clear message instead of a later
        // NullPointerException.
        if (this.destPlatform == null) {
            throw new DbiRuntimeException(Messages.getString("AlterModelDestPlatformNotDefined"));
        }
        if (currentModel == null) {
            throw new DbiRuntimeException(Messages.getString("AlterModelCurrentModelNotDefined"));
        }
        if (desiredModel == null) {
            throw new DbiRuntimeException(Messages.getString("AlterModelDesiredModelNotDefined"));
        }

        // In temp-only mode the platform works out the changes without executing them, and
        // ScriptsDeployer is not used.
        if (onlyCreateTempTableDDL) {
            PlatformUtils.alterModelNoExecute(this.destPlatform, currentModel, desiredModel);
        } else {
            alterModel();
        }
    }

    protected void alterModel() {
        // The whole deployer is passed in, so the script deployer works from this instance's
        // state.
        ScriptsDeployer.run(this);
    }

    protected Column findColumn(ArrayList<Column> columnList, Column column) {
        // Matches names ignoring case and returns the first match, or null when there is none.
        return columnList.stream().filter(col -> col.getName().equalsIgnoreCase(column.getName())).findFirst().orElse(null);
    }

    /**
     * Сортировка колонок в изменяемой таблице в соответствии с порядком колонок в модели БД
     * 
     * @param currentModel Текущая модель БД
     * @param table        Изменяемая таблица
     */
    protected void sortingTableColumns(Database currentModel, Table table) {
        Table modelTable = currentModel.findTable(table.getName());
        // A table that is not in the database yet keeps the mapping's column order.
        if (modelTable == null) {
            return;
        }
        ArrayList<Column> desireColumnList = Stream.of(table.getColumns()).collect(Collectors.toCollection(ArrayList::new));
        ArrayList<Column> modelColumnList = Stream.of(modelTable.getColumns()).collect(Collectors.toCollection(ArrayList::new));
        ArrayList<Column> resultColumnList = new ArrayList<>();

        // Example: database columns ID, NAME, CODE and desired columns code, id, new_col. ID takes
        // id, NAME finds nothing, CODE takes code, and new_col stays, giving id, code, new_col.
        for (Column mc : modelColumnList) {
            Column findColumn = findColumn(desireColumnList, mc);
            if (findColumn != null) {
                desireColumnList.remove(findColumn);
                resultColumnList.add(findColumn);
            }
        }

        // Columns not in the database are appended in their mapping order after the existing ones.
        resultColumnList.addAll(desireColumnList);

        table.removeAllColumns();
        table.addColumns(resultColumnList);
    }

    /**
     * Метод для добавления колонок из составного ключа
     * 
     * @param hibernateClass описание таблицы в формате java
     * @param table          формируемая таблица в формате DBI
     */
    private void addCompositeKeyColumns(HibernateClass hibernateClass, Table table, Database currentModel) {
        // Classes without a composite id add nothing here.
        if (hibernateClass.getCompositeId() == null) {
            return;
        }

        hibernateClass.getCompositeId().getKeyColumnElements()
                .forEach(keyPropertyColumn -> addHbmColumn(hibernateClass, keyPropertyColumn, table, currentModel));
    }

    /**
     * Формирование поля
     * 
     * @param hibernateClass  hbm-класс с обычной моделью
     * @param hibernateColumn hbm-столбец
     * @param table           создаваемая таблица
     * @param currentModel    текущая модель БД
     */
    private void addHbmColumn(HibernateClass hibernateClass, ColumnElement hibernateColumn, Table table, Database currentModel) {
        try {
            // добавляем столбец
            hibernateColumn.setInfoForDeploy(new StorageDeployInfoForColumn(hibernateClass, currentModel, tables, resolvedMappings, c2oDeplyer.getDataViewC2O(), isGenDateTimeJava(), isIdentifiersWithoutPrecision(), validateConstraints, this));
            // Each column builds itself from the deploy info set just before, which carries the
            // current model, the tables built so far, resolvedMappings and the generation flags.
            hibernateColumn.addColumn(table);
        } catch (RuntimeException e) {
            // A failing column is recorded against its table and the table is still built without
            // it, so one bad column does not stop the run.
            String message = String.format(Messages.getString("ColumnNotAddedToTable"), table.getName(), e.getMessage());
            deploymentLogger.error(message);
            errors.add(new DBIElementException(message, table.getName()));
        }
    }

    /**
     * Устанавливаем генерацию java дат выполения
     *
     * @param isGenDateTimeJava признак
     */
    @Override
    public void setGenDateTimeJava(boolean isGenDateTimeJava) {
        this.isGenDateTimeJava = isGenDateTimeJava;
    }

    /**
     * Признак генерации java дат выполения
     */
    public boolean isGenDateTimeJava() {
        return isGenDateTimeJava;
    }

    /**
     * Устанавливаем создание идентифицирующих полей без указания точности
     * 
     * @param identifiersWithoutPrecision признак
     */    
    public void setIdentifiersWithoutPrecision(boolean identifiersWithoutPrecision) {
        this.identifiersWithoutPrecision = identifiersWithoutPrecision;
    }

    /**
     * Признак создания идентифицирующих полей без указания точности
     */
    public boolean isIdentifiersWithoutPrecision() {
        return identifiersWithoutPrecision;
    }

    /**
     * Used in prepareConnection, so it must be set before run to take effect.
     */
    public void setSkipExistsUserIndexConstraints(boolean skipExistsUserIndexConstraints) {
        this.skipExistsUserIndexConstraints = skipExistsUserIndexConstraints;
    }

    /**
     * Данные из pck файла
     */
    public Map<String, PckObject> getInfoFromPck() {
        return infoFromPck;
    }

    protected void readPckFileBase(String filePath) {
        // A null or empty path is ignored, leaving infoFromPck unchanged.
        if (Strings.isNullOrEmpty(filePath)) {
            return;
        }
        File file = new File(filePath);
        // A missing file throws at once instead of being recorded in errors.
        if (!file.exists())
            throw new DbiRuntimeException("Файл " + filePath + " не существует.");

        ParsePckFile pck = new ParsePckFile(file);
        // Entries are merged into the shared map, so reading several files adds up, and a later
        // file replaces objects with the same key.
        infoFromPck.putAll(pck.parsePck());
    }

    private void correctInfoFromPck() {
        addStateIdToParent();
    }

    /**
     * Для Z# таблицы с признаком "нужен state_id" поднимаемся к корневому родителю и,
     * если он есть в pck, отмечаем у него наличие переходов по состояниям.
     */
    private void addStateIdToParent() {
        for (Map.Entry<String, PckObject> entry : infoFromPck.entrySet()) {
            if (entry.getValue().isNeedStateId()) {
                // The pck key is looked up as a table named "Z#" plus that key, so this needs
                // mappingsOneLevel from prepareMappings. For example, key "ABC" looks up "Z#ABC"
                // and is skipped when there is no such table.
                HibernateClass hc = mappingsOneLevel.get("Z#" + entry.getKey());
                if (null == hc) {
                    continue;
                }
                // Walks up the parent chain to the top-level class, so only the root of the
                // hierarchy is flagged.
                while (null != hc.getParentClass()) {
                    hc = hc.getParentClass();
                }
                // The root's class id is used as a pck key; nothing is flagged when that id is
                // null or has no pck entry.
                if (null != hc.getClassId() && infoFromPck.containsKey(hc.getClassId())) {
                    infoFromPck.get(hc.getClassId()).setHaveWorkflowStateTrans(true);
                }
            }
        }
    }

    protected ConnectType getConnectionType() {
        return connectionType;
    }

    protected String getMessageAlterModelError(Exception e) {
        // Apply mode chooses between the SQL error message and the DDL generation error message;
        // both get the connection type and the exception text.
        return String.format(Messages.getString(this.applyMode.isApply() ? "AlterModelSqlError" : "GetDdlError"), connectionType.toString(), e.getMessage());
    }

    /**
     * Passed to the platform in prepareConnection as the change classes to use.
     */
    protected abstract List<String> getChangesClasses();

    protected abstract List<String> getIgnoredChangesClasses();

    protected abstract void fillChanges();

    public abstract void initFileWorker(String pathJarFile, boolean check);

    protected List<ScriptsDeployer.ScriptsGroups> getBackupScriptsGroups() {
        // Defaults to no backup groups.
        return new ArrayList<>();
    }

    protected List<ScriptsDeployer.ScriptsGroups> getGeneratedScriptsGroups() {
        // Every group except those in notDeployGroups, in enum declaration order.
        List<ScriptsDeployer.ScriptsGroups> scriptsGroups = Stream.of(ScriptsDeployer.ScriptsGroups.values()).collect(Collectors.toList());
        scriptsGroups.removeAll(notDeployGroups);
        return scriptsGroups;
    }

    /**
     * Called only outside temp-only mode, after deployModel returns.
     */
    protected abstract void afterDeployModel(Database currentModel, Database desiredModel, List<DBIElementException> errors);

    /**
     * Called first in startRun, before applyMode is used anywhere else in the run.
     */
    protected abstract void setCommandMode();

    public Map<String, HibernateClass> getFullModelTables() {
        // The full model is loaded at most once per run: in external model mode startRun already
        // filled it, and cleanAll empties it at the next run.
        if ((externalModelFileWorker != null) && (fullModelTBPs.isEmpty())) {
            externalModelFileWorker.init();
            externalModelFileWorker.getAllTBPs().values().forEach(this::fillFullModelRecursive);
        }

        return fullModelTBPs;
    }

    private void fillFullModelRecursive(HibernateClass mapClass) {
        // Keyed by class name, unlike mappingsOneLevel, and child classes are included
        // depth-first.
        fullModelTBPs.put(mapClass.getName(), mapClass);
        mapClass.getChildClasses().forEach(this::fillFullModelRecursive);
    }

    private void executeScripts(boolean initConnection) throws DbiRuntimeException {
        // A connection is created only when the caller asks for it; otherwise the existing
        // destDataSource is used.
        if (initConnection) {
            prepareConnection();
        }
        // The scripts come from the same archive worker that was used for the mappings.
        ExecuteScriptDeployer scriptDeployer = new ExecuteScriptDeployer(fileWorker, destDataSource, connectionType);
        try {
            scriptDeployer.execute();
        } catch (DbiRuntimeException e) {
            // A script execution failure is recorded as one general error in errors instead of
            // being thrown.
            this.deploymentLogger.debug(e.getMessage());
            this.errors.add(new DBIElementException(getMessageAlterModelError(e), ""));
        }
    }

}
