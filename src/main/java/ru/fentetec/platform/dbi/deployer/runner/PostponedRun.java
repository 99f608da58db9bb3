/*
 * Command that runs postponed actions against a database. It requires at least one action group to
 * be selected and prepares the deployment logger from the log-file option. It then builds a
 * PostponedActionRunner for the chosen groups and gives it the folder, apply mode and connection
 * settings. After running it, it reports the runner through DeploymentResult and hands the
 * collected errors to the logger.
 */
package ru.fentetec.platform.dbi.deployer.runner;

import com.beust.jcommander.ParameterException;
import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import java.util.ArrayList;
import java.util.List;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.DeploymentLogger;

import ru.fentetec.platform.dbi.deployment.without.ide.DeploymentResult;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.postponed.action.PostponedActionRunner;

/**
 * Выполнение отложенных действий
 */
@Parameters(commandDescription = "Выполнение отложенных действий")
public class PostponedRun extends Command {

    @ParametersDelegate
    private ParameterList.PostponedActionsParameters runParams = new ParameterList.PostponedActionsParameters();

    @Override
    public void run() {

        // At least one of the two group flags must be set, because with both false nothing is
        // selected; the command stops with a parameter error before any logger or runner is
        // prepared.
        if (!runParams.create_restrictions && !runParams.fill_system_columns) {
            throw new ParameterException("Фильтр по группам отложенных действий не задан");
        }

        DeploymentLogger dbiDeployLogger = prepareLogger(runParams.fileLog);

        PostponedActionRunner postponedActionRunner = new PostponedActionRunner(
                runParams.create_restrictions,
                runParams.fill_system_columns
        );

        postponedActionRunner.setFolder(runParams.folder);
        postponedActionRunner.setApplyMode(runParams.apply);
        postponedActionRunner.setConnectionDate(runParams.url, runParams.user, runParams.pwd, runParams.schema);

        List<DBIElementException> errors = new ArrayList<>();
        errors.addAll(postponedActionRunner.run());
        DeploymentResult.resumeAction(postponedActionRunner, getDbiAction().getAction().trim(), "");

        dbiDeployLogger.finish(errors);

    }

    @Override
    public DeploymentLogger.DBIAction getDbiAction() {
        return DeploymentLogger.DBIAction.DBI_POSTPONED_ACTIONS_RUN;
    }
}
