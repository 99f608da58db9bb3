package ru.fentetec.platform.dbi.deployer.runner;

import org.apache.ddlutils.DeploymentLogger;
import org.apache.ddlutils.logging.LogManager;

/**
 * A command of the command-line program.
 */
public abstract class Command {

    public abstract void run();

    public abstract DeploymentLogger.DBIAction getDbiAction();

    /**
     * Sends the log also to fileLog (when given) and starts the command's log, which finish() closes.
     */
    protected DeploymentLogger prepareLogger(String fileLog) {
        DeploymentLogger deploymentLogger = LogManager.getDeploymentLogger(getClass());
        deploymentLogger.configure(fileLog);
        deploymentLogger.start(getDbiAction());
        return deploymentLogger;
    }
}
