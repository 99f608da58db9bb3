/*
 * Runs a deployment step made of one postponed-action change against the destination data source.
 * The constructor flags are passed into that change when fillChanges builds it, and startRun
 * prepares the connection before handing this runner to ScriptsDeployer.run. Any exception from
 * those two calls is not rethrown; it is logged and added to the shared errors list. getSqlScript
 * turns a collection of changes into their script strings.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.postponed.action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.util.ActionMode;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.AbstractBaseDbiDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.ScriptsDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.PostponedFileWorker;

/**
 * Runs only delayed actions. The model-diff hooks below throw, because this runner never builds or
 * alters a model.
 */
public class PostponedActionRunner extends AbstractBaseDbiDeployer {

    /**
     * Set only by the constructor and read only in fillChanges.
     */
    private boolean createRestrictions;

    private boolean fillSystemColumns;

    public PostponedActionRunner(final boolean createRestrictions, final boolean fillSystemColumns) {
        this.createRestrictions = createRestrictions;
        this.fillSystemColumns = fillSystemColumns;
    }

    @Override
    protected void startRun() {
        try {
            // The connection is prepared before ScriptsDeployer.run receives this runner.
            prepareConnection();
            ScriptsDeployer.run(this);
        } catch (Exception e) {
            // Only the message reaches the log, at debug level; the caller learns of the failure
            // through the entry added to errors, which has an empty second argument.
            deploymentLogger.debug(e.getMessage());
            errors.add(new DBIElementException(getMessageAlterModelError(e), ""));
        }
    }

    /**
     * Only PostponedActionChange instances contribute. Each one yields a single script string, and
     * other change types are ignored.
     */
    public static List<String> getSqlScript(final Iterable<?> changes) {
        List<String> result = new ArrayList<>();
        for (Object change : changes) {
            if (change instanceof PostponedActionChange) {
                result.add(((PostponedActionChange)change).getSqlScript());
            }
        }
        return result;
    }

    @Override
    protected void fillHbm() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected List<String> getChangesClasses() {
        // No change class is selected or ignored by name.
        return Collections.emptyList();
    }

    @Override
    protected List<String> getIgnoredChangesClasses() {
        return Collections.emptyList();
    }

    @Override
    protected void afterDeployModel(final Database currentModel, final Database desiredModel,
                                    final List<DBIElementException> errors) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void alterModel() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void fillChanges() {
        // The change shares this runner's errors list, so query failures in it are reported with
        // the runner's own errors.
        changes.add(new PostponedActionChange(createRestrictions, fillSystemColumns, destDataSource, errors));
    }

    @Override
    public void initFileWorker(final String pathJarFile, final boolean check) {
        // Replaces the inherited fileWorker with a PostponedFileWorker for the same jar path and
        // check flag.
        fileWorker = new PostponedFileWorker(pathJarFile, check);
    }

    @Override
    protected void setCommandMode() {
        // Sets the apply mode to the POSTONED_RUN command mode.
        applyMode.setCommandMode(ActionMode.CommandMode.POSTONED_RUN);
    }
}
