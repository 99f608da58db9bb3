/*
 * Turns the differences between a current and a desired database model into SQL text for one
 * platform. getChanges runs a ModelComparator and keeps only the change kinds allowed by the
 * include and ignore lists. getChangesSql then hands each change, in list order, to a public
 * processChange overload that reflection picks from the change's class. Most handlers write their
 * SQL through the shared SqlBuilder first and then apply the change to the current model, so each
 * later change sees the model as the earlier ones left it. Subclasses set the builder and model
 * reader, and callers set the data source, before these methods run; temporary tables kept as DDL
 * are gathered in a separate list instead of the returned SQL.
 */
package org.apache.ddlutils.platform;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformInfo;
import org.apache.ddlutils.alteration.AddColumnChange;
import org.apache.ddlutils.alteration.AddForeignKeyChange;
import org.apache.ddlutils.alteration.AddIndexChange;
import org.apache.ddlutils.alteration.AddPrimaryKeyChange;
import org.apache.ddlutils.alteration.AddTableChange;
import org.apache.ddlutils.alteration.CreateDDLChange;
import org.apache.ddlutils.alteration.CreateTablePartitionsChange;
import org.apache.ddlutils.alteration.ModelChange;
import org.apache.ddlutils.alteration.ModelComparator;
import org.apache.ddlutils.alteration.PostponedAddIndexChange;
import org.apache.ddlutils.alteration.RemoveColumnChange;
import org.apache.ddlutils.alteration.RemoveForeignKeyChange;
import org.apache.ddlutils.alteration.RemoveIndexChange;
import org.apache.ddlutils.alteration.RemoveTableChange;
import org.apache.ddlutils.alteration.TableChange;
import org.apache.ddlutils.alteration.TableDefinitionChangesPredicate;
import org.apache.ddlutils.alteration.trigger.add.AddLogTriggerDdlChange;
import org.apache.ddlutils.alteration.trigger.remove.RemoveLogTriggerDdlChange;
import org.apache.ddlutils.alteration.trigger.update.UpdateLogTriggerDdlChange;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * Base of the platforms: holds the settings, builder and reader, compares models and dispatches
 * each change to the {@code processChange} handler for its runtime class.
 */
public abstract class PlatformImplBase implements Platform {
    /**
     * One settings object per platform instance; isTempTableAsDdl reads its temp-table flag on
     * every check.
     */
    private final PlatformInfo info = new PlatformInfo();
    /**
     * Receives the DDL of each temporary table kept as DDL. Nothing here clears it, so entries
     * pile up across getChangesSql calls, and the getter hands out this live list.
     */
    private final List<CreateDDLChange> createDDLChanges = new ArrayList<>();
    /**
     * Must be set by the subclass before getChangesSql runs, because every handler and the
     * start/cut marks go through it.
     */
    private SqlBuilder sqlBuilder;
    private JdbcModelReader modelReader;
    private DataSource dataSource;
    private boolean delimitedIdentifierModeOn;
    /**
     * Simple class names of the change kinds to keep; the empty default keeps every kind.
     */
    private List<String> changesClasses = List.of();
    /**
     * Simple class names of the change kinds to drop; a name in both lists is dropped.
     */
    private List<String> ignoredChangesClasses = List.of();

    @Override
    public PlatformInfo getPlatformInfo() {
        return info;
    }

    @Override
    public SqlBuilder getSqlBuilder() {
        return sqlBuilder;
    }

    protected void setSqlBuilder(SqlBuilder sqlBuilder) {
        this.sqlBuilder = sqlBuilder;
    }

    protected void setModelReader(JdbcModelReader modelReader) {
        this.modelReader = modelReader;
    }

    @Override
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void setChangesClasses(List<String> changesClasses) {
        this.changesClasses = changesClasses;
    }

    @Override
    public void setIgnoredChangesClasses(List<String> ignoredChangesClasses) {
        this.ignoredChangesClasses = ignoredChangesClasses;
    }

    @Override
    public boolean isDelimitedIdentifierModeOn() {
        return delimitedIdentifierModeOn;
    }

    public void setDelimitedIdentifierModeOn(boolean delimitedIdentifierModeOn) {
        this.delimitedIdentifierModeOn = delimitedIdentifierModeOn;
    }

    @Override
    public List<CreateDDLChange> getCreateDDLChangeChanges() {
        return createDDLChanges;
    }

    @Override
    public Database readModelFromDatabase(String schema, Set<String> tableNames) {
        // Try-with-resources closes the connection after the read, and any SQLException is
        // rethrown wrapped in DBIElementException.
        try (Connection connection = dataSource.getConnection()) {
            return modelReader.getDatabase(connection, schema, tableNames);
        } catch (SQLException e) {
            throw new DBIElementException(e.getMessage(), e);
        }
    }

    protected TableDefinitionChangesPredicate getTableDefinitionChangesPredicate() {
        return new DefaultTableDefinitionChangesPredicate();
    }

    protected ModelComparator getModelComparator() {
        // A new comparator is built per call, so changes to the delimited mode or an overridden
        // predicate take effect on the next comparison.
        return new ModelComparator(getPlatformInfo(), getTableDefinitionChangesPredicate(), isDelimitedIdentifierModeOn());
    }

    @Override
    public List<ModelChange> getChanges(Database currentModel, Database desiredModel) {
        // Worked example: with changesClasses [AddColumnChange] and ignoredChangesClasses
        // [AddColumnChange], the name passes the first test but fails the second, so the change is
        // dropped. Matching uses the exact simple name, so a subclass with a different name is not
        // matched by its parent's name.
        return getModelComparator().compare(currentModel, desiredModel).stream().filter(change -> {
            String name = change.getClass().getSimpleName();
            return (changesClasses.isEmpty() || changesClasses.contains(name)) && !ignoredChangesClasses.contains(name);
        }).collect(Collectors.toList());
    }

    @Override
    public String getChangesSql(Database currentModel, List<? extends ModelChange> changes) {
        // Marks the buffer length so that only the SQL written for these changes is taken out at
        // the end.
        int start = sqlBuilder.getLength();
        // One parameters object is shared by every handler of this call.
        CreationParameters params = new CreationParameters();
        // List order matters: each handler applies its change to currentModel, and later handlers
        // look their tables up in that updated model.
        for (ModelChange change : changes) {
            dispatch(currentModel, params, change);
        }
        return sqlBuilder.cut(start);
    }

    /**
     * Calls the most specific public {@code processChange(Database, CreationParameters, X)} for the
     * change's class. Changes on a temporary table kept as DDL are skipped: the table is never
     * created in the database.
     */
    private void dispatch(Database currentModel, CreationParameters params, ModelChange change) {
        if (change instanceof TableChange && isTempTableAsDdl(((TableChange)change).getChangedTable())) {
            return;
        }
        // Walks from the change's own class up through its superclasses; interfaces are not
        // examined. A change with no handler anywhere in the chain writes no SQL and leaves the
        // model unchanged.
        for (Class<?> type = change.getClass(); type != null; type = type.getSuperclass()) {
            Method handler;
            try {
                // getMethod sees only public methods, inherited ones included, and needs an exact
                // parameter type, which is why the lookup is repeated class by class.
                handler = getClass().getMethod("processChange", Database.class, CreationParameters.class, type);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                handler.invoke(this, currentModel, params, change);
                // Returning after the first match makes only the most specific handler run.
                return;
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                // A handler's runtime exception surfaces unchanged; checked ones, such as the
                // IOException some handlers declare, are wrapped in IllegalStateException.
                throw cause instanceof RuntimeException ? (RuntimeException)cause : new IllegalStateException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private boolean isTempTableAsDdl(Table table) {
        // A null table, or one without a temp type, is never treated as kept as DDL, whatever the
        // platform setting.
        return table != null && table.getTempType() != null && info.isTempTableAsDdl();
    }

    /**
     * The table of the change in the current model (matched as the mode asks, else ignoring case),
     * or the change's own table when the model lacks it.
     */
    protected Table findChangedTable(Database currentModel, TableChange change) {
        Table table = change.findChangedTable(currentModel, isDelimitedIdentifierModeOn());
        // The fallback lets handlers still write SQL for a table the current model does not hold.
        return table != null ? table : change.getChangedTable();
    }

    /**
     * A temporary table kept as DDL is collected as a CreateDDLChange and stays out of the current
     * model, as it is not created; other tables are created.
     */
    public void processChange(Database currentModel, CreationParameters params, AddTableChange change) {
        Table table = change.getNewTable();
        // The mark lets the CREATE TABLE text be taken back out of the buffer when the table is
        // only kept as DDL.
        int start = sqlBuilder.getLength();
        sqlBuilder.createTable(table);
        if (isTempTableAsDdl(table)) {
            // Cutting the text here keeps it out of the SQL that getChangesSql returns, and
            // leaving the model alone means later changes do not find the table there.
            createDDLChanges.add(new CreateDDLChange(table.getName(), sqlBuilder.cut(start).trim()));
        } else {
            change.apply(currentModel, isDelimitedIdentifierModeOn());
        }
    }

    public void processChange(Database currentModel, CreationParameters params, RemoveTableChange change) {
        // The SQL is built before apply, while the table is still in the current model; swapping
        // these two steps would lose the lookup.
        sqlBuilder.dropTable(findChangedTable(currentModel, change));
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, AddColumnChange change) {
        sqlBuilder.addColumn(findChangedTable(currentModel, change), change.getNewColumn());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, RemoveColumnChange change) {
        sqlBuilder.dropColumn(findChangedTable(currentModel, change), change.getColumn());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, AddPrimaryKeyChange change) {
        sqlBuilder.createPrimaryKey(findChangedTable(currentModel, change), change.getPrimaryKeyColumns());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, AddIndexChange change) throws IOException {
        sqlBuilder.createIndex(findChangedTable(currentModel, change), change.getNewIndex());
        // Only this handler ends the statement itself after createIndex; the postponed variant
        // wraps the same call in a prefix and postfix instead.
        sqlBuilder.printEndOfStatement();
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, RemoveIndexChange change) {
        // The drop needs only the index, with no table lookup.
        sqlBuilder.dropIndex(change.getIndex());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    /** The index is stored as a delayed action instead of being created; the model is left as it is. */
    public void processChange(Database currentModel, CreationParameters params, PostponedAddIndexChange change) throws IOException {
        Table table = findChangedTable(currentModel, change);
        String indexName = change.getIndex().getName();
        // When the change asks for it, the stored delayed action for this class and index is
        // deleted before the new one is written.
        if (change.isNeedRemove()) {
            sqlBuilder.deletePostponed(change.getClassId(), null, indexName, change.getActionGroupName(), change.getActionTypeName());
        }
        // The createIndex output between the prefix and the postfix becomes the body of the
        // delayed action instead of a statement of its own.
        sqlBuilder.createPostponedPrefix(change.getClassId(), null, indexName, change.getActionGroupName(), change.getActionTypeName());
        sqlBuilder.createIndex(table, change.getIndex());
        sqlBuilder.createPostponedPostfix();
    }

    public void processChange(Database currentModel, CreationParameters params, AddForeignKeyChange change) throws IOException {
        // Unlike the other handlers, the builder also receives the whole current model.
        sqlBuilder.createForeignKey(currentModel, findChangedTable(currentModel, change), change.getNewForeignKey());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, RemoveForeignKeyChange change) {
        sqlBuilder.dropForeignKey(findChangedTable(currentModel, change), change.getForeignKey());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    /** The partitions come from the partitioning info of the desired table. */
    public void processChange(Database currentModel, CreationParameters params, CreateTablePartitionsChange change) {
        // The desired table is used rather than findChangedTable, since the current table may lack
        // the partitioning info.
        sqlBuilder.createTablePartitions(change.getChangedTable());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, AddLogTriggerDdlChange change) {
        // The false flag is the only difference from the update handler below, which passes true
        // for the same call.
        sqlBuilder.createTrigger(findChangedTable(currentModel, change), change.getTrigger(), false);
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, UpdateLogTriggerDdlChange change) {
        sqlBuilder.createTrigger(findChangedTable(currentModel, change), change.getTrigger(), true);
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, RemoveLogTriggerDdlChange change) {
        // The trigger object alone carries what the drop needs, so no table is looked up.
        sqlBuilder.dropTrigger(change.getTrigger());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }
}
