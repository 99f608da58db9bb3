/*
 * Builds the SQL scripts for one deployment from the deployer's collected model changes and from
 * several specialised generators, writes them as files grouped by ScriptsGroups into a working
 * folder or a backup folder, and then writes a psql caller script that may also be run against the
 * destination database. run() fixes the order: construct, deployer.fillChanges(), generate(),
 * apply(). generate() clears the output folders, fillContents() fills the scripts map,
 * saveFilesInDir() turns that map into files and records their paths in appliedFiles or
 * backupFiles, and writeSkipedObjects() appends skipped indexes and check constraints. apply()
 * writes the caller file from those path lists and, in apply mode, executes the appliedFiles in
 * the order they were recorded.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.ddlutils.DBITbpException;
import org.apache.ddlutils.PlatformUtils;
import org.apache.ddlutils.alteration.AddCheckConstraintChange;
import org.apache.ddlutils.alteration.AddColumnChange;
import org.apache.ddlutils.alteration.AddForeignKeyChange;
import org.apache.ddlutils.alteration.AddIndexChange;
import org.apache.ddlutils.alteration.AddPrimaryKeyChange;
import org.apache.ddlutils.alteration.AddTableChange;
import org.apache.ddlutils.alteration.AddViewDdlChange;
import org.apache.ddlutils.alteration.ColumnDefinitionChange;
import org.apache.ddlutils.alteration.CreateTablePartitionsChange;
import org.apache.ddlutils.alteration.ModelChange;
import org.apache.ddlutils.alteration.PostponedAddIndexChange;
import org.apache.ddlutils.alteration.PostponedColumnChange;
import org.apache.ddlutils.alteration.RemoveCheckConstraintChangeBase;
import org.apache.ddlutils.alteration.RemoveForeignKeyChange;
import org.apache.ddlutils.alteration.RemoveIndexChange;
import org.apache.ddlutils.alteration.RemovePrimaryKeyChange;
import org.apache.ddlutils.alteration.RemoveViewDdlChange;
import org.apache.ddlutils.alteration.SkippedCheckConstraintChange;
import org.apache.ddlutils.alteration.SkippedIndexChange;
import org.apache.ddlutils.alteration.trigger.add.AddLogTriggerDdlChange;
import org.apache.ddlutils.alteration.trigger.remove.RemoveLogTriggerDdlChange;
import org.apache.ddlutils.alteration.trigger.update.UpdateLogTriggerDdlChange;
import org.apache.ddlutils.model.CloneHelper;
import org.apache.ddlutils.model.Database;
import org.apache.logging.log4j.util.Strings;
import org.postgresql.ds.PGSimpleDataSource;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.audit.AuditScriptsGenerator;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.mt.MtScriptsGenerator;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.postponed.action.PostponedActionRunner;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.static_object.StaticObjectScriptsGenerator;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.ConnectType;
import ru.fentetec.platform.dbi.deployment.without.ide.view.targetsql.ViewOrderCalculator;

/**
 * Holds per-run state: the output paths, the generated scripts per group and the written file
 * paths. One instance serves one deployment through run().
 */
public class ScriptsDeployer {

    /**
     * Name of the subfolder created under both the working folder and the backup folder. Every
     * group folder and every caller file sits beneath it.
     */
    public static final String MAIN_DIR = "ddl_scripts";

    private static final String TABLE_DIR = "tables";
    public static final String VIEW_DIR = "views";
    private static final String INDEX_DIR = "indexes";
    private static final String CONSTRAINT_DIR = "constraints";
    private static final String TRIGGERS_DIR = "triggers";
    private static final String TYPE_DIR = "types";
    private static final String DML_DIR = "dml";
    private static final String MT_DIR = "mt";
    private static final String STATIC_OBJECTS_DIR = "static_objects";

    /**
     * Name of the file in the working ddl folder that receives the SQL for skipped indexes and
     * check constraints. This file is never listed in a caller and never executed.
     */
    private static final String SKIPPED = "skipped.pck";

    private static final String POSTPONED_ACTIONS = "postponed_actions";
    private static final String AUD_DIR = "audit";

    /**
     * Root working folder. It is the deployer's folder, or a fresh temporary folder when none was
     * given.
     */
    private final String directoryName;

    protected final String ddlDirectoryName;

    /**
     * Schema of a PGSimpleDataSource, or null for any other data source. When it is not null, each
     * script file starts with a SET SEARCH_PATH line for it.
     */
    private final String currentSchema;

    /**
     * May be null. Groups marked for backup then get no file at all, and backupDdlDirectoryName is
     * only used once such a file has been recorded.
     */
    protected final String backupDirectoryName;
    protected final String backupDdlDirectoryName;

    protected final AbstractBaseDbiDeployer deployer;

    /**
     * Each constant names a folder, a file name and the change types it takes from
     * deployer.changes. Declaration order is the order in which files are written, listed in
     * alter_model.sql and executed. For example, foreign keys are dropped before primary keys, and
     * tables are created before their constraints and indexes.
     */
    enum ScriptsGroups {
        C20_DROP_VIEW(VIEW_DIR, "drop_views_c2o.sql"),
        DROP_CONSTRAINTS_FK(CONSTRAINT_DIR, "drop_constraints_fk.sql", List.of(RemoveForeignKeyChange.class)),
        DROP_INDEXES(INDEX_DIR, "drop_indexes.sql", List.of(RemoveIndexChange.class)),
        DROP_CONSTRAINTS(CONSTRAINT_DIR, "drop_constraints.sql", List.of(RemoveCheckConstraintChangeBase.class)),
        DROP_CONSTRAINTS_PK(CONSTRAINT_DIR, "drop_constraints_pk.sql", List.of(RemovePrimaryKeyChange.class)),
        DROP_SQL_VIEWS(VIEW_DIR, "drop_views_target_sql.sql", List.of(RemoveViewDdlChange.class)),
        DROP_TRIGGER_MAP(TRIGGERS_DIR, "drop_triggers_map.sql"),
        DROP_TRIGGERS_LOG(TRIGGERS_DIR, "drop_triggers_log.sql", List.of(RemoveLogTriggerDdlChange.class)),
        DROP_TRIGGERS_UPD(TRIGGERS_DIR, "drop_triggers_upd.sql"),
        ALL_TABLES(TABLE_DIR, "create_tables_tbp.sql", List.of(AddTableChange.class, AddColumnChange.class, ColumnDefinitionChange.class)),
        CREATE_CONSTRAINTS_PK(CONSTRAINT_DIR, "create_constraints_pk.sql", List.of(AddPrimaryKeyChange.class)),
        CREATE_INDEXES(INDEX_DIR, "create_indexes.sql", List.of(AddIndexChange.class)),
        CREATE_CONSTRAINTS_FK(CONSTRAINT_DIR,"create_constraints_fk.sql", List.of(AddForeignKeyChange.class)),
        CREATE_CONSTRAINTS(CONSTRAINT_DIR, "create_constraints.sql", List.of(AddCheckConstraintChange.class)),
        ARC_TABLES(TABLE_DIR, "create_tables_archive.sql"),
        CREATE_INDEXES_ARC(INDEX_DIR, "create_indexes_archive.sql"),
        TYPE(TYPE_DIR, "drop_create_type_nested_tables.sql"),
        CREATE_TRIGGER_MAP(TRIGGERS_DIR, "create_triggers_map.sql"),
        CREATE_TRIGGERS_LOG(TRIGGERS_DIR, "create_triggers_log.sql", List.of(AddLogTriggerDdlChange.class, UpdateLogTriggerDdlChange.class)),
        TRIGGERS_DEL(TRIGGERS_DIR, "drop_create_triggers_del.sql"),
        CREATE_TRIGGERS_UPD(TRIGGERS_DIR, "create_triggers_upd.sql"),
        C20_CREATE_VIEW(VIEW_DIR, "create_views_c2o.sql"),
        CREATE_SQL_VIEWS(VIEW_DIR, "create_views_target_sql.sql", List.of(AddViewDdlChange.class)),
        DROP_TEMP_TABLE(TABLE_DIR, "drop_temp_table.sql"),
        RUN_POSTPONED_ACTION(POSTPONED_ACTIONS, "run_postponed_action.sql"),
        CREATE_COLUMN_POSTPONED(POSTPONED_ACTIONS, "create_column_postponed.sql", List.of(PostponedColumnChange.class)),
        CREATE_INDEX_POSTPONED(POSTPONED_ACTIONS, "create_index_postponed.sql", List.of(PostponedAddIndexChange.class)),
        CREATE_TABLE_PARTITION(TABLE_DIR, "create_table_partition.sql", List.of(CreateTablePartitionsChange.class)),
        FILL_MAP_COLUMNS(DML_DIR, "fill_map_columns.sql"),
        FILL_MAP_COLUMNS_POSTPONED(POSTPONED_ACTIONS, "fill_map_columns_postponed.sql"),
        FILL_CLASS_ID_COLUMNS(DML_DIR, "fill_class_id_columns.sql"),
        CREATE_AUDIT_PARTITIONS(AUD_DIR, "create_audit_partitions.sql"),
        CREATE_STATIC_OBJECTS(STATIC_OBJECTS_DIR, "create_static_objects.sql"),
        REMOVE_STATIC_OBJECTS(STATIC_OBJECTS_DIR, "remove_static_objects.sql"),
        MT_CREATE_TABLE_REPLICATION(MT_DIR, "create_mt_table_replication.sql"),
        MT_CREATE_FUNCTION_LOG(MT_DIR, "create_mt_function_log.sql"),
        MT_CREATE_TRIGGER(MT_DIR, "create_mt_trigger.sql"),
        MT_UNINSTALL(MT_DIR, "mt_objects_uninstall.sql");

        /**
         * Groups for which isApplyDB reports false when the connection type is Oracle.
         */
        private static final List<ScriptsGroups> NOT_APPLY_DB_ORACLE_GROUPS = Arrays.asList(
                C20_DROP_VIEW,
                C20_CREATE_VIEW,
                DROP_TRIGGERS_LOG,
                CREATE_TRIGGERS_LOG,
                DROP_TRIGGER_MAP,
                CREATE_TRIGGER_MAP,
                DROP_TEMP_TABLE,
                ARC_TABLES,
                TYPE,
                CREATE_AUDIT_PARTITIONS
        );

        /**
         * Groups built this way have no change types. Each of them has its own case in
         * fillContents, so none of them reaches the default branch.
         */
        private ScriptsGroups(String folderName, String fileName) {
            this(folderName, fileName, List.of());
        }

        ScriptsGroups(String folderName, String fileName, List<Class<? extends ModelChange>> changeTypes) {
            this.folderName = folderName;
            this.fileName = fileName == null ? "" : fileName;
            this.changeTypes = changeTypes;
        }

        /**
         * True for every non-Oracle connection. For Oracle it is true only when the group is not
         * in NOT_APPLY_DB_ORACLE_GROUPS.
         */
        boolean isApplyDB(AbstractBaseDbiDeployer deployer) {
            return !ConnectType.isOracle(deployer.getConnectionType())
                    || (ConnectType.isOracle(deployer.getConnectionType()) && !NOT_APPLY_DB_ORACLE_GROUPS.contains(this));
        }

        /**
         * A backup group has its file written under the backup folder. The file is listed only in
         * the backup caller and is not executed.
         */
        boolean isBackup(AbstractBaseDbiDeployer deployer) {
            return deployer.getBackupScriptsGroups().contains(this);
        }

        /**
         * Groups for which this is false get no entry in scripts. getFileContent then returns null
         * for them, so saveFilesInDir writes nothing.
         */
        boolean needGenerateScript(AbstractBaseDbiDeployer deployer) {
            return deployer.getGeneratedScriptsGroups().contains(this)
                    || this.isBackup(deployer);
        }

        private final String folderName;
        private final String fileName;
        private final List<Class<? extends ModelChange>> changeTypes;
    }

    /**
     * Keyed by group. Each key is put at most once per fillContents run, because each enum value
     * is visited once.
     */
    Map<ScriptsGroups, Collection<String>> scripts = new LinkedHashMap<>();
    /**
     * Clone of the current model with the new tables and columns applied to it. It is handed to
     * the c2o view generator and the static object generator. It is null when
     * checkByDbModelAfterDeploy is off.
     */
    private final Database dbModelWithNewTablesAndColumns;

    /**
     * Paths of written non-backup files in write order. They are both listed in the caller and
     * executed by executeInDB.
     */
    private List<String> appliedFiles = new LinkedList<>();
    private List<String> backupFiles = new LinkedList<>();

    /**
     * The constructor comes first because it may create the temp folder and clone the model.
     * fillChanges must finish before generate, since fillContents and getSqlByTypes read
     * deployer.changes.
     */
    public static void run(AbstractBaseDbiDeployer deployer) {
        ScriptsDeployer instance = new ScriptsDeployer(deployer);
        deployer.fillChanges();
        instance.generate();
        instance.apply();
    }

    protected ScriptsDeployer(AbstractBaseDbiDeployer deployer) {
        // Assigned before directoryName because createTempDirectoryName logs through
        // deployer.deploymentLogger.
        this.deployer = deployer;

        this.directoryName = deployer.folder == null ? createTempDirectoryName() : deployer.folder;
        this.ddlDirectoryName = directoryName + File.separator + MAIN_DIR;
        if (deployer.destDataSource instanceof PGSimpleDataSource) {
            currentSchema = ((PGSimpleDataSource)deployer.destDataSource).getCurrentSchema();
        } else {
            currentSchema = null;
        }
        this.backupDirectoryName = deployer.backupFolder;
        this.backupDdlDirectoryName =  backupDirectoryName + File.separator + MAIN_DIR;

        // The clone is only built when checking by the model after deploy is enabled. Otherwise
        // applyChangesInDbModel skips its work.
        dbModelWithNewTablesAndColumns = deployer.checkByDbModelAfterDeploy ? createDbModelWithNewTableAndColumn() : null;
    }

    /**
     * applyChangesInDbModel adds tables and columns to this clone and not to
     * deployer.currentModel. getSqlByTypes keeps using deployer.currentModel as its base model.
     */
    Database createDbModelWithNewTableAndColumn(){
        deployer.deploymentLogger.debug(String.format(Messages.getString("CreateDbModelAfterDeploy"), deployer.getConnectionType().toString()));
        return new CloneHelper().clone(deployer.currentModel);
    }

    /**
     * Clearing first matters because createOrAddPckFile appends to an existing skipped.pck, and
     * stale group files would otherwise stay beside the new ones. The backup folder is only
     * cleared when one was given.
     */
    protected void generate() {
        clearDirectory(ddlDirectoryName);
        if (backupDirectoryName != null) {
            clearDirectory(backupDdlDirectoryName);
        }

        // Генерируем скрипты
        fillContents();
        //Сохранем созданные скрипты в файлы
        saveFilesInDir();
        //Пишем пропущенные индексы и констрэинты, если есть
        writeSkipedObjects();
    }

    /**
     * Deletes the whole tree including the folder itself. A missing path is a no-op, and any
     * IOException is rethrown as DbiRuntimeException.
     */
    public static void clearDirectory(String ddlDirectoryName) {
        Path directory = Paths.get(ddlDirectoryName);
        if (!directory.toFile().exists()) {
            return;
        }
        try {
            Files.walkFileTree(directory, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // Files are removed as they are visited, so each folder is already empty by
                    // the time its postVisitDirectory runs.
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    // Called after all entries of the folder are handled, which lets Files.delete
                    // succeed on the now-empty folder.
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException err) {
            throw new DbiRuntimeException(err);
        }
    }

    /**
     * Применяет созданные скрипты после генерации
     */
    protected void apply() {
        // The caller files are written in both modes. Only apply mode also runs the scripts
        // against the database.
        if (deployer.applyMode.isApply()) {
            saveCaller();
            executeInDB();
        } else {
            saveCaller();
        }
    }

    /**
     * Reads every file before opening a connection, so a read failure aborts before any SQL runs.
     * All files then share one connection in appliedFiles order. Errors returned by evaluateBatch
     * are collected in deployer.errors instead of thrown, so later files still run. An
     * SQLException from opening or closing the connection is rethrown wrapped.
     */
    private void executeInDB() {
        Map<String, String> fileContenets = new LinkedHashMap<>();
        appliedFiles.forEach(fileName -> {
            try {
                fileContenets.put(fileName, Files.readString(Paths.get(fileName)));
            } catch (IOException e) {
                throw new DbiRuntimeException(e);
            }
        });

        deployer.deploymentLogger.debug(String.format(Messages.getString("AlterModelSqlInfo"), deployer.getConnectionType().toString()));
        deployer.deploymentLogger.debug(appliedFiles.toString());
        try (Connection connection = deployer.destDataSource.getConnection()) {
            fileContenets.forEach((fileName, fileContent) -> {
                File f = new File(fileName);
                // некоторых файлов может и не быть
                if (f.exists()) {
                    deployer.errors.addAll(PlatformUtils.evaluateBatch(connection, deployer.destPlatform, fileContent));
                }
            });
        } catch (SQLException e) {
            throw new DbiRuntimeException(e);
        }
    }

    /**
     * Writes a separate alter_model.sql for the working folder and for the backup folder, and only
     * when that list is non-empty.
     */
    private void saveCaller() {
        if (!appliedFiles.isEmpty()) {
            String filePathString = this.ddlDirectoryName + File.separator;
            generateCaller(filePathString, appliedFiles);
        }
        if (!backupFiles.isEmpty()) {
            String filePathString = this.backupDdlDirectoryName + File.separator;
            generateCaller(filePathString, backupFiles);
        }
    }

    /**
     * Writes alter_model.sql into the given folder with one psql \ir include per file, replacing
     * any earlier file of that name. Example: with prefix "/tmp/x/ddl_scripts/" the file
     * "/tmp/x/ddl_scripts/tables/create_tables_tbp.sql" becomes "\ir
     * ./tables/create_tables_tbp.sql".
     */
    private void generateCaller(String filePathString, List<String> files){
        try (PrintWriter writer = new PrintWriter(filePathString + "alter_model.sql", "UTF-8");) {
            files.forEach(fileName -> {
                // The prefix is stripped while it still has native separators. Only then are
                // separators changed to "/", so on Windows the include path is relative with
                // forward slashes.
                String relativeFilePath = "\\ir " + fileName.replace(filePathString, "./").replace(File.separator, "/");
                writer.println(relativeFilePath);
            });
        } catch (IOException e) {
            throw new DbiRuntimeException(e);
        }
    }

    /**
     * Creates at most one level each for the parent and then for the child, using
     * Files.createDirectory. The parent of ddlDirectoryName must therefore already exist. A plain
     * file at either path makes createDirectory throw, and the error is rethrown wrapped.
     */
    public static void createDirectories(String ddlDirectoryPath, String ddlDirectoryName) {
        try {
            File parentDirectoryPath = Paths.get(ddlDirectoryName).toFile();
            if (!parentDirectoryPath.exists() || !parentDirectoryPath.isDirectory()) {
                Files.createDirectory(Paths.get(ddlDirectoryName));
            }

            File directoryPath = Paths.get(ddlDirectoryPath).toFile();
            if (!directoryPath.exists() || !directoryPath.isDirectory()) {
                Files.createDirectory(Paths.get(ddlDirectoryPath));
            }
        } catch (IOException err) {
            throw new DbiRuntimeException(err);
        }
    }

    /**
     * Goes through groups in enum order, so the appliedFiles and backupFiles lists follow
     * declaration order. Only groups with at least one non-blank script get a file and a path
     * entry. A non-empty group with only blank scripts is just logged as empty.
     */
    public void saveFilesInDir() {
        for (ScriptsGroups scriptsGroup : ScriptsGroups.values()) {
            String directoryPath = getDirectoryName(scriptsGroup) + File.separator + scriptsGroup.folderName;
            Collection<String> fileContent = getFileContent(scriptsGroup);
            // Если папку для бекапа не передали, а группа идет в бекап - ничего не делаем
            if (scriptsGroup.isBackup(deployer) && backupDirectoryName == null) {
                // Обрабатываем скрипты только из директории по умолчанию
                continue;
            }

            if (fileContent != null && !fileContent.isEmpty()) {
                String filePath = directoryPath + File.separator + scriptsGroup.fileName;
                // Groups built by getSqlByTypes hold a single string, which is "" when no change
                // matched. Such a group lands in the empty branch.
                boolean hasDdl = fileContent.stream().filter(str -> !str.trim().isEmpty()).count() > 0;
                if (hasDdl) {
                    createDirectories(directoryPath, getDirectoryName(scriptsGroup));
                    saveFile(filePath, fileContent);
                    addAppliedFile(scriptsGroup, filePath);
                    deployer.deploymentLogger.info(filePath);
                } else {
                    deployer.deploymentLogger.info(filePath + " is empty");
                }
            }
        }
    }

    /**
     * Backup groups go under backupDdlDirectoryName. All other groups go under ddlDirectoryName.
     */
    private String getDirectoryName(ScriptsGroups scriptsGroup) {
        if (scriptsGroup.isBackup(deployer)) {
            return backupDdlDirectoryName;
        } else {
            return ddlDirectoryName;
        }
    }

    private Collection<String> getFileContent(ScriptsGroups scriptsGroup) {
        return scripts.get(scriptsGroup);
    }

    private void addAppliedFile(ScriptsGroups scriptsGroup, String filePath) {
        if (scriptsGroup.isBackup(deployer)) {
            backupFiles.add(filePath);
        } else {
            // Файлы из бекапной папки не накатываем
            appliedFiles.add(filePath);
        }
    }

    /**
     * Indexes and check constraints are turned into SQL separately. Each non-blank result is
     * appended to skipped.pck.
     */
    protected void writeSkipedObjects() {
        writeSkipedInfo(List.of(getSqlByTypes(List.of(SkippedIndexChange.class))));
        writeSkipedInfo(List.of(getSqlByTypes(List.of(SkippedCheckConstraintChange.class))));
    }

    /**
     * Writes UTF-8 and overwrites any existing file. The search path line comes before all
     * scripts, so every statement runs in currentSchema.
     */
    private void saveFile(String fileName, Collection<String> content) {
        try (PrintWriter writer = new PrintWriter(fileName, "UTF-8")) {
            if (currentSchema != null) {
                writer.println("SET SEARCH_PATH TO " + currentSchema + ";");
                writer.println();
            }
            for (String script : content) {
                writer.println(script);
                // печатаем еще пустую строку, чтобы хоть как-то можно было отделять один запрос от другого
                writer.println();
            }
        } catch (IOException e) {
            throw new DbiRuntimeException(e);
        }
    }

    /**
     * The view order is computed from deployer.changes first. The clone is updated before
     * StaticObjectScriptsGenerator is built, because that generator receives the clone. Groups
     * with their own generator are handled by explicit cases, and the rest turn their change types
     * into SQL through the default branch.
     */
    protected void fillContents() {
        ViewOrderCalculator viewOrder = new ViewOrderCalculator(deployer.changes);
        applyChangesInDbModel();
        StaticObjectScriptsGenerator staticObjectScriptsGenerator = new StaticObjectScriptsGenerator(deployer.staticObjectDeployer, dbModelWithNewTablesAndColumns);
        for (ScriptsGroups scriptsGroup : ScriptsGroups.values()) {
            if (!scriptsGroup.needGenerateScript(deployer)) {
                continue;
            }
            switch (scriptsGroup) {
                case C20_DROP_VIEW -> {
                    // The false flag yields the drop scripts. The same call with true yields the
                    // create scripts for C20_CREATE_VIEW.
                    addScript(scriptsGroup, deployer.c2oDeplyer.getViewDdlScripts(false, dbModelWithNewTablesAndColumns, deployer.destDataSource));
                }
                case ARC_TABLES -> {
                    addScript(scriptsGroup, deployer.arcDeployer.getTableDdlScripts(deployer.tables, deployer.errors));
                }
                case CREATE_INDEXES_ARC -> {
                    addScript(scriptsGroup, deployer.arcDeployer.getIndexTableDdlScripts(deployer.tables, deployer.errors));
                }
                case DROP_TRIGGERS_UPD -> {
                    addScript(scriptsGroup, deployer.arcDeployer.getTriggerDropDdlScripts());
                }
                case CREATE_TRIGGERS_UPD -> {
                    addScript(scriptsGroup, deployer.arcDeployer.getTriggerCreateDdlScripts());
                }
                case TYPE -> {
                    addScript(scriptsGroup, deployer.nstdDeployer.getNestedTableDdlScripts(deployer.destPlatform, deployer.errors, deployer.isGenDateTimeJava(), deployer.isIdentifiersWithoutPrecision()));
                }
                case C20_CREATE_VIEW -> {
                    addScript(scriptsGroup, deployer.c2oDeplyer.getViewDdlScripts(true, dbModelWithNewTablesAndColumns, deployer.destDataSource));
                }
                case TRIGGERS_DEL -> {
                    addScript(scriptsGroup, deployer.delTriggerDeployer.getTriggerDdlScripts());
                }
                case DROP_TRIGGER_MAP -> {
                    addScript(scriptsGroup, deployer.mapGenerator.getTriggerDropDdlScripts());
                }
                case CREATE_TRIGGER_MAP -> {
                    addScript(scriptsGroup, deployer.mapGenerator.getTriggerCreateDdlScripts());
                }
                case DROP_TEMP_TABLE -> {
                    addScript(scriptsGroup, getDropTempTableDdls());
                }
                case DROP_SQL_VIEWS -> {
                    addScript(scriptsGroup, viewOrder.getSortedRemoveViewDDL());
                }
                case CREATE_SQL_VIEWS -> {
                    addScript(scriptsGroup, viewOrder.getSortedAddViewDDL());
                }
                case FILL_MAP_COLUMNS -> {
                    // getNewColumnsQuals lets the map-column generator see which columns this
                    // deployment adds.
                    addScript(scriptsGroup, deployer.mapGenerator.getFillMapColumnScripts(deployer.applyMode, getNewColumnsQuals()));
                }
                case FILL_MAP_COLUMNS_POSTPONED -> {
                    addScript(scriptsGroup, deployer.mapGenerator.getPostponedDeployFillMapColumnScripts(deployer.applyMode, getNewColumnsQuals()));
                }
                case FILL_CLASS_ID_COLUMNS -> {
                    addScript(scriptsGroup, getFillClassIdCollumnsScript());
                }
                case RUN_POSTPONED_ACTION -> {
                    addScript(scriptsGroup, PostponedActionRunner.getSqlScript(deployer.changes));
                }
                case CREATE_AUDIT_PARTITIONS -> {
                    addScript(scriptsGroup, AuditScriptsGenerator.detDdlcreatePartsAud(deployer.destDataSource));
                }
                case CREATE_STATIC_OBJECTS -> {
                    addScript(scriptsGroup, staticObjectScriptsGenerator.generateCreate());
                }
                case REMOVE_STATIC_OBJECTS -> {
                    addScript(scriptsGroup, staticObjectScriptsGenerator.generateRemove());
                }
                case MT_CREATE_TABLE_REPLICATION -> {
                    addScript(scriptsGroup, List.of(MtScriptsGenerator.getCreateTableReplication()));
                }
                case MT_CREATE_FUNCTION_LOG -> {
                    addScript(scriptsGroup, List.of(MtScriptsGenerator.getCreateFunctionLogMt()));
                }
                case MT_CREATE_TRIGGER -> {
                    addScript(scriptsGroup, MtScriptsGenerator.getScriptCreateTriggers(deployer.destDataSource, deployer.mappingsOneLevel));
                }
                case MT_UNINSTALL -> {
                    addScript(scriptsGroup, MtScriptsGenerator.getScriptUninstall(deployer.destDataSource));
                }
                // Every group that reaches this branch has a non-empty changeTypes list. All of
                // the change SQL is joined into one string, which is wrapped as a single-entry
                // list.
                default -> {
                    addScript(scriptsGroup, List.of(getSqlByTypes(scriptsGroup.changeTypes)));
                }
            }
        }
    }

    /**
     * Only AddTableChange and AddColumnChange are applied to the clone. Every other change type is
     * ignored here.
     */
    private void applyChangesInDbModel() {
        if (dbModelWithNewTablesAndColumns != null) {
            deployer.changes.forEach(change -> {
                if (change instanceof AddTableChange || change instanceof AddColumnChange) {
                    change.apply(dbModelWithNewTablesAndColumns, false);
                }
            });
        }
    }

    /**
     * Replaces any earlier content for the group.
     */
    private void addScript(ScriptsGroups scriptsGroup, Collection<String> content) {
        this.scripts.put(scriptsGroup, content);
    }

    /**
     * Builds keys of the form "classId:columnName", for example "42:AMOUNT" for column AMOUNT with
     * class id 42. The HashSet collapses duplicates.
     */
    private HashSet<String> getNewColumnsQuals() {
        return getAddColumnChange()
                .map(AddColumnChange::getColumn)
                .map(column -> String.format("%s:%s", column.getClassId(), column.getName()))
                .collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Returns a fresh stream on each call, so it can be used by both getNewColumnsQuals and
     * getFillClassIdCollumnsScript.
     */
    private Stream<AddColumnChange> getAddColumnChange() {
        return deployer.changes.stream()
                .filter(AddColumnChange.class::isInstance)
                .map(AddColumnChange.class::cast);
    }

    /**
     * Walks the types in list order and keeps every change that is an instance of the type,
     * including subclasses. For ALL_TABLES the result is the SQL of all AddTableChange, then
     * AddColumnChange, then ColumnDefinitionChange, joined into one string. An empty list or no
     * matches gives "".
     */
    private String getSqlByTypes(List<Class<? extends ModelChange>> changeTypes) {
        StringBuilder result = new StringBuilder();
        for (Class<? extends  ModelChange> type : changeTypes) {
            List<ModelChange> changes;
            // Sorting by natural order is only attempted when the change class implements
            // Comparable, because Stream.sorted would otherwise throw ClassCastException.
            if (Comparable.class.isAssignableFrom(type)) {
                changes = deployer.changes.stream().filter(type::isInstance)
                        .map(type::cast)
                        .sorted()
                        .collect(Collectors.toList());
            } else {
                changes = deployer.changes.stream().filter(type::isInstance)
                        .map(type::cast)
                        .collect(Collectors.toList());
            }
            // The SQL is built against deployer.currentModel and not against the clone.
            String sql = PlatformUtils.getSqlForChanges(deployer.destPlatform, deployer.currentModel, changes);
            if (Strings.isNotEmpty(sql)) {
                result.append(sql);
            }
        }
        return result.toString();
    }

    /**
     * For each temp-table mapping whose table exists in the current model, checks whether it holds
     * any row. An empty table gets a drop statement. A table with data, or one that fails the
     * query, gets an error in deployer.errors and no drop. Each table opens its own connection.
     */
    private List<String> getDropTempTableDdls() {
        List<String> dropDdls = new LinkedList<>();
        final String sqlExistsData = "SELECT EXISTS (SELECT 1 FROM %s)";
        deployer.tempTableMappings.forEach((k, v) -> {
            String tableName = v.getTable();
            // Если таблицы нет в модели - нам не нужно проверять на пустоту
            if (deployer.currentModel.findTable(tableName.replaceAll("(^\")|(\"$)", ""), true) == null) {
                return;
            }
            try (Connection connection = deployer.destDataSource.getConnection();
                 PreparedStatement stExistsData = connection.prepareStatement(String.format(sqlExistsData, tableName))) {
                ResultSet rs = stExistsData.executeQuery();

                // With no readable row the table is treated as empty and dropped.
                if (rs != null && rs.next() && rs.getBoolean(1)) {
                    deployer.errors.add(new DBITbpException("Temporary table " + v.getTable() + " has a permanent type and is not empty", tableName, false));
                } else {
                    dropDdls.add("drop table " + tableName + ";");
                }
            } catch (SQLException e) {
                deployer.errors.add(new DBITbpException(e.getMessage(), v.getTable(), false));
            }
        });

        return dropDdls;
    }

    /**
     * Passing the ddl folder as both arguments creates it once if needed, and its parent must
     * exist. An existing file is appended to, otherwise a new one is created. Both use CP1251,
     * unlike the UTF-8 group files.
     */
    private void createOrAddPckFile(String fileName, List<String> content) {
        createDirectories(ddlDirectoryName, ddlDirectoryName);
        File pckFile = Paths.get(fileName).toFile();
        try (PrintWriter writer = pckFile.exists() && pckFile.isFile()
                ? new PrintWriter(new FileWriter(fileName, Charset.forName("CP1251"), true))
                : new PrintWriter(fileName, Charset.forName("CP1251"))) {

            for (String script : content) {
                writer.println(script);
            }
        } catch (IOException e) {
            throw new DbiRuntimeException(e);
        }
    }

    /**
     * Writes nothing when every entry is blank, so no empty skipped.pck is created.
     */
    private void writeSkipedInfo(List<String> content){
        boolean hasDdl = content.stream().filter(str -> !str.trim().isEmpty()).count() > 0;
        if (hasDdl) {
            createOrAddPckFile(ddlDirectoryName + File.separator + SKIPPED, content);
        }
    }

    /**
     * Creates a new folder with the prefix DBIDeploy_ under java.io.tmpdir and logs its path. A
     * missing property or a failed creation is rethrown as DbiRuntimeException.
     */
    private String createTempDirectoryName() {
        try {
            String tempDirectory = System.getProperty("java.io.tmpdir");
            if (tempDirectory == null)
                throw new DbiRuntimeException("There is no system property with key \"java.io.tmpdir\"");
            Path tempDirectoryPath = Paths.get(tempDirectory);
            tempDirectory = Files.createTempDirectory(tempDirectoryPath, "DBIDeploy_").toString();

            deployer.deploymentLogger.info("Путь до каталога, куда сохранятся ddl-команды: " + tempDirectory);

            return tempDirectory;
        } catch (IOException e) {
            throw new DbiRuntimeException(e);
        }
    }

    /**
     * Emits one update for each added column whose name is exactly CLASS_ID, and only fills rows
     * where the column is still null. Example: table ORDERS with class id 7 gives update "ORDERS"
     * set CLASS_ID = '7' where CLASS_ID is null;
     */
    private List<String> getFillClassIdCollumnsScript() {
        return getAddColumnChange()
                .filter(change -> "CLASS_ID".equals(change.getColumn().getName()))
                .map(ch -> {
                    String columnName = ch.getColumn().getName();
                    return String.format("update \"%s\" set %s = '%s' where %s is null; ", ch.getTable().getName(), columnName, ch.getClassId(), columnName);
                })
                .collect(Collectors.toList());
    }

}
