/*
 * Base class for deploy mode. startRun first requires the JVM default charset to be UTF-8. The pck
 * selection comes either from a file path or from a list of strings, and an empty selection stops
 * the run before the base deployment. fillChanges compares currentModel with desiredModel, over
 * the whole model or limited by the pck, and appends the result. After deployment, non-Oracle
 * connections also get user groups through the subclass's deployUserGroups.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import com.google.common.base.Strings;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.PlatformUtils;
import org.apache.ddlutils.alteration.ModelChange;
import org.apache.ddlutils.alteration.ModelComparator;
import org.apache.ddlutils.logging.LogManager;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.pck.ParsePckFile;
import org.apache.ddlutils.util.ActionMode;

import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.ConnectType;

/**
 * Класс для запуска деплоя
 */
public abstract class AbstractDbiDeployer extends AbstractBaseDbiDeployer {

    /**
     * Path of the pck file. startRun reads it only when no pck was supplied as strings.
     */
    private String pckPath;
    /**
     * Set once setInfoFromPckFromListString is called. From then on pckPath is never read,
     * although it still turns on the post-deploy check.
     */
    private boolean pckFromString;

    @Override
    protected List<String> getChangesClasses() {
        return new ArrayList<>();
    }

    @Override
    protected List<String> getIgnoredChangesClasses() {
        return Arrays.asList("RemoveColumnChange", "RemoveCheckConstraintChange", "RemoveTableChange");
    }

    @Override
    protected void afterDeployModel(Database currentModel, Database desiredModel, List<DBIElementException> errors) {
        // User groups are deployed only for non-Oracle connections.
        if (ConnectType.isOracle(this.getConnectionType())) {
            return;
        }
        // Only SQLException is turned into an error entry here, so runtime exceptions propagate to
        // the caller.
        try {
            deployUserGroups();
        } catch (SQLException e) {
            errors.add(new DBIElementException(String.format("Ошибка деплоя групп пользователей: %s", e.getMessage()), e));
        }
    }

    protected abstract List<DBIElementException> deployUserGroups() throws SQLException;

    @Override
    public void setPckFilePath(String pckPath) {
        this.pckPath = pckPath;
    }

    public void setInfoFromPckFromListString(List<String> infoFromPck) {
        this.pckFromString = true;
        // putAll merges each call's entries into infoFromPck, so repeated calls accumulate and a
        // repeated key replaces the earlier entry.
        this.infoFromPck.putAll(ParsePckFile.parsePck(infoFromPck));
    }

    @Override
    protected void startRun() {
        // With any other default charset, the run records an error and returns without deploying
        // anything.
        if (!Charset.defaultCharset().equals(StandardCharsets.UTF_8)) {
            String errorMsg = "The system is running with encoding \"" + System.getProperty("file.encoding") + "\". Expecting encoding UTF-8.";
            errors.add(new DBIElementException(errorMsg, ""));
            return;
        }
        // The file is read only when no string pck was given and the path is non-empty. An empty
        // parse result ends the run with an info message.
        if (!pckFromString && !Strings.isNullOrEmpty(pckPath)) {
            readPckFileBase(pckPath);
            if (infoFromPck.isEmpty()) {
                deploymentLogger.info(Messages.getString("EmptyPckFile"));
                return;
            }
        }
        // A string pck that parsed to nothing also ends the run.
        if (pckFromString && infoFromPck.isEmpty()) {
            deploymentLogger.info(Messages.getString("EmptyPckFile"));
            return;
        }
        // The null check alone decides this flag. For example, pckPath "" skips reading the file
        // above but still sets checkByDbModelAfterDeploy to true.
        checkByDbModelAfterDeploy = pckPath != null || this.pckFromString;
        callSuperStartRun();
    }

    /**
     * A separate hook around the base startRun. Overriding it replaces the base run while the
     * checks above still apply.
     */
    protected void callSuperStartRun() {
        super.startRun();
    }

    @Override
    public void fillChanges() {
        LogManager.getLogger(ModelComparator.class);
        // Pck mode takes the pck-limited change list. Either list is cast to ModelChange and
        // appended, so changes already collected are kept.
        if (!applyMode.isPckMode()) {
            this.changes.addAll(PlatformUtils.getChangesForGenerateDdl(destPlatform, currentModel, desiredModel).stream()
                    .map(ModelChange.class::cast).collect(Collectors.toList()));
        } else {
            this.changes.addAll(PlatformUtils.getChangesByPckForGenerateDdl(destPlatform, currentModel, desiredModel).stream()
                    .map(ModelChange.class::cast).collect(Collectors.toList()));
        }
    }

    @Override
    protected void setCommandMode() {
        this.applyMode.setCommandMode(ActionMode.CommandMode.DEPLOY);
    }

}
