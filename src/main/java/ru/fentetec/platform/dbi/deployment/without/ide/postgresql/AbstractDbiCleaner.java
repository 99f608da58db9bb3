/*
 * Runs the clean mode of the model deployer. It keeps index, column and check-constraint removals,
 * skips foreign-key removals, and applies the difference between currentModel and desiredModel
 * over one connection from destDataSource. The archive-table and nested-type steps then run on
 * that same connection. Failures are added to the shared errors list and are not thrown. Change
 * listing is not supported, and nothing runs after the model is deployed.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.PlatformUtils;
import org.apache.ddlutils.alteration.ModelComparator;
import org.apache.ddlutils.logging.LogManager;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.util.ActionMode;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;

public abstract class AbstractDbiCleaner extends AbstractBaseDbiDeployer {

    @Override
    protected List<String> getChangesClasses() {
        // Simple names of the change classes this mode selects. The deployer's list is empty and
        // instead ignores column and check-constraint removals, so the clean and deploy modes
        // split the removals between them.
        return Arrays.asList("RemoveIndexChange","RemoveColumnChange","RemoveCheckConstraintChange");
    }

    @Override
    protected List<String> getIgnoredChangesClasses() {
        return Arrays.asList("RemoveForeignKeyChange");
    }

    @Override
    protected void alterModel() {
        applyMode.setOldMode(true);
        // Try-with-resources closes the connection even when a step fails and the failure is only
        // recorded.
        try (Connection connection = destDataSource.getConnection()) {
            deploymentLogger.debug(String.format(Messages.getString("AlterModelSqlInfo"),
                    getConnectionType().toString())); //$NON-NLS-1$
            LogManager.getLogger(ModelComparator.class);
            // Outside pck mode, comparator logging is switched off only while the SQL text is
            // built for the debug log. It is switched back on before the real alteration.
            if (!applyMode.isPckMode()) {
                LogManager.getDeploymentLogger(ModelComparator.class).setEnableLoggging(false);
                deploymentLogger.debug(PlatformUtils.getAlterModelSql(destPlatform, currentModel, desiredModel));
                LogManager.getDeploymentLogger(ModelComparator.class).setEnableLoggging(true);
                errors.addAll(PlatformUtils.alterModel(connection, destPlatform, currentModel, desiredModel));
            } else {
                // In pck mode the alteration goes through alterModelPck, and no SQL preview is
                // logged.
                errors.addAll(PlatformUtils.alterModelPck(connection, destPlatform, currentModel, desiredModel));
            }
            // The archive-table and nested-type steps follow the alteration on the same connection
            // and add their failures to errors.
            arcDeployer.createOrDeleteArchiveTable(connection, getConnectionType(), destPlatform,
                    errors, tables);

            nstdDeployer.createOrDeleteNestedType(connection, getConnectionType(), destPlatform,
                    errors, isGenDateTimeJava(), isIdentifiersWithoutPrecision());

        } catch (RuntimeException | SQLException e) {
            // Runtime and SQL failures become one error entry. A failure in the alteration skips
            // the archive and nested-type steps.
            errors.add(new DBIElementException(getMessageAlterModelError(e), e));
        }
    }

    @Override
    protected void afterDeployModel(Database currentModel, Database desiredModel, List<DBIElementException> errors) {}

    @Override
    public void fillChanges() {
        // Clean mode cannot report pending changes, so this always throws.
        throw new DbiRuntimeException("Get changes not support from clean mode");
    }

    @Override
    protected void setCommandMode() {
        this.applyMode.setCommandMode(ActionMode.CommandMode.CLEAN);
    }

}
