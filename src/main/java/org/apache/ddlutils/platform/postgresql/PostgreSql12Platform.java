/*
 * Configures the PostgreSQL 12 platform on top of the generic PostgreSQL one, swapping in its own
 * SQL builder and model reader and forcing double-quoted identifiers. The anonymous change
 * predicate reports which table alterations are supported in place, and the comparator built from
 * it is told not to drop primary key columns. Each processChange overload looks up the affected
 * table in the current model and has the builder print the SQL; most kinds then apply the change
 * to the model so later changes see the updated state. Skipped index and skipped check constraint
 * changes print SQL but leave the model untouched.
 */
package org.apache.ddlutils.platform.postgresql;

import java.io.IOException;

import org.apache.ddlutils.PlatformInfo;
import org.apache.ddlutils.alteration.AddCheckConstraintChange;
import org.apache.ddlutils.alteration.AddColumnChange;
import org.apache.ddlutils.alteration.AddForeignKeyChange;
import org.apache.ddlutils.alteration.AddIndexChange;
import org.apache.ddlutils.alteration.AddPrimaryKeyChange;
import org.apache.ddlutils.alteration.AddViewDdlChange;
import org.apache.ddlutils.alteration.ColumnDefinitionChange;
import org.apache.ddlutils.alteration.ModelComparator;
import org.apache.ddlutils.alteration.PostponedColumnChange;
import org.apache.ddlutils.alteration.PrimaryKeyChange;
import org.apache.ddlutils.alteration.RemoveCheckConstraintChange;
import org.apache.ddlutils.alteration.RemoveColumnChange;
import org.apache.ddlutils.alteration.RemoveIndexChange;
import org.apache.ddlutils.alteration.RemovePrimaryKeyChange;
import org.apache.ddlutils.alteration.RemoveViewDdlChange;
import org.apache.ddlutils.alteration.SkippedCheckConstraintChange;
import org.apache.ddlutils.alteration.SkippedIndexChange;
import org.apache.ddlutils.alteration.TableChange;
import org.apache.ddlutils.alteration.TableDefinitionChangesPredicate;
import org.apache.ddlutils.alteration.UpdateCheckConstraintChange;
import org.apache.ddlutils.alteration.UpdateIndexChange;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.platform.CreationParameters;
import org.apache.ddlutils.platform.DefaultTableDefinitionChangesPredicate;

/**
 * The platform implementation for PostgreSQL 12
 *
 */
public class PostgreSql12Platform extends PostgreSqlPlatform {
    /**
     * Identifier of this platform; PostgreSql15Platform declares its own constant of the same
     * name, which hides this one.
     */
    public static final String DATABASENAME = "ru.fentetec.platform.dbi.checker.services.ddlutils.PostgreSql12";

    /**
     * Creates a new platform instance.
     */
    public PostgreSql12Platform() {
        // The parent constructor runs first, so the builder and reader it installs are replaced
        // just below by the version 12 ones bound to this platform.
        super();
        setSqlBuilder(new PostgreSql12Builder(this));
        setModelReader(new PostgreSql12ModelReader(this));

        PlatformInfo info = getPlatformInfo();

        // Delimited mode is switched on here rather than left to the caller, and the same flag is
        // later passed to findColumn and to every change.apply call.
        info.setDelimitedIdentifiersSupported(true);
        info.setDelimiterToken("\"");
        info.setDelimiterColumnToken("");
        setDelimitedIdentifierModeOn(true);

        // Marks temporary tables to be handled as DDL in this platform's info.
        info.setTempTableAsDdl(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected TableDefinitionChangesPredicate getTableDefinitionChangesPredicate() {
        // Anonymous predicate whose answer for each change reports whether this platform supports
        // it as an in-place table change.
        return new DefaultTableDefinitionChangesPredicate() {

            /**
             * {@inheritDoc}
             */
            @Override
            protected boolean isSupported(final Table intermediateTable, final TableChange change) {
                // Column removals, column redefinitions, postponed column changes and primary key
                // additions or removals are all accepted without further checks.
                if (change instanceof RemoveColumnChange) {
                    return true;
                } else if (change instanceof ColumnDefinitionChange || change instanceof PostponedColumnChange) {
                    return true;
                } else if (change instanceof AddColumnChange) {
                    // A new column passes only when it has no default value and getNextColumn() is
                    // null; for example, a column added with default '0' is reported unsupported
                    // even if it has no next column.
                    AddColumnChange addColumnChange = (AddColumnChange)change;

                    return  addColumnChange.getNewColumn().getDefaultValue() == null &&
                            addColumnChange.getNextColumn() == null;
                } else if (change instanceof AddPrimaryKeyChange || change instanceof RemovePrimaryKeyChange) {
                    return true;
                }

                // Any change type not matched above is reported unsupported.
                return false;
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ModelComparator getModelComparator() {
        ModelComparator comparator = new ModelComparator(getPlatformInfo(), getTableDefinitionChangesPredicate(), false);

        // The comparator is configured so that its generated changes do not drop primary key
        // columns.
        comparator.setCanDropPrimaryKeyColumns(false);

        return comparator;
    }

    /**
     * Rebuilds the column from the change's new definition; the cast needs the installed builder
     * to be a PostgreSql12Builder or subclass, which holds for this class and
     * PostgreSql15Platform.
     */
    public void processChange(Database currentModel, CreationParameters params, ColumnDefinitionChange change) throws IOException {
        Table changedTable = findChangedTable(currentModel, change);

        ((PostgreSql12Builder)getSqlBuilder()).recreateColumn(changedTable, change.getNewColumn(), true);
    }

    /**
     * Emits a postponed action for the column; the recreate statement is wrapped between
     * createPostponedPrefix and createPostponedPostfix, so those three calls must stay in this
     * order.
     */
    public void processChange(Database currentModel, CreationParameters params, PostponedColumnChange change) throws IOException {
        Table changedTable = findChangedTable(currentModel, change);

        // When removal is flagged, the existing postponed entry with the same class id, column
        // qualifier, group and type is deleted before the new one is written.
        if (change.isNeedRemove()) {
            getSqlBuilder().deletePostponed(change.getClassId(),
                                            change.getColumn().getColumnQual(),
                                            null,
                                            change.getActionGroupName(),
                                            change.getActionTypeName());
        }
        getSqlBuilder().createPostponedPrefix(change.getClassId(),
                                              change.getColumn().getColumnQual(),
                                              null,
                                              change.getActionGroupName(),
                                              change.getActionTypeName());

        ((PostgreSql12Builder)getSqlBuilder()).recreateColumnNotNull(changedTable, change.getColumn(), false);

        getSqlBuilder().createPostponedPostfix();
    }

    /**
     * Drops the key in SQL, then applies the change so the model table no longer carries a primary
     * key for later changes.
     */
    public void processChange(Database currentModel, CreationParameters params, RemovePrimaryKeyChange change) throws IOException {
        Table changedTable = findChangedTable(currentModel, change);

        ((PostgreSql12Builder)getSqlBuilder()).dropPrimaryKey(changedTable);
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, PrimaryKeyChange change) throws IOException {
        Table changedTable = findChangedTable(currentModel, change);
        // Names are resolved to columns before the key is dropped; with delimited mode on, the
        // lookup is case sensitive, and names "id" and "code" give a two-element array in that
        // same order.
        String[] newPKColumnNames = change.getNewPrimaryKeyColumns();
        Column[] newPKColumns = new Column[newPKColumnNames.length];

        for (int colIdx = 0; colIdx < newPKColumnNames.length; colIdx++) {
            newPKColumns[colIdx] = changedTable.findColumn(newPKColumnNames[colIdx], isDelimitedIdentifierModeOn());
        }
        ((PostgreSql12Builder)getSqlBuilder()).dropPrimaryKey(changedTable);
        // Replacing a key is a drop followed by a create on the resolved columns; the model is
        // updated only after both statements are printed.
        getSqlBuilder().createPrimaryKey(changedTable, newPKColumns);
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processChange(Database currentModel, CreationParameters params, AddIndexChange change) throws IOException {
        Table changedTable = findChangedTable(currentModel, change);

        // The index statement is terminated explicitly here before the model gains the index.
        getSqlBuilder().createIndex(changedTable, change.getNewIndex());
        getSqlBuilder().printEndOfStatement();
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, SkippedIndexChange change) throws IOException {
        Table changedTable = findChangedTable(currentModel, change);

        // Skipped indexes get SQL from a separate builder method and are not applied to the model.
        getSqlBuilder().createSkippedIndex(changedTable, change.getNewIndex());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processChange(Database currentModel, CreationParameters params, AddForeignKeyChange change) throws IOException {
        Table changedTable = findChangedTable(currentModel, change);

        // The whole model is passed because a foreign key refers to another table.
        getSqlBuilder().createForeignKey(currentModel, changedTable, change.getNewForeignKey());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, AddCheckConstraintChange change) throws IOException {
        Table changedTable = findChangedTable(currentModel, change);

        // The constraint is printed first, then added to the model table.
        getSqlBuilder().createCheckConstraint(changedTable, change.getNewCheckConstraint());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, SkippedCheckConstraintChange change) throws IOException {
        Table changedTable = findChangedTable(currentModel, change);

        // Skipped check constraints are printed but not applied to the model.
        getSqlBuilder().createSkippedCheckConstraint(changedTable, change.getNewCheckConstraint());
    }

    public void processChange(Database currentModel, CreationParameters params, RemoveCheckConstraintChange change) throws IOException {
        Table changedTable = findChangedTable(currentModel, change);

        // Drops the constraint named by the change, then removes it from the model.
        getSqlBuilder().dropCheckConstraint(changedTable, change.getRemoveCheckConstraint());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, UpdateCheckConstraintChange change) throws IOException {
        // An update is handled as a removal: the remove overload drops getRemoveCheckConstraint()
        // and applies the change to the model.
        processChange(currentModel, params, (RemoveCheckConstraintChange)change);
    }

    public void processChange(Database currentModel, CreationParameters params, UpdateIndexChange change) throws IOException {
        // Likewise delegates to the processChange overload taking RemoveIndexChange.
        processChange(currentModel, params, (RemoveIndexChange)change);
    }

    public void processChange(Database currentModel, CreationParameters params, AddViewDdlChange change) throws IOException {
        Table changedTable = findChangedTable(currentModel, change);

        // The view DDL is printed, then applied to the model.
        getSqlBuilder().createViewDdl(changedTable, change.getNewViewDdl());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, RemoveViewDdlChange change) throws IOException {
        // Only the view DDL is dropped; no table is looked up and the model is not changed.
        getSqlBuilder().dropViewDdl(change.getNewViewDdl());
    }

}
