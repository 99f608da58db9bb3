/*
 * Saves the DDL for a model change as SQL script files in a directory tree. run empties and
 * rebuilds a ddl_scripts tree under the given directory, then hands over to the inherited run.
 * alterModel computes the changes between the current and desired Database, groups them by change
 * type into files under tables, indexes, constraints and views, and adds archive, nested-table,
 * view and trigger scripts obtained from inherited helper deployers. Every file goes through
 * saveFileInDir, which places it under the ddl_scripts root and logs its path. Failures during
 * script generation are collected into the error list rather than thrown.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import com.google.common.collect.FluentIterable;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.PlatformUtils;
import org.apache.ddlutils.alteration.AddCheckConstraintChange;
import org.apache.ddlutils.alteration.AddColumnChange;
import org.apache.ddlutils.alteration.AddForeignKeyChange;
import org.apache.ddlutils.alteration.AddIndexChange;
import org.apache.ddlutils.alteration.AddPrimaryKeyChange;
import org.apache.ddlutils.alteration.AddTableChange;
import org.apache.ddlutils.alteration.AddViewDdlChange;
import org.apache.ddlutils.alteration.ColumnDefinitionChange;
import org.apache.ddlutils.alteration.ModelChange;
import org.apache.ddlutils.alteration.RemoveCheckConstraintChangeBase;
import org.apache.ddlutils.alteration.RemoveForeignKeyChange;
import org.apache.ddlutils.alteration.RemoveIndexChange;
import org.apache.ddlutils.alteration.RemovePrimaryKeyChange;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.util.ApplyMode;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.DeploymentLogger;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;

public class DdlWriter extends DbiDeployerArchive {
    private static final String MAIN_DIR = "ddl_scripts";
    private static final String TABLE_DIR = "tables";
    private static final String VIEW_DIR = "views";
    private static final String INDEX_DIR = "indexes";
    private static final String CONSTRAINT_DIR = "constraints";
    private static final String TRIGGERS_DIR = "triggers";
    private static final String TYPE_DIR = "types";
    private static final String C20_DROP_VIEW = "c2o_drop_views.sql";
    private static final String C20_CREATE_VIEW = "c2o_create_views.sql";
    private static final String TARGET_SQL_VIEW = "target_sql_views.sql";
    private static final String COLL_TRIGGER = "delete_collection_triggers.sql";
    private static final String MAP_DROP_TRIGGER = "map_delete_triggers.sql";
    private static final String MAP_CREATE_TRIGGER = "map_create_triggers.sql";
    private static final String LOGG_DROP_TRIGGERS = "logging_drop_triggers.sql";
    private static final String LOGG_CREATE_TRIGGERS = "logging_create_triggers.sql";
    private static final String ARC_TRIGGERS = "archive_triggers.sql";
    private static final String ALL_TABLES = "tbp_tables.sql";
    private static final String ALL_TABLES_PK = "tbp_pk.sql";
    private static final String ALL_TABLES_FK = "tbp_fk.sql";
    private static final String ARC_TABLES = "archive_tables.sql";
    private static final String TYPE = "nested_tables.sql";
    private static final String ALL_INDEXED = "all_indexes.sql";
    private static final String ALL_CONSTRAINTS = "all_constraints.sql";
    private final String directoryName;
    private final String ddlDirectoryName;
    /**
     * Assigned by alterModel and read by getSqlByTypes, so getSqlByTypes must only run after that
     * assignment.
     */
    private List<?> changes = new ArrayList<>();

    public DdlWriter(String directoryName) {
        this.directoryName = directoryName;
        // ddl_scripts is a child of the given directory, e.g. "/out" gives "/out/ddl_scripts"
        // where the separator is "/".
        this.ddlDirectoryName = this.directoryName + File.separator + MAIN_DIR;
    }

    /**
     * Clearing must come before creating: createDirectories uses Files.createDirectory, which
     * throws if a folder already exists, so a second run into the same directory works only
     * because clearDirectory removed the whole tree first.
     */
    @Override
    public List<DBIElementException> run() {
        clearDirectory();
        createDirectories();
        return super.run();
    }

    /**
     * Logs the save step, then produces the files through alterModel with the models passed
     * through unchanged.
     */
    @Override
    protected void deployModel(Database currentModel, Database desiredModel, List<DBIElementException> errors) {
        DeploymentLogger.step(Messages.getString("DDLSave"));
        alterModel(currentModel, desiredModel, errors);
    }

    @Override
    protected void alterModel(Database currentModel, Database desiredModel, List<DBIElementException> errors) {
        // These checks sit outside the try block, so a missing platform or model is thrown to the
        // caller instead of being added to errors.
        if (destPlatform == null) {
            throw new DbiRuntimeException(Messages.getString("AlterModelDestPlatformNotDefined"));
        }
        if (currentModel == null) {
            throw new DbiRuntimeException(Messages.getString("AlterModelCurrentModelNotDefined"));
        }
        if (desiredModel == null) {
            throw new DbiRuntimeException(Messages.getString("AlterModelDesiredModelNotDefined"));
        }
        // The connection stays open for the whole generation and is closed when the block exits,
        // including on failure.
        try (Connection connection = destDataSource.getConnection()) {
            // The view drop scripts are written first; false selects drop scripts here, while
            // additionalAlterModel passes true for the create scripts.
            List<String> dropC2OView = c2oDeplyer.getViewDdlScripts(false);
            saveFileInDir(VIEW_DIR + File.separator + C20_DROP_VIEW, dropC2OView);

            // The DDL apply mode is set on the platform info before the change list is computed.
            destPlatform.getSqlBuilder().getPlatformInfo().setApplyMode(ApplyMode.DDL);
            // Every getSqlByTypes call below filters this one list, so it must be assigned before
            // the first grouped file is written.
            changes = PlatformUtils.getChangesForGenerateDdl(destPlatform, currentModel, desiredModel);
            // Each grouped file holds one concatenated string, and the order of classes in the
            // list is the order of statements in the file: table creation SQL comes before added
            // columns, which come before column redefinitions.
            saveFileInDir(TABLE_DIR + File.separator + ALL_TABLES, List.of(getSqlByTypes(currentModel,
                    List.of(AddTableChange.class, AddColumnChange.class, ColumnDefinitionChange.class)
            )));
            // Removals are listed before additions, so a dropped key appears above its replacement
            // in the same file; the index, constraint and foreign key files below follow the same
            // order.
            saveFileInDir(TABLE_DIR + File.separator + ALL_TABLES_PK, List.of(getSqlByTypes(currentModel,
                    List.of(RemovePrimaryKeyChange.class, AddPrimaryKeyChange.class))));
            saveFileInDir(INDEX_DIR + File.separator + ALL_INDEXED, List.of(getSqlByTypes(currentModel,
                    List.of(RemoveIndexChange.class, AddIndexChange.class))));
            saveFileInDir(CONSTRAINT_DIR + File.separator + ALL_CONSTRAINTS, List.of(getSqlByTypes(currentModel,
                    List.of(RemoveCheckConstraintChangeBase.class, AddCheckConstraintChange.class))));
            saveFileInDir(TABLE_DIR + File.separator + ALL_TABLES_FK, List.of(getSqlByTypes(currentModel,
                    List.of(RemoveForeignKeyChange.class, AddForeignKeyChange.class))));
            saveFileInDir(VIEW_DIR + File.separator + TARGET_SQL_VIEW, List.of(getSqlByTypes(currentModel,
                    List.of(AddViewDdlChange.class))));

            List<String> arcTrigger = arcDeployer.getTriggerDdlScripts(mappingsOneLevelWithoutRowid);
            saveFileInDir(TRIGGERS_DIR + File.separator + ARC_TRIGGERS, arcTrigger);

            List<String> arcTables = arcDeployer.getTableDdlScripts(tables, errors);
            saveFileInDir(TABLE_DIR + File.separator + ARC_TABLES, arcTables);

            // The nested-table scripts take the platform and the inherited date-time and
            // identifier-precision flags, and errors is passed along.
            List<String> nstd = nstdDeployer.getNestedTableDdlScripts(
                    destPlatform, errors, isGenDateTimeJava(), isIdentifiersWithoutPrecision());
            saveFileInDir(TYPE_DIR + File.separator + TYPE, nstd);
            // The remaining view and trigger files are written last, inside the same try block, so
            // a failure there is also collected into errors.
            additionalAlterModel(connection, errors);
        } catch (RuntimeException | SQLException e) {
            // The error message carries the full stack trace, and files already written stay on
            // disk.
            errors.add(new DBIElementException(getMessageAlterModelError(e), e));
        }
    }

    /**
     * Builds the SQL for every change whose class is, or extends, one of the given types, with one
     * platform call per type in list order. FluentIterable.filter(Class) keeps subclass instances
     * too, so RemoveCheckConstraintChangeBase selects all of its subclasses, and a change matching
     * two listed types would appear twice.
     */
    private String getSqlByTypes(Database currentModel, List<Class<? extends ModelChange>> changeTypes) {
        StringBuilder res = new StringBuilder();
        for (Class<? extends ModelChange> change : changeTypes) {
            res.append(PlatformUtils.getSqlForChanges(destPlatform, currentModel,
                    FluentIterable.from(changes).filter(change).toList()));
        }
        return res.toString();
    }

    /**
     * Writes the view create scripts and then the logging, collection and mapping trigger files,
     * each into its own file under views or triggers.
     */
    @Override
    protected void additionalAlterModel(Connection connection, List<DBIElementException> errors) {
        List<String> createC2OView = c2oDeplyer.getViewDdlScripts(true);
        saveFileInDir(VIEW_DIR + File.separator + C20_CREATE_VIEW, createC2OView);
        //deploy logging triggers
        List<String> dropLoggingTrigger = loggDeployer.getTriggerDropDdlScripts();
        saveFileInDir(TRIGGERS_DIR + File.separator + LOGG_DROP_TRIGGERS, dropLoggingTrigger);
        List<String> createLoggingTrigger = new LinkedList<>();
        createLoggingTrigger.addAll(loggDeployer.getTriggerCreateDdlScripts());
        saveFileInDir(TRIGGERS_DIR + File.separator + LOGG_CREATE_TRIGGERS, createLoggingTrigger);

        // Trigger to collection
        List<String> createCollTrigger = collDeployer.getTriggerDdlScripts(mappingsOneLevelWithoutRowid);
        saveFileInDir(TRIGGERS_DIR + File.separator + COLL_TRIGGER, createCollTrigger);

        // Trigger to mapping
        List<String> dropMapTrigger = mapDeployer.getCloneColumnTriggerDropDdlScripts();
        saveFileInDir(TRIGGERS_DIR + File.separator + MAP_DROP_TRIGGER, dropMapTrigger);

        List<String> createMapTrigger = mapDeployer.getMapTriggerAndFunctionScriptsCreate();
        saveFileInDir(TRIGGERS_DIR + File.separator + MAP_CREATE_TRIGGER, createMapTrigger);
    }

    /**
     * Deletes the ddl_scripts tree recursively, files first and each directory after its contents,
     * the root included; a missing root is a no-op.
     */
    private void clearDirectory() {
        Path directory = Paths.get(ddlDirectoryName);
        if (!directory.toFile().exists()) {
            return;
        }
        try {
            Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                // This runs after all entries of dir have been visited, so the directory is
                // already empty when it is deleted.
                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                        throws IOException {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // An I/O failure here stops run before any directory is created.
            throw new DbiRuntimeException(e);
        }
    }

    /**
     * The root is created first because Files.createDirectory needs an existing parent;
     * directoryName itself must already exist, otherwise the first call throws and nothing is
     * created.
     */
    private void createDirectories() {
        try {
            Files.createDirectory(Paths.get(ddlDirectoryName));
            Files.createDirectory(Paths.get(ddlDirectoryName + File.separator + TABLE_DIR));
            Files.createDirectory(Paths.get(ddlDirectoryName + File.separator + VIEW_DIR));
            Files.createDirectory(Paths.get(ddlDirectoryName + File.separator + INDEX_DIR));
            Files.createDirectory(Paths.get(ddlDirectoryName + File.separator + CONSTRAINT_DIR));
            Files.createDirectory(Paths.get(ddlDirectoryName + File.separator + TRIGGERS_DIR));
            Files.createDirectory(Paths.get(ddlDirectoryName + File.separator + TYPE_DIR));
        } catch (IOException e) {
            throw new DbiRuntimeException(e);
        }
    }

    /**
     * fileName is relative to the ddl_scripts root, e.g. "tables/tbp_pk.sql"; the full path is
     * logged only after a successful write.
     */
    private void saveFileInDir(String fileName, Iterable<String> content) {
        String filePath = ddlDirectoryName + File.separator + fileName;
        saveFile(filePath, content);
        DeploymentLogger.info(filePath);
    }

    /**
     * Creates or truncates the file and writes each script in UTF-8 followed by a blank line;
     * empty content still leaves an empty file.
     */
    private static void saveFile(String fileName, Iterable<String> content) {
        // A missing folder and an unsupported encoding both surface as IOException subclasses and
        // are rethrown wrapped.
        try (PrintWriter writer = new PrintWriter(fileName, "UTF-8")) {
            for (String script : content) {
                writer.println(script);
                writer.println();
            }
        } catch (IOException e) {
            throw new DbiRuntimeException(e);
        }

    }

    /**
     * Puts the complete stack trace of e into the localized GetDdlError template.
     */
    @Override
    protected String getMessageAlterModelError(Exception e) {
        String stacktrace = ExceptionUtils.getStackTrace(e);
        return String.format(Messages.getString("GetDdlError"), stacktrace);
    }
}
