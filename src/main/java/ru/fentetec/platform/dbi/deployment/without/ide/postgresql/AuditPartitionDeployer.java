/*
 * Runs only the audit-partition script group. run prepares the connection and passes itself to
 * ScriptsDeployer, so no model is compared. Both change-class lists are empty, and fillChanges and
 * initFileWorker do nothing. afterDeployModel throws, since this run does not reach it.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import java.util.Collections;
import java.util.List;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.util.ActionMode;

public class AuditPartitionDeployer extends AbstractBaseDbiDeployer {

    @Override
    public List<DBIElementException> run() {
        // Any exception, checked or not, is logged at debug level only. It then becomes a single
        // error entry in the returned list.
        try {
            prepareConnection();
            ScriptsDeployer.run(this);
        } catch (Exception e) {
            deploymentLogger.debug(e.getMessage());
            errors.add(new DBIElementException(getMessageAlterModelError(e), ""));
        }
        return errors;
    }

    @Override
    protected List<ScriptsDeployer.ScriptsGroups> getGeneratedScriptsGroups() {
        // getGeneratedScriptsGroups returns just this one group.
        return List.of(ScriptsDeployer.ScriptsGroups.CREATE_AUDIT_PARTITIONS);
    }

    @Override
    protected List<String> getChangesClasses() {
        return Collections.emptyList();
    }

    @Override
    protected List<String> getIgnoredChangesClasses() {
        return Collections.emptyList();
    }

    @Override
    protected void fillChanges() {

    }

    @Override
    protected void afterDeployModel(Database currentModel, Database desiredModel, List<DBIElementException> errors) {
        // run above bypasses model deployment, so reaching this is unsupported.
        throw new UnsupportedOperationException();
    }

    @Override
    public void initFileWorker(String pathJarFile, boolean check) {
    }

    @Override
    protected void setCommandMode() {
        this.applyMode.setCommandMode(ActionMode.CommandMode.AUDIT_PARTITION);
    }
}
